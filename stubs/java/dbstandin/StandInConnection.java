/* Part of the stand-in for the spatial database (see README, "Stand-ins"): the connections
   oracle.jdbc.pool.OracleDataSource hands out. They make sure the setup script has run on the
   database, rewrite the few given statements H2 cannot parse into H2 statements of the same
   effect, and commit on close as the database's own driver does. */
package dbstandin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A thin proxy over an H2 connection (and the plain statements it creates).
 */
public final class StandInConnection implements InvocationHandler
{
  /** The databases (H2 URL and database file) this JVM has run the setup script on. */
  private static final Set<String> SET_UP = ConcurrentHashMap.newKeySet();

  /** "m, TABLE(m.diminfo) d": the dimension array of a geometry metadata entry, as rows. */
  private static final Pattern DIMINFO = Pattern.compile(
      "(\\w+)\\s*,\\s*TABLE\\s*\\(\\s*\\1\\s*\\.\\s*diminfo\\s*\\)\\s*(\\w+)", Pattern.CASE_INSENSITIVE );

  /** "declare v SDO_NUMBER_ARRAY; begin v := f(..); for e in 1 .. v.count loop dml; end loop; end;" */
  private static final Pattern ARRAY_LOOP = Pattern.compile(
      "\\s*declare\\s+(\\w+)\\s+SDO_NUMBER_ARRAY\\s*;\\s*begin\\s+\\1\\s*:=\\s*(.+?)\\s*;\\s*for\\s+(\\w+)\\s+in\\s+1\\s*\\.\\.\\s*"
          + "\\1\\s*\\.\\s*count\\s+loop\\s+(.+?)\\s*;\\s*end\\s+loop\\s*;\\s*end\\s*;\\s*",
      Pattern.CASE_INSENSITIVE | Pattern.DOTALL );

  /** "declare begin p(..); end;": a block that only calls one procedure. */
  private static final Pattern CALL_BLOCK = Pattern.compile(
      "\\s*(?:declare\\s+)?begin\\s+([\\w.]+\\s*\\([^;]*\\))\\s*;\\s*end\\s*;\\s*",
      Pattern.CASE_INSENSITIVE | Pattern.DOTALL );

  private final Object target;

  private StandInConnection( Object target )
  {
    this.target = target;
  }

  /**
   * Opens a connection to the H2 database at url, running the setup script there first if this
   * JVM has not done so yet.
   */
  public static Connection open( String url, String user, String password ) throws SQLException
  {
    Connection conn = DriverManager.getConnection( url, user, password );
    try( Statement st = conn.createStatement() )
    {
      // The file tells a database from a new one a server on the same port may have since.
      String database;
      try( ResultSet rs = st.executeQuery( "SELECT DATABASE_PATH()" ) )
      {
        rs.next();
        database = url + " " + rs.getString( 1 );
      }
      synchronized( SET_UP )
      {
        if( !SET_UP.contains( database ) )
        {
          // The server reads the script from its own classpath, which holds the routines too.
          st.execute( "RUNSCRIPT FROM 'classpath:/dbstandin/setup.sql'" );
          SET_UP.add( database );
        }
      }
    }
    catch( SQLException e )
    {
      conn.close();
      throw e;
    }
    return (Connection) wrap( conn, Connection.class );
  }

  /**
   * The statement H2 runs for a given one: unchanged, except for the forms it cannot parse.
   */
  public static String rewrite( String sql )
  {
    if( sql == null )
    {
      return null;
    }
    Matcher m = ARRAY_LOOP.matcher( sql );
    if( m.matches() )
    {
      // One DML statement over all elements of the array the function returns.
      String element = Pattern.quote( m.group( 1 ) ) + "\\s*\\(\\s*" + Pattern.quote( m.group( 3 ) ) + "\\s*\\)";
      return m.group( 4 ).replaceAll( "=\\s*" + element, Matcher.quoteReplacement( "= ANY(" + m.group( 2 ) + ")" ) );
    }
    m = CALL_BLOCK.matcher( sql );
    if( m.matches() )
    {
      return "CALL " + m.group( 1 );
    }
    m = DIMINFO.matcher( sql );
    if( m.find() )
    {
      String dim = m.group( 2 );
      String rewritten = m.replaceFirst( Matcher.quoteReplacement( m.group( 1 ) + " JOIN USER_SDO_GEOM_DIMINFO " + dim
          + " ON " + dim + ".TABLE_NAME = " + m.group( 1 ) + ".TABLE_NAME AND " + dim + ".COLUMN_NAME = "
          + m.group( 1 ) + ".COLUMN_NAME" ) );
      return rewritten.toUpperCase().contains( "ORDER BY" ) ? rewritten : rewritten + " ORDER BY " + dim + ".DIM_SEQ";
    }
    return sql;
  }

  private static Object wrap( Object target, Class<?> type )
  {
    return Proxy.newProxyInstance( StandInConnection.class.getClassLoader(), new Class<?>[] { type },
        new StandInConnection( target ) );
  }

  @Override
  public Object invoke( Object proxy, Method method, Object[] args ) throws Throwable
  {
    String name = method.getName();
    if( args != null && args.length > 0 && args[ 0 ] instanceof String
        && ( name.startsWith( "prepare" ) || name.startsWith( "execute" ) || name.equals( "addBatch" )
            || name.equals( "nativeSQL" ) ) )
    {
      args = args.clone();
      args[ 0 ] = rewrite( (String) args[ 0 ] );
    }
    if( target instanceof Connection && name.equals( "close" ) && args == null )
    {
      // Uncommitted work is committed when the connection closes, as the database's driver does.
      Connection conn = (Connection) target;
      try
      {
        if( !conn.isClosed() && !conn.getAutoCommit() )
        {
          conn.commit();
        }
      }
      finally
      {
        conn.close();
      }
      return null;
    }
    if( name.equals( "equals" ) && args != null && args.length == 1 )
    {
      return proxy == args[ 0 ];
    }
    if( name.equals( "hashCode" ) && args == null )
    {
      return System.identityHashCode( proxy );
    }
    Object result;
    try
    {
      result = method.invoke( target, args );
    }
    catch( InvocationTargetException e )
    {
      throw e.getCause();
    }
    if( name.equals( "createStatement" ) )
    {
      return wrap( result, Statement.class );
    }
    return result;
  }
}
