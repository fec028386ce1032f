package oracle.spatial.network.nfe.vis.maps.producer;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

import oracle.spatial.network.nfe.vis.maps.core.GeoDataProducer;
import oracle.spatial.network.nfe.vis.maps.core.GeoObject;
import oracle.spatial.network.nfe.vis.maps.core.Layer;
import oracle.spatial.network.nfe.vis.maps.geoobject.AbstractFeature;
import oracle.spatial.network.nfe.vis.maps.geoobject.WorkSpace;
import oracle.spatial.network.nfe.vis.maps.layer.AbstractDataSetLayer;
import oracle.spatial.network.nfe.vis.maps.model.AbstractDataAccessObject;
import oracle.spatial.network.nfe.vis.maps.model.MDSException;
import oracle.spatial.network.nfe.vis.maps.resources.msgs.MessagesBundle;

/**
 * This class provides basic functionalities for data producers. It helps to
 * avoid code duplication by handling the fetching process for the majority of
 * data producers used. The main missing functionality is the abstract method
 * buildQuery(...) that derived classes must implement.
 */
public abstract class AbstractDataSetProducer
  implements GeoDataProducer
{
  // logger
  private static final Logger log =
    Logger.getLogger(AbstractDataSetProducer.class.getName());
  
  /**
   * Not used by any code in this class.
   */
  protected BufferedImage img = null;
  protected Area loadedArea = new Area();
  protected Area loadingArea = new Area();
  protected AbstractDataSetLayer layer = null;
  /**
   * Shared hand-off queue: the DAO appends features here and the worker callback removes the head
   * one at a time, so each callback call must follow exactly one append.
   */
  protected final Vector<AbstractFeature> readyFeatures =
    new Vector<AbstractFeature>(1);

  /**
   * Constructor.
   * @param layer Associated layer.
   */
  protected AbstractDataSetProducer(AbstractDataSetLayer layer)
  {
    this.layer = layer;
  }

  /**
   * Gets the associated layer.
   * @return The layer or null if none.
   */
  public Layer getLayer()
  {
    return layer;
  }

  /**
   * Sets the associated layer.
   * @param layer Associated layer.
   */
  public void setLayer(Layer layer)
  {
    this.layer = (AbstractDataSetLayer) layer;
  }

  /**
   * Gets current loaded data. Not supported here.
   * @return Always null
   */
  public GeoObject[] getData()
  {
    return null;
  }

  /**
   * Does nothing in this implementation.
   */
  public void clear()
  {
  }

  /**
   * Does nothing in this implementation.
   */
  public void abortLoad()
  {
  }

  /**
   * Does nothing in this implementation; the target SRID is taken
   * from the canvas.
   * @param srid SRS ID
   */
  public void setTargetSRID(int srid)
  {
  }

  /**
   * Gets the target SRID for this data set.
   * @return SRS ID
   */
  public int getTargetSRID()
  {
    // Follows the canvas data window, so the value changes whenever the map region's SRID does;
    // setTargetSRID has no effect on it.
    return layer.getCanvas().getMapRegion().getDataWindowSrid();
  }

  /**
   * Gets the MBR of the set. Not supported here.
   * @return Always null
   */
  public Rectangle2D getDataMBR()
  {
    return null;
  }

  /**
   * Starts loading the data for a given area. When loading finished
   * the associated layer {@code DataSetLayer.onDataReady(AbstractDataSetProducer, ArrayList)} method will be called. 
   * @param rect Area to be loaded.
   * @param srid SRS ID
   */
  public void loadData(Rectangle2D rect, int srid)
  {
    loadData(new Area(rect), srid);
  }
  
  
  /**
   * Starts loading the data for a given area. When loading finished
   * the associated layer {@code DataSetLayer.onDataReady(AbstractDataSetProducer, ArrayList)} method will be called. 
   * If the area has already been part of a previous
   * {@link #loadData(java.awt.geom.Rectangle2D, int)} operation or is currently being loaded, it will be ignored.
   *
   *
   * @param area Area to be loaded.
   * @param srid SRS ID
   */
  public synchronized void loadData(Area area, int srid)
  {
    // Throws NullPointerException if no layer has been set. A null DAO silently skips the load and
    // marks nothing as loading.
    AbstractDataAccessObject dao = layer.getDataSource().getDataAccessObject();

    if (dao==null)
      return;
    
    // filter out the area that we are already handling
    Area area_ = new Area(area);
    // Only the part not yet loaded or in flight is queried. For example, if 0..10 is loaded and
    // 0..20 is requested, only 10..20 is fetched.
    area_.subtract(loadedArea);
    area_.subtract(loadingArea);
    
    if (area_.isEmpty())  // Nothing to do
      return;

    // add area to loading
    loadingArea.add(area_);
    
    // Start the process in background
    SwingWorker<Void, AbstractFeature> worker = new DataGetterWorker(area_, srid, dao);

    // Attache the canvas to the notifications on progress change
    worker.addPropertyChangeListener(layer.getCanvas());

    // Start
    worker.execute();
  }

  /**
   * Gets loaded areas.
   * @return Area
   */
  public synchronized Area getLoadedArea()
  {
    // Returns the live object rather than a copy, so callers see later changes and any edit they
    // make alters which areas are skipped.
    return loadedArea;
  }
  
  
  /**
   * Gets loading areas.
   * @return Area
   */
  public synchronized Area getLoadingArea()
  {
    return loadingArea;
  }

  
  /**
   * Build the SQL for statement to be used in the data loading process.
   * @param area Query area (XY coordinates)
   * @param srid SRID for the coordinates of {@code area}
   * @return SQL string.
   */
  protected abstract String buildQuery(Area area, int srid);
  
  /**
   * Gets the spatial type of the data set.
   * @return Spatial type of the data set..
   */
  protected abstract String getSpatialType();
  
  /**
   * Performs the data loading process using the given DAO.
   * @param callback Instance of {@code Callable} used to notify the
   * method caller of the progress.
   * @param changeSupport Instance of {@code PropertyChangeSupport} used to
   * inform property changes (in tis case progress) to registered clients
   * @param area Area to be loaded
   * @param srid SRID for the coordinates of {@code area}
   * @param dao Data access object used to load the data
   * @throws Exception Any exception during the process.
   * @throws MDSException MDSException
   */
  protected void doLoad(Callable callback, PropertyChangeSupport changeSupport,
                        Area area, int srid, AbstractDataAccessObject dao)
    throws Exception, MDSException
  {
    WorkSpace ws = layer.getWorkspace();
    String spatialType = getSpatialType();
    // Built before the connection is opened, so a subclass failure here never leaves a connection
    // open.
    String query = buildQuery(area, srid);
    // Both property keys must match the ones the layer stores; a missing key passes whatever
    // getProperty returns for it straight to the DAO.
    String baseTable = layer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.baseTable");
    String spatialColumn = layer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.spatialColumn");
    
    log.info(layer.getName()+"("+layer.getClass().getSimpleName()+
             "): Data loading: started\n\tQuery:"+query);
    long start = System.currentTimeMillis();
    
    // open connection
    dao.openConnection();
    
    // run select
    dao.loadDataInto(this.readyFeatures, callback, changeSupport, null,
                     ws, spatialType, query, baseTable, spatialColumn, 0, false);
    
    long finish = System.currentTimeMillis();
    log.info(layer.getName()+"("+layer.getClass().getSimpleName()+
             "): Data loading: finished after "+(finish-start)+" ms.");
  }

  
  
  /**
   * Worker used to fire the GeoObject loading process in the background and to
   * update the UI with the process state.
   */
  private class DataGetterWorker extends SwingWorker<Void, AbstractFeature>
  {
    private Area queryArea = null;
    private int srid = 0;
    private AbstractDataAccessObject dao = null;
    
    public DataGetterWorker(Area queryArea, int srid, AbstractDataAccessObject dao)
    {
      super();
      this.queryArea = queryArea;
      this.srid = srid;
      this.dao = dao;
    }

    
    /**
     * Process the data inside a background thread. Normally this should call
     * DAO.loadDataInto() to retrieve the data from Oracle and then every
     * new object is returned invoking the {@link #publish(Object[])} method.
     * The {@code Callback} instance passed to {@code doLoad(...)} is responsible
     * for calling the publish method.
     * @return null
     */
    @Override
    protected Void doInBackground()
    {
      // Callback that publishes the next ready feature each time it is called
      Callable<Object> callback = new Callable<Object>()
      {
        public Object call()
        {
          // Removes the oldest ready feature. If the DAO calls back without having added one,
          // remove(0) throws ArrayIndexOutOfBoundsException.
          publish(new AbstractFeature[]{readyFeatures.remove(0)});
          return null;
        }
      };
      
      Throwable error = null;
      try
      {
        doLoad(callback, getPropertyChangeSupport(), queryArea, srid, dao);
      }
      catch (MDSException e)
      {
        error = e;
      }
      catch (Exception e)
      {
        error = e;
      }
      finally
      {
        // The connection is closed whether the load succeeded or failed. A failure while closing
        // is only printed and does not change the outcome.
        if (dao!=null)
          try
          {
            dao.closeConnection();
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
      }
      
      // The idea here is to remove the area from the loading and add it to the loaded
      // unless an error occurs, in this case it must be possible to try again
      // the same query later on. To prevent GUI blocking it is needed to use a lock
      // and a very lean synchronized change.
      synchronized (AbstractDataSetProducer.this)
      {
        // Runs after closing, so a region is never reported as loaded while its connection is
        // still open.
        loadingArea.subtract(queryArea);
        // A failed region is left out of both areas, so a later loadData call for it starts a new
        // query.
        if (error==null) loadedArea.add(queryArea);
      }

      // The error that arises here must be handled by the using layer
      if (error!=null)
      {
        // First update the UI graphics. This will have the effect of updating
        // the progress graphics to display the error just occurred.
        setProgress(0);
        getPropertyChangeSupport().firePropertyChange("progressString", null,
                                                      MessagesBundle.getFormattedMessage("Progressbar_error", error.getMessage()));
        // Call the layer handler to let it to know about the exception
        layer.onDataException(AbstractDataSetProducer.this, error);
      
        // Let the user see the error on screen for a while
        try
        {
          // Blocks this worker thread for 8 seconds only, not the event thread. The SwingWorker is
          // not finished until the sleep ends.
          Thread.sleep(8000);
        }
        catch (InterruptedException e){/* Keep quiet */}
      }
      
      return null;
    }

    /**
     * Informs about those objects that are ready.
     * @param objects List of new {@code AbstractFeature}s
     */
    @Override
    protected void process(List<AbstractFeature> objects)
    {
      // Called on the event thread with features batched by publish; the list is copied because
      // SwingWorker owns the one passed in.
      layer.onDataReady(AbstractDataSetProducer.this, new ArrayList<>(objects));
    }
    
  }
}
