/*
 * Builds connection descriptors between the point features and line features that meet at one
 * intersection, within a line-point rule's in and out connection limits. For each point,
 * getAvailableConnections combines the context's free counts with the rule's maxima. Lines are
 * then taken in order, and each reserves an in connection, an out connection or both in the shared
 * handler context, depending on where the point lies on the line. The context also answers whether
 * a point-line connection already exists, so setContext must be called before
 * getConnectionDescriptors.
 */
package oracle.spatial.network.nfe.model.rule.handler;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.spatial.network.nfe.model.edit.NFEConnectionDescriptor;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.rule.NFELinePointRule;
import oracle.spatial.network.nfe.model.spatial.interaction.Intersection;
import oracle.spatial.network.nfe.model.spatial.interaction.IntersectionMember;

public class NFEBasicLinePointRuleHandler implements NFELinePointRuleHandler {

    /**
     * Starts null and is dereferenced throughout getConnectionDescriptors, so a context has to be
     * set first.
     */
    NFERuleHandlerContext handlerContext = null;

    public List<NFEConnectionDescriptor<NFEFeatureElement, NFEFeatureElement>> getConnectionDescriptors(NFELinePointRuleHandlerParam handlerParam) {
        // Stays null when nothing connects, including when either collection is null or empty, so
        // callers receive null rather than an empty list.
        List<NFEConnectionDescriptor<NFEFeatureElement, NFEFeatureElement>> connDescriptors = null;
        Collection<NFEFeatureElement> pointFeatElems = handlerParam.getMatchingPointFeatureElements();
        Collection<NFEFeatureElement> lineFeatElems = handlerParam.getMatchingLineFeatureElements();

        if (pointFeatElems != null && lineFeatElems != null && !pointFeatElems.isEmpty() && !lineFeatElems.isEmpty()) {
            // at least one point feature at the intersection
            // connect them to the line according to the rule.
            Intersection<NFEFeatureElement> intersection = handlerParam.getIntersection();
            NFELinePointRule rule = handlerParam.getRule();
            NFEFeatureElement nextPointElem = null;
            IntersectionMember<NFEFeatureElement> nextLineMember = null;
            NFEConnectionDescriptor<NFEFeatureElement, NFEFeatureElement> descriptor = null;
            NFEFeatureElement nextLineElem = null;
            boolean newPoint = false;
            boolean connected = false;
            int[] availableConns = null;
            boolean existsInConn = false;
            boolean existsOutConn = false;

            for (Iterator<NFEFeatureElement> itPointFeatElems = pointFeatElems.iterator(); itPointFeatElems.hasNext();) {
                nextPointElem = itPointFeatElems.next();
                // Reset for each point, so a point gets at most one descriptor, created on its
                // first connected line; a point that connects to no line gets none.
                newPoint = true;
                descriptor = null;
                // The counts in this array are decremented in place as lines are connected to this
                // point.
                availableConns = getAvailableConnections(nextPointElem, rule); // count of available connections
                // [0] - in connections
                // [1] - out connections
                for (Iterator<NFEFeatureElement> itLineFeatElems = lineFeatElems.iterator(); itLineFeatElems.hasNext()
                        && (availableConns[0] > 0 || availableConns[1] > 0);) {
                    // The loop condition stops taking lines once both counts reach zero, so lines
                    // later in iteration order get no connection to this point.
                    nextLineElem = itLineFeatElems.next();
                    nextLineMember = handlerParam.getIntersectionMember(nextLineElem);
                    connected = false;
                    existsInConn = handlerContext.inConnectionExists(nextPointElem, nextLineElem);
                    existsOutConn = handlerContext.outConnectionExists(nextPointElem, nextLineElem);
                    // Any location other than the four cases below leaves connected false, and the
                    // line is skipped.
                    switch (nextLineMember.getIntersectionLocation()) {
                        // A line that starts at the point uses one out connection; it is skipped
                        // if the context already has an out connection between this pair.
                        case FIRST_POINT:
                        	if(availableConns[1] > 0 && !existsOutConn){
                        		availableConns[1]--;
                        		handlerContext.reserveOutConnection(nextPointElem, nextLineElem);
                        		connected = true;                        		
                        	}
                            break;
                        // A line that ends at the point uses one in connection; it is skipped if
                        // an in connection between the pair already exists.
                        case LAST_POINT:
                        	if(availableConns[0] > 0 && !existsInConn){
                        		availableConns[0]--;                                                    
                        		handlerContext.reserveInConnection(nextPointElem, nextLineElem);
                        		connected = true;
                        	}
                            break;
                        case MID_POINT:
                        case SEGMENT_POINT:
                        	// The point lies inside the line, so both counts must be free and both
                        	// are used; existing connections are not checked here. Example with
                        	// counts {1,0}: a FIRST_POINT line fails, a LAST_POINT line leaves
                        	// {0,0}, and a MID_POINT line would fail.
                        	if(availableConns[0] > 0 && availableConns[1] > 0){                        		
                        		availableConns[0]--;
                        		availableConns[1]--;
                        		handlerContext.reserveInConnection(nextPointElem, nextLineElem);
                        		handlerContext.reserveOutConnection(nextPointElem, nextLineElem);
                        		connected = true;                        		
                        	}
                            break;
                    }

                    if (connected) {
                        // we need a descriptor
                        if (connDescriptors == null) {
                            // we initialize the descriptors, we found at least one
                            connDescriptors = new LinkedList<NFEConnectionDescriptor<NFEFeatureElement, NFEFeatureElement>>();
                        }

                        if (newPoint) {
                            // we have a new point, we need another descriptor 

                            // this block of initialization is called once for each point
                            descriptor = handlerContext.createConnectionDescriptor();
                            descriptor.setConnectableVertex(nextPointElem);
                            // The descriptor takes the intersection's overall point and tolerance,
                            // while each edge added below carries the line member's own
                            // intersection point and location.
                            descriptor.setConnectionSpatilPoint(intersection.getIntersectionPoint());
                            descriptor.setTolerance(intersection.getTolerance());
                            connDescriptors.add(descriptor);
                            newPoint = false;
                        }
                        // The descriptor is non-null here because the first connected line of each
                        // point always passes through the newPoint block above.
                        descriptor.addConnectableEdge(handlerContext.createConnectableEdge(nextLineElem, nextLineMember.getIntersectionPoint(), nextLineMember
                                .getIntersectionLocation()));
                    }
                }
            }
        }
        return connDescriptors;
    }

