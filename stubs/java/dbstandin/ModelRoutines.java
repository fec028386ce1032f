/* Stand-in for the spatial database's model routines, package sdo_nfe (see README, "Stand-ins"):
   they build and drop a model's registries, tables and sequences and its network, as the DAOs use
   them. Registered in dbstandin/sdo_nfe.sql; they run inside the H2 server. */
package dbstandin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The sdo_nfe routines. A model with id n keeps its tables as NFEn_&lt;type&gt; (listed in its
 * table registry NFEn_TAB_REG) and their sequences as NFEn_&lt;type&gt;_SEQ (in its sequence
 * registry NFEn_SEQ_REG). Names are stored upper-case. Routines that run DDL commit the caller's
 * work, as the database's DDL does, together with what they wrote.
 */
public final class ModelRoutines
{
  /** Registry type, columns, and whether the table gets a sequence, as ModelDAO, FeatureDAO and RuleDAO use them. */
  private static final String[][] MODEL_TABLES = {
    { "FT_CLASS", "ID NUMBER PRIMARY KEY, NAME VARCHAR2(128), FEATURE_LAYER_ID NUMBER, SHAPE NUMBER, STYLE VARCHAR2(128)", "Y" },
    { "FT_CLASS_REL", "FEATURE_CLASS_ID NUMBER, FEATURE_ID NUMBER", "N" },
    { "FT_CLASS_DEF_CON_PT", "ID NUMBER PRIMARY KEY, LINE_FEATURE_CLASS_ID NUMBER, POINT_FEATURE_CLASS_ID NUMBER, "
        + "POSITION_PERCENTAGE NUMBER", "Y" },
    { "FT_CLASS_ATTR_CSTR", "ID NUMBER PRIMARY KEY, FEATURE_CLASS_ID NUMBER, ATTRIBUTE_NAME VARCHAR2(128), "
        + "DEFAULT_VALUE VARCHAR2(4000), VISIBLE VARCHAR2(1), EDITABLE VARCHAR2(1)", "Y" },
    { "FT_USR_DATA", "ID NUMBER PRIMARY KEY, FEATURE_LAYER_ID NUMBER, ATTRIBUTE_NAME VARCHAR2(128), CATALOG_ID NUMBER", "Y" },
    { "FT_USR_DATA_CATLG", "ID NUMBER PRIMARY KEY, DATA_TYPE VARCHAR2(30), NAME VARCHAR2(128)", "Y" },
    { "FT_USR_DATA_CVAL", "ID NUMBER PRIMARY KEY, CATALOG_ID NUMBER, VALUE VARCHAR2(4000)", "Y" },
    { "FT_RULE_REL", "RULE_INSTANCE_ID NUMBER, FEATURE_LAYER_ID NUMBER, FEATURE_ID NUMBER, NET_ELEM_ID NUMBER, "
        + "FEAT_ELEM_TYPE NUMBER", "N" },
    { "LINE_POINT_RULE", "ID NUMBER PRIMARY KEY, LINE_FEATURE_LAYER_ID NUMBER, LINE_FEATURE_CLASS_ID NUMBER, "
        + "LINE_ATTRIBUTE_CONDITION VARCHAR2(4000), POINT_FEATURE_LAYER_ID NUMBER, POINT_FEATURE_CLASS_ID NUMBER, "
        + "POINT_ATTRIBUTE_CONDITION VARCHAR2(4000), DECISION_HANDLER_ID NUMBER, MAX_IN_CONN NUMBER, "
        + "MAX_OUT_CONN NUMBER, SOURCE NUMBER, EXECUTION_ORDER NUMBER", "Y" },
    { "LINE_LINE_RULE", "ID NUMBER PRIMARY KEY, LINE_POINT_1_ID NUMBER, LINE_POINT_2_ID NUMBER, INTERACTION NUMBER, "
        + "DECISION_HANDLER_ID NUMBER, CREATE_POINT VARCHAR2(1), EXECUTION_ORDER NUMBER", "Y" },
    { "RULE_INSTANCE", "ID NUMBER PRIMARY KEY, RULE_ID NUMBER, RULE_TYPE VARCHAR2(10)", "Y" },
    { "RULE_DEC_HANDLER", "ID NUMBER PRIMARY KEY, TYPE VARCHAR2(10), CLASS_FQNAME VARCHAR2(512), "
        + "PLSQL_SP_GET_CONN_GROUPS VARCHAR2(128), PLSQL_SP_GET_CONN_POINT VARCHAR2(128)", "Y" },
    { "POINT_CARD_RULE", "ID NUMBER PRIMARY KEY, FEATURE_LAYER_ID NUMBER, FEATURE_CLASS_ID NUMBER, MAX_IN_CONN NUMBER, "
        + "MAX_OUT_CONN NUMBER", "Y" },
    { "POINT_ATTR_DEF", "ID NUMBER PRIMARY KEY, LINE_LINE_RULE_ID NUMBER, ATTRIBUTE_NAME VARCHAR2(128), "
        + "DEFAULT_VALUE VARCHAR2(4000)", "Y" },
  };

