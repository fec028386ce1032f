/*
 * Holds one network and its feature layers, indexes which feature elements sit on each node or
 * link, and keeps a spatial index of network elements current. It does this by listening to its
 * own network and layers. When the network or a layer is added, the model registers itself and
 * every listener known so far on it, so all listeners hear that object's later events. The
 * constructor makes the rules model and this model listen to each other. Add and remove notices go
 * through the dispatcher, and dispatch failures come back as unchecked exceptions. The metadata
 * setter must run before the id, name, edition mode or geometry accessors, which otherwise throw
 * NullPointerException.
 */
package oracle.spatial.network.nfe.model;

import java.awt.geom.Area;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import oracle.spatial.network.nfe.io.service.NFEIOServiceProvider;
import oracle.spatial.network.nfe.model.edit.NFEBasicModelManipulator;
import oracle.spatial.network.nfe.model.edit.NFEEditionManager;
import oracle.spatial.network.nfe.model.edit.NFEManipulator;
import oracle.spatial.network.nfe.model.event.NFEBasicEventDispatcher;
import oracle.spatial.network.nfe.model.event.NFEEventDispatchException;
import oracle.spatial.network.nfe.model.event.NFEEventDispatcher;
import oracle.spatial.network.nfe.model.event.NFEEventSupport;
import oracle.spatial.network.nfe.model.event.NFEModelEvent;
import oracle.spatial.network.nfe.model.event.NFEModelListener;
import oracle.spatial.network.nfe.model.event.NFEModelObjectEvent;
import oracle.spatial.network.nfe.model.event.NFEModelObjectPropertyChangedEvent;
import oracle.spatial.network.nfe.model.event.NFEModelObjectsEvent;
import oracle.spatial.network.nfe.model.feature.NFEFeature;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayer;
import oracle.spatial.network.nfe.model.network.NFENetwork;
import oracle.spatial.network.nfe.model.network.NFENetworkElement;
import oracle.spatial.network.nfe.model.rule.NFERulesModel;
import oracle.spatial.network.nfe.model.spatial.NFERTreeSpatialModel;
import oracle.spatial.network.nfe.model.spatial.NFESpatialModel;

public class NFEBasicModel implements NFEModel, NFEModelListener {
	private NFEModelMetadata metadata = null;
	private NFEManipulator manipulator = null;
	private NFEEditionManager em = null;
	private NFEWorkspaceInfo workspaceInfo = null;
	private NFEModelObjectFactory moFactory = null;
	private NFEIdManager idMan = null;
	private NFEIOServiceProvider serviceProvider = null;
	private NFENetwork network = null;
	/**
	 * Layers keyed by their own id; addFeatureLayer rejects a second layer with the same id.
	 */
	private Map<Long, NFEFeatureLayer> featLayerMap = null;
	/**
	 * Maps a node id to the feature elements on that node; entries are filled and emptied only
	 * through the model's event handlers and removeFeatureLayer.
	 */
	private Map<Long, Collection<NFEFeatureElement>> nodeFeatElemMap = null;
	/**
	 * Same as the node map but keyed by link id, so a node and a link with equal ids do not
	 * collide.
	 */
	private Map<Long, Collection<NFEFeatureElement>> linkFeatElemMap = null;
	/**
	 * When this is null, every notify method skips firing.
	 */
	private NFEEventDispatcher<NFEModelListener> eventDispather = null;
	private NFEEventSupport<NFEModelListener> modelEventSupport = null;
	private NFEFeatureLayer analysisFeatureLayer = null;
	/**
	 * Union of all areas passed to addLoadedArea; starts empty.
	 */
	private Area loadedArea = null;
	private NFESpatialModel spatialModel = null;
	private NFERulesModel rulesModel = null;

