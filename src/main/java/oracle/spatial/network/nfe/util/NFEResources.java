package oracle.spatial.network.nfe.util;

/**
 * This class holds constants related to NFE resources.
 */
public final class NFEResources {

    /**
     * Bundle name used for localized labels and messages.
     */
    public static final String RESOURCES_BUNDLE_FILE = "oracle.spatial.network.nfe.resources.LabelsBundle";

    /**
     * Classpath folder for NFE resource files; it begins and ends with a slash.
     */
    public static final String RESOURCES_PATH = "/oracle/spatial/network/nfe/resources/";

    /**
     * Private constructor to prevent the class instantiation.
     */
    private NFEResources() {

    }

}
