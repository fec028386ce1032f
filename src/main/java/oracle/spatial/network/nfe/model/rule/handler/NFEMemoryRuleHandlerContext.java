package oracle.spatial.network.nfe.model.rule.handler;

import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.edit.NFEConnectableEdge;
import oracle.spatial.network.nfe.model.edit.NFEConnectionDescriptor;
import oracle.spatial.network.nfe.model.feature.NFEFeature;
import oracle.spatial.network.nfe.model.feature.NFEFeatureClass;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayer;
import oracle.spatial.network.nfe.model.rule.NFECardinalityRule;
import oracle.spatial.network.nfe.model.rule.NFEConnectivityRule;
import oracle.spatial.network.nfe.model.rule.NFEConnectivityRule.ConnectivityRuleType;
import oracle.spatial.network.nfe.model.rule.NFELineLineRule;
import oracle.spatial.network.nfe.model.rule.NFELinePointRule;
import oracle.spatial.network.nfe.model.spatial.interaction.IntersectionLocation;
import oracle.spatial.network.nfe.util.CollectionUtils;

/**
 * <code>NFEMemoryRuleHandlerContext</code> is an in-memory implementation of
 * {@link NFERuleHandlerContext}.
 * <br>
 * Generic map structures are used to store the reserved connections and other
 * data.
 */
public class NFEMemoryRuleHandlerContext implements NFERuleHandlerContext {
	
	private NFEModel model = null;
	private NFEConnectivityRule rule = null;
	
	private Map<String, Set<NFEFeatureElement>> reservedInConnFeatElemsMap = null;
	private Map<String, Set<NFEFeatureElement>> reservedOutConnFeatElemsMap = null;
	
	/**
	 * Keyed by element key so requesting one point twice leaves a single entry.
	 */
	private Map<String, NFEFeatureElement> standaloneFeatElems = null;

	/**
	 * Null for a root context; set only by createContext on the parent.
	 */
	private NFERuleHandlerContext parentContext = null;
	
	/**
	 * 
	 * Basic constructor
	 * 
	 * @param model  the model
	 * @param rule  the rule
	 */
	public NFEMemoryRuleHandlerContext(NFEModel model, 
			NFEConnectivityRule rule) {
		super();
		
		this.model = model;
		this.rule = rule;
		
		// Reservations cover connections planned while rules are evaluated but not yet made in the
		// connection manager.
		this.reservedInConnFeatElemsMap = new HashMap<String, Set<NFEFeatureElement>>();
		this.reservedOutConnFeatElemsMap = new HashMap<String, Set<NFEFeatureElement>>();
		
		this.standaloneFeatElems = new HashMap<String, NFEFeatureElement>();
	}

	/**
	 * @see NFERuleHandlerContext#getAvailableConnections(NFEFeatureElement)
	 * 
	 */
	@Override
	public int[] getAvailableConnections(NFEFeatureElement featElem) {
		int[] conn = null;
		
		// Get the feature class of the element
		NFEFeatureClass featClass = featElem.getFeature().getFeatureClass();
		NFECardinalityRule cardRule = this.model.getRulesModel().
			getCardinalityRule(featClass);
		
		if (cardRule != null) { // A rule is ok
			conn = new int[2];
			
			conn[0] = cardRule.getMaxInConnections();
			conn[1] = cardRule.getMaxOutConnections();
			
			// Take existing connections into account if limits are defined
			// in the rule
			if (conn[0] != Integer.MAX_VALUE) {
				// A finite limit minus existing connections can go negative, e.g. max 2 with 3
				// existing gives -1; callers must treat values below 1 as no room.
				conn[0] -= this.model.getManipulator().
					getConnectionManager().getInConnectionsCount(featElem);
			}
			
			if (conn[1] != Integer.MAX_VALUE) {
				conn[1] -= this.model.getManipulator().
					getConnectionManager().getOutConnectionsCount(featElem);
			}
		}
	
		// Also take reserved connections into account
		Set reservedInConns = this.reservedInConnFeatElemsMap.
			get(featElem.getKey());
		Set reservedOutConns = this.reservedOutConnFeatElemsMap.
			get(featElem.getKey());
		
		if (reservedInConns != null) {
			if (conn != null) conn[0] -= reservedInConns.size();
		}
		
		if (reservedOutConns != null) {
			if (conn != null) conn[1] -= reservedOutConns.size();
		}
		
		if (conn == null){
			// Set unlimited connections
			conn = new int[]{Integer.MAX_VALUE, Integer.MAX_VALUE};
		}
		
		return conn;
	}
	