	public NFEBasicModel() {
		this.rulesModel = new NFERulesModel(this);
		this.manipulator = new NFEBasicModelManipulator(this);
		this.loadedArea = new Area();
		this.nodeFeatElemMap = new Hashtable<Long, Collection<NFEFeatureElement>>();
		this.linkFeatElemMap = new Hashtable<Long, Collection<NFEFeatureElement>>();
		this.modelEventSupport = new NFEEventSupport<NFEModelListener>();
		this.eventDispather = new NFEBasicEventDispatcher<NFEModelListener>();
		this.featLayerMap = new HashMap<Long, NFEFeatureLayer>();
		this.spatialModel = new NFERTreeSpatialModel(this);
		// These two calls make the rules model and this model listen to each other. They must come
		// last, because addModelListener uses the event support, the layer map and the rules
		// model, which must already exist.
		this.rulesModel.addModelListener(this);
		this.addModelListener(this.rulesModel);
	}

	public void setMetadata(NFEModelMetadata metadata) {
		if (metadata == null) {
			throw new IllegalArgumentException("null metadata");
		}
		this.metadata = metadata;
	}

	public NFEModelMetadata getMetadata() {
		return this.metadata;
	}

	public long getId() {
		return this.metadata.getId();
	}

	public String getName() {
		return this.metadata.getName();
	}

	public NFEEditionMode getEditionMode() {
		return this.metadata.getEditionMode();
	}

	public NFEGeometryDescriptor getGeometryDescriptor() {
		return this.metadata.getGeometryDescriptor();
	}

	public void setWorkspaceInfo(NFEWorkspaceInfo workspaceInfo) {
		this.workspaceInfo = workspaceInfo;
	}

	public NFEWorkspaceInfo getWorkspaceInfo() {
		return this.workspaceInfo;
	}

	public void setModelObjectFactory(NFEModelObjectFactory moFactory) {
		if (moFactory == null) {
			throw new IllegalArgumentException("null model object factory");
		}
		// Relinks only when the factory differs by equals, so setting the same factory again does
		// nothing. Passing the current id manager keeps the factory and id manager paired
		// whichever setter runs first.
		if (this.moFactory == null || !this.moFactory.equals(moFactory)) {
			this.moFactory = moFactory;
			moFactory.setModel(this);
			if (this.idMan != null) {
				moFactory.setIdManager(this.idMan);
			}
		}
	}

	public NFEModelObjectFactory getModelObjectFactory() {
		return this.moFactory;
	}

	public void setIdManager(NFEIdManager idMan) {
		if (idMan == null) {
			throw new IllegalArgumentException("null id manager");
		}
		// Mirrors setModelObjectFactory: the new id manager is bound to this model and handed to
		// any factory already set.
		if (this.idMan == null || !this.idMan.equals(idMan)) {
			this.idMan = idMan;
			idMan.setModel(this);
			if (this.moFactory != null) {
				this.moFactory.setIdManager(idMan);
			}
		}
	}

	public NFEIdManager getIdManager() {
		return this.idMan;
	}
	
	public NFEIOServiceProvider getServiceProvider() {
		return this.serviceProvider;
	}
	
	public void setServiceProvider(NFEIOServiceProvider serviceProvider) {
		if (serviceProvider == null) {
			throw new IllegalArgumentException("null service provider");
		}
		this.serviceProvider = serviceProvider;
	}

	public void setNetwork(NFENetwork network) {
		// A network can be set only once. This check runs before the null check, so a second call
		// throws IllegalStateException even when its argument is null.
		if (this.network != null) {
			throw new IllegalStateException("The model already contains a network");
		}
		if (network == null) {
			throw new IllegalArgumentException("null network");
		}
		this.network = network;
		// Listeners are attached before the add notice fires, so the model and every listener
		// already hear the network's own later events.
		this.addCurrentListenersToNetwork(network);
		this.notifyModelObjectAdded(network);
	}

	public NFENetwork getNetwork() {
		return this.network;
	}

