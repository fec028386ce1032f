/*
 * Base map tool that turns AWT mouse and key events into per-type hook calls. Each hook returns
 * whether the event should go on to later listeners. It also keeps the model, the ready and
 * invalid cursors, and helpers that convert between screen and data coordinates through the canvas
 * viewport transform. getTolerance and isAllowedScreenPoint depend on that transform being
 * invertible.
 */
package oracle.spatial.network.nfe.vis.mapcanvas.tool;

import java.awt.AWTException;
import java.awt.Cursor;
import java.awt.HeadlessException;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.EventObject;

import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.util.SpatialUtils;
import oracle.spatial.network.nfe.vis.mapcanvas.NFEMapCanvasConstants;
import oracle.spatial.network.nfe.vis.maps.core.MapCanvas;
import oracle.spatial.network.nfe.vis.maps.tools.BasicTool;
import oracle.spatial.util.Logger;

public class NFETool extends BasicTool
{

private static Logger logger = Logger.getLogger(NFETool.class.getName());

private NFEModel model = null;

private boolean enabled = true;
  
/**
 * NaN means no fixed tolerance, so getTolerance derives one from the viewport.
 */
private double tolerance = Double.NaN;

protected Cursor readyStateCursor = null;

protected Cursor invalidStateCursor = null;

public NFETool(MapCanvas canvas, NFEModel model)
{
  super(canvas);
    
  this.model = model;

  this.readyStateCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);  
  
  Cursor cursor = null; 
  try {
    cursor = Cursor.getSystemCustomCursor("Invalid.32x32");
  } catch (HeadlessException e) {
    e.printStackTrace();
  } catch (AWTException e) {
    logger.error(e);
  }    

  // The default cursor is the fallback when the custom one cannot be loaded, so invalidStateCursor
  // is never null.
  if (cursor == null)
    this.invalidStateCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
  else
    this.invalidStateCursor = cursor;
}

public NFEModel getModel() {
  return model;
}

public void setEnabled(boolean enabled)
{
  this.enabled = enabled;
}

public boolean isEnabled()
{
  return this.enabled;
}

public boolean handleEvent(EventObject event)
{
  // True passes the event on. Event IDs not handled below, such as key typed or mouse entered,
  // keep this default.
  boolean doDelegate = true;

  if (event instanceof MouseEvent)
  {
    MouseEvent mouseEvent = (MouseEvent)event;
    switch (mouseEvent.getID())
    {
      case MouseEvent.MOUSE_CLICKED:      
        doDelegate = this.mouseClicked(mouseEvent);
        break;
      case MouseEvent.MOUSE_PRESSED:
        doDelegate = this.mousePressed(mouseEvent);
        break;
      case MouseEvent.MOUSE_RELEASED:      
        doDelegate = this.mouseReleased(mouseEvent);
        break;
      case MouseEvent.MOUSE_MOVED:
        doDelegate = this.mouseMoved(mouseEvent);
        break;
      case MouseEvent.MOUSE_EXITED:      
        doDelegate = this.mouseExited(mouseEvent);
        break;
      case MouseEvent.MOUSE_DRAGGED:      
        doDelegate = this.mouseDragged(mouseEvent);
        break;
      default:
        break;
    }
  }
  else if (event instanceof KeyEvent)
  {
    KeyEvent keyEvent = (KeyEvent)event;
    switch (keyEvent.getID())
    {
      case KeyEvent.KEY_PRESSED:      
        doDelegate = this.keyPressed(keyEvent);
        break;

      case KeyEvent.KEY_RELEASED:      
        doDelegate = this.keyReleased(keyEvent);
        break;
      default:
        break;
    }
  }

  return doDelegate;
}

/**
 * The default hooks do nothing and let events pass; subclasses override the hooks they need.
 */
protected boolean mouseMoved(MouseEvent event)
{
  return true;
}

protected boolean mouseClicked(MouseEvent event)
{
  return true;
}

protected boolean mousePressed(MouseEvent event)
{
  return true;
}

protected boolean mouseDragged(MouseEvent event)
{
  return true;
}

protected boolean mouseReleased(MouseEvent event)
{
  return true;
}

protected boolean mouseExited(MouseEvent event)
{
  return true;
}

protected boolean keyReleased(KeyEvent event)
{
  return true;
}

protected boolean keyPressed(KeyEvent event)
{
  return true;
}

protected Point2D toScreenCRS(Point2D p)
{
  Point2D.Double screenPoint = new Point2D.Double();
  this.canvas.getViewportTransform().transform(p, screenPoint);
  return screenPoint;
}

protected Point2D toDataCRS(Point2D p)
{

  Point2D.Double dataPoint = new Point2D.Double();

  try 
  {
    // If the viewport cannot be inverted, the error is only logged and the newly created point is
    // returned.
    this.canvas.getViewportTransform().inverseTransform(p, dataPoint);
  } 
  catch (NoninvertibleTransformException ex) 
  {
    logger.error(ex);
  }

  return dataPoint;
}

/**
 * Uses the fixed tolerance if one is set. Otherwise it recomputes the tolerance from the current
 * viewport on each call, so it follows zoom changes, and returns 0 when the viewport cannot be
 * inverted.
 */
public double getTolerance()
{
  double tolerance = this.tolerance;
  if (Double.isNaN(tolerance))
  {
    try
    {
      // 5 screen pixels expressed in data units
      tolerance = SpatialUtils.getDataSRSTolerance(this.canvas.getViewportTransform(), NFEMapCanvasConstants.DEFAULT_SCREEN_TOLERANCE);
    }
    catch (NoninvertibleTransformException ex)
    {
      logger.warn("Problem calculating tolerance relative to screen SRS");
      logger.warn(ex);
      tolerance = 0;
    }
  }

  return tolerance;
}

/**
 * Converts a screen point to data coordinates and asks the model's manipulator whether that point
 * is allowed. Returns false if the viewport cannot be inverted.
 */
protected boolean isAllowedScreenPoint(Point2D p)
{
  Point2D.Double dataPoint = new Point2D.Double();
  boolean allowed = false;
  
  try 
  {
    this.canvas.getViewportTransform().inverseTransform(p, dataPoint);
    allowed = this.model.getManipulator().isAllowedPoint(dataPoint);
  } 
  catch (NoninvertibleTransformException ex) 
  {
    logger.error(ex);
  }
  
  return allowed;
}

}
