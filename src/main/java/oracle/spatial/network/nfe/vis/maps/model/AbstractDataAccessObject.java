package oracle.spatial.network.nfe.vis.maps.model;

import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeSupport;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;

import oracle.mapviewer.share.AnnotationTextMetadata;
import oracle.mapviewer.share.FeatureConflictDescriptor;
import oracle.mapviewer.share.MVThemeMetadata;
import oracle.mapviewer.share.MVTileLayerMetadata;
import oracle.mapviewer.share.NetworkMetadata;
import oracle.mapviewer.share.Sequence;
import oracle.mapviewer.share.SpatialColumnExtent;
import oracle.mapviewer.share.SpatialTableMetadata;
import oracle.mapviewer.share.TopologyMetadata;
import oracle.mapviewer.share.TopologyPrimitives;
import oracle.mapviewer.share.TopologyRelation;
import oracle.sdovis.SRS;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.nfe.vis.maps.geoobject.AbstractFeature;
import oracle.spatial.network.nfe.vis.maps.geoobject.WorkSpace;
import oracle.spatial.network.nfe.vis.maps.util.TableAttributesMetadata;

/**
 * Base for back-end data access: holds the source it was built for and a Properties set that
 * loaders fill with name/value pairs. Every query, edit, versioning and geometry operation is
 * abstract and supplied by a subclass for one kind of back end.
 */
public abstract class AbstractDataAccessObject {
  /**
   * Set once by the constructor and never reassigned here, so it can be null only if the subclass
   * passed null.
   */
  protected  AbstractDataSource dataSource = null;
  /**
   * Created per instance and never replaced, so clearProperties and setProperty always act on the
   * same object that getProperty reads.
   */
  protected  Properties props = new Properties();

  /**
   * Subclasses must call this with the source they serve, because getDataSource only ever returns
   * what was passed in here.
   */
  protected AbstractDataAccessObject(AbstractDataSource source) {
      dataSource = source;
  }
  
  public AbstractDataSource getDataSource() {
      return dataSource;
  }
  
  /**
   * Clears the properties member for a data load utility class.
   */
  public void clearProperties() {
      // Drops every entry at once. Afterwards getProperty returns null for every name until
      // setProperty is called again.
      props.clear();
  }
  
  /**
   * Sets a required property on the loadable property holder, <code>props</code>.
   * @param propertyName Property name string.
   * @param propertyValue Property value string.
   * @precondition Neither of the specified property strings should be null.
   */
  public void setProperty(String propertyName, String propertyValue) {
      // PROCESS INVALID INPUT
      if (propertyName == null || propertyValue == null) {
          // A null name or value is ignored with no error, because Properties rejects null keys
          // and values. The earlier value, if any, stays in place.
          return;
      }
      
      // ASSIGN PROPERTY VALUE TO A NAME KEY
      props.setProperty(propertyName, propertyValue);
  }
  
  /**
   * Gets a property with the specified <code>propertyName</code> from the properties
   * <code>props</code>.
   * @param propertyName Property name.
   * @return Associated property value.
   * @precondition The specified <code>propertyName</code> must not be null.
   * @postcondition If propertyName is invalid or vague implementation associated with
   * specified propertyName is not found null value will be returned.
   */
  public String getProperty(String propertyName) {
      // PROCESS NULL INPUT
      if (propertyName == null) {
          // Returning null here matches what a missing key returns below, so callers cannot tell a
          // null name from an unset property.
          return null;
      }      
      
      // USE PROPERTY NAME KEY TO GET PROPERTY VALUE
      return (String)props.get(propertyName);
  }
  
    
  /**
   * Opens connection to data source back end.
   * @return true if connection opened successfully and false otherwise.
   * @throws Exception unable to open/connect.
   */  
  public abstract boolean openConnection() throws Exception;
  
  /**
   * Closes current connection to data source back end.
   * @return true if connection closed successfully and false otherwise.
   * @throws Exception unable to close.
   */  
  public abstract boolean closeConnection() throws Exception;
  
  /**
   * Gets the next value for the specified sequence.
   * @param sequenceName Sequence name.
   * @return Next sequence value or negative value on error.
   * @throws Exception unable to get sequence value.
   */  
  public abstract long getSequenceNextValue(String sequenceName) throws Exception,MDSException;
  
  /**
   * Gets the last retrieved sequence value.
   * @param sequenceName Sequence name.
   * @return Last retrieved sequence value or negative value on error.
   * @throws Exception unable to get sequence value.
   */  
  public abstract long getSequenceCurrentValue(String sequenceName) throws Exception,MDSException;
    
