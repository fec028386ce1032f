package oracle.spatial.network.nfe.model.rule.handler;

import java.awt.geom.Point2D;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.nfe.model.edit.NFEConnectableEdge;
import oracle.spatial.network.nfe.model.edit.NFEConnectionDescriptor;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.rule.NFEConnectivityRule;
import oracle.spatial.network.nfe.model.rule.NFELinePointRule;
import oracle.spatial.network.nfe.model.spatial.interaction.IntersectionLocation;

/**
 * 
 * <code>NFERuleHandlerContext</code> interface allows handlers to
 * get informations needed for their processing.
 */
public interface NFERuleHandlerContext {
	/**
	 * Returns the number of available inbound and outbound connections
	 * for the specified feature element
	 * 
	 * @param elem  the feature element
	 * @return a two element array with the available inbound (element [0]) and
	 * 		outbound (element [1]) connection slots. Each unlimited value is 
	 * 		represented by <code>Integer.MAX_VALUE</code>.
	 */
	public int[] getAvailableConnections(NFEFeatureElement elem);
	
	/**
	 * Returns the number of used inbound and outbound connections
	 * for the specified feature element towards elements of the 
	 * specified type
	 * 
	 * @param elem  the element
	 * @param layerId  the layer id for the elements
	 * @param classId  the class id for the elements
	 * 
	 * @return a two element array with the used inbound (element [0]) and
	 * 		outbound (element [1]) connections
	 */
	public int[] getUsedConnections(NFEFeatureElement elem, long layerId,
		long classId);
	
	/**
	 * Returns true if a connection exists between the two elements
	 * specified
	 * 
	 * @param elem1  the first element
	 * @param elem2  the second element
	 */
	public boolean connectionExists(NFEFeatureElement elem1,
			NFEFeatureElement elem2);
	
	/**
	 * Returns true if a inbound connection exists between the first
	 * element specified and the second
	 * 
	 * @param elem1  the element
	 * @param elem2  the second element
	 */
	public boolean inConnectionExists(NFEFeatureElement elem1,
			NFEFeatureElement elem2);
	
	/**
	 * Returns true if a outbound connection exists between the first
	 * element specified and the second
	 * 
	 * @param elem1  the element
	 * @param elem2  the second element
	 */
	public boolean outConnectionExists(NFEFeatureElement elem1,
			NFEFeatureElement elem2);
	
	/**
	 * Returns the handler for the specified rule
	 */
	public NFERuleHandler getHandler(NFEConnectivityRule rule);

	/**
	 * Reserves an inbound connection between the first feature element
	 * and the element specified
	 * 
	 * @param featElem  the target feature element
	 * @param refFeatElem  the element for which a connection is reserved
	 * 
	 * @return  true if the connection was not already reserved, false
	 * otherwise
	 */
	public boolean reserveInConnection(NFEFeatureElement featElem, 
			NFEFeatureElement refFeatElem);
	
	/**
	 * Reserves an outbound connection between the first feature element
	 * and the element specified
	 * 
	 * @param featElem  the source feature element
	 * @param refFeatElem  the element for which a connection is reserved
	 * 
	 * @return  true if the connection was not already reserved, false
	 * otherwise
	 */
	public boolean reserveOutConnection(NFEFeatureElement featElem, 
			NFEFeatureElement refFeatElem);
	
	/**
	 * Request a default point for feature element creation. This point is 
	 * normally created as new stand-alone point whose geometry matches the
	 * specified point geometry
	 * 
	 * @param pointJG  the point geometry
	 */
	public NFEFeatureElement requestDefaultPointFeatureElement(
			JGeometry pointJG);
	
	/**
	 * Returns true if the specified element does not belong to any layer,
	 * thus being a stand-alone feature element
	 * 
	 * @param featElem  the feature element
	 */
	public boolean isStandaloneFeatureElement(NFEFeatureElement featElem);
	
	/**
	 * Creates a child rule handler context for the specified line-point rule
	 * 
	 * This method should be normally invoked only by line-line rule handlers
	 */
	public NFERuleHandlerContext createContext(NFELinePointRule childRule);
	
	/**
	 * Creates a new connection descriptor associated with the proper rule id
	 */
	public NFEConnectionDescriptor<NFEFeatureElement, NFEFeatureElement> 
	createConnectionDescriptor();
	
	/**
	 * Creates a new connectable edge for the rule associated with the context
	 */
	public NFEConnectableEdge<NFEFeatureElement> createConnectableEdge(
			NFEFeatureElement featElem, Point2D refPoint,
			IntersectionLocation intLocation);
	
	/**
	 * Creates a new line-point handler parameter object from the specified
	 * line-line one for left hand side processing
	 */
	public NFELinePointRuleHandlerParam createLeftHandLinePointHandlerParam(
			NFELineLineRuleHandlerParam param);
	
	/**
	 * Creates a new line-point handler parameter object from the specified
	 * line-line one for right hand side processing
	 */
	public NFELinePointRuleHandlerParam createRighttHandLinePointHandlerParam(
			NFELineLineRuleHandlerParam param);
	
	/**
	 * Returns the SRID of the context
	 */
	public int getSRID();
	
	/**
	 * Resets the context
	 */
	public void reset();
}
