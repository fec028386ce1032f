/* Stand-in for the network analysis library (see README, "Stand-ins"): a node of the network as
 * the analysis holds it. */
package oracle.spatial.network.lod;

import java.util.ArrayList;
import java.util.List;

/**
 * A network node: id, stored cost, whether it is active, its location and the links that meet at it.
 */
public class LogicalNetNode {

    final long id;
    final double cost;
    final boolean active;
    /** x and y of the node's geometry, or null when it has none. */
    final double[] point;
    final List<LogicalLink> links = new ArrayList<LogicalLink>();

    LogicalNetNode(long id, double cost, boolean active, double[] point) {
        this.id = id;
        this.cost = cost;
        this.active = active;
        this.point = point;
    }

    public long getId() {
        return id;
    }
}
