/* Stand-in for the spatial database's object value (see README, "Stand-ins"): a stored geometry
   (full gtype, srid, point, element info, ordinates) as JGeometry.store gives it and JGeometry.load
   reads it. It is Serializable so the database stand-in keeps it in a JAVA_OBJECT column and
   ResultSet.getObject hands it back. */
package oracle.sql;

import java.io.Serializable;

/**
 * One stored geometry: the full gtype (dimensions * 1000 + type), the srid (null for none), the
 * point (null when not a single point) and the element info and ordinate arrays (or null).
 */
public class STRUCT implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final int gtype;
  private final Integer srid;
  private final double[] point;
  private final int[] elemInfo;
  private final double[] ordinates;

  public STRUCT(int gtype, Integer srid, double[] point, int[] elemInfo, double[] ordinates)
  {
    this.gtype = gtype;
    this.srid = srid;
    this.point = point;
    this.elemInfo = elemInfo;
    this.ordinates = ordinates;
  }

  public int getGType()
  {
    return gtype;
  }

  public Integer getSRID()
  {
    return srid;
  }

  public double[] getPoint()
  {
    return point;
  }

  public int[] getElemInfo()
  {
    return elemInfo;
  }

  public double[] getOrdinates()
  {
    return ordinates;
  }
}
