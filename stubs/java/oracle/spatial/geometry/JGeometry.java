/* Stand-in for the maker's geometry library (see README, "Stand-ins"): the SDO-style geometry value
   (gtype, srid, point, element info, ordinates) with its MBR, Java2D shape, elements, and the
   conversion to and from the database value (oracle.sql.STRUCT). */
package oracle.spatial.geometry;

import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.sql.STRUCT;

/**
 * A geometry as the spatial database stores it: a type (GTYPE_*), a dimension count, an SRID
 * (0 for none), an optional single point, and element info triplets (offset, etype,
 * interpretation) describing how the ordinates make up points, lines and polygon rings.
 */
public class JGeometry
{
  public static final int GTYPE_POINT = 1;
  public static final int GTYPE_CURVE = 2;
  public static final int GTYPE_POLYGON = 3;
  public static final int GTYPE_COLLECTION = 4;
  public static final int GTYPE_MULTIPOINT = 5;
  public static final int GTYPE_MULTICURVE = 6;
  public static final int GTYPE_MULTIPOLYGON = 7;

  private int gtype;
  private int dim;
  private int srid;
  private double[] point;
  private int[] elemInfo;
  private double[] ordinates;

  /**
   * Full form: type (1..7), dimensions, srid, point (or null), element info and ordinates (or null).
   */
  private JGeometry(int gtype, int dim, int srid, double[] point, int[] elemInfo,
                    double[] ordinates)
  {
    this.gtype = gtype;
    this.dim = dim;
    this.srid = srid;
    this.point = point;
    this.elemInfo = elemInfo;
    this.ordinates = ordinates;
  }

  /**
   * A geometry from its stored parts: the full gtype (dimensions * 1000 + type), srid, element
   * info and ordinates.
   */
  public JGeometry(int gtype, int srid, int[] elemInfo, double[] ordinates)
  {
    this(gtype % 100, gtype / 1000 == 0 ? 2 : gtype / 1000, srid, null, elemInfo, ordinates);
  }

  /**
   * A 2D rectangle polygon (element info 1,1003,3: lower-left and upper-right corner).
   */
  public JGeometry(double minX, double minY, double maxX, double maxY, int srid)
  {
    this(GTYPE_POLYGON, 2, srid, null, new int[] {1, 1003, 3},
         new double[] {minX, minY, maxX, maxY});
  }

  /** A point from its coordinates (dim values). */
  public static JGeometry createPoint(double[] coords, int dim, int srid)
  {
    return new JGeometry(GTYPE_POINT, dim, srid, Arrays.copyOf(coords, dim), null, null);
  }

  /** A line string of straight segments. */
  public static JGeometry createLinearLineString(double[] coords, int dim, int srid)
  {
    return new JGeometry(GTYPE_CURVE, dim, srid, null, new int[] {1, 2, 1}, coords.clone());
  }

  /** Reads a geometry from its database value; null gives null. */
  public static JGeometry load(STRUCT struct) throws SQLException
  {
    if(struct == null)
      return null;
    int full = struct.getGType();
    int d = full / 1000;
    Integer s = struct.getSRID();
    double[] p = struct.getPoint();
    int[] info = struct.getElemInfo();
    double[] ords = struct.getOrdinates();
    return new JGeometry(full % 100, d == 0 ? 2 : d, s == null ? 0 : s.intValue(),
                         p == null ? null : p.clone(), info == null ? null : info.clone(),
                         ords == null ? null : ords.clone());
  }

  /** Gives the database value of a geometry; the connection and descriptors are not needed here. */
  public static STRUCT store(JGeometry geom, Connection conn, Object[] descriptors) throws SQLException
  {
    if(geom == null)
      return null;
    return new STRUCT(geom.dim * 1000 + geom.gtype, geom.srid == 0 ? null : Integer.valueOf(geom.srid),
                      geom.point == null ? null : geom.point.clone(),
                      geom.elemInfo == null ? null : geom.elemInfo.clone(),
                      geom.ordinates == null ? null : geom.ordinates.clone());
  }

