package oracle.spatial.network.nfe.model.feature;

import java.util.Collection;

import oracle.spatial.network.lod.FeatureLayerMetadata;
import oracle.spatial.network.nfe.model.event.NFEEventDispatcher;
import oracle.spatial.network.nfe.model.event.NFEModelListener;
import oracle.spatial.network.nfe.model.network.NFENetwork;

/**
 * NFE <tt>Feature Layer</tt> represents a closed set of
 * <code>Feature Class</code>es and the associatons with networks.
 */
public abstract class NFEFeatureLayer {

	/**
	 * The Z Order property.
	 * 
	 * @see #getZOrder()
	 */
	public static final String PROP_Z_ORDER = "Z_ORDER";	

	/**
	 * Sets the layer identifier.
	 * 
	 * @param layerId
	 *            the layer identifier
	 */
	public abstract void setId(long layerId);

	/**
	 * Returns the layer identifier.
	 * 
	 * @return layer identifier
	 */
	public abstract long getId();

	/**
	 * Sets the layer name.
	 * 
	 * @param layerName
	 *            layer name
	 */
	public abstract void setName(String layerName);

	/**
	 * Returns the layer name.
	 * 
	 * @return layer name
	 */
	public abstract String getName();

	/**
	 * Associates this <code>Feature Layer</code> with the given
	 * <code>Network</code>.
	 * <p>
	 * <b>NOTE:</b> The same <code>Network</code> can be associated to more than
	 * one <code>Feature Layer</code>.
	 * </p> 
	 * 
	 * @param network
	 *            Network to which this layer is assigned. For a null value, the
	 *            Network is dissociated from this layer.
	 */
	public abstract void setNetwork(NFENetwork network);

	/**
	 * The <code>Network</code> to which this <code>Feature Layer</code> is
	 * associated with.
	 * 
	 * @return the associated <code>Network</code>, or <code>null</code> if it
	 *         is not associated with any
	 */
	public abstract NFENetwork getNetwork();

	/**
	 * Gets the NFE Feature Layer metadata.
	 * 
	 * @return the Feature Layer metadata, never <code>null</code>
	 */
	public abstract NFEFeatureLayerMetadata getMetadata();

	/**
	 * Sets the NFE Feature Layer metadata.
	 * 
	 * @param metadata
	 *            the NFE Metadata object
	 */
	public abstract void setMetadata(NFEFeatureLayerMetadata metadata);	

	/**
	 * Gets the type of this <code>Feature Layer</code>.
	 * 
	 * @return a value of {@link FeatureLayerMetadata.FeatureLayerType}
	 */
	public abstract FeatureLayerMetadata.FeatureLayerType getType();

	/**
	 * Sets the type of this <code>Feature Layer</code>.
	 * 
	 * @param type
	 *            a value of {@link FeatureLayerMetadata.FeatureLayerType}
	 */
	public abstract void setType(FeatureLayerMetadata.FeatureLayerType type);

	/**
	 * The Z-Order of this feature layer, when this <code>Feature Layer</code>
	 * is used for visualization purposes.
	 * 
	 * @param zOrder
	 *            the Z-Order of the feature layer in the visualization canvas,
	 *            or <code>-1</code> if it has never been set
	 *            
	 * @see #PROP_Z_ORDER
	 */
	public abstract void setZOrder(int zOrder);

	/**
	 * The Z-Order of this feature layer, when this <code>Feature Layer</code>
	 * is used for visualization purposes.
	 * 
	 * @return the Z-Order of the feature layer in the visualization canvas, or
	 *         <code>-1</code> if it has never been set	 
	 * 
	 * @see #PROP_Z_ORDER
	 */
	public abstract int getZOrder();

	/**
	 * Sets the event dispatcher for model objects of this feature layer.
	 * 
	 * @param dispatcher
	 *            the event dispatcher
	 */
	public abstract void setEventDispatcher(
			NFEEventDispatcher<NFEModelListener> dispatcher);

	/**
	 * Returns the event dispatcher for model objects of this feature layer.
	 * 
	 * @return the event dispatcher
	 */
	public abstract NFEEventDispatcher<NFEModelListener> getEventDispatcher();

	/**
	 * Gets the hierarchy level for this Feature Layer.
	 * 
	 * @return the hierarchy level, <code>-1</code> if it isn't expected to be
	 *         used in a hierarchical context
	 */
	public abstract int getHierarchyLevel();

	/**
	 * Sets the hierarchy level for this Feature Layer.
	 * 
	 * @param hierarchyLevel
	 *            the hierarchy level, <code>-1</code> if it isn't expected to
	 *            be used in a hierarchical context
	 */
	public abstract void setHierarchyLevel(int hierarchyLevel);

