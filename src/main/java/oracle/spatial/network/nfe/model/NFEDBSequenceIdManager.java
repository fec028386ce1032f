/*
 * Issues ids for every kind of model object, each backed by an NFEDBSequenceIdGenerator bound to
 * the database sequence that the model metadata maps to the object's table. Generators are created
 * lazily on the first request. All keyed model entities are created together, nodes and links
 * together, and features and feature element sequences per layer. setModel must be called before
 * the first id request, because every lazy creation reads the model's metadata. Rule, node, link,
 * feature and element generators buffer bufferSize ids per fetch, while feature classes,
 * constraints, catalogs, catalog values and predefined connected points fetch one id at a time.
 */
package oracle.spatial.network.nfe.model;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

import oracle.spatial.network.nfe.io.NFEDataSource;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayer;
import oracle.spatial.network.nfe.model.network.NFENetworkMetadata;

public class NFEDBSequenceIdManager implements NFEIdManager
{
  private NFEDataSource dataSource      = null;
  private NFEModel model = null;
  /**
   * Generators for keyed entities, indexed by NFEIdManager entity constant; holds both caller-set
   * and default generators.
   */
  private Map<String, NFEIdGenerator> idGenMap = null;
  /**
   * Feature id generators by layer id, added on the first request for that layer.
   */
  private Map<Long, NFEIdGenerator> featIdGenMap = null;
  /**
   * Generators for feature element sequences by layer id, each drawing from that layer's relation
   * table sequence.
   */
  private Map<Long, NFEIdGenerator> featRelIdGenMap  = null;
  private NFEIdGenerator nodeIdGen = null;
  private NFEIdGenerator linkIdGen = null;
  /**
   * Guards the one-time addition of the default keyed generators.
   */
  private boolean defaultIdGensAdded = false;
  /**
   * Batch size for generators created from now on; setIdBufferSize also pushes it to existing
   * node, link and per-layer generators.
   */
  private int bufferSize = 50;

  public NFEDBSequenceIdManager( NFEDataSource dataSource ) 
  {
    super();
    
    if( dataSource == null )
    {
      throw new IllegalArgumentException( "null data source" );
    }
    
    this.dataSource = dataSource;
    // Hashtable rejects null keys and values, so setIdGenerator with a null name or generator
    // throws NullPointerException.
    idGenMap =  new Hashtable<String, NFEIdGenerator>();
    featIdGenMap = new Hashtable<Long, NFEIdGenerator>();
    featRelIdGenMap =  new Hashtable<Long, NFEIdGenerator>();  
  }

  private NFEIdGenerator createIdGenerator( NFEModelMetadata metadata, String tableName, int bufferSize )
  {
    // If no sequence is registered for the table, this is null and the generator constructor
    // throws IllegalArgumentException.
    String sequenceName = metadata.getTableSequence( tableName );
    return new NFEDBSequenceIdGenerator( sequenceName, dataSource, bufferSize );
  }

  private void addModelIdGenerators()
  {
    NFEModelMetadata metadata =  model.getMetadata();
    // A buffer of 1 means each id costs one database fetch.
    idGenMap.put( ENTITY_FEATURE_CLASS, createIdGenerator( metadata, metadata.getFeatClassTable(), 1 ) );
    idGenMap.put( ENTITY_ATTRIBUTE_CONSTRAINT, createIdGenerator( metadata, metadata.getFeatClassAttributesConstraintsTable(), 1 ) );
    idGenMap.put( ENTITY_CATALOG, createIdGenerator( metadata, metadata.getFeatUserDataCatalogTable(), 1 ) );
    idGenMap.put( ENTITY_CATALOG_VALUE, createIdGenerator( metadata, metadata.getFeatUserDataCatalogValueTable(), 1 ) );
    idGenMap.put( ENTITY_PREDEF_CONN_POINT, createIdGenerator( metadata, metadata.getFeatClassDefaultConnectedPointTable(), 1 ) );
    // Rules use the manager's buffer size as it stands when the defaults are first added.
    idGenMap.put( ENTITY_LINE_POINT_RULE, createIdGenerator( metadata, metadata.getLinePointRuleTable(), bufferSize ) );
    idGenMap.put( ENTITY_LINE_LINE_RULE, createIdGenerator( metadata, metadata.getLineLineRuleTable(), bufferSize ) );
    idGenMap.put( ENTITY_RULE_INSTANCE, createIdGenerator( metadata, metadata.getRuleInstanceTable(), bufferSize ) );
    idGenMap.put( ENTITY_CARDINALITY_RULE, createIdGenerator( metadata, metadata.getPointCardRuleTable(), bufferSize ) );
  }

  private void addNetworkIdGenerators()
  {        
    NFEModelMetadata metadata =  model.getMetadata();
    NFENetworkMetadata nmetadata = model.getNetwork().getMetadata();
    // Both network generators are created together, so the first node or link request also
    // prepares the other.
    nodeIdGen = createIdGenerator( metadata, nmetadata.getNodeTable(), bufferSize );
    linkIdGen = createIdGenerator( metadata, nmetadata.getLinkTable(), bufferSize );
  }