  public int getType()
  {
    return gtype;
  }

  public int getDimensions()
  {
    return dim;
  }

  public int getSRID()
  {
    return srid;
  }

  public int[] getElemInfo()
  {
    return elemInfo;
  }

  /** The ordinates (the geometry's own array); null for a point kept as a single point. */
  public double[] getOrdinatesArray()
  {
    return ordinates;
  }

  /** The coordinates of a point geometry, or null for other kinds. */
  public double[] getPoint()
  {
    if(point != null)
      return point.clone();
    if(gtype == GTYPE_POINT && ordinates != null && ordinates.length >= dim)
      return Arrays.copyOf(ordinates, dim);
    return null;
  }

  public Point2D getJavaPoint()
  {
    double[] p = getPoint();
    return p == null ? null : new Point2D.Double(p[0], p[1]);
  }

  /** Every point of a point or multipoint geometry. */
  public Point2D[] getJavaPoints()
  {
    if(point != null)
      return new Point2D[] {new Point2D.Double(point[0], point[1])};
    List<Point2D> result = new ArrayList<Point2D>();
    for(int e = 0; elemInfo != null && e + 2 < elemInfo.length; e += 3)
    {
      if(elemInfo[e + 1] == 1 && elemInfo[e + 2] > 0)
      {
        int start = elemInfo[e] - 1;
        for(int i = 0; i < elemInfo[e + 2]; i++)
        {
          int o = start + i * dim;
          result.add(new Point2D.Double(ordinates[o], ordinates[o + 1]));
        }
      }
    }
    return result.toArray(new Point2D[result.size()]);
  }

  public int getNumPoints()
  {
    if(point != null)
      return 1;
    return ordinates == null ? 0 : ordinates.length / dim;
  }

  public double[] getFirstPoint()
  {
    if(point != null)
      return point.clone();
    return ordinates == null ? null : Arrays.copyOf(ordinates, dim);
  }

  public double[] getLastPoint()
  {
    if(point != null)
      return point.clone();
    return ordinates == null ? null
                             : Arrays.copyOfRange(ordinates, ordinates.length - dim, ordinates.length);
  }

  public boolean isPoint()
  {
    return gtype == GTYPE_POINT;
  }

  public boolean isMultiPoint()
  {
    return gtype == GTYPE_MULTIPOINT;
  }

  /** A point with an orientation vector (element info 1,1,1 then d+1,1,0). */
  public boolean isOrientedPoint()
  {
    return gtype == GTYPE_POINT && hasOrientation();
  }

  public boolean isOrientedMultiPoint()
  {
    return gtype == GTYPE_MULTIPOINT && hasOrientation();
  }

  private boolean hasOrientation()
  {
    for(int e = 0; elemInfo != null && e + 2 < elemInfo.length; e += 3)
    {
      if(elemInfo[e + 1] == 1 && elemInfo[e + 2] == 0)
        return true;
    }
    return false;
  }

  /** A polygon made of one circle (element info 1,1003,4: three points on the circle). */
  public boolean isCircle()
  {
    return gtype == GTYPE_POLYGON && elemInfo != null && elemInfo.length == 3
           && elemInfo[2] == 4 && (elemInfo[1] == 1003 || elemInfo[1] == 3);
  }

  /** A polygon made of one rectangle (element info 1,1003,3: two corners). */
  public boolean isRectangle()
  {
    return gtype == GTYPE_POLYGON && elemInfo != null && elemInfo.length == 3
           && elemInfo[2] == 3 && (elemInfo[1] == 1003 || elemInfo[1] == 3);
  }