  /**
   * Checks to see if the specified sequence object exists at the back end data source.
   * @param sequenceName Sequence name.
   * @return true if sequence exists and false otherwise.
   * @throws Exception unable to check.
   */
  public abstract boolean sequenceExists(String sequenceName) throws Exception,MDSException;
  
  /**
   * Creates a new sequence with the specified startValue.
   * @param sequenceName Sequence name.
   * @param startValue Value to start where sequence follows or <code>-1</code> to use
   * default start.
   * @return true if the sequence is created successfully and false otherwise.
   * @throws Exception error creating sequence.
   */  
  public abstract boolean createSequence(String sequenceName, long startValue) throws Exception,MDSException;
  
  /**
   * Gets a list of project sequences from the back end data source.
   * @return Vector of project sequence objects or null if none found.
   * @throws Exception unable to get sequences.
   */  
  public abstract Vector<Sequence> getSequences() throws Exception,MDSException;
  
  
  /**
   * Loads AbstractFeature objects from the specified table within the bounds of the
   * specified <code>window</code> and based on the specified <code>keyColumn</code>
   * and <code>whereClause</code>. This method populates a Vector of AbstractFeatures,
   * returns the number of loaded features, and updates the specified progress task
   * dialog to reflect loading status. The <code>maxRows</code> parameter ensures that
   * no more than the specified maximum number of features will be retrived. The method
   * also provides the option of attaching AbstractGeometryAttribute objects to the
   * AbstractFeatureAttribute list of each loaded feature. If this option is enabled
   * the AdvancedDataTileLayer class method loadFeatureDirectly will have to be
   * called on each feature to load its geometry.
   * @param features Vector of AbstractFeatures to store result set.
   * @param task ProgressTaskDialog to update with loading status.
   * @param pcs Property change support of the source object requesting the loading.
   * @param window Spatial window to bound results features or null to ignore.
   * @param workspace Name of workspace from which to retrieve data.
   * @param geometry Name of geometry column from which to load geometries.
   * @param key Primary key column of table from which to load features.
   * @param attributeTables Names of tables whose attributes are to be loaded.
   * @param where Optional SQL where clause to filter result features.
   * @param maxFeatures Maximum number for features to be returned.
   * @param includeGeometry If true, geometries are to be attached as attributes.
   * @return Number of returned features.
   * @throws Exception general exception.
   * @throws MDSException - Exception for remote data source
   */
  public abstract int loadDataInto(Vector<AbstractFeature> features, Callable task, PropertyChangeSupport pcs, Rectangle2D window
      , WorkSpace workspace, String geometry, String key, String attributeTables
      , String where, long maxFeatures, boolean includeGeometry) throws Exception,MDSException;
    
  
    /**
   * Loads AbstractFeature objects from the specified table within the bounds of the
   * specified <code>window</code> and based on the specified <code>keyColumn</code>
   * and <code>whereClause</code>. This method populates a Vector of AbstractFeatures,
   * returns the number of loaded features, and updates the specified progress task
   * dialog to reflect loading status. The <code>maxRows</code> parameter ensures that
   * no more than the specified maximum number of features will be retrieved. The method
   * also provides the option of attaching AbstractGeometryAttribute objects to the
   * AbstractFeatureAttribute list of each loaded feature. If this option is enabled
   * the AdvancedDataTileLayer class method loadFeatureDirectly will have to be
   * called on each feature to load its geometry.
   * @param window Spatial window to bound results features or null to ignore.
   * @param workspace Name of workspace from which to retrieve data.
   * @param geometry Name of geometry column from which to load geometries.
   * @param key Primary key column of table from which to load features.
   * @param attributeTables Names of tables whose attributes are to be loaded.
   * @param where Optional SQL where clause to filter result features.
   * @param maxFeatures Maximum number for features to be returned.
   * @param includeGeometry If true, geometries are to be attached as attributes.
   * @return Vector of loaded features.
   * @throws Exception general exception.
   * @throws MDSException - Exception for remote data source
   */
  public abstract Vector<AbstractFeature> loadData(Rectangle2D window
      , WorkSpace workspace, String geometry, String key, String attributeTables
      , String where, long maxFeatures, boolean includeGeometry) throws Exception,MDSException;
    
  
  /**
   * Loads a Vector of features from the specified tables at the back end
   * using the specified optional <code>where</code> clause to restrict the
   * resulting set. The number of records retrieved will not exceed the
   * specified <code>limit</code>.
   * @param table Tables from which to get features.
   * @param geomCol Column that holds actual geometries.
   * @param keyCol Column that holds key identifier.
   * @param where Optional where clause to filter data.
   * @param workspace Workspace from which to load features.
   * @param limit Maximum number of records to be retrieved.
   * @return Vector of loaded feature object.
   * @throws Exception general exception.
   */
  public abstract Vector<AbstractFeature> loadFeatures(String[] table, String geomCol, String keyCol
      , String where, WorkSpace workspace, int limit) throws Exception;
    
