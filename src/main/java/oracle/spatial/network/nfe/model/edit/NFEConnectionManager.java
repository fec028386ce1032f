/*
 * Edits and queries connectivity between feature elements through the shared NFEModel, which holds
 * the network, the manipulator, the rules engine and the rules model. The first connect method
 * moves a point feature element's node onto a connection point, then joins it to each connectable
 * line. A line joined at an end point has that end node replaced, and a line joined mid-line is
 * split into two links. Nodes left with no links and no feature elements are removed, and the
 * rules engine is notified. Disconnection gives a link a fresh node at the same location,
 * optionally merging a split line back together. The query methods report connections and count in
 * and out links.
 */
package oracle.spatial.network.nfe.model.edit;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.lod.FeatureElement;
import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.feature.NFEFeature;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.network.NFELink;
import oracle.spatial.network.nfe.model.network.NFENetwork;
import oracle.spatial.network.nfe.model.network.NFENetworkElement;
import oracle.spatial.network.nfe.model.network.NFENode;
import oracle.spatial.network.nfe.model.rule.NFEConnectivityRule;
import oracle.spatial.network.nfe.model.rule.NFERuleInstance;
import oracle.spatial.network.nfe.model.rule.NFERuleInstanceRelation;
import oracle.spatial.network.nfe.model.rule.NFERulesModel;
import oracle.spatial.network.nfe.util.CollectionUtils;
import oracle.spatial.network.nfe.util.SpatialUtils;

public class NFEConnectionManager {

    /**
     * Every operation reads and changes the network, manipulator and rules through this model; the
     * constructor stores it without checking it.
     */
    private NFEModel model = null;

    public NFEConnectionManager(NFEModel model) {
        this.model = model;
    }

    /**
     * Returns a map from each split edge's key to the feature element created for its second half;
     * edges joined at an end point get no entry. The affected collection gathers the vertex, every
     * edge and every new half, so the line-line rule sees all of them.
     */
    public Map<String, NFEFeatureElement> connect(NFEConnectionDescriptor<NFEFeatureElement, NFEFeatureElement> coDesc) {
        NFEFeatureElement fe1T = coDesc.getConnectableVertex();
        Point2D point = coDesc.getConnectionSpatialPoint();
        // The point takes the model's SRID so the node geometry matches the rest of the network.
        JGeometry geom = JGeometry.createPoint(new double[] { point.getX(), point.getY() }, 2, model.getGeometryDescriptor().getSrid());

        // The node geometry must be set before the per-edge connect calls, because each of them
        // reads the node's point to decide where line vertices are snapped.
        model.getManipulator().setNetworkElementGeometry(fe1T.getNetworkElement(), geom);

        List connectableEdges = coDesc.getConnectableEdges();
        Map<String, NFEFeatureElement> lineFeatureElements = new HashMap<String, NFEFeatureElement>(connectableEdges.size());
        Collection affectedLRIFeatureElements = new LinkedList();
        
        affectedLRIFeatureElements.add(fe1T);
        for(NFEConnectableEdge edge : (List<NFEConnectableEdge>) connectableEdges) {
            NFEFeatureElement cfe = connect(fe1T, edge, coDesc.getTolerance());
            affectedLRIFeatureElements.add(((NFEFeatureElement)edge.getEdge()));
            if(cfe != null) {
                lineFeatureElements.put(((NFEFeatureElement)edge.getEdge()).getKey(), cfe);    
                affectedLRIFeatureElements.add(cfe);
            }
        }
        
        // Only a positive rule id triggers the line-line notification; zero or a negative id skips
        // it.
        long lineLineRuleId = coDesc.getConnectingLineLineRuleId();
        if(lineLineRuleId > 0)
            model.getManipulator().getRulesEngine().lineLineConnectionPerformed(lineLineRuleId, affectedLRIFeatureElements);
        
        return lineFeatureElements;
    }

