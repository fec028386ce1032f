package oracle.spatial.network.nfe.vis.mapcanvas.tool;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;

import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleNotApplicableException;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.edit.undo.NFEBlockUndoableEdit;
import oracle.spatial.network.nfe.model.feature.NFEFeature;
import oracle.spatial.network.nfe.model.feature.NFEFeatureClass;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.feature.NFEFeatureShape;
import oracle.spatial.network.nfe.model.network.NFELink;
import oracle.spatial.network.nfe.model.network.NFENetworkElement;
import oracle.spatial.network.nfe.model.network.NFENode;
import oracle.spatial.network.nfe.util.SpatialUtils;
import oracle.spatial.network.nfe.vis.mapcanvas.render.NFENetworkRenderer;
import oracle.spatial.network.nfe.vis.maps.core.GeoObject;
import oracle.spatial.network.nfe.vis.maps.core.HoverableLayer;
import oracle.spatial.network.nfe.vis.maps.core.MapCanvas;
import oracle.spatial.network.nfe.vis.maps.util.RenderUtils;
import oracle.spatial.util.Logger;

/**
 * Tool to add a feature element to an existing feature or to a new one.
 */
public class NFEAddFeatureElementTool extends NFETool {

    private static Logger logger = Logger.getLogger(NFEAddFeatureElementTool.class.getName());

    /** class of feature to be added to the model */
    private NFEFeatureClass featClass = null;
    /** feature to hold the new feature element, can be null if new feature needs to be created */
    private NFEFeature      targetFeature = null;
    /** candidate network element to hold the feature element */
    private NFENetworkElement candidateNetElem = null;
    /** network element that is the parent of the new feature element */
    private NFENetworkElement targetNetElem = null;
    /** last mouse position processed and its location in data CRS */
    private Point2D           currMousePoint  = null;
    private Point2D           currDataPoint   = null;
    /** first mouse position when drawing a line */
    private Point2D           firstMousePoint = null;
    private Point2D           fistDataPoint = null;
    /** mouse over indicator layer */
    private HoverableLayer hoverLayer = null;


    
    public NFEAddFeatureElementTool(MapCanvas canvas, NFEModel model) {
        super(canvas, model);
    }

    public NFEFeatureClass getFeatureClass() 
    {
        return featClass;
    }

    public void setFeatureClass(NFEFeatureClass featClass) 
    {
        this.featClass = featClass;
    }

    public NFEFeature getTargetFeature() 
    {
        return targetFeature;
    }

    public void setTargetFeature(NFEFeature targetFeature) 
    {
        this.targetFeature = targetFeature;
    }

    public HoverableLayer getHoverLayer() {
        return hoverLayer;
    }

    public void setHoverLayer(HoverableLayer hoverLayer) {
        this.hoverLayer = hoverLayer;
    }

    /**
     * With no feature class set, the event counts as handled and the base tool never sees it.
     */
    @Override
    public boolean handleEvent(EventObject ev) 
    {
        // do not handle events if the feature class is not set
        boolean handled = true;
        if (this.featClass != null)
        {
            handled = super.handleEvent(ev);
        }
        return handled;
    }

    @Override 
    protected boolean mouseMoved(MouseEvent evt) 
    {
        boolean handled = false;
        // Reset on every move, so a click only uses a candidate found under the latest mouse
        // position.
        this.candidateNetElem = null;

        // keep track of current data CRS location of the mouse
        this.currMousePoint = evt.getPoint();
        this.currDataPoint = toDataCRS(currMousePoint);
        
        // check if the current point is allowed to create a new feature
        boolean isAllowed = this.getModel().getManipulator().isAllowedPoint(this.currDataPoint);
        if (isAllowed)
        {
            // May be replaced with the hand cursor below when a fitting network element lies under
            // the mouse.
            canvas.setCursor(readyStateCursor);
        }
        else
        {
            canvas.setCursor(invalidStateCursor);            
        }
        
        // if allowed, try to find out if there is a network element where the feature element could be added
        if (this.targetNetElem == null && isAllowed)
        {
            Collection<NFENetworkElement> netElems = null;
            netElems = this.getModel().getSpatialModel().getNetworkElements(currDataPoint, getTolerance());
            if (netElems != null)
            {
                this.candidateNetElem = getFittingNetElem(netElems, this.featClass, currDataPoint); 
                if (this.candidateNetElem != null)
                {                      
                    // indicate with pointer that the current location allows for starting a feature here
                    canvas.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    
                    // indicate the candidate in the hover layer
                    if (hoverLayer != null)
                    {
                        GeoObject geo = hoverLayer.getObject(this.candidateNetElem.getKey());
                        if (geo != null)
                        {
                            List<GeoObject> hoveredObjs = new ArrayList<GeoObject>(1);
                            hoveredObjs.add(geo);
                            hoverLayer.setHover(hoveredObjs);                            
                        }
                    }
                }
                else clearHover();
            }
            else
            {
                // remove hovered indicator
                clearHover();
            }
        }
        return handled;
    }

