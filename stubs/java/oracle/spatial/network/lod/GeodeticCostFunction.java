/* Stand-in for the network analysis library (see README, "Stand-ins"): the heuristic cost
 * function of an A* search. */
package oracle.spatial.network.lod;

/**
 * Estimates the cost still to go from the straight-line distance between two locations. The search
 * scales it by the lowest cost per unit of length among the links, so it never overestimates.
 */
public class GeodeticCostFunction {

    public GeodeticCostFunction() {
    }

    double distance(double[] from, double[] to) {
        return LogicalLink.distance(from, 0, to, 0);
    }
}
