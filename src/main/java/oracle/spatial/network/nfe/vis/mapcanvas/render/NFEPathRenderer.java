/*
 * Renders the feature elements of one path feature from the model's analysis layer. At
 * construction it loads every current element of the path as a geo object, indexes each by the key
 * of its network element, and then listens to the analysis layer. Spatial queries ask the spatial
 * model for network elements at a point, in a rectangle or in an area, and map them through that
 * index to geo objects. When network elements are added, the matching path element is added and
 * the canvas refreshed. Removals and property changes are ignored, so objects once added stay.
 */
package oracle.spatial.network.nfe.vis.mapcanvas.render;

import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleException;
import oracle.sdovis.style.StyleLine;
import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.event.NFEModelListener;
import oracle.spatial.network.nfe.model.event.NFEModelObjectEvent;
import oracle.spatial.network.nfe.model.event.NFEModelObjectPropertyChangedEvent;
import oracle.spatial.network.nfe.model.event.NFEModelObjectsEvent;
import oracle.spatial.network.nfe.model.feature.NFEFeature;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayer;
import oracle.spatial.network.nfe.model.network.NFELink;
import oracle.spatial.network.nfe.model.network.NFENetworkElement;
import oracle.spatial.network.nfe.model.spatial.NFEFeatureElementGeoObject;
import oracle.spatial.network.nfe.util.NFEFeatureUtils;
import oracle.spatial.network.nfe.util.PathUtil;
import oracle.spatial.network.nfe.vis.maps.core.MapCanvas;
import oracle.spatial.util.Logger;

