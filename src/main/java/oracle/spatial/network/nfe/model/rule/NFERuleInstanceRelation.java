/*
 * Links one rule instance to one feature element, and both are required when it is built. Its key
 * is the instance id and the element key joined by an underscore. Equality first tries the
 * inherited check and then falls back to comparing the instance and the element.
 */
package oracle.spatial.network.nfe.model.rule;

import oracle.spatial.network.nfe.model.NFEBasicModelObject;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;

public class NFERuleInstanceRelation extends NFEBasicModelObject
{
    private NFERuleInstance ruleInstance = null;
    private NFEFeatureElement featElem = null;
    private String key = null;

    public NFERuleInstanceRelation(NFERuleInstance ruleInstance, NFEFeatureElement featElem)
    {
        super();
        if (ruleInstance == null)
        {
            throw new IllegalArgumentException("null rule instance");
        }
        if (featElem == null)
        {
            throw new IllegalArgumentException("null feature element");
        }
        this.ruleInstance = ruleInstance;
        this.featElem = featElem;
        // This format leaves out the rule type, unlike the map key used inside NFERuleInstance:
        // instance 12 and element key "5" give "12_5".
        this.key = ruleInstance.getId() + "_" + featElem.getKey();
    }

    public NFERuleInstance getRuleInstance()
    {
        return ruleInstance;
    }


    public NFEFeatureElement getFeatureElement()    
    {
        return featElem;
    }

    public String getKey()
    {
        // recomputed on each call since the rule instance id may change
        if (ruleInstance != null && featElem != null)
        {
            key = ruleInstance.getId() + "_" + featElem.getKey();
        }
        return key;
    }

    @Override
    public boolean equals(Object e)
    {
        // If the inherited check says not equal, two relations still count as equal when both
        // their rule instances and their feature elements are equal.
        boolean isEqual = super.equals(e);
        if (!isEqual && e instanceof NFERuleInstanceRelation)
        {
            NFERuleInstanceRelation r = (NFERuleInstanceRelation)e;
            isEqual = (ruleInstance != null && ruleInstance.equals(r.getRuleInstance()));    
            if (isEqual)
            {
                isEqual = (featElem != null && featElem.equals(r.getFeatureElement()));
            }            
        }
        return isEqual;
    }
}
