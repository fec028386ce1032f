package oracle.spatial.network.nfe.vis.maps.core;

/**
 * Defines a layer that supports query, retrieval and manipulation on
 * GeoObjects.
 * 
 * 
 */
public interface GeoObjectLayer extends Layer {

  /**
   * Returns an array of all GeoObjects in this layer;
   */
  public GeoObject[] getObjects();

  /**
   * Returns <code>GeoObject</code> associated with a key if it is in the layer.
   * 
   * @param key the key to be searched. 
   */
  public GeoObject getObject(Object key);
}
