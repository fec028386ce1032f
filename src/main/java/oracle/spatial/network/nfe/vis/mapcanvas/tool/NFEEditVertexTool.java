package oracle.spatial.network.nfe.vis.mapcanvas.tool;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Stroke;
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
import oracle.spatial.network.nfe.vis.mapcanvas.behavior.VertexEditableLayer;
import oracle.spatial.network.nfe.vis.maps.core.GeoObject;
import oracle.spatial.network.nfe.vis.maps.core.MapCanvas;

/**
 * Adds a vertex to a line on a vertex-editable layer. The cursor snaps to a point on the line
 * within tolerance, and a click inserts the vertex as one undoable edit.
 */
public class NFEEditVertexTool extends NFETool {

    /** The nearest point of a snap-able line of the map */
    private JGeometrySegmentPoint snapPoint = null;

    private VertexEditableLayer targetLayer = null;
    private Collection<GeoObject> targetGeoObjs = null;
    
    /** The target line to snap the new vertex point on */
    private GeoObject targetGeoObj = null;

    /**
     * Used to access current selection.
     */
    private NFESelectionTool selectTool = null;
    
    /** The size of the vertex marker */
    private double vertexSize = 10;

    private float vertexLineThickness = 1;

    private Color vertexFillColor = Color.WHITE;

    /** The color to use for the vertex outline. */
    private Color vertexLineColor = Color.BLACK;

    /** The stroke to use for the vertex outline. */
    private Stroke vertexStroke = new BasicStroke();

    public NFEEditVertexTool(MapCanvas canvas, NFEModel model,
            NFESelectionTool selTool) {
        super(canvas, model);
        this.selectTool = selTool;
    }

    public GeoObject getTargetGeoObj() {
        return targetGeoObj;
    }

    @Override
    public boolean handleEvent(EventObject evt) {
        // set to true so this tool continues to receive unhandled events.
        boolean cascade = true;

        // determine if we have a new target geoobject for refining
        if (this.selectTool != null) {
            // The selection tool runs first so that the editable objects reflect any selection
            // change made by this same event.
            cascade = this.selectTool.handleEvent(evt);
            // The target is looked up again after every event, whether or not the selection tool
            // consumed it.
            findManipulationTarget();
        }

        // Delegate functionality to superclass
        if (cascade) {
            cascade = super.handleEvent(evt);
        }

        return cascade;
    }

    /**
     * The first tagged layer that returns a non-null collection becomes the target. An empty but
     * non-null collection still ends the search. When no layer carries the tag, the previous
     * target layer and objects are kept.
     */
    private void findManipulationTarget() {
        Collection layerCol =
            this.canvas.getLayerManager().filterSetByTags(
                    new String[] { "vertexEditableLayer" });

        if (layerCol != null && !layerCol.isEmpty()) {
            Iterator i = layerCol.iterator();
            VertexEditableLayer vel = null;
            Collection geoObjs = null;
            // start assuming we have the first layer as candidate
            // if no geoobjects are found on this layer, continue to search next
            // layer
            while (geoObjs == null && i.hasNext()) {
                vel = (VertexEditableLayer)i.next();
                // ask the layer for the objects currently editable
                geoObjs = vel.getVertexEditableGeoObjects();
            }

            if (geoObjs != null) {
                targetLayer = vel;
                targetGeoObjs = geoObjs;
            } else {
                targetLayer = null;
                targetGeoObjs = null;
            }
        }
    }
    
