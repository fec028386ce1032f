/* Stand-in for the network analysis library (see README, "Stand-ins"): one result of a
 * nearest-feature or within-cost search. */
package oracle.spatial.network.lod;

/**
 * The path that leads to a feature found by a search.
 */
public class FeaturePath {

    private final PathFeature path;

    FeaturePath(PathFeature path) {
        this.path = path;
    }

    public PathFeature getPath() {
        return path;
    }
}
