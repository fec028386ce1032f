/*
 * Read-only view of one line-point rule evaluation's inputs: the rule, the intersection, the
 * matched line and point elements, and a lookup from an element to its intersection member.
 */
package oracle.spatial.network.nfe.model.rule.handler;

import java.util.Collection;

import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.rule.NFELinePointRule;
import oracle.spatial.network.nfe.model.spatial.interaction.Intersection;
import oracle.spatial.network.nfe.model.spatial.interaction.IntersectionMember;

/**
 * Interface defines the parameters passed into the handler of the line-point rule.
 * 
 */
public interface NFELinePointRuleHandlerParam {
    NFELinePointRule getRule();
    Intersection<NFEFeatureElement> getIntersection();
    /**
     * The handler uses this lookup to get each line's intersection location and point when it
     * builds connectable edges.
     */
    IntersectionMember<NFEFeatureElement> getIntersectionMember(NFEFeatureElement featureElement);
    Collection<NFEFeatureElement> getMatchingLineFeatureElements();
    Collection<NFEFeatureElement> getMatchingPointFeatureElements();  
}
