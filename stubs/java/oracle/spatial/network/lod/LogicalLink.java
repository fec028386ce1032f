/* Stand-in for the network analysis library (see README, "Stand-ins"): a link of the network as
 * the analysis holds it. */
package oracle.spatial.network.lod;

/**
 * A network link: id, end nodes, stored cost, whether it is active and may be travelled from its end
 * to its start, its level and its line.
 */
public class LogicalLink {

    final long id;
    final LogicalNetNode start;
    final LogicalNetNode end;
    /** Set once after construction, from the cost column or the line's length. */
    double cost;
    final boolean active;
    /** Whether the link may be travelled from its end node to its start node. */
    final boolean backward;
    final int level;
    /** x,y pairs of the link's line, or null when it has none. */
    final double[] xy;

    LogicalLink(long id, LogicalNetNode start, LogicalNetNode end, boolean active, boolean backward,
            int level, double[] xy) {
        this.id = id;
        this.start = start;
        this.end = end;
        this.active = active;
        this.backward = backward;
        this.level = level;
        this.xy = xy;
    }

    public long getId() {
        return id;
    }

    /**
     * Length of the line, or of the straight line between the end nodes when the link has no line;
     * NaN when neither is known.
     */
    double length() {
        if (xy == null) {
            return start.point == null || end.point == null ? Double.NaN : distance(start.point, 0, end.point, 0);
        }
        double length = 0;
        for (int i = 0; i + 3 < xy.length; i += 2) {
            length += distance(xy, i, xy, i + 2);
        }
        return length;
    }

    static double distance(double[] a, int i, double[] b, int j) {
        return Math.hypot(b[j] - a[i], b[j + 1] - a[i + 1]);
    }
}
