package oracle.spatial.network.nfe.model.rule.handler;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.nfe.model.edit.NFEConnectionDescriptor;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.rule.NFELinePointRule;

/**
 * Builds connection descriptors for a line-line rule by running the left and the right line-point
 * rule handlers against the same point features and keeping only points that both sides connect
 * to.
 */
public class NFEBasicLineLineRuleHandler implements NFELineLineRuleHandler {
    
    private NFERuleHandlerContext handlerContext = null;

    public NFERuleHandlerContext getContext() {
        return handlerContext;
    }

    public void setContext(NFERuleHandlerContext context) {
        this.handlerContext = context;
    }

    /**
     * This implementation handles generating new nodes at the intersection in case there are no
     * existing point features.
     */
    public List<NFEConnectionDescriptor<NFEFeatureElement, NFEFeatureElement>> getConnectionDescriptors(NFELineLineRuleHandlerParam handlerParam) {
        Collection<NFEFeatureElement> pointFeatElems = handlerParam.getMatchingPointFeatureElements();
        // The return value of createDefaultPoints is discarded here; the generated point reaches
        // the left and right parameters only through the handler context.
        if ((pointFeatElems == null || pointFeatElems.isEmpty()) && handlerParam.getRule().isCreatePoint()) {
            // if there are no point we get or generate one glue point at the
            // intersection.
            createDefaultPoints(handlerParam);
        }

        // Handle left side connections to the point feature elements (created or existing)
        // using the lefthand side line point rule handler.
        NFELinePointRuleHandlerParam lpParam = handlerContext.createLeftHandLinePointHandlerParam(handlerParam);
        List<NFEConnectionDescriptor<NFEFeatureElement, NFEFeatureElement>> llConnDescriptors = getSideConnectionDescriptors(handlerParam.getRule().getLeftHandSideLinePointRule(), lpParam);

        // The right side is evaluated only when the left side produced descriptors, so the
        // right-hand rule handler never reserves connections for an intersection the left side
        // rejected.
        if (llConnDescriptors != null && !llConnDescriptors.isEmpty()) {
            // if lefthand side had connections, we process further and check the righthand side
            // connections using the righthand side line point rule handler.
            lpParam = handlerContext.createRighttHandLinePointHandlerParam(handlerParam);
            List<NFEConnectionDescriptor<NFEFeatureElement, NFEFeatureElement>> rightConnDescriptors = getSideConnectionDescriptors(handlerParam.getRule().getRightHandSideLinePointRule(), lpParam);

            // When the right side yields nothing, an empty list is returned.
            if (rightConnDescriptors != null && !rightConnDescriptors.isEmpty()) {
                // we join the two sets of connections to the edges
                llConnDescriptors = joinConnectionDescriptors(llConnDescriptors, rightConnDescriptors);
            } else {
                llConnDescriptors = new ArrayList<NFEConnectionDescriptor<NFEFeatureElement, NFEFeatureElement>>();
            }
        }
        
        
        
        // May be null when the left handler found no connection.
        return llConnDescriptors;
    }

    /**
     * Runs the handler of a side's line-point rule in a child context of this one, so that its
     * descriptors carry the line-line rule's id; the handler's own context is then put back.
     */
    protected List<NFEConnectionDescriptor<NFEFeatureElement, NFEFeatureElement>> getSideConnectionDescriptors(NFELinePointRule sideRule, NFELinePointRuleHandlerParam lpParam) {
        // The handler is looked up by the rule object itself and cast, so the context must map a
        // line-point rule to an NFELinePointRuleHandler or this throws a ClassCastException.
        NFELinePointRuleHandler lpRuleHandler = (NFELinePointRuleHandler) handlerContext.getHandler(sideRule);
        NFERuleHandlerContext ownContext = lpRuleHandler.getContext();
        lpRuleHandler.setContext(handlerContext.createContext(sideRule));
        try {
            return lpRuleHandler.getConnectionDescriptors(lpParam);
        } finally {
            lpRuleHandler.setContext(ownContext);
        }
    }

    /**
     * @return a collection containing one point element (either generated or existing) to glue the lines together.
     */
    protected List<NFEFeatureElement> createDefaultPoints(NFELineLineRuleHandlerParam handlerParam) {
        // Always holds exactly one element: the intersection point requested from the context.
        final List<NFEFeatureElement> defPoints = new ArrayList<NFEFeatureElement>(1);
        Point2D point = handlerParam.getIntersection().getIntersectionPoint();
        // The point is two-dimensional and takes the SRID from the context, so Z values of the
        // intersection are dropped.
        final JGeometry geometry = JGeometry.createPoint(new double[] { point.getX(), point.getY() }, 2, handlerContext.getSRID());
        defPoints.add(handlerContext.requestDefaultPointFeatureElement(geometry));
        return defPoints;
    }

    /**
     * Joins a lefthand side set of connection descriptors with a righthand side set of the descriptors
     * effectively assigning a rightside connection to the edge that is defined for the lefthandside connection
     * descriptor.
     * 
     * @param leftConnDesc - left hand side connection descriptors
     * @param rightConnDesc - right hand side connection descriptors
     * @return list of connection descriptors consisting of descriptors that have both connections to the left and the right.
     */
    protected List<NFEConnectionDescriptor<NFEFeatureElement, NFEFeatureElement>> joinConnectionDescriptors(List<NFEConnectionDescriptor<NFEFeatureElement, NFEFeatureElement>> leftConnDesc,
            List<NFEConnectionDescriptor<NFEFeatureElement, NFEFeatureElement>> rightConnDesc) {
        // The capacity is only a hint; the result never exceeds the left list's size because each
        // left descriptor is added at most once.
        List<NFEConnectionDescriptor<NFEFeatureElement, NFEFeatureElement>> joined = new ArrayList<NFEConnectionDescriptor<NFEFeatureElement, NFEFeatureElement>>(Math.min(leftConnDesc.size(), rightConnDesc.size()));
        for (NFEConnectionDescriptor<NFEFeatureElement, NFEFeatureElement> leftDesc : leftConnDesc) {
            NFEFeatureElement leftPoint = leftDesc.getConnectableVertex();
            for (NFEConnectionDescriptor<NFEFeatureElement, NFEFeatureElement> rightDesc : rightConnDesc) {
                // Matches by equals on the connectable vertex; the first right descriptor with the
                // same point wins and later duplicates for that point are ignored.
                if (leftPoint.equals(rightDesc.getConnectableVertex())) {
                    // Mutates and reuses the left descriptor, so the caller's left list shares
                    // these objects with the result; left descriptors with no right match are
                    // dropped.
                    leftDesc.addConnectableEdges(rightDesc.getConnectableEdges());
                    joined.add(leftDesc);
                    break;
                }
            }
        }
        return joined;
    }
}
