/* Stand-in for the maker's geometry editing library (see README, "Stand-ins"): a point on a
   geometry with the segment it lies on. */
package oracle.sdovis.edit.util;

import java.awt.geom.Point2D;

/**
 * A point on a geometry, the segment it lies on, and where on that segment: 0 the start vertex,
 * 1 the end vertex, 2 inside the segment.
 */
public class JGeometrySegmentPoint
{
  private Point2D point;
  private JGeometrySegment segment;
  private int pointLocation;
  private String label;

  public JGeometrySegmentPoint()
  {
  }

  /** (point, segment or null, location, label or null) */
  public JGeometrySegmentPoint(Point2D point, JGeometrySegment segment, int pointLocation,
                               String label)
  {
    this.point = point;
    this.segment = segment;
    this.pointLocation = pointLocation;
    this.label = label;
  }

  public Point2D getPoint()
  {
    return point;
  }

  public void setPoint(Point2D point)
  {
    this.point = point;
  }

  public JGeometrySegment getSegment()
  {
    return segment;
  }

  public void setSegment(JGeometrySegment segment)
  {
    this.segment = segment;
  }

  public int getPointLocation()
  {
    return pointLocation;
  }

  public void setPointLocation(int pointLocation)
  {
    this.pointLocation = pointLocation;
  }
}
