package oracle.spatial.network.nfe.io.service;

import oracle.spatial.network.nfe.io.NFEDataSource;
import oracle.spatial.network.nfe.model.NFEModel;

/**
 * 
 * Provide a central place to gather all the available 
 * data access services.
 * 
 *
 */
public interface NFEIOServiceProvider {
	/**
	 * Sets the model which the services act against
	 * @param model
	 */
	public void setModel(NFEModel model);
	
	/**
	 * Gets the model which the services act against
	 * @return
	 */
	public NFEModel getModel();
	
    /**
	 * Sets the data source against which the I/O services act
	 * @param dataSource
	 */
    public void setDataSource(NFEDataSource dataSource);
	
    /**
	 * Gets the data source against which the I/O services act
	 * @return
	 */
	public NFEDataSource getDataSource();

    /**
     * Gets the model I/O service
     * @return
     */
    public NFEModelIOService getModelService();
    
    /**
     * Gets the feature I/O service
     * @return
     */
    public NFEFeatureIOService getFeatureService();
    
    /**
     * Gets the workspace I/O service
     * @return
     */
    public NFEWorkspaceIOService getWorkspaceService();
    
    /**
     * Gets the Analysis I/O service
     * @return
     */
    public NFEAnalysisIOService getAnalysisService();
}
