package oracle.spatial.network.nfe.vis.mapcanvas.tool;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.spatial.NFEFeatureElementGeoObject;
import oracle.spatial.network.nfe.vis.mapcanvas.behavior.FeatureSelectableLayer;
import oracle.spatial.network.nfe.vis.mapcanvas.render.NFERenderer;
import oracle.spatial.network.nfe.vis.maps.core.GeoObject;
import oracle.spatial.network.nfe.vis.maps.core.MapCanvas;
import oracle.spatial.network.nfe.vis.maps.core.SelectableLayer;

/**
 * Select feature objects
 */
public class NFEFeatureSelectionTool extends NFEFeatureElementSelectionTool {

    public NFEFeatureSelectionTool(MapCanvas canvas, NFEModel model) {
        super(canvas, model);
    }
    
    /**
     * Return the list of {@link GeoObject}s part of the feature associated 
     * with {@code obj}.
     * @param obj the feature element object
     * @return the object followed by the other elements of its feature
     */
    private List<GeoObject> getFeatureGeoObjects(NFEFeatureElementGeoObject obj) {
        // The cast relies on callers having checked that the layer is an NFERenderer.
        NFERenderer rawFLRenderer = (NFERenderer)obj.getLayer();
        NFEFeatureElement fe = obj.getFeatureElement();
        List<GeoObject> geoObjs = new LinkedList<GeoObject>();
        // The given element comes first, and the loop skips its key so it is not added twice.
        geoObjs.add(obj);
        
        for (NFEFeatureElement featElem : fe.getFeature().getFeatureElements()) {
            if (!featElem.getKey().equals(fe.getKey())) {
                geoObjs.add((NFEFeatureElementGeoObject)rawFLRenderer.getGeoObject(featElem.getKey()));
            }
        }
        
        return geoObjs;
    }

    /**
     * Set the geoobject and the rest of its feature as hover
     * @param hoverObject
     */
    @Override
    protected void hover(GeoObject hoverObject,
            MouseEvent e) {
        // Objects that are not feature elements on an NFERenderer layer leave the current hover
        // unchanged.
        if ((hoverObject != null) && (hoverObject instanceof NFEFeatureElementGeoObject) 
                && (hoverObject.getLayer() instanceof NFERenderer)) {
            List<GeoObject> hoverObjs = getFeatureGeoObjects((NFEFeatureElementGeoObject)hoverObject);
            ((NFERenderer)hoverObject.getLayer()).setHover(hoverObjs);
        }
    }
    
    /**
     * Select the feature of the object when it is on a feature selectable layer
     * @param selectObject
     */
    @Override
    protected void select(GeoObject selectObject, MouseEvent evt) {
        // We treat point features and line features in the same way by 
        // selecting the feature associated with those objects
        if ((selectObject != null) && (selectObject instanceof NFEFeatureElementGeoObject) 
                && (selectObject.getLayer() instanceof FeatureSelectableLayer)) {
            // Get the feature associated with the GeoObject
            FeatureSelectableLayer fsl = (FeatureSelectableLayer)selectObject.getLayer();
            // Selecting any element, point or line, selects its whole feature by id.
            long selectedFeatureId = ((NFEFeatureElementGeoObject)selectObject).getFeatureElement().getFeature().getId();
            Collection<Long> featureIds = new ArrayList<Long>(1);
            featureIds.add(selectedFeatureId);
            // In multi-select mode the feature is added to the existing selection. Otherwise every
            // layer's selection is cleared first, and this layer is left with only this feature.
            if (isMultiSelect()) {
                fsl.selectFeatures(featureIds);
            } else {
                canvas.getLayerManager().clearAllSelections();
                fsl.setFeatureSelection(featureIds);
                
            }
        } else if ((selectObject != null) && (selectObject.getLayer() instanceof SelectableLayer)) {
            // Other selectable layers use the default single-object selection.
            super.select(selectObject, evt);
        } else {
            // Anything else, including null, clears the selection.
            this.clear();
        }
    }

}
