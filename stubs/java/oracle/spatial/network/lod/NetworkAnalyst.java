/* Stand-in for the network analysis library (see README, "Stand-ins"): runs analyses on the network
 * a NetworkIO reads. */
package oracle.spatial.network.lod;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Shortest paths, nearest features, features within a cost and travelling-salesman tours between
 * features of a network. Links cost what the link cost calculator says (by default the link table's
 * cost column), nodes passed through what the node cost calculator says (by default the node table's
 * cost column); the analyses run on the base link level unless told otherwise. Every search honours
 * the constraint given, which may be null.
 */
public class NetworkAnalyst {

    /** The link cost stored in the link table. */
    static final class StoredLinkCost implements LinkCostCalculator {
        public int[] getUserDataCategories() {
            return null;
        }

        public double getLinkCost(LODAnalysisInfo analysisInfo) {
            return analysisInfo.getNextLink().cost;
        }
    }

    /** The node cost stored in the node table. */
    static final class StoredNodeCost implements NodeCostCalculator {
        public int[] getUserDataCategories() {
            return null;
        }

        public double getNodeCost(LODAnalysisInfo analysisInfo) {
            return analysisInfo.getCurrentNode().cost;
        }
    }

    private static final DummyLinkLevelSelector BASE_LEVEL = new DummyLinkLevelSelector(1);

    private final NetworkIO networkIO;
    private LinkCostCalculator[] linkCostCalculators = {new StoredLinkCost()};
    private NodeCostCalculator[] nodeCostCalculators = {new StoredNodeCost()};

    NetworkAnalyst(NetworkIO networkIO) {
        this.networkIO = networkIO;
    }

    /**
     * Replaces the node cost calculator; null restores the stored node costs.
     */
    public void setNodeCostCalculator(NodeCostCalculator calculator) {
        nodeCostCalculators = new NodeCostCalculator[] {calculator != null ? calculator : new StoredNodeCost()};
    }

    /**
     * Replaces the link cost calculator; null restores the stored link costs.
     */
    public void setLinkCostCalculator(LinkCostCalculator calculator) {
        linkCostCalculators = new LinkCostCalculator[] {calculator != null ? calculator : new StoredLinkCost()};
    }

    /**
     * The network the analyses explore.
     */
    public NetworkIO getNetworkExplorer() {
        return networkIO;
    }

    public LinkCostCalculator[] getLinkCostCalculators() {
        return linkCostCalculators.clone();
    }

    public NodeCostCalculator[] getNodeCostCalculators() {
        return nodeCostCalculators.clone();
    }

    /**
     * The cheapest path from any of the start features to any of the end features, found by a
     * Dijkstra search; null when none can be reached.
     */
    public PathFeature shortestPathDijkstra(Feature[] startFeatures, Feature[] endFeatures,
            LODNetworkConstraint constraint, DummyLinkLevelSelector linkLevelSelector) throws SQLException {
        PathSearch search = new PathSearch(networkIO, linkCostCalculators, nodeCostCalculators, constraint,
                linkLevelSelector, false);
        return first(search, startFeatures, endFeatures);
    }

    /**
     * The cheapest path from any of the start features to any of the end features, found by an A*
     * search that runs backwards from the end features against the links' directions, with the
     * network, calculators, heuristic and link level of the given A* settings; the path is returned in
     * travel order. Null when none can be reached.
     */
    public PathFeature reverseShortestPath(Feature[] startFeatures, Feature[] endFeatures,
            LODNetworkConstraint constraint, AStar aStar) throws SQLException {
        PathSearch search = new PathSearch(aStar.explorer, aStar.linkCostCalculators, aStar.nodeCostCalculators,
                constraint, aStar.linkLevelSelector, true);
        search.useHeuristic(aStar.costFunction);
        return first(search, endFeatures, startFeatures);
    }

    private PathFeature first(PathSearch search, Feature[] from, Feature[] to) throws SQLException {
        List<PathSearch.Location> sources = new ArrayList<PathSearch.Location>();
        List<PathSearch.Location> targets = new ArrayList<PathSearch.Location>();
        for (Feature feature : from) {
            search.addLocations(sources, feature, -1);
        }
        for (Feature feature : to) {
            search.addLocations(targets, feature, 0);
        }
        final PathSearch.Hit[] found = new PathSearch.Hit[1];
        search.run(sources, targets, Double.POSITIVE_INFINITY, new Predicate<PathSearch.Hit>() {
            public boolean test(PathSearch.Hit hit) {
                found[0] = hit;
                return false;
            }
        });
        return found[0] == null ? null : search.path(found[0]);
    }

