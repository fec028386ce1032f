/* Stand-in for the network analysis library (see README, "Stand-ins"): a path found by an
 * analysis. */
package oracle.spatial.network.lod;

/**
 * A path in travel order: one LINE element per link stretch (a single point element when start and
 * end coincide) and, beside each element, its cost: the stretch's share of the link cost plus the
 * cost of the node the path passes to enter it.
 */
public class PathFeature {

    private final FeatureElement[] elements;
    private final double[] costs;

    PathFeature(FeatureElement[] elements, double[] costs) {
        this.elements = elements;
        this.costs = costs;
    }

    public FeatureElement[] getElements() {
        return elements;
    }

    /**
     * One cost per element; their sum is the cost of the path.
     */
    public double[] getCosts() {
        return costs;
    }
}
