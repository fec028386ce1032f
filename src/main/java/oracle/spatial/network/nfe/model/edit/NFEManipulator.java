package oracle.spatial.network.nfe.model.edit;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.List;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.nfe.model.feature.NFEFeature;
import oracle.spatial.network.nfe.model.feature.NFEFeatureClass;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.feature.NFEPredefinedConnectedPoint;
import oracle.spatial.network.nfe.model.network.NFELink;
import oracle.spatial.network.nfe.model.network.NFENetworkElement;
import oracle.spatial.network.nfe.model.network.NFENode;
import oracle.spatial.network.nfe.model.rule.NFERulesEngine;
import oracle.spatial.network.nfe.model.spatial.interaction.NFEInteractionEngine;

/**
 * Network model manipulator interface
 */
public interface NFEManipulator {

    
     /**
     * Get NFE connection manager.
     * 
     * @return NFE connection manager
     */
    public NFEConnectionManager getConnectionManager();
    
    /**
     * Get NFE interaction engine.
     * 
     * @return NFE interaction engine
     */
    public NFEInteractionEngine getInteractionEngine();
    
    /**
     * Is the point allowed.
     * 
     * @param point point to test
     * @return true if point is allowed
     */
    public boolean isAllowedPoint(Point2D point);
    
    /**
     * Is the point allowed.
     * 
     * @param x X coordinate of the point
     * @param y Y coordinate of the point
     * @return true if point is allowed
     */
    public boolean isAllowedPoint(double x, double y);
        
    /**
     * Is the rectangle allowed.
     * 
     * @param rectangle rectangle to test
     * @return true if rectangle is allowed
     */
    public boolean isAllowedRectangle(Rectangle2D rectangle);
    
    /**
     * Is the rectangle allowed.
     * 
     * @param x X coordinate of the top-left corner of the rectangle
     * @param y Y coordinate of the top-left corner of the rectangle
     * @param w width of the rectangle
     * @param h height of the rectangle
     * @return true if rectangle is allowed
     */
    public boolean isAllowedRectangle(double x, double y, double w, double h);
    
    /**
     * Is the point valid.
     * 
     * @param x X coordinate of the point
     * @param y Y coordinate of the point
     * @return true if point is valid
     */
    public boolean isValidPoint(double x, double y);

    /**
     * Remove dangling network elements.
     * 
     * @param networkElement network element to be removed
     * @return collection of objects removed along with this operation
     */
    public Collection<NFENetworkElement> removedDanglingNetworkElements(NFENetworkElement networkElement);

    /**
     * Reverse the link direction
     * 
     * @param link a link to reverse
     */
    public void reverseLinkDirection(NFELink link);

    /**
     * Set crisp geometry for network element
     * 
     * @param t network element to set geometry
     * @param jg JGeometry object containing geometry
     */
    public void setNetworkElementGeometry(NFENetworkElement t, JGeometry jg);
    
    /**
     * Set crisp geometries for network elements.
     * 
     * @param networkElements network elements
     * @param geometries geometry that should be set for each network element accordingly
     * @param applyRules whether rules should be applied to the affected features
     * @param tolerance distance tolerance used when applying rules
     */
    public void setNetworkElementsGeometries(NFENetworkElement[] networkElements, JGeometry[] geometries, boolean applyRules, double tolerance);

    /**
     * Remove the feature
     * 
     * @param feature the feature
     * @return true if feature is removed
     */
    public boolean removeFeature(NFEFeature feature);

    /**
     * Remove the feature element
     * 
     * @param featureElement the feature element
     * @return true if feature element is removed
     */
    public boolean removeFeatureElement(NFEFeatureElement featureElement);

    /**
     * Apply feature class to a feature
     * 
     * @param feature a feature to apply class
     * @param featureClass a feature class
     */
    public void applyFeatureClass(NFEFeature feature, NFEFeatureClass featureClass);

    /**
     * Set whether feature is active/inactive
     * 
     * @param feature the feature
     * @param isActive true if feature is active, false otherwise
     */
    public void setFeatureActive(NFEFeature feature, boolean isActive);

    /**
     * Set whether feature is bi-directed
     * 
     * @param feature the feature
     * @param isBidirected true if feature is bidirected, false otherwise
     */
    public void setFeatureBidirected(NFEFeature feature, boolean isBidirected);

    /**
     * Reverse the direction of a feature of type line
     * 
     * @param feature the line feature
     */
    public void reverseLineFeatureDirection(NFEFeature feature);