  private ModelRoutines()
  {
  }

  /**
   * create_model_structure(name, edition_mode, versionable 'Y'/'N'): the registries, tables,
   * sequences and metadata row of a new model; returns its id, or -1 when the name is taken.
   */
  public static int createModelStructure( Connection conn, String name, int editionMode, String versionable )
      throws SQLException
  {
    if( name == null || name.trim().isEmpty() )
    {
      throw Sql.error( 20000, "the model name is missing" );
    }
    if( editionMode != 1 && editionMode != 2 )
    {
      throw Sql.error( 20000, "unknown edition mode " + editionMode );
    }
    String modelName = name.trim().toUpperCase();
    if( Sql.count( conn, "SELECT COUNT(*) FROM USER_SDO_NFE_MODEL_METADATA WHERE NAME = ?", modelName ) > 0 )
    {
      return -1;
    }

    long id = Sql.nextValue( conn, "SDO_NFE.MODEL_ID_SEQ" );
    String prefix = "NFE" + id + "_";
    String tabReg = prefix + "TAB_REG";
    String seqReg = prefix + "SEQ_REG";
    try
    {
      Sql.exec( conn, "CREATE TABLE " + Sql.quote( tabReg )
          + " (TABLE_TYPE VARCHAR2(30) NOT NULL, TABLE_NAME VARCHAR2(128) NOT NULL)" );
      Sql.exec( conn, "CREATE TABLE " + Sql.quote( seqReg )
          + " (TABLE_NAME VARCHAR2(128) NOT NULL, SEQUENCE_NAME VARCHAR2(128) NOT NULL)" );
      Sql.exec( conn, "INSERT INTO USER_SDO_NFE_MODEL_METADATA "
          + "(ID, NAME, EDITION_MODE, VERSIONABLE_IND, TABLE_REG_TAB, SEQUENCE_REG_TAB) VALUES (?, ?, ?, ?, ?, ?)",
          id, modelName, editionMode, "Y".equalsIgnoreCase( versionable ) ? "Y" : "N", tabReg, seqReg );
      for( String[] table : MODEL_TABLES )
      {
        String tableName = prefix + table[ 0 ];
        Sql.exec( conn, "INSERT INTO " + Sql.quote( tabReg ) + " (TABLE_TYPE, TABLE_NAME) VALUES (?, ?)",
            table[ 0 ], tableName );
        if( "Y".equals( table[ 2 ] ) )
        {
          Sql.exec( conn, "INSERT INTO " + Sql.quote( seqReg ) + " (TABLE_NAME, SEQUENCE_NAME) VALUES (?, ?)",
              tableName, tableName + "_SEQ" );
        }
      }
      for( String[] table : MODEL_TABLES )
      {
        String tableName = prefix + table[ 0 ];
        Sql.exec( conn, "CREATE TABLE " + Sql.quote( tableName ) + " (" + table[ 1 ] + ")" );
        if( "Y".equals( table[ 2 ] ) )
        {
          Sql.exec( conn, "CREATE SEQUENCE " + Sql.quote( tableName + "_SEQ" ) );
        }
      }
      Sql.commit( conn );
    }
    catch( SQLException e )
    {
      // Leave nothing of a half-built model behind.
      List<String> tables = new ArrayList<String>();
      List<String> sequences = new ArrayList<String>();
      for( String[] table : MODEL_TABLES )
      {
        tables.add( prefix + table[ 0 ] );
        sequences.add( prefix + table[ 0 ] + "_SEQ" );
      }
      tables.add( tabReg );
      tables.add( seqReg );
      Sql.exec( conn, "DELETE FROM USER_SDO_NFE_MODEL_METADATA WHERE ID = ?", id );
      drop( conn, tables, sequences );
      throw e;
    }
    return (int) id;
  }

