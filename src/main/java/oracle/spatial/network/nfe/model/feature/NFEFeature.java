package oracle.spatial.network.nfe.model.feature;

import java.util.Collection;
import java.util.List;

import oracle.spatial.network.nfe.model.NFEBasicModelObject;

/**
 * Class for representing features in a feature data layer
 */
public abstract class NFEFeature extends NFEBasicModelObject {
  
  public static final String PROP_PARENT_FEATURE_ID = "PARENT_FEATURE_ID";
  public static final String PROP_PARENT_FEATURE_LAYER_ID =
      "PARENT_FEATURE_LAYER_ID";
  
  /**
   * Sets the parent feature layer
   * 
   * @see NFEFeatureLayer
   */
  public abstract void setFeatureLayer(NFEFeatureLayer featureLayer);
  
  /**
   * Returns the parent feature layer 
   * 
   * @see NFEFeatureLayer
   */
  public abstract NFEFeatureLayer getFeatureLayer();
  
  /**
   * Sets the id of the feature.
   */
  public abstract void setId(long id);
  
  /**
   * Returns the id of the feature.
   */
  public abstract long getId();
  
  /**
   * Sets the id of the parent feature.
   * 
   * @see NFEFeatureLayer
   */
  public abstract void setParentFeatureId(long parentFeatureId);
  
  /**
   * Returns the id of the parent feature.
   * 
   * @see NFEFeatureLayer
   */
  public abstract long getParentFeatureId();
  
  /**
   * Sets the id of the parent feature layer.
   * 
   * @see NFEFeatureLayer
   */
  public abstract void setParentFeatureLayerId(long parentFeatureLayerId);
  
  /**
   * Returns the id of the parent feature layer.
   * 
   * @see NFEFeatureLayer
   */
  public abstract long getParentFeatureLayerId();
  
  /**
   * Sets the parent feature class.
   * 
   * @see NFEFeatureClass 
   */
  public abstract void setFeatureClass(NFEFeatureClass featureClass);
  
  /**
   * Returns the parent feature class.
   * 
   * @see NFEFeatureClass
   */
  public abstract NFEFeatureClass getFeatureClass();
  
  /**
   * Returns a String representing the unique key for the feature.
   */
  public abstract String getKey();
  
  /**
   * Returns the value of given feature's attribute
   */
  public abstract Object getAttribute(String name);
  
  /**
   * Sets the value of given feature's attribute.
   */
  public abstract void setAttribute(String name, Object value);
  
  /**
   * Adds a feature element to the collection of the feature's elements.
   * 
   * @see NFEFeatureElement
   */
  public abstract boolean addFeatureElement(NFEFeatureElement featureElement);
  
  /**
   * Appends a sequence of feature elements to the collection 
   * of the feature's elements.
   *    
   * @see NFEFeatureElement
   */
  public abstract void addFeatureElements(List<NFEFeatureElement> featureElements);
  
  /**
   * Returns a List containing the elements of the feature.
   * 
   * @see NFEFeatureElement
   */
  public abstract List<NFEFeatureElement> getFeatureElements();
  
  /**
   * Removes a feature element from the collection of the feature's elements.
   *   
   * @see NFEFeatureElement 
   */
  public abstract boolean removeFeatureElement(NFEFeatureElement featureElement);
  
  /**
   * Removes a sequence of feature elements from the collection of 
   * the feature's elements.
   *    
   * @see NFEFeatureElement 
   */
  public abstract void removeFeatureElements(
      Collection<NFEFeatureElement> featureElements);
  
  /**
   * Creates a copy of the feature.
   */
  public abstract NFEFeature createCopy();
  
  /**
   * Notifies the parent feature layer that one of the feature's property has 
   * been modified. Property is identified by property name and old value.
   */
  protected void notifyPropertyChanged(Object source, String propertyName,
      Object oldValue) {
    // Changes made while the feature has no layer are not reported anywhere.
    if (getFeatureLayer() != null) {
      getFeatureLayer().notifyPropertyChanged(source, propertyName, oldValue);
    }
  }
  
  /**
   * Notifies the parent feature layer that one model object has been added to 
   * the feature
   */
  protected void notifyModelObjectAdded(Object modelObject) {
    if(getFeatureLayer() != null) {
      getFeatureLayer().notifyModelObjectAdded(modelObject);
    }
  }

  /**
   * Notifies the parent feature layer that model objects has been added to the 
   * feature 
   */
  protected <T> void notifyModelObjectsAdded(Collection<T> modelObjects, Class<T> clazz) {
    if(getFeatureLayer() != null) {
      getFeatureLayer().notifyModelObjectsAdded(modelObjects, clazz);
    }
  }

  /**
   * Notifies the parent feature layer that one model object has been removed 
   * from the feature
   */
  protected void notifyModelObjectRemoved(Object modelObject) {
    if(getFeatureLayer() != null) {
      getFeatureLayer().notifyModelObjectRemoved(modelObject);
    }
  }
  
  /**
   * Notifies the parent feature layer that model objects has been removed from 
   * the feature 
   */
  protected <T> void notifyModelObjectsRemoved(Collection<T> modelObjects, Class<T> clazz) {
    // All of these forward to the layer, which fires the event only if it has a dispatcher.
    if(getFeatureLayer() != null) {
      getFeatureLayer().notifyModelObjectsRemoved(modelObjects, clazz);
    }
  }
}
