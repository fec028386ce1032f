/*
 * Base for map selection tools: moving the mouse hovers the best-ranked object under the cursor,
 * and clicking selects it. Subclasses supply the layers to search, a priority for each hit and the
 * delete action. Holding Control switches to adding to the selection, Escape clears selection and
 * hover, and Delete calls deleteSelection. Hover and selection state live in the canvas's layer
 * manager, not in the tool.
 */
package oracle.spatial.network.nfe.vis.mapcanvas.tool;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.vis.maps.core.GeoObject;
import oracle.spatial.network.nfe.vis.maps.core.HoverableLayer;
import oracle.spatial.network.nfe.vis.maps.core.Layer;
import oracle.spatial.network.nfe.vis.maps.core.MapCanvas;
import oracle.spatial.network.nfe.vis.maps.core.SelectableLayer;
import oracle.spatial.util.Logger;

public abstract class NFESelectionTool extends NFETool
{

private static Logger logger = Logger.getLogger(NFESelectionTool.class.getName());

/**
 * Reaching MAX ends the search at once. NO_SELECTABLE can never win, because a candidate must beat
 * the current priority strictly.
 */
protected static final int MAX_SELECTABLE_PRIORITY = Integer.MAX_VALUE;

protected static final int MIN_SELECTABLE_PRIORITY = 0;

protected static final int NO_SELECTABLE_PRIORITY = Integer.MIN_VALUE;

/**
 * True while Control is held, so clicks add to the selection instead of replacing it.
 */
private boolean multiSelect = false;

public NFESelectionTool(MapCanvas canvas, NFEModel model)
{
  super(canvas,model);
}

public boolean isMultiSelect()
{
  return this.multiSelect;
}

public void setMultiSelect(boolean multiSelect)
{
  this.multiSelect = multiSelect;
}

protected boolean mouseMoved(MouseEvent event)
{
  // Decide whether to pass the event on to the next listener
  boolean doDelegate = true;
  
  // Hover is cleared on every move, so only the object under the cursor stays highlighted.
  this.canvas.getLayerManager().clearAllHover();
  GeoObject hoverable = this.getSelectableObject(this.getSelectableLayers(), event);
  if (hoverable != null)
    this.hover(hoverable, event);
  
  return doDelegate;
}

protected boolean mouseClicked(MouseEvent event)
{
  // Decide whether to pass the event on to the next listener
  boolean doDelegate = true;
  
  GeoObject selectable = this.getSelectableObject(this.getSelectableLayers(), event);
  // Objects with no layer, or on a hidden layer, are not selected.
  if (selectable != null && selectable.getLayer() != null && selectable.getLayer().isVisible())
    this.select(selectable, event);
  
  return doDelegate;
}

protected boolean keyPressed(KeyEvent event)
{
  boolean doDelegate = true;
  
  switch (event.getKeyCode())
  {
    case KeyEvent.VK_CONTROL:
      this.setMultiSelect(true);
      break;
    case KeyEvent.VK_ESCAPE:
      this.clear();
      break;
    default:
      break;
  }
  
  return doDelegate;
}

protected boolean keyReleased(KeyEvent event)
{ 
  switch (event.getKeyCode())
  {
  case KeyEvent.VK_CONTROL:
    this.setMultiSelect(false);
    break;
  case KeyEvent.VK_DELETE:
    this.deleteSelection();
    break;
  default:
    break;
  }
  
  return true;
}

/**
 * Hit-tests each visible layer at the event's screen position and ranks the hits at the matching
 * data point. A candidate replaces the current one only with a strictly higher priority, so ties
 * go to the earliest layer and hit. Every layer must be a SelectableLayer, or the cast fails.
 */
protected GeoObject getSelectableObject(Collection<Layer> selectableLayers, MouseEvent event)
{
  // find highest selectable drawable using priority mechanism
  GeoObject highestPriorityObject = null;

  int priority = NO_SELECTABLE_PRIORITY;

  Point2D p = this.toDataCRS(event.getPoint());

  List<GeoObject> geoObjects;
  Iterator<Layer> iter = selectableLayers.iterator();
  while (priority < MAX_SELECTABLE_PRIORITY && iter.hasNext())
  {
    SelectableLayer selectableLayer = (SelectableLayer)iter.next();
    if (!selectableLayer.isVisible())
      continue;

    geoObjects = selectableLayer.hitTest(event.getX(), event.getY(), 0);
    if (geoObjects != null && !geoObjects.isEmpty())
    {
      Iterator<GeoObject> iter2 = geoObjects.iterator();
      while (priority < MAX_SELECTABLE_PRIORITY && iter2.hasNext())
      {
        GeoObject geoObj = iter2.next();

        int calculatedPriority = this.getSelectableGeoObjectPriority(geoObj, p);
        if (calculatedPriority > priority)
        {
          priority = calculatedPriority;
          highestPriorityObject = geoObj;
        }
      }
    }
  }

  return highestPriorityObject;
}

protected void hover(GeoObject featGeoObj, MouseEvent event) 
{
  if (featGeoObj != null)
  {
    List<GeoObject> hoverList = new ArrayList<GeoObject>(1);
    hoverList.add(featGeoObj);
    // The object's layer must implement HoverableLayer.
    HoverableLayer layer = (HoverableLayer)featGeoObj.getLayer();
    layer.setHover(hoverList);
  }
}

protected void select(GeoObject featGeoObj, MouseEvent event)
{  
  if (featGeoObj != null)
  {
    this.canvas.getLayerManager().clearAllHover();
    
    SelectableLayer selectedLayer = (SelectableLayer)featGeoObj.getLayer();
    List<GeoObject> selectedObjs = new ArrayList<GeoObject>(1);
    selectedObjs.add(featGeoObj);
    // Multi-select adds the object to its layer's selection. Otherwise every layer's selection is
    // cleared first, so only this object remains selected.
    if (this.multiSelect)
    {
      selectedLayer.select(selectedObjs);
    }
    else
    {
      this.canvas.getLayerManager().clearAllSelections();
      selectedLayer.setSelection(selectedObjs);
    }
  }
  else
  {
    // A null object clears all selection and hover.
    this.clear();
  }
}

public void clear()
{
  this.canvas.getLayerManager().clearAllSelections();
  this.canvas.getLayerManager().clearAllHover();
}

protected abstract int getSelectableGeoObjectPriority(GeoObject geoObject, Point2D p);

protected abstract Collection<Layer> getSelectableLayers();

protected abstract void deleteSelection();

}
