package oracle.spatial.network.nfe.model.network;

import java.util.Collection;

/**
 * A node element in a network model.
 * Nodes have a list of NFELinks connected to them
 */
public abstract class NFENode extends NFENetworkElement
{
  
  /**
   * Property: HIERARCHY_LEVEL.
   * @see #getHierarchyLevel()
   */
  public static final String PROP_HIERARCHY_LEVEL = "HIERARCHY_LEVEL";
  /**
   * Property: PARENT_NODE_ID.
   * @see #getParentNodeId()
   */
  public static final String PROP_PARENT_NODE_ID = "PARENT_NODE_ID";

  private String key = null;
  
  /**
   * Set this node's hierarchy level
   * @param hierarchyLevel
   */
  public abstract void setHierarchyLevel(int hierarchyLevel);

  /**
   * Get this node's hierarchy level 
   * @return hierarchy level
   */
  public abstract int getHierarchyLevel();

  /**
   * Set this node's parent node's ID
   * @param parentNodeId
   */
  public abstract void setParentNodeId(long parentNodeId);

  /**
   * Get this node's parent node's ID. 
   * @return parent's node id
   */
  public abstract long getParentNodeId();

  /**
   * Get collection of all this node's links. 
   * @return collection of links
   */
  public abstract Collection<NFELink> getLinks();

  /**
   * Get collection of all incoming links
   * @return collection of links
   */
  public abstract Collection<NFELink> getInLinks();

  /**
   * Get collection of all outgoing links
   * @return collection of links 
   */
  public abstract Collection<NFELink> getOutLinks();

  /**
   * Get number of incoming and outgoing links
   * @return number of links
   */
  public abstract int getNumberOfLinks();

  /**
   * Get number of incoming links
   * @return numnber of links
   */
  public abstract int getNumberOfInLinks();

  /**
   * Get number of outgoing links
   * @return number of links
   */
  public abstract int getNumberOfOutLinks();

  /**
   * Get partition ID assigned to this node
   * @return partition ID
   */
  public abstract long getPartitionId();

  /**
   * Set partition ID to be assigned to this node
   * @param partitionId
   */
  public abstract void setPartitionId(long partitionId);
  
  /** 
   * Add link to this node's incoming links if isInLink is true,
   * else add to outgoing links 
   * @return link was added or not
   * @param link
   * @param isInLink
   */
  protected abstract boolean addLink(NFELink link, boolean isInLink);
  
  /**
   * Remove link from this node's incoming links if isInLink is true,
   * else remove from outgoing links 
   * @return link was removed or not
   * @param link
   * @param isInLink
   */
  protected abstract boolean removeLink(NFELink link, boolean isInLink);
  
  /**
   * @see NFENetworkElement#isNode
   */
  public boolean isNode()
  {
    return true;
  }

  /**
   * @see NFENetworkElement#isLink
   */
  public boolean isLink()
  {
    return false;
  }

  /**
   * @see NFENetworkElement#getKey
   */
  public String getKey()
  {
    // As with links, the key is cached on first use, stays null while the id is 0, and is not
    // rebuilt when the id changes; for example, id 7 gives "N_7".
    if(key == null && getId() != 0)
      key = new StringBuffer("N_").append(getId()).toString();
    return key;
  }
  

}
