package oracle.spatial.network.nfe.io.jdbc.service;

import java.util.Hashtable;
import java.util.Map;

import oracle.spatial.network.nfe.io.NFEDataSource;
import oracle.spatial.network.nfe.io.service.NFEAnalysisIOService;
import oracle.spatial.network.nfe.io.service.NFEFeatureIOService;
import oracle.spatial.network.nfe.io.service.NFEIOService;
import oracle.spatial.network.nfe.io.service.NFEIOServiceProvider;
import oracle.spatial.network.nfe.io.service.NFEModelIOService;
import oracle.spatial.network.nfe.io.service.NFEWorkspaceIOService;
import oracle.spatial.network.nfe.model.NFEModel;

/**
 * Network Data Model I/O service provider implementation that provides
 * access to I/O services implemented through JDBC. This implementation allows
 * the caller to obtain implementations based on JDBC for the various model-
 * related I/O operations.
 *
 * Instances of the provider and the services offered through it are initialized
 * with a reference to the model instance and the data source providing
 * access to the persistent storage.
 */
public class JDBCIOServiceProvider implements NFEIOServiceProvider
{
  /** The data source instance. */
  private NFEDataSource dataSource = null;
  /** The model instance. */
  private NFEModel model = null;
  /**
   * The registry of services provided by this provider instance, keyed by
   * the specific service interface name.
   */
  private Map<String, NFEIOService> serviceMap = null;

  /**
   * Builds a new I/O service provider.
   */
  public JDBCIOServiceProvider()
  {
    // Hashtable rejects null keys and values, which matches the argument checks in registerService
    // and getService.
    this.serviceMap = new Hashtable<String, NFEIOService>();
  }

  /* (non-Javadoc)
   * @see oracle.spatial.network.nfe.io.service.NFEIOServiceProvider#setModel(oracle.spatial.network.nfe.model.NFEModel)
   */
  @Override
  public void setModel(NFEModel model)
  {
    if (model == null)
    {
      throw new IllegalArgumentException("null model");
    }

    // The field is assigned before the loop, so any service registered afterwards also picks up
    // this model through setupService.
    this.model = model;
    //ensure all services own the specific model instance.
    for (NFEIOService service : serviceMap.values())
    {
      service.setModel(model);
    }
  }

  /* (non-Javadoc)
   * @see oracle.spatial.network.nfe.io.service.NFEIOServiceProvider#getModel()
   */
  @Override
  public NFEModel getModel()
  {
    return this.model;
  }

  /* (non-Javadoc)
   * @see oracle.spatial.network.nfe.io.service.NFEIOServiceProvider#setDataSource(oracle.spatial.network.nfe.io.NFEDataSource)
   */
  @Override
  public void setDataSource(NFEDataSource dataSource)
  {
    if (dataSource == null)
    {
      throw new IllegalArgumentException("null data source");
    }

    // Same ordering as setModel: the field is stored first, then pushed to every service already
    // registered.
    this.dataSource = dataSource;

    //ensure all services own the specific data source instance.
    for (NFEIOService service : serviceMap.values())
    {
      service.setDataSource(dataSource);
    }
  }

  /* (non-Javadoc)
   * @see oracle.spatial.network.nfe.io.service.NFEIOServiceProvider#getDataSource()
   */
  @Override
  public NFEDataSource getDataSource()
  {
    return this.dataSource;
  }

  /* (non-Javadoc)
   * @see oracle.spatial.network.nfe.io.service.NFEIOServiceProvider#getModelService()
   */
  @Override
  public NFEModelIOService getModelService()
  {
    String name = NFEModelIOService.class.getName();
    // Lazily created and cached: the first call builds the JDBC service and registers it under the
    // interface name, and later calls return that same instance. The cast holds because only this
    // method registers under this key.
    NFEModelIOService service = (NFEModelIOService)this.getService(name);
    if (service == null)
    {
      // The service receives the provider itself, and it gets the model and data source through
      // setupService during registration rather than from its constructor.
      service = new JDBCModelIOService(this);
      this.registerService(name, service);
    }

    return service;
  }

  /* (non-Javadoc)
   * @see oracle.spatial.network.nfe.io.service.NFEIOServiceProvider#getFeatureService()
   */
  @Override
  public NFEFeatureIOService getFeatureService()
  {
    String name = NFEFeatureIOService.class.getName();
    NFEFeatureIOService service = (NFEFeatureIOService)this.getService(name);
    if (service == null)
    {
      service = new JDBCFeatureIOService(this);
      this.registerService(name, service);
    }

    return service;
  }

  /* (non-Javadoc)
   * @see oracle.spatial.network.nfe.io.service.NFEIOServiceProvider#getWorkspaceService()
   */
  @Override
  public NFEWorkspaceIOService getWorkspaceService()
  {
    String name = NFEWorkspaceIOService.class.getName();
    NFEWorkspaceIOService service = (NFEWorkspaceIOService)this.getService(name);
    if (service == null)
    {
      service = new JDBCWorkspaceIOService(this);
      this.registerService(name, service);
    }

    return service;
  }

  /* (non-Javadoc)
   * @see oracle.spatial.network.nfe.io.service.NFEIOServiceProvider#getAnalysisService()
   */
  @Override
  public NFEAnalysisIOService getAnalysisService()
  {
    String name = NFEAnalysisIOService.class.getName();
    NFEAnalysisIOService service = (NFEAnalysisIOService)this.getService(name);
    if (service == null)
    {
      service = new JDBCAnalysisIOService(this);
      this.registerService(name, service);
    }

    return service;
  }

  /**
   * Registers a service by specifying the specific service interface name and
   * the service instance.
   * @param name service interface name.
   * @param service service instance.
   */
  private void registerService(String name, NFEIOService service)
  {
    if (name == null)
    {
      throw new IllegalArgumentException("null service name");
    }
    if (service == null)
    {
      throw new IllegalArgumentException("null service");
    }

    // The map entry must exist before the service is set up; a later setModel or setDataSource
    // only reaches services already in the map, so each registered service ends up holding the
    // provider's current model and data source.
    this.serviceMap.put(name, service);
    this.setupService(service);
  }

  /**
   * Returns the registered service by specific service interface name.
   * @param name service interface name.
   * @return registered service, or null if none is registered.
   */
  private NFEIOService getService(String name)
  {
    if (name == null)
    {
      throw new IllegalArgumentException("null service name");
    }

    // Returns null when the interface has not been requested yet; callers use that null to trigger
    // creation.
    return this.serviceMap.get(name);
  }

  /**
   * Ensures a service implementation has the most recent model and data source instances.
   * @param service the service implementation.
   */
  private void setupService(NFEIOService service)
  {
    // Either value may still be null when a service is created before setModel or setDataSource
    // has been called; the null checks skip pushing it, and the service then receives it when the
    // matching setter runs and walks the registry.
    if (this.model != null)
    {
      service.setModel(this.model);
    }
    if (this.dataSource != null)
    {
      service.setDataSource(this.dataSource);
    }
  }
}
