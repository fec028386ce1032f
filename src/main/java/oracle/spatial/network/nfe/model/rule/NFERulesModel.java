package oracle.spatial.network.nfe.model.rule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import oracle.spatial.network.lod.FeatureElement;
import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.event.NFEBasicEventDispatcher;
import oracle.spatial.network.nfe.model.event.NFEEventDispatchException;
import oracle.spatial.network.nfe.model.event.NFEEventDispatcher;
import oracle.spatial.network.nfe.model.event.NFEEventSupport;
import oracle.spatial.network.nfe.model.event.NFEModelEvent;
import oracle.spatial.network.nfe.model.event.NFEModelListener;
import oracle.spatial.network.nfe.model.event.NFEModelObjectEvent;
import oracle.spatial.network.nfe.model.event.NFEModelObjectPropertyChangedEvent;
import oracle.spatial.network.nfe.model.event.NFEModelObjectsEvent;
import oracle.spatial.network.nfe.model.feature.NFEFeature;
import oracle.spatial.network.nfe.model.feature.NFEFeatureClass;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.network.NFELink;
import oracle.spatial.network.nfe.model.network.NFENode;
import oracle.spatial.network.nfe.util.CollectionUtils;
import oracle.spatial.util.Logger;

/**
 * The central class for NFE "rules engine".
 */
public class NFERulesModel implements NFEModelListener {

  private final static Logger logger = 
    Logger.getLogger(NFERulesModel.class.getName());

  private NFEModel model = null;

  private NFEEventSupport<NFEModelListener> eventSupport = null;

  private NFEEventDispatcher<NFEModelListener> eventDispatcher = null;

  private LinkedHashMap<Long, NFELinePointRule> lpRules = null;
 
  private Map<Long, NFELineLineRule> llRules = null;

  // Map of cardinality rules definitions for all feature classes
  private Map<String, NFECardinalityRule> cardRules = null;

  // Rule instances keyed by their identifiers.
  private Map<Long, NFERuleInstance> ruleInstances = null;

  // Mapping between feature element and rule instances it is related to. 
  private Map<String, Collection<Long>> featElemRuleInstances = null;

  public NFERulesModel(NFEModel model) {
    this.model = model;
    this.eventSupport = new NFEEventSupport<NFEModelListener>();
    this.eventDispatcher = new NFEBasicEventDispatcher<NFEModelListener>();
    // One LinkedHashMap keeps all line-point rules so that collections of
    // rules are produced in a deterministic order.
    this.lpRules = new LinkedHashMap<Long, NFELinePointRule>();
    this.llRules = new LinkedHashMap<Long, NFELineLineRule>();
    this.cardRules = new HashMap<String, NFECardinalityRule>();
    this.ruleInstances = new Hashtable<Long, NFERuleInstance>();
    this.featElemRuleInstances = new Hashtable<String, Collection<Long>>();
  }

  public NFEModel getModel() {
    return model;
  }

  /**
   * Adds connectivity rules identified by given collection to the set of
   * rules enforced to connectivity rule model. Consumers are supposed to
   * ensure adding rules which are not exact duplicates of existing rules.
   * @param rules - collection of connectivity rules to be added to the set.
   */
  public void addConnectivityRules(
    Collection<? extends NFEConnectivityRule> rules) {

    if (rules == null) {
      throw new IllegalArgumentException("null rule collection");
    }
    for (NFEConnectivityRule rule : rules) {
      // Every rule that is not LINE_POINT is cast to NFELineLineRule, so another type would throw
      // ClassCastException.
      if (NFEConnectivityRule.ConnectivityRuleType.LINE_POINT == 
          rule.getType()) {
        addLinePointRule((NFELinePointRule) rule);
      }
      else {
        addLineLineRule((NFELineLineRule) rule);
      }
    }
  }

  /*
   * Adds specified line-point rule to the set of enforced rules.
   * @param rule - line-point rule to be added to the set.
   */
  public void addLinePointRule(NFELinePointRule rule) {

    if (rule == null) {
      throw new IllegalArgumentException("null line point rule");
    }
    // Rules are keyed by id, so adding a rule with an existing id replaces the stored one while
    // keeping its original insertion position.
    this.lpRules.put(rule.getId(), rule);
  }

  /*
   * Removes specified line-point rule from the set of enforced rules.
   * @param rule - line-point rule to be removed from the set.
   * @return true if rule was removed physically, false otherwise meaning that
   * given rule did not exist in the set.
   */
  public boolean removeLinePointRule(NFELinePointRule rule) {

    if (rule == null) {
      throw new IllegalArgumentException("null line point rule");
    }
    return this.lpRules.remove(rule.getId()) != null;
  }