  /**
   * delete_model_structure(model_id): drops what create_model_structure made (and the sequences
   * registered since) and deletes the metadata row.
   */
  public static void deleteModelStructure( Connection conn, long modelId ) throws SQLException
  {
    String[] registries = registries( conn, modelId );
    List<String> tables = new ArrayList<String>();
    List<String> sequences = new ArrayList<String>();
    if( Sql.tableExists( conn, registries[ 0 ] ) )
    {
      tables.addAll( column( conn, "SELECT TABLE_NAME FROM " + Sql.quote( registries[ 0 ] ) ) );
    }
    if( Sql.tableExists( conn, registries[ 1 ] ) )
    {
      sequences.addAll( column( conn, "SELECT SEQUENCE_NAME FROM " + Sql.quote( registries[ 1 ] ) ) );
    }
    tables.add( registries[ 0 ] );
    tables.add( registries[ 1 ] );
    Sql.exec( conn, "DELETE FROM USER_SDO_NFE_MODEL_METADATA WHERE ID = ?", modelId );
    drop( conn, tables, sequences );
  }

  /** set_model_underlying_network(model_id, network): the network the model is built on. */
  public static void setModelUnderlyingNetwork( Connection conn, long modelId, String network ) throws SQLException
  {
    registries( conn, modelId );
    if( Sql.count( conn, "SELECT COUNT(*) FROM USER_SDO_NETWORK_METADATA WHERE NETWORK = ?", Sql.nlsUpper( network ) ) == 0 )
    {
      throw Sql.error( 20000, "network " + network + " does not exist" );
    }
    Sql.exec( conn, "UPDATE USER_SDO_NFE_MODEL_METADATA SET NETWORK_NAME = ? WHERE ID = ?", Sql.nlsUpper( network ),
        modelId );
  }

  /** create_model_sequence(model_id, table, sequence): creates the sequence and registers it for the table. */
  public static void createModelSequence( Connection conn, long modelId, String table, String sequence )
      throws SQLException
  {
    String seqReg = registries( conn, modelId )[ 1 ];
    if( Sql.count( conn, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SEQUENCES WHERE SEQUENCE_SCHEMA = 'PUBLIC' "
        + "AND SEQUENCE_NAME = ?", sequence.trim().toUpperCase() ) > 0 )
    {
      throw Sql.error( 20000, "sequence " + sequence + " already exists" );
    }
    Sql.exec( conn, "INSERT INTO " + Sql.quote( seqReg ) + " (TABLE_NAME, SEQUENCE_NAME) VALUES (?, ?)",
        table.trim().toUpperCase(), sequence.trim().toUpperCase() );
    Sql.exec( conn, "CREATE SEQUENCE " + Sql.quote( sequence ) );
    Sql.commit( conn );
  }

  /**
   * drop_model_sequence(model_id, name): drops the model's sequences registered for that table,
   * or of that name (JDBCModelIOService passes sequence names), and their registry rows.
   */
  public static void dropModelSequence( Connection conn, long modelId, String name ) throws SQLException
  {
    String seqReg = Sql.quote( registries( conn, modelId )[ 1 ] );
    String key = name.trim().toUpperCase();
    List<String> sequences = column( conn, "SELECT SEQUENCE_NAME FROM " + seqReg + " WHERE TABLE_NAME = ? OR SEQUENCE_NAME = ?",
        key, key );
    Sql.exec( conn, "DELETE FROM " + seqReg + " WHERE TABLE_NAME = ? OR SEQUENCE_NAME = ?", key, key );
    drop( conn, new ArrayList<String>(), sequences );
  }

