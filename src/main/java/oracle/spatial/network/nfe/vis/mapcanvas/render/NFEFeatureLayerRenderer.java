/*
 * Keeps a renderer's geo-object map in step with one feature layer of an NFE model and draws its
 * elements in a lines tier and a points tier. The constructor registers the renderer as a listener
 * on the layer and on its network, then fills geoObjects from every feature element. The listener
 * callbacks add, remove or re-geometry those objects as the model changes, always keyed by the
 * element key's string form. Selection is kept twice: geo objects in the base class and
 * whole-feature ids in selectedFeatIds, with the selectingFeatures flag deciding whether a
 * geo-object selection keeps or drops those ids. createPreview and deleteSelection pass edits on
 * to the model's manipulation preview and manipulator.
 */
package oracle.spatial.network.nfe.vis.mapcanvas.render;

import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleLine;
import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.event.NFEModelListener;
import oracle.spatial.network.nfe.model.event.NFEModelObjectEvent;
import oracle.spatial.network.nfe.model.event.NFEModelObjectPropertyChangedEvent;
import oracle.spatial.network.nfe.model.event.NFEModelObjectsEvent;
import oracle.spatial.network.nfe.model.feature.NFEFeature;
import oracle.spatial.network.nfe.model.feature.NFEFeatureClass;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayer;
import oracle.spatial.network.nfe.model.feature.NFEFeatureShape;
import oracle.spatial.network.nfe.model.network.NFELink;
import oracle.spatial.network.nfe.model.network.NFENetworkElement;
import oracle.spatial.network.nfe.model.spatial.NFEFeatureElementGeoObject;
import oracle.spatial.network.nfe.util.NFEFeatureUtils;
import oracle.spatial.network.nfe.vis.mapcanvas.behavior.FeatureSelectableLayer;
import oracle.spatial.network.nfe.vis.mapcanvas.behavior.SelectionEditableLayer;
import oracle.spatial.network.nfe.vis.mapcanvas.behavior.manipulate.FeatureLayerManipulationPreview;
import oracle.spatial.network.nfe.vis.mapcanvas.behavior.manipulate.Manipulation;
import oracle.spatial.network.nfe.vis.mapcanvas.behavior.manipulate.ManipulationPreview;
import oracle.spatial.network.nfe.vis.maps.core.GeoObject;
import oracle.spatial.network.nfe.vis.maps.core.MapCanvas;
import oracle.spatial.util.Logger;

/**
 * Layer renderer for NFEFeatureLayer model objects.
 */
