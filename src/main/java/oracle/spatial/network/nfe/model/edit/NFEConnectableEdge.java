package oracle.spatial.network.nfe.model.edit;

import java.awt.geom.Point2D;

import oracle.spatial.network.nfe.model.spatial.interaction.IntersectionLocation;

/**
 *
 * Tells all the information that describes a possible connectable edge. This
 * describing is based on a point over the edge line.
 *
 */
public class NFEConnectableEdge<V> {

    /**
     * The connectable edge that contains a point to be connected.
     */
    private V edge = null;

    /**
     * A point over the edge line where the connection will take place.
     */
    private Point2D connPoint = null;

    /**
     * The intersection location on connectable edge, if any.
     */
    private IntersectionLocation connInterLoc = null;

    /**
     * The id of the connecting line point rule best satisfied.
     */
    private long connLPRuleId = 0;

    /**
     * Creates a new connectable edge.
     */
    public NFEConnectableEdge() {
        super();
    }

    /**
     * Creates a new connectable edge with all the information that describes it.
     *
     * @param edge The connectable edge that contains a point to be connected.
     * @param connPoint A point that marks the location of the connection.
     * @param connInterLoc The intersection location on the line of the
     * connectable edge where the connection will be made.
     */
    public NFEConnectableEdge(V edge, Point2D connPoint, IntersectionLocation connInterLoc) {
        // Delegates to the no-argument constructor. The rule id is not a parameter here, so it
        // stays 0 until setConnectingLinePointRuleId is called.
        this();
        // Edge, point and location are stored as given, null included, and no check ties the point
        // or location to the edge.
        this.edge = edge;
        this.connPoint = connPoint;
        this.connInterLoc = connInterLoc;
    }

    /**
     * Gets the connectable edge.
     *
     * @return The connectable edge.
     */
    public V getEdge() { return edge; }

    /**
     * Sets the connectable edge.
     *
     * @param edge The edge that contains the point to be connected.
     */
    public void setEdge(V edge) { this.edge = edge; }

    /**
     * Gets the connectable spatial point over the edge line.
     *
     * @return The connectable spatial point over the edge line.
     */
    public Point2D getConnectableSpatialPoint() { return connPoint; }

    /**
     * Sets the connectable spatial point over the edge line.
     *
     * @param connPoint The connectable point.
     */
    public void setConnectableSpatialPoint(Point2D connPoint) {
        this.connPoint = connPoint;
    }

    /**
     * Gets the intersection location over the edge line.
     *
     * @return The intersection location over the edge line.
     */
    public IntersectionLocation getConnectableIntersectionLocation() { return connInterLoc; }

    /**
     * Sets the intersection location over the edge line.
     *
     * @param connInterLoc The intersection location to set.
     */
    public void setConnectableIntersectionLocation(IntersectionLocation connInterLoc) {
        this.connInterLoc = connInterLoc;
    }
    
    /**
     * The id of the <b>connectingLinePoint</b> rule best satisfied.
     *
     * @return The id of the connecting line point best satisfied.
     */
    public long getConnectingLinePointRuleId() { return connLPRuleId; }

    /**
     * Sets the best satisfied <b>connectingLinePoint</b> rule (if any).
     *
     * @param connLPRuleId The id of a just validated connecting line point rule.
     */
    public void setConnectingLinePointRuleId(long connLPRuleId) {
        // No range check is made. 0 is the value held before any rule id is set.
        this.connLPRuleId = connLPRuleId;
    }

}