  /**
   * get_next_sequence_value(sequence, n): reserves n consecutive values of the sequence and
   * returns the first.
   */
  public static int getNextSequenceValue( Connection conn, String sequence, int count ) throws SQLException
  {
    if( count < 1 )
    {
      throw Sql.error( 20000, "cannot reserve " + count + " values" );
    }
    String sql = "SELECT NEXT VALUE FOR " + Sql.quote( sequence ) + " FROM SYSTEM_RANGE(1, ?) ORDER BY 1";
    // Calls from all sessions go through this lock, so the values one call takes follow each
    // other; a range broken by some other use of the sequence is taken again.
    synchronized( ModelRoutines.class )
    {
      while( true )
      {
        List<Long> values = new ArrayList<Long>();
        try( PreparedStatement ps = conn.prepareStatement( sql ) )
        {
          ps.setInt( 1, count );
          try( ResultSet rs = ps.executeQuery() )
          {
            while( rs.next() )
            {
              values.add( rs.getLong( 1 ) );
            }
          }
        }
        if( values.get( count - 1 ) - values.get( 0 ) == count - 1 )
        {
          return values.get( 0 ).intValue();
        }
      }
    }
  }

  /**
   * create_model_underlying_net(model_id, network, hierarchy levels, directed, fifth flag): the
   * network's node, link, path and path-link tables and their sequences (registered for the
   * model), its metadata row, and the model's network name. The flags come as 'true'/'false';
   * the fifth (point feature classes, JDBCModelIOService) needs nothing in the tables.
   */
  public static void createModelUnderlyingNet( Connection conn, long modelId, String network, int levels,
      String directed, String pointFeatureClasses ) throws SQLException
  {
    String seqReg = registries( conn, modelId )[ 1 ];
    String net = network == null ? "" : network.trim().toUpperCase();
    if( net.isEmpty() )
    {
      throw Sql.error( 20000, "the network name is missing" );
    }
    if( Sql.count( conn, "SELECT COUNT(*) FROM USER_SDO_NETWORK_METADATA WHERE NETWORK = ?", net ) > 0 )
    {
      throw Sql.error( 20000, "network " + net + " already exists" );
    }
    boolean isDirected = Boolean.parseBoolean( directed );
    String nodeTable = net + "_NODE$";
    String linkTable = net + "_LINK$";
    String pathTable = net + "_PATH$";
    String pathLinkTable = net + "_PLINK$";
    for( String table : new String[] { nodeTable, linkTable, pathTable, pathLinkTable } )
    {
      if( Sql.tableExists( conn, table ) )
      {
        throw Sql.error( 20000, "table " + table + " already exists" );
      }
    }

    Sql.exec( conn, "INSERT INTO USER_SDO_NETWORK_METADATA (NETWORK, NETWORK_ID, NETWORK_CATEGORY, GEOMETRY_TYPE, "
        + "NO_OF_HIERARCHY_LEVELS, NODE_TABLE_NAME, NODE_GEOM_COLUMN, NODE_COST_COLUMN, LINK_TABLE_NAME, "
        + "LINK_GEOM_COLUMN, LINK_DIRECTION, LINK_COST_COLUMN, PATH_TABLE_NAME, PATH_GEOM_COLUMN, PATH_LINK_TABLE_NAME) "
        + "VALUES (?, ?, 'SPATIAL', 'SDO_GEOMETRY', ?, ?, 'GEOMETRY', 'COST', ?, 'GEOMETRY', ?, 'COST', ?, 'GEOMETRY', ?)",
        net, Sql.nextValue( conn, "SDO_NET.NETWORK_ID_SEQ" ), levels, nodeTable, linkTable,
        isDirected ? "DIRECTED" : "UNDIRECTED", pathTable, pathLinkTable );
    for( String table : new String[] { nodeTable, linkTable, pathTable } )
    {
      Sql.exec( conn, "INSERT INTO " + Sql.quote( seqReg ) + " (TABLE_NAME, SEQUENCE_NAME) VALUES (?, ?)", table,
          sequenceOf( table ) );
    }
    Sql.exec( conn, "UPDATE USER_SDO_NFE_MODEL_METADATA SET NETWORK_NAME = ? WHERE ID = ?", net, modelId );

    String hierarchy = levels > 1 ? ", HIERARCHY_LEVEL NUMBER, PARENT_NODE_ID NUMBER" : "";
    Sql.exec( conn, "CREATE TABLE " + Sql.quote( nodeTable ) + " (NODE_ID NUMBER PRIMARY KEY, NODE_NAME VARCHAR2(200), "
        + "ACTIVE VARCHAR2(1), PARTITION_ID NUMBER, GEOMETRY SDO_GEOMETRY, COST NUMBER" + hierarchy + ")" );
    Sql.exec( conn, "CREATE TABLE " + Sql.quote( linkTable ) + " (LINK_ID NUMBER PRIMARY KEY, LINK_NAME VARCHAR2(200), "
        + "START_NODE_ID NUMBER NOT NULL, END_NODE_ID NUMBER NOT NULL, ACTIVE VARCHAR2(1), LINK_LEVEL NUMBER, "
        + "GEOMETRY SDO_GEOMETRY, COST NUMBER" + ( isDirected ? ", BIDIRECTED VARCHAR2(1)" : "" )
        + ( levels > 1 ? ", PARENT_LINK_ID NUMBER" : "" ) + ")" );
    Sql.exec( conn, "CREATE TABLE " + Sql.quote( pathTable ) + " (PATH_ID NUMBER PRIMARY KEY, PATH_NAME VARCHAR2(200), "
        + "PATH_TYPE VARCHAR2(200), START_NODE_ID NUMBER, END_NODE_ID NUMBER, COST NUMBER, SIMPLE VARCHAR2(1), "
        + "GEOMETRY SDO_GEOMETRY)" );
    Sql.exec( conn, "CREATE TABLE " + Sql.quote( pathLinkTable ) + " (PATH_ID NUMBER NOT NULL, LINK_ID NUMBER NOT NULL, "
        + "SEQ_NO NUMBER NOT NULL, PRIMARY KEY (PATH_ID, SEQ_NO))" );
    for( String table : new String[] { nodeTable, linkTable, pathTable } )
    {
      Sql.exec( conn, "CREATE SEQUENCE " + Sql.quote( sequenceOf( table ) ) );
    }
    Sql.commit( conn );
  }

