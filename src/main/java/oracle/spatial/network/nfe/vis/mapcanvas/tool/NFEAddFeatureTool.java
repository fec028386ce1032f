/*
 * Lets the user place a new point feature with one click, or a straight two-point line feature
 * with two clicks, for a chosen feature class. Mouse moves keep the current screen point only
 * where the model's manipulator allows it, and clicks turn stored screen points into data-CRS
 * geometry passed to the manipulator. Each creation runs inside an NFEBlockUndoableEdit that is
 * then added to the canvas undo manager. render previews the point or the line being drawn, and
 * isMyEvent declines every event until setFeatureClass has been called.
 */
package oracle.spatial.network.nfe.vis.mapcanvas.tool;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.EventObject;

import javax.swing.undo.UndoManager;

import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleNotApplicableException;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.edit.undo.NFEBlockUndoableEdit;
import oracle.spatial.network.nfe.model.feature.NFEFeatureClass;
import oracle.spatial.network.nfe.model.feature.NFEFeatureShape;
import oracle.spatial.network.nfe.vis.mapcanvas.render.NFENetworkRenderer;
import oracle.spatial.network.nfe.vis.maps.core.MapCanvas;
import oracle.spatial.network.nfe.vis.maps.util.RenderUtils;
import oracle.spatial.util.Logger;

/**
 * Network Feature Tool - allows clients to add specific network features to a map.
 */
public class NFEAddFeatureTool extends NFETool {

    private static final Logger logger = Logger.getLogger(NFEAddFeatureTool.class.getName());

    private NFEFeatureClass featClass = null;
    /** first screen point (only if start-stop line feature) */
    private Point2D srcScreenPoint    = null;
    /** intermediate screen points (if start-stop line feature) or single screen point (if point feature)*/
    private Point2D currScreenPoint   = null;

    public NFEAddFeatureTool(MapCanvas canvas, NFEModel model) {
        super(canvas, model);
    }

    public void setFeatureClass(NFEFeatureClass featClass) 
    {
        // A missing class or feature layer is rejected here, so featClass is either null or holds
        // a feature layer.
        if (featClass == null)
            throw new IllegalArgumentException("null feature class");
        if (featClass.getFeatureLayer() == null)
            throw new IllegalArgumentException("feature class contains a null feature layer");
        this.featClass = featClass;
    }

    public NFEFeatureClass getFeatureClass() 
    {
        return featClass;
    }

    @Override
    protected boolean mouseMoved(MouseEvent evt)
    {
        // Without a feature class the move counts as handled; once a class is set it returns
        // false.
        boolean handled = true;
        
        if (featClass != null)
        {
            Point evtLoc = evt.getPoint();
            
            // The allowed check works on the data-CRS position, while the screen position is what
            // gets stored.
            if(this.getModel().getManipulator().isAllowedPoint(this.toDataCRS(evtLoc)))
            {
                currScreenPoint = evtLoc;
                canvas.setCursor(readyStateCursor);
            }
            else
            {
                // A null current point turns off both the preview in render and creation in
                // mouseClicked.
                currScreenPoint = null;
                canvas.setCursor(invalidStateCursor);                    
            }
            // give someone else a chance to respond to moves
            handled = false;
        }
        return handled;
    }