  /**
   * Loads Network metadata for the specified network.
   * @param networkName Network name.
   * @return NetworkMetadata or null in case of error.
   * @throws Exception unable to load.
   */
  public abstract NetworkMetadata loadNetworkMetadata(String networkName) 
    throws Exception,MDSException;

  /**
   * Loads the Topology metadata for the specified topology, owner and table name.
   * @param topologyName Topology name.
   * @param owner Topology owner.
   * @param table Feature table associated with the topology.
   * @return TopologyMetadata object.
   * @throws Exception unable to load.
   */  
  public abstract TopologyMetadata loadTopologyMetadata(String topologyName, String owner, String table) 
      throws Exception,MDSException;
  
  /**
   * Loads metadata for each topology layer in the specified Topology.
   * @param topologyName Topology name.
   * @return TopologyMetadata array.
   * @throws Exception unable to load.
   */  
  public abstract TopologyMetadata[] loadTopologyLayersMetadata(String topologyName)
      throws Exception,MDSException;
  
  /**
   * Loads topology geometric primitives within the specified bounds from the back end source.
   * @param topologyName Topology name.
   * @param bounds Bounds to load geometries within or null for entire topology.
   * @param workspace Workspace from which to load.
   * @return TopologyPrimitives of loaded geometries.
   * @throws Exception unable to load topology primitives.
   */ 
  public abstract TopologyPrimitives loadTopologyPrimitives(String topologyName, Rectangle2D bounds,
        WorkSpace workspace) throws Exception,MDSException;
  
  /**
   * Loads topology geometric primitives with the specified IDs from the back end source.
   * @param topologyName Topology name.
   * @param node Node IDs to load or null for all.
   * @param edge Edge IDs to load or null for all.
   * @param face Face IDs to load or null for all.
   * @param workspace Workspace from which to load.
   * @return TopologyPrimitives of loaded geometries.
   * @throws Exception unable to load topology primitives.
   */       
  public abstract TopologyPrimitives loadTopologyPrimitives(String topologyName, int[] node, int[] edge, int[] face,
        WorkSpace workspace) throws Exception,MDSException;
   
  /**
   * Loads AbstractFeatures Loads topology geometric primitives within the specified bounds from the back end source.
   * @param topologyName Topology name.
   * @param table Feature table to load or null for all.
   * @param keyColumn Primary key column name or null if ignoring.
   * @param bounds Bounds to load geometries within or null for entire topology.
   * @param workspace Workspace from which to load.
   * @return Vector of loaded features.
   * @throws Exception unable to load topology features.
   */
  public abstract Vector<AbstractFeature> loadTopologyFeatures(String topologyName, String table, String keyColumn, Rectangle2D bounds,
	        WorkSpace workspace) throws Exception,MDSException;

  /**
   * Returns an array of feature tables associated with the specified topology.
   * @return Array of feature table names.
   * @throws Exception unable to get feature tables.
   */  
  public abstract String[] getTopologyFeatureTables(String topologyName) throws Exception,MDSException; 

  /**
   * Returns an array of topologies associated with the feature table specified by
   * <code>tableName</code> and <code>owner</code>.
   * @param tableName Feature table name.
   * @param owner Feature table owner or null for default.
   * @return Array of topologies associated with specified feature table.
   * @throws Exception unable to get topologies.
   */  
  public abstract String[] getFeatureTableTopologies(String tableName, String owner) throws Exception,MDSException;
  
  /**
   * Returns an array of topology relations describing related primitives or
   * null if none found.
   * @param topologyName Name of topology containing the relations.
   * @param primitiveType Type of primitive for which to get relations.
   * @param primitiveId ID of primitive for which to get relations.
   * @param workspace Workspace from which to get relations.
   * @return Array of topology relations.
   * @throws Exception unable to get relations.
   */  
  public abstract TopologyRelation[] getRelationsForTopologyPrimitive(String topologyName, int primitiveType,
      int primitiveId, WorkSpace workspace) throws Exception,MDSException;
  
  /**
   * Returns an array of topology relations describing related primitives or
   * null if none found.
   * @param topologyName Name of topology containing the relations.
   * @param layerId Layer ID of child feature for which to get relations.
   * @param childId ID of child feature for which to get relations.
   * @param workspace Workspace from which to get relations.
   * @return Array of topology relations.
   * @throws Exception unable to get relations.
   */  
  public abstract TopologyRelation[] getRelationsForTopologyChildFeature(String topologyName,int layerId,
      int childId, WorkSpace workspace) throws Exception,MDSException;