  /**
   * drop_model_underlying_network(network): drops the network's tables and sequences, and its
   * metadata and geometry metadata rows.
   */
  public static void dropModelUnderlyingNetwork( Connection conn, String network ) throws SQLException
  {
    String net = Sql.nlsUpper( network );
    List<String> tables = new ArrayList<String>();
    try( PreparedStatement ps = conn.prepareStatement( "SELECT NODE_TABLE_NAME, LINK_TABLE_NAME, PATH_TABLE_NAME, "
        + "PATH_LINK_TABLE_NAME FROM USER_SDO_NETWORK_METADATA WHERE NETWORK = ?" ) )
    {
      ps.setString( 1, net );
      try( ResultSet rs = ps.executeQuery() )
      {
        if( !rs.next() )
        {
          throw Sql.error( 20000, "network " + network + " does not exist" );
        }
        for( int i = 1; i <= 4; i++ )
        {
          if( rs.getString( i ) != null )
          {
            tables.add( rs.getString( i ) );
          }
        }
      }
    }
    List<String> sequences = new ArrayList<String>();
    for( String table : tables )
    {
      sequences.add( sequenceOf( table ) );
      Sql.exec( conn, "DELETE FROM USER_SDO_GEOM_DIMINFO WHERE TABLE_NAME = ?", table );
      Sql.exec( conn, "DELETE FROM USER_SDO_GEOM_METADATA WHERE TABLE_NAME = ?", table );
    }
    Sql.exec( conn, "DELETE FROM USER_SDO_NETWORK_METADATA WHERE NETWORK = ?", net );
    drop( conn, tables, sequences );
  }

