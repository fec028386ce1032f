/*
 * Ties one applied rule (an instance id, the id of the rule it comes from and that rule's type) to
 * the feature elements it concerns. Each element is kept as a relation object in a map whose key
 * joins the instance id, the rule type and the element key. setId rebuilds every key so that later
 * lookups still match. When a rules model is attached, adding or removing a relation notifies it.
 * Relations added before the model is set produce no notice.
 */
package oracle.spatial.network.nfe.model.rule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import oracle.spatial.network.nfe.model.NFEBasicModelObject;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.rule.NFEConnectivityRule.ConnectivityRuleType;

public class NFERuleInstance extends NFEBasicModelObject 
{
    private long id = 0;
    private long ruleId = 0;
    private ConnectivityRuleType ruleType = null;
    /**
     * Maps a relation key to its relation, so the same feature element is stored once per instance
     * id and rule type.
     */
    private Map<String, NFERuleInstanceRelation> relations = null;
    private NFERulesModel rulesModel = null;

    /**
     * The three parts are joined with no separator: id 12, LINE_POINT and element key "5" give
     * "12LINE_POINT5". The element must be non-null, because its key is read.
     */
    private static String getRelationKey(NFERuleInstance instance, NFEFeatureElement featElem)
    {
        return instance.getId() + "" + instance.getRuleType() + "" + featElem.getKey();
    }

    public NFERuleInstance()
    {
        this.relations = new HashMap<String, NFERuleInstanceRelation>(3);
    }

    public NFERulesModel getRulesModel()
    {
        return rulesModel;
    }

    public void setRulesModel(NFERulesModel rulesModel)
    {
        this.rulesModel = rulesModel;
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
        // Takes a copy of the relations before clearing the map, then re-inserts each one under a
        // key built from the new id. If two relations end up with the same new key, the later one
        // replaces the earlier.
        Collection<NFERuleInstanceRelation> current = new ArrayList<NFERuleInstanceRelation>(relations.values());
        relations.clear();
        for (NFERuleInstanceRelation relation : current)
        {
            relations.put(getRelationKey(this, relation.getFeatureElement()), relation);
        }
    }

    public long getRuleId()
    {
        return ruleId;
    }

    public void setRuleId(long ruleId)
    {
        this.ruleId = ruleId;
    }

    public ConnectivityRuleType getRuleType()
    {
        return ruleType;
    }

    public void setRuleType(ConnectivityRuleType ruleType)
    {
        this.ruleType = ruleType;
    }

    public boolean addRelation(NFERuleInstanceRelation relation)
    {
        boolean added = false;
        if (relation == null)
        {
            throw new IllegalArgumentException("null rule instance relation");
        }
        // A relation that was built for another instance is rejected. Whether two instances count
        // as the same depends on the equals method inherited from NFEBasicModelObject.
        if ((relation.getRuleInstance() != null) && (!this.equals(relation.getRuleInstance())))
        {
            throw new IllegalArgumentException("the rule instance relation corresponds to another rule instance");
        }
        if (relation.getFeatureElement() == null)
        {
            throw new IllegalArgumentException("null rule instance relation feature element");
        }
        String relationKey = getRelationKey(this, relation.getFeatureElement());
        // A relation whose key is already present is ignored, and the method returns false without
        // notifying the model.
        if (!relations.containsKey(relationKey))
        {
            this.relations.put(relationKey, relation);
            added = true;
            // The model is told only about relations that were actually added.
            if (rulesModel != null)
            {
                this.rulesModel.notifyModelObjectAdded(relation);
            }
        }
        return added;
    }

    public boolean addFeatureElementRelation(NFEFeatureElement featElem)
    {
        return addRelation(new NFERuleInstanceRelation(this, featElem));
    }

    public boolean removeFeatureElementRelation(NFEFeatureElement featElem)
    {
        boolean removed = false;
        // The key is built from the current instance id. Stored relations are rekeyed by setId,
        // so lookups here and in isRelatedToFeatureElement still find them.
        String relationKey = getRelationKey(this, featElem);
        NFERuleInstanceRelation r = relations.remove(relationKey);
        removed = r != null;
        if (removed && rulesModel != null)
        {
            rulesModel.notifyModelObjectRemoved(r);
        }
        return removed;
    }

    public Collection<NFEFeatureElement> getRelatedFeatureElements()
    {
        // Returns a new list of elements taken from the current relations, so later changes to the
        // map do not show up in it.
        Collection<NFEFeatureElement> collection = new ArrayList<NFEFeatureElement>(relations.size());
        for (NFERuleInstanceRelation relation : relations.values())
        {
            collection.add(relation.getFeatureElement());
        }
        return collection;
    }

    public boolean isRelatedToFeatureElement(NFEFeatureElement elem)
    {
        String relationKey = getRelationKey(this, elem);
        return relations.containsKey(relationKey);
    }

    /**
     * Returns the map's live values view. It reflects later adds and removes, and removing from it
     * removes from the map without notifying the rules model.
     */
    public Collection<NFERuleInstanceRelation> getRelations()
    {
        return relations.values();
    }

    public int getRelationsCount()
    {
        return relations.size();
    }
}