  /**
   * Returns an array of topology names in the back end data source.
   * @return Array of topology names.
   * @throws Exception unable to get topology names.
   */  
  public abstract String[] getTopologyNames() throws Exception,MDSException;
  
  /**
   * Loads metadata for the specified owner-table-column combination that describes
   * text annotations. The <code>column</code> can be null if it has not yet been
   * savedat the back end source.
   * @param table Table name.
   * @param column Column name or null.
   * @return Existing text metadata or null if not found.
   * @throws Exception unable to load or metadata not present.
   */
  public abstract AnnotationTextMetadata loadAnnotationTextMetadata(String table, String column)
      throws Exception,MDSException;
  
  /**
   * Creates text metadata at the data source back end using the specified parameters.
   * @param table Table name.
   * @param column Column name or null.
   * @param fontSize Default font size.
   * @param fontFamily Default font family.
   * @param color Default color.
   * @return true if metadata created successfully or false otherwise.
   * @throws Exception exception creating metadata.
   */
  public abstract boolean createAnnotationTextMetadata(String table, String column, Double fontSize,
            String fontFamily, String color) throws Exception,MDSException;
  
  /**
   * Updates text metadata at the data source back end using the specified parameters.
   * @param table Table name.
   * @param column Column name or null.
   * @param fontSize Default font size.
   * @param fontFamily Default font family.
   * @param color Default color.
   * @return true if metadata updated successfully or false otherwise.
   * @throws Exception exception updating metadata.
   */
  public abstract boolean updateAnnotationTextMetadata(String table, String column, Double fontSize
          , String fontFamily, String color) throws Exception,MDSException;
  
  /**
   * Creates a basic topology with the specified name, tolerance and SRID in MD_TOPOLOGIES table.
   * @param name Topology name.
   * @param tolerance Topology tolerance or negative for default.
   * @param srid SRID or negative for default.
   * @return true if topology created successfully and false otherwise.
   * @throws Exception unable to create.
   */
  public abstract boolean createTopology(String name, double tolerance, int srid) 
      throws Exception,MDSException;
    
  /**
   * Relates the specified feature table and specified geometry column from the
   * specified owner to the specified topology. This method essentially registers
   * a feature layer with a topology in the MD_TL_GEOMETRIES table and assigns
   * it a layer ID in case of hierarchical levels.
   * @param table Name of table to be registered. 
   * @param column Name of geometry column to be registered.
   * @param owner Name of table owner or @ to get owner for the current user.
   * @param topologyName Name of topology with which to register feature layer.
   * @param topologyLayerId Layer ID of topology by which to relate feature.
   * @return true if featured registered successfully and false otherwise.
   * @throws Exception unable to register feature layer.
   */
  public abstract boolean relateFeatureTableWithTopology(String table, String column,
        String owner, String topologyName, int topologyLayerId) throws Exception,MDSException;
  
  /**
   * Creates or replaces a dataset at the back end database based on the specified <code>dataSet</code>.
   * @param dataSet Reference to a dataset object to store.
   * @return true if dataset is valid and created successfully, false otherwise.
   * @throws Exception unable to create dataset.
   */
  public abstract boolean saveDataSet(AbstractDataSet dataSet) throws Exception,MDSException;
  
  /**
   * Saves changes associated with the contents and or structure of the specified data model
   * to the specified workspace and data source.
   * @param dataModel Reference to a data model.
   * @return True if the data model is saved successfully and false otherwise.
   * @throws Exception unable to save data model.
   */
  public abstract boolean saveDataModel(AbstractDataModel dataModel) throws Exception,MDSException;
  
  /**
   * Causes the specified workspace to become the current working workspace at the back end.
   * @param workspace Web Viewer workspace referencing desired workspace.
   * @return True for success and false otherwise.
   * @throws Exception error setting workspace at back end.
   */
  public abstract boolean goToWorkspace(WorkSpace workspace) throws Exception;
  
  /**
   * Returns an array of network names in the back end data source.
   * @return Array of network names.
   * @throws Exception error getting network names.
   */
  public abstract String[] getNetworkNames() throws Exception,MDSException;

  /**
   * Gets the maximum link ID in the specified network connected to he specified
   * <code>workspace</code>.
   * @param modelName Name of modele to query.
   * @param workspace Name of workspace.
   * @return Max link ID.
   * @throws Exception error getting max link iD.
   */  
  public abstract long getNetworkMaxId(String modelName, String workspace) throws Exception,MDSException;
   
  /**
   * Reports whether the named table is present at the back end. The where clause and null handling
   * are left to the subclass.
   */
  public abstract boolean dataTableExists(String table) throws Exception;
  
  /**
   * Counts the records in the table that match the where clause. The handling of a null or empty
   * where clause is defined by the subclass.
   */
  public abstract long getRecordCount(String table, String where) throws Exception;
  
