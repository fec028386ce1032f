/* Stand-in for the spatial database's workspace manager, package dbms_wm (see README, "Stand-ins"):
   it records workspaces and their parents, each session's current workspace and the versioned
   tables; rows are not copied per workspace. Registered in dbstandin/dbms_wm.sql; they run inside
   the H2 server. */
package dbstandin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The dbms_wm routines. Workspaces are rows of DBMS_WM.WORKSPACES (LIVE, the root, has no parent),
 * shown as ALL_WORKSPACES; versioned tables are rows of DBMS_WM.VERSIONED_TABLES. A session's
 * current workspace is its variable @WM_WORKSPACE (LIVE while unset). Every workspace sees the
 * same rows, so refresh and merge have nothing to copy and the &lt;table&gt;_CONF views (made
 * with versioning) hold no conflicts. Names are stored upper-case. Routines that change the
 * record commit the caller's work with it, as the database's DDL does.
 */
public final class WorkspaceRoutines
{
  private static final String LIVE = "LIVE";

  private WorkspaceRoutines()
  {
  }

  /** GotoWorkspace(workspace): makes it the session's current workspace. */
  public static void gotoWorkspace( Connection conn, String workspace ) throws SQLException
  {
    Sql.exec( conn, "SET @WM_WORKSPACE = ?", existing( conn, workspace ) );
  }

  /**
   * CreateWorkspace(workspace): a new workspace, child of the session's current one; error 20023
   * when the name is taken.
   */
  public static void createWorkspace( Connection conn, String workspace ) throws SQLException
  {
    String name = Sql.nlsUpper( workspace.trim() );
    if( exists( conn, name ) )
    {
      throw Sql.error( 20023, "workspace " + name + " already exists" );
    }
    Object current = Sql.value( conn, "SELECT @WM_WORKSPACE" );
    Sql.exec( conn, "INSERT INTO DBMS_WM.WORKSPACES (WORKSPACE, PARENT_WORKSPACE) VALUES (?, ?)", name,
        current == null ? LIVE : current );
    Sql.commit( conn );
  }

  /** RemoveWorkspace(workspace): removes a leaf workspace; error 20164 when it has children. */
  public static void removeWorkspace( Connection conn, String workspace ) throws SQLException
  {
    String name = child( conn, workspace );
    if( Sql.count( conn, "SELECT COUNT(*) FROM DBMS_WM.WORKSPACES WHERE PARENT_WORKSPACE = ?", name ) > 0 )
    {
      throw Sql.error( 20164, "workspace " + name + " is not a leaf workspace" );
    }
    Sql.exec( conn, "DELETE FROM DBMS_WM.WORKSPACES WHERE WORKSPACE = ?", name );
    Sql.commit( conn );
  }

  /** RemoveWorkspaceTree(workspace): removes the workspace and all its descendants. */
  public static void removeWorkspaceTree( Connection conn, String workspace ) throws SQLException
  {
    List<String> tree = new ArrayList<String>();
    tree.add( child( conn, workspace ) );
    for( int i = 0; i < tree.size(); i++ )
    {
      try( PreparedStatement ps = conn.prepareStatement(
          "SELECT WORKSPACE FROM DBMS_WM.WORKSPACES WHERE PARENT_WORKSPACE = ?" ) )
      {
        ps.setString( 1, tree.get( i ) );
        try( ResultSet rs = ps.executeQuery() )
        {
          while( rs.next() )
          {
            tree.add( rs.getString( 1 ) );
          }
        }
      }
    }
    for( String name : tree )
    {
      Sql.exec( conn, "DELETE FROM DBMS_WM.WORKSPACES WHERE WORKSPACE = ?", name );
    }
    Sql.commit( conn );
  }

  /**
   * EnableVersioning(table, history): marks the table versioned and creates its conflict view
   * &lt;table&gt;_CONF (WM_WORKSPACE, WM_DELETED and the table's columns, no rows). The view is
   * built from the columns, not over the table, so dropping the table is not held up by it.
   */
  public static void enableVersioning( Connection conn, String table, String history ) throws SQLException
  {
    forgetDroppedTables( conn );
    String name = Sql.nlsUpper( table.trim() );
    // Tables without a primary key pass here, though the workspace manager refuses to
    // version-enable them. History is stored as given and never checked.
    if( !Sql.tableExists( conn, name ) )
    {
      throw Sql.error( 942, "table " + table + " does not exist" );
    }
    if( isVersioned( conn, name ) )
    {
      throw Sql.error( 20000, "table " + name + " is already version enabled" );
    }
    StringBuilder view = new StringBuilder( "CREATE OR REPLACE VIEW " ).append( Sql.quote( name + "_CONF" ) )
        .append( " AS SELECT CAST(NULL AS VARCHAR2(30)) WM_WORKSPACE, CAST(NULL AS VARCHAR2(3)) WM_DELETED" );
    try( PreparedStatement ps = conn.prepareStatement( "SELECT * FROM " + Sql.quote( name ) + " WHERE 1 = 0" );
        ResultSet rs = ps.executeQuery() )
    {
      ResultSetMetaData md = rs.getMetaData();
      for( int i = 1; i <= md.getColumnCount(); i++ )
      {
        view.append( ", CAST(NULL AS " ).append( md.getColumnTypeName( i ) ).append( ") " )
            .append( Sql.quote( md.getColumnName( i ) ) );
      }
    }
    Sql.exec( conn, view.append( " FROM DUAL WHERE 1 = 0" ).toString() );
    Sql.exec( conn, "INSERT INTO DBMS_WM.VERSIONED_TABLES (TABLE_NAME, HISTORY) VALUES (?, ?)", name, history );
    Sql.commit( conn );
  }

