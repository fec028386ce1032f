/* Stand-in for the network analysis library (see README, "Stand-ins"): a travelling-salesman tour
 * and its tour options. */
package oracle.spatial.network.lod;

import java.util.Arrays;

/**
 * A tour over a set of stops, as NetworkAnalyst.tsp finds it: one path per leg, in tour order.
 */
public class TSP {

    /**
     * Whether the tour returns to its first stop (CLOSED) or ends at its last one (OPEN). Both start
     * at the first stop given.
     */
    public enum TourFlag {
        OPEN, CLOSED
    }

    /** Up to this many stops the order is found by exact search, beyond it by local improvement. */
    private static final int EXACT_STOPS = 16;

    private final PathFeature[] paths;

    TSP(PathFeature[] paths) {
        this.paths = paths;
    }

    public PathFeature[] getPaths() {
        return paths;
    }

    /**
     * The cheapest order of the stops, starting at stop 0, given the cost of going from each stop to
     * each other; null when no order has a finite cost.
     */
    static int[] order(double[][] cost, boolean closed) {
        int n = cost.length;
        int[] order;
        if (n <= EXACT_STOPS) {
            order = exactOrder(cost, closed);
        } else {
            order = improvedOrder(cost, closed);
        }
        return order != null && tourCost(cost, order, closed) < Double.POSITIVE_INFINITY ? order : null;
    }

    /**
     * Held-Karp dynamic programme over the subsets of stops 1..n-1.
     */
    private static int[] exactOrder(double[][] cost, boolean closed) {
        int n = cost.length;
        if (n <= 1) {
            return new int[n];
        }
        int m = n - 1;
        int full = (1 << m) - 1;
        double[][] best = new double[1 << m][m];
        int[][] previous = new int[1 << m][m];
        for (double[] row : best) {
            Arrays.fill(row, Double.POSITIVE_INFINITY);
        }
        for (int j = 0; j < m; j++) {
            best[1 << j][j] = cost[0][j + 1];
            previous[1 << j][j] = -1;
        }
        for (int set = 1; set <= full; set++) {
            for (int j = 0; j < m; j++) {
                if ((set & (1 << j)) == 0 || best[set][j] == Double.POSITIVE_INFINITY) {
                    continue;
                }
                for (int k = 0; k < m; k++) {
                    if ((set & (1 << k)) != 0) {
                        continue;
                    }
                    int next = set | (1 << k);
                    double c = best[set][j] + cost[j + 1][k + 1];
                    if (c < best[next][k]) {
                        best[next][k] = c;
                        previous[next][k] = j;
                    }
                }
            }
        }
        int last = -1;
        double bestCost = Double.POSITIVE_INFINITY;
        for (int j = 0; j < m; j++) {
            double c = best[full][j] + (closed ? cost[j + 1][0] : 0);
            if (c < bestCost) {
                bestCost = c;
                last = j;
            }
        }
        if (last < 0) {
            return null;
        }
        int[] order = new int[n];
        for (int set = full, j = last, i = n - 1; j >= 0; i--) {
            order[i] = j + 1;
            int p = previous[set][j];
            set &= ~(1 << j);
            j = p;
        }
        return order;
    }

    /**
     * Nearest-neighbour order, then reversals of stretches (2-opt) while they lower the cost.
     */
    private static int[] improvedOrder(double[][] cost, boolean closed) {
        int n = cost.length;
        int[] order = new int[n];
        boolean[] used = new boolean[n];
        used[0] = true;
        for (int i = 1; i < n; i++) {
            int from = order[i - 1];
            int next = -1;
            for (int j = 0; j < n; j++) {
                if (!used[j] && (next < 0 || cost[from][j] < cost[from][next])) {
                    next = j;
                }
            }
            order[i] = next;
            used[next] = true;
        }
        double current = tourCost(cost, order, closed);
        boolean improved = true;
        while (improved) {
            improved = false;
            for (int i = 1; i < n - 1; i++) {
                for (int k = i + 1; k < n; k++) {
                    reverse(order, i, k);
                    double c = tourCost(cost, order, closed);
                    if (c < current) {
                        current = c;
                        improved = true;
                    } else {
                        reverse(order, i, k);
                    }
                }
            }
        }
        return order;
    }

    private static void reverse(int[] order, int i, int k) {
        for (; i < k; i++, k--) {
            int t = order[i];
            order[i] = order[k];
            order[k] = t;
        }
    }

    private static double tourCost(double[][] cost, int[] order, boolean closed) {
        double c = 0;
        for (int i = 1; i < order.length; i++) {
            c += cost[order[i - 1]][order[i]];
        }
        if (closed && order.length > 1) {
            c += cost[order[order.length - 1]][order[0]];
        }
        return c;
    }
}
