package oracle.spatial.network.nfe.model.rule;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.nfe.expression.ExpressionLexicalAnalyzer;
import oracle.spatial.network.nfe.expression.InvalidExpressionException;
import oracle.spatial.network.nfe.expression.NFEExpressionAnalyzer;
import oracle.spatial.network.nfe.expression.ReturnValue;
import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.edit.NFEConnectableEdge;
import oracle.spatial.network.nfe.model.edit.NFEConnectionDescriptor;
import oracle.spatial.network.nfe.model.feature.NFEAttributeType;
import oracle.spatial.network.nfe.model.feature.NFEFeature;
import oracle.spatial.network.nfe.model.feature.NFEFeatureClass;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayer;
import oracle.spatial.network.nfe.model.feature.NFEFeatureShape;
import oracle.spatial.network.nfe.model.network.NFELink;
import oracle.spatial.network.nfe.model.network.NFENode;
import oracle.spatial.network.nfe.model.rule.handler.NFEBasicLineLineRuleHandler;
import oracle.spatial.network.nfe.model.rule.handler.NFEBasicLineLineRuleHandlerParam;
import oracle.spatial.network.nfe.model.rule.handler.NFEBasicLinePointRuleHandler;
import oracle.spatial.network.nfe.model.rule.handler.NFEBasicLinePointRuleHandlerParam;
import oracle.spatial.network.nfe.model.rule.handler.NFELineLineRuleHandler;
import oracle.spatial.network.nfe.model.rule.handler.NFELineLineRuleHandlerParam;
import oracle.spatial.network.nfe.model.rule.handler.NFELinePointRuleHandler;
import oracle.spatial.network.nfe.model.rule.handler.NFELinePointRuleHandlerParam;
import oracle.spatial.network.nfe.model.rule.handler.NFEMemoryRuleHandlerContext;
import oracle.spatial.network.nfe.model.rule.handler.NFERuleHandler;
import oracle.spatial.network.nfe.model.spatial.interaction.BinaryInteraction;
import oracle.spatial.network.nfe.model.spatial.interaction.Intersection;
import oracle.spatial.network.nfe.model.spatial.interaction.IntersectionLocation;
import oracle.spatial.network.nfe.model.spatial.interaction.IntersectionMember;
import oracle.spatial.network.nfe.model.spatial.interaction.PointIntersectionMember;
import oracle.spatial.network.nfe.util.CollectionUtils;
import oracle.spatial.network.nfe.util.NFEFeatureUtils;
import oracle.spatial.network.nfe.util.SpatialUtils;
import oracle.spatial.util.Logger;

/**
 * The <code>NFERulesEngine</code> class applies the rules contained in a rule
 * model on a given Network feature element(Features or links/nodes).
 */
public class NFERulesEngine 
{
  private static Logger logger = Logger.getLogger(NFERulesEngine.class.getName());

  // Model member variable
  private NFEModel model = null;
  
  // Rules model member variable
  private NFERulesModel rulesModel = null;
  
  // Expression analyzer used for evaluting attributed-based
  // rule expressions
  private NFEExpressionAnalyzer expressionAnalyzer = null;
  
  /**
   * Constructs a new <code>NFERulesEngine</code> instance.
   * 
   * @param rulesModel the rules model contains connectivity rules definitions
   */
  public NFERulesEngine(NFERulesModel rulesModel)
  {
    this.rulesModel = rulesModel;
    this.model = rulesModel.getModel();
    this.expressionAnalyzer = new ExpressionLexicalAnalyzer();
  }
  
  /**
   * Retrieves the expression analyzer used to evaluate attribute-based
   * rule expressions.
   * 
   * @returns the expression analyzer instance
   */
  public NFEExpressionAnalyzer getExpressionAnalyzer()
  {
    return this.expressionAnalyzer;
  }
  
  /**
   * Specifies the expression analyzer to be used to evaluate
   * attribute-based expressions.
   * 
   * @param expressionAnalyzer the expression analyzer to be used
   */
  public void setExpressionAnalyzer(NFEExpressionAnalyzer expressionAnalyzer)
  {
    this.expressionAnalyzer = expressionAnalyzer;
  }
  
  /**
   * Applies the connectivity rules model on the given intersections list.
   * 
   * @param intersections the intersections to apply the rules model on
   */
  public void applyConnectivityRules(List<Intersection<NFEFeatureElement>> intersections)
  {
    RuleSession ruleSession = new RuleSession();
    for(Intersection<NFEFeatureElement> curInt : intersections)
    {
      try 
      {
        // Rules run on a copy, so removing members as rules consume them never changes the
        // caller's intersection. One RuleSession is shared across the whole list, so features
        // generated while handling an earlier intersection can be matched by later ones.
        Intersection<NFEFeatureElement> intClone = (Intersection<NFEFeatureElement>)curInt.clone();
        updateIntersection(intClone, ruleSession);
        applyConnRules(intClone, ruleSession);
      } 
      catch (CloneNotSupportedException e) 
      {
        logger.error("The intersection instance is not cloneable");
        logger.error(e);
      }
    }
  }
  