    //fe1T must be a point feature element and connEdge's edge a line feature element
    public NFEFeatureElement connect(NFEFeatureElement fe1T, NFEConnectableEdge<NFEFeatureElement> connEdge, double tolerance) {
        // Rewires the network so the edge's link meets the point element's node n1T, choosing the
        // case from where the connection falls on the line. It returns the new feature element
        // only when the link had to be split, and null for end-point connections.
        NFEFeatureElement newFE = null;
        NFENetwork network = model.getNetwork();

        NFEFeatureElement fel1T = connEdge.getEdge();
        NFELink l1T = (NFELink)(fel1T).getNetworkElement();
        NFENode n1T = (NFENode)fe1T.getNetworkElement();
        NFENode danglingNode = null;

        // This is the connection point already written onto the node by the caller.
        Point2D point = n1T.getGeometry().getJavaPoint();
        JGeometry geom = l1T.getGeometry();

        switch(connEdge.getConnectableIntersectionLocation()) {
            
            // The link's old start node is replaced by n1T and kept so it can be removed below if
            // nothing else uses it.
            case FIRST_POINT:
                danglingNode = l1T.getStartNode();
                network.changeLinkStartNode(l1T.getId(), n1T.getId());
                // Ordinate offset 0 is the first vertex, so the line's start is snapped exactly
                // onto the node.
                l1T.setGeometry(SpatialUtils.moveLinePoint(geom, 0, point));
                break;
            
            case LAST_POINT:
                danglingNode = l1T.getEndNode();
                network.changeLinkEndNode(l1T.getId(), n1T.getId());
                // The offset (numPoints-1)*2 addresses the last vertex of a 2D line. For a
                // 4-vertex line it is 6, the start of the last x,y pair.
                l1T.setGeometry(SpatialUtils.moveLinePoint(geom, (geom.getNumPoints()-1)*2, point));
                break;
            
            // Splitting: a new link runs from n1T to the old end node and covers the part after
            // the connectable point. The original link is cut to end at n1T, and its old end node
            // stays in use by the new link, so nothing dangles.
            case SEGMENT_POINT:
            case MID_POINT:
                NFENode n2T = l1T.getEndNode();
                double[] firstPoint = geom.getFirstPoint();
                double[] lastPoint = geom.getLastPoint();
                Point2D startPoint = connEdge.getConnectableSpatialPoint();
                Point2D endPoint = new Point2D.Double(lastPoint[0], lastPoint[1]);
                // Rule instances shared with the feature element on the current end node are
                // collected now, because after the end node is changed below that node is no
                // longer reachable from this link.
                Collection newLinePLRRuleInsts = getConnectionRuleInstances(fel1T, false);
                JGeometry subLine2TGeom = SpatialUtils.getSubLine(geom, startPoint, endPoint, tolerance);
                // The sub-line starts at the computed connectable point; its first vertex is
                // snapped onto the node's point so both halves meet exactly.
                JGeometry newLine2T = SpatialUtils.moveLinePoint(subLine2TGeom, 0, point);
                NFELink auxLink = model.getManipulator().createLink(n1T, n2T, newLine2T);
                // The new element covers the whole new link (0.0 to 1.0) and is placed in the same
                // feature layer as the edge being split.
                newFE = model.getManipulator().createLineFeatureElement(auxLink, 0.0, 1.0, fel1T.getFeature().getFeatureLayer().getId(), 0L);
                fel1T.getFeature().addFeatureElement(newFE);
                if (newLinePLRRuleInsts != null && !newLinePLRRuleInsts.isEmpty()) {
                    Iterator it3 = newLinePLRRuleInsts.iterator();
                    while(it3.hasNext()) {
                        NFERuleInstance rinst = (NFERuleInstance)it3.next();
                        // The new half joins the same rule instances, so its relation to the
                        // element at the far end node is kept.
                        rinst.addFeatureElementRelation(newFE);
                    }
                }
                // This must follow createLink, since n2T was read from this link's end before it
                // is replaced.
                network.changeLinkEndNode(l1T.getId(), n1T.getId());    
                // The first half runs from the line's first point to the connectable point, and
                // its last vertex is then snapped onto the node.
                JGeometry subLine1TGeom = SpatialUtils.getSubLine(geom, new Point2D.Double(firstPoint[0], firstPoint[1]), startPoint, tolerance);
                l1T.setGeometry(SpatialUtils.moveLinePoint(subLine1TGeom, (subLine1TGeom.getNumPoints()-1)*2, point));
                break;
        }
        //If dangling node remove it
        if(danglingNode != null && isDanglingNode(danglingNode))
            network.removeNode(danglingNode.getId());

        // When a positive line-point rule id is given, the rules engine receives the point
        // element, the edge and any new half.
        long linePointRuleId = connEdge.getConnectingLinePointRuleId();
        if(linePointRuleId > 0) {
            Collection affectedLPRIFeatureElements = new LinkedList();
            affectedLPRIFeatureElements.add(fe1T);
            affectedLPRIFeatureElements.add(connEdge.getEdge());
            if(newFE != null)
                affectedLPRIFeatureElements.add(newFE);
            model.getManipulator().getRulesEngine().linePointConnectionPerformed(linePointRuleId, affectedLPRIFeatureElements);
        }
        return newFE;
    }

