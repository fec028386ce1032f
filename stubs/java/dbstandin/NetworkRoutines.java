/* Stand-in for the spatial database's network routines, package sdo_net (see README, "Stand-ins"):
   feature layers of a network, and deleting nodes and links. Registered in dbstandin/sdo_net.sql; they run inside the H2 server. */
package dbstandin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The sdo_net routines. A feature layer is a row of USER_SDO_NETWORK_FEATURE naming its feature,
 * relation and hierarchy tables; names are stored upper-case.
 */
public final class NetworkRoutines
{
  private NetworkRoutines()
  {
  }

  /**
   * add_feature_layer(network, layer, type, feature table, relation table, hierarchy table):
   * registers the layer over its existing feature table and creates its relation and hierarchy
   * tables. Their key columns are NOT NULL, so ModelDAO can add the primary keys afterwards.
   */
  public static void addFeatureLayer( Connection conn, String network, String layer, int type, String featureTable,
      String relationTable, String hierarchyTable ) throws SQLException
  {
    String net = Sql.nlsUpper( network );
    if( Sql.count( conn, "SELECT COUNT(*) FROM USER_SDO_NETWORK_METADATA WHERE NETWORK = ?", net ) == 0 )
    {
      throw Sql.error( 20000, "network " + network + " does not exist" );
    }
    if( Sql.count( conn, "SELECT COUNT(*) FROM USER_SDO_NETWORK_FEATURE WHERE NETWORK = ? AND FEATURE_LAYER_NAME = ?",
        net, Sql.nlsUpper( layer ) ) > 0 )
    {
      throw Sql.error( 20000, "feature layer " + layer + " already exists in network " + network );
    }
    if( !Sql.tableExists( conn, featureTable ) )
    {
      throw Sql.error( 942, "table " + featureTable + " does not exist" );
    }
    for( String table : new String[] { relationTable, hierarchyTable } )
    {
      if( Sql.tableExists( conn, table ) )
      {
        throw Sql.error( 955, "name " + table + " is already used by an existing object" );
      }
    }

    Sql.exec( conn, "INSERT INTO USER_SDO_NETWORK_FEATURE (NETWORK, FEATURE_LAYER_NAME, FEATURE_LAYER_ID, "
        + "FEATURE_LAYER_TYPE, FEATURE_TABLE_NAME, RELATION_TABLE_NAME, HIERARCHY_TABLE_NAME) VALUES (?, ?, ?, ?, ?, ?, ?)",
        net, Sql.nlsUpper( layer.trim() ), Sql.nextValue( conn, "SDO_NET.FEATURE_LAYER_ID_SEQ" ), type,
        Sql.nlsUpper( featureTable.trim() ), Sql.nlsUpper( relationTable.trim() ), Sql.nlsUpper( hierarchyTable.trim() ) );
    Sql.exec( conn, "CREATE TABLE " + Sql.quote( relationTable ) + " (FEATURE_ID NUMBER NOT NULL, FEAT_ELEM_TYPE NUMBER, "
        + "NET_ELEM_ID NUMBER, START_PERCENTAGE NUMBER, END_PERCENTAGE NUMBER, SEQUENCE NUMBER NOT NULL)" );
    Sql.exec( conn, "CREATE TABLE " + Sql.quote( hierarchyTable ) + " (PARENT_ID NUMBER, CHILD_LAYER_ID NUMBER NOT NULL, "
        + "CHILD_ID NUMBER NOT NULL, SEQUENCE NUMBER)" );
    Sql.commit( conn );
  }

  /** get_feature_layer_id(network, layer): the layer's id; an error when there is no such layer. */
  public static long getFeatureLayerId( Connection conn, String network, String layer ) throws SQLException
  {
    Object id = Sql.value( conn, "SELECT FEATURE_LAYER_ID FROM USER_SDO_NETWORK_FEATURE WHERE NETWORK = ? "
        + "AND FEATURE_LAYER_NAME = ?", Sql.nlsUpper( network ), Sql.nlsUpper( layer ) );
    if( id == null )
    {
      throw Sql.error( 20000, "feature layer " + layer + " does not exist in network " + network );
    }
    return ( (Number) id ).longValue();
  }