  /**
   * True when the faces of the given topology layer and version do not line up with their
   * features.
   */
  public abstract boolean topoFacesHaveMismatchOfFeatures(String topoName, long versionNumber, long layerId) throws Exception;
  
  /**
   * Edge counterpart of the face check above, using the same topology name, version and layer
   * arguments.
   */
  public abstract boolean topoEdgesHaveMismatchOfFeatures(String topoName, long versionNumber, long layerId) throws Exception;
  
  /**
   * Returns true if the specified table has an attribute with name equaling
   * <code>attribute</code> and having a value equaling the specified
   * <code>value</code>. If either are null the method returns false. 
   * @param table Table name to check.
   * @param attribute Name of attribute to find.
   * @param value Value that the specified attribute should have.
   * @return true if specified table has attribute, otherwise false.
   * @throws Exception error checking for attribute.
   */
  public abstract boolean tableHasAttributeWithValue(String table, String attribute, String value, String owner)
    throws Exception,MDSException;
  
  /**
   * Runs unions geometries specified as a source and target using back end server.
   * @param source Source geometry to merge.
   * @param targets Target geometry to union with <code>source</code>.
   * @param tolerance Tolerance considered.
   * @return Resulting union geometry.
   * @throws Exception general back end error.
   */
  public abstract JGeometry union(JGeometry source, JGeometry[] targets, double tolerance) 
      throws Exception,MDSException;
  
  /**
   * Runs unions geometries specified as a source and target using back end server.
   * @param source AbstractFeature referencing the source geometry to merge.
   * @param targets AbstractFeatures referencing target geometries to union with <code>source</code>.
   * @param tolerance Tolerance considered.
   * @return Resulting union geometry.
   * @throws Exception general back end error.
   */
  public abstract JGeometry union(AbstractFeature source, AbstractFeature[] targets, double tolerance) 
      throws Exception,MDSException;
  
  /**
   * Runs difference geometries specified as a source and target using back end server.
   * @param source Source geometry to difference.
   * @param targets Target geometries to difference with <code>source</code>.
   * @param tolerance Tolerance considered.
   * @return Resulting difference geometry.
   * @throws Exception general back end error.
   */
  public abstract JGeometry difference(JGeometry source, JGeometry[] targets, double tolerance) 
      throws Exception,MDSException;
  
  /**
   * Runs difference geometries specified as a source and target using back end server.
   * @param source AbstractFeature referencing the source geometry to subtract.
   * @param targets AbstractFeatures referencing target geometries to subtract from <code>source</code>.
   * @param tolerance Tolerance considered.
   * @return Resulting difference geometry.
   * @throws Exception general back end error.
   */
  public abstract JGeometry difference(AbstractFeature source, AbstractFeature[] targets, double tolerance) 
      throws Exception,MDSException;
  
  /**
   * Runs intersection geometries specified as a source and target using back end server.
   * @param source Source geometry to intersection.
   * @param targets Target geometries to intersection with <code>source</code>.
   * @param tolerance Tolerance considered.
   * @return Resulting intersection geometry.
   * @throws Exception general back end error.
   */
  public abstract JGeometry intersection(JGeometry source, JGeometry[] targets, double tolerance) 
      throws Exception,MDSException;
  
  /**
   * Runs intersection geometries specified as a source and target using back end server.
   * @param source Reference to source AbstractFeature to intersect.
   * @param targets Array of targets for intersection testing.
   * @param tolerance Tolerance considered.
   * @return Resulting intersection geometry.
   * @throws Exception general back end error.
   */
  public abstract JGeometry intersection(AbstractFeature source, AbstractFeature[] targets, double tolerance) 
      throws Exception,MDSException;

  /**
   * Validates the specified set of features for intersection, containment, minimum
   * separation distance, and minimum area as determined by the rules for the specified
   * <code>tableName</code>. A hash table is returned holding the key identifier of
   * each pre-NEW holding the resulting validation error. If the validation operation
   * fails on invalid input the thrown exception will correlate to either an invalid
   * table, invalid feature, inability to get primary key info, or inability to validate.
   * @param tableName Table containing exiting features.
   * @param features Array of features to be validated.
   * @param tolerance Specified conident within which validation will be performed.
   * @return Hash hable of records that did not pass validation.
   * @throws Exception invalid input or general error.
   */
  public abstract Hashtable<String,String> validateFeatureGeometries(String tableName, AbstractFeature[] features, double tolerance) 
      throws Exception,MDSException;
  
  /**
   * Gets primary key column for the specified table.
   * @param tableName Name of table to query.
   * @return Primary key column or <code>_ROW_ID</code> if dummy.
   * @throws Exception invalid if unable to access metatable.
   */
  public abstract String getTablePrimaryKey(String tableName) throws Exception,MDSException;
  
