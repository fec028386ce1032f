package oracle.spatial.network.nfe.model.edit;

import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 *
 * Describes the main information that define a possible connection for a
 * particular spatial point.
 *
 */
public class NFEConnectionDescriptor<U, V> {

    /**
     * The connectable vertex contains the location of the connection.
     */
    private U vertex = null;

    /**
     * The connectable edges, each with its connecting point.
     */
    private List<NFEConnectableEdge<V>> edges = null;

    /**
     * Spatial point corresponding to the location of the connection.
     */
    private Point2D connPoint = null;

    /**
     * The tolerance used for the search around the spatial point.
     */
    private double tolerance = 0;

    /**
     * The rule id of the connecting line point rule instance best satisfied.
     */
    private long connLPRuleId = 0;

    /**
     * The rule id of the connecting line line rule instance best satisfied.
     */
    private long connLLRuleId = 0;

    /**
     * The validity of this descriptor for connections.
     */
    private boolean valid = true;

    /**
     * Creates an empty connection descriptor.
     */
    public NFEConnectionDescriptor() {
        super();
        // The list is created here and never replaced, so the unmodifiable view returned by
        // getConnectableEdges keeps reflecting later additions and removals. LinkedList keeps
        // insertion order and allows duplicates.
        edges = new LinkedList<NFEConnectableEdge<V>>();
    }

    /**
     * Gets the spatial point connectivity describes.
     *
     * @return The spatial point.
     */
    public Point2D getConnectionSpatialPoint() { return connPoint; }

    /**
     * Sets the spatial point this object describes.
     *
     * @param connPoint The spatial point.
     */
    public void setConnectionSpatilPoint(Point2D connPoint) {
        this.connPoint = connPoint;
    }

    /**
     * Gets the tolerance the point uses to perform the search.
     *
     * @return The tolerance.
     */
    public double getTolerance() { return tolerance; }

    /**
     * Sets the tolerance use to perform the search.
     *
     * @param tolerance The tolerance.
     */
    public void setTolerance(double tolerance) {
        // No range check is made, and the tolerance is 0 until it is set.
        this.tolerance = tolerance;
    }

    /**
     * Gets the connectable vertex.
     *
     * @return The connectable vertex or <i>null</i> if none is set.
     */
    public U getConnectableVertex() { return vertex; }

    /**
     * Sets the connectable vertex.
     *
     * @param vertex The connectable vertex.
     */
    public void setConnectableVertex(U vertex) {
        this.vertex = vertex;
    }

    /**
     * Gets all the candidates edges to establish the spatial connection.
     *
     * @return A list with candidate pairs of edge and
     * connecting location info. This list is unmodifiable.
     */
    public List<NFEConnectableEdge<V>> getConnectableEdges() { return Collections.unmodifiableList(edges); }

    /**
     * Adds a new connectable edge to the existing connectivity edges collection,
     * The connectable edge is defined as an edge with a connecting point over
     * it.
     *
     * @param edge The connectable edge to add to the collection.
     */
    public void addConnectableEdge(NFEConnectableEdge<V> edge) { edges.add(edge); }

    /**
     * Removes the specified connectable edge from the connectivity edges
     * collection.
     *
     * @param edge The connectable edge to remove.
     * @return true if the edge was found and removed, false otherwise.
     */
    public boolean removeConnectableEdge(NFEConnectableEdge<V> edge) {
        // NFEConnectableEdge does not override equals, so only the same instance matches, and only
        // its first occurrence is removed.
        return edges.remove(edge);
    }

    /**
     * Removes all of the specified connectable edges from the connectivity edges
     * collection.
     *
     * @param connectableEdges A connectivity edges collection.
     * @return true if this collection changed as a result of the call, false
     * otherwise.
     */
    public boolean removeConnectableEdges(Collection<NFEConnectableEdge<V>> connectableEdges) {
        // Matches by identity as well, but removes every occurrence of each given edge.
        return edges.removeAll(connectableEdges);
    }

    /**
     * Adds all of the specified connectable edges to the connectivity edges
     * collection.
     *
     * @param connectableEdges A connectivity edges collection .
     */
    public void addConnectableEdges(Collection<NFEConnectableEdge<V>> connectableEdges) {
        // Appends in the iteration order of the given collection. Edges that are already present
        // are added again.
        edges.addAll(connectableEdges);
    }

    /**
     * Sets the id of the <b>connLPRule (Connecting Line Point)</b> rule instance
     * best satisfied.
     *
     * @param connLPRuleId The id of the best satisfied connecting line point rule
     * instance.
     */
    public void setConnectingLinePointRuleId(long connLPRuleId) {
        // No range check is made. Both rule ids hold 0 until they are set.
        this.connLPRuleId = connLPRuleId;
    }

    /**
     * The id of the <b>connLPRule (Connecting Line Point)</b> rule instance
     * best satisfied.
     *
     * @return The rule id that was the best satisfied.
     */
    public long getConnectingLinePointRuleId() { return connLPRuleId; }

    /**
     * Sets the id of the <b>connLLRule (Connecting Line Line)</b> rule instance
     * best satisfied.
     *
     * @param connLLRuleId The id of the best satisfied connecting line line rule
     * instance.
     */
    public void setConnectingLineLineRuleId(long connLLRuleId) {
        this.connLLRuleId = connLLRuleId;
    }

    /**
     * The id of the <b>connLLRule (Connecting Line Line)</b> rule instance
     * best satisfied.
     *
     * @return The rule id that was the best satisfied.
     */
    public long getConnectingLineLineRuleId() { return connLLRuleId; }



}
