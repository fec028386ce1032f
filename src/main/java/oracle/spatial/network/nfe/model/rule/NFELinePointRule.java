/*
 * Describes a rule that connects a line feature to a point feature. Each side is chosen by a layer
 * id, a class id and an optional attribute condition, and the rule also carries connection limits
 * and a source tag. Layer and class ids default to the "any" marker of -1. Connection limits
 * default to unbounded, and the setters turn negative limits into unbounded. createCopy copies
 * every field through the setters but shares the handler object with the original.
 */
package oracle.spatial.network.nfe.model.rule;

public class NFELinePointRule extends NFEConnectivityRule
{
    /**
     * Each constant carries its own number, separate from Enum.ordinal(): USER.ordinal() is 0, but
     * USER.getOrdinal() is 1.
     */
    public enum LPRuleSource
    {
        USER(1), LLRULE(2);
        private int ordinal = 0;
        private LPRuleSource(int ordinal)
        {
            this.ordinal = ordinal;
        }
        public int getOrdinal()
        {
            return ordinal;
        }
        /**
         * This overload of valueOf takes an int rather than a String. It scans the constants for a
         * matching number, so 2 gives LLRULE, and it returns null for any number with no match,
         * such as 0 or 3.
         */
        public static LPRuleSource valueOf(int ordinal)
        {
            for (LPRuleSource lp: values())
            {
                if (lp.getOrdinal() == ordinal)
                {
                    return lp;
                }
            }
            return null;
        }
    }
    /**
     * These ids start as -1, the "any" marker from the base class. NFELineLineRule compares the
     * point ids of its two side rules, so they must match there.
     */
    private long lineFeatLayerId = ANY_FEATURE_LAYER_ID;
    private long pointFeatLayerId = ANY_FEATURE_LAYER_ID;
    private long lineFeatClassId = ANY_FEATURE_CLASS_ID;
    private long pointFeatClassId = ANY_FEATURE_CLASS_ID;
    private String lineAttrCond = null;
    private String pointAttrCond = null;
    private LPRuleSource source = null;

    /**
     * These limits are separate from the ones in NFECardinalityRule but follow the same rule: a
     * negative value means unbounded.
     */
    private int maxInConn = Integer.MAX_VALUE;
    private int maxOutConn = Integer.MAX_VALUE;

    public NFELinePointRule(long id)
    {
        super(id);
    }

    public ConnectivityRuleType getType()
    {
        return ConnectivityRuleType.LINE_POINT;
    }

    public String getLineAttrCondition()
    {
        return lineAttrCond;
    }

    public void setLineAttrCondition(String lineAttrCond)
    {
        this.lineAttrCond = lineAttrCond;
    }

    public String getPointAttrCondition()
    {
        return pointAttrCond;
    }

    public void setPointAttrCondition(String pointAttrCond)
    {
        this.pointAttrCond = pointAttrCond;
    }

    public LPRuleSource getSource()
    {
        return source;
    }

    public void setSource(LPRuleSource source)
    {
        this.source = source;
    }

    public int getMaxInConnections()
    {
        return maxInConn;
    }

    public void setMaxInConnections(int maxInConn)
    {
        // -5 becomes Integer.MAX_VALUE, and 0 is kept, which allows no incoming connections.
        if (maxInConn < 0)
        {
            maxInConn = Integer.MAX_VALUE;
        }
        this.maxInConn = maxInConn;
    }

    public int getMaxOutConnections()
    {
        return maxOutConn;
    }

    public void setMaxOutConnections(int maxOutConn)
    {
        if (maxOutConn < 0)
        {
            maxOutConn = Integer.MAX_VALUE;
        }
        this.maxOutConn = maxOutConn;
    }

    public long getLineFeatureLayerId()
    {
        return lineFeatLayerId;
    }

    public void setLineFeatureLayerId(long lineFeatLayerId)
    {
        this.lineFeatLayerId = lineFeatLayerId;
    }

    public long getPointFeatureLayerId()
    {
        return pointFeatLayerId;
    }

    public void setPointFeatureLayerId(long pointFeatLayerId)
    {
        this.pointFeatLayerId = pointFeatLayerId;
    }

    public long getLineFeatureClassId()
    {
        return lineFeatClassId;
    }

    public void setLineFeatureClassId(long lineFeatClassId)
    {
        this.lineFeatClassId = lineFeatClassId;
    }

    public long getPointFeatureClassId()
    {
        return pointFeatClassId;
    }

    public void setPointFeatureClassId(long pointFeatClassId)
    {
        this.pointFeatClassId = pointFeatClassId;
    }

    public NFELinePointRule createCopy()
    {
        // The setters get values that are already stored, so the negative-limit mapping does not
        // change anything here. The handler reference is shared, not duplicated.
        NFELinePointRule rule = new NFELinePointRule(this.getId());
        rule.setHandler(this.getHandler());
        rule.setHandlerClass(this.getHandlerClass());
        rule.setHandlerId(this.getHandlerId());
        rule.setExecutionOrder(this.getExecutionOrder());
        rule.setLineAttrCondition(this.lineAttrCond);
        rule.setPointAttrCondition(this.pointAttrCond);
        rule.setLineFeatureClassId(this.lineFeatClassId);
        rule.setLineFeatureLayerId(this.lineFeatLayerId);
        rule.setMaxInConnections(this.maxInConn);
        rule.setMaxOutConnections(this.maxOutConn);
        rule.setPointFeatureClassId(this.pointFeatClassId);
        rule.setPointFeatureLayerId(this.pointFeatLayerId);
        rule.setSource(this.source);
        return rule;
    }
}