	/**
	 * @see NFERuleHandlerContext#getUsedConnections(NFEFeatureElement, long, 
	 * 		long)
	 * 
	 */
	@Override
	public int[] getUsedConnections(NFEFeatureElement featElem, long layerId, 
			long classId) {
		int[] usedConn = new int[]{0, 0};
		
		// Get the reserved connections
		Set reservedInConns = this.reservedInConnFeatElemsMap.
			get(featElem.getKey());
		Set reservedOutConns = this.reservedOutConnFeatElemsMap.
			get(featElem.getKey());
		
		// Check the current number of inbound and outbound connections
		usedConn[0] = this.model.getManipulator().getConnectionManager().
			getInConnectionCount(featElem, layerId, classId);
	
		usedConn[1] = this.model.getManipulator().getConnectionManager().
			getOutConnectionCount(featElem, layerId, classId);
		
		// Get the number of reserved inbound connections of the proper type
		if (reservedInConns != null && !reservedInConns.isEmpty()) {
			// Check if the type of each reserved element matches the 
			// specified one; the geometry is passed on null because there
			// is no need to check it
			for (Object o : reservedInConns) {
				// The rules engine is passed a null geometry because only layer and class are
				// compared here, so a reservation counts whatever its shape.
				NFEFeatureElement reservedFeatElem = (NFEFeatureElement)o;
				
				if (this.model.getManipulator().getRulesEngine().
						isMatchingType(reservedFeatElem, layerId, classId, 
								null)) {
					++usedConn[0];					
				}
			}
		}
		
		// Ditto for the reserved outbound connections
		if (reservedOutConns != null && !reservedOutConns.isEmpty()) {
			// Check if the type of each reserved element matches the
			// specified one; the geometry is passed on null because there
			// is no need to check it
			for (Object o : reservedOutConns) {
				NFEFeatureElement reservedFeatElem = (NFEFeatureElement)o;
				
				if (this.model.getManipulator().getRulesEngine().
						isMatchingType(reservedFeatElem, layerId, classId, 
								null)) {
					++usedConn[1];					
				}
			}
		}
		
		return usedConn;
	}
	
	/**
	 * @see NFERuleHandlerContext#connectionExists(NFEFeatureElement, 
	 * 		NFEFeatureElement)
	 * 
	 */
	@Override
	public boolean connectionExists(NFEFeatureElement src, 
			NFEFeatureElement trg) {
		// Check the current connections
		boolean exists = this.model.getManipulator().getConnectionManager().
			connectionExists(src, trg);
		
		if (!exists) { // Check the reserved connections
			// Reservations are kept per direction and keyed by one element, so all four orderings
			// are probed to find a pending link between the pair in either direction.
			exists = this.reservedInConnectionExists(src, trg) ||
				this.reservedInConnectionExists(trg, src) ||
				this.reservedOutConnectionExists(src, trg) || 
				this.reservedOutConnectionExists(trg, src);
		}
		
		return exists;
	}
	
	/**
	 * @see NFERuleHandlerContext#inConnectionExists(NFEFeatureElement, 
	 * 		NFEFeatureElement)
	 * 
	 */
	@Override
	public boolean inConnectionExists(NFEFeatureElement trg, 
			NFEFeatureElement src) {
		// Check the current connections
		return this.model.getManipulator().getConnectionManager().
			inConnectionExists(trg, src) || 
			this.reservedInConnectionExists(trg, src);
	}
	
	/**
	 * @see NFERuleHandlerContext#outConnectionExists(NFEFeatureElement, 
	 * 		NFEFeatureElement)
	 * 
	 */
	@Override
	public boolean outConnectionExists(NFEFeatureElement src, 
			NFEFeatureElement trg) {
		// Check the current connections
		return this.model.getManipulator().getConnectionManager().
			outConnectionExists(src, trg) ||
			this.reservedOutConnectionExists(src, trg);
	}
	
	@Override
	public NFERuleHandler getHandler(NFEConnectivityRule rule) {
		return this.model.getManipulator().getRulesEngine().getHandler(rule);
	}