  /**
   * Attempts to set the primary key column for the specified table.
   * @param tableName Name of table to update.
   * @param keyColumn Column that uniquely identifies each record.
   * @return true for success, false otherwise.
   * @throws Exception general error.
   */
  public abstract boolean setTablePrimaryKey(String tableName, String keyColumn) throws Exception,MDSException;
  
  /**
   * Enables versioning for the specified <code>tableName</code>.
   * @param tableName Table name to be versioned.
   * @param tableOwner Owner of table name that is to be versioned.
   * @param retainHistory If true base table's history is to be retained and
   * versioning session information will be lost. 
   * @param sessionWorkspace Workspace restriction for which changes are being
   * tracking or null for default (can be in caps, low, mixed).
   * @param sessionComment Session comment describing versioning.
   * @return true for success and false otherwise.
   * @throws Exception invalid input or unable to create versioning session.
   */
  public abstract boolean enableVersioning(String tableName, String tableOwner, boolean retainHistory
      , String sessionWorkspace, String sessionComment) throws Exception,MDSException;
  
  /**
   * Checks to see whether the specified table is versioned.
   * @param tableName Table name to be checked.
   * @param tableOwner Owner of table name that is to be versioned.
   * @return true if table is versioned and false otherwise.
   * @throws Exception invalid input or unable to determine if table is versioned.
   */
  public abstract boolean isTableVersioned(String tableName, String tableOwner) throws Exception,MDSException;

  /**
   * Disables versioning on the specified table by removing it from versioning
   * at the back end.
   * @param table Table name to be de-versioned.
   * @param disableAllSession If true all sessions for the specified table will
   * be removed such that the table will no longer be versioned.
   * @param force If true the specified table will be forced removed when its session
   * is open.
   * @param isHard If true, any and all table objects are to be removed.
   * @return true if table is successfully de-versioned and false otherwise.
   * @throws Exception invalid input or wrong sequence of actions.
   */
  public abstract boolean disableVersioning(String table, boolean disableAllSession, boolean force
      , boolean isHard) throws Exception,MDSException;
  
  /**
   * Loads a Vector of workspace conflicts within the specified single table
   * given both the specified <code>workspaceName</code> and
   * <code>conflictWorkspace</code> (that being source and target workspaces).
   * @param table Versioned table name to test.
   * @param workspace1 Source workspace to test.
   * @param workspace2 Target workspace to test.
   * @return Vector of conflicts or null if none present.
   * @throws Exception input table is not versioned, invalid workspaces, or error getting conflicts.
   */
  public abstract Vector<FeatureConflictDescriptor> getTableWorkspaceConflicts(String table, String workspace1,
      String workspace2) throws Exception,MDSException;
  
  /**
   * Resolves workspace conflicts in the specified table and workspace based upon
   * the specified array of ConflictingFeature objects. The number of object
   * modifications is returned.
   * @param table Table name that is versioned and has conflicts.
   * @param workspace Workspace traveling to which causes conflict.
   * @param conflictWorkspace Workspace traveling from causing conflict.
   * @param resolutions ConflictingFeature object describing resolution status.
   * @return Number of resolved conflicts or -1 upon error or invalid input. 
   * @throws Exception unable to resolve due to invalid or unable to modify.
   */
  public abstract int resolveTableWorkspaceConflicts(String table,String workspace,
      String conflictWorkspace, Vector<FeatureConflictDescriptor> resolutions) throws Exception,MDSException;
  
  /**
   * Merges the "from" workspace into the "to" workspace. This is done by copying
   * all locked records in every layer and in the versioning bookkeeping tables.
   * @param fromWorkspace Name of workspace from which data is merged.
   * @param intoWorkspace Name of workspace into which data is merged.
   * @return true if the merge operation was run successfully and false otherwise.
   * @throws Exception error merging workspaces.
   */
  public abstract boolean mergeTableWorkspaces(String fromWorkspace, String intoWorkspace) throws Exception,MDSException;
  
  /**
   * Gets the modified child layers of the specified workspaceName.
   * @param workspaceName Name of workspaceName to query.
   * @throws Exception unable to determine modified layers or wrong output from back end.
   * @return Modified layer names or null if none. 
   */
  public abstract String[] getSessionWorkspaceModifiedLayers(String workspaceName)  throws Exception,MDSException;
    
  /**
   * Gets the names of tables that have been modified in the specified workspace.
   * @param workspaceName Name of workspace to query.
   * @return Array of table names that have been modified.
   * @throws Exception invalid project settings.
   */
  public abstract String[] getModifiedTablesForWorkspace(String workspaceName) throws Exception,MDSException;
  
