package oracle.spatial.network.nfe.model.rule.handler;

import java.util.List;

import oracle.spatial.network.nfe.model.edit.NFEConnectionDescriptor;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;

/**
 * This rule allows connecting a line and a point.
 * 
 */
public interface NFELinePointRuleHandler extends NFERuleHandler{
    /**
     * Generates a list of connection descriptors between the matching point and line feature elements.
     */
    List<NFEConnectionDescriptor<NFEFeatureElement, NFEFeatureElement>> getConnectionDescriptors(NFELinePointRuleHandlerParam handlerParam);
}
