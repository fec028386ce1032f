/* Stand-in for the network analysis library (see README, "Stand-ins"): the metadata of a network,
 * as the dictionary views USER_SDO_NETWORK_METADATA and USER_SDO_NETWORK_FEATURE hold it. */
package oracle.spatial.network;

/**
 * Name, direction, node and link tables of a network, and the metadata of its feature layers.
 */
public class NetworkMetadata {

    private final String name;
    private final boolean directed;
    private final String nodeTableName;
    private final String nodeGeomColumn;
    private final String nodeCostColumn;
    private final String linkTableName;
    private final String linkGeomColumn;
    private final String linkCostColumn;
    private final FeatureMetadata featureMetadata;

    NetworkMetadata(String name, boolean directed, String nodeTableName, String nodeGeomColumn,
            String nodeCostColumn, String linkTableName, String linkGeomColumn, String linkCostColumn,
            FeatureMetadata featureMetadata) {
        this.name = name;
        this.directed = directed;
        this.nodeTableName = nodeTableName;
        this.nodeGeomColumn = nodeGeomColumn;
        this.nodeCostColumn = nodeCostColumn;
        this.linkTableName = linkTableName;
        this.linkGeomColumn = linkGeomColumn;
        this.linkCostColumn = linkCostColumn;
        this.featureMetadata = featureMetadata;
    }

    public String getName() {
        return name;
    }

    /**
     * Whether links run from their start node to their end node only (unless marked bidirected).
     */
    public boolean isDirected() {
        return directed;
    }

    public String getNodeTableName() {
        return nodeTableName;
    }

    /** The node geometry column, or null. */
    public String getNodeGeomColumn() {
        return nodeGeomColumn;
    }

    /** The node cost column, or null. */
    public String getNodeCostColumn() {
        return nodeCostColumn;
    }

    public String getLinkTableName() {
        return linkTableName;
    }

    /** The link geometry column, or null. */
    public String getLinkGeomColumn() {
        return linkGeomColumn;
    }

    /** The link cost column, or null. */
    public String getLinkCostColumn() {
        return linkCostColumn;
    }

    /**
     * The metadata of the network's feature layers.
     */
    public FeatureMetadata getFeatureMetadata() {
        return featureMetadata;
    }
}
