/* Stand-in for the maker's drawing library (see README, "Stand-ins"): its workspace helpers, over
   the workspace manager routines (dbms_wm) and the ALL_WORKSPACES view of the database stand-in. */
package oracle.sdovis.util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** Creating a workspace under a parent, and finding a workspace's parent. */
public class ORAWorkspaceJDBCUtil
{
  /**
   * Creates the workspace as a child of the parent workspace, which the session goes to; an
   * SQLException with code 20023 when the name is taken.
   */
  public static void createWorkspace( Connection conn, String parent, String workspace ) throws SQLException
  {
    try( CallableStatement cs = conn.prepareCall( "{call dbms_wm.GotoWorkspace(?)}" ) )
    {
      cs.setString( 1, parent );
      cs.execute();
    }
    try( CallableStatement cs = conn.prepareCall( "{call dbms_wm.CreateWorkspace(?)}" ) )
    {
      cs.setString( 1, workspace );
      cs.execute();
    }
  }

  /** The parent of a workspace (null for LIVE or an unknown workspace); the owner is not used. */
  public static String getParentWorkspace( Connection conn, String owner, String workspace ) throws SQLException
  {
    try( PreparedStatement ps = conn.prepareStatement( "SELECT PARENT_WORKSPACE FROM ALL_WORKSPACES WHERE WORKSPACE = ?" ) )
    {
      ps.setString( 1, workspace == null ? null : workspace.trim().toUpperCase() );
      try( ResultSet rs = ps.executeQuery() )
      {
        return rs.next() ? rs.getString( 1 ) : null;
      }
    }
  }
}