	public void addFeatureLayer(NFEFeatureLayer layer) {
		if (layer == null) {
			throw new IllegalArgumentException("null feature layer");
		}
		// Rejecting a duplicate id stops put from silently replacing a layer that is still wired
		// to listeners.
		if (this.featLayerMap.containsKey(layer.getId())) {
			throw new IllegalArgumentException("duplicated Feature Layer id");
		}
		this.featLayerMap.put(layer.getId(), layer);
		this.addCurrentListenersToFeatureLayer(layer);
		this.notifyModelObjectAdded(layer);
	}

	public Collection<NFEFeatureLayer> getFeatureLayers() {
		// Returns the map's live values view, which reflects later adds and removes.
		return this.featLayerMap.values();
	}

	public NFEFeatureLayer getFeatureLayer(long id) {
		return this.featLayerMap.get(id);
	}

	public NFEFeatureLayer getFeatureLayer(String name) {
		if (name == null) {
			throw new IllegalArgumentException("null feature layer name");
		}
		NFEFeatureLayer layer = null;
		// Linear scan in hash order that stops at the first name match. If two layers share a
		// name, which one is returned is not fixed; returns null when none matches.
		Iterator it = this.featLayerMap.values().iterator();
		while (layer == null && it.hasNext()) {
			NFEFeatureLayer l = (NFEFeatureLayer)it.next();
			if (name.equals(l.getName())) {
				layer = l;
			}
		}
		return layer;
	}

	public NFEFeatureLayer removeFeatureLayer(long id) {
		NFEFeatureLayer layer = this.featLayerMap.remove(id);
		if (layer != null) {
			// Drops the index entries for every feature element of every feature in the layer
			// before detaching listeners. Once the layer is gone, no further layer events can keep
			// the index in step.
			for (NFEFeature feature : layer.getFeatures()) {
				this.removeNetElemFeatElemRels(feature.getFeatureElements());
			}
			this.removeFeatureLayerListeners(layer);
			this.notifyModelObjectRemoved(layer);
		}
		return layer;
	}

	public Area getLoadedArea() {
		// Returns a copy, so callers cannot change the recorded loaded area.
		return new Area(this.loadedArea);
	}

	public void addLoadedArea(Area area) {
		if (area == null) {
			throw new IllegalArgumentException("null area");
		}
		// Area.add forms a union, so overlapping areas are counted once.
		this.loadedArea.add(area);
	}

	public Collection<NFEFeatureElement> getFeatureElementsOnNetworkElement(NFENetworkElement element) {
		if (element == null) {
			throw new IllegalArgumentException("null network element");
		}
		// Chooses the node or link map by the element's kind, then looks up by id.
		Collection<NFEFeatureElement> elems =
				element.isNode() ? this.nodeFeatElemMap.get(element.getId()) : this.linkFeatElemMap.get(element.getId());
		// Null means no feature element was ever indexed on this element. An empty collection can
		// also come back, because removal leaves the emptied set in the map. The result is a
		// read-only view of the live set.
		if (elems != null) {
			elems = Collections.unmodifiableCollection(elems);
		}
		return elems;
	}

	@Override
	public Collection<NFEFeatureElement> getFeatureElementsOnNetworkElement(NFENetworkElement element, int geometryType) {
    return null;
  }

	public int getFeatureElementsCount(NFENetworkElement element) {
		if (element == null) {
			throw new IllegalArgumentException("null network element");
		}
		// Returns 0 both when nothing was indexed and when the set is empty.
		int count = 0;
		Collection<NFEFeatureElement> elems =
				element.isNode() ? this.nodeFeatElemMap.get(element.getId()) : this.linkFeatElemMap.get(element.getId());
		if (elems != null) {
			count = elems.size();
		}
		return count;
	}