    @Override
    protected boolean mouseMoved(MouseEvent e) {
        boolean cascade = true;
        // Cleared on every move so that a snap found on an earlier move is neither drawn nor used
        // by a click.
        this.snapPoint = null;
        if (this.targetLayer != null && this.targetGeoObjs != null) {
            // find the nearest point for all selected objects of the target
            // layer
            double tolerance = getTolerance();
            Point2D point = toDataCRS(e.getPoint());

            Iterator<GeoObject> gi = this.targetGeoObjs.iterator();
            GeoObject targetGeoObject = null;
            // The first object that yields a snap point within tolerance wins. Later objects are
            // not compared for a nearer point.
            while (this.snapPoint == null && gi.hasNext()) {
                targetGeoObject = gi.next();

                // Determine if there's a point to snap to
                this.snapPoint =
                        this.targetLayer.getSnapPoint(targetGeoObject, point,
                                tolerance);
            }

            // See if we are on a feature part
            if (this.snapPoint != null) {
                // see if the layer allows adding a vertex at the snap point
                if (this.targetLayer.canAddVertex(targetGeoObject, this.snapPoint)) {
                    this.canvas.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
                    this.targetGeoObj = targetGeoObject;
                } else {
                    this.snapPoint = null;
                    this.targetGeoObj = null;
                    this.canvas.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
                // The move is consumed whenever a snap point was found, even when adding a vertex
                // there is refused.
                cascade = false;
            }
        }
        return cascade;
    }

    @Override
    protected boolean mouseClicked(MouseEvent e) {
        // Clicks are always consumed by this tool, including when there is no target.
        boolean cascade = false;

        if (this.targetLayer != null && this.targetGeoObj != null &&
                this.snapPoint != null) {
            // see if the clicked point is allowed for manipulation
            if (!getModel().getManipulator().isAllowedPoint(
                    toDataCRS(e.getPoint()))) {
                return false;
            }

            UndoManager undoMgr = this.canvas.getUndoManager();

            boolean addedVertex = false;
            NFEBlockUndoableEdit bue =
                new NFEBlockUndoableEdit("Add Vertex", getModel());

            // closeBlock and refresh run in finally, so the undo block is closed and the layer
            // redrawn even if addVertex throws.
            try {
                bue.openBlock();
                addedVertex = this.targetLayer.addVertex(this.targetGeoObj, this.snapPoint);
            } finally {
                bue.closeBlock();
                this.targetLayer.refresh();
            }

            // The edit is registered only if a vertex was really added, so a refused insert leaves
            // no empty undo step.
            if (addedVertex) {
                undoMgr.addEdit(bue);
            }
        }

        return cascade;
    }

    /**
     * Draw each vertex for a selected line.
     * 
     * @param g Graphics2D context to draw on
     */
    @Override
    public long render(Graphics2D g) {
        // Draw a vertex for each point in targetGeoObj
        if (this.targetLayer != null && this.targetGeoObj != null) {
            
            // Vertices are drawn before the snap marker so that the marker stays on top.
            drawVertices(g, this.targetLayer.getVertices(this.targetGeoObj));
            
            // Show the current snap position
            if (this.snapPoint != null) {
                drawSnapPoint(g, this.snapPoint);
            }
        }

        return super.render(g);
    }

    /**
     * Draw a vertex marker for each set of point in <code>vertices</code>.
     * The vertices need to be in data coordinate reference system.
     * 
     * @param g Graphics2D context to draw on
     * @param vertices ordinates as x,y pairs
     */
    protected void drawVertices(Graphics2D g, double[] vertices) {
        if (vertices != null) {
            double[] transformedVertices = new double[vertices.length];
            // The ordinates are x,y pairs, so length/2 points are transformed. For example, 6
            // ordinates give 3 markers. The loop bound skips a trailing unpaired ordinate.
            this.canvas.getViewportTransform().transform(vertices, 0, transformedVertices, 0,
                    vertices.length/2);
            for (int j = 0; j < transformedVertices.length - 1; j = j + 2) {
                double x = transformedVertices[j];
                double y = transformedVertices[j + 1];

                // at each vertex, draw a small circle
                double size = this.vertexSize;
                // Offset by half the size so that the circle is centred on the vertex. With size
                // 10 the circle's box starts 5 pixels left of and above the vertex.
                double left = x - (size / 2);
                double top = y - (size / 2);

                
                // Fill first and outline second, so the outline stays visible over the fill.
                g.setColor(vertexFillColor);
                g.fillOval((int)left, (int)top, (int)size, (int)size);
                
                g.setStroke(vertexStroke);
                g.setColor(vertexLineColor);
                g.drawOval((int)left, (int)top, (int)size, (int)size);
            }
        }
    }
    
    /**
     * Draw the snap point
     * @param g Graphics2D context to draw on
     * @param snapPoint the point to mark, in data coordinates
     */
    protected void drawSnapPoint(Graphics2D g, JGeometrySegmentPoint snapPoint) {
        Point2D pt = snapPoint.getPoint();
        Point2D transformedPoint = new Point2D.Double();
        this.canvas.getViewportTransform().transform(pt, transformedPoint);
        
        Color fillColor = Color.YELLOW;
        Color lineColor = Color.BLACK;
        
        // A 6x6 pixel square centred on the snap point in screen coordinates.
        Rectangle2D.Double pointRect = 
            new Rectangle2D.Double(transformedPoint.getX() - 3,
                transformedPoint.getY() - 3, 6, 6);
        g.setColor(fillColor);
        g.fill(pointRect);
        
        g.setStroke(new BasicStroke(1.0f));
        g.setColor(lineColor);
        g.draw(pointRect);
    }
}