  /**
   * Applies the connectivity rules model on a copy of the given intersection. The line-line
   * rules are applied first, then the line-point rules. For each rule, the intersection members
   * matching the rule's parts in terms of type (feature layer id + feature class id), attribute-based
   * criteria (expression) and, for line-line rules, interaction are collected. If the rule is
   * applicable, its handler is retrieved (or created if it does not exist) and the connection
   * descriptors it returns are connected through the model's connection manager.
   * 
   * @param intersection the intersection to apply the rules model on
   */
  public void applyConnectivityRules(Intersection<NFEFeatureElement> intersection)
  {
    try 
    {
      // This path skips updateIntersection, so members already connected at their location are not
      // filtered out and no earlier session data is reused.
      applyConnRules((Intersection<NFEFeatureElement>)intersection.clone(), new RuleSession());
    } 
    catch (CloneNotSupportedException e) 
    {
      logger.error("The intersection instance is not cloneable");
      logger.error(e);
    }    
  }

  private void applyConnRules(Intersection<NFEFeatureElement> intersection, RuleSession ruleSession)
  {
    // Line-line rules run first and remove the edges they connect from the intersection, so a
    // line-point rule never sees an edge that a line-line rule has already handled.
    applyLineLineRules(intersection, ruleSession);
    applyLinePointRules(intersection, ruleSession);
  }
  
  private void applyLineLineRules(Intersection<NFEFeatureElement> intersection, RuleSession ruleSession)
  {
    List<NFELineLineRule> llRules = new ArrayList<NFELineLineRule>(rulesModel.getLineLineRules());
    for(NFELineLineRule curRule : llRules)
    {
      LinkedList<Long> matchingLineIds = new LinkedList<Long>();
      LinkedList<Long> matchingOtherLineIds = new LinkedList<Long>();
      LinkedList<Long> matchingPointIds = new LinkedList<Long>();
      if(isLLRuleApplicable(curRule, intersection, matchingLineIds, matchingOtherLineIds, matchingPointIds))
      {
        NFELineLineRuleHandler llHandler = (NFELineLineRuleHandler) getHandler(curRule);
        NFELineLineRuleHandlerParam llParam = new NFEBasicLineLineRuleHandlerParam(intersection, curRule, 
                                                                                   matchingLineIds, 
                                                                                   matchingOtherLineIds, 
                                                                                   matchingPointIds);
        // The handler is cached on the rule and reused, so its context is reset before each use.
        // Without the reset, stand-alone elements from a previous application could still be
        // reported.
        llHandler.getContext().reset();
        List<NFEConnectionDescriptor<NFEFeatureElement, NFEFeatureElement>> connDescList = llHandler.getConnectionDescriptors(llParam);
        if(null != connDescList && !connDescList.isEmpty())
        {
          for(NFEConnectionDescriptor curDesc : connDescList)
          {
            NFEFeatureElement connFeatElem = (NFEFeatureElement)curDesc.getConnectableVertex();
            JGeometry oldGeom = connFeatElem.getNetworkElement().getGeometry();
            // The geometry is captured before connect() because the connection may move the
            // vertex. The distance between the old and new point then decides whether the move is
            // recorded in the session.
            if(llHandler.getContext().isStandaloneFeatureElement(connFeatElem))
            {
              // If the vertex to be disconnected is a stand-alone(i.e. it was created and
              // is not part of any feature) then it should first be added to the network
              // model, to emulate this we will simply add it as a new feature to its feature
              // layer, the vertex will be created and added to the intersection also.
              connFeatElem.getFeatureLayer().addFeature(connFeatElem.getFeature());
              intersection.addMember(new PointIntersectionMember(connFeatElem, oldGeom));
            }
            // The returned map is keyed by edge element key. A non-null entry is a feature that
            // was split off from that edge when it was partially disconnected.
            Map<String, NFEFeatureElement> connReturnValue = model.getManipulator().getConnectionManager().connect(curDesc);
            
            // Any positive displacement counts as a change. There is no tolerance here, so even a
            // tiny move is recorded.
            double disDist = SpatialUtils.getDistance(connFeatElem.getNetworkElement().getGeometry().getJavaPoint(),
                                                      oldGeom.getJavaPoint());
            if(disDist>0)
            {
              ruleSession.featElemGeometryChanged(connFeatElem);
            }
            List<NFEConnectableEdge> connectableEdgeList = curDesc.getConnectableEdges();
            for(NFEConnectableEdge curConnEdge : connectableEdgeList)
            {
              NFEFeatureElement curConnEdgeElem = (NFEFeatureElement)curConnEdge.getEdge();
              // The generated element is stored under the source edge, so updateIntersection can
              // later find which piece of the edge now covers a given intersection point.
              NFEFeatureElement genFeatElem = connReturnValue.get(curConnEdgeElem.getKey());
              if(null != genFeatElem)
              {
                // if a new feature is generated in case of a partial disconnection then this 
                // feature should be tracked to be used for the on-going intersection update process
                ruleSession.addGeneratedFeatElem(curConnEdgeElem, genFeatElem);
              }
              double connDist = SpatialUtils.getDistance(curConnEdge.getConnectableSpatialPoint(),
                                                         curDesc.getConnectionSpatialPoint());
              if(connDist>0)
                // if the connected spatial point does not match the edge's connet_to spatial point
                // shall be tracked in order to update the intersection with the new point
                ruleSession.featElemGeometryChanged(curConnEdgeElem);
              // Remove the edge elements involved in the rule from the intersection as it is no longer needed  
              intersection.removeMember(llParam.getIntersectionMember(curConnEdgeElem));
            }
          }
        }
      }
    }
  }

