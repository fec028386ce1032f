package oracle.spatial.network.nfe.vis.maps.tools;

import oracle.spatial.network.nfe.vis.maps.core.Layer;

/**
 * Implemented by classes that wishes to be registered as an editing tool for
 * a map canvas. A Tool is a layer that can intercept user events and can be used
 * to let the user modify the space data.
 */
public interface Tool extends Layer
{
  /**
   * Checks if the tool is currently capturing and modifying data pointed
   * by one or more layers.
   *
   * @return true if it is currently capturing and modifying data
   */
  public boolean isInAction();
}