    /**
     * Move the feature element to a network element
     * @param featureElement the feature element to move
     * @param networkElement a network element where to move feature
     * @param position the position to move
     * @return feature element maybe replaced if shape was changed. Otherwise, it will be the same
     */
    public NFEFeatureElement moveFeatureElementToNetworkElement(NFEFeatureElement featureElement, NFENetworkElement networkElement, double position);

    /**
     * Update geometry for the link
     * @param link a link to update geometry for
     */
    public void updateLinkGeometry(NFELink link);

    /**
     * Create feature
     * @param fc a feature class for the feature to create
     * @return feature newly created feature or null if feature can't be created 
     */
    public NFEFeature createFeature(NFEFeatureClass fc);
    
    /**
     * Create point feature
     * @param fc a feature class for the feature to create
     * @param jGeom feature geometry
     * @param applyRules true if rules should be applied to the new feature
     * @param tolerance distance tolerance used when applying rules
     * @return point feature newly created feature or null if feature can't be created 
     */
    public NFEFeature createPointFeature(NFEFeatureClass fc, JGeometry jGeom, boolean applyRules, double tolerance);

    /**
     * Create standalone point feature
     * @param fc a feature class for the feature to create
     * @param jGeom feature geometry
     * @return point feature newly created feature or null if feature can't be created 
     */
    public NFEFeature createStandalonePointFeature(NFEFeatureClass fc, JGeometry jGeom);

    /**
     * Create line feature
     * @param fc a feature class for the feature to create
     * @param g feature geometry
     * @param enforceRules true if rules should be enforced on the new feature
     * @param rulesTolerance distance tolerance used when applying rules
     * @return line feature newly created feature or null if feature can't be created 
     */
    public NFEFeature createLineFeature(NFEFeatureClass fc, JGeometry g, boolean enforceRules, double rulesTolerance);

    /**
     * Create predefined connected point features.
     * 
     * @param pcpList a list of predefined connected point features that are going to be used to create predefined point features
     * @param g a JGeometry representing base line geometry that predefined connected feature requires.
     * @return list of newly created features
     */
    public List<NFEFeature> createPredefinedConnectedPointFeatures(Collection<NFEPredefinedConnectedPoint> pcpList, JGeometry g);

    /**
     * Get feature elements adjacent to the given feature element
     * @param fe the feature element
     * @param range maximum number of hops from the feature element's network element
     * @return adjacent feature elements
     */
    public Collection<NFEFeatureElement> getAdjacentFeatureElements(NFEFeatureElement fe, int range);

    /**
     * Create node
     * @param coords an array of coordinates
     * @return node
     */
    public NFENode createNode(double[] coords);

    /**
     * Create node
     * @param jg a geometry representing node
     * @return node
     */
    public NFENode createNode(JGeometry jg);

     /**
     * Create link
     * @param n1 start node for the link
     * @param n2 end node for the link
     * @return link
     */
    public NFELink createLink(NFENode n1, NFENode n2);

    /**
     * Create link
     * @param n1 start node for the link
     * @param n2 end node for the link
     * @param jg a geometry representing link
     * @return link
     */
    public NFELink createLink(NFENode n1, NFENode n2, JGeometry jg);

    /**
     * Create point-on-node feature element
     * @param n a node
     * @param featureLayerId feature layer id 
     * @param sequence feature element sequence, or 0 or less to have one chosen
     * @return point-on-node feature element if successfully created, null otherwise
     */
    public NFEFeatureElement createPONFeatureElement(NFENode n, long featureLayerId, long sequence);

    /**
     * Create point-on-link feature element
     * @param l a link
     * @param startPercentage the start percentage of point-on-link feature element
     * @param featureLayerId feature layer id 
     * @param sequence feature element sequence, or 0 or less to have one chosen
     * @return point-on-link feature element if successfully created, null otherwise
     */
    public NFEFeatureElement createPOLFeatureElement(NFELink l, double startPercentage, long featureLayerId, long sequence);

    /**
     * Create line feature element
     * @param l a link
     * @param sp the start percentage of line feature element
     * @param ep the end percentage of line feature element
     * @param featureLayerId feature layer id 
     * @param sequence feature element sequence, or 0 or less to have one chosen
     * @return line feature element if successfully created, null otherwise
     */
    public NFEFeatureElement createLineFeatureElement(NFELink l, double sp, double ep, long featureLayerId, long sequence);

    /**
     * Get the network rules engine.
     * @return rules engine.
     */
    public NFERulesEngine getRulesEngine();

    /**
     * Enforce rules for created feature elements
     * @param createdFeatures collection of newly created feature elements
     * @param snapTolerance a snap tolerance
     */
    public void enforceRules(Collection<NFEFeatureElement> createdFeatures, double snapTolerance);
}