	public Collection<NFEFeature> getFeaturesOnNetworkElement(NFENetworkElement element) {
		Collection<NFEFeatureElement> featElems = this.getFeatureElementsOnNetworkElement(element);
		Collection<NFEFeature> feats = null;
		// Returns null, not an empty set, when there are no elements. A HashSet collapses several
		// elements of one feature to a single entry; for example, two elements of feature F on one
		// link give a result of size 1.
		if (featElems != null && !featElems.isEmpty()) {
			feats = new HashSet<NFEFeature>(featElems.size());
			for (NFEFeatureElement elem : featElems) {
				feats.add(elem.getFeature());
			}
		}
		return feats;
	}

	public void setEditionManager(NFEEditionManager em) {
		if (em == null) {
			throw new IllegalArgumentException("null edition manager");
		}
		this.em = em;
	}

	public NFEEditionManager getEditionManager() {
		return this.em;
	}

	public void setEventDispatcher(NFEEventDispatcher<NFEModelListener> dispather) {
		this.eventDispather = dispather;
	}

	public NFEEventDispatcher<NFEModelListener> getDispatcher() {
		return this.eventDispather;
	}

	public void modelObjectAdded(NFEModelObjectEvent event) {
		// Called for events from the network and from each layer. Network elements go to the
		// spatial index, a feature indexes each of its elements, and a single feature element is
		// indexed directly. Other object types are ignored.
		Object obj = event.getModelObject();
		if (obj instanceof NFENetworkElement) {
			this.spatialModel.addNetworkElementIndex((NFENetworkElement)obj);
		} else if (obj instanceof NFEFeature) {
			Collection<NFEFeatureElement> featElems = ((NFEFeature)obj).getFeatureElements();
			if (featElems != null && !featElems.isEmpty())
				this.addNetElemFeatElemRels(featElems);
		} else if (obj instanceof NFEFeatureElement) {
			this.addNetElemFeatElemRel((NFEFeatureElement)obj);
		}
	}

	public void modelObjectsAdded(NFEModelObjectsEvent event) {
		// Chooses a branch by the event's declared class using isAssignableFrom, so subclasses
		// match too. The unchecked casts rely on every object in the event being of that class.
		Class klass = event.getModelObjectsClass();
		if (NFENetworkElement.class.isAssignableFrom(klass)) {
			for (NFENetworkElement obj : (Collection<NFENetworkElement>)(Collection)event.getModelObjects()) {
				this.spatialModel.addNetworkElementIndex(obj);
			}
		} else if (NFEFeature.class.isAssignableFrom(klass)) {
			for (NFEFeature feat : (Collection<NFEFeature>)(Collection)event.getModelObjects()) {
				Collection<NFEFeatureElement> featElems = feat.getFeatureElements();
				if (featElems != null && !featElems.isEmpty())
					this.addNetElemFeatElemRels(featElems);
			}
		} else if (NFEFeatureElement.class.isAssignableFrom(klass)) {
			// Unlike the feature branch, this passes the collection on without a null or empty
			// check, so an empty batch simply adds nothing.
			this.addNetElemFeatElemRels((Collection<NFEFeatureElement>)(Collection)event.getModelObjects());
		}
	}

	public void modelObjectRemoved(NFEModelObjectEvent event) {
		// Reverses modelObjectAdded: removes the element from the spatial index or drops the
		// feature element index entries.
		Object obj = event.getModelObject();
		if (obj instanceof NFENetworkElement) {
			this.spatialModel.removeNetworkElementIndex((NFENetworkElement)obj);
		} else if (obj instanceof NFEFeature) {
			Collection<NFEFeatureElement> featElems = ((NFEFeature)obj).getFeatureElements();
			if (featElems != null && !featElems.isEmpty())
				this.removeNetElemFeatElemRels(featElems);
		} else if (obj instanceof NFEFeatureElement) {
			this.removeNetElemFeatElemRel((NFEFeatureElement)obj);
		}
	}

