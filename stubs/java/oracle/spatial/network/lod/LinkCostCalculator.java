/* Stand-in for the network analysis library (see README, "Stand-ins"): link cost callback. */
package oracle.spatial.network.lod;

/**
 * Gives the cost of a whole link; the analysis calls it with the link as the next link, and a
 * stretch of the link costs its share by percentage.
 */
public interface LinkCostCalculator {

    /**
     * The user-data categories the calculator reads; null for none. This library loads no user data.
     */
    int[] getUserDataCategories();

    double getLinkCost(LODAnalysisInfo analysisInfo);
}