  /*
   * Returns collection of line-point rules containing in the rules set.
   * @return collection holding line-point rules. 
   */
  public Collection<NFELinePointRule> getLinePointRules() {
    // The view is read-only but live, so later adds and removals show through it.
    return Collections.unmodifiableCollection(lpRules.values());
  }

  public void addLineLineRule(NFELineLineRule rule) {

    if (rule == null) {
      throw new IllegalArgumentException("null line line rule");
    }
    this.llRules.put(rule.getId(), rule);
  }

  public Collection<NFELineLineRule> getLineLineRules() {
    return Collections.unmodifiableCollection(llRules.values());
  }

  public boolean removeLineLineRule(NFELineLineRule rule) {

    if (rule == null) {
      throw new IllegalArgumentException("null line line rule");
    }
    return this.llRules.remove(rule.getId()) != null;
  }

  public void addCardinalityRules(
    Collection<NFECardinalityRule> cardinalityRules) {

    // A null collection throws NullPointerException here rather than IllegalArgumentException.
    for (NFECardinalityRule cardinalityRule : cardinalityRules) {
      this.addCardinalityRule(cardinalityRule);
    }
  }

  public void addCardinalityRule(NFECardinalityRule cardinalityRule) {

    // Cardinality rules are keyed by layer id and class id joined with an underscore, for example
    // layer 3 and class 12 give "3_12"; a second rule for the same pair replaces the first.
    final String key = 
      getCardRuleKey(cardinalityRule.getFeatureLayerId(),
                     cardinalityRule.getFeatureClassId());
    this.cardRules.put(key, cardinalityRule);
  }  

  public Collection<NFECardinalityRule> getCardinalityRules() {
    // This collection is the live map view and is not wrapped as read-only.
    return this.cardRules.values();
  }

  public NFECardinalityRule getCardinalityRule(NFEFeatureClass featureClass) {

    final String key = getCardRuleKey(featureClass.getFeatureLayer().getId(),
                                      featureClass.getId());
    return this.cardRules.get(key);
  }

  public boolean removeCardinalityRule(NFECardinalityRule cardinalityRule) {

    final String key = 
      getCardRuleKey(cardinalityRule.getFeatureLayerId(),
                     cardinalityRule.getFeatureClassId());

    return this.cardRules.remove(key) != null;
  }

  private String getCardRuleKey(long fLayerId, long fClassId) {

    StringBuilder sb = new StringBuilder();
    sb.append(fLayerId);
    sb.append('_');
    sb.append(fClassId);
    return sb.toString();
  }
  
  /*
   * Adds specified instance of connectivity rule to rules model, including
   * internal indexes maintained by model aimed to speed up quering of
   * rule instances.
   * @param ruleInstance - connectivity rule instance to be added.
   * @return true if instance was added to the model, otherwise false meaning
   * it has been already added to the model.
   */
  public boolean addRuleInstance(NFERuleInstance ruleInstance) {

    boolean notify = false;
    // Ensuring rule instance is not already added to model.
    if (!ruleInstances.containsKey(ruleInstance.getId())) {
      ruleInstances.put(ruleInstance.getId(), ruleInstance);
      ruleInstance.setRulesModel(this);
      notify = true;
      // The add event fires before the feature element index is filled, so listeners reacting to
      // it cannot yet find this instance through getRuleInstances.
      this.notifyModelObjectAdded(ruleInstance);

      Collection<NFEFeatureElement> fEls = 
        ruleInstance.getRelatedFeatureElements();

      if (fEls != null && !fEls.isEmpty()) {
        Collection<Long> ruleInstIds = null;
        for (NFEFeatureElement fEl : fEls) {
          ruleInstIds = featElemRuleInstances.get(fEl.getKey());
          if (ruleInstIds == null) {
            // A HashSet stops one element from listing the same rule instance id twice.
            ruleInstIds = new HashSet<Long>();
            featElemRuleInstances.put(fEl.getKey(), ruleInstIds);
          }
          ruleInstIds.add(ruleInstance.getId());
        }
      }
    }
    return notify;
  }

