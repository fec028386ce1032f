package oracle.spatial.network.nfe.vis.maps.tools;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.EventObject;

import oracle.spatial.network.nfe.vis.maps.layer.ui.ShapeDrawingLayer;

/**
 * Class to handle the drawing of a selecting rectangle box. When an event is handled
 * it updates the  shape drawn in the associated {@link oracle.spatial.network.nfe.vis.maps.layer.ui.ShapeDrawingLayer} with the current rectangle 
 * box being drawn.
 */
public class RectangleDrawer
{
  protected ShapeDrawingLayer targetLayer = null;
  protected Rectangle2D box = null;
  protected Point2D start = null;
  protected int button = MouseEvent.BUTTON1;
  protected int buttonMask = MouseEvent.BUTTON1_DOWN_MASK;
  
  /**
   * Constructor
   * @param targetLayer Layer to handle the drawn box
   */
  public RectangleDrawer(ShapeDrawingLayer targetLayer)
  {
    this(targetLayer, MouseEvent.BUTTON1, MouseEvent.BUTTON1_DOWN_MASK);
  }
  
  /**
   * Constructor
   * @param targetLayer Layer to handle the drawn box
   * @param button Mouse button that triggers the rectangle drawing
   * @param buttonMask Mask indicating the mouse button that triggers
   *                   the rectangle drawing
   */
  public RectangleDrawer(ShapeDrawingLayer targetLayer, int button, int buttonMask)
  {
    this.targetLayer = targetLayer;
    this.button = button;
    this.buttonMask = buttonMask;
  }

  /**
   * Updates the rectangle box being drawn depending on the type of event
   * received.
   * @param e Current event
   * @return If the event is intercepted or not.
   */
  public boolean handleEvent(EventObject e)
  {
    boolean retVal = true;

    if (e instanceof MouseEvent)
    {
      MouseEvent evt = (MouseEvent)e;
      
      switch (evt.getID())
      {
        case MouseEvent.MOUSE_PRESSED:
        {
          if (targetLayer != null)
          {
            // All bits in the mask must be held down, so extra pressed buttons are allowed but a
            // missing one cancels the press.
            if ((evt.getModifiersEx() & buttonMask) == buttonMask)
            {
              Point2D loc = targetLayer.getSnapPoint(evt.getPoint());
              // remember the start point in a new point object so that
              // the initial values for the box are always the same
              start = new Point2D.Double();
              start.setLocation(loc);
              box = new Rectangle2D.Double(start.getX(), start.getY(), 0, 0);
              // The layer keeps this same rectangle object, so setRect during dragging updates the
              // drawn shape in place.
              targetLayer.setShape(box);
              retVal = false;
            }
          }
          break;
        }
          
        case MouseEvent.MOUSE_RELEASED:
        {
          if (targetLayer != null)
          {
            // Release is matched by button number rather than mask, because the released button is
            // no longer down in getModifiersEx.
            if (evt.getButton() == button)
            {
              targetLayer.shapeCompleted(evt);
              box = null;
              retVal = false;
            }
          }
          break;
        }
          
        case MouseEvent.MOUSE_DRAGGED:
        {
          // Drags are ignored unless a press started a box.
          if (box != null)
          {
            if (targetLayer != null)
            {
              if ( (evt.getModifiersEx() & buttonMask) == buttonMask)
              {
                Point2D loc = targetLayer.getSnapPoint(evt.getPoint());
                // Normalized so width and height are never negative. For example, start (10,5)
                // dragged to (4,9) gives x=4, y=5, w=6, h=4.
                double x = Math.min(start.getX(), loc.getX());
                double y = Math.min(start.getY(), loc.getY());
                double w = Math.abs(start.getX() - loc.getX());
                double h = Math.abs(start.getY() - loc.getY());
                box.setRect(x, y, w, h);
                retVal = false;
              }
            }
          }
          break;
        }
          
      } // switch
    } // if
    
    // Returns false once the event is consumed; true means it was not handled here.
    return retVal;
  }
}