    /**
     * A node dangles when no link uses it and the model holds no feature element on it.
     */
    public boolean isDanglingNode(NFENode n) {
        return ((n.getNumberOfLinks() == 0) && (model.getFeatureElementsCount(n) == 0));
    }

    /**
     * A node and a link are connected when the node is either endpoint, and two links are
     * connected when they share any endpoint. Any other pairing, such as two nodes, gives false.
     */
    public boolean connectionExists(NFEFeatureElement nfe1, NFEFeatureElement nfe2) {
        NFENetworkElement ne1 = nfe1.getNetworkElement();
        NFENetworkElement ne2 = nfe2.getNetworkElement();
        boolean result = false;
        if(ne1.isNode() && ne2.isLink()) {
            NFELink link = (NFELink)ne2;
            result = (link.getStartNode().equals(ne1) || link.getEndNode().equals(ne1));
        } else if(ne2.isNode() && ne1.isLink()) {
            NFELink link = (NFELink)ne1;
            result = (link.getStartNode().equals(ne2) || link.getEndNode().equals(ne2));
        } else if(ne1.isLink() && ne2.isLink()) {
            NFELink link1 = (NFELink)ne1;
            NFELink link2 = (NFELink)ne2;
            result = (link1.getStartNode().equals(link2.getStartNode()) || 
                      link1.getStartNode().equals(link2.getEndNode()) ||
                      link1.getEndNode().equals(link2.getStartNode()) || 
                      link1.getEndNode().equals(link2.getEndNode()));
        }
        return(result);
    }

    /**
     * True only when the node is the link's end node, meaning the link flows into it.
     */
    public boolean inConnectionExists(NFEFeatureElement nfe1, NFEFeatureElement nfe2) {
        return connectionExists(nfe1, nfe2, 1);
    }

    /**
     * True only when the node is the link's start node, meaning the link flows out of it.
     */
    public boolean outConnectionExists(NFEFeatureElement nfe1, NFEFeatureElement nfe2) {
        return connectionExists(nfe1, nfe2, 2);
    }

    /**
     * For a point on a node, gathers the feature elements on every link at that node; for a line,
     * those on its start and end nodes. Any other element type gets null rather than an empty
     * collection.
     */
    public Collection<NFEFeatureElement> getConnectedElements(NFEFeatureElement fe) {
        Collection fEls = null;

        if(FeatureElement.FeatureElementType.POINT_ON_NODE == fe.getType()) {
            NFENode n = (NFENode)fe.getNetworkElement();
            fEls = new ArrayList<NFEFeatureElement>(n.getNumberOfLinks());
            Collection links = n.getLinks();
            Iterator it = links.iterator();
            while(it.hasNext()) {
                NFELink link = (NFELink)it.next();
                Collection ls = model.getFeatureElementsOnNetworkElement(link);
                if(ls != null && !ls.isEmpty())
                    fEls.addAll(ls);
            }
        } else if(FeatureElement.FeatureElementType.LINE == fe.getType()) {
            NFELink l = (NFELink)fe.getNetworkElement();
            Collection sns = model.getFeatureElementsOnNetworkElement(l.getStartNode());
            Collection ens = model.getFeatureElementsOnNetworkElement(l.getEndNode());

            fEls = new LinkedList();
            if(sns != null && !sns.isEmpty())
                fEls.addAll(sns);
            if(ens != null && !ens.isEmpty())
                fEls.addAll(ens);
        }
        return(fEls);
    }

    /**
     * Counts the node's incoming links; non-point elements give 0.
     */
    public int getInConnectionsCount(NFEFeatureElement fe) {
        return getConnCount(fe, 1);
    }

    /**
     * Counts the node's outgoing links; non-point elements give 0.
     */
    public int getOutConnectionsCount(NFEFeatureElement fe) {
        return getConnCount(fe, 2);
    }

