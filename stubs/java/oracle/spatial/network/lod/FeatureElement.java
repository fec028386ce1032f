/* Stand-in for the network analysis library (see README, "Stand-ins"): one element of a network
 * feature or of an analysis path. */
package oracle.spatial.network.lod;

/**
 * One element of a feature: a point on a node, a point on a link, or the stretch of a link between
 * two percentages (0 is the link's start node, 1 its end node).
 */
public class FeatureElement {

    /**
     * Kind of element; the relation tables store them as 1, 2 and 3, in this order.
     */
    public enum FeatureElementType {
        POINT_ON_NODE, POINT_ON_LINK, LINE
    }

    private final FeatureElementType type;
    private final long netElemId;
    private final double startPercentage;
    private final double endPercentage;

    FeatureElement(FeatureElementType type, long netElemId, double startPercentage, double endPercentage) {
        this.type = type;
        this.netElemId = netElemId;
        this.startPercentage = startPercentage;
        this.endPercentage = endPercentage;
    }

    public FeatureElementType getType() {
        return type;
    }

    /**
     * The link the element lies on; -1 for a point on a node.
     */
    public long getLinkId() {
        return type == FeatureElementType.POINT_ON_NODE ? -1 : netElemId;
    }

    /**
     * The node the element lies on; -1 for elements on a link.
     */
    public long getNodeId() {
        return type == FeatureElementType.POINT_ON_NODE ? netElemId : -1;
    }

    /**
     * Where the element starts on its link, or where a point on a link lies.
     */
    public double getStartPercentage() {
        return startPercentage;
    }

    /**
     * Where a line element ends on its link; for a path it may be below the start when the path
     * runs against the link's direction.
     */
    public double getEndPercentage() {
        return endPercentage;
    }
}