  /** {minX, minY, maxX, maxY}, a new array each call; arcs and circles count with their curve. */
  public double[] getMBR()
  {
    // Only x and y are gathered, so this stub returns four values for any dimension count, unlike
    // the library's getMBR, which returns six (minX, minY, minZ, maxX, maxY, maxZ) for a 3-D
    // geometry.
    double[] mbr = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                    Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
    if(point != null)
      addToMBR(mbr, point[0], point[1]);
    if(ordinates != null)
    {
      for(int o = 0; o + 1 < ordinates.length; o += dim)
        addToMBR(mbr, ordinates[o], ordinates[o + 1]);
    }
    for(int e = 0; elemInfo != null && e + 2 < elemInfo.length; e += 3)
    {
      int etype = elemInfo[e + 1] % 1000;
      int interp = elemInfo[e + 2];
      int start = elemInfo[e] - 1;
      int end = e + 3 < elemInfo.length ? elemInfo[e + 3] - 1 : ordinates.length;
      if((etype == 2 || etype == 3) && interp == 2 || etype == 3 && interp == 4)
      {
        // circular arcs: start, middle, end triples sharing their end points; a circle is one
        // full turn through three points
        if(etype == 3 && interp == 4)
          end = start + 3 * dim;
        // (a part of a compound element ends on the first point of the next part)
        for(int o = start; o + 2 * dim <= end && o + 2 * dim + 1 < ordinates.length; o += 2 * dim)
        {
          double[] c = circle(ordinates[o], ordinates[o + 1], ordinates[o + dim],
                              ordinates[o + dim + 1], ordinates[o + 2 * dim],
                              ordinates[o + 2 * dim + 1]);
          if(c == null)
            continue;
          double[][] extremes = {{c[0] + c[2], c[1]}, {c[0], c[1] + c[2]},
                                 {c[0] - c[2], c[1]}, {c[0], c[1] - c[2]}};
          for(double[] x : extremes)
          {
            if(etype == 3 || onArc(ordinates[o], ordinates[o + 1], ordinates[o + dim],
                                   ordinates[o + dim + 1], ordinates[o + 2 * dim],
                                   ordinates[o + 2 * dim + 1], c, x[0], x[1]))
              addToMBR(mbr, x[0], x[1]);
          }
        }
      }
    }
    return mbr;
  }

  private static void addToMBR(double[] mbr, double x, double y)
  {
    mbr[0] = Math.min(mbr[0], x);
    mbr[1] = Math.min(mbr[1], y);
    mbr[2] = Math.max(mbr[2], x);
    mbr[3] = Math.max(mbr[3], y);
  }

  /** {centerX, centerY, radius} of the circle through three points, or null when they are in line. */
  private static double[] circle(double x1, double y1, double x2, double y2, double x3, double y3)
  {
    double d = 2 * (x1 * (y2 - y3) + x2 * (y3 - y1) + x3 * (y1 - y2));
    if(d == 0)
      return null;
    double s1 = x1 * x1 + y1 * y1, s2 = x2 * x2 + y2 * y2, s3 = x3 * x3 + y3 * y3;
    double cx = (s1 * (y2 - y3) + s2 * (y3 - y1) + s3 * (y1 - y2)) / d;
    double cy = (s1 * (x3 - x2) + s2 * (x1 - x3) + s3 * (x2 - x1)) / d;
    return new double[] {cx, cy, Math.hypot(x1 - cx, y1 - cy)};
  }

  /** Whether (x, y) on the circle c lies on the arc from 1 through 2 to 3. */
  private static boolean onArc(double x1, double y1, double x2, double y2, double x3, double y3,
                               double[] c, double x, double y)
  {
    double a1 = Math.atan2(y1 - c[1], x1 - c[0]);
    double sweepMid = ccw(a1, Math.atan2(y2 - c[1], x2 - c[0]));
    double sweepEnd = ccw(a1, Math.atan2(y3 - c[1], x3 - c[0]));
    double sweepP = ccw(a1, Math.atan2(y - c[1], x - c[0]));
    // counter-clockwise when the middle point comes before the end going counter-clockwise
    return sweepMid <= sweepEnd ? sweepP <= sweepEnd : sweepP >= sweepEnd;
  }