  /**
   * DisableVersioning(table, force): unmarks the table and drops its conflict view. No workspace
   * holds changes of its own, so there is nothing for force to discard.
   */
  public static void disableVersioning( Connection conn, String table, boolean force ) throws SQLException
  {
    forgetDroppedTables( conn );
    String name = Sql.nlsUpper( table.trim() );
    if( !isVersioned( conn, name ) )
    {
      throw Sql.error( 20000, "table " + name + " is already version disabled" );
    }
    Sql.exec( conn, "DELETE FROM DBMS_WM.VERSIONED_TABLES WHERE TABLE_NAME = ?", name );
    Sql.exec( conn, "DROP VIEW IF EXISTS " + Sql.quote( name + "_CONF" ) );
    Sql.commit( conn );
  }

  /** RefreshWorkspace(workspace): brings the parent's changes in; the rows are shared already. */
  public static void refreshWorkspace( Connection conn, String workspace ) throws SQLException
  {
    child( conn, workspace );
  }

  /** MergeWorkspace(workspace): merges its changes into the parent; the rows are shared already. */
  public static void mergeWorkspace( Connection conn, String workspace ) throws SQLException
  {
    child( conn, workspace );
  }

  /** SetConflictWorkspace(workspace): the workspace whose conflicts the _CONF views show (none). */
  public static void setConflictWorkspace( Connection conn, String workspace ) throws SQLException
  {
    existing( conn, workspace );
  }

  /** BeginResolve(workspace): starts resolving the workspace's conflicts. */
  public static void beginResolve( Connection conn, String workspace ) throws SQLException
  {
    existing( conn, workspace );
  }

  /**
   * ResolveConflicts(workspace, table, where clause, keep): resolves the conflicting rows of the
   * table; there are none, so any table is accepted.
   */
  public static void resolveConflicts( Connection conn, String workspace, String table, String where, String keep )
      throws SQLException
  {
    // Nothing records a BeginResolve, so this routine and CommitResolve run without one first. The
    // workspace manager requires it.
    existing( conn, workspace );
  }

  /** CommitResolve(workspace): ends resolving the workspace's conflicts. */
  public static void commitResolve( Connection conn, String workspace ) throws SQLException
  {
    existing( conn, workspace );
  }

  private static boolean exists( Connection conn, String name ) throws SQLException
  {
    return Sql.count( conn, "SELECT COUNT(*) FROM DBMS_WM.WORKSPACES WHERE WORKSPACE = ?", name ) > 0;
  }

  /** The workspace's stored name; an error when there is no such workspace. */
  private static String existing( Connection conn, String workspace ) throws SQLException
  {
    String name = Sql.nlsUpper( workspace == null ? null : workspace.trim() );
    if( name == null || !exists( conn, name ) )
    {
      throw Sql.error( 20000, "workspace " + workspace + " does not exist" );
    }
    return name;
  }

  /** An existing workspace other than LIVE. */
  private static String child( Connection conn, String workspace ) throws SQLException
  {
    String name = existing( conn, workspace );
    if( LIVE.equals( name ) )
    {
      throw Sql.error( 20000, "the operation is not allowed on workspace LIVE" );
    }
    return name;
  }

  private static boolean isVersioned( Connection conn, String table ) throws SQLException
  {
    return Sql.count( conn, "SELECT COUNT(*) FROM DBMS_WM.VERSIONED_TABLES WHERE TABLE_NAME = ?", table ) > 0;
  }

  /** Forgets the versioned tables that have been dropped since, and their conflict views. */
  private static void forgetDroppedTables( Connection conn ) throws SQLException
  {
    List<String> dropped = new ArrayList<String>();
    try( PreparedStatement ps = conn.prepareStatement( "SELECT TABLE_NAME FROM DBMS_WM.VERSIONED_TABLES "
        + "WHERE TABLE_NAME NOT IN (SELECT TABLE_NAME FROM USER_TABLES)" ); ResultSet rs = ps.executeQuery() )
    {
      while( rs.next() )
      {
        dropped.add( rs.getString( 1 ) );
      }
    }
    for( String table : dropped )
    {
      Sql.exec( conn, "DROP VIEW IF EXISTS " + Sql.quote( table + "_CONF" ) );
      Sql.exec( conn, "DELETE FROM DBMS_WM.VERSIONED_TABLES WHERE TABLE_NAME = ?", table );
    }
  }
}
