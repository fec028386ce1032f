/* Stand-in for the maker's drawing library (see README, "Stand-ins"): its database helpers, writing
   and reading the dictionary of the database stand-in (dbstandin, stubs/resources/dbstandin/setup.sql). */
package oracle.sdovis.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** Geometry metadata, spatial indexes and coordinate systems in the database. */
public class JDBCUtil
{
  /**
   * Registers the geometry metadata of a table's geometry column: SRID (0 for none) and the
   * dimension array (names, lower and upper bounds, tolerances), replacing any earlier entry.
   */
  public static void createGeometryMetadata( Connection conn, String tableName, String columnName, String[] dimNames,
      double[] lb, double[] ub, double[] tolerance, int srid ) throws SQLException
  {
    String table = tableName.trim().toUpperCase();
    String column = columnName.trim().toUpperCase();
    update( conn, "DELETE FROM USER_SDO_GEOM_DIMINFO WHERE TABLE_NAME = ? AND COLUMN_NAME = ?", table, column );
    update( conn, "DELETE FROM USER_SDO_GEOM_METADATA WHERE TABLE_NAME = ? AND COLUMN_NAME = ?", table, column );
    update( conn, "INSERT INTO USER_SDO_GEOM_METADATA (TABLE_NAME, COLUMN_NAME, SRID) VALUES (?, ?, ?)", table, column,
        srid == 0 ? null : srid );
    for( int i = 0; i < dimNames.length; i++ )
    {
      update( conn, "INSERT INTO USER_SDO_GEOM_DIMINFO (TABLE_NAME, COLUMN_NAME, DIM_SEQ, SDO_DIMNAME, SDO_LB, SDO_UB, "
          + "SDO_TOLERANCE) VALUES (?, ?, ?, ?, ?, ?, ?)", table, column, i + 1, dimNames[ i ], lb[ i ], ub[ i ],
          tolerance[ i ] );
    }
  }

  /**
   * Creates the spatial index of a table's geometry column, which needs its geometry metadata.
   * Like any DDL it commits the connection's work.
   */
  public static void createSpatialIndex( Connection conn, String indexName, String tableName, String columnName )
      throws SQLException
  {
    String table = tableName.trim().toUpperCase();
    String column = columnName.trim().toUpperCase();
    try( PreparedStatement ps = conn.prepareStatement(
        "SELECT COUNT(*) FROM USER_SDO_GEOM_METADATA WHERE TABLE_NAME = ? AND COLUMN_NAME = ?" ) )
    {
      ps.setString( 1, table );
      ps.setString( 2, column );
      try( ResultSet rs = ps.executeQuery() )
      {
        rs.next();
        if( rs.getInt( 1 ) == 0 )
        {
          throw new SQLException( "no geometry metadata for " + table + "." + column, "72000", 13203 );
        }
      }
    }
    try( Statement st = conn.createStatement() )
    {
      st.executeUpdate( "CREATE INDEX " + quote( indexName ) + " ON " + quote( table ) + " (" + quote( column ) + ")" );
    }
  }

  /** The WKT text of a coordinate system, null when the database does not know the SRID. */
  public static String getWKT( Connection conn, long srid ) throws SQLException
  {
    try( PreparedStatement ps = conn.prepareStatement( "SELECT WKTEXT FROM CS_SRS WHERE SRID = ?" ) )
    {
      ps.setLong( 1, srid );
      try( ResultSet rs = ps.executeQuery() )
      {
        return rs.next() ? rs.getString( 1 ) : null;
      }
    }
  }

  private static String quote( String name )
  {
    return "\"" + name.trim().toUpperCase().replace( "\"", "" ) + "\"";
  }

  private static void update( Connection conn, String sql, Object... params ) throws SQLException
  {
    try( PreparedStatement ps = conn.prepareStatement( sql ) )
    {
      for( int i = 0; i < params.length; i++ )
      {
        ps.setObject( i + 1, params[ i ] );
      }
      ps.executeUpdate();
    }
  }
}
