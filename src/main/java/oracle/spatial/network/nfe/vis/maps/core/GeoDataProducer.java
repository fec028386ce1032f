package oracle.spatial.network.nfe.vis.maps.core;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

/**
 * The <code>GeoDataProducer</code> interface defines a source of 
 * spatial data for layers implementing the {@link GeoObjectLayer} 
 * interface.
 */
public interface GeoDataProducer extends DataProducer {

  /**
   * Returns the data provided by this producer that can be used 
   * by a {@link GeoObjectLayer}.
   * @return The data.
   */
  public GeoObject[] getData();

  /**
   * Clears the data provided by this producer.
   */
  public void clear();

  /**
   * Sets the SRID of the geometry data to be retrieved by this producer.
   * @param srid The SRID value.
   */
  public void setTargetSRID(int srid);

  /**
   * Gets the SRID of the geometry data to be retrieved by this producer.
   * @return The SRID value.
   */
  public int getTargetSRID();

  /**
   * Gets the geometry MBR of the data provided by this producer.
   * @return The geometry MBR of the data.
   */
  public Rectangle2D getDataMBR();

  /**
   * Loads the data contained in the given area. The loaded data 
   * will be available by calling the {@link #getData} method.
   * @param area The area of the data to be loaded.
   * @param point_limit The maximum number of point recognized to be loaded.
   */
  public void loadData(Area area, int point_limit);

  /**
   * Loads the data contained in the MBR. The loaded data will 
   * be available by calling the {@link #getData} method.
   * @param mbr The MBR of the data to be loaded.
   * @param point_limit The maximum number of point recognized to be loaded.
   */
  public void loadData(Rectangle2D mbr, int point_limit);

  /**
   * Abort the load currently being processed.
   */
  public void abortLoad();
}
