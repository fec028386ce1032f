/* Stand-in for the network analysis library (see README, "Stand-ins"): the search every analysis
 * runs. */
package oracle.spatial.network.lod;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Predicate;

/**
 * A Dijkstra search (A* when given a cost function) from source locations to target locations,
 * along the links' directions, or against them for a reverse search. A path costs the share of each
 * link it covers (by percentage) plus the cost of each node it passes through; the nodes it starts
 * and ends at cost nothing. Inactive nodes and links, links of other levels and steps the
 * constraint refuses are not taken. Link and node costs are asked of the calculators once per search.
 */
final class PathSearch {

    /**
     * A place on the network, a node or a point inside a link, and the target (feature or stop) it
     * belongs to.
     */
    static final class Location {
        final LogicalNetNode node;
        final LogicalLink link;
        final double at;
        final int owner;

        Location(LogicalNetNode node, LogicalLink link, double at, int owner) {
            this.node = node;
            this.link = link;
            this.at = at;
            this.owner = owner;
        }
    }

    /**
     * Arrival at a node, and the link stretch it came along (none for a source node); path() also
     * uses it for a bare link stretch.
     */
    private static final class Label {
        final LogicalNetNode node;
        final double cost;
        final Label previous;
        final LogicalLink link;
        final double from;
        final double to;
        double estimate;

        Label(LogicalNetNode node, double cost, Label previous, LogicalLink link, double from, double to) {
            this.node = node;
            this.cost = cost;
            this.previous = previous;
            this.link = link;
            this.from = from;
            this.to = to;
        }
    }

    /** Arrival at a target location: from a node along a link stretch, at the node itself, or within a source's link. */
    static final class Hit {
        final Location target;
        final double cost;
        final Label via;
        final LogicalLink link;
        final double from;

        Hit(Location target, double cost, Label via, LogicalLink link, double from) {
            this.target = target;
            this.cost = cost;
            this.via = via;
            this.link = link;
            this.from = from;
        }
    }

    private final NetworkIO io;
    private final LinkCostCalculator[] linkCostCalculators;
    private final NodeCostCalculator[] nodeCostCalculators;
    private final LODNetworkConstraint constraint;
    private final DummyLinkLevelSelector selector;
    private final boolean reverse;
    private final Map<Long, Double> linkCosts = new HashMap<Long, Double>();
    private final Map<Long, Double> nodeCosts = new HashMap<Long, Double>();
    private GeodeticCostFunction costFunction;
    private double scale;

    PathSearch(NetworkIO io, LinkCostCalculator[] linkCostCalculators, NodeCostCalculator[] nodeCostCalculators,
            LODNetworkConstraint constraint, DummyLinkLevelSelector selector, boolean reverse) {
        this.io = io;
        this.linkCostCalculators = linkCostCalculators;
        this.nodeCostCalculators = nodeCostCalculators;
        this.constraint = constraint;
        this.selector = selector;
        this.reverse = reverse;
    }

    /**
     * Makes the search an A* search. The cost function's distances are scaled by the lowest stored
     * link cost per unit of length, so the estimate never exceeds the cost still to go. The estimate
     * stays zero when the links are costed by other calculators or lack a location or a length.
     */
    void useHeuristic(GeodeticCostFunction function) throws SQLException {
        if (function == null || linkCostCalculators.length != 1
                || !(linkCostCalculators[0] instanceof NetworkAnalyst.StoredLinkCost)) {
            return;
        }
        double lowest = Double.POSITIVE_INFINITY;
        for (LogicalLink link : io.getLinks().values()) {
            if (!usable(link)) {
                continue;
            }
            if (link.start.point == null || link.end.point == null || link.cost < 0) {
                return;
            }
            double length = function.distance(link.start.point, link.end.point);
            if (!Double.isNaN(link.length())) {
                length = Math.max(length, link.length());
            }
            if (length > 0) {
                lowest = Math.min(lowest, link.cost / length);
            }
        }
        if (lowest < Double.POSITIVE_INFINITY) {
            costFunction = function;
            scale = lowest;
        }
    }

    /**
     * Adds the locations of a feature's elements: a point on a node, a point on a link, or both ends
     * of a line element. Points at a link's very ends count as its nodes; places the search may not
     * use are left out.
     */
    void addLocations(List<Location> locations, Feature feature, int owner) throws SQLException {
        if (feature == null) {
            return;
        }
        for (FeatureElement e : feature.getElements()) {
            if (e.getType() == FeatureElement.FeatureElementType.POINT_ON_NODE) {
                LogicalNetNode node = io.getNodes().get(e.getNodeId());
                if (node != null && node.active) {
                    locations.add(new Location(node, null, 0, owner));
                }
            } else {
                addOnLink(locations, e.getLinkId(), e.getStartPercentage(), owner);
                if (e.getType() == FeatureElement.FeatureElementType.LINE) {
                    addOnLink(locations, e.getLinkId(), e.getEndPercentage(), owner);
                }
            }
        }
    }

