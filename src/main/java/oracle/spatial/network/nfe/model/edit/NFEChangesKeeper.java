/*
 * Keeps the pending edits to network model objects (features, feature elements, nodes, links, rule
 * instances and rule instance relations) in three outer maps of new, modified and deleted items.
 * Each outer map holds one inner map per kind, and each inner map is keyed by the item's key or id
 * as a string. Every public callback funnels into one of three private helpers. Each helper picks
 * the inner map by the object's runtime type and reconciles the event against earlier ones. The
 * getters copy a bucket out as a typed list, and clearChanges empties every bucket and resets the
 * flag that canSave reports.
 */
package oracle.spatial.network.nfe.model.edit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.spatial.network.nfe.model.NFEModelObject;
import oracle.spatial.network.nfe.model.feature.NFEFeature;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.network.NFELink;
import oracle.spatial.network.nfe.model.network.NFENode;
import oracle.spatial.network.nfe.model.rule.NFERuleInstance;
import oracle.spatial.network.nfe.model.rule.NFERuleInstanceRelation;

public class NFEChangesKeeper {

    /**
     * The outer key is one of the class-name constants below. The constructor registers the same
     * six kinds in all three maps, and the helpers call get() with no null check, so a kind left
     * out of the constructor would fail there with NullPointerException.
     */
    private Map<String, Map<String, Object>> newItems = new HashMap<String, Map<String, Object>>();
    private Map<String, Map<String, Object>> modifiedItems = new HashMap<String, Map<String, Object>>();
    private Map<String, Map<String, Object>> deletedItems = new HashMap<String, Map<String, Object>>();

    /**
     * Fully qualified class names serve only as outer map keys; getItemClassKey maps an object to
     * one of them through instanceof tests.
     */
    private static final String FEATURES = NFEFeature.class.getName();
    private static final String FEATURE_ELEMENTS = NFEFeatureElement.class.getName();
    private static final String NODES = NFENode.class.getName();
    private static final String LINKS = NFELink.class.getName();
    private static final String RULE_INSTANCES = NFERuleInstance.class.getName();
    private static final String RULE_INSTANCES_REL = NFERuleInstanceRelation.class.getName();

    /**
     * Set true by a recorded add, modification or deletion, but not when an add only cancels a
     * pending deletion. It stays true even if later events undo every change, until clearChanges
     * resets it.
     */
    private boolean hasChanges = false;

    public NFEChangesKeeper() {
        // init new added items map
        newItems.put(FEATURES, new HashMap<String, Object>());
        newItems.put(FEATURE_ELEMENTS, new HashMap<String, Object>());
        newItems.put(NODES, new HashMap<String, Object>());
        newItems.put(LINKS, new HashMap<String, Object>());
        newItems.put(RULE_INSTANCES, new HashMap<String, Object>());
        newItems.put(RULE_INSTANCES_REL, new HashMap<String, Object>());

        // init modified items map
        modifiedItems.put(FEATURES, new HashMap<String, Object>());
        modifiedItems.put(FEATURE_ELEMENTS, new HashMap<String, Object>());
        modifiedItems.put(NODES, new HashMap<String, Object>());
        modifiedItems.put(LINKS, new HashMap<String, Object>());
        modifiedItems.put(RULE_INSTANCES, new HashMap<String, Object>());
        modifiedItems.put(RULE_INSTANCES_REL, new HashMap<String, Object>());

        // init deleted items map
        deletedItems.put(FEATURES, new HashMap<String, Object>());
        deletedItems.put(FEATURE_ELEMENTS, new HashMap<String, Object>());
        deletedItems.put(NODES, new HashMap<String, Object>());
        deletedItems.put(LINKS, new HashMap<String, Object>());
        deletedItems.put(RULE_INSTANCES, new HashMap<String, Object>());
        deletedItems.put(RULE_INSTANCES_REL, new HashMap<String, Object>());
    }

    public boolean canSave() {
        return hasChanges;
    }

    // feature methods

    public void featureAdded(NFEFeature feature) {
        itemAdded(feature.getKey(), feature);
    }

    public void featureModified(NFEFeature feature) {
        itemModified(feature.getKey(), feature);
    }

    public void featureDeleted(NFEFeature feature) {
        itemDeleted(feature.getKey(), feature);
    }

    // feature element methods

    public void featureElementAdded(NFEFeatureElement element) {
        itemAdded(element.getKey(), element);
    }

    public void featureElementModified(NFEFeatureElement element) {
        itemModified(element.getKey(), element);
    }

    public void featureElementDeleted(NFEFeatureElement element) {
        itemDeleted(element.getKey(), element);
    }