  /**
   * import_network(model_id, source network, lines layer, lines class, points layer, points class):
   * copies the nodes and links of the source network into the model's network under new ids from
   * the model's sequences, and makes each node a point feature (an element on the node) and each
   * link a line feature (an element over the whole link) of the given layers and classes.
   */
  public static void importNetwork( Connection conn, long modelId, String source, long linesLayer, long linesClass,
      long pointsLayer, long pointsClass ) throws SQLException
  {
    String[] registries = registries( conn, modelId );
    String classRel = (String) Sql.value( conn, "SELECT TABLE_NAME FROM " + Sql.quote( registries[ 0 ] )
        + " WHERE TABLE_TYPE = 'FT_CLASS_REL'" );
    String[] from = network( conn, source );
    String[] to = network( conn, (String) Sql.value( conn,
        "SELECT NETWORK_NAME FROM USER_SDO_NFE_MODEL_METADATA WHERE ID = ?", modelId ) );
    java.util.Map<Long, Long> nodeIds = new java.util.HashMap<Long, Long>();
    try( PreparedStatement ps = conn.prepareStatement( "SELECT NODE_ID, NODE_NAME, ACTIVE, " + Sql.quote( from[ 1 ] )
        + ", " + Sql.quote( from[ 2 ] ) + " FROM " + Sql.quote( from[ 0 ] ) + " ORDER BY NODE_ID" );
        ResultSet rs = ps.executeQuery() )
    {
      while( rs.next() )
      {
        long id = nextValueFor( conn, registries[ 1 ], to[ 0 ] );
        nodeIds.put( rs.getLong( 1 ), id );
        Sql.exec( conn, "INSERT INTO " + Sql.quote( to[ 0 ] ) + " (NODE_ID, NODE_NAME, ACTIVE, " + Sql.quote( to[ 1 ] )
            + ", " + Sql.quote( to[ 2 ] ) + ") VALUES (?, ?, ?, ?, ?)", id, rs.getString( 2 ), rs.getString( 3 ),
            rs.getObject( 4 ), rs.getObject( 5 ) );
        importFeature( conn, registries[ 1 ], classRel, pointsLayer, pointsClass, 1, id, 0 );
      }
    }
    boolean directed = "DIRECTED".equalsIgnoreCase( to[ 6 ] );
    try( PreparedStatement ps = conn.prepareStatement( "SELECT LINK_ID, LINK_NAME, START_NODE_ID, END_NODE_ID, ACTIVE, "
        + Sql.quote( from[ 4 ] ) + ", " + Sql.quote( from[ 5 ] ) + ( directed ? ", BIDIRECTED" : ", NULL" ) + " FROM "
        + Sql.quote( from[ 3 ] ) + " ORDER BY LINK_ID" ); ResultSet rs = ps.executeQuery() )
    {
      while( rs.next() )
      {
        long id = nextValueFor( conn, registries[ 1 ], to[ 3 ] );
        Sql.exec( conn, "INSERT INTO " + Sql.quote( to[ 3 ] ) + " (LINK_ID, LINK_NAME, START_NODE_ID, END_NODE_ID, ACTIVE, "
            + "LINK_LEVEL, " + Sql.quote( to[ 4 ] ) + ", " + Sql.quote( to[ 5 ] ) + ( directed ? ", BIDIRECTED" : "" )
            + ") VALUES (?, ?, ?, ?, ?, 1, ?, ?" + ( directed ? ", ?)" : ")" ), directed
                ? new Object[] { id, rs.getString( 2 ), nodeIds.get( rs.getLong( 3 ) ), nodeIds.get( rs.getLong( 4 ) ),
                    rs.getString( 5 ), rs.getObject( 6 ), rs.getObject( 7 ), rs.getString( 8 ) }
                : new Object[] { id, rs.getString( 2 ), nodeIds.get( rs.getLong( 3 ) ), nodeIds.get( rs.getLong( 4 ) ),
                    rs.getString( 5 ), rs.getObject( 6 ), rs.getObject( 7 ) } );
        importFeature( conn, registries[ 1 ], classRel, linesLayer, linesClass, 3, id, 1 );
      }
    }
  }

  /** A feature of the layer and class with one element (type 1 on a node, 3 along a link). */
  private static void importFeature( Connection conn, String seqReg, String classRel, long layer, long featureClass,
      int elementType, long elementId, double endPercentage ) throws SQLException
  {
    String featureTable = null;
    String relationTable = null;
    try( PreparedStatement ps = conn.prepareStatement(
        "SELECT FEATURE_TABLE_NAME, RELATION_TABLE_NAME FROM USER_SDO_NETWORK_FEATURE WHERE FEATURE_LAYER_ID = ?" ) )
    {
      ps.setLong( 1, layer );
      try( ResultSet rs = ps.executeQuery() )
      {
        if( !rs.next() )
        {
          throw Sql.error( 20000, "feature layer " + layer + " does not exist" );
        }
        featureTable = rs.getString( 1 );
        relationTable = rs.getString( 2 );
      }
    }
    long id = nextValueFor( conn, seqReg, featureTable );
    Sql.exec( conn, "INSERT INTO " + Sql.quote( featureTable ) + " (FEATURE_ID, NFE_PARENT$, NFE_PARENT_LAYER$) "
        + "VALUES (?, 0, 0)", id );
    Sql.exec( conn, "INSERT INTO " + Sql.quote( classRel ) + " (FEATURE_CLASS_ID, FEATURE_ID) VALUES (?, ?)",
        featureClass, id );
    Sql.exec( conn, "INSERT INTO " + Sql.quote( relationTable ) + " (FEATURE_ID, FEAT_ELEM_TYPE, NET_ELEM_ID, "
        + "START_PERCENTAGE, END_PERCENTAGE, SEQUENCE) VALUES (?, ?, ?, 0, ?, ?)", id, elementType, elementId,
        endPercentage, nextValueFor( conn, seqReg, relationTable ) );
  }