	/**
	 * Returns the collection of FeatureClassDescriptor declared for the NFE
	 * Feature Layer. These are gathered from the FEATURE_TABLE_COLUMNS metadata
	 * attribute, if it was set. If the FEATURE_TABLE_COLUMNS is NULL then empty
	 * collection is returned.
	 * 
	 * @return the collection of NFEAttributeDescriptor or an empty collection
	 *         if none declared
	 */
	public abstract Collection<NFEAttributeDescriptor> getAttributeDescriptors();

	/**
	 * Returns the NFEAttributeDescriptor with the specified name for the NFE
	 * Feature Layer. These are gathered from the FEATURE_TABLE_COLUMNS metadata
	 * attribute, if it was set.
	 * 
	 * @param name
	 *            the name of the searched NFEAttributeDescriptor, it cannot be
	 *            null
	 * @return the NFEAttributeDescriptor or NULL if no NFEAttributeDescriptor
	 *         with such name exists
	 */
	public abstract NFEAttributeDescriptor getAttributeDescriptor(String name);

	/**
	 * Adds a descriptor to the set that getAttributeDescriptors and getAttributeDescriptor look up
	 * by name.
	 */
	public abstract void addAttributeDescriptor(
			NFEAttributeDescriptor attributeDescriptor);

	/**
	 * Removes the descriptor with this name and returns it, so the caller can tell whether
	 * anything was removed.
	 */
	public abstract NFEAttributeDescriptor removeAttributeDescriptor(
			String attributeName);

	/**
	 * The collection of NFE Features associated with this NFE Feature Layer.
	 * The NFE Features are kept in the memory.
	 * 
	 * @return the collection of NFE Feature objects or empty collection if
	 *         empty
	 */
	public abstract Collection<NFEFeature> getFeatures();

	/**
	 * The collection of NFE Features associated with this NFE Feature Layer for
	 * the specified FeatureClassId. The NFE Features are kept in the memory.
	 * 
	 * @param featureClassId
	 *            the requested Feature Class Id
	 * 
	 * @return the collection of NFE Feature objects or empty collection if
	 *         empty
	 */
	public abstract Collection<NFEFeature> getFeatures(long featureClassId);

	/**
	 * Adds the specified NFE Feature to this Feature Layer.
	 * 
	 * @param feature
	 *            the feature to be added to this feature layer
	 * 
	 * @return true if the feature has been included correctly
	 */
	public abstract boolean addFeature(NFEFeature feature);

	/**
	 * Adds all NFE <code>Feature</code>s in the specified collection to this
	 * <code>Feature Layer</code>.
	 * <p>
	 * Only tessellated <code>Feature</code>s which contains the associated <code>Feature Element</code>s
	 * will be added.
	 * </p>
	 *
	 * @param features
	 *            the collection of <code>Feature</code>s to add
	 *            
	 * @see NFEFeature#isTessellated()
	 */
	abstract void addFeatures(Collection<NFEFeature> features);

	/**
	 * Checks if the specified Feature is associated with the current NFE
	 * Feature Layer
	 * 
	 * @param feature
	 * @return true if the Feature is associated with this Feature Layer
	 */
	public abstract boolean containsFeature(NFEFeature feature);

	/**
	 * Returns the specified NFE Feature from this NFE Feature Layer if exists.
	 * 
	 * @param featureId
	 * @return NFE Feature or null if no such Feature is associated with the
	 *         current Feature Layer
	 */
	public abstract NFEFeature getFeature(long featureId);

	/**
	 * Removes the NFE Feature with the specified id from this NFE Feature Layer
	 * 
	 * @param featureId
	 *            the id of the Feature to be removed
	 * @return the removed NFE Feature or null if no such Feature is associated
	 *         with the current Feature Layer
	 */
	public abstract NFEFeature removeFeature(long featureId);

	/**
	 * Get the collection of Feature Class definitions defined for this Feature
	 * Layer
	 * 
	 * @return the feature class definitions or empty collection if none exists
	 */
	public abstract Collection<NFEFeatureClass> getFeatureClasses();

	/**
	 * Gets the Feature Class for this NFE Feature Layer, identified by the
	 * specified <code>featureClassId</code>
	 * 
	 * @param featureClassId
	 *            the Id of the requested Feature Class
	 * @return the Feature Class defined for this Feature Layer with the
	 *         specified Id or null if none such exists
	 */
	public abstract NFEFeatureClass getFeatureClass(long featureClassId);

