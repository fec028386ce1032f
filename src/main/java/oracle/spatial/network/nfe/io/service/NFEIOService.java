package oracle.spatial.network.nfe.io.service;

import oracle.spatial.network.nfe.io.NFEDataSource;
import oracle.spatial.network.nfe.model.NFEModel;

/**
 * Provides the contract for handling a persistence(general tables in most cases) data store
 *
 */
public interface NFEIOService {
	/**
	 * Sets the model in which this service can act 
	 * @param model
	 */
	public void setModel(NFEModel model);
	
	/**
	 * Gets the model in which this service can act 
	 * @return
	 */
	public NFEModel getModel();
	
    /**
	 * Sets the data source in which this service can act 
	 * @param dataSource
	 */
    public void setDataSource(NFEDataSource dataSource);
	
    /**
	 * Gets the data source in which this service can act 
	 * @return
	 */
	public NFEDataSource getDataSource();
	
	/**
	 * Gets the service provider which created this service
	 * @return
	 */
	public NFEIOServiceProvider getServiceProvider();
}