  /** Counter-clockwise angle from a to b, in [0, 2 pi). */
  private static double ccw(double a, double b)
  {
    double d = b - a;
    while(d < 0)
      d += 2 * Math.PI;
    while(d >= 2 * Math.PI)
      d -= 2 * Math.PI;
    return d;
  }

  /**
   * The Java2D shape: points as moves, lines as open paths, polygon rings closed (even-odd, so
   * holes stay empty), arcs, rectangles and circles as their curves.
   */
  public Shape createShape()
  {
    GeneralPath path = new GeneralPath(Path2D.WIND_EVEN_ODD);
    if(point != null)
      path.moveTo(point[0], point[1]);
    if(elemInfo == null || ordinates == null)
      return path;
    for(int e = 0; e + 2 < elemInfo.length; e += 3)
    {
      int etype = elemInfo[e + 1] % 1000;
      int interp = elemInfo[e + 2];
      int start = elemInfo[e] - 1;
      int end = e + 3 < elemInfo.length ? elemInfo[e + 3] - 1 : ordinates.length;
      if(etype == 0)
        continue;
      if(etype == 1)
      {
        // points; interpretation 0 is an orientation vector, not a point
        for(int i = 0; i < interp; i++)
          path.moveTo(ordinates[start + i * dim], ordinates[start + i * dim + 1]);
      }
      else if(etype == 2 || etype == 3 && (interp == 1 || interp == 2))
      {
        appendSegments(path, start, end, interp == 2, true);
        if(etype == 3)
          path.closePath();
      }
      else if(etype == 3 && interp == 3)
      {
        double x1 = ordinates[start], y1 = ordinates[start + 1];
        double x2 = ordinates[start + dim], y2 = ordinates[start + dim + 1];
        path.moveTo(x1, y1);
        path.lineTo(x2, y1);
        path.lineTo(x2, y2);
        path.lineTo(x1, y2);
        path.closePath();
      }
      else if(etype == 3 && interp == 4)
      {
        double[] c = circle(ordinates[start], ordinates[start + 1], ordinates[start + dim],
                            ordinates[start + dim + 1], ordinates[start + 2 * dim],
                            ordinates[start + 2 * dim + 1]);
        if(c != null)
          path.append(new Ellipse2D.Double(c[0] - c[2], c[1] - c[2], 2 * c[2], 2 * c[2]), false);
      }
      else if(etype == 4 || etype == 5)
      {
        // compound line or ring: the next interp triplets are its parts, each continuing the path
        int parts = interp;
        int endOfAll = e + 3 * (parts + 1) < elemInfo.length
                       ? elemInfo[e + 3 * (parts + 1)] - 1 : ordinates.length;
        for(int p = 1; p <= parts; p++)
        {
          int pe = e + 3 * p;
          int ps = elemInfo[pe] - 1;
          // each part ends with the first point of the next one
          int pEnd = p < parts ? elemInfo[pe + 3] - 1 + dim : endOfAll;
          appendSegments(path, ps, pEnd, elemInfo[pe + 2] == 2, p == 1);
        }
        if(etype == 5)
          path.closePath();
        e += 3 * parts;
      }
    }
    return path;
  }