    private void clearHover()
    {
        if (this.hoverLayer != null)
        {
            this.hoverLayer.clearHover();
        }        
    }
    
    @Override 
    protected boolean mouseClicked(MouseEvent evt)
    {
        // Two-click flow for lines: the first click locks the candidate as parent and keeps its
        // start point, the second creates the element. Points are created on one click.
        if (this.candidateNetElem != null || this.targetNetElem != null)
        {
            if (NFEFeatureShape.POINT != featClass.getShape() && this.targetNetElem == null)
            {
                this.targetNetElem = this.candidateNetElem;
                this.firstMousePoint = currMousePoint;
                this.fistDataPoint = currDataPoint;
            }
            else
            {
                NFEFeature featToEdit = null;
                NFEFeatureElement featElem = null;
                Point2D pt2 = null;
                if (NFEFeatureShape.POINT != featClass.getShape())
                {
                    // Snaps the second point onto the locked parent geometry so the end percentage
                    // is measured along the same element.
                    pt2 = SpatialUtils.getLineSegmentPoint(this.targetNetElem.getGeometry(), this.currDataPoint).getPoint();                
                }
                else
                {
                    this.targetNetElem = this.candidateNetElem;
                    this.fistDataPoint = this.currDataPoint;
                }
                
                NFEBlockUndoableEdit undo = new NFEBlockUndoableEdit("Add Feature Element", getModel());
                // All model edits in the try go into one undo block, so undo removes a newly
                // created feature together with its element.
                undo.openBlock(); 
                try
                {
                    if (this.targetFeature == null)
                    {
                        featToEdit = this.getModel().getManipulator().createFeature(this.featClass);
                    }
                    else
                    {
                        featToEdit = this.targetFeature;
                    }
                    featElem = createFeatureElement(this.targetNetElem, this.fistDataPoint, pt2, featToEdit.getFeatureLayer().getId());
                    featToEdit.addFeatureElement(featElem);
                }
                catch (Exception e)
                {
                    logger.error("Problem adding feature element: " + e.getMessage());
                    logger.error(e);
                }
                finally
                {
                    undo.closeBlock();
                    // The edit is registered only when both feature and element exist; on failure
                    // the block is closed but not added to the undo manager.
                    if (featToEdit != null && featElem != null)
                    {
                        canvas.getUndoManager().addEdit(undo);                    
                    }
                    // Always drops the locked parent and start point, so a failed add starts over
                    // from the first click.
                    clear();
                    
                    // refresh the network renderer
                    NFENetworkRenderer netRendrere = 
                        (NFENetworkRenderer)canvas.getLayerManager().getLayerByTag("networkLayer");
                    netRendrere.refresh();
                }
            }
        }
        // Passes the click to the base release handling rather than the click handling.
        return super.mouseReleased(evt);
    }

    @Override
    public void clear() 
    {
        this.fistDataPoint = null;
        this.targetNetElem = null;
        if (this.hoverLayer != null)
        {
            this.hoverLayer.clearHover();
        }
        super.clear();
    }
    
    private NFEFeatureElement createFeatureElement(NFENetworkElement parent, Point2D pt1, Point2D pt2, long featLayerID)
    {
        NFEFeatureElement featElem = null;
        double start, end;
        // A node takes a point-on-node element; a link takes a point-on-link or a line element
        // placed by position percentages along its geometry.
        if (parent.isNode())
        {
            featElem = 
                this.getModel().getManipulator().createPONFeatureElement((NFENode)parent, featLayerID, 0L);
        }
        else
        {
            JGeometry pathGeom = parent.getGeometry();
            double tolerance = this.getTolerance();
            start = SpatialUtils.getPositionPercentage(pathGeom, pt1, tolerance);
            if (NFEFeatureShape.POINT == featClass.getShape())
            {
                featElem = this.getModel().getManipulator().createPOLFeatureElement((NFELink)parent, start, 
                                                                       featLayerID, 0L);
            }
            else
            {
                end = SpatialUtils.getPositionPercentage(pathGeom, pt2, tolerance);
                featElem = this.getModel().getManipulator().createLineFeatureElement((NFELink)parent, 
                    start, end, featLayerID, 0L);
            }
        }
        return featElem;
    }
    
