package oracle.spatial.network.nfe.model.network;

/**
 * A link connects two network nodes and represents 
 * connections between network nodes.
 */
public abstract class NFELink extends NFENetworkElement
{
  
  /**
   * Link property: LEVEL.
   * @see #getLevel()
   */
  public static final String PROP_LEVEL = "LEVEL";

  /**
   * Link property: BIDIRECTED.
   * @see #isBidirected()
   */
  public static final String PROP_BIDIRECTED = "BIDIRECTED";
  
  /**
   * Link property: PARENT_LINK_ID.
   * @see #getParentLinkId()
   */
  public static final String PROP_PARENT_LINK_ID = "PARENT_LINK_ID";
  
  /**
   * Link property: START_NODE.
   * @see #getStartNode()
   */
  public static final String PROP_START_NODE = "START_NODE";
  
  /**
   * Link property: END_NODE.
   * @see #getEndNode()
   */
  public static final String PROP_END_NODE = "END_NODE";
  
  private NFENode startNode = null;
  private NFENode endNode = null;
  private String key = null;
  
  /**
   * Instantiate with specified start node and end node.
   * @param startNode starting node
   * @param endNode ending node
   */
  public NFELink(NFENode startNode, NFENode endNode)
  {
    // Either node may be null. This constructor does not add the link to the nodes' in or out
    // sets.
    this.startNode = startNode;
    this.endNode = endNode;
  }

  /**
   * Set this link's level
   * @param level
   */
  public abstract void setLevel(int level);

  /**
   * Get this link's level
   * @return level
   */
  public abstract int getLevel();
  
  /**
   * Set bi-directed or not
   * @param biDirected
   */
  public abstract void setBidirected(boolean biDirected);
  
  /**
   * Check if bi-directed
   * @return bi-directed or not
   */
  public abstract boolean isBidirected();

  /**
   * Set this link's parent link's ID
   * @param parentLinkId
   */
  public abstract void setParentLinkId(long parentLinkId);

  /**
   * Get this link parent link's ID
   * @return parent link's id
   */
  public abstract long getParentLinkId();

  /**
   * Get this link start node
   * @return start node
   */
  public NFENode getStartNode()
  {
    return startNode;
  }
  
  /**
   * Get this link end node
   * @return end node
   */
  public NFENode getEndNode()
  {
    return endNode;
  }
  
  /**
   * Set start/end node for this link. We do not change the node's 
   * in/outlinks lists during this operation.
   * @param node
   * @param isStart
   */
  protected void setNode(NFENode node, boolean isStart)
  {
    // Only this link's reference changes; the old and new nodes' link sets must be updated by the
    // caller, as the network's change methods do.
    if (isStart)
      this.startNode = node;
    else
      this.endNode = node;
  }
  
  /**
   * @see NFENetworkElement#isNode
   */
  public boolean isNode()
  {
    return false;
  }

  /**
   * @see NFENetworkElement#isLink
   */
  public boolean isLink()
  {
    return true;
  }

  /**
   * @see NFENetworkElement#getKey
   */
  public String getKey()
  {
    // The key is built once and cached. It is not rebuilt if setId later changes the id, and it
    // stays null while the id is 0; for example, id 42 gives "L_42".
    if(key == null && getId() != 0)
      key = new StringBuffer("L_").append(getId()).toString();
    return key;
  }

}
