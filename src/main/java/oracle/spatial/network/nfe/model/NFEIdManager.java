/*
 * Defines the id source for model objects. The entity constants name the counters used by
 * getNextId, setIdGenerator and getIdGenerator. Nodes, links, features and feature element
 * sequences have dedicated methods, and the last two are requested per feature layer.
 */
package oracle.spatial.network.nfe.model;

public interface NFEIdManager
{
  public static final String ENTITY_NODE                   = "NODE";  
  public static final String ENTITY_LINK                   = "LINK";
  public static final String ENTITY_FEATURE_CLASS          = "FEATURE_CLASS";
  public static final String ENTITY_CATALOG                = "CATALOG";
  public static final String ENTITY_CATALOG_VALUE          = "CATALOG_VALUE";
  public static final String ENTITY_ATTRIBUTE_CONSTRAINT   = "ATTRIBUTE_CONSTRAINT";
  public static final String ENTITY_PREDEF_CONN_POINT      = "PREDEF_CONN_POINT";
  public static final String ENTITY_LINE_POINT_RULE        = "LINE_POINT_RULE";
  public static final String ENTITY_LINE_LINE_RULE         = "LINE_LINE_RULE";
  public static final String ENTITY_CARDINALITY_RULE       = "CARDINALITY_RULE";
  public static final String ENTITY_RULE_INSTANCE       = "RULE_INSTANCE";

  public void setModel( NFEModel model );
  public NFEModel getModel();
  
  public void setIdGenerator( String entityName, NFEIdGenerator idGenerator );
  public NFEIdGenerator getIdGenerator( String entityName );

    
  public long getNextId( String entityName );
  public long getNextNodeId();
  public long getNextLinkId();
  /**
   * Feature ids and element sequences are requested per layer, so each layer can have its own
   * counter.
   */
  public long getNextFeatureId( long layerId );
  public long getNextFeatureElementSequence( long layerId );  
  
  /**
   * Sets how many ids the generators fetch at a time.
   */
  public void setIdBufferSize( int bufferSize );  
  
}