  private void applyLinePointRules(Intersection<NFEFeatureElement> intersection, RuleSession ruleSession)
  {
    List<NFELinePointRule> lpRules = new ArrayList<NFELinePointRule>(rulesModel.getLinePointRules());
    for(NFELinePointRule curRule : lpRules)
    {
      LinkedList<Long> matchingLineIds = new LinkedList<Long>();
      LinkedList<Long> matchingPointIds = new LinkedList<Long>();
      if(isLPRuleApplicable(curRule, intersection, matchingLineIds, matchingPointIds))
      {
        NFELinePointRuleHandler lpHandler = (NFELinePointRuleHandler)getHandler(curRule);
        NFELinePointRuleHandlerParam lpParam = new NFEBasicLinePointRuleHandlerParam(intersection, curRule,
                                                                                     matchingLineIds, 
                                                                                     matchingPointIds);
        lpHandler.getContext().reset();
        List<NFEConnectionDescriptor<NFEFeatureElement, NFEFeatureElement>> connDescList = lpHandler.getConnectionDescriptors(lpParam);
        if(null != connDescList && !connDescList.isEmpty())
        {
          for(NFEConnectionDescriptor curDesc : connDescList)
          {
            // Unlike the line-line path, a connectable vertex here is never added to its layer
            // first. A stand-alone vertex is passed to connect() as it is.
            NFEFeatureElement connFeatElem = (NFEFeatureElement)curDesc.getConnectableVertex();
            JGeometry oldGeom = connFeatElem.getNetworkElement().getGeometry();
            Map<String, NFEFeatureElement> connReturnValue = model.getManipulator().getConnectionManager().connect(curDesc);
            double disDist = SpatialUtils.getDistance(connFeatElem.getNetworkElement().getGeometry().getJavaPoint(),
                                                      oldGeom.getJavaPoint());
            if(disDist>0)
            {
              ruleSession.featElemGeometryChanged(connFeatElem);
            }
            List<NFEConnectableEdge> connectableEdgeList = curDesc.getConnectableEdges();
            for(NFEConnectableEdge curConnEdge : connectableEdgeList)
            {
              NFEFeatureElement curConnEdgeElem = (NFEFeatureElement)curConnEdge.getEdge();
              NFEFeatureElement genFeatElem = connReturnValue.get(curConnEdgeElem.getKey());
              if(null != genFeatElem)
              {
                // if a new feature is generated in case of a partial disconnection then this 
                // feature should be tracked to be used for the on-going intersection update process
                ruleSession.addGeneratedFeatElem(curConnEdgeElem, genFeatElem);
              }
              double connDist = SpatialUtils.getDistance(curConnEdge.getConnectableSpatialPoint(),
                                                         curDesc.getConnectionSpatialPoint());
              if(connDist>0)
                // if the connected spatial point does not match the edge's connet_to spatial point
                // shall be tracked in order to update the intersection with the new point
                ruleSession.featElemGeometryChanged(curConnEdgeElem);
              // Remove the edge elements involved in the rule from the intersection as it is no longer needed  
              intersection.removeMember(lpParam.getIntersectionMember(curConnEdgeElem));
            }
          }
        }
      }
    }
  }
  
