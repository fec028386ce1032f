package oracle.spatial.network.nfe.model.network;

import java.util.Collection;

import oracle.spatial.network.nfe.model.event.NFEEventDispatcher;
import oracle.spatial.network.nfe.model.event.NFEModelListener;

/**
 * Base class for a network model, containing network information.
 */
public abstract class NFENetwork
{
  private String name = null;
  private long id = 0;
  private NFENetworkMetadata metadata = null;
  private NFEEventDispatcher<NFEModelListener> eventDispatcher = null;

  public void setId(long id)
  {
    this.id = id;
  }

  public long getId()
  {
    return this.id;
  }
  
  /**
   * Set the name of this network.
   */
  public void setName(String name)
  {
    this.name = name;
  }

  /**
   * Get the name of this network.
   */
  public String getName()
  {
    return name;
  }
  
  /**
   * Set network metadata.
   * @param metadata
   */
  public void setMetadata(NFENetworkMetadata metadata)
  {
    this.metadata = metadata;
  }

  /**
   * Get network metadata.
   * @return network metadata
   */
  public NFENetworkMetadata getMetadata()
  {
    return metadata;
  }

  /**
   * Set event dispatcher associated with this network.
   */
  public void setEventDispatcher(NFEEventDispatcher<NFEModelListener> dispatcher)
  {
    this.eventDispatcher = dispatcher;
  }

  /**
   * Get event dispatcher associated with this network.
   */
  public NFEEventDispatcher<NFEModelListener> getEventDispatcher()
  {
    return eventDispatcher;
  }
  
  /**
   * Get all node elements in this model.
   * @return collection of nodes
   */
  public abstract Collection<NFENode> getNodes();

  /**
   * Get all link elements in this model.
   * @return collection of links
   */
  public abstract Collection<NFELink> getLinks();

  /**
   * Get the node element with a given ID, or null if this ID was not used yet.
   */
  public abstract NFENode getNode(long id);

  /**
   * Get the link element with a given ID, or null if this ID was not used yet.
   */
  public abstract NFELink getLink(long id);
  
  /**
   * Remove node with a given ID from this model.
   * Also removes connected links from this model.
   * @return node with specified ID, or null if no node found
   * @param id
   */
  public abstract NFENode removeNode(long id);
  
  /**
   * Remove link with a given ID from this model.
   * @return link with specified ID, or null if no link found
   * @param id
   */
  public abstract NFELink removeLink(long id);
  
  /**
   * Check if this model contains the given node or link.
   * @param element
   * @return true if this model contains the element 
   */
  public abstract boolean contains(NFENetworkElement element);

  /**
   * Add a <code>NFENode</code> to this network model
   * Return true if node added successfully, otherwise false.
   * Return false if the node already exists in this model
   * @see NFENode
   * @param node
   */
  public abstract boolean addNode(NFENode node);
  
  /**
   * Add a collection of <code>NFENode</code>s to this network model.
   */
  public abstract void addNodes(Collection<NFENode> nodes);
  
  /**
   * Add a <code>NFELink</code> connecting its source <code>NFENode</code>
   * to the target <code>NFENode</code> to this network model.
   * Does not add missing nodes automatically to this model.
   * @see NFELink
   * @param link
   * @return true if added successfully, false otherwise
   */
  public abstract boolean addLink(NFELink link);
  
  /**
   * Add a <code>NFELink</code> connecting a source <code>NFENode</code>
   * with ID <code>sourceNodeId</code> to a target <code>NFENode</code>
   * with ID <code>targetNodeId</code> to this network model.
   * Automatically add start and end nodes to model if they are not contained
   * @see NFELink
   * @param link
   * @return true if added successfully, false otherwise
   */
  public abstract boolean addLink(NFELink link, long sourceNodeId, long targetNodeId);

  /**
   * Add a collection of <code>NFELink</code>s to this network model. 
   * Does not add missing nodes automatically to this model.
   */
  public abstract void addLinks(Collection<NFELink> links);

  /**
   * Change start node of an existing link.<br>
   * Change source of link with id <linkId> from its current start
   * node to other node in model specified by its id: <startNodeId>. 
   * Keeps links and nodes lists consistent after this change. 
   * @param linkId
   * @param startNodeId
   */
  public abstract boolean changeLinkStartNode(long linkId, long startNodeId);
  
  /**
   * Change end node of an existing link.<br>
   * Change target of link with id <linkId> from its current end
   * node to other node in model specified by its id: <endNodeId>. 
   * Keeps links and nodes lists consistent after this change. 
   * @param linkId
   * @param endNodeId
   */
  public abstract boolean changeLinkEndNode(long linkId, long endNodeId);

  /**
   * Notify that a property of a network element has changed.
   * @param source
   * @param propertyName
   * @param oldValue
   */
  protected abstract void notifyPropertyChanged(Object source, 
                                                String propertyName, 
                                                Object oldValue);

  /**
   * Set start/end node for the given link. Start node will be set if 
   * isStart is true. 
   * @param link
   * @param node
   * @param isStart
   */
  protected void setLinkNode(NFELink link, NFENode node, boolean isStart)
  {
    // The network goes through these protected hooks, so outside code cannot change links or node
    // link sets without keeping both sides in step.
    link.setNode(node, isStart);
  }
  
  /**
   * Add <code>link</code> to <code>node</code>'s
   * in/out links list, depending on isInLink.
   * @param node
   * @param link
   * @param isInLink
   * @return true if added successfully to node, false otherwise
   * @see NFENode#addLink(NFELink, boolean)
   */
  protected boolean addNodeLink(NFENode node, NFELink link, boolean isInLink)
  {
    // Throws IllegalArgumentException if link is null, and a NullPointerException if node is null.
    return node.addLink(link, isInLink);
  }

  /**
   * Remove <code>link</code> from <code>node</code>'s
   * in/out links list, depending on isInLink.
   * @param node
   * @param link
   * @param isInLink
   * @return true if removed successfully from node, false otherwise
   * @see NFENode#removeLink(NFELink, boolean)
   */
  protected boolean removeNodeLink(NFENode node, NFELink link, boolean isInLink)
  {
    // Returns false if the link was not in the chosen set of the node.
    return node.removeLink(link, isInLink);
  }

  /**
   * Add a model listener to this network.
   */
  public abstract void addModelListener(NFEModelListener listener);

  /**
   * Remove a model listener from this network.
   */
  public abstract void removeModelListener(NFEModelListener listener);

}