  /** The next value of the sequence the model's sequence registry names for the table. */
  private static long nextValueFor( Connection conn, String seqReg, String table ) throws SQLException
  {
    Object sequence = Sql.value( conn, "SELECT SEQUENCE_NAME FROM " + Sql.quote( seqReg ) + " WHERE TABLE_NAME = ?",
        table.toUpperCase() );
    if( sequence == null )
    {
      throw Sql.error( 20000, "no sequence is registered for table " + table );
    }
    return Sql.nextValue( conn, Sql.quote( (String) sequence ) );
  }

  /**
   * The node table, geometry and cost columns, the link table, geometry and cost columns and the
   * link direction of a network; an error when there is no such network.
   */
  private static String[] network( Connection conn, String network ) throws SQLException
  {
    try( PreparedStatement ps = conn.prepareStatement( "SELECT NODE_TABLE_NAME, NODE_GEOM_COLUMN, NODE_COST_COLUMN, "
        + "LINK_TABLE_NAME, LINK_GEOM_COLUMN, LINK_COST_COLUMN, LINK_DIRECTION FROM USER_SDO_NETWORK_METADATA "
        + "WHERE NETWORK = ?" ) )
    {
      ps.setString( 1, Sql.nlsUpper( network ) );
      try( ResultSet rs = ps.executeQuery() )
      {
        if( !rs.next() )
        {
          throw Sql.error( 20000, "network " + network + " does not exist" );
        }
        String[] values = new String[ 7 ];
        for( int i = 0; i < values.length; i++ )
        {
          values[ i ] = rs.getString( i + 1 );
        }
        return values;
      }
    }
  }

  /** The sequence of a network table, e.g. ROADS_NODE$ gives ROADS_NODE$_SEQ. */
  private static String sequenceOf( String table )
  {
    return table + "_SEQ";
  }

  /** The table and sequence registries of a model; an error when there is no such model. */
  private static String[] registries( Connection conn, long modelId ) throws SQLException
  {
    try( PreparedStatement ps = conn.prepareStatement(
        "SELECT TABLE_REG_TAB, SEQUENCE_REG_TAB FROM USER_SDO_NFE_MODEL_METADATA WHERE ID = ?" ) )
    {
      ps.setLong( 1, modelId );
      try( ResultSet rs = ps.executeQuery() )
      {
        if( !rs.next() )
        {
          throw Sql.error( 20000, "model " + modelId + " does not exist" );
        }
        return new String[] { rs.getString( 1 ), rs.getString( 2 ) };
      }
    }
  }

  private static List<String> column( Connection conn, String sql, Object... params ) throws SQLException
  {
    List<String> values = new ArrayList<String>();
    try( PreparedStatement ps = conn.prepareStatement( sql ) )
    {
      for( int i = 0; i < params.length; i++ )
      {
        ps.setObject( i + 1, params[ i ] );
      }
      try( ResultSet rs = ps.executeQuery() )
      {
        while( rs.next() )
        {
          values.add( rs.getString( 1 ) );
        }
      }
    }
    return values;
  }

  private static void drop( Connection conn, List<String> tables, List<String> sequences ) throws SQLException
  {
    for( String table : tables )
    {
      Sql.exec( conn, "DROP TABLE IF EXISTS " + Sql.quote( table ) );
    }
    for( String sequence : sequences )
    {
      Sql.exec( conn, "DROP SEQUENCE IF EXISTS " + Sql.quote( sequence ) );
    }
    Sql.commit( conn );
  }
}
