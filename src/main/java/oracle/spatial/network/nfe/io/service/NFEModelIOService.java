package oracle.spatial.network.nfe.io.service;

import java.util.Collection;
import java.util.Map;

import oracle.spatial.network.nfe.io.NFEIOException;
import oracle.spatial.network.nfe.model.NFEGeometryDescriptor;
import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.feature.NFEAttributeDescriptor;
import oracle.spatial.network.nfe.model.feature.NFECatalog;
import oracle.spatial.network.nfe.model.feature.NFEFeatureClass;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayer;
import oracle.spatial.network.nfe.model.rule.NFEConnectivityRule;

public interface NFEModelIOService extends NFEIOService {
	
	/**
	 * Creates a new model from scratch
	 * @param modelName
	 * @param analysisEnabled
	 * @param bounds
	 * @return
	 * @throws NFEIOException
	 */
	public NFEModel createFromScratchModel(final String modelName, 
			boolean analysisEnabled,
			NFEGeometryDescriptor bounds) throws NFEIOException;

	/**
	 * Creates a new model over an existing network
	 * @param modelName
	 * @param networkName
	 * @return
	 * @throws NFEIOException
	 */
	public NFEModel createOverExistingNetworkModel(final String modelName, 
	        final String networkName) throws NFEIOException;
	
    /**
     * Create a new not persisted instance of a feature layer
     * @param layerName
     * @param featTable
     * @param relationTable
     * @param hierarchyTable
     * @param attributes
     * @param hierarchyLevel
     * @param zOrder
     * @return
     * @throws NFEIOException
     */
    public NFEFeatureLayer createFeatureLayer(final String layerName, String featTable, 
    		final String relationTable, final String hierarchyTable, 
    		final Collection<NFEAttributeDescriptor> attributes,
    		int hierarchyLevel, int zOrder) throws NFEIOException;
	
	/**
	 * Loads a model with structure & connectivity rules information
	 * @param modelName
	 * @return
	 * @throws NFEIOException
	 */
	public NFEModel loadModel(final String modelName) throws NFEIOException;

	/**
	 * Persists the given newly created feature class
	 * @param featureClass
	 * @throws NFEIOException
	 */
    public void persistFeatureClass(final NFEFeatureClass featureClass) throws NFEIOException;
    
    /**
     * Persists the given set of attributes for the given feature layer
     * @param featureLayer
     * @param attributes
     * @throws NFEIOException
     */
    public void persistFeatureLayerAttributes(final NFEFeatureLayer featureLayer,
            final Collection<NFEAttributeDescriptor> attributes) throws NFEIOException;
    
    /**
     * Persists the given catalog
     * @param catalog
     * @throws NFEIOException
     */
    public void persistCatalog(final NFECatalog catalog) throws NFEIOException;
	
	/**
	 * Updates the Z-Order position of the listed feature layers
	 * @param featureLayers
	 * @throws NFEIOException
	 */
	public void updateFeatureLayersZOrder(Collection<NFEFeatureLayer> featureLayers) throws NFEIOException;
	
	/**
	 * Updates the given feature class metadata
	 * @param featureClass
	 * @throws NFEIOException
	 */
	public void updateFeatureClass(final NFEFeatureClass featureClass) throws NFEIOException;
	
    /**
     * Updates the constraint of the given attribute of the given feature class
     * @param featureClassId
     * @param attributeName
     * @param defaultValue
     * @throws NFEIOException
     */
    public void updateAttributeConstraints(final Long featureClassId, final String attributeName,
            final String defaultValue) throws NFEIOException;
    
    /**
     * Updates the given catalog
     * @param catalog
     * @throws NFEIOException
     */
    public void updateCatalog(NFECatalog catalog) throws NFEIOException;
    
	/**
	 * Deletes almost all objects persisted structurally related to the model controlled
	 * by this service instance. 
	 * 
	 * Note: This utility method should be treated with care since its purpose is to remove
	 * all the user objects that a model has. In case of network models like GEOM based, 
	 * PATH based .etc it will delete the user related objects from the schema like geometry 
	 * tables .etc. In case of model over an existing network, no objects will be touched
	 * it will just remove the related meta data.
	 * 
	 * @throws NFEIOException
	 */
	public void deleteModel() throws NFEIOException;
	
	/**
	 * Deletes a feature layer instance
	 * @param featureLayer
	 * @throws NFEIOException
	 */
	public void deleteFeatureLayer(final NFEFeatureLayer featureLayer) throws NFEIOException;
	
	/**
	 * Deletes the given feature class
	 * @param featureClass
	 * @throws NFEIOException
	 */
	public void deleteFeatureClass(final NFEFeatureClass featureClass) throws NFEIOException;

    /**
     * Deletes the given set of attributes for the given feature layer
     * @param featureLayer
     * @param attributes
     * @throws NFEIOException
     */
    public void deleteFeatureLayerAttributes(final NFEFeatureLayer featureLayer,
            final Collection<NFEAttributeDescriptor> attributes) throws NFEIOException;
    
    /**
     * Deletes the catalog with the given id
     * @param catalogId
     * @throws NFEIOException
     */
    public void deleteCatalog(long catalogId) throws NFEIOException;

	/**
	 * Gets a map with the available analysis network models
	 * @return A map with model identificator <id,name>
	 * @throws NFEIOException
	 */
	public Map<Long, String> getModelsIdentificators() throws NFEIOException;
	
	/**
	 * Gets the catalogs
	 * @return the collection of catalogs
	 * @throws NFEIOException
	 */
	public Collection<NFECatalog> getCatalogs() throws NFEIOException;
	
	/**
	 * Gets a map with attributes which are using the given catalog id
	 * @param catalogId
	 * @return A map which associates each feature layer id to attribute names
	 * @throws NFEIOException
	 */
	public Map<Long, Collection<String>> getFeatureLayersAttributesUsingCatalog(long catalogId) throws NFEIOException;
	
	/**
	 * Enable analysis functionality for the network model 
	 * controlled by this service instance
	 * @throws NFEIOException
	 */
	public void enableAnalysisInModel() throws NFEIOException;
	
	/**
	 * Persists the rules metadata
	 * @param createdRules
	 * @param updatedRules
	 * @param removedRules
	 * @throws NFEIOException
	 */
	public void persistRules(final Collection<NFEConnectivityRule> createdRules, 
			final Collection<NFEConnectivityRule> updatedRules, 
			final Collection<NFEConnectivityRule> removedRules) throws NFEIOException;
	
	
	/**
	 * Register a rule handler
	 * @param handlerName
	 * @param ruleType
	 * @return the newly registered rule handler
	 * @throws NFEIOException
	 */
	public long registerRuleHandler(String handlerName, NFEConnectivityRule.ConnectivityRuleType ruleType) throws NFEIOException;	
}