  /*
   * Removes connectivity rule instance with specified id from the model with
   * all indexes maintained to store relations to underlying feature layer
   * feature elements. 
   * @param ruleInstanceId - identifier of rule instance to be removed from
   * model and corresponding indexes.
   * @return rule instance removed or null if it was not found in the model. 
   */
  public NFERuleInstance removeRuleInstance(long ruleInstanceId) {

    NFERuleInstance ri = this.ruleInstances.get(ruleInstanceId);
    if (ri != null) {

      // Removing rule instance from indexes maintained for managed feature
      // elements used by it. 
      Collection<NFEFeatureElement> fEls = ri.getRelatedFeatureElements();
      Collection<Long> riIds = null;

      if (fEls != null && !fEls.isEmpty()) {
        for (NFEFeatureElement fEl : fEls) {
          riIds = this.featElemRuleInstances.get(fEl.getKey());
          // The id is taken from the index before removeFeatureElementRelation runs, since that
          // call may notify back into notifyModelObjectRemoved for the same element.
          if (riIds != null) {
            riIds.remove(ruleInstanceId);
          }
          ri.removeFeatureElementRelation(fEl);
        }
      }
      // Removing rule instance from the model.
      ruleInstances.remove(ruleInstanceId);
      this.notifyModelObjectRemoved(ri);
    }
    return ri;
  }

  /*
   * Returns connectivity rule instance identified by specified id.
   * @param ruleInstanceId - identifier of connectivity rule instance.
   * @return connectivity rule instance if been found or null otherwise.
   */
  public NFERuleInstance getRuleInstance(long ruleInstanceId) {
    return ruleInstances.get(ruleInstanceId);
  }

  /*
   * Returns collection of connectivity rule instances related feature element
   * regardless of rule instance type.
   * @param feature element rule instances of which will be returned.
   * @return collection of rule instances related to the given feature element.
   */
  public Collection<NFERuleInstance> getRuleInstances(
    NFEFeatureElement feature) {
    return getRuleInstances(feature, null);
  }

  /*
   * Returns collection of rule instances which are related to the given
   * feature element and having specified type.
   * @param fEl - feature element rule instances related to which will be
   * returned. 
   * @param riType - type of connectivity rule instances to be returned.
   * @return collection of rule instances of specified type which have the
   * given feature element as their related. Nullable.
   */
  public Collection<NFERuleInstance> getRuleInstances(NFEFeatureElement fEl,
      NFEConnectivityRule.ConnectivityRuleType riType) {

    // Returns null, not an empty collection, when the element has no indexed instances; ids whose
    // instance has since been removed are skipped.
    Collection<Long> riIds = featElemRuleInstances.get(fEl.getKey());
    Collection<NFERuleInstance> ris = null;

    if (riIds != null && !riIds.isEmpty()) {
      ris = new ArrayList<NFERuleInstance>(riIds.size());
      // A null riType accepts every rule type.
      for (long riId : riIds) {
        NFERuleInstance ri = ruleInstances.get(riId);
        if (ri != null && (riType == null || riType == ri.getRuleType())) {
          ris.add(ri);
        }
      }
    }
    return ris;
  }

  public void addModelListener(NFEModelListener listener) {
    eventSupport.addListener(listener);
  }

  public void removeModelListener(NFEModelListener listener) {
    eventSupport.removeListener(listener);
  }

  protected void notifyModelObjectAdded(Object modelObject) {

    // Relation objects coming to the model get indexed here.

    if (modelObject instanceof NFERuleInstanceRelation) {      
      NFERuleInstanceRelation ruleInstanceRelation = 
        (NFERuleInstanceRelation) modelObject;
      NFEFeatureElement fe = ruleInstanceRelation.getFeatureElement();
      Collection<Long> ris = this.featElemRuleInstances.get(fe.getKey());
      if (ris == null) {
        ris = new LinkedList<Long>();
        this.featElemRuleInstances.put(fe.getKey(), ris);
      }
      // A LinkedList keeps duplicates, so adding the same relation twice lists the rule instance
      // id twice for that key.
      ris.add(ruleInstanceRelation.getRuleInstance().getId());
    }
    // Events are fired only while a dispatcher is set; setEventDispatcher(null) silences them but
    // indexing still happens.
    if (eventDispatcher != null) {
      this.fireModelEvent(
        new NFEModelObjectEvent(this, modelObject), "modelObjectAdded");
    }
  }

