/*
 * Holds the inputs of one line-line rule evaluation: the intersection, the rule, and the left-hand
 * line, right-hand line and point features matched at it. The constructor turns each feature id
 * into its intersection member's element. It also records every member under that element's key,
 * so that getIntersectionMember can later map an element back to its member. Everything is built
 * once in the constructor, and the getters return what was stored.
 */
package oracle.spatial.network.nfe.model.rule.handler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.rule.NFELineLineRule;
import oracle.spatial.network.nfe.model.spatial.interaction.Intersection;
import oracle.spatial.network.nfe.model.spatial.interaction.IntersectionMember;

public class NFEBasicLineLineRuleHandlerParam implements NFELineLineRuleHandlerParam {

    private Intersection<NFEFeatureElement> intersection = null;
    private NFELineLineRule llRule = null;
    private Collection<NFEFeatureElement> pointFeatElems = null;
    private Collection<NFEFeatureElement> lhLineFeatElems = null;
    private Collection<NFEFeatureElement> rhLineFeatElems = null;
    /**
     * Keyed by NFEFeatureElement.getKey(); if the same key comes up from more than one id
     * collection, the later put replaces the earlier entry.
     */
    private Map<String, IntersectionMember<NFEFeatureElement>> featElemIMembers = null;

    public NFEBasicLineLineRuleHandlerParam(Intersection<NFEFeatureElement> intersection, NFELineLineRule llRule, Collection<Long> lhLineFeatIds,
            Collection<Long> rhLineFeatIds, Collection<Long> pointFeatIds) {
        this.intersection = intersection;
        this.llRule = llRule;
        // The map must exist before the findFeatureElements calls below, since each call writes
        // into it.
        this.featElemIMembers = new HashMap<String, IntersectionMember<NFEFeatureElement>>();
        // the feature ids are resolved to the feature elements of the intersection members,
        // which are referenced directly in the collections of the result objects.
        this.pointFeatElems = findFeatureElements(pointFeatIds);
        this.lhLineFeatElems = findFeatureElements(lhLineFeatIds);
        this.rhLineFeatElems = findFeatureElements(rhLineFeatIds);
    }

    /**
     * Used to create the feature elements and store them into the temperory map.
     * @param featIds - feature id collection.
     * @return feature element collection.
     */
    private Collection<NFEFeatureElement> findFeatureElements(Collection<Long> featIds) {
        // Each id is looked up with intersection.getMember and its element is used directly, so
        // every id must belong to a member of this intersection; the result keeps the order of the
        // ids.
        Collection<NFEFeatureElement> fElems = new ArrayList<NFEFeatureElement>(featIds.size());
        NFEFeatureElement nextElem = null;
        IntersectionMember<NFEFeatureElement> nextMember = null;
        for (long id : featIds) {
            nextMember = intersection.getMember(id);
            nextElem = nextMember.getElement();
            fElems.add(nextElem);
            this.featElemIMembers.put(nextElem.getKey(), nextMember);
        }

        return fElems;

    }

    public NFELineLineRule getRule() {
        return llRule;
    }

    public Intersection<NFEFeatureElement> getIntersection() {
        return intersection;
    }

    /**
     * Returns null for an element whose key did not come from any of the three id collections
     * given to the constructor.
     */
    public IntersectionMember<NFEFeatureElement> getIntersectionMember(NFEFeatureElement featureElement) {
        return featElemIMembers.get(featureElement.getKey());
    }

    public Collection<NFEFeatureElement> getRuleLeftHandMatchingLineFeatureElements() {
        return lhLineFeatElems;
    }

    public Collection<NFEFeatureElement> getRuleRightHandMatchingLineFeatureElements() {
        return rhLineFeatElems;
    }

    public Collection<NFEFeatureElement> getMatchingPointFeatureElements() {
        return pointFeatElems;
    }
}
