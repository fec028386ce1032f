/*
 * Holds the inputs of one line-point rule evaluation, built either on its own from feature ids or
 * from a line-line param for one side of that rule. The id constructor turns ids into intersection
 * member elements and records each member by element key. The derived constructor takes the
 * intersection, that side's line-point rule and its matching lines from the line-line param. It
 * leaves the member map null, so getIntersectionMember asks the line-line param instead. Points
 * are copied into a new list, and any extra points are appended after them.
 */
package oracle.spatial.network.nfe.model.rule.handler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.rule.NFELineLineRule;
import oracle.spatial.network.nfe.model.rule.NFELinePointRule;
import oracle.spatial.network.nfe.model.spatial.interaction.Intersection;
import oracle.spatial.network.nfe.model.spatial.interaction.IntersectionMember;

public class NFEBasicLinePointRuleHandlerParam implements NFELinePointRuleHandlerParam {
    
    /**
     * Set only by the derived constructor; whether it is null decides where getIntersectionMember
     * looks.
     */
    private NFELineLineRuleHandlerParam llhParam = null;
    private Intersection<NFEFeatureElement> intersection = null;
    private NFELinePointRule lpRule = null;
    private Collection<NFEFeatureElement> pointFeatElems = null;
    private Collection<NFEFeatureElement> lineFeatElems = null;
    /**
     * Remains null when built from a line-line param, which is why lookups are delegated in that
     * case.
     */
    private Map<String, IntersectionMember<NFEFeatureElement>> featElemIMembers = null;
    
    public NFEBasicLinePointRuleHandlerParam(Intersection<NFEFeatureElement> intersection, NFELinePointRule lpRule, Collection<Long> lineFeatIds, Collection<Long> pointFeatIds){
        this.intersection = intersection;
        this.lpRule = lpRule;
        this.featElemIMembers = new HashMap<String, IntersectionMember<NFEFeatureElement>>();
        // the feature ids are resolved to the feature elements of the intersection members,
        // which are referenced directly in the collections of the result objects.
        this.pointFeatElems = findFeatureElements(pointFeatIds);
        this.lineFeatElems = findFeatureElements(lineFeatIds);        
    }
    
    public NFEBasicLinePointRuleHandlerParam(NFELineLineRuleHandlerParam llhParam, boolean leftHandRule, Collection<NFEFeatureElement> appendPointFeatElems){
        this.llhParam = llhParam;
        this.intersection = llhParam.getIntersection();

        NFELineLineRule llRule = llhParam.getRule();

        // leftHandRule picks both the side's line-point rule and the matching line collection of
        // that same side, so rule and lines always belong together.
        if (leftHandRule) {
            this.lpRule = llRule.getLeftHandSideLinePointRule();
            this.lineFeatElems = llhParam.getRuleLeftHandMatchingLineFeatureElements();
        }else{
            this.lpRule = llRule.getRightHandSideLinePointRule();
            this.lineFeatElems = llhParam.getRuleRightHandMatchingLineFeatureElements();            
        }
        
        // The point list is always a new list; the line-line param's point collection must be
        // non-null, since addAll throws on null.
        this.pointFeatElems = new LinkedList<NFEFeatureElement>();
        this.pointFeatElems.addAll(llhParam.getMatchingPointFeatureElements());
        // Example: one matched point plus one appended default point gives a list of two, with the
        // matched point first.
        if(appendPointFeatElems != null){
            this.pointFeatElems.addAll(appendPointFeatElems);
        }
    }
    
    /**
     * Used to create the feature elements and store them into the temperory map.
     * @param featIds - feature id collection.
     * @return feature element collection.
     */
     private Collection<NFEFeatureElement> findFeatureElements(Collection<Long> featIds){
        Collection<NFEFeatureElement> fElems = new ArrayList<NFEFeatureElement>(featIds.size());
        NFEFeatureElement nextElem = null;
        IntersectionMember<NFEFeatureElement> nextMember = null;

         // Each id must belong to a member of the intersection; elements keep the order of the
         // ids, and repeated keys overwrite earlier map entries.
         for(long id : featIds){
             nextMember = intersection.getMember(id);
             nextElem = nextMember.getElement();
             fElems.add(nextElem);
             this.featElemIMembers.put(nextElem.getKey(), nextMember);
         }
         
         return fElems;

     }
     
    public NFELinePointRule getRule() {
        return lpRule;
    }

    public Intersection<NFEFeatureElement> getIntersection() {
        return intersection;
    }

    public IntersectionMember<NFEFeatureElement> getIntersectionMember(NFEFeatureElement featureElement) {
        IntersectionMember<NFEFeatureElement> iMember = null;

        // Derived instances use the line-line param's map, which holds the members for the line
        // and point ids it resolved.
        if (this.llhParam != null) {
            iMember = llhParam.getIntersectionMember(featureElement);
        } else {
            iMember = this.featElemIMembers.get(featureElement.getKey());
        }

        return iMember;
    }

    public Collection<NFEFeatureElement> getMatchingLineFeatureElements() {
        return lineFeatElems;
    }

    public Collection<NFEFeatureElement> getMatchingPointFeatureElements() {
        return pointFeatElems;
    }
    
}