  protected void notifyModelObjectRemoved(Object modelObject) {

    if (eventDispatcher != null) {
      this.fireModelEvent(
        new NFEModelObjectEvent(this, modelObject), "modelObjectRemoved");
    }
    // The removal event goes out before the index is updated, so listeners still find the
    // relation's feature element indexed under this rule instance.
    if (modelObject instanceof NFERuleInstanceRelation) {      
      NFERuleInstanceRelation ruleInstanceRelation = 
        (NFERuleInstanceRelation) modelObject;
      NFERuleInstance ri = ruleInstanceRelation.getRuleInstance();
      NFEFeatureElement fe = ruleInstanceRelation.getFeatureElement();
      Collection<Long> ris = this.featElemRuleInstances.get(fe.getKey());
      if (ris != null) {
        ris.remove(ri.getId());
      }
      // Dropping one relation can leave the instance below the shape its rule type needs; such an
      // instance is removed from the model entirely.
      if (!this.isValidRuleInstance(ri)) {
        this.removeRuleInstance(ri.getId());
      }
    }
  }

  private boolean isValidRuleInstance(NFERuleInstance ri) {

    boolean isValid = false;
    Collection<NFEFeatureElement> fes = ri.getRelatedFeatureElements();

    boolean isLP = 
      (NFEConnectivityRule.ConnectivityRuleType.LINE_POINT == ri.getRuleType());

    boolean hasPoint = false;
    boolean hasLine = false;
    long lineFeatId = Long.MIN_VALUE;
    boolean twoLines = false;
    Iterator<NFEFeatureElement> it = fes.iterator();

    // The scan stops as soon as the instance qualifies: line-point needs one point and one line,
    // line-line needs a point plus lines of two distinct features. An empty element collection
    // yields false.
    while (!isValid && it.hasNext()) {
      NFEFeatureElement fe = it.next();
      if (FeatureElement.FeatureElementType.LINE == fe.getType()) {
        if (hasLine) {
          // A second line element only counts when it belongs to a different feature than the
          // first; two line elements of one feature leave twoLines false. Each later line
          // overwrites twoLines, so a same-feature line after a different one resets it, though
          // the loop stops once isValid turns true.
          twoLines = (fe.getFeature().getId() != lineFeatId);
        }
        else {
          hasLine = true;
          lineFeatId = fe.getFeature().getId();
        }
      }
      else {
        hasPoint = true;
      }
      if (isLP) {
        isValid = (hasPoint && hasLine);
      }
      else {
        isValid = (hasPoint && hasLine && twoLines);
      }
    }

    return isValid;
  }

  private void fireModelEvent(NFEModelEvent nfeModelEvent, String methodName) {

    try {
      getEventDispatcher().dispatch(
        nfeModelEvent, eventSupport.getListeners(), methodName);
    } 
    catch (NFEEventDispatchException e) {
      // Dispatch failures are rethrown unchecked, so an add or remove call can fail after the
      // model has already changed.
      throw new RuntimeException(e);
    }
  }

  public void setEventDispatcher(
    NFEEventDispatcher<NFEModelListener> eventDispatcher) {
    this.eventDispatcher = eventDispatcher;
  }

  public NFEEventDispatcher<NFEModelListener> getEventDispatcher() {
    return eventDispatcher;
  }

  public void modelObjectAdded(NFEModelObjectEvent event) {
  }

  public void modelObjectsAdded(NFEModelObjectsEvent event) {
  }

  public void modelObjectRemoved(NFEModelObjectEvent event) {
    Object mObj = event.getModelObject();
    // Removing a feature clears the relations of each of its feature elements.
    if (mObj instanceof NFEFeature) {
      NFEFeature feature = (NFEFeature) mObj;
      this.removeFeatureRelations(feature);
    }
    else if (mObj instanceof NFEFeatureElement) {
      NFEFeatureElement featureElement = (NFEFeatureElement) mObj;
      this.removeFeatureElementRelations(featureElement);
    }
  }

  public void modelObjectsRemoved(NFEModelObjectsEvent event) {

    Class mObjsCls = event.getModelObjectsClass();
    if (NFEFeature.class.isAssignableFrom(mObjsCls)) {
      @SuppressWarnings("unchecked")
      Collection<NFEFeature> features = 
        (Collection<NFEFeature>) (Collection) event.getModelObjects();
      for (NFEFeature feature : features) {
        this.removeFeatureRelations(feature);
      }
    }
    else if (NFEFeatureElement.class.isAssignableFrom(mObjsCls)) {
      @SuppressWarnings("unchecked")
      Collection<NFEFeatureElement> fEls =  
        (Collection<NFEFeatureElement>) (Collection) event.getModelObjects();
      for (NFEFeatureElement fEl : fEls) {
        this.removeFeatureElementRelations(fEl);
      }
    }
  }