	/**
	 * Adds new Feature Class to this NFE Feature Layer. This method puts the
	 * current Feature Layer as Feature Layer for the specified Feature Class.
	 * 
	 * @param featureClass
	 *            the new Feature Class to be added to this Feature Layer
	 * 
	 * @return true if the featureClass is added. This method will return false
	 *         if the Feature Class had a Feature Layer and cannot be added to
	 *         this Feature Layer
	 */
	public abstract boolean addFeatureClass(NFEFeatureClass featureClass);

	/**
	 * Removes the Feature Class with the specified id from this NFE Feature
	 * Layer.
	 * <p>
	 * <b>NOTE:</b> If the NFE Feature Class is not associated with a NFE
	 * Feature Layer, it will not be removed. The client code should remove the
	 * Feature Class via its own Feature Layer if it has any, or remove it
	 * manually.
	 * 
	 * @param featureClassId
	 *            the id of the Feature Class to be removed
	 * @return the removed Feature Class
	 */
	public abstract NFEFeatureClass removeFeatureClass(long featureClassId);

	/**
	 * Gets all Feature Class definitions for the specified shape that defined
	 * for this NFE Feature Layer.
	 * 
	 * @param shape
	 *            the specified Feature Class shape
	 * @return the collection of Feature Class definitions for the specified
	 *         shape or empty collection if none such exists
	 */
	public abstract Collection<NFEFeatureClass> getFeatureClasses(
			NFEFeatureShape shape);

	/**
	 * Adds a <code>Model Listener</code> to this <code>Feature Layer</code>.
	 * Notifications should be sent to the added listener about every change in
	 * the model.
	 * 
	 * @param modelListener
	 *            the model listener to be added
	 */
	public abstract void addModelListener(NFEModelListener modelListener);

	/**
	 * Removes a <code>Model Listener</code> from this <code>Feature Layer</code>
	 * .
	 * 
	 * @param modelListener
	 *            the model listener to be removed
	 */
	public abstract void removeModelListener(NFEModelListener modelListener);

	// notification methods

	/**
	 * Notifies to the client that one of the properties of the source object
	 * has changed.
	 * 
	 * @param sourceObject
	 *            the object which property has changed
	 * @param propertyName
	 *            the property name to be notified
	 * @param value
	 *            the old property value
	 */
	protected abstract void notifyPropertyChanged(Object sourceObject,
			String propertyName, Object value);

	/**
	 * Notifies to the client that a model object has been added to this
	 * <code>Feature Layer</code>.
	 * 
	 * @param modelObject
	 *            the new added model object
	 */
	protected abstract void notifyModelObjectAdded(Object modelObject);

	/**
	 * Notifies to the client that a set of model objects have been added to
	 * this <code>Feature Layer</code>.
	 * 
	 * @param newModelObjects
	 *            the new added model objects
	 * @param objectType
	 *            the type of the added model objects
	 */
	protected abstract <T> void notifyModelObjectsAdded(
			Collection<T> newModelObjects, Class<T> objectType);

	/**
	 * Notifies to the client that a model object has been removed to this
	 * <code>Feature Layer</code>.
	 * 
	 * @param modelObject
	 *            the new removed model object
	 */
	protected abstract void notifyModelObjectRemoved(Object modelObject);

	/**
	 * Notifies to the client that a set of model objects have been removed from
	 * this <code>Feature Layer</code>.
	 * 
	 * @param newModelObjects
	 *            the removed model objects
	 * @param objectType
	 *            the type of the removed model objects
	 */
	protected abstract <T> void notifyModelObjectsRemoved(
			Collection<T> newModelObjects, Class<T> objectType);

	/**
	 * Creates a copy of this <code>Feature Layer</code> with the same
	 * properties:
	 * <p>
	 * <ul>
	 * <li>Identifier</li>
	 * <li>Name</li>
	 * <li>Metadata information</li>
	 * <li>Type</li>
	 * <li>Z-Order</li>
	 * <li>Hierarchy Level</li>
	 * </ul>
	 * </p>
	 * <p>
	 * The associated Network will not be copied and the set of Model Listeners
	 * will be added to the new <code>Feature Layer</code>.
	 * </p>
	 * <p>
	 * <b>NOTE:</b> If the <code>Feature Layer</code> is NFEP based, then the
	 * associated <code>Feature</code>s, <code>Feature Element</code>s, etc.
	 * will not be copied.
	 * </p>
	 * 
	 * @return a new instance of this <code>Feature Layer</code> with the same
	 *         properties, except the associated <code>Network</code> which
	 *         will not be set to the newp copy
	 */
	public abstract NFEFeatureLayer createCopy();
}
