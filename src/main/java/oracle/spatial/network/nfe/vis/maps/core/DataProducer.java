package oracle.spatial.network.nfe.vis.maps.core;

/**
 * A source of data bound to one parent layer, which is set and read back through this interface.
 */
public interface DataProducer 
{
  /**
   * Sets the parent layer of this data producer.
   * @param layer The parent layer.
   */
  public void setLayer(Layer layer);

  /**
   * Gets the parent layer of this data producer.
   * @return The parent layer.
   */
  public Layer getLayer();
}