public class NFEFeatureLayerRenderer extends NFERenderer<NFEFeatureElementGeoObject> implements NFEModelListener, FeatureSelectableLayer,
SelectionEditableLayer
{
  /**
   * Tier names that belongsToTier matches against the tiers registered in the constructor.
   */
  private static String TIER_POINTS = "PointsTier";

  private static String TIER_LINES = "LinesTier";

  private static Logger logger = Logger.getLogger(NFEFeatureLayerRenderer.class.getName());

  private NFEFeatureLayer featLayer = null;

  private NFEModel model = null;

  /**
   * Ids of features selected as a whole. selectFeatures and setFeatureSelection fill it, and any
   * plain geo-object selection clears it. When it is not empty, deleteSelection removes these
   * features instead of single elements.
   */
  private Collection<Long> selectedFeatIds = null;

  /**
   * Indicates whether a feature selection is being done. NFEFeatureLayerRenderer.setSelection and NFEFeatureLayerRenderer.select modify
   * the selection of feature ids besides the selection of geo objects. NFEFeatureLayerRenderer.selectFeatures and
   * NFEFeatureLayerRenderer.setFeatureSelection will use the NFEFeatureLayerRenderer.setSelection and NFEFeatureLayerRenderer.select
   * methods when the selection of feature ids has been already done.
   */
  private boolean selectingFeatures = false;

  /**
   * Indicates whether the direction of the elements will be shown with arrows.
   */
  private boolean showFlow = false;

  /**
   * Throws IllegalArgumentException if the model is null or has no feature layer with featLyrId.
   */
  public NFEFeatureLayerRenderer(MapCanvas mc, NFEModel m, long featLyrId) {
    super(mc);
    if (m == null)
      throw new IllegalArgumentException("null model");
    model = m;
    featLayer = model.getFeatureLayer(featLyrId);
    if (featLayer == null)
      throw new IllegalArgumentException("feature layer not found in model");
    // init the tiers: list from most background to most foreground
    this.tiers.add(new Tier(TIER_LINES, 1));
    this.tiers.add(new Tier(TIER_POINTS, 2));

    // register to listen changes in model
    featLayer.addModelListener(this);
    // Listening on the network as well lets GEOMETRY and BIDIRECTED changes of network elements
    // reach modelObjectPropertyChanged.
    featLayer.getNetwork().addModelListener(this);

    // Created before synchronizeWithModel runs. clearSelection still checks it for null.
    selectedFeatIds = new HashSet<Long>();

    // synchronize the renderer's content with the model
    synchronizeWithModel();
  }

  public NFEFeatureLayer getFeatureLayer() {
    return featLayer;
  }

  public NFEModel getModel() {
    return model;
  }

  public boolean isShowFlow() {
    return showFlow;
  }

  public void setShowFlow(boolean showFlow) {
    this.showFlow = showFlow;
  }

  /**
   * Synchronize the geo objects in this layer renderer according to the features in model.
   */
  public void synchronizeWithModel() {
    // Counts only newly created geo objects. Elements whose key is already mapped are logged and
    // skipped, so a second call adds nothing and skips the refresh. This path refreshes
    // synchronously, while the listener callbacks use refreshAsync.
    int elementCount = 0;
    for (NFEFeature f : featLayer.getFeatures()) {
      for (NFEFeatureElement fe : f.getFeatureElements()) {
        NFEFeatureElementGeoObject geoObj = addGeoObj(fe);
        if (geoObj != null)
          elementCount++;
      }
    }
    if (elementCount > 0)
      refresh();
  }

  /**
   * Returns how many geo objects were actually created. Duplicate keys add nothing to the count.
   */
  private int addGeoObjs(Collection<NFEFeatureElement> features) {
    int featureElementCount = 0;
    for (NFEFeatureElement fe : features) {
      NFEFeatureElementGeoObject geoObj = addGeoObj(fe);
      if (geoObj != null)
        featureElementCount++;
    }
    return featureElementCount;
  }

  /**
   * Returns the new geo object, or null when one with the same key string already exists, which is
   * how callers count real additions.
   */
  private NFEFeatureElementGeoObject addGeoObj(NFEFeatureElement fe) {
    if (fe == null)
      throw new IllegalArgumentException("null feature elements");
    NFEFeatureElementGeoObject geoObj = null;
    // check whether feature has not been already added
    if (!geoObjects.containsKey(fe.getKey().toString())) {
      geoObj = new NFEFeatureElementGeoObject(fe);
      geoObj.setLayer(this);
      geoObjects.put(fe.getKey().toString(), geoObj);
    } else {
      logger.warn("feature element with existing key arrived: " + fe.getKey());
    }
    return geoObj;
  }

  /**
   * Returns null, not an empty set, for null or empty input. Elements with no geo object here are
   * logged and skipped. Because it collects into a set, repeated elements appear once.
   */
  private Collection<NFEFeatureElementGeoObject> getGeoObjs(Collection<NFEFeatureElement> fes) {
    Collection<NFEFeatureElementGeoObject> geoObjs = null;
    if (fes != null && !fes.isEmpty()) {
      geoObjs = new HashSet<NFEFeatureElementGeoObject>(fes.size());
      for (NFEFeatureElement fe : fes) {
        NFEFeatureElementGeoObject geoObj = geoObjects.get(fe.getKey().toString());
        if (geoObj != null)
          geoObjs.add(geoObj);
        else
          logger.warn("Feature Layer Renderer does not contain a feature element with key: " + fe.getKey());
      }
    }
    return geoObjs;
  }

  /**
   * Returns null for null or empty ids. Ids with no feature in this layer are skipped, so the
   * result can also be an empty list. Callers therefore check for both null and empty.
   */
  private List<NFEFeatureElementGeoObject> getGeoObjsFromFeatures(Collection<Long> featureIds) {
    List<NFEFeatureElementGeoObject> geoObjs = null;
    if (featureIds != null && !featureIds.isEmpty()) {
      geoObjs = new LinkedList<NFEFeatureElementGeoObject>();
      for (Long fId : featureIds) {
        NFEFeature f = featLayer.getFeature(fId.longValue());
        if (f != null) {
          Collection<NFEFeatureElementGeoObject> featureGeoObjs = getGeoObjs(f.getFeatureElements());
          if (featureGeoObjs != null && !featureGeoObjs.isEmpty())
            geoObjs.addAll(featureGeoObjs);
        }
      }
    }
    return geoObjs;
  }

  /**
   * Counts only elements that were actually in the map.
   */
  private int removeGeoObjects(Collection<NFEFeatureElement> fes, boolean rmvFromSelection) {
    int rmvCount = 0;
    for (NFEFeatureElement fe : fes) {
      if (removeGeoObject(fe, rmvFromSelection))
        rmvCount++;
    }
    return rmvCount;
  }

  /**
   * An element removes its geo object only if it belongs to this layer (same layer id) and its key
   * is mapped. Elements of other layers return false, so events from them do nothing here.
   */
  private boolean removeGeoObject(NFEFeatureElement fe, boolean rmvFromSelection) {
    boolean removed = false;

    if (fe.getFeatureLayer().getId() == featLayer.getId())
      if (geoObjects.remove(fe.getKey().toString()) != null)
        removed = true;

    return removed;
  }

  @Override
  protected Collection<NFEFeatureElementGeoObject> getGeoObjects(Point2D p, int tolerance) {
    // Queries the spatial model for elements near p within this renderer's tolerance, limited to
    // this layer's id. The result is null when nothing is found.
    return getGeoObjs(model.getSpatialModel().getFeatureElements(p, this.getTolerance(), featLayer.getId()));
  }

  @Override
  protected Collection<NFEFeatureElementGeoObject> getGeoObjects(Rectangle2D r) {
    return getGeoObjs(model.getSpatialModel().getFeatureElements(r, featLayer.getId()));
  }

  @Override
  protected Collection<NFEFeatureElementGeoObject> getGeoObjects(Area a) {
    return getGeoObjs(model.getSpatialModel().getFeatureElements(a, featLayer.getId()));
  }

  @Override
  protected Style getGeoObjectStyle(NFEFeatureElementGeoObject geoObj) {
    // The style comes from the element's feature class. Line-shaped classes are cast to StyleLine,
    // and the element's network element is cast to NFELink.
    NFEFeatureElement fe = geoObj.getFeatureElement();
    NFEFeatureClass fc = fe.getFeature().getFeatureClass();
    Style style = fc.getStyle();

    // if the flow has to be shown for linear elements
    if (fc.getShape() == NFEFeatureShape.LINE || fc.getShape() == NFEFeatureShape.COMPLEX_LINE) {
      StyleLine st = (StyleLine)style;
      // With showFlow on, the marker becomes an arrow built from the link and from whether the
      // network is directed. With it off, the marker is cleared, so toggling showFlow takes effect
      // on the next style lookup.
      if (isShowFlow()) {
        st.setMarkerStyle(NFEFeatureUtils.getArrowStyle((NFELink)fe.getNetworkElement(), false, model.getNetwork().getMetadata()
                                                                                                      .isDirected()));
      } else {
        st.setMarkerStyle(null);
      }
    }
    return style;
  }

  @Override
  protected boolean belongsToTier(NFEFeatureElementGeoObject geoObj, String tier) {
    // Point-on-network and point-on-line objects go to the points tier and lines to the lines
    // tier. An object matching neither test is in no tier.
    if ((geoObj.isPON() || geoObj.isPOL()) && TIER_POINTS.equals(tier)) {
      return true;
    } else if (geoObj.isLine() && TIER_LINES.equals(tier)) {
      return true;
    }
    return false;
  }

  @Override
  protected boolean isVisible(NFEFeatureElementGeoObject geoObj) {
    // Every geo object in this layer counts as visible.
    return true;
  }

  @Override
  public void modelObjectAdded(NFEModelObjectEvent me) {
    // A single added feature contributes all of its elements. The repaint is queued only if at
    // least one new geo object was created.
    Object obj = me.getModelObject();
    if (obj instanceof NFEFeature) {
      NFEFeature f = (NFEFeature)obj;
      int elementsAdded = this.addGeoObjs(f.getFeatureElements());
      if (elementsAdded > 0)
        refreshAsync();
    } else if (obj instanceof NFEFeatureElement) {
      NFEFeatureElementGeoObject geoObj = addGeoObj((NFEFeatureElement)obj);
      if (geoObj != null)
        refreshAsync();
    }
  }

  @Override
  public void modelObjectsAdded(NFEModelObjectsEvent me) {
    Class objectsClass = me.getModelObjectsClass();
    // isAssignableFrom is true when the event class is NFEFeature or one of its supertypes. For
    // example, an event declaring Object would match this first branch, while one declaring a
    // subclass of NFEFeature matches neither.
    if (objectsClass.isAssignableFrom(NFEFeature.class)) {
      Collection<NFEFeature> features = (Collection<NFEFeature>)(Collection)me.getModelObjects();
      int featureElementCount = 0;
      for (NFEFeature f : features)
        featureElementCount += this.addGeoObjs(f.getFeatureElements());
      if (featureElementCount > 0)
        refreshAsync();
    } else if (objectsClass.isAssignableFrom(NFEFeatureElement.class)) {
      Collection<NFEFeatureElement> fes = (Collection<NFEFeatureElement>)(Collection)me.getModelObjects();
      if (addGeoObjs(fes) > 0)
        refreshAsync();
    }
  }

  @Override
  public void modelObjectRemoved(NFEModelObjectEvent me) {
    // Features of other layers are ignored by the layer-id check here. A lone element is checked
    // inside removeGeoObject.
    Object obj = me.getModelObject();
    boolean doRefresh = false;
    if (obj instanceof NFEFeature) {
      NFEFeature f = (NFEFeature)obj;
      if (f.getFeatureLayer().getId() == featLayer.getId())
        if (removeGeoObjects(f.getFeatureElements(), true) > 0)
          doRefresh = true;
    } else if (obj instanceof NFEFeatureElement) {
      if (removeGeoObject((NFEFeatureElement)obj, true))
        doRefresh = true;
    }
    if (doRefresh) {
      // Hover and selection are cleared only when something was removed. clearSelection also
      // empties selectedFeatIds.
      clearHover();
      // an object has been removed, so clear the whole selection
      clearSelection();
      refreshAsync();
    }
  }

  @Override
  public void modelObjectsRemoved(NFEModelObjectsEvent me) {
    Class objsClass = me.getModelObjectsClass();
    int removedCount = 0;
    // Same class-matching rule as modelObjectsAdded. Each feature is filtered by layer id before
    // its elements are removed.
    if (objsClass.isAssignableFrom(NFEFeature.class)) {
      Collection<NFEFeature> features = (Collection<NFEFeature>)(Collection)me.getModelObjects();
      for (NFEFeature f : features) {
        if (f.getFeatureLayer().getId() == featLayer.getId())
          removedCount += this.removeGeoObjects(f.getFeatureElements(), true);
      }
    } else if (objsClass.isAssignableFrom(NFEFeatureElement.class)) {
      removedCount = removeGeoObjects((Collection<NFEFeatureElement>)(Collection)me.getModelObjects(), true);
    }
    if (removedCount > 0) {
      clearHover();
      clearSelection(); //if models removed clear the hover/selection
      refreshAsync();
    }
  }

  @Override
  public void modelObjectPropertyChanged(NFEModelObjectPropertyChangedEvent me) {
    // A GEOMETRY change gathers the feature elements on that network element from the whole model.
    // Only those mapped here get their geometry rebuilt, and elements of other layers are logged
    // by getGeoObjs. BIDIRECTED only queues a repaint, since the flow arrows depend on it.
    Object obj = me.getModelObject();
    if (obj instanceof NFENetworkElement) {
      if ("GEOMETRY".equals(me.getPropertyName())) {
        NFENetworkElement ne = (NFENetworkElement)obj;
        Collection<NFEFeatureElement> fes = model.getFeatureElementsOnNetworkElement(ne);
        Collection<NFEFeatureElementGeoObject> geoObjs = getGeoObjs(fes);
        if (geoObjs != null && !geoObjs.isEmpty()) {
          //selected/hovered objects shall be refreshed
          for (NFEFeatureElementGeoObject go : geoObjs)
            go.refreshGeometry();
          refreshAsync();
        }
      } else if ("BIDIRECTED".equals(me.getPropertyName())) {
        refreshAsync();
      }
    } else if (obj instanceof NFEFeatureElement) {
      // for route feature elements shall be checked some changed properties
      if ("START_PERCENTAGE".equals(me.getPropertyName()) || "END_PERCENTAGE".equals(me.getPropertyName())) {
        NFEFeatureElement fe = (NFEFeatureElement)obj;
        NFEFeatureElementGeoObject geoObj = getGeoObject(fe.getKey());
        if (geoObj != null)
          geoObj.refreshGeometry();
        refreshAsync();
      }
    }
  }

  @Override
  public void selectFeatures(Collection<Long> featIds) {
    // Does nothing, including no id change, when none of the ids resolve to geo objects here.
    List<NFEFeatureElementGeoObject> geoObjs = getGeoObjsFromFeatures(featIds);
    if (geoObjs != null && !geoObjs.isEmpty()) {
      // add the ids to the selected ones
      for (Long fId : featIds) {
        if (!selectedFeatIds.contains(fId.longValue()))
          selectedFeatIds.add(fId.longValue());
      }
      // The flag makes the overridden select keep the ids just added instead of clearing them.
      selectingFeatures = true;
      select((List<GeoObject>)(List)geoObjs);
      selectingFeatures = false;
    }
  }

  @Override
  public void setFeatureSelection(Collection<Long> featIds) {
    // Replaces the previous selection only if at least one geo object is found; otherwise the old
    // selection stays. All the given ids are stored, including ones whose features have no geo
    // objects here.
    List<NFEFeatureElementGeoObject> geoObjs = getGeoObjsFromFeatures(featIds);

    if (geoObjs != null && !geoObjs.isEmpty()) {
      // clear the previous selection
      selectedFeatIds.clear();
      selectedFeatIds.addAll(featIds);

      selectingFeatures = true;
      setSelection((List<GeoObject>)(List)geoObjs);
      selectingFeatures = false;
    }
  }

  @Override
  public Collection<NFEFeature> getSelectedFeatures() {
    // Ids whose feature is no longer in the layer are left out of the result.
    List<NFEFeature> selectedFeatures = new ArrayList<NFEFeature>(selectedFeatIds.size());
    for (Long fId : selectedFeatIds) {
      NFEFeature f = featLayer.getFeature(fId);
      if (f != null)
        selectedFeatures.add(f);
    }
    return selectedFeatures;
  }

  @Override
  public boolean setSelection(List<GeoObject> geoObjs) {
    // A geo-object selection made directly, with the flag not set, drops the feature ids, so
    // getSelectedFeatures and deleteSelection follow the geo objects.
    if (!selectingFeatures) {
      selectedFeatIds.clear();
    }
    return super.setSelection(geoObjs);
  }

  @Override
  public boolean select(List<GeoObject> geoObjs) {
    if (!selectingFeatures) {
      selectedFeatIds.clear();
    }
    return super.select(geoObjs);
  }

  @Override
  public boolean clearSelection() {
    if (selectedFeatIds != null)
      selectedFeatIds.clear();
    return super.clearSelection();
  }

  /**
   * Returns null when the layer is hidden. Otherwise, each manipulation whose network element
   * carries elements of this layer is mapped from the network element's key, and those elements
   * are collected. For example, with two manipulations where only one link carries this layer's
   * elements, the map holds one entry.
   */
  public ManipulationPreview createPreview(Collection<Manipulation<NFENetworkElement>> manipulations) {
    FeatureLayerManipulationPreview preview = null;
    if (isVisible()) {
      // create a Map with the preview <Object, Manipulation> and a Collection with the featLyr affected feature elements
      Collection<NFEFeatureElement> affectedFes = new HashSet<NFEFeatureElement>();
      Map affectedManipulations = new HashMap();

      // if some manipulation have been done for the featLyr
      for (Manipulation<NFENetworkElement> m : manipulations) {
        Collection<NFEFeatureElement> fes = model.getFeatureElementsOnNetworkElement(m.getElement());
        // check first whether the network element is from any feature
        if (fes != null && !fes.isEmpty()) {
          boolean featLyrIsAffected = false;
          for (NFEFeatureElement fe : fes) {
            // check whether the feature element belongs to the layer
            if (featLayer.getId() == fe.getFeatureLayer().getId()) {
              featLyrIsAffected = true;
              affectedFes.add(fe);
            }
          }
          if (featLyrIsAffected) {
            NFENetworkElement ne = m.getElement();
            // add the NE key and the related manipulation
            affectedManipulations.put(ne.getKey(), m);
          }
        }
      }
      preview = new FeatureLayerManipulationPreview(model, affectedFes, affectedManipulations, getTolerance());
    }
    return preview;
  }

  @Override
  public void deleteSelection() {
    // Iterating over a copy keeps the loop independent of selectedFeatIds even if it changes
    // during removal, as clearSelection in the removal callbacks would do.
    if (selectedFeatIds != null && !selectedFeatIds.isEmpty()) {
      List<Long> fIdsToRemove = new ArrayList<Long>();
      for (Long fId : selectedFeatIds)
        fIdsToRemove.add(fId);
      for (Long fId : fIdsToRemove) {
        NFEFeature f = featLayer.getFeature(fId.longValue());
        if (f != null)
          model.getManipulator().removeFeature(f);
      }
    } else {
      // With no whole features selected, each selected geo object's element is removed on its own.
      // Every selected object is cast to NFEFeatureElementGeoObject.
      List<GeoObject> sel = this.selectionManager.getSelection();
      if (sel != null && !sel.isEmpty()) {
        for (GeoObject go : sel) {
          NFEFeatureElement fe = ((NFEFeatureElementGeoObject)go).getFeatureElement();
          model.getManipulator().removeFeatureElement(fe);
        }
      }
    }
  }
}
