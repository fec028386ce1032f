/*
 * Owns one feature data layer: its features keyed by id, its feature classes keyed by id and its
 * attribute descriptors keyed by name, each in a Hashtable created in the constructor. Adding or
 * removing features publishes model events through the event dispatcher to the listeners held in
 * the event support. Features and feature classes are given this layer as their owner when added.
 * Each notify method does nothing when the dispatcher is null, and a dispatch failure is rethrown
 * unchecked. createCopy copies the layer definition (metadata, classes, descriptors) but not its
 * features or listeners.
 */
package oracle.spatial.network.nfe.model.feature;

import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;

import oracle.spatial.network.lod.FeatureLayerMetadata;
import oracle.spatial.network.nfe.model.event.NFEBasicEventDispatcher;
import oracle.spatial.network.nfe.model.event.NFEEventDispatchException;
import oracle.spatial.network.nfe.model.event.NFEEventDispatcher;
import oracle.spatial.network.nfe.model.event.NFEEventSupport;
import oracle.spatial.network.nfe.model.event.NFEModelEvent;
import oracle.spatial.network.nfe.model.event.NFEModelListener;
import oracle.spatial.network.nfe.model.event.NFEModelObjectEvent;
import oracle.spatial.network.nfe.model.event.NFEModelObjectPropertyChangedEvent;
import oracle.spatial.network.nfe.model.event.NFEModelObjectsEvent;
import oracle.spatial.network.nfe.model.network.NFENetwork;

/**
 * Basic feature data layer class.
 * 
 * @see NFEFeatureLayer
 */
public class NFEBasicFeatureLayer  extends NFEFeatureLayer {
  
  private long id = 0;
  private String name = null;
  private NFENetwork network = null;
  private NFEFeatureLayerMetadata metadata = null;
  private FeatureLayerMetadata.FeatureLayerType type = null;
  private int hierarchyLevel = 0;
  private int zOrder = 0;
  /**
   * Starts as a basic dispatcher; it may be replaced or set to null, and null makes every notify
   * method skip its event.
   */
  private NFEEventDispatcher<NFEModelListener> eventDispatcher = null;
  private Map<Long, NFEFeature> features = null;
  private Map<Long, NFEFeatureClass> featureClasses = null;
  private Map<String, NFEAttributeDescriptor> attrDescriptors = null;
  /**
   * Holds the registered model listeners; createCopy does not carry them over.
   */
  private NFEEventSupport<NFEModelListener> modelEventSupport = null;
  
  /**
   * Hashtable rejects null keys and values, so a null descriptor name must be caught before put;
   * Long ids are autoboxed and are never null.
   */
  public NFEBasicFeatureLayer() {
    this.features = new Hashtable<Long, NFEFeature>();
    this.featureClasses = new Hashtable<Long, NFEFeatureClass>();
    this.attrDescriptors = new Hashtable<String, NFEAttributeDescriptor>();
    this.modelEventSupport = new NFEEventSupport<NFEModelListener>();
    this.eventDispatcher = new NFEBasicEventDispatcher<NFEModelListener>();
  }
  
  @Override
  public void setId(long id) {
    this.id = id;
  }
  
  @Override
  public long getId() {
    return this.id;
  }
  
  @Override
  public void setName(String name) {
    this.name = name;
  }
  
  @Override
  public String getName() {
    return this.name;
  }
  
  @Override
  public void setNetwork(NFENetwork network) {
    this.network = network;
  }
  
  @Override
  public NFENetwork getNetwork() {
    return this.network;
  }
  
  @Override
  public void setMetadata(NFEFeatureLayerMetadata metadata) {
    this.metadata = metadata;
  }
  
  @Override
  public NFEFeatureLayerMetadata getMetadata() {
    return this.metadata;
  }
  
  @Override
  public void setType(FeatureLayerMetadata.FeatureLayerType type) {
    this.type = type;
  }
  
  @Override
  public FeatureLayerMetadata.FeatureLayerType getType() {
    return this.type;
  }
  
  @Override
  public void setZOrder(int zOrder) {
    if (this.zOrder != zOrder) {
      int oldVal = this.zOrder;
      this.zOrder = zOrder;
      // Only a real change fires Z_ORDER, with the layer itself as source and the previous value
      // as old value.
      notifyPropertyChanged(
          this,
          "Z_ORDER",
          oldVal);
    }
  }
  
  @Override
  public int getZOrder() {
    return this.zOrder;
  }
  
  @Override
  public void setEventDispatcher(
      NFEEventDispatcher<NFEModelListener> eventDispatcher) {
    this.eventDispatcher = eventDispatcher;
  }
  
  @Override
  public NFEEventDispatcher<NFEModelListener> getEventDispatcher() {
    return this.eventDispatcher;
  }
  
