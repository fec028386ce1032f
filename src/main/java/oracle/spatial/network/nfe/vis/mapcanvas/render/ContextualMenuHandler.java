package oracle.spatial.network.nfe.vis.mapcanvas.render;

import java.util.List;

import javax.swing.JPopupMenu;

import oracle.spatial.network.nfe.vis.maps.core.GeoObject;

/**
 * Interface for handling contextual menus for selections in NFE layers.
 */
public interface ContextualMenuHandler {
  /**
   * Receives the popup menu together with the geo objects it is shown for.
   */
  public void handleMenu(JPopupMenu menu, List<GeoObject> selection);
}
