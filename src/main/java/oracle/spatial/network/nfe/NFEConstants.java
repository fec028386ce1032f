package oracle.spatial.network.nfe;

/**
 * Class intended for params and constants.
 *
 */
public class NFEConstants {

    // Constant fields
    public static final String DEFAULT_PARENT_WORKSPACE = "LIVE";
    public static final String PARENT_ATTRIBUTE = "NFE_PARENT$";
    public static final String PARENT_LAYER_ATTRIBUTE = "NFE_PARENT_LAYER$";
    /**
     * Names built from this length can be no more than 30 characters.
     */
    public static final int MAX_LENGTH_OBJECT_NAME = 30;

}
