/* Stand-in for the network analysis library (see README, "Stand-ins"): a network feature as read
 * from its feature layer's tables. */
package oracle.spatial.network.lod;

/**
 * A feature of a network feature layer: its id, its kind and its elements in sequence order.
 */
public class Feature {

    /**
     * Kind of feature, named like the layer types.
     */
    public enum FeatureType {
        POINT_ON_NODE, POINT_ON_LINK, POINT, LINE, MULTI_POINT_ON_NODE, MULTI_POINT_ON_LINK, MULTI_POINT,
        MULTI_LINE, COLLECTION
    }

    private final long id;
    private final FeatureType type;
    private final FeatureElement[] elements;

    Feature(long id, FeatureType type, FeatureElement[] elements) {
        this.id = id;
        this.type = type;
        this.elements = elements;
    }

    public long getId() {
        return id;
    }

    /**
     * The feature's kind; null for a feature without elements.
     */
    public FeatureType getType() {
        return type;
    }

    FeatureElement[] getElements() {
        return elements;
    }
}
