/*
 * Abstract base for a named data source whose subclasses set it up from Properties through init
 * and supply the AbstractDataAccessObject that data sets load and save through.
 */
package oracle.spatial.network.nfe.vis.maps.model;

import java.util.Properties;

public abstract class AbstractDataSource
{
  protected String name = null;
  protected Properties connProperties = null;

  public AbstractDataSource()
  {
  }

  public String getName()
  {
    return name;
  }

  public abstract boolean init(Properties props);

  public abstract AbstractDataAccessObject getDataAccessObject();

  public Properties getConnectionProperties()
  {
    return connProperties;
  }
}
