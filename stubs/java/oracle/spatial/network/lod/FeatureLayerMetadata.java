/* Stand-in for the network analysis library (see README, "Stand-ins"): metadata of one feature
 * layer of a network, as the dictionary view USER_SDO_NETWORK_FEATURE holds it. */
package oracle.spatial.network.lod;

/**
 * Name, id, type and tables of a network feature layer.
 */
public class FeatureLayerMetadata {

    /**
     * Geometry kind of a feature layer.
     */
    public enum FeatureLayerType {
        POINT_ON_NODE, POINT_ON_LINK, POINT, LINE, MULTI_POINT_ON_NODE, MULTI_POINT_ON_LINK, MULTI_POINT,
        MULTI_LINE, COLLECTION
    }

    private final String featureLayerName;
    private final long featureLayerId;
    private final FeatureLayerType featureLayerType;
    private final String featureTableName;
    private final String relationTableName;
    private final String hierarchyTableName;

    public FeatureLayerMetadata(String featureLayerName, long featureLayerId, FeatureLayerType featureLayerType,
            String featureTableName, String relationTableName, String hierarchyTableName) {
        this.featureLayerName = featureLayerName;
        this.featureLayerId = featureLayerId;
        this.featureLayerType = featureLayerType;
        this.featureTableName = featureTableName;
        this.relationTableName = relationTableName;
        this.hierarchyTableName = hierarchyTableName;
    }

    public String getFeatureLayerName() {
        return featureLayerName;
    }

    public long getFeatureLayerId() {
        return featureLayerId;
    }

    /**
     * The layer's type, or null when the database holds none this library knows.
     */
    public FeatureLayerType getFeatureLayerType() {
        return featureLayerType;
    }

    public String getFeatureTableName() {
        return featureTableName;
    }

    public String getRelationTableName() {
        return relationTableName;
    }

    public String getHierarchyTableName() {
        return hierarchyTableName;
    }
}