    @Override
    protected boolean mouseClicked(MouseEvent evt) 
    {
        boolean handled = true; 
        
        // indicates which event has been created
        String descr = "Create ";
        NFEBlockUndoableEdit be;        
        
        UndoManager undo = canvas.getUndoManager();             
        
        // Clicks do nothing unless a class is set and the last move landed on an allowed point.
        if (featClass != null && currScreenPoint != null) 
        {
            if (NFEFeatureShape.POINT == featClass.getShape()) 
            {
                descr += "Point Feature";
                be = new NFEBlockUndoableEdit(descr, getModel());            
                try
                {
                    be.openBlock(); 
                    Point2D dataCrsPoint = this.toDataCRS(currScreenPoint);        
                    // The point has two dimensions and the tool's SRID, built from the converted
                    // screen point.
                    JGeometry pt = JGeometry.createPoint(new double[]{dataCrsPoint.getX(), dataCrsPoint.getY()}, 2, this.getSRID());
                    this.getModel().getManipulator().createPointFeature(featClass, pt, true, this.getTolerance());                
                    // clear sits inside the try, so if creation throws, the points are kept,
                    // closeBlock still runs and addEdit is skipped as the exception propagates.
                    clear();
                }
                finally
                {
                    be.closeBlock();
                }
                undo.addEdit(be);
            } 
            else 
            {
                if (srcScreenPoint == null) 
                {
                    // The first click of a line only records the start point; no geometry or edit
                    // exists until the second click.
                    srcScreenPoint = currScreenPoint;
                } 
                else 
                {
                    descr += "Line Feature";
                    be = new NFEBlockUndoableEdit(descr, getModel());
                    try
                    {
                        be.openBlock();
                        Point2D srcDataPoint    = this.toDataCRS(srcScreenPoint);        
                        Point2D targetDataPoint = this.toDataCRS(currScreenPoint);        
                        JGeometry line = JGeometry.createLinearLineString(new double[]
                            {srcDataPoint.getX(), srcDataPoint.getY(), targetDataPoint.getX(), targetDataPoint.getY()}, 2, 
                            this.getSRID());
                        this.getModel().getManipulator().createLineFeature(featClass, line, true, this.getTolerance());
                        clear();
                    }
                    finally 
                    {
                        be.closeBlock();                  
                        // The refresh runs in the finally block, so the network layer tagged
                        // "networkLayer" is redrawn even when creation fails.
                        NFENetworkRenderer netRendrere = 
                            (NFENetworkRenderer)canvas.getLayerManager().getLayerByTag("networkLayer");
                        netRendrere.refresh();
                    }        
                    undo.addEdit(be);
                }
            }
            // Both branches leave the ready cursor and return false so other handlers also see the
            // click.
            canvas.setCursor(readyStateCursor);
            handled = false; // allow someone else to handle the event
        }
        return handled;
    }

    @Override
    protected boolean mouseExited(MouseEvent evt)
    {
        // Leaving the canvas drops the current point, which hides the preview until the mouse
        // moves again.
        currScreenPoint = null;
        return super.mouseExited(evt);
    }
    
    @Override
    public boolean isMyEvent(EventObject ev) 
    {
        boolean result = true;
        // Returns false until a feature class is set.
        if (this.featClass == null)
        {
            result = false;            
        }
        return result;
    }

    @Override
    public void clear() 
    {
        // Resetting both points makes the next click start a new feature; for a line, a stored
        // start point is discarded.
        super.clear();
        srcScreenPoint = null;
        currScreenPoint = null;
    }

    @Override
    public long render(Graphics2D g)
    {
        long startTime = System.currentTimeMillis();
            
        if (this.featClass != null && this.currScreenPoint != null)
        {
            Style lineStyle = this.featClass.getStyle();
            if (NFEFeatureShape.POINT == featClass.getShape())
            {
                RenderUtils.renderStyledPoint(g, lineStyle, currScreenPoint, 0);
            }
            else
            {
                // draw sub-line while user selects extend of line
                double x1 = this.srcScreenPoint != null ? this.srcScreenPoint.getX() :
                            currScreenPoint.getX() - 1;
                double y1 = this.srcScreenPoint != null ? this.srcScreenPoint.getY() :
                            currScreenPoint.getY();
                JGeometry line = JGeometry.createLinearLineString(new double[]
                        {x1, y1, currScreenPoint.getX(), currScreenPoint.getY()}, 2, this.getSRID());
                Shape shape = line.createShape();
                try 
                {
                    lineStyle.apply(null, g, shape, line.getType(), null, null, null, null, null);
                }
                catch (StyleNotApplicableException ex)
                {
                    logger.debug("could not draw new feature line");
                    logger.debug(ex);
                }
            }
        }
        // Returns the elapsed wall-clock milliseconds, which is zero when nothing was drawn.
        return System.currentTimeMillis() - startTime;
    }
}
