package oracle.spatial.network.nfe.model.network;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * A node element in a network model.
 */
public class NFEBasicNode
  extends NFENode
{
  private long parentNodeId = 0;
  private int hierarchyLevel = 0;
  private long partitionId = 0;
  
  private Collection<NFELink> inLinks = null;
  private Collection<NFELink> outLinks = null;
  
  /** 
   * Default constructor. 
   */
  public NFEBasicNode()
  {
    // The in and out sets are never null after construction, so the getters and counters below
    // need no null checks; being hash sets, adding a link already present returns false and
    // changes nothing.
    inLinks = new HashSet();
    outLinks = new HashSet();
  }

  /**
   * Set this node's hierarchy level
   * @param hierarchyLevel
   */
  public void setHierarchyLevel(int hierarchyLevel)
  {
    // An event is sent only when the value really changes, and it carries the old value; the new
    // one is read from the node itself.
    if (this.hierarchyLevel != hierarchyLevel) {
      int oldHierarchyLevel = this.hierarchyLevel;
      this.hierarchyLevel = hierarchyLevel;
      notifyPropertyChanged(PROP_HIERARCHY_LEVEL, oldHierarchyLevel);
    }
  }

  /**
   * Get this node's hierarchy level 
   * @return hierarchy level
   */
  public int getHierarchyLevel()
  {
    return hierarchyLevel;
  }

  /**
   * Set this node's parent node's ID
   * @param parentNodeId
   */
  public void setParentNodeId(long parentNodeId)
  {
    if (this.parentNodeId != parentNodeId) {
      long oldParentNodeId = this.parentNodeId;
      this.parentNodeId = parentNodeId;
      notifyPropertyChanged(PROP_PARENT_NODE_ID, oldParentNodeId);
    }
  }

  /**
   * Get this node's parent node's ID. 
   * @return parent's node ID
   */
  public long getParentNodeId()
  {
    return parentNodeId;
  }

  /**
   * Get collection of all this node's links. 
   * @return collection of links
   */
  public Collection<NFELink> getLinks()
  {
    // The set is sized to the sum of both counts. A link that is in both sets, such as a loop from
    // this node to itself, appears only once, so the result can be smaller than
    // getNumberOfLinks().
    Collection<NFELink> result =
      new HashSet(getNumberOfInLinks() + getNumberOfOutLinks());
    // A fresh set is returned, so a caller changing it does not touch this node's links.
    result.addAll(inLinks);
    result.addAll(outLinks);
    return result;
  }

  /**
   * Get collection of all incoming links
   * @return collection of links
   */
  public Collection<NFELink> getInLinks()
  {
    // This is a read-only view, not a copy: it reflects later adds and removes, and calling add or
    // remove on it throws UnsupportedOperationException.
    return Collections.unmodifiableCollection(inLinks);
  }

  /**
   * Get collection of all outgoing links
   * @return collection of links 
   */
  public Collection<NFELink> getOutLinks()
  {
    return Collections.unmodifiableCollection(outLinks);
  }

  /**
   * Get number of incoming and outgoing links
   * @return number of links
   */
  public int getNumberOfLinks()
  {
    // A loop link is counted twice here, once as incoming and once as outgoing.
    return inLinks.size() + outLinks.size();
  }

  /**
   * Get number of incoming links
   * @return numnber of links
   */
  public int getNumberOfInLinks()
  {
    return inLinks.size();
  }

  /**
   * Get number of outgoing links
   * @return number of links
   */
  public int getNumberOfOutLinks()
  {
    return outLinks.size();
  }

  /**
   * Get partition ID assigned to this node
   * @return partition ID
   */
  public long getPartitionId()
  {
    return partitionId;
  }

  /**
   * Set partition ID to be assigned to this node
   * @param partitionId
   */
  public void setPartitionId(long partitionId)
  {
    // Unlike the other setters, this one sends no property change event.
    this.partitionId = partitionId;
  }

  /** 
   * Add link to this node's incoming links if incomingLink is true,
   * else add to outgoing links 
   * @return link was added or not
   * @param link
   * @param incomingLink
   */
  protected boolean addLink(NFELink link, boolean incomingLink)
  {
    if (link == null) {
      throw new IllegalArgumentException("null link");
    }
    // Returns false if the link was already in the chosen set. Only the node's own set changes;
    // the link's start or end node is left as it is.
    return (incomingLink) ? inLinks.add(link) : outLinks.add(link);
  }

  /**
   * Remove link from this node's incoming links if isInLink is true,
   * else remove from outgoing links 
   * @return link was removed or not
   * @param link
   * @param isInLink
   */
  protected boolean removeLink(NFELink link, boolean isInLink)
  {
    if (link == null) {
      throw new IllegalArgumentException("null link");
    }
    int i;
    return (isInLink) ? inLinks.remove(link) : outLinks.remove(link);
  }

  /**
   * @see NFENetworkElement#createCopy()
   */
  public NFENetworkElement createCopy()
  {
    // The copy gets no links. Copying the id means the copy builds the same N_ key; the geometry
    // object is shared, not cloned.
    NFENode newNode = new NFEBasicNode();
    newNode.setId(this.getId());
    newNode.setGeometry(this.getGeometry());
    // setName ignores null, so this check only avoids a call that would do nothing.
    if(this.getName() != null)
      newNode.setName(this.getName());
    newNode.setCost(this.getCost());
    newNode.setActive(this.isActive());
    // The network is set last, so none of the setters above send events for the copy, because
    // notifyPropertyChanged does nothing while the network is null.
    newNode.setNetwork(this.getNetwork());
    
    newNode.setParentNodeId(this.parentNodeId);
    newNode.setHierarchyLevel(this.hierarchyLevel);
    newNode.setPartitionId(this.partitionId);
    
    return newNode;
  }

}
