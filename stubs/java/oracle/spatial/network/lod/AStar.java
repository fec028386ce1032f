/* Stand-in for the network analysis library (see README, "Stand-ins"): settings of an A* search. */
package oracle.spatial.network.lod;

/**
 * What an A* search runs on: the network, the link and node cost calculators, the heuristic cost
 * function and the link-level selector.
 */
public class AStar {

    final NetworkIO explorer;
    final LinkCostCalculator[] linkCostCalculators;
    final NodeCostCalculator[] nodeCostCalculators;
    final GeodeticCostFunction costFunction;
    final DummyLinkLevelSelector linkLevelSelector;

    public AStar(NetworkIO explorer, LinkCostCalculator[] linkCostCalculators,
            NodeCostCalculator[] nodeCostCalculators, GeodeticCostFunction costFunction,
            DummyLinkLevelSelector linkLevelSelector) {
        this.explorer = explorer;
        this.linkCostCalculators = linkCostCalculators;
        this.nodeCostCalculators = nodeCostCalculators;
        this.costFunction = costFunction;
        this.linkLevelSelector = linkLevelSelector;
    }
}
