/*
 * Holds the definition of one kind of feature: its id, name, shape, style, connection limits,
 * owning layer, attribute constraints keyed by attribute name, and a list of predefined connected
 * points. Both collections are created on the first add, so their getters return null until
 * something has been added. createCopy copies shape, style and layer references as they are. It
 * copies each constraint and connected point, and points each copied point's line feature class at
 * the new class.
 */
package oracle.spatial.network.nfe.model.feature;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.sdovis.style.Style;

/**
 * NFEFeatureClass and related classes model the definition of the features.
 * This class is the basic implementation.
 * 
 * @see NFEFeatureClass
 * @see NFEFeatureLayer
 */
public class NFEBasicFeatureClass extends NFEFeatureClass {

  private long id = 0;
  private String name = null;
  private NFEFeatureShape shape = null;
  private String styleName = null;
  private Style style = null;
  private Map<String, NFEAttributeConstraint> attrConstraints = null;
  private NFEFeatureLayer featureLayer = null;
  /**
   * Both connection limits start at -1 and keep that value until a setter changes them; the
   * setters apply no range check.
   */
  private int maxInConn = -1;
  private int maxOutConn = -1;
  private List<NFEPredefinedConnectedPoint> predefConnPoints = null;
  
  @Override
  public long getId() {
  
    return this.id;
  }

  @Override
  public void setId(long id) {
    
    this.id = id;
  }

  @Override
  public NFEFeatureLayer getFeatureLayer() {
    return featureLayer;
  }
  
  @Override
  public void setFeatureLayer(NFEFeatureLayer featureLayer) {
    this.featureLayer = featureLayer;
  }
  
  @Override
  public String getName() {
  
    return this.name;
  }

  @Override
  public void setName(String name) {
  
    this.name = name;
  }

  @Override
  public NFEFeatureShape getShape() {
  
    return this.shape;
  }

  @Override
  public void setShape(NFEFeatureShape shape) {
  
    this.shape = shape;
  }

  @Override
  public int getMaxInConnections() {
  
    return this.maxInConn;
  }

  @Override
  public void setMaxInConnections(int maxInConn) {

    this.maxInConn = maxInConn;
  }

  @Override
  public int getMaxOutConnections() {

    return this.maxOutConn;
  }

  @Override
  public void setMaxOutConnections(int maxOutConn) {

    this.maxOutConn = maxOutConn;
  }

  @Override
  public String getStyleName() {
  
    return this.styleName;
  }

  @Override
  public void setStyleName(String styleName) {
  
    this.styleName = styleName;    
  }

  @Override
  public Style getStyle() {
  
    return this.style;
  }

  @Override
  public void setStyle(Style style) {
  
    this.style = style;
  }

  @Override
  public Collection<NFEAttributeConstraint> getAttributeConstraints() {
    // Returns null, not an empty collection, when no constraint was ever added; otherwise returns
    // the map's live values view, so later adds and removes show through it.
    Collection<NFEAttributeConstraint> result = null;
    if (attrConstraints != null) {
      result = attrConstraints.values();
    }
    return result;
  }

  @Override
  public void addAttributeConstraint(NFEAttributeConstraint constraint) {
    if (constraint == null) {
      throw new IllegalArgumentException("null attribute constraint");
    }
    
    NFEAttributeDescriptor atrrDes = constraint.getAttributeDescriptor();
    if (atrrDes == null) {
      throw new IllegalArgumentException("null constraint's attribute descriptor");
    }
    if (atrrDes.getName() == null) {
      throw new IllegalArgumentException("null attribute descriptor name");
    }
    
    if (attrConstraints == null) {
      attrConstraints = new HashMap<String, NFEAttributeConstraint>();
    }
    // Keyed by the descriptor name, so a second constraint for the same attribute name replaces
    // the first; e.g. adding constraint A and then constraint B, both on attribute "width", leaves
    // only B.
    attrConstraints.put(atrrDes.getName(), constraint);
  }

  @Override
  public boolean removeAttributeContraint(NFEAttributeConstraint constraint) {
    if (constraint == null) {
      throw new IllegalArgumentException("null attribute constraint");
    }

    NFEAttributeDescriptor atrrDes = constraint.getAttributeDescriptor();
    if (atrrDes == null) {
      throw new IllegalArgumentException("null constraint's attribute descriptor");
    }
    if (atrrDes.getName() == null) {
      throw new IllegalArgumentException("null attribute descriptor name");
    }

    boolean removed = false;
    if (attrConstraints != null) {
      // Removal matches by attribute name only, so any constraint whose descriptor has the same
      // name removes the stored one, even if it is a different object.
      removed = (attrConstraints.remove(atrrDes.getName()) != null);
    }
    return removed;
  }

  @Override
  public List<NFEPredefinedConnectedPoint> getPredefinedConnectedPoints() {
    List<NFEPredefinedConnectedPoint> result = null;
    if (predefConnPoints != null) {
      // Read-only view over the internal list: callers cannot modify it, but later adds and
      // removes on this class still show through it; null is returned when nothing was ever added.
      result = Collections.unmodifiableList(predefConnPoints);
    }
    return result;
  }

  @Override
  public void addPredefinedConnectedPoint(
      NFEPredefinedConnectedPoint predefConnPoint) {
    if (predefConnPoint == null) {
      throw new IllegalArgumentException("null predefined connected point");
    }

    if (predefConnPoints == null) {
      predefConnPoints = new LinkedList<NFEPredefinedConnectedPoint>();
    }
    // A LinkedList keeps insertion order and accepts duplicates, so the same point added twice is
    // stored twice.
    predefConnPoints.add(predefConnPoint);
  }

  @Override
  public boolean removePredefinedConnectedPoint(
      NFEPredefinedConnectedPoint predefConnPoint) {
    boolean removed = false;
    if (predefConnPoints != null) {
      // List.remove drops only the first element equal to the argument; a null argument returns
      // false because add never stores null.
      removed = predefConnPoints.remove(predefConnPoint);
    }
    return removed;
  }
  
  @Override
  public NFEFeatureClass createCopy() {
    NFEBasicFeatureClass copy = new NFEBasicFeatureClass();
    
    copy.setId(this.id);
    copy.setName(this.name);
    copy.setShape(this.shape);
    copy.setMaxOutConnections(this.maxOutConn);
    copy.setMaxInConnections(this.maxInConn);
    copy.setStyle(this.style);
    copy.setStyleName(this.styleName);
    copy.setFeatureLayer(this.featureLayer);
    
    if (this.attrConstraints != null) {
      Collection<NFEAttributeConstraint> collConstraints = attrConstraints.values();
      for (NFEAttributeConstraint constraint : collConstraints) {
        // Constraints are copied through addAttributeConstraint, so each copy must still carry a
        // named descriptor or the copy fails with IllegalArgumentException.
        copy.addAttributeConstraint(constraint.createCopy());
      }
    }
    if (this.predefConnPoints != null) {
      for (NFEPredefinedConnectedPoint pcp : predefConnPoints) {
        NFEPredefinedConnectedPoint newPcp = pcp.createCopy();
        // The copied point is re-pointed so that its line feature class is the new copy rather
        // than this class; its point feature class stays as it was copied.
        newPcp.setLineFeatureClass(copy);
        copy.addPredefinedConnectedPoint(newPcp);
      }
    }
    return copy;
  }
}