    // Node methods

    public void nodeAdded(NFENode node) {
        // Nodes, links and rule instances are keyed by their numeric id turned into a string, so
        // id 42 becomes "42". Features, elements and relations use getKey instead, so a node id
        // and a feature key never collide because they sit in different inner maps.
        itemAdded(String.valueOf(node.getId()), node);
    }

    public void nodeModified(NFENode node) {
        itemModified(String.valueOf(node.getId()), node);
    }

    public void nodeDeleted(NFENode node) {
        itemDeleted(String.valueOf(node.getId()), node);
    }

    // Link methods

    public void linkAdded(NFELink link) {
        itemAdded(String.valueOf(link.getId()), link);
    }

    public void linkModified(NFELink link) {
        itemModified(String.valueOf(link.getId()), link);
    }

    public void linkDeleted(NFELink link) {
        itemDeleted(String.valueOf(link.getId()), link);
    }

    // Rule instance methods

    public void ruleInstanceAdded(NFERuleInstance ruleInstance) {
        itemAdded(String.valueOf(ruleInstance.getId()), ruleInstance);
    }

    public void ruleInstanceRemoved(NFERuleInstance ruleInstance) {
        itemDeleted(String.valueOf(ruleInstance.getId()), ruleInstance);
    }

    // Rule instance relation methods

    public void ruleInstanceRelAdded(NFERuleInstanceRelation ruleInstanceRel) {
        itemAdded(ruleInstanceRel.getKey(), ruleInstanceRel);
    }

    public void ruleInstanceRelRemoved(NFERuleInstanceRelation ruleInstanceRel) {
        itemDeleted(ruleInstanceRel.getKey(), ruleInstanceRel);
    }

    // Generic method for new items

    @SuppressWarnings("unchecked")
    private void itemAdded(String key, Object item) {
        // Only an NFEModelObject carrying EFLAG_EXISTING counts as already existing, and such an
        // item is never queued as new. Any other object is treated as not existing.
        boolean isEdited = (item instanceof NFEModelObject)?((NFEModelObject)item).containsEditionFlag(NFEModelObject.EFLAG_EXISTING) : false;
        String itemClassKey = getItemClassKey(item);
        // For example, deleting node 7 and then adding node 7 removes the deletion and queues
        // nothing as new, so neither operation reaches the saved change set. hasChanges stays true
        // from the delete.
        if (deletedItems.get(itemClassKey).containsKey(key)) {
            // a pending deletion of the same item is cancelled
            deletedItems.get(itemClassKey).remove(key);
        } else if (!isEdited){
            newItems.get(itemClassKey).put(key, item);
            hasChanges = true;
        }
    }

    @SuppressWarnings("unchecked")
    private void itemModified(String key, Object item) {
        String itemClassKey = getItemClassKey(item);
        // A modification to an item still in newItems is not recorded, because the item will be
        // inserted with its current state anyway. For a repeated modification, the object stored
        // by the first call is kept and later ones are ignored.
        if (!newItems.get(itemClassKey).containsKey(key) && !modifiedItems.get(itemClassKey).containsKey(key)) {
            modifiedItems.get(itemClassKey).put(key, item);
            hasChanges = true;
        }
    }

    @SuppressWarnings("unchecked")
    private void itemDeleted(String key, Object item) {
        String itemClassKey = getItemClassKey(item);
        // Deleting an item that is still only new just drops it, so it is never saved. Otherwise
        // the deletion is queued and any pending modification of the same key is discarded.
        // hasChanges becomes true on both paths.
        if (newItems.get(itemClassKey).containsKey(key)) {
            newItems.get(itemClassKey).remove(key);
        } else {
            deletedItems.get(itemClassKey).put(key, item);
            if (modifiedItems.get(itemClassKey).containsKey(key)) {
                modifiedItems.get(itemClassKey).remove(key);
            }
        }
        hasChanges = true;
    }

    /**
     * Returns null for an object that is none of the six types. The helpers then get null from the
     * outer map and fail with NullPointerException when they dereference it.
     */
    private String getItemClassKey(Object item) {
        String key = null;
        if (item instanceof NFENode) {
            key = NODES;
        } else if (item instanceof NFELink) {
            key = LINKS;
        } else if (item instanceof NFEFeature) {
            key = FEATURES;
        } else if (item instanceof NFEFeatureElement) {
            key = FEATURE_ELEMENTS;
        } else if (item instanceof NFERuleInstance) {
            key = RULE_INSTANCES;
        } else if (item instanceof NFERuleInstanceRelation) {
            key = RULE_INSTANCES_REL;
        }
        return key;
    }

