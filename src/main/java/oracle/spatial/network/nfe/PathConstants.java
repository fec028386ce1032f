/*
 * Holds string keys for path description, creation date, cost and color attributes; each value is
 * the same text as its constant's name.
 */
package oracle.spatial.network.nfe;

public class PathConstants {
    
    /**
     * Constant fields.
     */
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final String CREATION_DATE = "CREATION_DATE";
    public static final String COST_DESCRIPTION = "COST_DESCRIPTION";
    public static final String COST_VALUE = "COST_VALUE";
    public static final String PATH_COLOR = "PATH_COLOR";
    
}
