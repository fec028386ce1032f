package oracle.spatial.network.nfe.io.service;

import java.util.List;

import oracle.spatial.network.nfe.beans.NFEWorkspace;
import oracle.spatial.network.nfe.io.NFEIOException;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayer;
import oracle.spatial.network.nfe.workspace.FeatureAttributeDescriptor;
import oracle.spatial.network.nfe.workspace.NFEConflictsDescriptor;

/**
 * Provides contract for handling workspace operations
 *
 */
public interface NFEWorkspaceIOService extends NFEIOService {
	
	/**
	 * Enable versioning for the specified feature layers
	 * @param layers - feature layers
	 * @throws NFEIOException
	 */
	public void enableVersioningForFeatureLayers(final List<NFEFeatureLayer> layers) throws NFEIOException;
	
	/**
	 * Enable versioning for general tables which are related to a model
	 * @throws NFEIOException
	 */
	public void enableVersioningForGeneralTables() throws NFEIOException;
	
	/**
	 * Enable versioning for both the feature layers and the general tables, meta data ...etc      
	 * @throws NFEIOException
	 */
	public void enableAllVersioning() throws NFEIOException;
	
	/**
	 * Disable versioning for the specified feature layers
	 * @param layers - feature layers
	 * @throws NFEIOException
	 */
	public void disableVersioningForFeatureLayers(final List<NFEFeatureLayer> layers) throws NFEIOException;
	
	/**
	 * Disable versioning for general tables which are related to a model
	 * @throws NFEIOException
	 */
	public void disableVersioningForGeneralTables() throws NFEIOException;
	
	/**
	 * Disable versioning either with children or without.
	 * It applies for both the feature layers and the general tables, meta data ...etc
	 * @throws NFEIOException
	 */
	public void disableAllVersioning() throws NFEIOException;
	
	/**
	 * Merge a specified workspace into the target one
	 * @param sourceWorkspace - source workspace
	 * @param targetWorkspace - target workspace
	 * @throws NFEIOException
	 */
	public void mergeWorkspace(String sourceWorkspace, String targetWorkspace, boolean updateGeometry) throws NFEIOException;
	
	/**
	 * Resolves the conflicts for a merge operation.
	 * 
	 * @param mergeAttrs the collection of feature attribute descriptors
	 * @throws NFEIOException
	 */
	public void resolveConflicts(List<FeatureAttributeDescriptor> mergeAttrs, String parentWorkspace, String childWorkspace, String attributeFullName) throws NFEIOException;
	
	/**
	 * Gets the parent workspace of a specified workspace
	 * @param workspace - workspace 
	 * @return parent workspace
	 * @throws NFEIOException
	 */
	public String getParentWorkspace(String workspace) throws NFEIOException;
	
	
	/**
	 * Gets the conflicts of a merge operation between a specified workspace and target one
	 * 
	 * @param workspace
	 * @param targetWorkspace
	 * @return the conflicts descriptor
	 * @throws NFEIOException
	 */
	public NFEConflictsDescriptor getWorkspaceConflicts(String workspace, String targetWorkspace) throws NFEIOException;
	
	
	/**
	 * Gets all workspaces for a given Model
	 * 
	 * @param modelId
	 * @return all workspace for a Model
	 * @throws NFEIOException
	 */
	public List<NFEWorkspace> getModelWorkspaces(long modelId) throws NFEIOException;		
	
	
	/**
	 * Updates the activation state of workspace support
	 * @param activate specify if workspace support should be activated or deactivated
	 * @throws NFEIOException
	 */
	public void updateVersioning(boolean activate) throws NFEIOException;
	
	
	/**
	 * Saves a new workspace under a given parent workspace
	 * @param parentWorkspaceName parent of the workspace to create
	 * @param childWorkspace
	 * @throws NFEIOException
	 */
	public void saveWorkspace(String parentWorkspaceName, NFEWorkspace childWorkspace) throws NFEIOException;
	
	
	/**
	 * Removes an existing workspace
	 * @param workspaceName
	 * @throws NFEIOException
	 */
	public void removeWorkspace(String workspaceName) throws NFEIOException;
	
	
	/**
	 * Updates an existing workspace instance
	 * @param modifiedWorkspace
	 * @throws NFEIOException
	 */
	public void updateWorkspace(NFEWorkspace modifiedWorkspace) throws NFEIOException;
			
}