  /**
   * Filters the side-2 (RHS) members before rules are applied. A member is dropped when it cannot
   * connect at its location, is already connected there, or is already connected to any LHS
   * element. Members that survive but whose edge was split by an earlier rule are moved to the
   * generated piece that contains the intersection point.
   */
  private void updateIntersection(Intersection<NFEFeatureElement> intersection, RuleSession ruleSession)
  {
    // member side 1 holds the LHS members, side 2 the RHS members
    Collection<IntersectionMember<NFEFeatureElement>> lhsMembers = intersection.getMembers(JGeometry.GTYPE_POINT);
    Collection<IntersectionMember<NFEFeatureElement>> rhsMembers = intersection.getMembers(JGeometry.GTYPE_CURVE);
    // collect the LHS members elements for the connectivity check of the RHS members
    Collection<NFEFeatureElement> lhsElements = null;
    // lhsElements stays null when there are no LHS members; isConnectedToAny treats null as "not
    // connected".
    if(null != lhsMembers && !lhsMembers.isEmpty()){
      lhsElements = new ArrayList<NFEFeatureElement>(lhsMembers.size());
      for(IntersectionMember<NFEFeatureElement> curLHSMember : lhsMembers)
        lhsElements.add(curLHSMember.getElement());
    }
    // This return comes after the LHS collection step, so an intersection with LHS members but no
    // RHS members is left unchanged.
    if(null == rhsMembers || rhsMembers.isEmpty()) return;
    for(IntersectionMember<NFEFeatureElement> curRHSMember : rhsMembers)
    {
      NFEFeatureElement rhsElement = curRHSMember.getElement();
      IntersectionLocation intLocation = curRHSMember.getIntersectionLocation();
      if(!canConnectAtLocation(rhsElement, intLocation) || isConnectedAtLocation(rhsElement, intLocation) ||
          isConnectedToAny(rhsElement, lhsElements))
        intersection.removeMember(curRHSMember);
      else
      {
        // check if RHS is in the list of features generated by disconnecting the intersection
        // element using the location specified of the generated elements, if such elements
        // are found then use the correct feature element from the list of generated
        // elements by executing a segment search
        Collection<NFEFeatureElement> collGenFeatElem = ruleSession.getGeneratedFeatElems(rhsElement);
        if(null != collGenFeatElem && !collGenFeatElem.isEmpty())
        {
          // do a normal point-segment match on the member, if it matches there is no point
          // to execute segment match
          if(SpatialUtils.getLineSegmentPoint(NFEFeatureUtils.
              calculateFeatureElementGeometry(rhsElement, rhsElement.getNetworkElement().getGeometry()),
              curRHSMember.getIntersectionPoint(), intersection.getTolerance()) == null)
          {
            NFEFeatureElement genFeatElemMatch = findIntersectedFeatElem(collGenFeatElem, curRHSMember.getIntersectionPoint(), 
                                                                         intersection.getTolerance(), ruleSession);
            if(genFeatElemMatch != null)
            {
              curRHSMember.setElement(genFeatElemMatch);
              curRHSMember.setGeometry(NFEFeatureUtils.
                  calculateFeatureElementGeometry(genFeatElemMatch, genFeatElemMatch.getNetworkElement().getGeometry()));
            }
          }
        }
      }
    }
  }
  
  /**
   * Midpoint intersections are connectable only for COMPLEX_LINE classes. All other locations are
   * always accepted.
   */
  private boolean canConnectAtLocation(NFEFeatureElement elem, IntersectionLocation intLocation)
  {
    boolean canConnect = true;
    if(IntersectionLocation.MIDPOINT_INTERSECTIONS.contains(intLocation))
    {
      NFEFeatureClass fc = elem.getFeature().getFeatureClass();
      canConnect = (NFEFeatureShape.COMPLEX_LINE == fc.getShape());
    }
    return canConnect;
  }
  
  /**
   * Only FIRST_POINT and LAST_POINT map to a node. For every other location intNode stays null and
   * the result is false. The element's network element is assumed to be an NFELink, so the cast
   * fails for a node.
   */
  private boolean isConnectedAtLocation(NFEFeatureElement elem, IntersectionLocation intLocation)
  {
    boolean connected = false;
    NFELink link = (NFELink)elem.getNetworkElement();
    NFENode intNode = null;
    switch(intLocation)
    {
      case FIRST_POINT :
        intNode = link.getStartNode();
        break;
      case LAST_POINT :
        intNode = link.getEndNode();
        break;
    }
    if(null != intNode)
      connected = (model.getFeatureElementsCount(intNode)>0);
    return connected;
  }

  /**
   * Stops at the first existing connection. An empty or null target collection yields false.
   */
  private boolean isConnectedToAny(NFEFeatureElement elem, Collection<NFEFeatureElement> trgElements)
  {
    boolean connected = false;
    if(null != trgElements && !trgElements.isEmpty())
      for(Iterator<NFEFeatureElement> itr = trgElements.iterator(); !connected && itr.hasNext(); )
        connected = model.getManipulator().getConnectionManager().connectionExists(elem, itr.next());
    return connected;
  }
  