  private NFEIdGenerator addFeatureIdGenerator( long layerId )
  {
    NFEFeatureLayer layer = model.getFeatureLayer( layerId );
    // The analysis layer is used only when no regular layer has this id and the analysis layer's
    // id matches.
    if( layer == null && model.getAnalysisLayer() != null && model.getAnalysisLayer().getId() == layerId )
    {
        layer = model.getAnalysisLayer();    
    }
    
    if( layer == null )
    {
      throw new IllegalArgumentException( "the model does not contain a feature layer with id=" + layerId );
    }
    
    // Feature ids come from the sequence registered for the layer's feature table.
    NFEIdGenerator idGen = createIdGenerator( model.getMetadata(), layer.getMetadata().getFeatureTable(), this.bufferSize );
    featIdGenMap.put( layerId, idGen );    
    return idGen;
  }

  private NFEIdGenerator addFeatureElementIdGenerator( long layerId )
  {
    NFEFeatureLayer layer = model.getFeatureLayer( layerId );
    if( layer == null && model.getAnalysisLayer() != null && model.getAnalysisLayer().getId() == layerId )
    {
        layer = model.getAnalysisLayer();    
    }

    if( layer == null )
    {
      throw new IllegalArgumentException( "the model does not contain a feature layer with id=" + layerId );
    }
    
    // Element sequences come from the sequence registered for the layer's relation table, separate
    // from the feature ids.
    NFEIdGenerator idGen = createIdGenerator( model.getMetadata(), layer.getMetadata().getRelationTable(), this.bufferSize );
    featRelIdGenMap.put( layerId, idGen );    
    return idGen;
  }
  
  public void setModel( NFEModel model )
  {
    if( model == null )
    {
      throw new IllegalArgumentException( "null model" );
    }
    
    this.model = model;
  }

  public NFEModel getModel()
  {
    return model;
  }

  /**
   * A generator set here before the default generators are added is kept in place of the
   * default one for that entity.
   */
  public void setIdGenerator( String entityName, NFEIdGenerator idGenerator )
  {
    idGenMap.put( entityName, idGenerator );    
  }

  public NFEIdGenerator getIdGenerator( String entityName )
  {
    return idGenMap.get( entityName );
  }

  public long getNextId( String entityName )
  {
    if( entityName == null )
    {
      throw new IllegalArgumentException( "null entity name" );
    }
    
    // Defaults are added once, the first time an entity has no generator; generators already set
    // are kept. An entity missing after that gives a null generator and a NullPointerException.
    if( !defaultIdGensAdded && !idGenMap.containsKey( entityName ) )
    {
      // Example: a caller sets FEATURE_CLASS and then asks for CATALOG. The copy holds
      // FEATURE_CLASS, addModelIdGenerators overwrites it with the default, and putAll restores
      // the caller's generator.
      Map<String, NFEIdGenerator> setIdGens = new Hashtable<String, NFEIdGenerator>( idGenMap );
      addModelIdGenerators();
      idGenMap.putAll( setIdGens );
      defaultIdGensAdded = true;
    }

    NFEIdGenerator idGen = idGenMap.get( entityName );
    return idGen.getNextId();
  }

  public long getNextNodeId()
  {
    if( nodeIdGen == null )
    {
      addNetworkIdGenerators();
    }
    
    return nodeIdGen.getNextId();
  }

  public long getNextLinkId()
  {
    if( linkIdGen == null )
    {
      addNetworkIdGenerators();
    }
    
    return linkIdGen.getNextId();
  }

  public long getNextFeatureId( long layerId )
  {
    // A layer unknown to the model makes addFeatureIdGenerator throw before any id is drawn.
    NFEIdGenerator featIdGen = featIdGenMap.get( layerId );
    
    if( featIdGen == null )
    {
      featIdGen = addFeatureIdGenerator( layerId );
    }    

    return featIdGen.getNextId();
  }

  public long getNextFeatureElementSequence( long layerId )
  {
    NFEIdGenerator featRelIdGen = featRelIdGenMap.get( layerId );
    
    if( featRelIdGen == null )
    {
      featRelIdGen = addFeatureElementIdGenerator( layerId );
    }    

    return featRelIdGen.getNextId();
  }

  /**
   * Keyed generators in idGenMap keep their own size; only node, link, feature and feature element
   * generators are resized here. If this runs before the defaults are added, the rule generators
   * are later created with the new size.
   */
  public void setIdBufferSize( int bufferSize )
  {
    this.bufferSize = bufferSize;
    if( nodeIdGen != null )
    {
      nodeIdGen.setIdBufferSize( this.bufferSize );    
    }
    
    if( linkIdGen != null )
    {
      linkIdGen.setIdBufferSize( this.bufferSize );    
    }
        
    if( featIdGenMap != null )
    {
      Collection<NFEIdGenerator> featIdGens = featIdGenMap.values();
      if( featIdGens != null )
      {
        for( NFEIdGenerator featIdGen:  featIdGens )
        {
          if( featIdGen != null )
          {
            featIdGen.setIdBufferSize( this.bufferSize );    
          }    
        }
      }
    }    
    
    if( featRelIdGenMap != null )
    {
      Collection<NFEIdGenerator> featRelIdGens = featRelIdGenMap.values();
      if( featRelIdGens != null )
      {
        for( NFEIdGenerator featRelIdGen:  featRelIdGens )
        {
          if( featRelIdGen != null )
          {
            featRelIdGen.setIdBufferSize( this.bufferSize );    
          }    
        }
      }
    }      
  }
  
  
}
