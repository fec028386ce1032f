/*
 * Describes a connectivity rule between two lines, built from an optional line-point rule for each
 * side plus a spatial interaction and a flag for creating a point. The two side rules must agree
 * on point layer id, point class id and point attribute condition. Each side setter checks the
 * incoming rule against the side already stored, so a mismatch throws before anything is changed.
 * Default attribute values for a created point are kept in a lazily built map and exposed only as
 * a read-only view. createCopy rebuilds the rule through these same setters, copying both side
 * rules in depth.
 */
package oracle.spatial.network.nfe.model.rule;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import oracle.spatial.network.nfe.model.spatial.interaction.BinaryInteraction;

public class NFELineLineRule extends NFEConnectivityRule
{
    /**
     * Either side may stay null. Point layer and class lookups fall back to the other side.
     */
    private NFELinePointRule llpr = null;
    private NFELinePointRule rlpr = null;
    private BinaryInteraction interaction = null;
    private boolean createPoint = false;
    /**
     * Stays null until the first value is added. The getter and the remove method both handle that
     * case.
     */
    private Map<String, Object> defPointInitVals = null;

    public NFELineLineRule(long id)
    {
        super(id);
    }

    public ConnectivityRuleType getType()
    {
        return ConnectivityRuleType.LINE_LINE;
    }

    public BinaryInteraction getInteraction()
    {
        return interaction;
    }

    public void setInteraction(BinaryInteraction interaction)
    {
        this.interaction = interaction;
    }

    public boolean isCreatePoint()
    {
        return createPoint;
    }

    public void setCreatePoint(boolean createPoint)
    {
        this.createPoint = createPoint;
    }

    public NFELinePointRule getLeftHandSideLinePointRule()
    {
        return llpr;
    }

    public void setLeftHandSideLinePointRule(NFELinePointRule llpr)
    {
        // The new left side is checked against the right side already set, if any.
        validate(llpr, rlpr);
        this.llpr = llpr;
    }

    public NFELinePointRule getRightHandSideLinePointRule()
    {
        return rlpr;
    }

    public void setRightHandSideLinePointRule(NFELinePointRule rlpr)
    {
        // The field still holds the left side here, so the incoming right side is checked against
        // it before it is stored.
        validate(llpr, rlpr);
        this.rlpr = rlpr;
    }

    public long getPointFeatureLayerId()
    {
        // Takes the left side if it is set, otherwise the right. Because validate keeps both sides
        // equal on this id, the choice does not change the result when both are set. At least one
        // side must be set, or this call dereferences null.
        return (llpr != null ? llpr : rlpr).getPointFeatureLayerId();
    }

    public long getPointFeatureClassId()
    {
        return (llpr != null ? llpr : rlpr).getPointFeatureClassId();
    }

    /**
     * Passes when either rule is null. Otherwise it throws IllegalArgumentException on the first
     * mismatch, checking layer id, then class id, then attribute condition.
     */
    private void validate(NFELinePointRule first, NFELinePointRule second)
    {
        if (first != null && second != null)
        {
            if (first.getPointFeatureLayerId() != second.getPointFeatureLayerId())
            {
                throw new IllegalArgumentException("Both Line-Point Rules in a Line-Line Rule must containg the same point feature layer id");
            }
            if (first.getPointFeatureClassId() != second.getPointFeatureClassId())
            {
                throw new IllegalArgumentException("Both Line-Point Rules in a Line-Line Rule must containg the same point feature class id");
            }
            // The three branches treat two null conditions as equal and compare non-null ones with
            // String.equals. A null condition against a non-null one is a mismatch.
            if (first.getPointAttrCondition() == null && second.getPointAttrCondition() != null)
            {
                throw new IllegalArgumentException("Both Line-Point Rules in a Line-Line Rule must have the same point attribute condition");
            }
            else if (first.getPointAttrCondition() != null && second.getPointAttrCondition() == null)
            {
                throw new IllegalArgumentException("Both Line-Point Rules in a Line-Line Rule must have the same point attribute condition");
            }
            else if (first.getPointAttrCondition() != null && second.getPointAttrCondition() != null && !first.getPointAttrCondition().equals(second.getPointAttrCondition()))
            {
                throw new IllegalArgumentException("Both Line-Point Rules in a Line-Line Rule must have the same point attribute condition");
            }
        }
    }

    public void addDefaultPointInitValue(String key, Object value)
    {
        if (defPointInitVals == null)
        {
            defPointInitVals = new HashMap<String, Object>();
        }
        defPointInitVals.put(key, value);
    }

    public boolean removeDefaultPointInitValue(String key)
    {
        boolean removed = false;
        if (this.defPointInitVals != null)
        {
            removed = this.defPointInitVals.remove(key) != null;
        }
        return removed;
    }


    public Map<String, Object> getDefaultPointInitValues()
    {
        // Returns a read-only view rather than the map itself, so callers must go through add and
        // remove to change the values.
        Map<String, Object> map = defPointInitVals == null ? Collections.<String, Object> emptyMap() : Collections.unmodifiableMap(defPointInitVals);
        return map;
    }

    public NFELineLineRule createCopy()
    {
        NFELineLineRule rule = new NFELineLineRule(this.getId());
        rule.setCreatePoint(this.createPoint);
        // The handler and the interaction are shared by reference with the original, not
        // duplicated.
        rule.setHandler(this.getHandler());
        rule.setHandlerClass(this.getHandlerClass());
        rule.setHandlerId(this.getHandlerId());
        rule.setExecutionOrder(this.getExecutionOrder());
        rule.setInteraction(this.interaction);
        // A side rule that is unset stays null in the copy.
        rule.setLeftHandSideLinePointRule(this.llpr == null ? null : this.llpr.createCopy());
        rule.setRightHandSideLinePointRule(this.rlpr == null ? null : this.rlpr.createCopy());
        // Re-adds each entry through addDefaultPointInitValue, so the copy gets its own map, and
        // it keeps a null map when the original has no values.
        if (this.defPointInitVals != null)
        {
            Set<String> set = this.defPointInitVals.keySet();
            if (set != null)
            {
                for (String key : set)
                {
                    rule.addDefaultPointInitValue(key, this.defPointInitVals.get(key));
                }
            }
        }
        return rule;
    }
}