  private NFEFeatureElement createDefaultConnPoint(long layerId, long clsId, Point2D point)
  {
    NFEFeatureLayer layer = model.getFeatureLayer(layerId);
    NFEFeatureClass fclass = layer.getFeatureClass(clsId);
    NFEFeature feat = model.getManipulator().createPointFeature(fclass, 
        JGeometry.createPoint(new double[]{point.getX(), point.getY()}, 2, 
                            model.getGeometryDescriptor().getSrid()),
                            false, 0.0);
    
    // Takes the first feature element of the new point feature. The point is built in 2D with the
    // model's SRID.
    return (CollectionUtils.pickElement(feat.getFeatureElements(), 0));
  }

  /**
   * Fills the three output collections and returns true when the rule applies. The point members
   * are side 1 and are matched with no attribute condition. A rule with isCreatePoint may apply
   * with no point member at all, in which case pntFeatElemIds stays empty.
   */
  private boolean isLLRuleApplicable(NFELineLineRule rule, Intersection<NFEFeatureElement> intersection, 
                                     Collection<Long> matchingLnIds, Collection<Long> matchingOtherLnIds,
                                     Collection<Long> pntFeatElemIds)
  {
    boolean applicable = false;
    NFELinePointRule lhs = rule.getLeftHandSideLinePointRule();
    NFELinePointRule rhs = rule.getRightHandSideLinePointRule();
    Collection<IntersectionMember<NFEFeatureElement>> pntIntMembers = 
      findIMembers(intersection, JGeometry.GTYPE_POINT, rule.getPointFeatureLayerId(), rule.getPointFeatureClassId(),
                   null);
    if( ((null != pntIntMembers && !pntIntMembers.isEmpty()) || rule.isCreatePoint()) )
    {
      Collection<IntersectionMember<NFEFeatureElement>> lhsLnIntMembers = 
        findIMembers(intersection, JGeometry.GTYPE_CURVE, lhs.getLineFeatureLayerId(), lhs.getLineFeatureClassId(),
                     lhs.getLineAttrCondition());
      Collection<IntersectionMember<NFEFeatureElement>> rhsLnIntMembers = 
        findIMembers(intersection, JGeometry.GTYPE_CURVE, rhs.getLineFeatureLayerId(), rhs.getLineFeatureClassId(),
                     rhs.getLineAttrCondition());
      // Both sides draw from the same side-2 members, so one line may appear in both the LHS and
      // RHS lists when the rule's two parts share a type.
      if( (null == lhsLnIntMembers || lhsLnIntMembers.isEmpty()) || 
          (null == rhsLnIntMembers || rhsLnIntMembers.isEmpty()))
        return applicable;// lines of different sides could not be found
      //find out if one line member can match more than one line from the other side lines
      for(IntersectionMember<NFEFeatureElement> curlhsLn : lhsLnIntMembers)
      {
        boolean canCurLHSLineMatch = false;
        // if the current LHS line, was already matched in a previous match then ignore it
        // to avoid duplicate match
        if(!matchingOtherLnIds.contains(curlhsLn.getId()))
        {
          for(IntersectionMember<NFEFeatureElement> currhsLn : rhsLnIntMembers)
          {
            // The ids are compared with != . getId is cast to Long elsewhere, so if it returns a
            // boxed Long this compares references rather than values.
            if(curlhsLn.getId() != currhsLn.getId() && isMatchingInteraction(curlhsLn, currhsLn, rule.getInteraction()))
            {
              // add the current LHS line as a matching line
              if(!canCurLHSLineMatch){
                matchingLnIds.add(curlhsLn.getId());
                canCurLHSLineMatch = true;
              }
              // add the current RHS line as a matching other line
              if(!matchingOtherLnIds.contains(currhsLn.getId()))
                matchingOtherLnIds.add(currhsLn.getId());
            }
          }
          // if the current LHS line can match one of the RHS lines then it should be removed from the
          // RHS lines to avoid duplicates with other LHS members
          if(canCurLHSLineMatch) rhsLnIntMembers.remove(curlhsLn);
        }
      }
      // if at least one LHS line is found and at least one RHS line is found then the rule 
      // can be applied
      if(!matchingLnIds.isEmpty() && !matchingOtherLnIds.isEmpty()){
        applicable = true;
        if(null != pntIntMembers && !pntIntMembers.isEmpty())
          pntFeatElemIds.addAll(toIdCollection(pntIntMembers));
      }      
    }
    return applicable;
  }
  
