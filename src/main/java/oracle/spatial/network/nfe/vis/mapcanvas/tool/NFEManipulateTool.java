/*
 * Moves or pulls map features by dragging handles on manipulable layers, and records each change
 * as one undoable edit. Each event first goes through the selection tool and then re-picks the
 * target layer. Mouse moves snap to a manipulable object and choose a transformation. A press
 * starts a manipulation on the layer, drags update it, and a release finishes it inside an undo
 * block. Escape cancels it, and clear resets the shared state. Render draws the snapped object's
 * handles and, during a manipulation, the layer's preview.
 */
package oracle.spatial.network.nfe.vis.mapcanvas.tool;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.EventObject;
import java.util.Iterator;

import javax.swing.undo.UndoManager;

import oracle.sdovis.edit.util.JGeometrySegmentPoint;
import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.edit.undo.NFEBlockUndoableEdit;
import oracle.spatial.network.nfe.vis.mapcanvas.behavior.manipulate.ManipulableLayer;
import oracle.spatial.network.nfe.vis.maps.core.GeoObject;
import oracle.spatial.network.nfe.vis.maps.core.Layer;
import oracle.spatial.network.nfe.vis.maps.core.MapCanvas;
import oracle.spatial.util.Logger;

public class NFEManipulateTool extends NFETool
{

private static Logger logger = Logger.getLogger(NFEManipulateTool.class.getName());

public static final String TAG_PULLABLE_LAYER = "PULLABLE_LAYER";

/**
 * Receives events first while nothing is snapped or being manipulated. When it is null, the
 * selection step is skipped.
 */
private NFESelectionTool selectTool = null;

/**
 * Objects offered by the chosen manipulable layer. A translation moves all of them together.
 */
private Collection<GeoObject> manGeoObjs = null;

/**
 * Object whose snap point was found on the last move. Handles are drawn for it.
 */
private GeoObject manGeoObj = null;

private ManipulableLayer manLayer = null;

private JGeometrySegmentPoint manSnapPoint = null;

/**
 * Id returned by startManipulation. A value above zero marks a manipulation in progress.
 */
private long manId = 0;

// 0 = none, 1 = translation, 2 = node offset
private int transformation = ManipulableLayer.TRANS_NONE;

/**
 * Set only after a drag step the layer accepted, so a press and release without a valid drag
 * records no edit.
 */
private boolean dragged = false;

/**
 * Side length, in screen pixels, of each square handle.
 */
private double handleWidth = 5d;

private float handleLineThickness = 1f;

private Color handleFillColor = Color.WHITE;

private Color handleLineColor = Color.BLACK;

private Stroke handleStroke = null;

public NFEManipulateTool(MapCanvas canvas, NFEModel model, NFESelectionTool selectTool)
{
  super(canvas, model);
  this.selectTool = selectTool;
  this.handleStroke = new BasicStroke(handleLineThickness);
}

public boolean handleEvent(EventObject event)
{
  boolean doDelegate = true;
  // Selection is bypassed once a snap point is held or a manipulation runs, so presses and drags
  // reach the manipulation handlers instead.
  if (this.selectTool != null && !(this.manSnapPoint != null || this.manId > 0))
  {
    doDelegate = this.selectTool.handleEvent(event);
    // The manipulable set is re-read after each event the selection tool sees, since that event
    // may have changed the selection.
    this.findManipulationTarget();
  }

  if (doDelegate)
    doDelegate = super.handleEvent(event);

  return doDelegate;
}

private void findManipulationTarget()
{
  Collection<Layer> layers = this.canvas.getLayerManager().filterSetByTags(new String[] { "manipulableLayer" });
  if (layers == null || layers.isEmpty())
    return;
  
  boolean done = false;
  Iterator<Layer> iter = layers.iterator();
  ManipulableLayer layer = null;
  Collection<GeoObject> geoObjs = null;
  
  while (!done && iter.hasNext())
  {
    // Every layer tagged manipulableLayer must implement ManipulableLayer, or this cast fails.
    layer = (ManipulableLayer)iter.next();
    geoObjs = layer.getManipulableGeoObjects();
    if (geoObjs != null)
      done = true;
  }
  
  // When no layer returns objects, both fields are cleared so that mouseMoved does nothing.
  if (geoObjs != null)
  {    
    this.manLayer = layer;
    this.manGeoObjs = geoObjs;
  }
  else
  {
    this.manLayer = null;
    this.manGeoObjs = null;
  }
}

protected boolean mouseMoved(MouseEvent event)
{
  // Decide whether to pass the event on to the next listener
  boolean doDelegate = true;

  if (this.manLayer != null && this.manGeoObjs != null && !this.manGeoObjs.isEmpty())
  {
    // The previous snap is dropped first, so moving away from every object ends the snapped state.
    this.manSnapPoint = null;
    this.manGeoObj = null;
    
    // Snap to the first manipulable object within tolerance
    GeoObject target = null;
    JGeometrySegmentPoint snapPoint = null;
    Point2D p = this.toDataCRS(event.getPoint());
    double tolerance = this.getTolerance(); 
    Iterator<GeoObject> iter = this.manGeoObjs.iterator();

    // The first object in iteration order that snaps within tolerance wins, not the nearest one.
    while (snapPoint == null && iter.hasNext())
    {
      target = iter.next();
      snapPoint = this.manLayer.getSnapPoint(target, p, tolerance);
    }
    
    if (snapPoint != null)
    {
      this.transformation = this.manLayer.getApplicableTransformation(target, this.manGeoObjs, snapPoint);

      if (this.transformation == ManipulableLayer.TRANS_TRANSLATE)
      {
        this.canvas.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
      }
      else if (this.transformation == ManipulableLayer.TRANS_PULL)
      {
        this.canvas.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
      }
      
      // With TRANS_NONE the snap is discarded and the event still goes on to later listeners.
      if (this.transformation != ManipulableLayer.TRANS_NONE)
      {
        this.manSnapPoint = snapPoint;
        this.manGeoObj = target;
        doDelegate = false;
      }
    }
  }

  return doDelegate;
}

protected boolean mousePressed(MouseEvent event)
{
  if (this.manSnapPoint != null && this.transformation != ManipulableLayer.TRANS_NONE && this.manGeoObj != null)
  {
    // A press at a point the model's manipulator rejects returns false, which stops delegation,
    // and no manipulation starts.
    if (!this.getModel().getManipulator().isAllowedPoint(this.toDataCRS(event.getPoint())))
    {
      return false;
    }
    
    Collection<GeoObject> manipulatedObjs = null;
    // Only a translation hands over the whole object set; a pull passes null for it.
    if (this.transformation == ManipulableLayer.TRANS_TRANSLATE)
      manipulatedObjs = this.manGeoObjs;

    this.manId = this.manLayer.startManipulation(this.manGeoObj, manipulatedObjs, this.manSnapPoint, this.transformation);
  }

  return true;
}

protected boolean mouseDragged(MouseEvent event)
{
  boolean doDelegate = true;  
  
  if (this.manId > 0)
  {
    Point2D p = this.toDataCRS(event.getPoint());
          
    // A step the layer refuses shows the invalid cursor and leaves dragged unchanged.
    if (!this.manLayer.manipulate(this.manId, p))
    {
      this.canvas.setCursor(this.invalidStateCursor);
    }
    else
    {
      this.canvas.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
      this.dragged = true;
    }

    doDelegate = false;
  }

  return doDelegate;
}

protected boolean mouseReleased(MouseEvent event)
{
  if (this.manId > 0)
  {
    try
    {
      Point2D p = this.toDataCRS(event.getPoint());
      // A release at exactly the snap point, or without an accepted drag, records no edit.
      if (this.dragged && !this.manSnapPoint.getPoint().equals(p))
      {
        UndoManager undoManager = this.canvas.getUndoManager();
        NFEBlockUndoableEdit action = new NFEBlockUndoableEdit("Manipulate Features", this.getModel());
        boolean applied = false;
        try
        {
          action.openBlock();
          
          applied = this.manLayer.finishManipulation(this.manId, p);
        }
        finally
        {
          // Closing in finally keeps the block balanced even if finishManipulation throws.
          action.closeBlock();
        }
        
        // The edit enters the undo history only when the layer reports that the manipulation was
        // applied.
        if (applied)
          undoManager.addEdit(action);
        
        this.manLayer.refresh();
      }
     
    }
    finally
    {
      // State is reset even when finishing throws, so the next move starts fresh.
      this.clear();
    }
  }

  return true;
}

protected boolean keyReleased(KeyEvent e)
{
  switch (e.getKeyCode())
  {
    case KeyEvent.VK_ESCAPE:
      this.cancelManipulation();
      break;
    default:
      break;
  }

  return true;
}

private void cancelManipulation()
{
  if (this.manId > 0)
  {
    try
    {
      this.manLayer.cancelManipulation(this.manId);
    }
    finally
    {
      this.clear();
    }
  }
}

public void clear()
{
  super.clear();
  
  this.manId = 0;
  this.manSnapPoint = null;
  // Clearing manLayer also stops render from drawing handles.
  this.manLayer = null;
  this.manGeoObjs = null;
  this.dragged = false;
}

public long render(Graphics2D g)
{
  // The returned value is the drawing time in milliseconds.
  long ts = System.currentTimeMillis();

  if (this.manLayer != null && this.manGeoObj != null)
  {
    this.drawHandles(g);

    if (this.manId > 0)
    {
      this.manLayer.getPreview(this.manId).preview(g, this.canvas.getViewportTransform());
    }
  }

  return System.currentTimeMillis() - ts;
}

private void drawHandles(Graphics2D g)
{
  // Handle points come back as interleaved x,y data coordinates, or null when there are none.
  double[] handlePoints = this.manLayer.getHandlePoints(this.manGeoObj);

  if (handlePoints != null)
  {
    double[] vertex = new double[handlePoints.length]; // screen coordinates of the handle points
    
    this.canvas.getViewportTransform().transform(handlePoints, 0, vertex, 0, handlePoints.length / 2); // points are stored as consecutive x,y pairs
    
    // Stopping at length minus one keeps j+1 in range if the array length is odd.
    for (int j = 0; j < vertex.length - 1; j += 2)
    {
      double x = vertex[j];
      double y = vertex[j+1];

      // Subtracting half the width centres the square on the point. With width 5, a point at
      // (100,40) gives a square from (97.5,37.5) to (102.5,42.5).
      x = x - this.handleWidth / 2d;
      y = y - this.handleWidth / 2d;

      Rectangle2D.Double handle = new Rectangle2D.Double(x, y, this.handleWidth, this.handleWidth);
      
      // fill handle
      g.setColor(this.handleFillColor);
      g.fill(handle);
      
      // draw handle boundary
      g.setStroke(this.handleStroke);
      g.setColor(this.handleLineColor);
      g.draw(handle);
    }
  }
}

}
