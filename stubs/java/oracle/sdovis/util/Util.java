/* Stand-in for the maker's drawing library (see README, "Stand-ins"): the geometry type
   descriptors for storing geometries, and SRS construction from WKT text. */
package oracle.sdovis.util;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sdovis.SRS;

/** Database and SRS helpers. */
public class Util
{
  /**
   * The descriptors JGeometry.store uses to build a stored geometry on the connection: the names
   * of the database types a stored geometry is made of. The database stand-in keeps geometries as
   * serialized values of the SDO_GEOMETRY domain, so the names are all it needs.
   */
  public static Object[] createDBGeomDescriptors( Connection conn ) throws SQLException
  {
    if( conn == null || conn.isClosed() )
      throw new SQLException( "No open connection to describe the geometry types on" );
    return new Object[] { "MDSYS.SDO_GEOMETRY", "MDSYS.SDO_POINT_TYPE", "MDSYS.SDO_ELEM_INFO_ARRAY",
                          "MDSYS.SDO_ORDINATE_ARRAY" };
  }

  /** The SRS of an SRID from its WKT text (null when the SRID has none, giving an SRS without scale). */
  public static SRS WKTtoSRS( int srid, String wkt )
  {
    return new SRS( srid, wkt );
  }
}