  @Override
  public void setHierarchyLevel(int hierarchyLevel) {
    this.hierarchyLevel = hierarchyLevel;
  }
  
  @Override
  public int getHierarchyLevel() {
    return this.hierarchyLevel;
  }
  
  @Override
  public Collection<NFEAttributeDescriptor> getAttributeDescriptors() {
    // Live view of the descriptor table: later adds and removes show through it.
    return this.attrDescriptors.values();
  }
  
  @Override
  public NFEAttributeDescriptor getAttributeDescriptor(String name) {
    if (name==null) {
      throw new IllegalArgumentException("null attribute name");
    }
    return this.attrDescriptors.get(name);
  }
  
  @Override
  public void addAttributeDescriptor(NFEAttributeDescriptor attrDes) {
    if (attrDes==null) {
      throw new IllegalArgumentException("null attribute descriptor");
    }
    if (attrDes.getName() == null) {
      throw new IllegalArgumentException("null attribute descriptor name");
    }
    this.attrDescriptors.put(attrDes.getName(), attrDes);
  }
  
  @Override
  public NFEAttributeDescriptor removeAttributeDescriptor(String name) {
    if (name==null) {
      throw new IllegalArgumentException("null attribute name");
    }
    return this.attrDescriptors.remove(name);
  }
  
  @Override
  public Collection<NFEFeature> getFeatures() {
    return this.features.values();
  }
  
  @Override
  public Collection<NFEFeature> getFeatures(long featureClassId) {
    // Linear scan over all features; features with no feature class never match. Returns an empty
    // list, never null, when nothing matches.
    Collection<NFEFeature> result = new LinkedList<NFEFeature>();
    
    for (NFEFeature feature : this.features.values()) {
      NFEFeatureClass featureClass = feature.getFeatureClass();
      
      if (featureClass != null && featureClass.getId() == featureClassId) {
        result.add(feature);
      }
    }    
    
    return result;
  }
  
  @Override
  public boolean addFeature(NFEFeature feature) {
    if (feature==null) {
      throw new IllegalArgumentException("null feature");
    }
    
    boolean added = false;
    // A feature whose id is already present is not replaced: the call returns false and fires no
    // event. The owner is set before the event, so listeners see the feature attached to this
    // layer.
    if (!this.features.containsKey(feature.getId())) {
      this.features.put(feature.getId(), feature);
      feature.setFeatureLayer(this);
      added = true;
      notifyModelObjectAdded(feature);
    }
    
    return added;
  }
  
  @Override
  public void addFeatures(Collection<NFEFeature> features) {
    if (features==null) {
      throw new IllegalArgumentException("null collection");
    }
    Collection<NFEFeature> addedFeatures = null;

    // Sets each new feature's layer, as addFeature does. A null entry stops the loop
    // part-way, leaving earlier entries added with no event fired.
    for (NFEFeature feature: features) {
      if (feature==null) {
        throw new NullPointerException("null node");
      }
      
      if (!this.features.containsKey(feature.getId())) {
        this.features.put(feature.getId(), feature);
        feature.setFeatureLayer(this);
        if (addedFeatures == null) {
          addedFeatures = new LinkedList<NFEFeature>();
        }
        addedFeatures.add(feature);
      }
    }
    // One batch event covers all features added; none is fired if every feature was already
    // present by id.
    if (addedFeatures != null && !addedFeatures.isEmpty()) {
      notifyModelObjectsAdded(addedFeatures, NFEFeature.class);
    }
  }
  
  @Override
  public boolean containsFeature(NFEFeature feature) {
    if (feature==null) {
      throw new IllegalArgumentException("null feature");
    }
    // Membership is by id only, so a different object with the same id counts as contained.
    return this.features.containsKey(feature.getId());
  }
  
  @Override
  public NFEFeature getFeature(long id) {
    return this.features.get(id);
  }
  
  @Override
  public NFEFeature removeFeature(long id){
    NFEFeature removed = null;
    int count = 0;
    
    // Only the layer's table entry is removed; the removed feature's own layer reference is left
    // as it is. An event fires only when an entry existed.
    removed = this.features.remove(id);
    if (removed != null) {
      notifyModelObjectRemoved(removed);
    }
    
    return removed;
  }
  
  @Override
  public Collection<NFEFeatureClass> getFeatureClasses() {
    return this.featureClasses.values();
  }
  
  @Override
  public NFEFeatureClass getFeatureClass(long id) {
    return this.featureClasses.get(id);
  }
  
  @Override
  public boolean addFeatureClass(NFEFeatureClass featureClass) {
    boolean added = false;
    if (featureClass==null) {
      throw new IllegalArgumentException("null feature class");
    }
    
    // Unlike addFeature, this replaces an existing class with the same id, fires no event, and the
    // result is always true.
    this.featureClasses.put(featureClass.getId(), featureClass);
    featureClass.setFeatureLayer(this);
    
    added = true;
    return added;
  }
  
