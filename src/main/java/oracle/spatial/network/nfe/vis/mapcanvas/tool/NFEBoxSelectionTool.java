package oracle.spatial.network.nfe.vis.mapcanvas.tool;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.spatial.NFEFeatureElementGeoObject;
import oracle.spatial.network.nfe.vis.mapcanvas.render.NFEFeatureLayerRenderer;
import oracle.spatial.network.nfe.vis.maps.core.GeoObject;
import oracle.spatial.network.nfe.vis.maps.core.Layer;
import oracle.spatial.network.nfe.vis.maps.core.MapCanvas;
import oracle.spatial.util.Logger;

/**
 * Perform feature selection using a selection box.
 */
public class NFEBoxSelectionTool extends NFEFeatureElementSelectionTool {

    private static Logger logger = Logger.getLogger(NFEBoxSelectionTool.class.getName());
    
    /** The start position of the selection box */
    private Point2D rectStartPoint = null;
    
    /** The end position of the selection box */
    private Point2D rectEndPoint = null;
    
    /**
     * Rectangle box draw stroke
     */
    private Stroke rectStroke = null;

    /**
     * Create a box selection tool
     * @param canvas The associated map canvas
     * @param model The associated NFE model
     */
    public NFEBoxSelectionTool(MapCanvas canvas, NFEModel model) {
        super(canvas, model);
        // A one-element dash array uses the same length for dash and gap, so the box is drawn as
        // 10-pixel dashes with 10-pixel gaps.
        float dash[] = { 10.0f };
        // Width 1 pixel. The miter limit of 10 must be at least 1 or BasicStroke rejects it. A
        // dash phase of 0 starts each edge with a dash.
        rectStroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT,
                BasicStroke.JOIN_MITER, 10.0f, dash, 0.0f);
    }

    /* (non-Javadoc)
     * @see oracle.spatial.network.nfe.vis.mapcanvas.tool.NFESelectionTool#handleEvent
     * (java.util.EventObject)
     */
    @Override
    public boolean handleEvent(EventObject evt) {
        boolean cascade = true;

        if (evt instanceof MouseEvent) {
            MouseEvent mevt = (MouseEvent) evt;

            switch (mevt.getID()) {
            case MouseEvent.MOUSE_PRESSED:
                cascade = mousePressed(mevt);
                break;
            case MouseEvent.MOUSE_RELEASED:
                cascade = mouseReleased(mevt);
                break;
            case MouseEvent.MOUSE_DRAGGED:
                cascade = mouseDragged(mevt);
                break;
            default:
                break;
            }
        }

        // A handler that returns false has consumed the event, and the superclass does not see it.
        if (cascade) {
            cascade = super.handleEvent(evt);
        }
        return cascade;
    }

    @Override
    protected boolean mousePressed(MouseEvent e) {
        boolean cascade = false;

        // Every press records a new start point and is consumed. The end point is set only by a
        // later drag, so a plain click never draws a box.
        rectStartPoint = e.getPoint();
        return cascade;
    }

    @Override
    protected boolean mouseDragged(MouseEvent e) {
        boolean cascade = true;

        // Drags are consumed only after a press has set the start point. Each drag moves the end
        // point, and render draws the box between the two points.
        if (rectStartPoint != null) {
            rectEndPoint = e.getPoint();
            cascade = false;
        }

        return cascade;
    }

    @Override
    protected boolean mouseReleased(MouseEvent e) {
        boolean cascade = true;

        // A click without a drag leaves rectEndPoint null, so the release is not consumed here and
        // falls through to the superclass.
        if (rectStartPoint != null && rectEndPoint != null) {
            // clear the selection
            this.clear();

            // selection box after conversion to data coordinates
            Rectangle2D.Double viewRect = null;

            // Normalise the corners so that dragging in any direction gives a non-negative width
            // and height. For example, start (50,80) and end (20,30) give left 20, top 30, right
            // 50, bottom 80.
            double left = Math.min(this.rectStartPoint.getX(),
                    this.rectEndPoint.getX());
            double top = Math.min(this.rectStartPoint.getY(),
                    this.rectEndPoint.getY());
            double right = Math.max(this.rectStartPoint.getX(),
                    this.rectEndPoint.getX());
            double bottom = Math.max(this.rectStartPoint.getY(),
                    this.rectEndPoint.getY());

            // Multi-select is switched on only while this box selection runs and is switched off
            // again before returning.
            this.setMultiSelect(true);

            Collection<Layer> layers = getSelectableLayers();
            
            try {
                // Convert to data coordinates
                double[] points = new double[] {left, bottom, right, top};
                double[] transformedPoints = new double[4];
                // A count of 2 converts both screen corners to data coordinates in one call.
                // Math.abs then keeps width and height positive whichever way the viewport flips
                // the axes.
                canvas.getViewportTransform().inverseTransform(points, 0, transformedPoints, 0, 2);
                viewRect = new Rectangle2D.Double(transformedPoints[0], 
                        transformedPoints[1], 
                        Math.abs(transformedPoints[2]-transformedPoints[0]), 
                        Math.abs(transformedPoints[3]-transformedPoints[1]));
            } catch (NoninvertibleTransformException e1) {
                logger.warn(e1);
            }

            // The hit test works in screen pixels and returns every object touching the box. Only
            // objects whose data MBR lies fully inside viewRect are kept below.
            Collection<GeoObject> objects = getSelectableObjects(layers,
                    left, top, (right - left), (bottom - top));
            
            List<NFEFeatureElementGeoObject> selectedObjs = 
                new ArrayList<NFEFeatureElementGeoObject>();
            for (GeoObject obj : objects) {
                if (isWithinBox(obj, viewRect) && (obj != null) &&
                        (obj.getLayer() != null) &&
                        (obj instanceof NFEFeatureElementGeoObject) &&
                        (obj.getLayer() instanceof NFEFeatureLayerRenderer)) {
                    // Objects on hidden layers are never selected, even when fully enclosed.
                    if (obj.getLayer().isVisible()) {
                        selectedObjs.add((NFEFeatureElementGeoObject)obj);
                    }
                }
            }
            // An empty list clears the selection.
            selectFeatures(selectedObjs);

            // reset start and end positions
            this.rectStartPoint = null;
            this.rectEndPoint = null;
            this.setMultiSelect(false);

            // The release is consumed only when a box was actually dragged.
            cascade = false;
        }

        // We are done processing this event. The selection is now active.
        return cascade;
    }
    
    /**
     * Return true if the geoobject is fully contained within the
     * selection mbr.
     * @param obj the object to test
     * @param selBox the selection box in data coordinates
     * @return true if the object's mbr lies inside the selection box
     */
    private boolean isWithinBox(GeoObject obj, Rectangle2D selBox) {
        // The bounds are inclusive, so an object whose MBR touches the box edge, or a zero-size
        // point on it, still counts as inside.
        boolean within = false;
        
        // Get object's mbr
        Rectangle2D mbr = obj.getMBR();
        // The mbr of the object needs to be fully enclosed
        within = (
                (selBox.getMinX() <= mbr.getMinX()) &&
                (selBox.getMinY() <= mbr.getMinY()) &&
                (selBox.getMaxX() >= mbr.getMaxX()) &&
                (selBox.getMaxY() >= mbr.getMaxY()) 
                );
        
        return within;
    }

    /**
     * Find objects in layers that intersect the given area.
     *
     * @param layers the layers to select the objects on
     * @param x the minimum x value of the area to search for geoobjects
     * @param y the minimum y value of the area
     * @param width the width of the area
     * @param height the height of the area
     * @return A collection of geoobjects or an empty set
     */
    protected Collection<GeoObject> getSelectableObjects(
            Collection<Layer> layers, double x, double y, double width,
            double height) {
        Rectangle2D region = new Rectangle2D.Double(x, y, width, height);

        Collection<GeoObject> objects = new LinkedList<GeoObject>();

        for (Layer layer : layers) {
            // A tolerance of 0 means only objects that actually touch the region are returned. A
            // layer that returns null adds nothing, so the result is empty rather than null when
            // nothing is hit.
            List hitGeoObjects = layer.hitTest(region, 0);
            if (hitGeoObjects != null) {
                objects.addAll(hitGeoObjects);
            }
        }

        return objects;
    }

    @Override
    public long render(Graphics2D g) {
        // Returns the time spent drawing, in milliseconds.
        long s = System.currentTimeMillis();
        if (this.rectStartPoint != null && this.rectEndPoint != null) {
            double left = Math.min(this.rectStartPoint.getX(),
                    this.rectEndPoint.getX());
            double top = Math.min(this.rectStartPoint.getY(),
                    this.rectEndPoint.getY());
            double right = Math.max(this.rectStartPoint.getX(),
                    this.rectEndPoint.getX());
            double bottom = Math.max(this.rectStartPoint.getY(),
                    this.rectEndPoint.getY());
            g.setStroke(rectStroke);
            // The points are raw mouse positions, so the box is drawn in screen pixels without any
            // viewport transform. The int casts truncate the fractions.
            g.drawRect((int) left, (int) top, (int) (right - left), 
                    (int) (bottom - top));
        }

        return System.currentTimeMillis() - s;
    }
    
    /**
     * Select the list of features associated with the list of 
     * {@link NFEFeatureElementGeoObject}. If the list is null or 
     * empty, clear all selected features.
     * @param objs List of {@link NFEFeatureElementGeoObject} wrappers 
     *  of feature elements
     */
    protected void selectFeatures(List<NFEFeatureElementGeoObject> objs) {
        if (objs != null && objs.size() > 0) {
            // Select the objects
            NFEFeatureLayerRenderer flr;
            // Feature ids are grouped by renderer so that each layer receives one selectFeatures
            // call for all of its features.
            Map<NFEFeatureLayerRenderer, List<Long>> features = new HashMap<NFEFeatureLayerRenderer, List<Long>>();
            for (NFEFeatureElementGeoObject obj : objs) {
                flr = (NFEFeatureLayerRenderer)obj.getLayer();
                // group the feature ids by feature layer
                if (features.get(flr) == null) {
                    features.put(flr, new ArrayList<Long>());
                }
                // A feature with several elements inside the box adds its id once per element, so
                // a layer's list can hold the same id more than once.
                features.get(flr).add(obj.getFeatureElement().getFeature().getId());
            }
            // select only the features of each layer
            Set<NFEFeatureLayerRenderer> flrs = features.keySet();
            for (NFEFeatureLayerRenderer selLayer : flrs) {
                selLayer.selectFeatures(features.get(selLayer));
            }
            
        } else {
            // Clear selection
            this.clear();
        }
    }

}
