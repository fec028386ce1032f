/* Stand-in for the spatial database's JDBC data source (see README, "Stand-ins"): turns the
   database URL into one for the H2 server that stands in for the database (dbstandin.DatabaseServer)
   and hands out its connections through dbstandin.StandInConnection. */
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dbstandin.StandInConnection;

/**
 * Connection factory configured by URL, user and password. The URLs JdbcDataSource builds,
 * jdbc:oracle:thin:@host:port:SID and jdbc:oracle:thin:@//host:port/SERVICE (oci alike), become
 * jdbc:h2:tcp://host:port/SID (or SERVICE) in H2's compatibility mode for the database.
 */
public class OracleDataSource
{
  private static final Pattern URL = Pattern.compile( "jdbc:oracle:(?:thin|oci):@(?://)?([^:/@]+):(\\d+)[:/]([\\w.$#-]+)" );

  private String url = null;
  private String user = null;
  private String password = null;

  public OracleDataSource() throws SQLException
  {
  }

  public void setURL( String url ) throws SQLException
  {
    Matcher m = url == null ? null : URL.matcher( url.trim() );
    // Rejects other URL forms, such as TNS descriptors or user/password before the @, which the
    // real Oracle driver accepts.
    if( m == null || !m.matches() )
    {
      throw new SQLException( "invalid database URL: " + url );
    }
    // VALUE is a column name in the given SQL, not a keyword.
    this.url = "jdbc:h2:tcp://" + m.group( 1 ) + ":" + m.group( 2 ) + "/" + m.group( 3 ) + ";MODE=Oracle;NON_KEYWORDS=VALUE";
  }

  public void setUser( String user ) throws SQLException
  {
    this.user = user;
  }

  public void setPassword( String password ) throws SQLException
  {
    this.password = password;
  }

  public Connection getConnection() throws SQLException
  {
    if( url == null )
    {
      throw new SQLException( "no database URL set" );
    }
    return StandInConnection.open( url, user, password );
  }
}
