package oracle.spatial.network.nfe.vis.maps.model;

import java.awt.geom.Rectangle2D;

import oracle.spatial.network.nfe.vis.maps.layer.AbstractDataSetLayer;

/**
 * Base for a loaded network or topology model tied to one dataset layer. The layer supplies the
 * data source, map window and workspace that the no-argument-style load and the connection helpers
 * depend on.
 */
public abstract class AbstractDataModel{
 
  /**
   * The mode and set-type codes are plain ints compared with ==. They are not final, so
   * reassigning one would change how isInEditMode and later loads read the mode.
   */
  public static int READ_ONLY_SET = 1;
  public static int READ_WRITE_SET = 2;
  
  /**
   * Type names a subclass may put into type. This class never sets type itself, so getType returns
   * null until a subclass assigns it.
   */
  public static String NETWORK_MODEL = "network";
  public static String TOPOLOGY_MODEL = "topology";

  protected String modelName = null;
  protected AbstractDataSetLayer layer = null;
  protected String type = null;
  /**
   * Every model starts read-only, so isInEditMode is false until a subclass changes mode to
   * READ_WRITE_SET.
   */
  protected int mode = READ_ONLY_SET;


  public String getName()
  {
	return modelName;
  }

  public void setName(String name)
  {
	modelName = name;
  }

  public String getType()
  {
	return type;
  }

  public int getMode()
  {
	return mode;
  }

  /**
   * Loads AbstractDataSet data as an AbstractFeature Vector from the
   * specified <code>dataAccessObject</code> for the specified <code>workspaceName</code> and within
   * the specified <code>window</code>. Only features of the specified
   * <code>setType</code> (READ_ONLY or READ_WRITE) are loaded.
   * @param dao Reference to a DataAccessObject for data loading and connection.
   * @param window Window in which to load topology data..
   * @param workspaceName Workspace name from which to load data or null for current.
   * @param setType Type of set to be loaded.
   * @return true for success, false otherwise.
   * @throws Exception - Exception
   * @throws MDSException - Exception for remote data source
   */
  public abstract boolean load(AbstractDataAccessObject dao, Rectangle2D window, String workspaceName, int setType)
  		throws Exception,MDSException;

  /**
   * Loads network data as an AbstractFeature Vector from the
   * specified data source from associated layer and within
   * the specified <code>region</code>. Only features of the specified
   * <code>setType</code> (READ_ONLY or READ_WRITE) are loaded.
   * @param setType Type of set to be loaded.
   * @return true for success, false otherwise.
   * @throws Exception - Exception
   * @throws MDSException - Exception for remote data source
   */
  public boolean load(int setType) throws Exception, MDSException {
	    // The layer is the only route to the data source, window and workspace, so a missing layer
	    // fails at once with a message on stdout plus an exception.
	    if (layer == null) {
	    	System.out.println( "DataSet layer is null." );
			throw new Exception( "DataSet layer is null.");
		}

		AbstractDataSource ds = null;
		ds = layer.getDataSource();
		if (ds == null) {
	    	System.out.println( "Layer data source is null." );
			throw new Exception( "Layer data source is null.");
	    }
		
		// The returned DAO is not null-checked before the load call. A null DAO is passed to the
		// abstract load, and the finally block below skips closing it.
		AbstractDataAccessObject dao = ds.getDataAccessObject();
		boolean loaded = false;
		try {
		    // The window comes from the canvas map region and the workspace name from the layer's
		    // workspace. A null canvas, region or workspace throws a NullPointerException, which
		    // is caught below and rethrown.
		    loaded = load(dao, layer.getCanvas().getMapRegion().getDataWindow(), (layer.getWorkspace()).getName(), setType);
		    
		} catch (MDSException mdse) {
			mdse.printStackTrace();
			throw mdse;
		} catch (Exception e) {
			e.printStackTrace(System.err);
			throw e;
		} finally {
			// The connection is closed after success and after failure alike. A failure on close
			// is only printed, so it never hides the load's own exception or its result.
			if (dao != null) {
				try {
					dao.closeConnection();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Returns the result of the abstract load when it does not throw.
		return loaded;
	  }

  /**
   * Clears data model and all structure in memory.
   */
  public abstract void clearModel();

  /**
   * Checks to see if this data model has been modified.
   * @return true if data model is modified.
   */
  public abstract boolean isModified();
 
/**
   * Saves changes associated with the contents and/or structure of this
   * data model to the specified workspace and data source.
   * @return True if the data model is saved successfully and false otherwise.
   * @throws MDSException - Exception for remote data source
   * @throws Exception error while trying to save data model.
   */
  public abstract boolean save() throws Exception,MDSException;


  public boolean isInEditMode() {
	  if (mode == READ_WRITE_SET) {
		 return true;
	  }
	  
	  return false;
  }
  
  public boolean closeDataAccessConnection() throws Exception {
	  // Unlike load, this does not check layer and throws a NullPointerException if setLayer was
	  // never called. A missing data source is reported with a message and an exception.
	  AbstractDataSource ds = layer.getDataSource();
	  if (ds == null) {
		  System.out.println( "Edit session data source is null." );
		  throw new Exception( "Edit session data source is null.");
	  }
	  AbstractDataAccessObject dao = ds.getDataAccessObject();
	  // With no DAO there is no connection to close, so this counts as success.
	  if (dao == null) {
		  return true;
	  }
	  return dao.closeConnection();
  }
  
  /**
   * Undoes the last change on various levels (entity, edit-session, workspace, and database)
   * depending upon the type of undo.
   * @throws Exception specified for type not supported or general error.
   */
  public abstract void undo() throws Exception;
  
  /**
   * Starts a block of changes such that if a channge cannot be completed or breaks
   * a block of rules all changes made to the edited workspace are reverted.
   */
  public abstract void startChangeBlock();
  
  /**
   * Ends a block of changes causing all changes made to the specified edit
   * workspace to be forgotten. For nestability, changes will only be forgotten
   * the first time this method is called per block entry.
   */
  public abstract void endChangeBlock();
  
  /**
   * Clears all changes made to this model by changing its current onto the model.
   */
  public abstract void clearChanges();
  
  public AbstractDataAccessObject getDataAccess()
  {
	  // Throws a NullPointerException when no layer is set. A layer without a data source gives
	  // null instead of an exception.
	  AbstractDataSource ds = layer.getDataSource();
		if (ds == null)
		  return null;
	  
	  return ds.getDataAccessObject();
  }

  public void setLayer(AbstractDataSetLayer layer)
  {
	  this.layer = layer;
  }

  public AbstractDataSetLayer getLayer()
  {
	  return layer;
  }
  

}
