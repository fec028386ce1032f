package oracle.spatial.network.nfe.model.network;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.spatial.network.nfe.model.event.NFEBasicEventDispatcher;
import oracle.spatial.network.nfe.model.event.NFEEventDispatchException;
import oracle.spatial.network.nfe.model.event.NFEEventSupport;
import oracle.spatial.network.nfe.model.event.NFEModelEvent;
import oracle.spatial.network.nfe.model.event.NFEModelListener;
import oracle.spatial.network.nfe.model.event.NFEModelObjectEvent;
import oracle.spatial.network.nfe.model.event.NFEModelObjectPropertyChangedEvent;
import oracle.spatial.network.nfe.model.event.NFEModelObjectsEvent;
import oracle.spatial.network.nfe.util.LongHashTable;

/**
 * Basic implementation of a {@link NFENetwork}. Networks's nodes and links are
 * kept in maps.
 */
public class NFEBasicNetwork extends NFENetwork {

	/**
	 * Both maps are keyed by element id, so ids must be unique within nodes and within links.
	 */
	private Map<Long, NFENode> nodes = null;

	private Map<Long, NFELink> links = null;

	private NFEEventSupport<NFEModelListener> modelEventSupport = null;

	public NFEBasicNetwork() {
		this.nodes = new LongHashTable<NFENode>();
		this.links = new LongHashTable<NFELink>();

		this.modelEventSupport = new NFEEventSupport<NFEModelListener>();

		// A dispatcher is installed from the start, so events fire unless it is later set to null.
		setEventDispatcher(new NFEBasicEventDispatcher<NFEModelListener>());
	}

	public Collection<NFENode> getNodes() {
		return nodes.values();
	}

	public Collection<NFELink> getLinks() {
		return links.values();
	}

	public NFENode getNode(long nodeId) {
		return nodes.get(nodeId);
	}

	public NFELink getLink(long linkId) {
		return links.get(linkId);
	}

