package oracle.spatial.network.nfe.vis.maps.core;

import java.util.List;

/**
 * Defines a layer that supports hover.
 * 
 * 
 */
public interface HoverableLayer extends GeoObjectLayer {

  /**
   * Sets a list of objects be in hover.
   * 
   * @param hover collection of <code>GeoObject</code>s to be hovered.
   * @return true if the hover has changed, false otherwise.
   */
  public boolean setHover(List<GeoObject> hover);

  /**
   * Clears the hover.
   * 
   * @return true if this clear the hover, false if hover is empty.
   */
  public boolean clearHover();

  /**
   * Returns a list of GeoObject that are in hover.
   * 
   * @return the list of hovers.
   */
  public List<GeoObject> getHover();

  /**
   * Checks if the <code>GeoObject</code> is in hover. 
   * 
   * @param object GeoObject to be checked.
   * @return true if object is hover, false otherwise.
   */
  public boolean isHover(GeoObject object);

  /**
   * Returns the number of objects that are in hover. 
   * 
   * @return integer representing number of objects that are hover.
   */
  public int numHovered();
}
