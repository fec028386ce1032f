/* Part of the stand-in for the spatial database (see README, "Stand-ins"): small helpers the
   routines share, and the NLS_UPPER function. */
package dbstandin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Helpers for the routines that run inside the H2 server: identifiers are stored upper-case and
 * quoted, values go in as parameters.
 */
public final class Sql
{
  private Sql()
  {
  }

  /** NLS_UPPER(s): the upper-case form of s, null for null. */
  public static String nlsUpper( String s )
  {
    // Takes no second argument, unlike the database's NLS_UPPER, whose optional second argument
    // names the linguistic sort.
    return s == null ? null : s.toUpperCase();
  }

  /** The identifier upper-cased and quoted, e.g. roads_node$ gives "ROADS_NODE$". */
  public static String quote( String name ) throws SQLException
  {
    if( name == null || name.trim().isEmpty() || name.indexOf( '"' ) >= 0 )
    {
      throw error( 20000, "invalid name: " + name );
    }
    return "\"" + name.trim().toUpperCase() + "\"";
  }

  /** An error carrying the database's error code, as the routines raise them. */
  public static SQLException error( int code, String message )
  {
    return new SQLException( message, "72000", code );
  }

  /** Runs a statement (DDL or DML) with the given parameters; returns the update count. */
  public static int exec( Connection conn, String sql, Object... params ) throws SQLException
  {
    if( params.length == 0 )
    {
      try( Statement st = conn.createStatement() )
      {
        return st.executeUpdate( sql );
      }
    }
    try( PreparedStatement ps = conn.prepareStatement( sql ) )
    {
      for( int i = 0; i < params.length; i++ )
      {
        ps.setObject( i + 1, params[ i ] );
      }
      return ps.executeUpdate();
    }
  }

  /** The first column of the first row of a query, null when there is no row. */
  public static Object value( Connection conn, String sql, Object... params ) throws SQLException
  {
    try( PreparedStatement ps = conn.prepareStatement( sql ) )
    {
      for( int i = 0; i < params.length; i++ )
      {
        ps.setObject( i + 1, params[ i ] );
      }
      try( ResultSet rs = ps.executeQuery() )
      {
        return rs.next() ? rs.getObject( 1 ) : null;
      }
    }
  }

  /** Whether a table of that name (any case) exists in the user's schema. */
  public static boolean tableExists( Connection conn, String name ) throws SQLException
  {
    return count( conn, "SELECT COUNT(*) FROM USER_TABLES WHERE TABLE_NAME = ?", name.trim().toUpperCase() ) > 0;
  }

  /** The number a COUNT(*) query gives. */
  public static long count( Connection conn, String sql, Object... params ) throws SQLException
  {
    return ( (Number) value( conn, sql, params ) ).longValue();
  }

  /** The next value of a sequence given by its SQL name, e.g. SDO_NFE.MODEL_ID_SEQ. */
  public static long nextValue( Connection conn, String sequence ) throws SQLException
  {
    return ( (Number) value( conn, "SELECT NEXT VALUE FOR " + sequence ) ).longValue();
  }

  /**
   * Commits the caller's transaction. Routines that run DDL end with it: the DDL has committed
   * their work already, but H2 keeps its lock on the schema until the transaction ends.
   */
  public static void commit( Connection conn ) throws SQLException
  {
    exec( conn, "COMMIT" );
  }
}
