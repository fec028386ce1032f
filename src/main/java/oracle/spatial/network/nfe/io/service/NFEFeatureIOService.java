package oracle.spatial.network.nfe.io.service;

import java.awt.geom.Area;
import java.sql.Connection;
import java.util.Collection;
import java.util.List;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.nfe.beans.NFESearchParams;
import oracle.spatial.network.nfe.io.NFEIOException;
import oracle.spatial.network.nfe.model.feature.NFEFeature;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayer;

/**
 * Provides contract for handling feature layers I/O
 * over the network model data source
 *  
 * The main responsibilities include:
 * 
 * - load model content
 * - save model content(insert/update/delete/invalidate)
 * - import network elements as node/link features
 * - search features within a specified region
 * 
 *
 */
public interface NFEFeatureIOService extends NFEIOService {

	/**
	 * Load all the content regarding the given area and the given feature layers
	 * @param area
	 * @param featureLayerIds the ids of the feature layers selected for loading
	 * @throws NFEIOException
	 */
	public void loadFeatureLayersContent(Area area, Collection<Long> featureLayerIds) throws NFEIOException;
	
	/**
	 * Saves all the pending changes regarding the content of the model,
	 * which is everything apart from the structure of the model(i.e. layers
	 * metadata, rules .etc) 
	 */
	public void saveModelContent() throws NFEIOException;
	
	/**
	 * Applies all the changes of the content using the given connection
	 * @param connection
	 * @throws NFEIOException
	 */
	public void saveModelContent(final Connection connection) throws NFEIOException;
	
	/**
	 * Search features within a specified region
	 * @param searchParams
	 * @return
	 * @throws NFEIOException
	 */
	public List<Long> findFeaturesIds(final NFESearchParams searchParams) throws NFEIOException;
	
	/**
	 * Returns a list of node ids for the linear feature identified by
	 * the given id and feature layer
	 *  
	 * @param linearFeatureLayer
	 * @param linearFeatureId
	 * @return
	 * @throws NFEIOException
	 */
	public List<Long> getRelatedNodeIdsForFeature(NFEFeatureLayer linearFeatureLayer, Long linearFeatureId) throws NFEIOException;
	
	/**
	 * Gets the list of links ids which are versions of the linear feature path.
	 * In case of no re-digitization, the base version, the list will contain a single id.
	 * 
	 * @param linearFeatureLayer
	 * @param linearFeatureId
	 * @return the list of link id
	 * @throws NFEIOException
	 */
	public List<Long> getRelatedLinkIdsForFeature(NFEFeatureLayer linearFeatureLayer, Long linearFeatureId) throws NFEIOException;
	
	/**
	 * Gets list of contained features within the given composite feature
	 * @param compositeNode
	 * @return
	 * @throws NFEIOException
	 */
	public List<NFEFeature> getChildFeatures(final NFEFeature compositeNode) throws NFEIOException;
	
	/**
	 * Gets list of node ids which are connected to the given link
	 */
	public List<Long> getRelatedNodesIdsForLink(Long linkId) throws NFEIOException;
	
	/**
	 * Gets the MBR geometry as JGeometry for nodes which belong to the informed table
	 * @param geomColumnName
	 * @param nodeTableName
	 * @param nodeIds
	 * @param workspaceName
	 * @return
	 * @throws NFEIOException
	 */
	public JGeometry getMBRForNodes(String geomColumnName, String nodeTableName, List<Long> nodeIds, String workspaceName) throws NFEIOException;
	
	/**
	 * Update attributes for a given feature
	 * @param fLayer
	 * @param featureClassId
	 * @param attributeName
	 * @param newAttributeValue 
	 * @param matchAttributeValue
	 * @throws NFEIOException
	 */
	public void updateAttributeForFeatures(NFEFeatureLayer fLayer, Long featureClassId, String attributeName, String newAttributeValue, String matchAttributeValue) throws NFEIOException;
	
	/**
	 * Load feature
	 * @param layerId
	 * @param featureId
	 * @return
	 * @throws NFEIOException
	 */
	public NFEFeature loadFeature(long layerId, long featureId) throws NFEIOException;

	/**
	 * Import network elements as node/link featureType. Both base version and modified version are imported. 
	 * A new feature layer will be created in the model using the given metadata.
	 * 
	 * Note: It will also create a new feature class in which only node & link feature types are supported
	 * and also a catalog will be created.
	 * 
	 * @param srcNetworkName
	 * @param linesFeatureLayerId
	 * @param linesFeatureClassId
	 * @param pointsFeatureLayerId
	 * @param pointsFeatureClassId
	 * @throws NFEIOException
	 */
	public void importNetworkElementsAsFeatures(final String srcNetworkName, 
    		final long linesFeatureLayerId, 
    		final long linesFeatureClassId, 
    		final long pointsFeatureLayerId, 
    		final long pointsFeatureClassId) throws NFEIOException;
	
	/**
	 * Calculates the MBR of all features persisted in the database
	 */
	public JGeometry calculatePersistedNetworkMBR() throws NFEIOException;
	
	/**
	 * Load the node features of the persisted network
	 * 
	 * @param nodeId 
	 */
	public Collection<NFEFeature> loadNodeFeatures(long nodeId) throws NFEIOException;
	
	/**
	 * Load the link features of the persisted network
	 * 
	 * @param linkId
	 */
	public Collection<NFEFeature> loadLinkFeatures(long linkId) throws NFEIOException;
}
