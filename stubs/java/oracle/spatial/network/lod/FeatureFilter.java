/* Stand-in for the network analysis library (see README, "Stand-ins"): the filter the callers of
 * nearest-feature and within-cost searches implement. */
package oracle.spatial.network.lod;

/**
 * Accepts or rejects the candidate features of a search.
 */
public interface FeatureFilter {

    /**
     * The user-data categories the filter reads; null for none. This library loads no user data.
     */
    int[] getUserDataCategories();

    boolean isValid(Feature feature);
}