	public void modelObjectsRemoved(NFEModelObjectsEvent event) {
		// Batch form of modelObjectRemoved, chosen by the event's declared class just as in
		// modelObjectsAdded.
		Class klass = event.getModelObjectsClass();
		if (NFENetworkElement.class.isAssignableFrom(klass)) {
			for (NFENetworkElement obj : (Collection<NFENetworkElement>)(Collection)event.getModelObjects()) {
				this.spatialModel.removeNetworkElementIndex(obj);
			}
		} else if (NFEFeature.class.isAssignableFrom(klass)) {
			for (NFEFeature feat : (Collection<NFEFeature>)(Collection)event.getModelObjects()) {
				Collection<NFEFeatureElement> featElems = feat.getFeatureElements();
				if (featElems != null && !featElems.isEmpty())
					this.removeNetElemFeatElemRels(featElems);
			}
		} else if (NFEFeatureElement.class.isAssignableFrom(klass)) {
			this.removeNetElemFeatElemRels((Collection<NFEFeatureElement>)(Collection)event.getModelObjects());
		}
	}

	public void modelObjectPropertyChanged(NFEModelObjectPropertyChangedEvent event) {
		Object obj = event.getModelObject();
		// Only a GEOMETRY change on a network element refreshes its spatial index entry; other
		// properties and object types are ignored.
		if (obj instanceof NFENetworkElement &&
				"GEOMETRY".equals(event.getPropertyName())) {
			this.spatialModel.refreshNetworkElementIndex((NFENetworkElement)obj);
		}
	}

	private void addNetElemFeatElemRels(Collection<NFEFeatureElement> featElems) {
		for (NFEFeatureElement featElem : featElems) {
			this.addNetElemFeatElemRel(featElem);
		}
	}

	private void addNetElemFeatElemRel(NFEFeatureElement featElem) {
		if (featElem == null) {
			throw new IllegalArgumentException("null feature element");
		}
		// The feature element's network element decides both the target map (node or link) and the
		// key, its id.
		NFENetworkElement elem = featElem.getNetworkElement();
		Map<Long, Collection<NFEFeatureElement>> relMap =
				elem.isNode() ? this.nodeFeatElemMap : this.linkFeatElemMap;
		// Locking the chosen map makes the get, create and put sequence atomic, so two threads
		// cannot each create a set for the same id and lose one of them.
		synchronized (relMap) {
			Collection<NFEFeatureElement> elems = relMap.get(elem.getId());
			if (elems == null) {
				elems = new HashSet<NFEFeatureElement>();
				relMap.put(elem.getId(), elems);
			}
			// A HashSet keeps one copy, so indexing the same feature element twice has no extra
			// effect.
			elems.add(featElem);
		}
	}

	private void removeNetElemFeatElemRels(Collection<NFEFeatureElement> featElems) {
		if (featElems != null && !featElems.isEmpty()) {
			for (NFEFeatureElement featElem : featElems) {
				this.removeNetElemFeatElemRel(featElem);
			}
		}
	}

	private void removeNetElemFeatElemRel(NFEFeatureElement featElem) {
		if (featElem == null) {
			throw new IllegalArgumentException("null feature element");
		}
		NFENetworkElement elem = featElem.getNetworkElement();
		Map<Long, Collection<NFEFeatureElement>> relMap =
				elem.isNode() ? this.nodeFeatElemMap : this.linkFeatElemMap;
		synchronized (relMap) {
			// A missing entry is ignored. An emptied set is kept in the map, which is why lookups
			// can return empty rather than null.
			Collection<NFEFeatureElement> elems = relMap.get(elem.getId());
			if (elems != null) {
				elems.remove(featElem);
			}
		}
	}

	public NFEFeatureLayer getAnalysisLayer() {
		return this.analysisFeatureLayer;
	}

	public void setAnalysisLayer(NFEFeatureLayer analysisFeatureLayer) {
		this.analysisFeatureLayer = analysisFeatureLayer;
	}