    /**
     * Counts features on the node's incoming links that match the layer and class, where the ANY
     * ids act as wildcards.
     */
    public int getInConnectionCount(NFEFeatureElement fe, long layerId, long classId) {
        return getConnCount(fe, layerId, classId, 1);
    }

    /**
     * Counts features on the node's outgoing links, filtered the same way.
     */
    public int getOutConnectionCount(NFEFeatureElement fe, long layerId, long classId) {
        return getConnCount(fe, layerId, classId, 2);
    }

    /**
     * With null fels, every connected element is disconnected. The result is true when there was
     * nothing to disconnect or when every single disconnect succeeded.
     */
    public boolean disconnect(NFEFeatureElement fe, Collection<NFEFeatureElement> fels, boolean direct) {
        if(fe == null)
            throw new IllegalArgumentException("null feature element to disconnect");

        if(fels == null) {
            fels = getConnectedElements(fe);
        }
        
        boolean result = (fels == null || fels.isEmpty());
        if(!result) {
            int counter = 0;
            Iterator it = fels.iterator();
            while(it.hasNext()) {
                NFEFeatureElement fel = (NFEFeatureElement)it.next();
                if(disconnect(fe, fel, direct))
                    counter++;
            }
            // Every element is still attempted after a failure; for example, 3 elements with 2
            // successes gives false.
            result = (fels.size() == counter);
        }
        return(result);            
    }

    /**
     * Detaches a node from a link by giving the link a new node at the same place. For two links,
     * link2 is detached from link1's start node, or else from its end node, and link1 is left
     * unchanged.
     */
    public boolean disconnect(NFEFeatureElement nfe1, NFEFeatureElement nfe2, boolean direct) {
        boolean result = false;
        NFENetworkElement ne1 = nfe1.getNetworkElement();
        NFENetworkElement ne2 = nfe2.getNetworkElement();
        NFEFeatureElement third = null;

        // When direct, a third element that shares a line-point rule instance with the pair is
        // looked up, typically the other half of a line split at this point.
        if(direct)
            third = getThirdRuleInstanceMember(nfe1, nfe2);

        if(ne1.isNode() && ne2.isLink()) {
            // The node is first detached from the third element without looking further, so there
            // is no deeper recursion. Only if that works is the link detached and then merged with
            // the third element, rejoining the split line.
            if(third == null || disconnect(nfe1, third, false)) {
                result = (disconnectNetElems((NFELink)ne2, (NFENode)ne1) != null);
                if(third != null && result)
                    merge(nfe2, third);
            }
        } else if(ne2.isNode() && ne1.isLink()) {
            if(third == null || disconnect(nfe2, third, false)) {
                result = (disconnectNetElems((NFELink)ne1, (NFENode)ne2) != null);
                if(third != null && result)
                    merge(nfe1, third);
            }
        } else if(ne1.isLink() && ne2.isLink()) {
            NFELink link1 = (NFELink)ne1;
            NFELink link2 = (NFELink)ne2;
            result = (disconnectNetElems(link2, link1.getStartNode()) != null);
            if(!result)
                result = (disconnectNetElems(link2, link1.getEndNode()) != null); 
        }
        return(result);
    }

    /**
     * Merges two line elements only when they belong to the same feature. The rule instances of
     * fe2 move to fe1, fe2 is removed from the feature, and fe1 is returned only if the links
     * could be joined.
     */
    public NFEFeatureElement merge(NFEFeatureElement fe1, NFEFeatureElement fe2) {
        NFEFeatureElement result = null;
        if(fe1.getFeature().equals(fe2.getFeature())) {
            model.getRulesModel().transferRuleInstances(fe2, fe1);
            NFEFeature f = fe1.getFeature();
            NFELink nl1 = (NFELink)fe1.getNetworkElement();
            NFELink nl2 = (NFELink)fe2.getNetworkElement();

            f.removeFeatureElement(fe2);
            if(mergeLinks(nl1, nl2) != null) {
                result = fe1;
            }
        }
        return(result);
    }

