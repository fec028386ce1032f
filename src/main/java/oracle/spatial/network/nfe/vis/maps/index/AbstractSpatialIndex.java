/*
 * Defines the spatial index used by AbstractIndexedDataSet. create builds an index from
 * Properties, either empty or loaded with entries. addEntry and removeEntry change it one
 * GeoObject at a time, and searchEntries returns the objects found in a rectangle.
 */
package oracle.spatial.network.nfe.vis.maps.index;

import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Properties;

import oracle.spatial.network.nfe.vis.maps.core.GeoObject;

public abstract class AbstractSpatialIndex
{
  protected Properties properties = null;

  public Properties getProperties() {
    return properties;
  }
  
  abstract public boolean create( Properties params );

  abstract public boolean create( Properties params, List<GeoObject> entries );

  abstract public boolean addEntry( GeoObject feature ) throws Exception;

  abstract public boolean removeEntry( GeoObject feature ) throws Exception;

  // get entities within the mbr
  abstract public List<GeoObject> searchEntries( Rectangle2D mbr );

}
