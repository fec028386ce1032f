package oracle.spatial.network.nfe.vis.mapcanvas.tool;

import java.awt.geom.Point2D;
import java.util.Collection;

import javax.swing.undo.UndoManager;

import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.edit.undo.NFEBlockUndoableEdit;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.spatial.NFEFeatureElementGeoObject;
import oracle.spatial.network.nfe.util.SpatialUtils;
import oracle.spatial.network.nfe.vis.mapcanvas.behavior.SelectionEditableLayer;
import oracle.spatial.network.nfe.vis.maps.core.GeoObject;
import oracle.spatial.network.nfe.vis.maps.core.Layer;
import oracle.spatial.network.nfe.vis.maps.core.MapCanvas;

/**
 * Special selection tool for focusing on features. As we are no longer
 * concerned with feature attributes but feature components, we refine the
 * selection process of objects for feature components. Otherwise we expect
 * the original constraints on distances.
 */
public class NFEFeatureElementSelectionTool extends NFESelectionTool {

    public NFEFeatureElementSelectionTool(MapCanvas canvas, NFEModel model) {
        super(canvas, model);
    }

    /**
     * 1. Points on nodes always get the highest priority.
     * 2. Points on links get the highest priority when within tolerance.
     * 3. Lines are preferred when fully covered by the feature element or
     *    within tolerance.
     * 4. Other objects prefer points over lines.
     */
    @Override
    protected int getSelectableGeoObjectPriority(GeoObject obj, Point2D pt) {
        // When no rule below applies, the object keeps the lowest possible priority.
        int priority = Integer.MIN_VALUE;

        if (obj instanceof NFEFeatureElementGeoObject) {
            NFEFeatureElementGeoObject nfeObj = (NFEFeatureElementGeoObject)obj;
            NFEFeatureElement fe = nfeObj.getFeatureElement();
            // Element types not listed here keep Integer.MIN_VALUE.
            switch (fe.getType()) {
              case LINE:
                // If the whole line is contained (mostly the case for network
                // features) return the feature the line is part of
                if ((fe.getStartPercentage() == 0.0 && fe.getEndPercentage() == 1.0) ||
                (SpatialUtils.distToLine(pt, nfeObj.getGeometry()) <= getTolerance())){
                    priority = 3;
                }
                break;
              case POINT_ON_LINK:
                // Return the point feature itself
                if (SpatialUtils.getDistance(nfeObj.getGeometry().getJavaPoint(), pt) <= getTolerance()){
                    priority = Integer.MAX_VALUE;
                }
                break;
              case POINT_ON_NODE:
                  // Points on nodes win without any distance check.
                  priority = Integer.MAX_VALUE;
                  break;
            }
        } else {
            // Not a NFE GeoObject but act as usual
            if (isPoint(obj)) {
                // Good point, return it
                priority = 2;
            } else {
                // Ok, mediocre line
                priority = 1;
            }
        }
        return priority;
    }

    @Override
    protected Collection<Layer> getSelectableLayers() {
        // May be null or empty. Callers here check for that before use.
        return this.canvas.getLayerManager()
            .filterSetByTags(new String[] { "featureLayer" });
    }

    @Override
    protected void deleteSelection() {
        Collection<Layer> selLayers = getSelectableLayers();
        
        if (selLayers != null && !selLayers.isEmpty()) {
            UndoManager undoMgr = this.canvas.getUndoManager();
            boolean deletedFeatures = false;
            NFEBlockUndoableEdit bue =
                new NFEBlockUndoableEdit("Delete Selected Features",
                        getModel());
            try {
                bue.openBlock();
                for (Layer layer : selLayers) {
                    if ((layer instanceof SelectionEditableLayer) && 
                            layer.isVisible()) {
                        ((SelectionEditableLayer)layer).deleteSelection();
                        // This is set even when the layer had nothing selected, so the empty-block
                        // check below is still needed before registering the edit.
                        deletedFeatures = true;
                    }
                }
            } finally {
                // The block is closed in finally so that a failing layer delete does not leave it
                // open.
                bue.closeBlock();
            }
            // Registers the undo step only when something was actually recorded.
            if (deletedFeatures && !bue.isBlockEmpty()) {
                undoMgr.addEdit(bue);
            }
        }
    }

    /**
     * Return true if the GeoObject is a point
     * @param obj the object to test
     * @return true if the object's mbr has zero width and height
     */
    protected boolean isPoint(GeoObject obj) {
        return obj.getMBR().getWidth() == 0 && obj.getMBR().getHeight() == 0;
    }
}