  /**
   * A line-point rule applies when at least one point and one line match their parts, including
   * each part's attribute condition. All matching ids are passed on; pairing is left to the
   * handler.
   */
  private boolean isLPRuleApplicable(NFELinePointRule rule, Intersection<NFEFeatureElement> intersection, 
                                     Collection<Long> matchingLnIds,  
                                     Collection<Long> pntFeatElemIds)
  {
    boolean applicable = false;
    Collection<IntersectionMember<NFEFeatureElement>> pntIntMembers = 
            findIMembers(intersection, JGeometry.GTYPE_POINT, rule.getPointFeatureLayerId(), rule.getPointFeatureClassId(),
                         rule.getPointAttrCondition());
    if( null != pntIntMembers && !pntIntMembers.isEmpty() )
    {
      Collection<IntersectionMember<NFEFeatureElement>> lnIntMembers = 
              findIMembers(intersection, JGeometry.GTYPE_CURVE, rule.getLineFeatureLayerId(), rule.getLineFeatureClassId(),
                           rule.getLineAttrCondition());
      if( (null != lnIntMembers) && (!lnIntMembers.isEmpty()) )
      {
        // all lines which satisfy the line part of the rule were found
        // get the equivalent IDs
        matchingLnIds.addAll(toIdCollection(lnIntMembers));
        pntFeatElemIds.addAll(toIdCollection(pntIntMembers));
        applicable = true;
      }
    }   
    
    return applicable;    
  }
  
  /**
   * Returns null when the requested side has no members, and an empty list when members exist but
   * none match. Callers test for both.
   */
  private Collection<IntersectionMember<NFEFeatureElement>> 
    findIMembers(Intersection<NFEFeatureElement> intersection, 
                 int iMbrSide, long layerId, long clsId, String expression)
  {
    Collection<IntersectionMember<NFEFeatureElement>> matchingMembers = null;
    Collection<IntersectionMember<NFEFeatureElement>> members = intersection.getMembers(iMbrSide);
    if(null != members && !members.isEmpty())
    {
      matchingMembers = new LinkedList<IntersectionMember<NFEFeatureElement>>();
      NFEFeatureElement element = null;
      for(IntersectionMember<NFEFeatureElement> curM : members)
      {
        element = curM.getElement();
        if(isMatchingType(element, layerId, clsId, expression))
          matchingMembers.add(curM);
      }
    }
    return matchingMembers;
  }
  
  /**
   * Checks whether the given feature element matches the given feature layer,
   * feature class, and attribute-based expression or not.
   * 
   * @param element the feature element to be checked
   * @param layerId the ID of the layer specified in the rule or -1 otherwise
   * @param classId the ID of the feature class specified in the rule or -1 otherwise 
   * @param expression the attribute-based expression specified in the rule or null
   * 
   * @return a boolean to indicate whether the given element matches or not.
   */
  public boolean isMatchingType(NFEFeatureElement element, 
                                long layerId, long classId, String expression)
  {
    boolean exists = false;
    
    NFEFeatureLayer curLayer = element.getFeatureLayer();
    NFEFeatureClass curClass = element.getFeature().getFeatureClass();
    // -1 acts as a wildcard for the layer or the class. A null expression matches any element of
    // the right type.
    if( (NFEConnectivityRule.ANY_FEATURE_LAYER_ID == layerId || curLayer.getId() == layerId) && (NFEConnectivityRule.ANY_FEATURE_CLASS_ID == classId || curClass.getId() == classId) )
    {
      if(null != expression)
      {
        exists = isMatchingExpression(element.getFeature(), expression);
      }
      else{
       exists = true; 
      }
    }
    return exists;
  }
  
  /**
   * Whether a pair matches can depend on the order of the two members. TOUCH_END_POINT checks only
   * the RHS location. TOUCH_MID_POINT needs a non-midpoint LHS and a midpoint RHS. TOUCH needs at
   * least one member off a midpoint.
   */
  private boolean isMatchingInteraction(IntersectionMember<NFEFeatureElement> lhsMember, 
                                        IntersectionMember<NFEFeatureElement> rhsMember, 
                                        BinaryInteraction interaction)
  {
    boolean matches = false;
    switch (interaction)
    {
      case CROSS :
        matches = IntersectionLocation.MIDPOINT_INTERSECTIONS.contains(lhsMember.getIntersectionLocation())
                  && IntersectionLocation.MIDPOINT_INTERSECTIONS.contains(rhsMember.getIntersectionLocation());
        break;
      case TOUCH_END_POINT :
        matches = ( IntersectionLocation.LAST_POINT == rhsMember.getIntersectionLocation() || 
                    IntersectionLocation.FIRST_POINT == rhsMember.getIntersectionLocation() );
        break;
      case TOUCH_MID_POINT :
        matches = !(IntersectionLocation.MIDPOINT_INTERSECTIONS.contains(lhsMember.getIntersectionLocation()))
                  && IntersectionLocation.MIDPOINT_INTERSECTIONS.contains(rhsMember.getIntersectionLocation());
        break;
      case TOUCH :
        matches = ! ( IntersectionLocation.MIDPOINT_INTERSECTIONS.contains(lhsMember.getIntersectionLocation()) ) 
                  || ! ( IntersectionLocation.MIDPOINT_INTERSECTIONS.contains(rhsMember.getIntersectionLocation()));
        break;
      case ANY : 
        matches = true; 
        break;
    }
    return matches;
  }