    /**
     * @param pointElem 
     * @param rule
     * @return an array of available in/out conections. The array index 0 contains the count of the available in connections.
     * The array index 1 contains the count of the available out connections.
     */
    protected int[] getAvailableConnections(NFEFeatureElement pointElem, NFELinePointRule rule){
        // Starts from the context's free in/out counts for the point, index 0 in and index 1 out.
        int[] availableConns = handlerContext.getAvailableConnections(pointElem);
        int ruleInConn = rule.getMaxInConnections();
        int ruleOutConn = rule.getMaxOutConnections();
        
        // if there is at least one restriction on the connection we need to check the existing connections
        // which follow the line feature layer.
        if(!(ruleInConn == Integer.MAX_VALUE && ruleOutConn == Integer.MAX_VALUE)){
            int[] currentConns = handlerContext.getUsedConnections(pointElem, rule.getLineFeatureLayerId(), rule.getLineFeatureClassId());
            
            if(ruleInConn != Integer.MAX_VALUE){
                // Example: the context allows 3, the rule max is 2 and 1 is used, so min(3, 1)
                // gives 1; with 4 used, -2 is clamped to 0.
                availableConns[0] = Math.min(availableConns[0], ruleInConn - currentConns[0]);
                availableConns[0] = availableConns[0] < 0 ? 0 : availableConns[0]; 
            }
            
            if(ruleOutConn != Integer.MAX_VALUE){
                availableConns[1] = Math.min(availableConns[1], ruleOutConn - currentConns[1]);
                availableConns[1] = availableConns[1] < 0 ? 0 : availableConns[1]; 
            }            
        }
        
        return availableConns; 
    }

    public NFERuleHandlerContext getContext() {
        return this.handlerContext;
    }

    public void setContext(NFERuleHandlerContext handlerContext) {
        this.handlerContext = handlerContext;
    }
}