  @Override
  public NFEFeatureClass removeFeatureClass(long id) {
    NFEFeatureClass removed = null;
    
    // A class still used by any feature cannot be removed: the check scans every feature for this
    // class id and throws IllegalStateException, leaving the table unchanged.
    Collection<NFEFeature> fs = getFeatures(id);    
    if (fs!=null && !fs.isEmpty()) {
      throw new IllegalStateException(
          "Feature Class contains associated features");
    }
    removed = this.featureClasses.remove(id);

    return removed;
  }
  
  @Override
  public Collection<NFEFeatureClass> getFeatureClasses(NFEFeatureShape shape) {
    Collection<NFEFeatureClass> result = new LinkedList<NFEFeatureClass>();
    
    for (NFEFeatureClass fc : this.featureClasses.values()) {
      // Shapes are compared by reference, so only classes holding the same shape object match; a
      // null argument matches classes with no shape.
      if (fc.getShape() == shape) {
        result.add(fc);
      }
    }    
    
    return result;
  }
  
  @Override
  protected void notifyPropertyChanged(Object source, String property,
      Object oldValue) {
    // Every notify method follows this pattern: build the event with this layer as its first
    // argument and pass it to fireModelEvent with the name of the listener method to call.
    if (getEventDispatcher() != null) {
      NFEModelObjectPropertyChangedEvent event = 
          new NFEModelObjectPropertyChangedEvent(this, source, property, oldValue);
      fireModelEvent(event, "modelObjectPropertyChanged");
    }
  }
  
  @Override
  protected void notifyModelObjectAdded(Object modelObject) {
    if(getEventDispatcher() != null) {
      NFEModelObjectEvent event = new NFEModelObjectEvent(this, modelObject);
      fireModelEvent(event, "modelObjectAdded");
    }
  }
  
  @Override
  protected <T> void notifyModelObjectsAdded(Collection<T> modelObjects, 
      Class<T> clazz) {
    if(getEventDispatcher() != null) {
      NFEModelObjectsEvent event = new NFEModelObjectsEvent(this, modelObjects, clazz);
      fireModelEvent(event, "modelObjectsAdded");
    }
  }
  
  @Override
  protected void notifyModelObjectRemoved(Object modelObject) {
    if(getEventDispatcher() != null) {
      NFEModelObjectEvent event = new NFEModelObjectEvent(this, modelObject);
      fireModelEvent(event, "modelObjectRemoved");
    }
  }
  
  @Override
  protected <T> void notifyModelObjectsRemoved(Collection<T> modelObjects, 
      Class<T> clazz) {
    if(getEventDispatcher() != null) {
      NFEModelObjectsEvent event = new NFEModelObjectsEvent(this, modelObjects, clazz);
      fireModelEvent(event, "modelObjectsRemoved");
    }
  }
  
  private void fireModelEvent(NFEModelEvent event, String eventMethodName) {
    try {
      // The checked NFEEventDispatchException is wrapped in a RuntimeException, so callers of
      // addFeature, removeFeature or setZOrder get an unchecked failure after the table or field
      // change has already been made.
      getEventDispatcher().dispatch(event, modelEventSupport.getListeners(),
          eventMethodName);
    } catch (NFEEventDispatchException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void addModelListener(NFEModelListener listener) {
    modelEventSupport.addListener(listener);
  }

  @Override
  public void removeModelListener(NFEModelListener listener) {
    modelEventSupport.removeListener(listener);
  }

  @Override
  public NFEFeatureLayer createCopy() {
    NFEBasicFeatureLayer copy = new NFEBasicFeatureLayer();
    
    copy.setId(this.id);
    copy.setName(this.name);
    copy.setHierarchyLevel(this.hierarchyLevel);
    // Metadata must be set before copying because createCopy is called on it; the network is
    // shared, not copied.
    copy.setMetadata(this.metadata.createCopy());
    copy.setNetwork(this.network);
    copy.setType(this.type);
    // Runs before any listener can be registered on the copy, and a non-zero z-order here goes
    // through the Z_ORDER notify path.
    copy.setZOrder(this.zOrder);
    
    Collection<NFEFeatureClass> cls = this.featureClasses.values();
    for (NFEFeatureClass fc : cls) {
      // For NFEBasicFeatureClass, createCopy keeps this layer as owner, so the owner is reset to
      // the copy before the class is added to it.
      NFEFeatureClass newfc = fc.createCopy();
      newfc.setFeatureLayer(copy);
      copy.addFeatureClass(newfc);
    }
    
    Collection<NFEAttributeDescriptor> attrs = this.attrDescriptors.values();
    for (NFEAttributeDescriptor attr : attrs) {
      copy.addAttributeDescriptor(attr.createCopy());
    }
    
    return copy;
  }
}