  /**
   * A feature whose layer has no attribute descriptors never matches an expression. An invalid
   * expression is logged and treated as a non-match, so evaluation continues. Only a Boolean TRUE
   * result counts as a match.
   */
  private boolean isMatchingExpression(NFEFeature feat, String expr)
  {
    if(null == expressionAnalyzer) 
      throw new IllegalStateException("no expression analyzer has been set");
    boolean matches = false;
    Collection<?> attrDescs = feat.getFeatureLayer().getAttributeDescriptors();
    if(null != attrDescs  && !attrDescs.isEmpty())
    {
      // The analyzer is shared state: the expression is set before each build, so concurrent use
      // of one engine would interfere.
      expressionAnalyzer.setExpression(expr);
      try
      {
        ReturnValue rtrnVal = expressionAnalyzer.build(feat);
        if(null != rtrnVal)
        {
          Object objRtrnVal = rtrnVal.getReturnValue();
          matches = (objRtrnVal instanceof Boolean && ((Boolean)objRtrnVal).booleanValue());
        }
      }
      catch(InvalidExpressionException iee)
      {
        logger.error("Error evaluating rule expression:" + expr);
        logger.error(iee);
      }
    }
    return matches;
  }
  
  
  private String getDefaultAttributeValue(NFEAttributeType attrDataType)
  {
    String val = null;
    switch(attrDataType)
    {
      case INTEGER :
        // INTEGER and NUMBER use values that read as "unset": Long.MIN_VALUE gives
        // "-9223372036854775808" and NaN gives "NaN".
        val = String.valueOf(Long.MIN_VALUE);
        break;
      case NUMBER :
        val = String.valueOf(Double.NaN) ;
        break;
      case VARCHAR2 :
        val = "";
        break;
      case TIMESTAMP :
      // TIMESTAMP and DATE fall through to the SDO_GEOMETRY case on purpose, so all three yield
      // null.
      case DATE :
        // return a date with a null value
      case SDO_GEOMETRY :
        val = null;
        break;
    }
    return val;
  }
  
  /**
   * Retrieves the handler of the given rule, and if the rule does not have a handler defined 
   * on the model then a new handler will be created for it. The handler is determined as follows:
   * 1- If the rule has a handler class defined on the model then it is loaded using handler class
   * loader.
   * 2- If no handler is found on the model then one of the engine's default handlers will identified
   * depending on the type of the rule.
   * 3- A configuration of the handler is then performed and it is then attached to the rule in 
   * the model. 
   */
  public NFERuleHandler getHandler(NFEConnectivityRule rule)
  {
    // Once created, a handler is cached on the rule, so later calls return the same instance and
    // class loading is not repeated.
    NFERuleHandler ruleHandler = rule.getHandler();
    Class<? extends NFERuleHandler> ruleHandlerClass = null;
    if(null == ruleHandler)
    {
      // try to load the rule's handler class using the class loader
      ruleHandlerClass = rule.getHandlerClass();
      if(null == ruleHandlerClass)
      {
        String ruleHandlerClassName = rule.getHandlerClassName();
        //use default handler class
        if(null != ruleHandlerClassName 
               && !ruleHandlerClassName.equals("line.point.rule.class")
                  && !ruleHandlerClassName.equals("line.line.rule.class"))
        {
          try 
          {
            // A failed load only logs the error. ruleHandlerClass then stays null, and the default
            // handler for the rule type is used.
            ruleHandlerClass = (Class<? extends NFERuleHandler>)Class.forName(rule.getHandlerClassName());
          } 
          catch (Exception e) 
          {
            logger.error("Rule Handler class could not be loaded: " + rule.getHandlerClassName());
          } 
        }
      }
      // instantiate a handler if a class was found
      if(null != ruleHandlerClass)
      {
        try
        {
          // If instantiation fails, ruleHandler stays null and the setContext call below throws a
          // NullPointerException.
          ruleHandler = ruleHandlerClass.newInstance();
        }
        catch(Exception e)
        {
          logger.error("Error instantiating handler");
          logger.error(e);
        }
      }
      else{
        // no handler was defined, use one of the default ones
        if(NFEConnectivityRule.ConnectivityRuleType.LINE_POINT == rule.getType())
          ruleHandler = new NFEBasicLinePointRuleHandler();
        else 
          ruleHandler = new NFEBasicLineLineRuleHandler();
      }
      // Each handler gets its own in-memory context bound to this model and rule.
      ruleHandler.setContext(new NFEMemoryRuleHandlerContext(model, rule));
      rule.setHandler(ruleHandler);
    }
    return ruleHandler;
  }
  