    /**
     * Adjacency is tested by coordinates rather than by node identity, so links that end at
     * separate nodes placed at the same spot, as disconnect produces, can still be joined. Link l1
     * survives with the joined geometry and l2 is removed. Null means the links do not touch end
     * to start.
     */
    private NFELink mergeLinks(NFELink l1, NFELink l2) {
        NFELink resultLink = null;
        JGeometry newGeom = null;
        NFENode n1S = l1.getStartNode();
        NFENode n1E = l1.getEndNode();
        NFENode n2S = l2.getStartNode();
        NFENode n2E = l2.getEndNode();
        NFENode delN1 = null;
        NFENode delN2 = null;
        NFENetwork network = model.getNetwork();

        // Here l2 runs into l1's start, so l1 takes l2's start node and l2's geometry goes first.
        if(SpatialUtils.isSamePoint(n1S.getGeometry().getPoint(), n2E.getGeometry().getPoint())) {
            network.changeLinkStartNode(l1.getId(), n2S.getId());
            delN1 = n1S;
            delN2 = n2E;
            newGeom = SpatialUtils.joinAdjacentLines(l2.getGeometry(), l1.getGeometry());
        } else if(SpatialUtils.isSamePoint(n1E.getGeometry().getPoint(), n2S.getGeometry().getPoint())) {
            network.changeLinkEndNode(l1.getId(), n2E.getId());
            delN1 = n1E;
            delN2 = n2S ;
            newGeom = SpatialUtils.joinAdjacentLines(l1.getGeometry(), l2.getGeometry());
        }
    
        if(newGeom != null) {
            l1.setGeometry(newGeom);
            resultLink = l1;
            network.removeLink(l2.getId());
            // Both meeting nodes are removed only if nothing else refers to them.
            if(isDanglingNode(delN1))
                network.removeNode(delN1.getId());
            if(isDanglingNode(delN2))
                network.removeNode(delN2.getId());
        }
        return(resultLink);
    }

    /**
     * The old node keeps its other links and elements, while only this link moves to a new node at
     * the same point. Null means the node is not an endpoint of the link; for a loop link, only
     * the start is changed.
     */
    private NFENode disconnectNetElems(NFELink link, NFENode node) {
        NFENode newNode = null;
        NFENetwork network = model.getNetwork();

        if(link.getStartNode().equals(node)) {
            newNode = model.getManipulator().createNode(node.getGeometry().getPoint());
            network.changeLinkStartNode(link.getId(), newNode.getId());
        } else if(link.getEndNode().equals(node)) { 
            newNode = model.getManipulator().createNode(node.getGeometry().getPoint());
            network.changeLinkEndNode(link.getId(), newNode.getId());
        }
        return(newNode);
    }

    /**
     * Returns the first member of the common line-point rule instance that is neither input
     * element, or null when there is no such instance or member.
     */
    private NFEFeatureElement getThirdRuleInstanceMember(NFEFeatureElement nfe1, NFEFeatureElement nfe2) {
        NFEFeatureElement result = null;

        NFERuleInstance ri = getCommonLPRuleInstance(nfe1, nfe2);
        if(ri != null) {
            Collection rirs = ri.getRelations();
            Iterator it = rirs.iterator();
            while(result == null && it.hasNext()) {
                NFERuleInstanceRelation rir = (NFERuleInstanceRelation)it.next();
                NFEFeatureElement fe = rir.getFeatureElement(); 
                if(!nfe1.equals(fe) && !nfe2.equals(fe))
                    result = fe;
            }
        }
        return(result);
    }

    /**
     * Returns the first line-point rule instance, in the order of nfe1's instances, that nfe2 also
     * has.
     */
    private NFERuleInstance getCommonLPRuleInstance(NFEFeatureElement nfe1, NFEFeatureElement nfe2) {
        NFERuleInstance result = null;
        NFERulesModel model = this.model.getRulesModel();

        Collection ris1 = model.getRuleInstances(nfe1, NFEConnectivityRule.ConnectivityRuleType.LINE_POINT);
        Collection ris2 = model.getRuleInstances(nfe2, NFEConnectivityRule.ConnectivityRuleType.LINE_POINT);
        if(ris1 != null && !ris1.isEmpty() &&
           ris2 != null && !ris2.isEmpty()) {
            Iterator it = ris1.iterator();

            while(result == null && it.hasNext()) {
                NFERuleInstance tri = (NFERuleInstance)it.next();
                if(ris2.contains(tri))
                    result = tri;
            }
        }
        return(result);
    }

