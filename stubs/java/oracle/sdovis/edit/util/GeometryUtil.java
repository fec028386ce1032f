/* Stand-in for the maker's geometry editing library (see README, "Stand-ins"): 2D distance,
   projection, arc box and segment crossing math. */
package oracle.sdovis.edit.util;

import java.awt.geom.Point2D;

/**
 * 2D geometry helpers.
 */
public class GeometryUtil
{
  private GeometryUtil()
  {
  }

  /** See {@link #distToLine(double, double, double, double, double, double)}. */
  public static double[] distToLine(Point2D p, Point2D start, Point2D end)
  {
    return distToLine(p.getX(), p.getY(), start.getX(), start.getY(), end.getX(), end.getY());
  }

  /**
   * Distance from (px, py) to the segment (x1, y1)-(x2, y2) as {distance, location}: location 0
   * when the start vertex is the nearest point, 1 the end vertex, 2 a point inside the segment.
   */
  public static double[] distToLine(double px, double py, double x1, double y1, double x2,
                                    double y2)
  {
    double t = projection(px, py, x1, y1, x2, y2);
    if(t <= 0)
      return new double[] {Math.hypot(px - x1, py - y1), 0};
    if(t >= 1)
      return new double[] {Math.hypot(px - x2, py - y2), 1};
    return new double[] {Math.hypot(px - (x1 + t * (x2 - x1)), py - (y1 + t * (y2 - y1))), 2};
  }

  /** The point of segment a-b nearest to p. */
  public static Point2D getIntersectionPoint(Point2D p, Point2D a, Point2D b)
  {
    double t = projection(p.getX(), p.getY(), a.getX(), a.getY(), b.getX(), b.getY());
    t = Math.max(0, Math.min(1, t));
    return new Point2D.Double(a.getX() + t * (b.getX() - a.getX()),
                              a.getY() + t * (b.getY() - a.getY()));
  }

  /** Where the foot of p falls on the line through the segment: 0 at the start, 1 at the end. */
  private static double projection(double px, double py, double x1, double y1, double x2,
                                   double y2)
  {
    double dx = x2 - x1, dy = y2 - y1;
    double len2 = dx * dx + dy * dy;
    return len2 == 0 ? 0 : ((px - x1) * dx + (py - y1) * dy) / len2;
  }

  /**
   * The box {minX, minY, maxX, maxY} of the circular arc from (x1, y1) through (x2, y2) to
   * (x3, y3), or null when the three points make no circle.
   */
  public static double[] getArcMBR(double x1, double y1, double x2, double y2, double x3,
                                   double y3)
  {
    double d = 2 * (x1 * (y2 - y3) + x2 * (y3 - y1) + x3 * (y1 - y2));
    if(d == 0)
      return null;
    double s1 = x1 * x1 + y1 * y1, s2 = x2 * x2 + y2 * y2, s3 = x3 * x3 + y3 * y3;
    double cx = (s1 * (y2 - y3) + s2 * (y3 - y1) + s3 * (y1 - y2)) / d;
    double cy = (s1 * (x3 - x2) + s2 * (x1 - x3) + s3 * (x2 - x1)) / d;
    double r = Math.hypot(x1 - cx, y1 - cy);
    double[] mbr = {Math.min(x1, x3), Math.min(y1, y3), Math.max(x1, x3), Math.max(y1, y3)};
    // the arc runs counter-clockwise when the middle point is met before the end going that way
    double a1 = Math.atan2(y1 - cy, x1 - cx);
    double mid = ccw(a1, Math.atan2(y2 - cy, x2 - cx));
    double end = ccw(a1, Math.atan2(y3 - cy, x3 - cx));
    double[][] extremes = {{cx + r, cy}, {cx, cy + r}, {cx - r, cy}, {cx, cy - r}};
    for(double[] x : extremes)
    {
      double at = ccw(a1, Math.atan2(x[1] - cy, x[0] - cx));
      if(mid <= end ? at <= end : at >= end)
      {
        mbr[0] = Math.min(mbr[0], x[0]);
        mbr[1] = Math.min(mbr[1], x[1]);
        mbr[2] = Math.max(mbr[2], x[0]);
        mbr[3] = Math.max(mbr[3], x[1]);
      }
    }
    return mbr;
  }

  /** Counter-clockwise angle from a to b, in [0, 2 pi). */
  private static double ccw(double a, double b)
  {
    double d = (b - a) % (2 * Math.PI);
    return d < 0 ? d + 2 * Math.PI : d;
  }

  /**
   * Whether the segments (x1, y1)-(x2, y2) and (x3, y3)-(x4, y4) cross or touch in one point;
   * the point is written into out[0], out[1]. Parallel segments give false.
   */
  public static boolean lineLineIntersect(double x1, double y1, double x2, double y2, double x3,
                                          double y3, double x4, double y4, double[] out)
  {
    double d = (x2 - x1) * (y4 - y3) - (y2 - y1) * (x4 - x3);
    if(d == 0)
      return false;
    double t = ((x3 - x1) * (y4 - y3) - (y3 - y1) * (x4 - x3)) / d;
    double u = ((x3 - x1) * (y2 - y1) - (y3 - y1) * (x2 - x1)) / d;
    if(t < 0 || t > 1 || u < 0 || u > 1)
      return false;
    out[0] = x1 + t * (x2 - x1);
    out[1] = y1 + t * (y2 - y1);
    return true;
  }
}