  /**
   * Returns null for null input. Callers pass non-empty collections, so addAll never receives
   * null.
   */
  private Collection<Long> toIdCollection(Collection<IntersectionMember<NFEFeatureElement>> members)
  {
    Collection<Long> ids = null;
    if(null != members)
    {
      ids = new ArrayList<Long>(members.size());
      for(IntersectionMember<NFEFeatureElement> curM : members)
        ids.add((Long)curM.getId());
    }
    return ids;
  }
  
  
  /**
   * Depth-first search through generated pieces, including pieces generated from pieces, and
   * returns the first one whose geometry contains the point within tolerance. The recursion ends
   * when an element has no generated entries, which gives null.
   */
  private NFEFeatureElement findIntersectedFeatElem(Collection<NFEFeatureElement> elements, 
                                                    Point2D location, double tolerance,
                                                    RuleSession ruleSession)
  {
    NFEFeatureElement selectedElement = null;
    if(null != elements && !elements.isEmpty())
    {
      for(Iterator<NFEFeatureElement> itr = elements.iterator(); selectedElement == null && itr.hasNext(); )
      {
        NFEFeatureElement curElem = itr.next();
        if(SpatialUtils.getLineSegmentPoint(NFEFeatureUtils.
                                            calculateFeatureElementGeometry(curElem, curElem.getNetworkElement().getGeometry()), 
                                            location, tolerance) != null)
          selectedElement = curElem;
        else{
          // look recursively into the generated features of the current element 
          // until a match is found or the search space is exhausted
          selectedElement = findIntersectedFeatElem(ruleSession.getGeneratedFeatElems(curElem),
                                                    location, tolerance, ruleSession);
        }
      }
    }
    return selectedElement;
  }

  /**
   * Per-run bookkeeping, keyed by feature element key. It records which elements were split
   * (source to generated pieces) and which had their geometry moved.
   */
  private class RuleSession
  {
    Map<String, Collection<NFEFeatureElement>> genFeatElemsMap = null;
    Map<String, Boolean> changedGeomFeatElemsMap = null;
  
    public RuleSession()
    {
      genFeatElemsMap = new HashMap<String, Collection<NFEFeatureElement>>();
      changedGeomFeatElemsMap = new HashMap<String, Boolean>();
    }
    
    public void addGeneratedFeatElem(NFEFeatureElement source, NFEFeatureElement genElem)
    {
      Collection<NFEFeatureElement> genElemsColl = genFeatElemsMap.get(source.getKey());
      if(null == genElemsColl)
      {
        genElemsColl = new LinkedList<NFEFeatureElement>();
        genFeatElemsMap.put(source.getKey(), genElemsColl);
      }
      genElemsColl.add(genElem);
    }
    
    public Collection<NFEFeatureElement> getGeneratedFeatElems(NFEFeatureElement sourceElem)
    {
      return genFeatElemsMap.get(sourceElem.getKey());
    }
    
    public void featElemGeometryChanged(NFEFeatureElement source)
    {
      changedGeomFeatElemsMap.put(source.getKey(), true);
    }
    
    public boolean isFeatElemChanged(NFEFeatureElement source)
    {
      // An element counts as changed if it was moved or if pieces were generated from it.
      return (changedGeomFeatElemsMap.containsKey(source.getKey()) || genFeatElemsMap.containsKey(source.getKey()));
    }  
  } 
  
  /**
   * Marks a successful application of a line-point rule.
   * 
   * @param ruleId the ID of the successfully applied rule
   * @param edges the feature elements representing the created or modified feature elements
   */
  public void linePointConnectionPerformed(long ruleId, Collection<NFEFeatureElement> edges)
  {
    connectionPerformed(ruleId, NFEConnectivityRule.ConnectivityRuleType.LINE_POINT, edges);
  }
  
  /**
   * Marks a successful application of a line-line rule.
   * 
   * @param ruleId the ID of the successfully applied rule
   * @param edges the feature elements representing the created or modified feature elements
   */
  public void lineLineConnectionPerformed(long ruleId, Collection<NFEFeatureElement> edges)
  {
    connectionPerformed(ruleId, NFEConnectivityRule.ConnectivityRuleType.LINE_LINE, edges);
  }
  
  /**
   * Records the applied rule as a new rule instance in the rules model, linked to every given
   * edge. The edges collection must not be null.
   */
  private void connectionPerformed(long ruleId, NFEConnectivityRule.ConnectivityRuleType type,
                                   Collection<NFEFeatureElement> edges)
  {
    // create a rule instance
    // 1- set the rule id
    // 2- set the rule type
    // 3- add the edge to the new instance 
    NFERuleInstance ruInst = model.getModelObjectFactory().createRuleInstance();
    ruInst.setRuleId(ruleId);
    ruInst.setRuleType(type);
    for(NFEFeatureElement curFe : edges)
      ruInst.addFeatureElementRelation(curFe);
    // add the created instance to the model
    rulesModel.addRuleInstance(ruInst);
  }
  
}