  public void modelObjectPropertyChanged(
    NFEModelObjectPropertyChangedEvent event) {

    Object mObj = event.getModelObject();

    if (mObj instanceof NFELink) {
      // Property names are compared by reference, so only the interned literals "START_NODE" and
      // "END_NODE" match; equal strings built at run time are ignored.
      if ("START_NODE" == event.getPropertyName() || 
          "END_NODE" == event.getPropertyName()) {
        NFELink lnk = (NFELink) mObj;
        // The previous value is the node the link was attached to before the change, so relations
        // shared by that node and the link are the ones cut.
        NFENode node = (NFENode) event.getPreviousValue();

        Collection<NFEFeatureElement> linkFels =  
          model.getFeatureElementsOnNetworkElement(lnk);
        Collection<NFEFeatureElement> nodeFels =  
          model.getFeatureElementsOnNetworkElement(node);

        if (linkFels != null && !linkFels.isEmpty() && 
            nodeFels != null && !nodeFels.isEmpty()) {

          // Only the first feature element on the link and on the old node are considered; other
          // elements on either network element are not examined.
          NFEFeatureElement linkFel = 
            CollectionUtils.pickElement(linkFels, 0);
          NFEFeatureElement nodeFel = 
            CollectionUtils.pickElement(nodeFels, 0);
          Collection<Long> linkIds = 
            this.featElemRuleInstances.get(linkFel.getKey());
          Collection<Long> nodeIds = 
            this.featElemRuleInstances.get(nodeFel.getKey());

          NFERuleInstance llInst = null;
          NFERuleInstance lpInst = null;
          if (linkIds != null && nodeIds != null) {
            // Any id present in both indexes marks an instance tying the link to the node; if
            // several of one type match, only the last one found is acted on.
            for (long linkId : linkIds) {
              for (long nodeId : nodeIds) {
                if (linkId == nodeId) {
                  NFERuleInstance curInst = this.getRuleInstance(linkId);
                  if (NFEConnectivityRule.ConnectivityRuleType.LINE_LINE == 
                        curInst.getRuleType()) {
                    llInst = curInst;
                  }
                  else {
                    lpInst = curInst;
                  }
                }
              }
            }
            
            if (llInst != null) {
              // Only the link's relation is removed; the node's relation stays with the instance.
              llInst.removeFeatureElementRelation(linkFel);
            }
            if (lpInst != null) {
              lpInst.removeFeatureElementRelation(linkFel);
            }
          }
        }
      }
    }
  }

  public void transferRuleInstances(
    NFEFeatureElement sourceFEl, NFEFeatureElement targetFEl) {

    // The source key is removed from the index before relations move, so every id found is handled
    // once.
    Collection<Long> riIds = this.featElemRuleInstances.remove(
      sourceFEl.getKey());
    if (riIds != null) {
      for (long riId : riIds) {
        NFERuleInstance ri = this.getRuleInstance(riId);
        // The target relation is added before the source one is removed, so the instance never
        // drops to zero relations midway.
        ri.addFeatureElementRelation(targetFEl);
        ri.removeFeatureElementRelation(sourceFEl);
      }
    }
  }

  // Removes all involvement of given feature or its feature elements in
  // underlying rule instances. If rule turned out to have less relations
  // than expected, it is removed from the model.
  private void removeFeatureRelations(NFEFeature feature) {

    Collection<NFEFeatureElement> fels = feature.getFeatureElements();
    if (fels != null && !fels.isEmpty()) {
      for (NFEFeatureElement fel : fels) {
        this.removeFeatureElementRelations(fel);
      }
    }
  }

  // Removes all involvement of given feature element in underlying rule
  // instances. If rule turned out to have less relations than expected, it
  // is removed from the model.
  private void removeFeatureElementRelations(NFEFeatureElement fel) {

    // The key is removed up front so that relation removals triggered below cannot change the
    // collection being iterated.
    Collection<Long> riIds = this.featElemRuleInstances.remove(fel.getKey());
    if (riIds != null && !riIds.isEmpty()) {
      for (long riId : riIds) {
        NFERuleInstance ri = this.getRuleInstance(riId);
        if (ri != null) {
          ri.removeFeatureElementRelation(fel);
          // Instances are removed here only when no relations remain, unlike the shape check
          // applied in notifyModelObjectRemoved.
          if (ri.getRelationsCount() == 0) {
            this.removeRuleInstance(riId);
          }
        }
      }
    }
  }
}