    /**
     * The paths to the given number of features, nearest first by network cost from the start
     * features, among the features of the given layers that the filter (may be null) accepts.
     */
    public FeaturePath[] nearestFeatures(Feature[] startFeatures, final int numberOfFeatures,
            int[] featureLayerIds, LODNetworkConstraint constraint, FeatureFilter filter) throws SQLException {
        return featurePaths(startFeatures, numberOfFeatures, Double.POSITIVE_INFINITY, featureLayerIds,
                constraint, filter);
    }

    /**
     * The paths to every feature of the given layers that the filter (may be null) accepts and that
     * can be reached from the start features at no more than the given cost, cheapest first.
     */
    public FeaturePath[] withinCostFeatures(Feature[] startFeatures, double cost, int[] featureLayerIds,
            LODNetworkConstraint constraint, FeatureFilter filter) throws SQLException {
        return featurePaths(startFeatures, Integer.MAX_VALUE, cost, featureLayerIds, constraint, filter);
    }

    private FeaturePath[] featurePaths(Feature[] startFeatures, final int count, double bound,
            int[] featureLayerIds, LODNetworkConstraint constraint, FeatureFilter filter) throws SQLException {
        final List<FeaturePath> result = new ArrayList<FeaturePath>();
        if (count <= 0) {
            return new FeaturePath[0];
        }
        final PathSearch search = new PathSearch(networkIO, linkCostCalculators, nodeCostCalculators, constraint,
                BASE_LEVEL, false);
        List<PathSearch.Location> sources = new ArrayList<PathSearch.Location>();
        for (Feature feature : startFeatures) {
            search.addLocations(sources, feature, -1);
        }
        List<PathSearch.Location> targets = new ArrayList<PathSearch.Location>();
        int owner = 0;
        for (int layerId : featureLayerIds) {
            for (Feature feature : networkIO.readLayerFeatures(layerId)) {
                if (filter == null || filter.isValid(feature)) {
                    search.addLocations(targets, feature, owner++);
                }
            }
        }
        search.run(sources, targets, bound, new Predicate<PathSearch.Hit>() {
            public boolean test(PathSearch.Hit hit) {
                result.add(new FeaturePath(search.path(hit)));
                return result.size() < count;
            }
        });
        return result.toArray(new FeaturePath[0]);
    }

    /**
     * The cheapest tour that visits every stop once, starting at the first stop and, for a CLOSED
     * tour (also when the flag is null), returning to it; each stop is given by the features it may
     * be reached at. The tour has one path per leg.
     * @param userData not used: this library reads no user data
     * @throws IllegalStateException when no tour can reach every stop
     */
    public TSP tsp(Feature[][] stops, TSP.TourFlag tourFlag, LODNetworkConstraint constraint, Object userData)
            throws SQLException {
        final int n = stops.length;
        final double[][] costs = new double[n][n];
        final PathFeature[][] legs = new PathFeature[n][n];
        for (int i = 0; i < n; i++) {
            final int from = i;
            final PathSearch search = new PathSearch(networkIO, linkCostCalculators, nodeCostCalculators, constraint,
                    BASE_LEVEL, false);
            List<PathSearch.Location> sources = new ArrayList<PathSearch.Location>();
            List<PathSearch.Location> targets = new ArrayList<PathSearch.Location>();
            for (int j = 0; j < n; j++) {
                costs[i][j] = Double.POSITIVE_INFINITY;
                for (Feature feature : stops[j]) {
                    search.addLocations(j == i ? sources : targets, feature, j);
                }
            }
            search.run(sources, targets, Double.POSITIVE_INFINITY, new Predicate<PathSearch.Hit>() {
                public boolean test(PathSearch.Hit hit) {
                    costs[from][hit.target.owner] = hit.cost;
                    legs[from][hit.target.owner] = search.path(hit);
                    return true;
                }
            });
        }
        boolean closed = tourFlag != TSP.TourFlag.OPEN;
        int[] order = TSP.order(costs, closed);
        if (order == null) {
            throw new IllegalStateException("No tour reaches every one of the " + n + " stops");
        }
        List<PathFeature> paths = new ArrayList<PathFeature>();
        for (int i = 1; i < n; i++) {
            paths.add(legs[order[i - 1]][order[i]]);
        }
        if (closed && n > 1) {
            paths.add(legs[order[n - 1]][order[0]]);
        }
        return new TSP(paths.toArray(new PathFeature[0]));
    }
}