  /**
   * drop_feature_layer(network, layer, delete tables): unregisters the layer and, when asked,
   * drops its feature, relation and hierarchy tables (any already gone are passed over).
   */
  public static void dropFeatureLayer( Connection conn, String network, String layer, boolean deleteTables )
      throws SQLException
  {
    String net = Sql.nlsUpper( network );
    String name = Sql.nlsUpper( layer );
    String[] tables = new String[ 3 ];
    try( PreparedStatement ps = conn.prepareStatement( "SELECT FEATURE_TABLE_NAME, RELATION_TABLE_NAME, "
        + "HIERARCHY_TABLE_NAME FROM USER_SDO_NETWORK_FEATURE WHERE NETWORK = ? AND FEATURE_LAYER_NAME = ?" ) )
    {
      ps.setString( 1, net );
      ps.setString( 2, name );
      try( ResultSet rs = ps.executeQuery() )
      {
        if( !rs.next() )
        {
          throw Sql.error( 20000, "feature layer " + layer + " does not exist in network " + network );
        }
        for( int i = 0; i < 3; i++ )
        {
          tables[ i ] = rs.getString( i + 1 );
        }
      }
    }
    Sql.exec( conn, "DELETE FROM USER_SDO_NETWORK_FEATURE WHERE NETWORK = ? AND FEATURE_LAYER_NAME = ?", net, name );
    if( deleteTables )
    {
      for( String table : tables )
      {
        Sql.exec( conn, "DROP TABLE IF EXISTS " + Sql.quote( table ) );
      }
      Sql.commit( conn );
    }
  }

  /** delete_node(network, node id): deletes the node and the links that end at it. */
  public static void deleteNode( Connection conn, String network, long nodeId ) throws SQLException
  {
    String[] tables = networkTables( conn, network );
    Sql.exec( conn, "DELETE FROM " + Sql.quote( tables[ 1 ] ) + " WHERE START_NODE_ID = ? OR END_NODE_ID = ?", nodeId,
        nodeId );
    Sql.exec( conn, "DELETE FROM " + Sql.quote( tables[ 0 ] ) + " WHERE NODE_ID = ?", nodeId );
  }

  /** delete_link(network, link id): deletes the link. */
  public static void deleteLink( Connection conn, String network, long linkId ) throws SQLException
  {
    Sql.exec( conn, "DELETE FROM " + Sql.quote( networkTables( conn, network )[ 1 ] ) + " WHERE LINK_ID = ?", linkId );
  }

  /** delete_dangling_links(network): deletes the links no feature element of the network's feature layers lies on. */
  public static void deleteDanglingLinks( Connection conn, String network ) throws SQLException
  {
    String[] tables = networkTables( conn, network );
    Sql.exec( conn, "DELETE FROM " + Sql.quote( tables[ 1 ] ) + " WHERE " + unreferenced( conn, network, "LINK_ID", "> 1" ) );
  }

  /** get_dangling_nodes(network): the ids of the nodes no feature element of the network's feature layers stands on. */
  public static Long[] getDanglingNodes( Connection conn, String network ) throws SQLException
  {
    String[] tables = networkTables( conn, network );
    List<Long> ids = new ArrayList<Long>();
    try( PreparedStatement ps = conn.prepareStatement( "SELECT NODE_ID FROM " + Sql.quote( tables[ 0 ] ) + " WHERE "
        + unreferenced( conn, network, "NODE_ID", "= 1" ) ); ResultSet rs = ps.executeQuery() )
    {
      while( rs.next() )
      {
        ids.add( rs.getLong( 1 ) );
      }
    }
    return ids.toArray( new Long[ ids.size() ] );
  }

  /**
   * The condition that no feature element in the relation table of any feature layer of the network
   * has the id in the column as its network element; typeCondition picks the elements by their type
   * (1 a point on a node, 2 a point on a link, 3 a line on links), as in "= 1".
   */
  private static String unreferenced( Connection conn, String network, String column, String typeCondition ) throws SQLException
  {
    StringBuilder condition = new StringBuilder( "TRUE" );
    try( PreparedStatement ps = conn.prepareStatement(
        "SELECT RELATION_TABLE_NAME FROM USER_SDO_NETWORK_FEATURE WHERE NETWORK = ?" ) )
    {
      ps.setString( 1, Sql.nlsUpper( network ) );
      try( ResultSet rs = ps.executeQuery() )
      {
        while( rs.next() )
        {
          condition.append( " AND NOT EXISTS (SELECT 1 FROM " + Sql.quote( rs.getString( 1 ) ) + " WHERE NET_ELEM_ID = "
              + column + " AND FEAT_ELEM_TYPE " + typeCondition + ")" );
        }
      }
    }
    return condition.toString();
  }

  /** The node and link tables of a network; an error when there is no such network. */
  private static String[] networkTables( Connection conn, String network ) throws SQLException
  {
    try( PreparedStatement ps = conn.prepareStatement(
        "SELECT NODE_TABLE_NAME, LINK_TABLE_NAME FROM USER_SDO_NETWORK_METADATA WHERE NETWORK = ?" ) )
    {
      ps.setString( 1, Sql.nlsUpper( network ) );
      try( ResultSet rs = ps.executeQuery() )
      {
        if( !rs.next() )
        {
          throw Sql.error( 20000, "network " + network + " does not exist" );
        }
        return new String[] { rs.getString( 1 ), rs.getString( 2 ) };
      }
    }
  }
}