    /**
     * Gathers rule instances of any type held by both elements. The result is null rather than an
     * empty collection when none are shared.
     */
    private Collection<NFERuleInstance> getCommonRuleInstances(NFEFeatureElement nfe1, NFEFeatureElement nfe2) {
        Collection result = null;
        NFERulesModel model = this.model.getRulesModel();

        Collection ris1 = model.getRuleInstances(nfe1);
        Collection ris2 = model.getRuleInstances(nfe2);

        if(ris1 != null && !ris1.isEmpty() &&
           ris2 != null && !ris2.isEmpty()) {
            
            Iterator it1 = ris1.iterator();

            while(it1.hasNext()) {
                NFERuleInstance tri = (NFERuleInstance)it1.next();
                if(ris2.contains(tri)) {
                    if(result == null) {
                        result = new LinkedList();
                    }
                    result.add(tri);
                }
            }
        }
        return(result);
    }

    /**
     * Only the first feature element on the chosen endpoint node is checked for shared rule
     * instances.
     */
    private Collection<NFERuleInstance> getConnectionRuleInstances(NFEFeatureElement connectable, boolean firstPoint) {
        Collection result = null;

        NFELink l = (NFELink)connectable.getNetworkElement();
        NFENode n = (firstPoint) ? l.getStartNode() : l.getEndNode();
        Collection fels = model.getFeatureElementsOnNetworkElement(n);
        if(fels != null && !fels.isEmpty()) {
            NFEFeatureElement fel = (NFEFeatureElement)CollectionUtils.pickElement(fels, 0);
            result = getCommonRuleInstances(connectable, fel);
        }
        return(result);
    }

    /**
     * With nodeLocation 1 the node must be the link's end node; any other value checks the start
     * node. Pairs that are not one node and one link give false.
     */
    private boolean connectionExists(NFEFeatureElement nfe1, NFEFeatureElement nfe2, int nodeLocation) {
        NFENetworkElement ne1 = nfe1.getNetworkElement();
        NFENetworkElement ne2 = nfe2.getNetworkElement();
        boolean result = false;
        NFENode n = null;
        NFELink l = null;

        if(ne1.isNode() && ne2.isLink()) {
            n = (NFENode)ne1;
            l = (NFELink)ne2;
        } else if(ne2.isNode() && ne1.isLink()) {
            n = (NFENode)ne2;
            l = (NFELink)ne1;
        }

        if(n != null && l != null)
            result = n.equals((nodeLocation==1)?l.getEndNode():l.getStartNode());

        return(result);
    }

    /**
     * A nodeLocation of 1 counts in links, 2 counts out links, and any other value counts all
     * links.
     */
    private int getConnCount(NFEFeatureElement fe, int nodeLocation) {
        int counter = 0;
        if(FeatureElement.FeatureElementType.POINT_ON_NODE == fe.getType()) {
            NFENode n = (NFENode)fe.getNetworkElement();
            switch (nodeLocation) {
                case 1: counter = n.getNumberOfInLinks(); break;
                case 2: counter = n.getNumberOfOutLinks(); break;
                default: counter = n.getNumberOfLinks(); break;
            }
        }
        return(counter);
    }

    private int getConnCount(NFEFeatureElement fe, long layerId, long classId, int nodeLocation) {
        int counter = 0;
        
        if(FeatureElement.FeatureElementType.POINT_ON_NODE == fe.getType()) {
            NFENode n = (NFENode)fe.getNetworkElement();
            // Any nodeLocation other than 1 selects the out links.
            Collection<NFELink> links = (nodeLocation == 1) ? n.getInLinks(): n.getOutLinks();
            for(NFELink link : links) {
                counter += countMatchingTypes(model.getFeaturesOnNetworkElement(link), layerId, classId);
            }
        }
        return(counter);
    }

    /**
     * A feature is skipped only when a non-wildcard id differs. For example, layerId ANY with
     * classId 5 counts every class-5 feature in any layer.
     */
    private int countMatchingTypes(Collection<NFEFeature> coll, long layerId, long classId) {
        int counter = 0;
        if(coll != null && !coll.isEmpty()) {
            for(NFEFeature f : coll) {
                if(NFEConnectivityRule.ANY_FEATURE_LAYER_ID != layerId && f.getFeatureLayer().getId() != layerId)
                    continue;
                if(NFEConnectivityRule.ANY_FEATURE_CLASS_ID != classId && f.getFeatureClass().getId() != classId)
                    continue;
                counter++;
            }
        }
        return(counter);
    }
   
}
