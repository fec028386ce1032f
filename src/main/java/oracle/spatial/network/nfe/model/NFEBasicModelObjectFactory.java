/*
 * Builds the in-memory network, feature and rule objects of a model, with one factory method per
 * kind. Most kinds come in pairs. The overload without an id asks the id manager for the next
 * value under that kind's key. It then passes that value to the overload that takes an id, which
 * constructs the object and stores the id on it. setIdManager must be called before any id-drawing
 * overload, because the manager field starts null and those overloads dereference it. Networks,
 * feature layers and attribute descriptors get no id from the factory.
 */
package oracle.spatial.network.nfe.model;

import oracle.spatial.network.nfe.model.feature.NFEAttributeConstraint;
import oracle.spatial.network.nfe.model.feature.NFEAttributeDescriptor;
import oracle.spatial.network.nfe.model.feature.NFEBasicAttributeConstraint;
import oracle.spatial.network.nfe.model.feature.NFEBasicAttributeDescriptor;
import oracle.spatial.network.nfe.model.feature.NFEBasicCatalog;
import oracle.spatial.network.nfe.model.feature.NFEBasicFeature;
import oracle.spatial.network.nfe.model.feature.NFEBasicFeatureClass;
import oracle.spatial.network.nfe.model.feature.NFEBasicFeatureElement;
import oracle.spatial.network.nfe.model.feature.NFEBasicFeatureLayer;
import oracle.spatial.network.nfe.model.feature.NFEBasicPredefinedConnectedPoint;
import oracle.spatial.network.nfe.model.feature.NFECatalog;
import oracle.spatial.network.nfe.model.feature.NFECatalogValue;
import oracle.spatial.network.nfe.model.feature.NFEFeature;
import oracle.spatial.network.nfe.model.feature.NFEFeatureClass;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayer;
import oracle.spatial.network.nfe.model.feature.NFEPredefinedConnectedPoint;
import oracle.spatial.network.nfe.model.network.NFEBasicLink;
import oracle.spatial.network.nfe.model.network.NFEBasicNetwork;
import oracle.spatial.network.nfe.model.network.NFEBasicNode;
import oracle.spatial.network.nfe.model.network.NFELink;
import oracle.spatial.network.nfe.model.network.NFENetwork;
import oracle.spatial.network.nfe.model.network.NFENode;
import oracle.spatial.network.nfe.model.rule.NFECardinalityRule;
import oracle.spatial.network.nfe.model.rule.NFELineLineRule;
import oracle.spatial.network.nfe.model.rule.NFELinePointRule;
import oracle.spatial.network.nfe.model.rule.NFERuleInstance;

/**
 * Creates the basic model objects, taking new ids from the id manager
 * when no id is given.
 */
public class NFEBasicModelObjectFactory implements NFEModelObjectFactory
{
    private NFEModel model        = null;
    /**
     * Supplies node, link, feature, element-sequence and keyed entity ids; while it is null, every
     * id-drawing overload throws NullPointerException.
     */
    private NFEIdManager idManager = null;
  
  public NFEBasicModelObjectFactory()
  {
    super();
  }


  public void setModel( NFEModel model )
  {
    this.model = model;    
  }

  public NFEModel getModel()
  {
    return model;
  }

  public void setIdManager( NFEIdManager idManager )
  {
    this.idManager = idManager;    
  }

  public NFEIdManager getIdManager()
  {
    return idManager;
  }


  public NFENetwork createNetwork()
  {
    return new NFEBasicNetwork();
  }


  public NFENode createNode()
  {
    // Node ids come from the manager's dedicated node counter rather than from the keyed
    // getNextId.
    return createNode( idManager.getNextNodeId() );
  }
  
  public NFENode createNode( long id )
  {
    NFENode node = new NFEBasicNode();
  
    node.setId( id );
    
    return node;
  }

  public NFELink createLink( NFENode startNode, NFENode endNode )
  {
    return createLink( idManager.getNextLinkId(), startNode, endNode );
  }
    

  public NFELink createLink( long id, NFENode startNode, NFENode endNode )
  {
    // The endpoints go to the constructor and the id is set afterward; an id passed in here is not
    // drawn from the manager, so the caller must keep it apart from generated ids.
    NFELink link = new NFEBasicLink( startNode, endNode );
    link.setId( id );    
    return link;
  }

  public NFEFeatureLayer createFeatureLayer()
  {
    return new NFEBasicFeatureLayer();
  }

  public NFEFeature createFeature( long featureLayerId )
  {
    // The layer id selects which of the manager's per-layer counters supplies the feature id.
    return createFeature( featureLayerId, idManager.getNextFeatureId( featureLayerId ) );    
  }
  

  public NFEFeature createFeature( long featureLayerId, long featureId )
  {
    NFEFeature feature = new NFEBasicFeature();
    feature.setId( featureId );    
    return feature;
  }

