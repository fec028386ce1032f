package oracle.spatial.network.nfe.model.network;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.nfe.model.NFEBasicModelObject;

/**
 * Base class for elements of a network model.
 * 
 * <p><b>Property change events</b></p>
 * The following properties of a network element object can be modified:
 * <ul>
 * <li> name -- property identifier <code>NFENetworkElement.PROP_NAME</code>
 * <li> active status -- identifier <code>NFENetworkElement.PROP_ACTIVE</code>
 * <li> geometry -- identifier <code>NFENetworkElement.PROP_GEOMETRY</code>
 * <li> cost -- identifier <code>NFENetworkElement.PROP_COST</code>
 * <li> id -- identifier <code>NFENetworkElement.PROP_ID</code>
 * </ul>
 * 
 * @see NFEBasicModelObject
 * @see NFEBasicNode
 * @see NFEBasicLink
 */
public abstract class NFENetworkElement extends NFEBasicModelObject
{

  /**
   * Property: NAME.
   * @see #setName(java.lang.String)
   * @see #getName()
   */
  public static final String PROP_NAME = "NAME";
  /**
   * Property: ID.
   * @see #setId(long)
   * @see #getId()
   */
  public static final String PROP_ID = "ID";
  /**
   * Property: ACTIVE.
   * @see #setActive(boolean)
   * @see #isActive()
   */
  public static final String PROP_ACTIVE = "ACTIVE";
  /**
   * Property: GEOMETRY.
   * @see #setGeometry(oracle.spatial.geometry.JGeometry)
   * @see #getGeometry()
   */
  public static final String PROP_GEOMETRY = "GEOMETRY";
  /**
   * Property: COST.
   * @see #setCost(double)
   * @see #getCost()
   */
  public static final String PROP_COST = "COST";
  

  private long id = 0;
  private JGeometry geometry = null;
  private String name = null;
  private double cost = 0;
  private boolean active = true;
  private NFENetwork network = null;
  
  /** 
   * Default constructor. 
   */
  public NFENetworkElement()
  {
  }

  /**
   * Set this network element's id.
   */
  public void setId(long id)
  {
    // The event is sent only if the id really changes. An N_ or L_ key that was already cached
    // keeps the old id.
    if (this.id != id) {
      long oldId = this.id;
      this.id = id;
      notifyPropertyChanged(PROP_ID, oldId);
    }
  }

  /**
   * Get this network element's id.
   */
  public long getId()
  {
    return id;
  }

  /**
   * Set the name of this network element.
   */
  public void setName(String name)
  {
    // A null name is ignored, so once a name has been set it cannot be cleared through this
    // method.
    if(name == null)
      return;
    
    // Because null returned above, the first part is true whenever no name is set yet, so equals
    // is never called on a null field. Setting the same name again sends no event.
    if(this.name == null && name != null || !this.name.equals(name))
    {
      String oldName = this.name;
      this.name = name;
      notifyPropertyChanged(PROP_NAME, oldName);
    }
  }

  /**
   * Get the name of this network element, or null if no name was set.
   */
  public String getName()
  {
    return name;
  }

  /**
   * Set active or inactive status of this network element.
   */
  public void setActive(boolean active)
  {
    if (this.active != active) {
      boolean oldActive = this.active;
      this.active = active;
      notifyPropertyChanged(PROP_ACTIVE, oldActive);
    }
  }

  /**
   * Is this network element active or inactive.
   * @return true if active
   */
  public boolean isActive()
  {
    return active;
  }

  /**
   * Set user-specified cost associated with this network element.
   */
  public void setCost(double cost)
  {
    if (this.cost != cost) {
      double oldCost = this.cost;
      this.cost = cost;
      notifyPropertyChanged(PROP_COST, oldCost);
    }
  }

  /**
   * Get the user-specified cost associated with this network element.
   */
  public double getCost()
  {
    return cost;
  }

  /**
   * Set geometry of this network element.
   */
  public void setGeometry(JGeometry geom)
  {
    // Geometries are compared by reference, so a different but equal JGeometry still counts as a
    // change and sends an event.
    if (this.geometry != geom) {
      JGeometry oldGeom = this.geometry;
      this.geometry = geom;
      notifyPropertyChanged(PROP_GEOMETRY, oldGeom);
    }
  }

  /**
   * Get geometry of this network element.
   */
  public JGeometry getGeometry()
  {
    return geometry;
  }

  /**
   * Associate this element with a network.
   */
  public void setNetwork(NFENetwork network)
  {
    // No event is sent here. Until a network is set, none of the setters send events.
    this.network = network;
  }

  /**
   * Get the network associated with this element.
   */
  public NFENetwork getNetwork()
  {
    return network;
  }

  /**
   * Is <code>this</code> a network node.
   * @return true if this is a node
   */
  public abstract boolean isNode();

  /**
   * Is <code>this</code> a network link.
   * @return true if this is a link
   */
  public abstract boolean isLink();

  /**
   * Get key-formatted id, which is a combination of isNode() value with id.
   * @return key-formatted id
   */
  public abstract String getKey();
  
  /**
   * Create a new instance of an <code>NFENetworkElement</code>, 
   * with all of properties initialized to this <code>NFENetworkElement</code>'s
   * properties.
   * @return a new instance of <code>NFENetworkElement</code> initialized
   */
  public abstract NFENetworkElement createCopy();
  
  /**
   * Notify property change. Only node/link can notify.
   * @param propName
   * @param oldValue
   */
  protected void notifyPropertyChanged(String propName, Object oldValue)
  {
    // Elements that are not attached to a network change silently.
    if(network != null)
      network.notifyPropertyChanged(this, propName, oldValue);
  }

  
}