    private void addOnLink(List<Location> locations, long linkId, double at, int owner) throws SQLException {
        LogicalLink link = io.getLinks().get(linkId);
        if (link == null || !usable(link)) {
            return;
        }
        if (at <= 0) {
            locations.add(new Location(link.start, null, 0, owner));
        } else if (at >= 1) {
            locations.add(new Location(link.end, null, 0, owner));
        } else {
            locations.add(new Location(null, link, at, owner));
        }
    }

    /**
     * Runs the search and hands the sink, in order of cost, the cheapest arrival at each target
     * owner as soon as no cheaper one can come, until the sink returns false or costs pass the bound.
     */
    void run(List<Location> sources, List<Location> targets, double bound, Predicate<Hit> sink) throws SQLException {
        Map<Long, List<Location>> atNode = new HashMap<Long, List<Location>>();
        Map<Long, List<Location>> onLink = new HashMap<Long, List<Location>>();
        List<double[]> goals = new ArrayList<double[]>();
        for (Location t : targets) {
            Long key = t.node != null ? t.node.id : t.link.id;
            Map<Long, List<Location>> index = t.node != null ? atNode : onLink;
            if (!index.containsKey(key)) {
                index.put(key, new ArrayList<Location>());
            }
            index.get(key).add(t);
            if (costFunction != null) {
                if (t.node != null && t.node.point != null) {
                    goals.add(new double[] {t.node.point[0], t.node.point[1], 0});
                } else if (t.link != null) {
                    double c = linkCost(null, t.link);
                    goals.add(new double[] {t.link.start.point[0], t.link.start.point[1], t.at * c});
                    goals.add(new double[] {t.link.end.point[0], t.link.end.point[1], (1 - t.at) * c});
                }
            }
        }
        Search search = new Search(goals, sink);
        for (Location s : sources) {
            if (s.node != null) {
                search.push(new Label(s.node, 0, null, null, 0, 0));
                continue;
            }
            LogicalLink link = s.link;
            if (!allowed(null, link)) {
                continue;
            }
            double c = linkCost(null, link);
            for (Location t : list(onLink, link.id)) {
                if (canGo(link, s.at, t.at)) {
                    search.offer(new Hit(t, Math.abs(t.at - s.at) * c, null, link, s.at));
                }
            }
            for (double end = 0; end <= 1; end++) {
                if (canGo(link, s.at, end)) {
                    search.push(new Label(end == 0 ? link.start : link.end, Math.abs(end - s.at) * c, null, link,
                            s.at, end));
                }
            }
        }
        while (!search.open.isEmpty()) {
            Label label = search.open.poll();
            if (!search.settled.add(label.node.id)) {
                continue;
            }
            if (!search.emit(Math.min(label.estimate, bound)) || label.estimate > bound) {
                return;
            }
            LogicalNetNode node = label.node;
            for (Location t : list(atNode, node.id)) {
                search.offer(new Hit(t, label.cost, label, null, 0));
            }
            double pass = label.link == null ? 0 : nodeCost(node);
            for (LogicalLink link : node.links) {
                if (!usable(link)) {
                    continue;
                }
                for (double from = 0; from <= 1; from++) {
                    double to = 1 - from;
                    if ((from == 0 ? link.start : link.end) != node || !canGo(link, from, to) || !allowed(node, link)) {
                        continue;
                    }
                    double c = linkCost(node, link);
                    for (Location t : list(onLink, link.id)) {
                        search.offer(new Hit(t, label.cost + pass + Math.abs(t.at - from) * c, label, link, from));
                    }
                    search.push(new Label(to == 1 ? link.end : link.start, label.cost + pass + c, label, link, from, to));
                }
            }
        }
        search.emit(bound);
    }

    /** The state of one run: open labels, settled nodes and the best arrival at each target owner. */
    private final class Search {
        final List<double[]> goals;
        final Predicate<Hit> sink;
        final PriorityQueue<Label> open = new PriorityQueue<Label>(11, new Comparator<Label>() {
            public int compare(Label a, Label b) {
                return Double.compare(a.estimate, b.estimate);
            }
        });
        final Map<Long, Double> reached = new HashMap<Long, Double>();
        final Set<Long> settled = new HashSet<Long>();
        final PriorityQueue<Hit> hits = new PriorityQueue<Hit>(11, new Comparator<Hit>() {
            public int compare(Hit a, Hit b) {
                return Double.compare(a.cost, b.cost);
            }
        });
        final Map<Integer, Hit> best = new HashMap<Integer, Hit>();
        final Set<Integer> done = new HashSet<Integer>();