  /**
   * Gets the names of workspaces that have been modified for the specified table.
   * @param tableName Name of model to be queried.
   * @return Array of modified workspaces for specified table or null if none found.
   * @throws Exception invalid project settings.
   */
  public abstract String[] getModifiedWorkspacesForTable(String tableName)
    throws Exception,MDSException;
  
  /**
   * Gets the names of workspaces that have been modified for the specified topology.
   * @param topoName Name of topology to be queried.
   * @return Array of modified workspaces for specified topology or null if none found.
   * @throws Exception invalid project settings.
   */  
  public abstract String[] getModifiedWorkspacesForTopology(String topoName) throws Exception,MDSException;

  /**
   * Gets a list of versioned tables at the back end source that the user has access to.
   * @return List of versioned tables or null if none.
   * @throws Exception error getting versioned tables.
   */
  public abstract String[] getVersionedTables() throws Exception,MDSException;
  
  /**
   * Gets a list of databases columns that are either geometries or actual geometries
   * from the specified <code>version</code> table.
   * @param tableName Table name to query.
   * @return Array of geometry column names or null if none.
   * @throws Exception if specified table does not exist.
   */  
  public abstract String[] getGeometryAttributes(String tableName) throws Exception,MDSException;
  
  /**
   * Gets a list of databases columns that are NOT complex data types, from the
   * specified table.
   * @param tableName Table name to query.
   * @return Array of non-complex column names or null if none.
   * @throws Exception invalid table or other error.
   */
  public abstract String[] getNonComplexAttributes(String tableName) throws Exception,MDSException;
  
  /**
   * Gets a list of MVThemesMetadata objects from the map viewer meta table.
   * @return Vector of MVThemesMetadata objects. 
   * @throws Exception error getting theme metadata.
   */
  public abstract Vector<MVThemeMetadata> getMapViewerThemesMetadata() throws Exception;
  
  /**
   * Gets a list of MVTileLayerMetadata objects from the map viewer meta table.
   * @return Vector of MVTileLayerMetadata objects or null if unsupported.
   * @throws Exception error getting tile layer metadata.
   */
  public abstract Vector<MVTileLayerMetadata>  getMapViewerTileLayersMetadata() throws Exception;
  
  /**
   * Gets a list of SpatialTableMetadata objects representing the spatial tables
   * for the user currently logged in.
   * @return Vector of SpatialTableMetadata objects for current user.
   * @throws Exception error getting spatial tables.
   */
  public abstract Vector<SpatialTableMetadata>  getSpatialTablesMetadata() throws Exception,MDSException;
  
  /**
   * Creates a generic session based upon the specified <code>workspace</code>. If the session
   * already exists and <code>force</code> is enabled, the session will be deleted and re-created.
   * If the session already exists and <code>force</code> is disabled false is returned.
   * @param session Name of session to be created.
   * @param workspace Workspace associated with session.
   * @param force Forces re-creation of session if already exists.
   * @return true if session is created successfully and false otherwise.
   * @throws Exception exception or unable to create session.
   */
  public abstract boolean createEditSession(String session, String workspace, boolean force)
      throws Exception,MDSException;
  
  /**
   * Removes the specified session from the back end.
   * @param session Name of session to remove. 
   * @return true if removed successfully and false otherwise.
   * @throws Exception exception or unable to remove session.
   */
  public abstract boolean removeEditSession(String session) throws Exception,MDSException;
 
  /**
   * Gets a list of sessions available for editing.
   * @return Array of session names or null if none.
   * @throws Exception error getting sessions.
   */
  public abstract String[] getEditorSessions() throws Exception,MDSException;
  
  /**
   * Gets an editing session at the data source back end based upon the specified
   * <code>query</code>. The run-time feature identifier for this session is returned.
   * @param query SQL query to run to execute session.
   * @return Session identifier (table name).
   * @throws Exception if query does not return session identifier.
   */
  public abstract String getEditSession(String query) throws Exception,MDSException;
  
  /**
   * Starts a generic editing session based upon the specified <code>session</code>
   * and <code>extent</code>.
   * @param session Name of session to be started.
   * @param extent Extent of the editing session.
   * @return true if session is started successfully and false otherwise.
   * @throws Exception exception or unable to start session.
   */
  public abstract boolean startEditingSession(String session, JGeometry extent) throws Exception,MDSException;
  
  /**
   * Ends a generic editing session based upon the specified <code>session</code>.
   * @param session Name of session to be ended.
   * @return true if session is ended successfully and false otherwise.
   * @throws Exception exception or unable to end session.
   */
  public abstract boolean endEditingSession(String session) throws Exception,MDSException;

