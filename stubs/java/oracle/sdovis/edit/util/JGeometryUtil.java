/* Stand-in for the maker's geometry editing library (see README, "Stand-ins"): splitting a
   JGeometry into elements, reading an element's boundary, inserting a vertex and transforming a
   geometry. */
package oracle.sdovis.edit.util;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.spatial.geometry.JGeometry;

/**
 * JGeometry editing helpers.
 */
public class JGeometryUtil
{
  private JGeometryUtil()
  {
  }

  /** The elements of the geometry (points, lines, polygons with their holes), in order. */
  public static JGeometry[] getElements(JGeometry geom)
  {
    return geom.getElements();
  }

  /**
   * The vertices of element i of the geometry: one array per line or ring ([0] the line or outer
   * ring, then the holes); a rectangle gives its four corners and the first again.
   */
  public static Point2D[][] getBoundaryOfElement(JGeometry geom, int i)
  {
    JGeometry element = geom.getElements()[i];
    int[] info = element.getElemInfo();
    double[] ords = element.getOrdinatesArray();
    if(info == null || ords == null)
      return new Point2D[][] {{element.getJavaPoint()}};
    int dim = element.getDimensions();
    List<Point2D[]> result = new ArrayList<Point2D[]>();
    int e = 0;
    while(e + 2 < info.length)
    {
      int etype = info[e + 1];
      // a compound line or ring runs over all its parts
      int next = e + 3 + (etype == 4 || etype % 1000 == 5 ? 3 * info[e + 2] : 0);
      int start = info[e] - 1;
      int end = next < info.length ? info[next] - 1 : ords.length;
      List<Point2D> points = new ArrayList<Point2D>();
      if(etype % 1000 == 3 && info[e + 2] == 3)
      {
        double x1 = ords[start], y1 = ords[start + 1];
        double x2 = ords[start + dim], y2 = ords[start + dim + 1];
        points.addAll(Arrays.asList(new Point2D.Double(x1, y1), new Point2D.Double(x2, y1),
                                    new Point2D.Double(x2, y2), new Point2D.Double(x1, y2),
                                    new Point2D.Double(x1, y1)));
      }
      else
      {
        for(int o = start; o + 1 < end; o += dim)
          points.add(new Point2D.Double(ords[o], ords[o + 1]));
      }
      result.add(points.toArray(new Point2D[points.size()]));
      e = next;
    }
    return result.toArray(new Point2D[result.size()][]);
  }

  /**
   * A new geometry with the segment point's position inserted as a vertex inside its (straight)
   * segment; null when the point is not inside a straight line segment of the geometry.
   */
  public static JGeometry addVertex(JGeometry geom, JGeometrySegmentPoint segPoint)
  {
    JGeometrySegment seg = segPoint.getSegment();
    if(seg == null || segPoint.getPointLocation() != 2 || segPoint.getPoint() == null)
      return null;
    JGeometry[] elements = geom.getElements();
    int e = seg.getElementIndex();
    if(e < 0 || e >= elements.length)
      return null;
    JGeometry element = elements[e];
    int[] info = element.getElemInfo();
    double[] ords = element.getOrdinatesArray();
    if(info == null || ords == null)
      return null;
    int dim = element.getDimensions();
    // compound headers own no ordinates: the sub-elements are the parts after them
    int first = info[1] == 4 || info[1] % 1000 == 5 ? 3 : 0;
    int t = first + 3 * seg.getSubElementIndex();
    if(t + 2 >= info.length || info[t + 1] % 1000 == 1 || info[t + 2] != 1)
      return null;
    int at = info[t] - 1 + (seg.getSegmentIndex() + 1) * dim;
    if(at - dim < 0 || at + 1 >= ords.length)
      return null;
    // extra dimensions are interpolated along the segment
    Point2D p = segPoint.getPoint();
    double len = Math.hypot(ords[at] - ords[at - dim], ords[at + 1] - ords[at - dim + 1]);
    double f = len == 0 ? 0 : Math.hypot(p.getX() - ords[at - dim], p.getY() - ords[at - dim + 1]) / len;
    double[] newOrds = new double[ords.length + dim];
    System.arraycopy(ords, 0, newOrds, 0, at);
    newOrds[at] = p.getX();
    newOrds[at + 1] = p.getY();
    for(int d = 2; d < dim; d++)
      newOrds[at + d] = ords[at - dim + d] + f * (ords[at + d] - ords[at - dim + d]);
    System.arraycopy(ords, at, newOrds, at + dim, ords.length - at);
    int[] newInfo = info.clone();
    for(int k = t + 3; k < newInfo.length; k += 3)
      newInfo[k] += dim;
    elements[e] = new JGeometry(dim * 1000 + element.getType(), geom.getSRID(), newInfo, newOrds);
    if(elements.length == 1)
      return new JGeometry(dim * 1000 + geom.getType(), geom.getSRID(), newInfo, newOrds);
    return join(geom, elements);
  }

  /** The geometry of the given type made of the elements, one after another. */
  private static JGeometry join(JGeometry geom, JGeometry[] elements)
  {
    int dim = geom.getDimensions();
    int infoLength = 0, ordsLength = 0;
    for(JGeometry element : elements)
    {
      infoLength += element.getElemInfo() == null ? 3 : element.getElemInfo().length;
      ordsLength += element.getOrdinatesArray() == null ? dim : element.getOrdinatesArray().length;
    }
    int[] info = new int[infoLength];
    double[] ords = new double[ordsLength];
    int i = 0, o = 0;
    for(JGeometry element : elements)
    {
      int[] ei = element.getElemInfo();
      double[] eo = element.getOrdinatesArray();
      if(ei == null || eo == null)
      {
        ei = new int[] {1, 1, 1};
        eo = element.getPoint();
      }
      for(int k = 0; k < ei.length; k += 3)
      {
        info[i + k] = ei[k] + o;
        info[i + k + 1] = ei[k + 1];
        info[i + k + 2] = ei[k + 2];
      }
      System.arraycopy(eo, 0, ords, o, eo.length);
      i += ei.length;
      o += eo.length;
    }
    return new JGeometry(dim * 1000 + geom.getType(), geom.getSRID(), info, ords);
  }

  /**
   * The geometry with every position mapped by the transform; orientation vectors of oriented
   * points are kept as they are.
   */
  public static JGeometry transformGeometry(JGeometry geom, AffineTransform at)
  {
    int dim = geom.getDimensions();
    int[] info = geom.getElemInfo();
    double[] ords = geom.getOrdinatesArray();
    if(info == null || ords == null)
    {
      double[] p = geom.getPoint();
      at.transform(p, 0, p, 0, 1);
      return JGeometry.createPoint(p, dim, geom.getSRID());
    }
    double[] newOrds = ords.clone();
    for(int e = 0; e + 2 < info.length; e += 3)
    {
      if(info[e + 1] == 1 && info[e + 2] == 0)
        continue;
      int end = e + 3 < info.length ? info[e + 3] - 1 : ords.length;
      for(int o = info[e] - 1; o + 1 < end; o += dim)
        at.transform(ords, o, newOrds, o, 1);
    }
    return new JGeometry(dim * 1000 + geom.getType(), geom.getSRID(), info.clone(), newOrds);
  }
}
