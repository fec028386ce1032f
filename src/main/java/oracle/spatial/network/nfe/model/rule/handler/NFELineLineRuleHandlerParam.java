package oracle.spatial.network.nfe.model.rule.handler;

import java.util.Collection;

import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.rule.NFELineLineRule;
import oracle.spatial.network.nfe.model.spatial.interaction.Intersection;
import oracle.spatial.network.nfe.model.spatial.interaction.IntersectionMember;

/**
 * Interface captures the parameters passed for line line rule evaluation. The evaluation is expected to connect a lefthand side 
 * and a righthand side lines at an existing or generated point with connections as defined by the set rule.
 * 
 * 
 */
public interface NFELineLineRuleHandlerParam {
    /**
     * @return the line-line rule object to be evaluated.
     */
    NFELineLineRule getRule();

    /**
     * @return the intesection object associated with this rule evaluation request.
     */
    Intersection<NFEFeatureElement> getIntersection();

    
    /**
     * @param featureElement - feature element
     * @return intersection member belonging to the feature element
     */
    IntersectionMember<NFEFeatureElement> getIntersectionMember(NFEFeatureElement featureElement);

    /**
     * @return a collection of feature elements which were matched for the lefthand side of the rule.
     */
    Collection<NFEFeatureElement> getRuleLeftHandMatchingLineFeatureElements();

    /**
     * @return a collection of feature elements which were matched for the righthand side of the rule.
     */
    Collection<NFEFeatureElement> getRuleRightHandMatchingLineFeatureElements();

    /**
     * @return a collection of feature elements which were matched for this rule to be used as end connectivity points 
     * for both sides of the line line rule connectivity.
     */
    Collection<NFEFeatureElement> getMatchingPointFeatureElements();

}