  /** Adds the vertices from ordinate index start (inclusive) to end (exclusive) to the path. */
  private void appendSegments(GeneralPath path, int start, int end, boolean arcs, boolean move)
  {
    if(move)
      path.moveTo(ordinates[start], ordinates[start + 1]);
    if(!arcs)
    {
      for(int o = start + dim; o + 1 < end; o += dim)
        path.lineTo(ordinates[o], ordinates[o + 1]);
      return;
    }
    for(int o = start; o + 2 * dim + 1 < end; o += 2 * dim)
    {
      double x1 = ordinates[o], y1 = ordinates[o + 1];
      double x2 = ordinates[o + dim], y2 = ordinates[o + dim + 1];
      double x3 = ordinates[o + 2 * dim], y3 = ordinates[o + 2 * dim + 1];
      double[] c = circle(x1, y1, x2, y2, x3, y3);
      if(c == null)
      {
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        continue;
      }
      // Arc2D measures angles with y pointing down, so the angles are negated
      double a1 = Math.atan2(y1 - c[1], x1 - c[0]);
      double sweepMid = ccw(a1, Math.atan2(y2 - c[1], x2 - c[0]));
      double sweepEnd = ccw(a1, Math.atan2(y3 - c[1], x3 - c[0]));
      double extent = sweepMid <= sweepEnd ? sweepEnd : sweepEnd - 2 * Math.PI;
      path.append(new Arc2D.Double(c[0] - c[2], c[1] - c[2], 2 * c[2], 2 * c[2],
                                   -Math.toDegrees(a1), -Math.toDegrees(extent), Arc2D.OPEN),
                  true);
    }
  }

  /**
   * The elements: each point, line and polygon (with its holes) as a geometry of its own, in their
   * order. A point geometry gives itself.
   */
  public JGeometry[] getElements()
  {
    List<JGeometry> result = new ArrayList<JGeometry>();
    if(point != null || elemInfo == null)
    {
      result.add((JGeometry)clone());
      return result.toArray(new JGeometry[result.size()]);
    }
    int e = 0;
    while(e + 2 < elemInfo.length)
    {
      int etype = elemInfo[e + 1];
      int interp = elemInfo[e + 2];
      int start = elemInfo[e] - 1;
      // the triplets that belong to this element: compound parts, holes, an orientation
      int next = e + 3;
      if(etype == 4 || etype % 1000 == 5)
        next += 3 * interp;
      while(next + 2 < elemInfo.length && belongsToPrevious(elemInfo[next + 1], elemInfo[next + 2]))
      {
        next += 3;
        if(elemInfo[next - 2] == 2005)
          next += 3 * elemInfo[next - 1];
      }
      int end = next < elemInfo.length ? elemInfo[next] - 1 : ordinates.length;
      if(etype == 1 && interp > 1)
      {
        for(int i = 0; i < interp; i++)
        {
          int o = start + i * dim;
          result.add(new JGeometry(GTYPE_POINT, dim, srid, null, new int[] {1, 1, 1},
                                   Arrays.copyOfRange(ordinates, o, o + dim)));
        }
      }
      else
      {
        int[] info = Arrays.copyOfRange(elemInfo, e, next);
        for(int i = 0; i < info.length; i += 3)
          info[i] -= start;
        int type = etype == 1 ? GTYPE_POINT : etype == 2 || etype == 4 ? GTYPE_CURVE : GTYPE_POLYGON;
        result.add(new JGeometry(type, dim, srid, null, info,
                                 Arrays.copyOfRange(ordinates, start, end)));
      }
      e = next;
    }
    return result.toArray(new JGeometry[result.size()]);
  }

  /** Interior rings and orientation vectors belong to the element before them. */
  private static boolean belongsToPrevious(int etype, int interp)
  {
    return etype == 2003 || etype == 2005 || etype == 1 && interp == 0;
  }

  @Override
  public Object clone()
  {
    return new JGeometry(gtype, dim, srid, point == null ? null : point.clone(),
                         elemInfo == null ? null : elemInfo.clone(),
                         ordinates == null ? null : ordinates.clone());
  }

  @Override
  public boolean equals(Object obj)
  {
    if(this == obj)
      return true;
    if(!(obj instanceof JGeometry))
      return false;
    JGeometry g = (JGeometry)obj;
    return gtype == g.gtype && dim == g.dim && srid == g.srid && Arrays.equals(point, g.point)
           && Arrays.equals(elemInfo, g.elemInfo) && Arrays.equals(ordinates, g.ordinates);
  }

  @Override
  public int hashCode()
  {
    return ((gtype * 31 + srid) * 31 + Arrays.hashCode(point)) * 31 + Arrays.hashCode(ordinates);
  }
}