	/**
	 * Looks up by id only. A different object with the same id counts as contained.
	 */
	public boolean contains(NFENetworkElement networkElement) {
		if (networkElement.isLink()) {
			return links.containsKey(networkElement.getId());
		} else {
			return nodes.containsKey(networkElement.getId());
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @param node
	 *            the node to be added
	 * @return true if the node is added, or false if a node with the same ID
	 *         is already included in this network
	 */
	public boolean addNode(NFENode node) {
		if (node == null) {
			throw new IllegalArgumentException("null node");
		}

		boolean added = false;

		// A duplicate id is ignored, not replaced, and no event is sent for it.
		if (!nodes.containsKey(node.getId())) {
			nodes.put(node.getId(), node);
			node.setNetwork(NFEBasicNetwork.this);
			added = true;

			notifyNetworkElementAdded(node);
		}

		return added;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @param nodesToAdd
	 *            the nodes to be added
	 */
	public void addNodes(Collection<NFENode> nodesToAdd) {
		if (nodesToAdd == null) {
			throw new IllegalArgumentException("null collection");
		}

		Collection<NFENode> actuallyAddedNodes = null;
		// A null entry throws midway. Nodes before it stay added but are not announced, because
		// the batch event is sent only at the end.
		for (NFENode node : nodesToAdd) {
			if (node == null) {
				throw new NullPointerException("null node");
			}

			// Unlike addNode, this skips nodes without geometry.
			if (!nodes.containsKey(node.getId()) && (node.getGeometry() != null)) {
				nodes.put(node.getId(), node);
				node.setNetwork(NFEBasicNetwork.this);

				if (actuallyAddedNodes == null) {
					actuallyAddedNodes = new LinkedList<NFENode>();
				}
				actuallyAddedNodes.add(node);
			}
		}

		// One batch event for the whole call, and none when nothing was added.
		if ((actuallyAddedNodes != null) && !actuallyAddedNodes.isEmpty()) {
			notifyNetworkElementsAdded(actuallyAddedNodes);
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @param link
	 *            the link to be added
	 * @param startNodeId
	 *            start node ID
	 * @param endNodeId
	 *            end node ID
	 * @return true if the link and nodes are included without conflicts or false
	 *         if the correctness of the network cannot be preserved (this
	 *         method always adds the link and nodes if there are successfully
	 *         found , if the link is already a part of this network, nothing
	 *         will be done with the link regardless of the found node)
	 */
	public boolean addLink(NFELink link, long startNodeId, long endNodeId) {
		if (link == null) {
			throw new IllegalArgumentException("null link");
		}

		boolean added = false;

		// A link whose id is already present is left untouched. Both nodes must already be in this
		// network, found by the given ids.
		if (!links.containsKey(link.getId())) {
			NFENode startNode = getNode(startNodeId);
			NFENode endNode = getNode(endNodeId);

			if ((startNode != null) && (endNode != null)) {
				// the link and all nodes are in the netwrok
				// now add the link to the nodes and put them in the map
				links.put(link.getId(), link);

				// TODO check the case "Should a bidirected link be added to
				// both nodes both as an in-link and as an out-link?"
				setLinkNode(link, startNode, true);
				// The link's own ends are rewired to the network's nodes before the nodes list the
				// link. The start node holds it as an out-link and the end node as an in-link.
				setLinkNode(link, endNode, false);

				addNodeLink(startNode, link, false);
				addNodeLink(endNode, link, true);				

				link.setNetwork(NFEBasicNetwork.this);
				added = true;

				notifyNetworkElementAdded(link);
			}
		}

		return added;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @param link
	 *            the link to be added
	 * @return true if the link and nodes are included without conflicts or false
	 *         if the correctness of the network cannot be preserved (this
	 *         method always adds the link and nodes if they are already a part
	 *         of this network)
	 */
	public boolean addLink(NFELink link) {
		if (link == null) {
			throw new IllegalArgumentException("null link");
		}
		if (link.getStartNode() == null) {
			throw new IllegalArgumentException("link's start node is null");
		}
		if (link.getEndNode() == null) {
			throw new IllegalArgumentException("link's end node is null");
		}

		boolean added = false;

		// Ends are resolved by id to the network's own node objects. The link's own node
		// references are not changed here.
		if (!links.containsKey(link.getId())) {			
			NFENode startNode = getNode(link.getStartNode().getId());
			NFENode endNode = getNode(link.getEndNode().getId());

			if ((startNode != null) && (endNode != null)) {
				// the link and all nodes are in the network
				// now add the link to the nodes and put them in the map
				links.put(link.getId(), link);
				addNodeLink(startNode, link, false);
				addNodeLink(endNode, link, true);					

				link.setNetwork(NFEBasicNetwork.this);
				added = true;

				notifyNetworkElementAdded(link);
			}
		}

		return added;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * The nodes of the added link shall exists or shall be added before adding
	 * the links. The links will be added if their nodes exist in the current
	 * network.
	 */
	public void addLinks(Collection<NFELink> linksToAdd) {
		if (linksToAdd == null) {
			throw new IllegalArgumentException("null collection");
		}
		
		Collection<NFELink> actuallyAddedLinks = null;
		for (NFELink link : linksToAdd) {
			if (link == null) {
				throw new NullPointerException("null link");
			}

			if (!links.containsKey(link.getId())) {
				NFENode startNode = link.getStartNode();
				NFENode endNode = link.getEndNode();

				if (startNode == null) {
					throw new IllegalArgumentException("link's start node is null");
				}
				if (endNode == null) {
					throw new IllegalArgumentException("link's end node is null");
				}

				// Like addLink(NFELink), this registers the link with the stored node objects
				// that have the same ids, not the link's own node objects.
				if (contains(startNode) && contains(endNode)) {
					startNode = getNode(startNode.getId());
					endNode = getNode(endNode.getId());
					// the link and all nodes are in the network				
					// now add the link to the nodes and put them in the map
					links.put(link.getId(), link);
					addNodeLink(startNode, link, false);
					addNodeLink(endNode, link, true);					

					if (actuallyAddedLinks == null) {
						// Kept as a set, so the batch event carries no order.
						actuallyAddedLinks = new HashSet<NFELink>();
					}
					link.setNetwork(NFEBasicNetwork.this);
					actuallyAddedLinks.add(link);
				}
			}
		}

		if ((actuallyAddedLinks != null) && !actuallyAddedLinks.isEmpty()) {
			notifyNetworkElementsAdded(actuallyAddedLinks);
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @param nodeId
	 *            the id of the node to be removed
	 * @return the removed node, or null if no node with such id exists
	 */
	public NFENode removeNode(long nodeId) {
		NFENode node = getNode(nodeId);
		if (node != null) {
			if (node.getNumberOfLinks() > 0) {
				throw new IllegalStateException(
						"cannot remove a connected node");
			}

			nodes.remove(nodeId);
			notifyNetworkElementRemoved(node);
		}

		return node;
	}

	@Override
	public NFELink removeLink(long linkId) {
		NFELink link = links.remove(linkId);
		if (link != null) {

			// The link is unhooked from both end nodes before the removal event is sent.
			removeNodeLink(link.getStartNode(), link, false);
			removeNodeLink(link.getEndNode(), link, true);			
			notifyNetworkElementRemoved(link);
		}

		return link;
	}

	@Override
	public boolean changeLinkStartNode(long linkId, long startNodeId) {
		boolean changed = false;
		
		NFELink link = getLink(linkId);
		NFENode startNode = getNode(startNodeId);
		if ((link != null) && (startNode != null)) {						
			NFENode oldStartNode = link.getStartNode();
			// Setting the same node again is a no-op and sends no event.
			if (!startNode.equals(oldStartNode)) {
				
				// update link's start node
				setLinkNode(link, startNode, true);	

				// now add the link to the new start node
				addNodeLink(startNode, link, false);
								
				// remove the link from the old start node
				removeNodeLink(oldStartNode, link, false);
				
				// The event carries the old start node as the old value.
				changed = true;
				notifyPropertyChanged(link, "START_NODE", oldStartNode);
			}
		}

		return changed;
	}

	@Override
	public boolean changeLinkEndNode(long linkId, long endNodeId) {
		boolean changed = false;
		
		NFELink link = getLink(linkId);
		NFENode endNode = getNode(endNodeId);
		if ((link != null) && (endNode != null)) {						
			NFENode oldEndNode = link.getEndNode();
			// Setting the same node again is a no-op and sends no event.
			if (!endNode.equals(oldEndNode)) {
				
				// update link's end node
				setLinkNode(link, endNode, false);	

				// now add the link to the new end node
				addNodeLink(endNode, link, true);
								
				// remove the link from the old end node
				removeNodeLink(oldEndNode, link, true);
				
				// The event carries the old end node as the old value.
				changed = true;
				notifyPropertyChanged(link, "END_NODE", oldEndNode);
			}
		}
		
		return changed;
	}

	@Override
	protected void notifyPropertyChanged(Object sourceObject,
			String propertyName, Object value) {
		// With no dispatcher, changes happen silently.
		if (getEventDispatcher() != null) {
			fireModelEvent(new NFEModelObjectPropertyChangedEvent(
					NFEBasicNetwork.this, sourceObject, propertyName, value),
					"modelObjectPropertyChanged");
		}
	}

	private void notifyNetworkElementAdded(NFENetworkElement networkElement) {
		if (getEventDispatcher() != null) {
			fireModelEvent(new NFEModelObjectEvent(NFEBasicNetwork.this,
					networkElement), "modelObjectAdded");
		}
	}

	private void notifyNetworkElementsAdded(
			Collection<? extends NFENetworkElement> networkElements) {
		if (getEventDispatcher() != null) {
			// Copied into a list for the event, so later changes to the caller's collection do not
			// affect it.
			List<NFENetworkElement> networkElementList = new ArrayList<NFENetworkElement>(
					networkElements);

			fireModelEvent(new NFEModelObjectsEvent(NFEBasicNetwork.this,
					networkElementList, NFENetworkElement.class),
					"modelObjectsAdded");
		}
	}

	private void notifyNetworkElementRemoved(NFENetworkElement networkElement) {
		if (getEventDispatcher() != null) {
			fireModelEvent(new NFEModelObjectEvent(NFEBasicNetwork.this,
					networkElement), "modelObjectRemoved");
		}
	}

	private void fireModelEvent(NFEModelEvent modelEvent, String methodName) {
		// Dispatch failures are rethrown unchecked, so a failing listener can abort the calling
		// mutation after the maps have already been updated.
		try {
			getEventDispatcher().dispatch(modelEvent,
					modelEventSupport.getListeners(), methodName);

		} catch (NFEEventDispatchException e) {
			/*
			 * the client that generates events must take care of it
			 */
			throw new RuntimeException(e);
		}
	}

	public void addModelListener(NFEModelListener modelListener) {
		modelEventSupport.addListener(modelListener);
	}

	public void removeModelListener(NFEModelListener modelListener) {
		modelEventSupport.removeListener(modelListener);
	}
}