    @SuppressWarnings("unchecked")
    public List<NFEFeature> getNewFeatures() {
        // Each getter returns a fresh list built from one inner map, so later events do not change
        // a list that was already returned.
        return getItemsList(newItems.get(FEATURES), NFEFeature.class);
    }

    @SuppressWarnings("unchecked")
    public List<NFEFeature> getModifiedFeatures() {
        return getItemsList(modifiedItems.get(FEATURES), NFEFeature.class);
    }

    @SuppressWarnings("unchecked")
    public List<NFEFeature> getDeletedFeatures() {
        return getItemsList(deletedItems.get(FEATURES), NFEFeature.class);
    }

    @SuppressWarnings("unchecked")
    public List<NFEFeatureElement> getNewFeatureElements() {
        return getItemsList(newItems.get(FEATURE_ELEMENTS), NFEFeatureElement.class);
    }

    @SuppressWarnings("unchecked")
    public List<NFEFeatureElement> getModifiedFeatureElements() {
        return getItemsList(modifiedItems.get(FEATURE_ELEMENTS), NFEFeatureElement.class);
    }

    @SuppressWarnings("unchecked")
    public List<NFEFeatureElement> getDeletedFeatureElements() {
        return getItemsList(deletedItems.get(FEATURE_ELEMENTS), NFEFeatureElement.class);
    }

    @SuppressWarnings("unchecked")
    public List<NFENode> getNewNodes() {
        return getItemsList(newItems.get(NODES), NFENode.class);
    }

    @SuppressWarnings("unchecked")
    public List<NFENode> getModifiedNodes() {
        return getItemsList(modifiedItems.get(NODES), NFENode.class);
    }

    @SuppressWarnings("unchecked")
    public List<NFENode> getDeletedNodes() {
        return getItemsList(deletedItems.get(NODES), NFENode.class);
    }

    @SuppressWarnings("unchecked")
    public List<NFELink> getNewLinks() {
        return getItemsList(newItems.get(LINKS), NFELink.class);
    }

    @SuppressWarnings("unchecked")
    public List<NFELink> getModifiedLinks() {
        return getItemsList(modifiedItems.get(LINKS), NFELink.class);
    }

    @SuppressWarnings("unchecked")
    public List<NFELink> getDeletedLinks() {
        return getItemsList(deletedItems.get(LINKS), NFELink.class);
    }

    /**
     * Rule instances and their relations have no modification callback or getter, so only their
     * additions and deletions are tracked.
     */
    @SuppressWarnings("unchecked")
    public List<NFERuleInstance> getNewRuleInstances() {
        return getItemsList(newItems.get(RULE_INSTANCES), NFERuleInstance.class);
    }

    @SuppressWarnings("unchecked")
    public List<NFERuleInstance> getDeletedRuleInstances() {
        return getItemsList(deletedItems.get(RULE_INSTANCES), NFERuleInstance.class);
    }

    @SuppressWarnings("unchecked")
    public List<NFERuleInstanceRelation> getNewRuleInstanceRelations() {
        return getItemsList(newItems.get(RULE_INSTANCES_REL), NFERuleInstanceRelation.class);
    }
    
    @SuppressWarnings("unchecked")
    public List<NFERuleInstanceRelation> getDeletedRuleInstanceRelations() {
        return getItemsList(deletedItems.get(RULE_INSTANCES_REL), NFERuleInstanceRelation.class);
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> getItemsList(Map<String, Object> items, Class<T> type) {
        // The raw List lets the generic cast results be added without further casts. type.cast
        // throws ClassCastException if a stored value is not of the requested type. Element order
        // follows HashMap iteration, not the order the events arrived in.
        List result = new ArrayList<T>();
        for (Map.Entry<String, Object> entry: items.entrySet()) result.add(type.cast(entry.getValue()));
        return result;
    }

    /**
     * The inner maps are emptied rather than replaced, so all six kinds stay registered and later
     * events keep working after a clear.
     */
    public void clearChanges() {
        // clear all collections (by calling clear all contained collections)
        clear(newItems);
        clear(modifiedItems);
        clear(deletedItems);

        hasChanges = false;
    }

    /**
     * This must name the same six constants as the constructor, or a kind would either survive a
     * clear or trigger a NullPointerException here.
     */
    private void clear(Map<String, Map<String, Object>> map) {
        map.get(FEATURES).clear();
        map.get(FEATURE_ELEMENTS).clear();
        map.get(NODES).clear();
        map.get(LINKS).clear();
        map.get(RULE_INSTANCES).clear();
        map.get(RULE_INSTANCES_REL).clear();
    }

}
