/* Stand-in for the spatial database server (see README, "Stand-ins"): an H2 TCP server on this
   machine. Its classpath must hold the built classes, since the database routines (this package)
   run inside it. */
package dbstandin;

import java.io.File;
import java.sql.SQLException;

import org.h2.tools.Server;

/**
 * Starts the database stand-in: <code>java -cp ... dbstandin.DatabaseServer [port [directory]]</code>.
 * Each SID (or service name) the program connects to is a database of that name in the directory,
 * created on first use; the setup script runs on it when the program first connects.
 */
public final class DatabaseServer
{
  private DatabaseServer()
  {
  }

  /** Starts a server on the port (0 for a free one) keeping its databases in the directory. */
  public static Server start( int port, String directory ) throws SQLException
  {
    return Server.createTcpServer( "-tcpPort", String.valueOf( port ), "-ifNotExists", "-baseDir",
        new File( directory ).getAbsolutePath() ).start();
  }

  public static void main( String[] args ) throws SQLException
  {
    int port = args.length > 0 ? Integer.parseInt( args[ 0 ] ) : 1521;
    String directory = args.length > 1 ? args[ 1 ] : "db";
    Server server = start( port, directory );
    System.out.println( "Database stand-in listening on port " + server.getPort() + ", databases in " + directory );
  }
}
