/* Stand-in for the network analysis library (see README, "Stand-ins"): node cost callback. */
package oracle.spatial.network.lod;

/**
 * Gives the cost of passing through a node; the analysis calls it with the node as the current node.
 */
public interface NodeCostCalculator {

    /**
     * The user-data categories the calculator reads; null for none. This library loads no user data.
     */
    int[] getUserDataCategories();

    double getNodeCost(LODAnalysisInfo analysisInfo);
}