    /**
     * Returns a network element that serves best to hold a feature of the specified class. If there are no
     * suitable network elements the procedure returns null.
     * In case of a line feature a fitting parent is a (overlapping) network link that lies close to the specified
     * location.
     * In case of a point feature elements in the following sequence are checked: node, link. Hence if there is
     * a node and a link to hold the feature, the node will be selected.
     * @param netElems collection of network elements
     * @param featClass selected feature class
     * @param pt position
     * @return a network element that serves the requirements or null if no suitable network element is found.
     */
    private NFENetworkElement getFittingNetElem(Collection<NFENetworkElement> netElems, NFEFeatureClass featClass, 
                                                Point2D pt)
    {
        // Lines pick the nearest link. Points prefer any node over any link, and among the same
        // kind the nearest wins.
        NFENetworkElement bestFit = null;
        double distance    = 0;
        double shortestDistance = Double.MAX_VALUE;
        for (NFENetworkElement netElem: netElems)
        {
            if (NFEFeatureShape.POINT != featClass.getShape() && netElem.isLink())
            {
                distance = getDistance(pt, netElem);   
                if (distance < shortestDistance)
                {
                    shortestDistance = distance;
                    bestFit = netElem;
                }                    
            }
            else if ((NFEFeatureShape.POINT == featClass.getShape()))
            {
                // Once a node is chosen, later links are skipped without measuring their distance.
                if (bestFit == null || netElem.isNode() || bestFit.isLink())
                {
                    distance = getDistance(pt, netElem);
                    // A node replaces a link even when farther away.
                    if (bestFit == null || (distance < shortestDistance) || (bestFit.isLink() && netElem.isNode()))
                    {
                        shortestDistance = distance;
                        bestFit = netElem;
                    }                    
                }
            }
        }
        return bestFit;
    }
    
    private double getDistance(Point2D pt, NFENetworkElement elem)
    {
        // Nodes use point distance; anything else is measured to its geometry as a line.
        double distance = Double.MAX_VALUE;
        if (elem.isNode())
        {
            distance = SpatialUtils.getDistance(pt, elem.getGeometry().getJavaPoint());                                        
        }
        else
        {
            distance = SpatialUtils.distToLine(pt, elem.getGeometry());                
        }
        return distance;
    }
    
    @Override
    public long render(Graphics2D g)
    {
        long startTime = System.currentTimeMillis();
            
        if (this.featClass != null && this.currMousePoint != null)
        {
            Style lineStyle = this.featClass.getStyle();
            if (NFEFeatureShape.POINT == featClass.getShape())
            {
                RenderUtils.renderStyledPoint(g, lineStyle, currMousePoint, 0);
            }
            else if (this.targetNetElem != null)
            {
                // With a parent locked, previews only the part of the parent between the first
                // point and the mouse.
                drawSubLine(g, this.targetNetElem.getGeometry(), this.fistDataPoint, this.currDataPoint, lineStyle);                    
            }
            else
            {
                // draw the line
                double x1 = currMousePoint.getX() - 1;
                double y1 = currMousePoint.getY();
                JGeometry line = JGeometry.createLinearLineString(new double[]{x1,y1,currMousePoint.getX(),currMousePoint.getY()}, 2, getSRID());
                try 
                {
                    lineStyle.apply(null, g, line.createShape(), line.getType(), null, null, null, null, null);
                }
                catch (StyleNotApplicableException ex)
                {
                    logger.debug("could not draw new feature line");
                    logger.debug(ex);
                }
            }
        }
        return System.currentTimeMillis() - startTime;
    }
    
    private void drawSubLine(Graphics2D g, JGeometry parentLine, 
                             Point2D pt1, Point2D pt2,
                             Style lineStyle)
    {
        // Get the subline between first and second point. 
        JGeometry subline = SpatialUtils.getSubLine(parentLine, SpatialUtils.getLineSegmentPoint(parentLine, pt1),
                                                    SpatialUtils.getLineSegmentPoint(parentLine, pt2));
        if (subline != null)
        {
            // get the data CRS coordinates of the subline and transform to view coordinates
            double[] coordinates = subline.getOrdinatesArray();
            double[] projectedCoords = new double[coordinates.length];
            // Subline ordinates are in data CRS; the viewport transform maps the x,y pairs into
            // screen pixels for drawing.
            canvas.getViewportTransform().transform(coordinates, 0, projectedCoords, 0, projectedCoords.length/2);
            JGeometry projLine = JGeometry.createLinearLineString(projectedCoords, 2, parentLine.getSRID());
            
            // draw the geometry
            try 
            {
                lineStyle.apply(null, g, projLine.createShape(), projLine.getType(), null, null, null, null, null);                    
            } 
            catch (StyleNotApplicableException ex)
            {
                logger.debug("could not draw new feature line");
                logger.debug(ex);
            }
        }        
    }
}