  /**
   * Deletes all cached sessions and tracking tables at the back end. Internal
   * data structure is then reset.
   * @return true for success and false otherwise.
   * @throws Exception cache tables could be in use.
   */
  public abstract boolean clearCachedSessions() throws Exception,MDSException;
  
  /**
   * Gets the attribute column descriptions with and without geometry for the
   * specified <code>session</code> which can be the actual table name or an
   * edit session represented by an editable session name. If the specified
   * <code>workspace</code> is null an actual feature table is assumed.
   * @param session Name of data session or an actual feature table.
   * @param owner Owner of specified table or session name.
   * @param workspace Workspace to test or null if table (not session) is given.
   * @return TableAttributesMetadata object filled with session's table attributes.
   * @throws Exception unable to get attributes or invalid inputs.
   */
  public abstract TableAttributesMetadata getTableAttributesMetadata(String session, String owner, 
      String workspace) throws Exception,MDSException;
  
  /**
   * Creates a table in the back end database using the specified input parameters.
   * CLOBs are added as long text types. In addition, indexes are created if
   * requested and the table is versioned, if <code>versioning</code> is specified.
   * @param tableName Name of table to create.
   * @param columns Column names for new table.
   * @param columnTypes Column semantic types as known by the back end.
   * @param isNullable Specified if column is nullable.
   * @param tablespace Name of table space in which to create table.
   * @param spatialTables Vector of SpatialTableMetadata describing table indexes.
   * @return true if table created successfully, false otherwise.
   * @throws Exception invalid inputs or unable to create table.
   */
  public abstract boolean createTable(String tableName, String[] columns,
      String[] columnTypes, boolean[] isNullable, String tablespace, 
      Vector<SpatialTableMetadata> spatialTables) throws Exception,MDSException;
  
  /**
   * Gets spatial column extent for specified <code>column</code> in specified
   * <code>table</code>.
   * @param owner Owner of table holding geometries.
   * @param table Feature table name.
   * @param column Geometry column name of specified table.
   * @param workspace Session determining SRS.
   * @return Spatial column extent for specified column or null if not found.
   * @throws Exception unable to get extent.
   * @throws MDSException
   */  
  public abstract SpatialColumnExtent getSpatialColumnExtent(String owner, String table,
      String column, String workspace) throws Exception,MDSException;
  
  /**
   * Gets SRS object based upon the specified EPSG code or WKT value.
   * @param srsName Well Known Text value or standard EPSG code to use.
   * @return SRS object created with given name or null if not found.
   */
  public abstract SRS getSRS(String srsName) throws Exception,MDSException;  
  
  /**
   * Gets a vector of base map names from the back-end data source.
   * @return Vector of base map names for the Basemap Query Tool.
   * @throws Exception unable to get base maps.
   */
  public abstract Vector<String>  getMapViewerBaseMaps() throws Exception,MDSException;
  
  /**
   * Gets the theme names from the back-end data source for
   * the specified <code>baseMap</code> base map.
   * @param baseMap Name of base map for which to retrieve theme names.
   * @return Array of theme names. 
   * @throws Exception error getting theme names.
   */
  public abstract String[] getMapViewerBasemapThemeNames(String baseMap) throws Exception,MDSException;

  /**
   * Places a lock on all rows in a versioned feature table <code>ftab</code> thatinteect
   * the specified bounds in the specified <code>lminx</code>, <code>lminy</code>,
   * </code>lmaxx, <code>lmaxy</code>.
   * @param ftab Feature table in which to place locks.
   * @param stab Session table in which to place locks.
   * @param lminx Lower x-value for bounds to check.
   * @param lminy Lower y-value for bounds to check.
   * @param lmaxx Upper x-value for bounds to check. 
   * @param lmaxy Upper y-value for bounds to check.
   * @return True for success and false otherwise.
   * @throws Exception bounds specification error or unable to release NODE_ID locking attempt.
   */  
  public abstract boolean lockTopologyRows(String ftab, String stab, double lminx, double lminy
      , double lmaxx, double lmaxy) throws Exception,MDSException;
  
  /**
   * Releases all locks held for specified <code>ftab</code> in the specified
   * network.
   * @param ftab Feature table in which to release locks.
   * @param stab Session table in which to release locks.
   * @param lminx Lower x-value for bounds to check.
   * @param lminy Lower y-value for bounds to check.
   * @param lmaxx Upper x-value for bounds to check. 
   * @param lmaxy Upper y-value for bounds to check.
   * @return True for success and false otherwise.
   * @throws Exception bounds specification error or unable to release NODE_ID locking attempt.
   */
  public abstract boolean unlockTopologyRows(String ftab, String stab, double lminx, double lminy
      , double lmaxx, double lmaxy) throws Exception,MDSException;
}