	@Override
	public boolean reserveInConnection(NFEFeatureElement featElem,
			NFEFeatureElement refFeatElem) {
		// Reservations are keyed by the element's key, not the element object, so two element
		// instances with one key share a set.
		Set reservedInConnFeatElems = this.reservedInConnFeatElemsMap.
			get(featElem.getKey());
		
		// Check if the corresponding set exists
		if (reservedInConnFeatElems == null) {
			// The set is not there, so create it and add it to the
			// reservations leaving empty
			reservedInConnFeatElems = new HashSet<NFEFeatureElement>();
			
			this.reservedInConnFeatElemsMap.put(featElem.getKey(), 
					reservedInConnFeatElems);
		}
		
		// Add the reserved element reference to the set
		return reservedInConnFeatElems.add(refFeatElem);
	}
	
	@Override
	public boolean reserveOutConnection(NFEFeatureElement featElem,
			NFEFeatureElement refFeatElem) {
		Set reservedOutConnFeatElems = this.reservedOutConnFeatElemsMap.
			get(featElem.getKey());
		
		// Check if the corresponding set exists
		if (reservedOutConnFeatElems == null) {
			// The set is not there, so create it and add it to the
			// reservations leaving empty
			reservedOutConnFeatElems = new HashSet<NFEFeatureElement>();
			
			this.reservedOutConnFeatElemsMap.put(featElem.getKey(),
					reservedOutConnFeatElems);
		}
		
		// Add the reserved element reference to the set
		return reservedOutConnFeatElems.add(refFeatElem);
	}
	
	@Override
	public NFEFeatureElement requestDefaultPointFeatureElement(
			JGeometry pointJG) {
		NFEFeatureElement pointFeatElem;
		
		// There are two cases here: if the rule is a line-point rule we
		// delegate the requests to the parent context, if the rule is a
		// line-line rule we create a new standalone point feature
		if (ConnectivityRuleType.LINE_POINT == this.rule.getType() &&
				this.parentContext != null) {
			// Line-point rule, delegate to the parent context
			pointFeatElem = this.parentContext.requestDefaultPointFeatureElement(
					pointJG);
		} else if (ConnectivityRuleType.LINE_LINE == this.rule.getType() && 
				((NFELineLineRule)this.rule).isCreatePoint()) {
			// Line-line rule, create a new stand-alone point feature
			NFELineLineRule lineLineRule = (NFELineLineRule)this.rule;
			NFELinePointRule lpRule = lineLineRule.getLeftHandSideLinePointRule();
			
			// Get the default point type, if we cannot determine a fixed 
			// type then an exception is raised
			long layerId = lpRule.getPointFeatureLayerId();
			long classId = lpRule.getPointFeatureClassId();
			
			// -1 in either id means the line-point rule leaves the point type open, so no concrete
			// class can be chosen for the new point.
			if (layerId == NFEConnectivityRule.ANY_FEATURE_LAYER_ID || classId == NFEConnectivityRule.ANY_FEATURE_CLASS_ID) {
				throw new IllegalStateException(
						"The rule does not define an explicit type for the " +
						"default point");
			}
			
			// Create a new standalone feature
			NFEFeatureLayer layer = this.model.getFeatureLayer(layerId);
			NFEFeatureClass classs = layer.getFeatureClass(classId);
			
			NFEFeature pointFeature = this.model.getManipulator().
				createStandalonePointFeature(classs, pointJG);
			
			// Initialize values
			Map<String, Object> initValues = lineLineRule.getDefaultPointInitValues();
			
			// Init values are applied after the feature is created, overwriting any attribute the
			// manipulator set by default.
			for (Map.Entry<String, Object> entry : initValues.entrySet()) {
				pointFeature.setAttribute(entry.getKey(), entry.getValue());
			}
			
			// Get the only feature element
			pointFeatElem = CollectionUtils.pickElement(pointFeature.
					getFeatureElements(), 0);
			
			// Add reference to the stand-alone element to the set
			this.standaloneFeatElems.put(pointFeatElem.getKey(), pointFeatElem);
		} else {
			// Throw an exception, no default point should be requested
			throw new IllegalStateException("The rule does not allow the " +
					"creation of default points");
		}
		
		return pointFeatElem;
	}
	
