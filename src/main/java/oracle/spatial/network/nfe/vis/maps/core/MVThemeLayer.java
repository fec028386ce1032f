package oracle.spatial.network.nfe.vis.maps.core;

import oracle.lbs.mapclient.ThemeDescriptor;

/**
 * Represents a Layer that holds a MapViewer theme.
 *
 *
 */

public interface MVThemeLayer extends Layer {
  /**
   * Returns the MapViewer theme this layer draws.
   */
  public ThemeDescriptor getThemeDescriptor();
}