public class NFEPathRenderer 
             extends NFERenderer<NFEFeatureElementGeoObject> 
             implements NFEModelListener {
  private static final Logger logger =
    Logger.getLogger(NFEPathRenderer.class.getName());
  
  // tiers
  private static String TIER_POINTS = "PointsTier";
  private static String TIER_LINES = "LinesTier";
  
  private NFEModel model = null;
  // the renderer renderers feature elements of a specific feature
  private NFEFeature path = null;
  // geoObjects are managed by a Map which maps network element key to
  // a set of feature elements of the path feature
  private Map<String, Set<NFEFeatureElement>> featElemsByNetElemMap = null;
  
  // show flow arrows
  private boolean showFlow = false;

  public NFEPathRenderer(MapCanvas canvas, NFEModel model, long pathId) {
    super(canvas);
    // A null model, or an id not found in the analysis layer, fails fast with
    // IllegalArgumentException.
    if (model == null)
      throw new IllegalArgumentException("null model");
    
    this.model = model;
    NFEFeatureLayer analysisLayer = model.getAnalysisLayer();
    path = analysisLayer.getFeature(pathId);

    if (path == null)
      throw new IllegalArgumentException("invalid path feature id");
    
    featElemsByNetElemMap = new Hashtable<String, Set<NFEFeatureElement>>();

    // Define tiers and their order.
    tiers.add(new Tier(TIER_LINES, 1));
    tiers.add(new Tier(TIER_POINTS, 2));
    
    // Loading happens before the listener is registered. addGeoObj skips keys already present, so
    // a later add event for a loaded element only logs a warning.
    synchronizeWithModel();    
    analysisLayer.addModelListener(this);
  }
  
  /**
   * Can be called again: elements already present are skipped by addGeoObj with a warning, so only
   * new path elements are added.
   */
  public void synchronizeWithModel() {
    // add all feature elements of the path to this renderer
    for (NFEFeatureElement featElem : path.getFeatureElements()) {
      addGeoObj(featElem);
    }    
  }
  
  /**
   * Groups path elements by network element key. A network element hosting several path elements
   * gets one set holding all of them, and the set ignores an element added twice.
   */
  private synchronized void indexFeatElement(NFEFeatureElement featElem) {
    NFENetworkElement netElem = featElem.getNetworkElement();
    String key = netElem.getKey();
    
    Set<NFEFeatureElement> featElems = 
                                    featElemsByNetElemMap.get(key);
    if (featElems == null) {
      featElems = new HashSet<NFEFeatureElement>();
      featElemsByNetElemMap.put(key, featElems);
    }
    
    featElems.add(featElem);
  }
  
  /**
   * Returns the new geo object, or null for a key already present. In that case a warning is
   * logged and the index is left alone, so the index only gains elements that also get a geo
   * object.
   */
  private NFEFeatureElementGeoObject addGeoObj(NFEFeatureElement featElem) {
    if (featElem == null)
      throw new IllegalArgumentException("null feature element");
    
    NFEFeatureElementGeoObject result = null;
    
    // add only feature elements, that are not already represented by a geoObject
    if (!geoObjects.containsKey(featElem.getKey())) {
      indexFeatElement(featElem);
      result = new NFEFeatureElementGeoObject(featElem);
      result.setLayer(this);
      geoObjects.put(featElem.getKey().toString(), result);
    } else {
      logger.warn("feature element with existing key arrived: " + featElem.getKey());
    }
    
    return result;
  }
  
  /**
   * Maps feature elements to geo objects by key string; elements without one are logged and
   * skipped. Returns null for null or empty input; otherwise a set, so duplicates collapse.
   */
  private Collection<NFEFeatureElementGeoObject> 
                                       getGeoObjs(Collection<NFEFeatureElement> featElems) {
    Collection<NFEFeatureElementGeoObject> result = null;
    if (featElems != null && !featElems.isEmpty()) {
      result = new HashSet<NFEFeatureElementGeoObject>(featElems.size());
      NFEFeatureElementGeoObject featElemGeoObj;
      for (NFEFeatureElement featElem : featElems) {
        featElemGeoObj = geoObjects.get(featElem.getKey().toString());
        if (featElemGeoObj != null) {
          result.add(featElemGeoObj);
        } else {
          logger.warn("Feature Layer Renderer does not " +
                      "contain a feature element with key: " + featElem.getKey());
        }
      }
    }
    return result;
  }

  /**
   * Always returns a list, empty when nothing matches. A network element with no indexed path
   * elements contributes nothing.
   */
  private Collection<NFEFeatureElementGeoObject>
                                        getGeoObjsForNetElems(Collection<NFENetworkElement> netElems) {
    Collection<NFEFeatureElementGeoObject> result = new LinkedList<NFEFeatureElementGeoObject>();
    
    if (netElems != null && !netElems.isEmpty()) {
      for (NFENetworkElement netElem : netElems) {
        Collection<NFEFeatureElementGeoObject> featElems =
          							getGeoObjs(featElemsByNetElemMap.get(netElem.getKey()));
        if (featElems != null && !featElems.isEmpty()) {
          result.addAll(featElems);
        }
      }
    }
    
    return result;
  }

  /**
   * Get the related feature element of a network element.
   * @param netElem
   * @return A feature element or null if the qualified network element is not represented by one
   */
  private NFEFeatureElement getRelatedPathFeatureElement(NFENetworkElement netElem) {
    NFEFeatureElement result = null;
    if (netElem != null && path != null) {
      List<NFEFeatureElement> pathFeatElems = path.getFeatureElements();
      if (pathFeatElems != null) {
        // Linear scan over the path's elements; the first element with matching kind and id is
        // returned.
        for (NFEFeatureElement pathFeatElem : pathFeatElems) {
          // ensure two network objects not to be mixed, link/node feature elements can
          // have the same id
          if (pathFeatElem != null && 
              (pathFeatElem.getNetworkElement().isNode() && netElem.isNode() ||
               !pathFeatElem.getNetworkElement().isNode() && !netElem.isNode()) &&
              netElem.getId() == pathFeatElem.getNetworkElement().getId()) {
            result = pathFeatElem;
            break;
          }
        }
      }
    }
    return result;
  }
  
  public boolean isShowFlow() {
    return showFlow;
  }
  public void setShowFlow(boolean showFlow) {
    this.showFlow = showFlow;
  }

  @Override
  protected Collection<NFEFeatureElementGeoObject> getGeoObjects(Point2D position, int tolerance) {
    // Hits come from the spatial model's network elements near the position, so only path elements
    // hosted on those network elements are returned.
    Collection<NFENetworkElement> netElems = 
      model.getSpatialModel().getNetworkElements(position, getTolerance());
      
    return getGeoObjsForNetElems(netElems);
  }

  @Override
  protected Collection<NFEFeatureElementGeoObject> getGeoObjects(Rectangle2D geoArea) {
    Collection<NFENetworkElement> netElems = 
      model.getSpatialModel().getNetworkElements(geoArea);

    return getGeoObjsForNetElems(netElems);
  }

  @Override
  protected Collection<NFEFeatureElementGeoObject> getGeoObjects(Area shape) {
    Collection<NFENetworkElement> netElems = 
      model.getSpatialModel().getNetworkElements(shape);

    return getGeoObjsForNetElems(netElems);
  }

  @Override
  protected Style getGeoObjectStyle(NFEFeatureElementGeoObject geoObj) {
    // Only elements on links get a style: a line in the color that PathUtil's path colors map to
    // the path's PATH_COLOR attribute. When flow is shown, arrow markers are added, and network
    // metadata decides whether they are directed; otherwise the markers are cleared. Elements on
    // nodes yield null, and so does a StyleException, which is logged.
    Style result = null;
    Style analysisStyle =  null;

    try {
  		NFENetworkElement netElem = geoObj.getFeatureElement().getNetworkElement();
  		
  		if (netElem instanceof NFELink) {
  			analysisStyle = new StyleLine(PathUtil.getPathColors().get(getPathFeature().getAttribute("PATH_COLOR")));
  			if (isShowFlow())
  	    	((StyleLine) analysisStyle).setMarkerStyle(NFEFeatureUtils.getArrowStyle((NFELink) 
  	      	geoObj.getFeatureElement().getNetworkElement(), false, 
  	      	model.getNetwork().getMetadata().isDirected()));
  			else
  				((StyleLine) analysisStyle).setMarkerStyle(null);
  	    result = analysisStyle;
  		}
    } catch (StyleException e) {
      logger.error(e);
    }
    
    return result;
  }

  @Override
  protected boolean belongsToTier(NFEFeatureElementGeoObject geoObj, String tierName) {
    boolean result = false;
    // isPON and isPOL objects go to the points tier and isLine objects to the lines tier; any
    // other object belongs to no tier.
    if (geoObj.isPON() || geoObj.isPOL()) {
      result = TIER_POINTS.equals(tierName);
    } else if (geoObj.isLine()) {
      result = TIER_LINES.equals(tierName);
    }
    return result;
  }

  @Override
  protected boolean isVisible(NFEFeatureElementGeoObject geoObj) {
    // Every path element is drawn; there is no per-object visibility filter.
    return true;
  }
  
  public NFEFeature getPathFeature() {
    return path;
  }

  @Override
  public void modelObjectAdded(NFEModelObjectEvent event) {
    // Only network elements matter here. The path element on the same kind of network element with
    // the same id is added, and the canvas refreshed only when one exists.
    Object modelObj = event.getModelObject();
    
    if (modelObj instanceof NFENetworkElement) {
      NFEFeatureElement pathFeatElem =
        getRelatedPathFeatureElement((NFENetworkElement) modelObj);
      // Is the network element represented by a feature element of the path ?
      if (pathFeatElem != null) {
        // It is! Add it to the geoObjs managed by this renderer
        addGeoObj(pathFeatElem);
        refresh();
      }
    }
  }

  @Override
  public void modelObjectRemoved(NFEModelObjectEvent event) {
    // nothing - renderer still waits for incoming network elements
  }

  @Override
  public void modelObjectPropertyChanged(
                                         NFEModelObjectPropertyChangedEvent event) {
  }

  @Override
  public void modelObjectsAdded(NFEModelObjectsEvent event) {
    // True when the event's object class is NFENetworkElement or a supertype of it. refresh runs
    // once for each matching element, not once per event.
    if (event.getModelObjectsClass().isAssignableFrom(NFENetworkElement.class)) {
      Collection netElems = event.getModelObjects();
      if (netElems != null) {
        // Unchecked cast, relying on the class check above for the element type.
        for (NFENetworkElement netElem : (Collection<NFENetworkElement>) netElems) {
          NFEFeatureElement pathFeatElem =
            getRelatedPathFeatureElement(netElem);
          // Is the network element represented by a feature element of the path ?
          if (pathFeatElem != null) {
            // It is! Add it to the geoObjs managed by this renderer
            addGeoObj(pathFeatElem);
            refresh();
          }
        }
      }              
    }
  }

  @Override
  public void modelObjectsRemoved(NFEModelObjectsEvent event) {
      // nothing - renderer still waits for incoming network elements
  }
}