        Search(List<double[]> goals, Predicate<Hit> sink) {
            this.goals = goals;
            this.sink = sink;
        }

        void push(Label label) {
            Double known = reached.get(label.node.id);
            if (settled.contains(label.node.id) || (known != null && known <= label.cost)) {
                return;
            }
            reached.put(label.node.id, label.cost);
            label.estimate = label.cost + estimate(label.node);
            open.add(label);
        }

        void offer(Hit hit) {
            Hit known = best.get(hit.target.owner);
            if (!done.contains(hit.target.owner) && (known == null || hit.cost < known.cost)) {
                best.put(hit.target.owner, hit);
                hits.add(hit);
            }
        }

        /** Hands on the arrivals that cost no more than the limit; false when the sink wants no more. */
        boolean emit(double limit) {
            while (!hits.isEmpty() && hits.peek().cost <= limit) {
                Hit hit = hits.poll();
                if (best.get(hit.target.owner) == hit && done.add(hit.target.owner) && !sink.test(hit)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Lower bound of the cost from the node to the nearest target (zero for a node without a
         * location, which has no usable link).
         */
        private double estimate(LogicalNetNode node) {
            double lowest = goals.isEmpty() || node.point == null ? 0 : Double.POSITIVE_INFINITY;
            for (double[] goal : goals) {
                lowest = Math.min(lowest, scale * costFunction.distance(node.point, goal) + goal[2]);
            }
            return lowest;
        }
    }

    /**
     * The path of an arrival, in travel order, as LINE elements (a single point element when it
     * covers no link); each element costs its share of the link plus the node passed before it.
     */
    PathFeature path(Hit hit) {
        LinkedList<Label> steps = new LinkedList<Label>();
        if (hit.link != null && hit.from != hit.target.at) {
            steps.add(new Label(null, 0, null, hit.link, hit.from, hit.target.at));
        }
        for (Label label = hit.via; label != null; label = label.previous) {
            if (label.link != null) {
                steps.addFirst(label);
            }
        }
        if (reverse) {
            Collections.reverse(steps);
            for (int i = 0; i < steps.size(); i++) {
                Label step = steps.get(i);
                steps.set(i, new Label(null, 0, null, step.link, step.to, step.from));
            }
        }
        if (steps.isEmpty()) {
            Location at = hit.target;
            FeatureElement point = at.node != null
                    ? new FeatureElement(FeatureElement.FeatureElementType.POINT_ON_NODE, at.node.id, 0, 0)
                    : new FeatureElement(FeatureElement.FeatureElementType.POINT_ON_LINK, at.link.id, at.at, at.at);
            return new PathFeature(new FeatureElement[] {point}, new double[] {0});
        }
        FeatureElement[] elements = new FeatureElement[steps.size()];
        double[] costs = new double[steps.size()];
        int i = 0;
        for (Label step : steps) {
            LogicalLink link = step.link;
            elements[i] = new FeatureElement(FeatureElement.FeatureElementType.LINE, link.id, step.from, step.to);
            costs[i] = Math.abs(step.to - step.from) * linkCost(null, link)
                    + (i > 0 ? nodeCost(step.from == 0 ? link.start : link.end) : 0);
            i++;
        }
        return new PathFeature(elements, costs);
    }

    private static List<Location> list(Map<Long, List<Location>> index, long key) {
        List<Location> list = index.get(key);
        return list != null ? list : Collections.<Location>emptyList();
    }

    private boolean usable(LogicalLink link) {
        return link.active && link.start.active && link.end.active && (selector == null || selector.accepts(link));
    }

    /** Whether the link may be travelled from one share to another in the search's direction. */
    private boolean canGo(LogicalLink link, double from, double to) {
        return to == from || (to > from) != reverse || link.backward;
    }

    private boolean allowed(LogicalNetNode node, LogicalLink link) {
        return constraint == null || constraint.isSatisfied(new LODAnalysisInfo(node, link));
    }

    private double linkCost(LogicalNetNode node, LogicalLink link) {
        Double cost = linkCosts.get(link.id);
        if (cost == null) {
            double sum = 0;
            LODAnalysisInfo info = new LODAnalysisInfo(node, link);
            for (LinkCostCalculator calculator : linkCostCalculators) {
                sum += calculator.getLinkCost(info);
            }
            linkCosts.put(link.id, cost = sum);
        }
        return cost;
    }

    private double nodeCost(LogicalNetNode node) {
        Double cost = nodeCosts.get(node.id);
        if (cost == null) {
            double sum = 0;
            LODAnalysisInfo info = new LODAnalysisInfo(node, null);
            for (NodeCostCalculator calculator : nodeCostCalculators) {
                sum += calculator.getNodeCost(info);
            }
            nodeCosts.put(node.id, cost = sum);
        }
        return cost;
    }
}
