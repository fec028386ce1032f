package oracle.spatial.network.nfe.vis.maps.core;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Defines a Geo Object used in <code>Layer</code>.
 * 
 */
public interface GeoObject extends Cloneable {

  /**
   * Implementations must keep equals consistent with hashCode, as objects of this type may be
   * keyed or compared by value rather than identity.
   */
  public boolean equals(Object obj);

  /**
   * Must return equal values for objects that equals reports as equal.
   */
  public int hashCode();

  /**
   * Returns an Object that is used to identify this GeoObject within this
   * <code>Layer</code>.
   */
  public Object getKey();

  /**
   * Sets the key of this object. The key should be used to uniquely identify an
   * object within its parent layer.
   */
  public Object setKey(Object key);

  /**
   * Returns the parent layer of this object
   */
  public Layer getLayer();

  /**
   * Sets the parent layer of this object
   */
  public void setLayer(Layer layer);

  /**
   * Retreives the drawable object of this object.
   */
  public Drawable getDrawable(AffineTransform transform);

  /**
   * Returns the minimum bounding rectangle (reference frame dependent)
   * this object
   */
  public Rectangle2D getMBR();

  /**
   * Returns true if this object is geometrically "sucumbed" to (contained in)
   * the target object.
   * 
   * i.e. "this" object is a sub-element of the target object.
   */
  public boolean isSubElementOf(GeoObject target);

  /**
   * Substract the geometry of the input geo objects from this object.
   * Return null if successful, otherwise, return the remainder geometry.
   */
  public List<GeoObject> substract(List<? extends GeoObject> objects);
}
