package oracle.spatial.network.nfe.model.rule.handler;

import java.util.List;

import oracle.spatial.network.nfe.model.edit.NFEConnectionDescriptor;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;

/**
 * Defines the signature of the line-line rule handler specific implementation.
 * 
 *
 */
public interface NFELineLineRuleHandler extends NFERuleHandler{
    /**
     * @return a list of descriptors candidates for connections to either one of the lefthand side matching line features
     * or to the righthand side matching line features as defined by the handlerParams rule.
     */
    List<NFEConnectionDescriptor<NFEFeatureElement, NFEFeatureElement>> getConnectionDescriptors(NFELineLineRuleHandlerParam handlerParam);
}
