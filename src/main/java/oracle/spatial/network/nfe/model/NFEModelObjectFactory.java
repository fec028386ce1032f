/*
 * Declares the factory that builds each kind of model object: the network, nodes and links,
 * feature layers, features and feature elements, feature classes with their attribute descriptors
 * and constraints, catalogs and catalog values, predefined connected points, and line-point,
 * line-line, instance and cardinality rules. An implementation is tied to a model and an id
 * manager through setters. Most object kinds have one overload that takes an explicit id and one
 * that does not. The interface leaves it to implementations to decide how the no-id overloads
 * obtain ids.
 */
package oracle.spatial.network.nfe.model;

import oracle.spatial.network.nfe.model.feature.NFEAttributeConstraint;
import oracle.spatial.network.nfe.model.feature.NFEAttributeDescriptor;
import oracle.spatial.network.nfe.model.feature.NFECatalog;
import oracle.spatial.network.nfe.model.feature.NFECatalogValue;
import oracle.spatial.network.nfe.model.feature.NFEFeature;
import oracle.spatial.network.nfe.model.feature.NFEFeatureClass;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayer;
import oracle.spatial.network.nfe.model.feature.NFEPredefinedConnectedPoint;
import oracle.spatial.network.nfe.model.network.NFELink;
import oracle.spatial.network.nfe.model.network.NFENetwork;
import oracle.spatial.network.nfe.model.network.NFENode;
import oracle.spatial.network.nfe.model.rule.NFECardinalityRule;
import oracle.spatial.network.nfe.model.rule.NFELineLineRule;
import oracle.spatial.network.nfe.model.rule.NFELinePointRule;
import oracle.spatial.network.nfe.model.rule.NFERuleInstance;

public interface NFEModelObjectFactory {

    public void setModel(NFEModel model);
    public NFEModel getModel();
    
    /**
     * This id manager is held by the factory itself. Nothing here requires it to be the same
     * object that NFEModel.getIdManager returns.
     */
    public void setIdManager(NFEIdManager idManager);
    public NFEIdManager getIdManager();

    public NFENetwork createNetwork();

    public NFENode createNode();
    public NFENode createNode(long id);

    /**
     * The start node is passed first and the end node second; the overload at 450 adds an explicit
     * link id before them.
     */
    public NFELink createLink(NFENode startNode, NFENode endNode);
    public NFELink createLink(long id, NFENode startNode, NFENode endNode);

    public NFEFeatureLayer createFeatureLayer();

    /**
     * The single argument is the id of the owning feature layer, not the id of the feature; use
     * the overload below to set the feature id.
     */
    public NFEFeature createFeature(long featureLayerId);
    /**
     * featureId is the id given to the new feature; featureLayerId is the id of its feature layer.
     */
    public NFEFeature createFeature(long featureLayerId, long featureId);

    /**
     * As with createFeature, the argument identifies the layer; the overload below also fixes the
     * element's sequence number.
     */
    public NFEFeatureElement createFeatureElement(long featureLayerId);
    /**
     * sequence is the sequence number given to the new feature element, instead of one drawn for
     * the layer identified by layerId.
     */
    public NFEFeatureElement createFeatureElement(long layerId, long sequence);

    public NFEFeatureClass createFeatureClass();
    public NFEFeatureClass createFeatureClass(long id);
    
    /**
     * Attribute descriptors and catalog values have only a no-argument form, with no overload
     * taking an id.
     */
    public NFEAttributeDescriptor createAttributeDescriptor();

    public NFEAttributeConstraint createAttributeConstraint();
    public NFEAttributeConstraint createAttributeConstraint(long id);

    public NFECatalog createCatalog();
    public NFECatalog createCatalog(long id);

    public NFECatalogValue createCatalogValue();

    public NFEPredefinedConnectedPoint createPredefinedConnectedPoint();
    public NFEPredefinedConnectedPoint createPredefinedConnectedPoint(long id);

    public NFELinePointRule createLinePointRule();
    public NFELinePointRule createLinePointRule(long id);

    public NFELineLineRule createLineLineRule();
    public NFELineLineRule createLineLineRule(long id);
    
    public NFERuleInstance createRuleInstance();
    public NFERuleInstance createRuleInstance(long id);
    
    public NFECardinalityRule createCardinalityRule();
    public NFECardinalityRule createCardinalityRule(long id);

}