	public void addModelListener(NFEModelListener listener) {
		// Registers the listener on the model, on the network and every current layer, and on the
		// rules model. A network or layer added later picks it up through the addCurrentListeners
		// methods.
		this.modelEventSupport.addListener(listener);
		this.addNetworkListener(listener);
		this.addFeatureLayerListener(listener);
		this.rulesModel.addModelListener(listener);
	}

	public void removeModelListener(NFEModelListener listener) {
		this.modelEventSupport.removeListener(listener);
		this.removeNetworkListener(listener);
		this.removeFeatureLayerListener(listener);
		this.rulesModel.removeModelListener(listener);
	}

	public NFESpatialModel getSpatialModel() {
		return this.spatialModel;
	}

	public NFEManipulator getManipulator() {
		return this.manipulator;
	}

	public NFERulesModel getRulesModel() {
		return this.rulesModel;
	}

	private void addNetworkListener(NFEModelListener listener) {
		if (this.network != null) {
			this.network.addModelListener(listener);
		}
	}

	private void removeNetworkListener(NFEModelListener listener) {
		if (this.network != null) {
			this.network.removeModelListener(listener);
		}
	}

	private void addCurrentListenersToNetwork(NFENetwork network) {
		// The model registers itself first, so its own indexes are updated by the network's events
		// along with the other listeners.
		network.addModelListener(this);
		for (NFEModelListener listener : this.modelEventSupport.getListeners()) {
			network.addModelListener(listener);
		}
	}

	private void addFeatureLayerListener(NFEModelListener listener) {
		for (NFEFeatureLayer layer : this.featLayerMap.values()) {
			layer.addModelListener(listener);
		}
	}

	private void removeFeatureLayerListener(NFEModelListener listener) {
		for (NFEFeatureLayer layer : this.featLayerMap.values()) {
			layer.removeModelListener(listener);
		}
	}

	private void addCurrentListenersToFeatureLayer(NFEFeatureLayer featureLayer) {
		// Same wiring as for the network: the model itself first, then every listener registered
		// so far.
		featureLayer.addModelListener(this);
		for (NFEModelListener listener : this.modelEventSupport.getListeners()) {
			featureLayer.addModelListener(listener);
		}
	}

	private void removeFeatureLayerListeners(NFEFeatureLayer featureLayer) {
		// Detaches the external listeners and then the model itself, the reverse of
		// addCurrentListenersToFeatureLayer.
		for (NFEModelListener listener : this.modelEventSupport.getListeners()) {
			featureLayer.removeModelListener(listener);
		}
		featureLayer.removeModelListener(this);
	}

	private void notifyModelObjectAdded(Object obj) {
		if (this.eventDispather != null)
			this.fireModelEvent(new NFEModelObjectEvent(this, obj), "modelObjectAdded");
	}

	private <T> void notifyModelObjectsAdded(Collection<T> objs, Class<T> klass) {
		if (this.eventDispather != null)
			this.fireModelEvent(new NFEModelObjectsEvent(this, objs, klass), "modelObjectsAdded");
	}

	private void notifyModelObjectRemoved(Object obj) {
		if (this.eventDispather != null)
			this.fireModelEvent(new NFEModelObjectEvent(this, obj), "modelObjectRemoved");
	}

	private <T> void notifyModelObjectsRemoved(Collection<T> objs, Class<T> klass) {
		if (this.eventDispather != null)
			this.fireModelEvent(new NFEModelObjectsEvent(this, objs, klass), "modelObjectsRemoved");
	}

	private void fireModelEvent(NFEModelEvent event, String type) {
		try {
			// The type string names the listener method the dispatcher is to call. The checked
			// dispatch exception is wrapped in a RuntimeException, so callers of setNetwork,
			// addFeatureLayer and removeFeatureLayer see it unchecked.
			this.eventDispather.dispatch(event, this.modelEventSupport.getListeners(), type);
		} catch (NFEEventDispatchException e) {
			throw new RuntimeException(e);
		}
	}
	
}