  public NFEFeatureElement createFeatureElement( long featureLayerId )
  {
    // A feature element gets a sequence number, not an id, drawn from the layer's element counter;
    // the manager is asked first, so a failed lookup creates no object.
    long sequence = idManager.getNextFeatureElementSequence( featureLayerId );
    NFEFeatureElement featureElement = new NFEBasicFeatureElement();
    featureElement.setSequence( sequence );
    return featureElement;
  }
  
  public NFEFeatureElement createFeatureElement( long layerId, long sequence )
  {
    // A caller-given sequence is stored unchanged, with no call to the manager.
    NFEFeatureElement feat = new NFEBasicFeatureElement();
    feat.setSequence( sequence );
    return feat;
  }

  public NFEFeatureClass createFeatureClass()
  {
    // Keyed entities share the generic getNextId, and the NFEIdManager constant names which
    // counter is used.
    long id = idManager.getNextId( NFEIdManager.ENTITY_FEATURE_CLASS );
    
    return createFeatureClass( id );
  }
  
  public NFEFeatureClass createFeatureClass( long id )
  {
    NFEFeatureClass nfefc = new NFEBasicFeatureClass();
    nfefc.setId( id );    
    return nfefc;  
  }

  public NFEAttributeDescriptor createAttributeDescriptor()
  {
    // Attribute descriptors carry no id, so there is no id-taking overload.
    return new NFEBasicAttributeDescriptor();
  }


  public NFEAttributeConstraint createAttributeConstraint()
  {
    long id = idManager.getNextId( NFEIdManager.ENTITY_ATTRIBUTE_CONSTRAINT );
    return createAttributeConstraint( id );
  }
  
  
  public NFEAttributeConstraint createAttributeConstraint( long id )
  {
    NFEAttributeConstraint attributeConstraint = new NFEBasicAttributeConstraint();
    attributeConstraint.setId( id );
    
    return  attributeConstraint;    
  }

  public NFECatalog createCatalog()
  {
    long id = idManager.getNextId( NFEIdManager.ENTITY_CATALOG );
    
    return createCatalog( id );
  }

  public NFECatalog createCatalog( long id )
  {
    NFECatalog catalog = new NFEBasicCatalog();
    catalog.setId( id );
    return catalog;
  }
  
  public NFECatalogValue createCatalogValue()
  {
    long id = idManager.getNextId( NFEIdManager.ENTITY_CATALOG_VALUE );
    // Catalog values have no id-taking overload, and the concrete class is constructed directly.
    NFECatalogValue catalogValue = new NFECatalogValue();    
    catalogValue.setId( id );    
    return catalogValue;
  }

  public NFEPredefinedConnectedPoint createPredefinedConnectedPoint() 
  {
    long id = idManager.getNextId( NFEIdManager.ENTITY_PREDEF_CONN_POINT );
    
    return createPredefinedConnectedPoint( id );
  }
  
  public NFEPredefinedConnectedPoint createPredefinedConnectedPoint( long id ) 
  {
    NFEPredefinedConnectedPoint connectPoint = new NFEBasicPredefinedConnectedPoint();
    connectPoint.setId( id );
    return connectPoint;
  }

  public NFELinePointRule createLinePointRule()
  {
    // Rule objects take their id through the constructor instead of a setter, and each rule kind
    // has its own counter key.
    long id =  idManager.getNextId( NFEIdManager.ENTITY_LINE_POINT_RULE );
    return new NFELinePointRule( id );
  }
  
  public NFELineLineRule createLineLineRule()
  {
    long id =  idManager.getNextId( NFEIdManager.ENTITY_LINE_LINE_RULE );
    return new NFELineLineRule( id );
  }

  public NFELinePointRule createLinePointRule(long id)
  {
    return new NFELinePointRule( id );
  }
  
  public NFELineLineRule createLineLineRule(long id)
  {
    return new NFELineLineRule( id );
  }

  public NFERuleInstance createRuleInstance()
  {
    long id =  idManager.getNextId( NFEIdManager.ENTITY_RULE_INSTANCE );
    // Rule instances, unlike the other rules, are built empty and then given their id by a setter.
    NFERuleInstance ruleInstanceRule = new NFERuleInstance();
    ruleInstanceRule.setId(id);
    return ruleInstanceRule;
  }

  public NFERuleInstance createRuleInstance(long id)
  {
    NFERuleInstance ruleInstanceRule = new NFERuleInstance();
    ruleInstanceRule.setId(id);
    return ruleInstanceRule;
  }

  public NFECardinalityRule createCardinalityRule()
  {
    long id =  idManager.getNextId( NFEIdManager.ENTITY_CARDINALITY_RULE );
    return new NFECardinalityRule( id );
  }

  public NFECardinalityRule createCardinalityRule(long id)
  {
    return new NFECardinalityRule( id );
  }
}
