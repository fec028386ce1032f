package oracle.spatial.network.nfe.vis.maps.tools;

import oracle.spatial.network.nfe.vis.maps.core.MapCanvas;
import oracle.spatial.network.nfe.vis.maps.layer.BasicLayer;

/**
 * Base implementation of a Tool. A Tool is further specialization of a Layer
 * that can intercept user mouse event in order to perform some actions
 * over the canvas.
 * This implementation does nothing and can be used to add pure painting tools
 * that do not need to intercept the event.
 */
public class BasicTool extends BasicLayer
  implements Tool
{
  /**
   * Adds no event handling, so it can be used as a pure painting layer on the canvas.
   */
  public BasicTool(MapCanvas canvas)
  {
    super(canvas);
  }

  /**
   * Always return false, basic tools are not doing anything.
   * @return Always false
   */
  public boolean isInAction()
  {
    // Because this always returns false, the canvas never treats a basic tool as busy editing.
    return false;
  }
}