	@Override
	public boolean isStandaloneFeatureElement(NFEFeatureElement featElem) {
		NFEFeatureLayer layer = featElem.getFeatureLayer();
		
		// An element with no layer, or whose layer does not hold its feature, counts as
		// stand-alone; this checks the layer itself, not the map filled by
		// requestDefaultPointFeatureElement.
		return (layer == null || !layer.containsFeature(featElem.getFeature()));
	}
	
	@Override
	public void reset() {
		// Reset all the reserved connections
		this.reservedInConnFeatElemsMap.clear();
		this.reservedOutConnFeatElemsMap.clear();
		
		// Reset the stand-alone feature elements
		this.standaloneFeatElems.clear();
	}
	
	private boolean reservedInConnectionExists(NFEFeatureElement featElem,
			NFEFeatureElement refFeatElem) {
		boolean exists = false;
		
		Set reservedInConns = this.reservedInConnFeatElemsMap.
			get(featElem.getKey());
		
		if (reservedInConns != null) {
			exists = reservedInConns.contains(refFeatElem);
		}
		
		return exists;
	}
	
	private boolean reservedOutConnectionExists(NFEFeatureElement featElem,
			NFEFeatureElement refFeatElem) {
		boolean exists = false;
		
		Set reservedOutConns = this.reservedOutConnFeatElemsMap.
			get(featElem.getKey());
		
		if (reservedOutConns != null) {
			exists = reservedOutConns.contains(refFeatElem);
		}
		
		return exists;
	}

	/**
	 * @see NFERuleHandlerContext#getSRID()
	 *
	 */
	@Override
	public int getSRID() {
		return this.model.getGeometryDescriptor().getSrid();
	}

	@Override
	public NFERuleHandlerContext createContext(NFELinePointRule childRule) {
		NFEMemoryRuleHandlerContext childCtx = new NFEMemoryRuleHandlerContext(
				this.model, childRule);
		
		// The child is linked to this context but has empty reservation and stand-alone maps of
		// its own, so reservations made in the child are not seen by the parent.
		childCtx.parentContext = this; // Set parent context
		
		return childCtx;
	}

	@Override
	public NFEConnectionDescriptor<NFEFeatureElement, NFEFeatureElement>
			createConnectionDescriptor() {
		// Get a new connection descriptor from either the parent context
		// or create a new one
		NFEConnectionDescriptor<NFEFeatureElement, NFEFeatureElement> desc = null;
		
		// Child contexts defer to the parent so a descriptor is always tagged with the root rule's
		// id, which is the line-line rule when the child came from createContext.
		if (this.parentContext != null) {
			desc = this.parentContext.createConnectionDescriptor();
		} else {
			desc = new NFEConnectionDescriptor<NFEFeatureElement, NFEFeatureElement>();
			
			// Set the correct rule id
			if (ConnectivityRuleType.LINE_LINE == this.rule.getType()) {
				desc.setConnectingLineLineRuleId(this.rule.getId());
			} else {
				desc.setConnectingLinePointRuleId(this.rule.getId());
			}
		}
		
		return desc;
	}

	@Override
	public NFEConnectableEdge<NFEFeatureElement> createConnectableEdge(
			NFEFeatureElement featElem, Point2D point, 
			IntersectionLocation location) {
		// Create the edge
		NFEConnectableEdge<NFEFeatureElement> ce = new NFEConnectableEdge<NFEFeatureElement>(
				featElem, point, location);
		
		// Set the rule id only for a line-point rule
		if (ConnectivityRuleType.LINE_POINT == this.rule.getType()) {
			ce.setConnectingLinePointRuleId(this.rule.getId());
		}
		
		return ce;
	}

	@Override
	public NFELinePointRuleHandlerParam createLeftHandLinePointHandlerParam(
			NFELineLineRuleHandlerParam param) {		
		// The same stand-alone map values are passed to both sides, so a point made while handling
		// the left side is visible when the right side is handled.
		return new NFEBasicLinePointRuleHandlerParam(param, true, 
				this.standaloneFeatElems.values());
	}

	@Override
	public NFELinePointRuleHandlerParam createRighttHandLinePointHandlerParam(
			NFELineLineRuleHandlerParam param) {
		return new NFEBasicLinePointRuleHandlerParam(param, false,
				this.standaloneFeatElems.values());
	}
}
