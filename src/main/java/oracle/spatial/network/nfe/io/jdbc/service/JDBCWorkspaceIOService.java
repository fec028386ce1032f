package oracle.spatial.network.nfe.io.jdbc.service;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import oracle.sdovis.util.ORAWorkspaceJDBCUtil;
import oracle.spatial.network.nfe.beans.NFEWorkspace;
import oracle.spatial.network.nfe.io.InvalidDBConnectionException;
import oracle.spatial.network.nfe.io.NFEIOException;
import oracle.spatial.network.nfe.io.jdbc.dao.NetworkDAO;
import oracle.spatial.network.nfe.io.jdbc.dao.WorkspaceDAO;
import oracle.spatial.network.nfe.io.service.NFEIOServiceProvider;
import oracle.spatial.network.nfe.io.service.NFEWorkspaceIOService;
import oracle.spatial.network.nfe.model.NFEEditionMode;
import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.NFEModelMetadata;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayer;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayerMetadata;
import oracle.spatial.network.nfe.model.network.NFENetworkMetadata;
import oracle.spatial.network.nfe.util.WSUtil;
import oracle.spatial.network.nfe.workspace.FeatureAttributeDescriptor;
import oracle.spatial.network.nfe.workspace.NFEConflictsDescriptor;
import oracle.spatial.util.Logger;

public class JDBCWorkspaceIOService extends JDBCAbstractIOService implements NFEWorkspaceIOService
{
  private static Logger logger = Logger.getLogger(JDBCWorkspaceIOService.class.getName());
  private ResourceBundle msgs = ResourceBundle.getBundle("oracle.spatial.network.nfe.resources.LabelsBundle");
  private static String ALREADY_VERSION_ENABLED = "already version enabled";
  private static String ALREADY_VERSION_DISABLED = "already version disabled";

  /**
   * Creates a new {@link JDBCWorkspaceIOService} instance.
   * 
   * @param serviceProvider
   *          A {@link NFEIOServiceProvider} instance
   */
  public JDBCWorkspaceIOService(NFEIOServiceProvider serviceProvider)
  {
    super(serviceProvider);
  }

  /**
   * Enables versioning for the list of {@link NFEFeatureLayer}. The
   * corresponding Feature Table, Relation Table and Hierarchy Table are actually enabled.
   * 
   * @param layers
   *          List of {@link NFEFeatureLayer} to be enabled
   * @throws NFEIOException
   *           If there any problem during the process
   */
  public void enableVersioningForFeatureLayers(List<NFEFeatureLayer> layers) throws NFEIOException
  {
    Connection connection = null;
    // Metadata is keyed by layer id, so two layers with the same id have their tables handled
    // once, using the metadata of the last of them. An empty list still opens a connection and
    // commits nothing.
    Map<String, NFEFeatureLayerMetadata> layerMetadataMap = new HashMap<String, NFEFeatureLayerMetadata>();
    for (NFEFeatureLayer layer : layers)
    {
      layerMetadataMap.put(String.valueOf(layer.getId()), layer.getMetadata());
    }
    Iterator<NFEFeatureLayerMetadata> iter = layerMetadataMap.values().iterator();
    try
    {
      connection = getDataSource().getConnection();
      while (iter.hasNext())
      {
        enableVersioningForFeatureLayerTables(connection, iter.next());
      }
      commitAndClose(connection);
    }
    catch (Exception e)
    {
      rollbackAndClose(connection);
      logger.error(e);
      throw new NFEIOException(e);
    }
  }

  /**
   * Enables versioning for project general tables. That is: Feat-Rule Relation
   * Table, Feature-Feature Class Relation Table and Rule Instance Relation
   * Table. In FEATURES_FROM_SCRATCH mode the Node and Link tables are enabled
   * as well.
   * 
   * @throws NFEIOException
   *           If there any problem during the process
   */
  public void enableVersioningForGeneralTables() throws NFEIOException
  {
    Connection connection = null;
    NFEModel currentModel = getModel();
    try
    {
      connection = getDataSource().getConnection();
      enableGeneralProjectTables(connection, currentModel);
      commitAndClose(connection);
    }
    catch (Exception e)
    {
      rollbackAndClose(connection);
      logger.error(e);
      throw new NFEIOException(e);
    }
  }

  /**
   * Enables versioning for the entire model project.
   * 
   * @throws NFEIOException
   *           If there any problem during the process
   */
  public void enableAllVersioning() throws NFEIOException
  {
    Connection connection = null;
    NFEModel currentModel = getModel();

    // The analysis layer is versioned along with the feature layers when the model has one. The
    // list is copied before the add so the model's own list is not changed.
    List<NFEFeatureLayer> layers = new ArrayList<NFEFeatureLayer>(currentModel.getFeatureLayers());
    if (currentModel.getAnalysisLayer() != null)
    {
      layers.add(currentModel.getAnalysisLayer());
    }

    Map<String, NFEFeatureLayerMetadata> layerMetadataMap = new HashMap<String, NFEFeatureLayerMetadata>();
    for (NFEFeatureLayer layer : layers)
    {
      layerMetadataMap.put(String.valueOf(layer.getId()), layer.getMetadata());
    }
    Iterator<NFEFeatureLayerMetadata> iter = layerMetadataMap.values().iterator();
    try
    {
      connection = getDataSource().getConnection();
      while (iter.hasNext())
      {
        enableVersioningForFeatureLayerTables(connection, iter.next());
      }
      // Feature layer tables are enabled first, then the general tables, all on one connection
      // that is committed once at the end.
      enableGeneralProjectTables(connection, currentModel);
      commitAndClose(connection);
    }
    catch (Exception e)
    {
      rollbackAndClose(connection);
      logger.error(e);
      throw new NFEIOException(e);
    }
  }

  /**
   * Disables versioning for the list of {@link NFEFeatureLayer}. The
   * corresponding Feature Table, Relation Table and Hierarchy Table are actually disabled.
   * 
   * @param layers
   *          List of {@link NFEFeatureLayer} to be disabled
   * @throws NFEIOException
   *           If there any problem during the process
   */
  public void disableVersioningForFeatureLayers(List<NFEFeatureLayer> layers) throws NFEIOException
  {
    Connection connection = null;
    Map<String, NFEFeatureLayerMetadata> layerMetadataMap = new HashMap<String, NFEFeatureLayerMetadata>();
    for (NFEFeatureLayer layer : layers)
    {
      layerMetadataMap.put(String.valueOf(layer.getId()), layer.getMetadata());
    }
    Iterator<NFEFeatureLayerMetadata> iter = layerMetadataMap.values().iterator();
    try
    {
      connection = getDataSource().getConnection();
      while (iter.hasNext())
      {
        disableVersioningForFeatureLayerTables(connection, iter.next());
      }
      commitAndClose(connection);
    }
    catch (Exception e)
    {
      rollbackAndClose(connection);
      logger.error(e);
      throw new NFEIOException(e);
    }
  }

  /**
   * Disables versioning for project general tables.
   * 
   * @throws NFEIOException
   *           If there any problem during the process
   */
  public void disableVersioningForGeneralTables() throws NFEIOException
  {
    Connection connection = null;
    NFEModel currentModel = getModel();
    try
    {
      connection = getDataSource().getConnection();
      disableGeneralProjectTables(connection, currentModel);
      commitAndClose(connection);
    }
    catch (Exception e)
    {
      rollbackAndClose(connection);
      logger.error(e);
      throw new NFEIOException(e);
    }
  }

  /**
   * Disables versioning for the entire model project.
   * 
   * @throws NFEIOException
   *           if there any problem during the process
   */
  public void disableAllVersioning() throws NFEIOException
  {
    Connection connection = null;
    NFEModel currentModel = getModel();

    Map<String, NFEFeatureLayerMetadata> layerMetadataMap = new HashMap<String, NFEFeatureLayerMetadata>();
    List<NFEFeatureLayer> layers = new ArrayList<NFEFeatureLayer>(currentModel.getFeatureLayers());
    if (currentModel.getAnalysisLayer() != null)
    {
      layers.add(currentModel.getAnalysisLayer());
    }

    for (NFEFeatureLayer layer : layers)
    {
      layerMetadataMap.put(String.valueOf(layer.getId()), layer.getMetadata());
    }
    Iterator<NFEFeatureLayerMetadata> iter = layerMetadataMap.values().iterator();
    try
    {
      connection = getDataSource().getConnection();
      while (iter.hasNext())
      {
        disableVersioningForFeatureLayerTables(connection, iter.next());
      }
      // Disabling follows the same order as enabling: feature layer tables first, then the general
      // tables.
      disableGeneralProjectTables(connection, currentModel);
      commitAndClose(connection);
    }
    catch (Exception e)
    {
      rollbackAndClose(connection);
      logger.error(e);
      throw new NFEIOException(e);
    }
  }

  /**
   * Perform a merge operation over the specified workspaces.
   * 
   * @param workspace
   *          The workspace to be merged into its parent
   * @param parentWorkspace
   *          The parent of workspace
   * @param updateGeometry performs geometry calculation at the moment of merge the workspace
   * @throws NFEIOException
   *           If there any problem during the process
   */
  public void mergeWorkspace(String workspace, String parentWorkspace, boolean updateGeometry) throws NFEIOException
  {
    Connection connection = null;
    NFEConflictsDescriptor cd;
    NFEModel currentModel = getModel();
    NFEEditionMode editionMode = currentModel.getEditionMode();
    NFENetworkMetadata networkMd = currentModel.getNetwork().getMetadata();
    NFEModelMetadata modelMd = currentModel.getMetadata();

    try
    {
      connection = getDataSource().getConnection();
      // Auto-commit is turned off so that the explicit commits in the merge sequence mark the only
      // boundaries. The constraint check is committed before the merge begins.
      connection.setAutoCommit(false);
      WSUtil.checkConstraintsConsistencies(connection, workspace, parentWorkspace, networkMd, editionMode);
      connection.commit();

      refreshWorkspaceAndDeleteDanglings(connection, workspace, parentWorkspace, networkMd, editionMode, updateGeometry);
      commitAndClose(connection);
    }
    catch (Exception e)
    {
      // Any failure in the first merge attempt lands here. Conflicts are counted on fresh
      // connections, so this connection still holds the uncommitted work of the failed attempt
      // until it is rolled back or committed below.
      cd = getWorkspaceConflicts(workspace, parentWorkspace);
      // With at least one reported conflict the merge is abandoned and the original exception is
      // rethrown, wrapped. With zero conflicts the failure is treated as resolvable: conflicts are
      // resolved table by table and the merge is tried once more.
      if (cd.getConflictsNumber() > 0)
      {
        rollbackAndClose(connection);
        throw new NFEIOException(e);
      }
      else
      {

        String srttb = modelMd.getFeatClassRelationTable();
        String frtb = modelMd.getFeatRulesRelTable();
        String rittb = modelMd.getRuleInstanceTable();
        // Each resolveWSConflicts call here opens, commits and closes its own connection, so every
        // table's resolution is committed on its own. A failure on a later table does not undo the
        // tables already resolved.
        this.resolveWSConflicts(workspace, srttb);

        String ntt = networkMd.getNodeTable();
        String ltt = networkMd.getLinkTable();

        // Link, node, feature-rule and rule-instance tables are resolved only in
        // FEATURES_FROM_SCRATCH mode. This matches enableGeneralProjectTables, which versions link
        // and node tables only in that mode. The feature-class relation table is resolved in every
        // mode.
        if (editionMode.equals(NFEEditionMode.FEATURES_FROM_SCRATCH))
        {
          this.resolveWSConflicts(workspace, ltt);
          this.resolveWSConflicts(workspace, ntt);
          this.resolveWSConflicts(workspace, frtb);
          this.resolveWSConflicts(workspace, rittb);
        }

        // Unlike enableAllVersioning, this loop walks getFeatureLayers only, so the analysis
        // layer's tables are not resolved here.
        List<NFEFeatureLayer> layers = new ArrayList<NFEFeatureLayer>(currentModel.getFeatureLayers());
        for (NFEFeatureLayer layer : layers)
        {
          NFEFeatureLayerMetadata layerMetadata = layer.getMetadata();

          String ftt = layerMetadata.getFeatureTable();
          String rttb = layerMetadata.getRelationTable();
          String htb = layerMetadata.getHierarchyTable();

          this.resolveWSConflicts(workspace, ftt);
          this.resolveWSConflicts(workspace, rttb);
          this.resolveWSConflicts(workspace, htb);
        }
        try
        {
          // re-check for dangling elements and try to merge again
          connection.commit();
          // This is the second and last attempt. A failure here is rethrown without another
          // conflict check or retry.
          refreshWorkspaceAndDeleteDanglings(connection, workspace, parentWorkspace, networkMd, editionMode, updateGeometry);
          commitAndClose(connection);

        }
        catch (Exception ex)
        {
          rollbackAndClose(connection);
          throw new NFEIOException(ex);
        }

      }
    }
    finally
    {
      // This close runs after commitAndClose or rollbackAndClose has already run on every path, so
      // close must tolerate a connection that is already closed or null.
      close(connection);
    }
  }

  /**
   * Runs the full merge sequence: it switches to the workspace being merged, refreshes and merges it,
   * removes dangling elements in both workspaces, resolves conflicts and, when asked, recomputes
   * link geometry, then refreshes and merges again. It commits after nearly every step, so a
   * failure partway leaves the earlier steps committed; only the current step is rolled back by
   * the caller.
   */
  private void refreshWorkspaceAndDeleteDanglings(Connection connection, String workspace, String parentWorkspace, NFENetworkMetadata networkMd,
                                                  NFEEditionMode editionMode, boolean updateGeometry) throws Exception
  {
    List linksList = new ArrayList();
    
    // The modified links must be read before the first refresh and merge, because later steps
    // change the link rows. The list stays empty unless the mode is FEATURES_FROM_SCRATCH and
    // updateGeometry is true.
    if (editionMode.equals(NFEEditionMode.FEATURES_FROM_SCRATCH))
    {
      // get the list of modified links
      if(updateGeometry)
        linksList = WSUtil.getModifiedLinks(connection, workspace, parentWorkspace, networkMd.getLinkTable(), editionMode);
    }
    // back to the workspace being merged
    WSUtil.gotoWorkspace(connection, workspace);
    connection.commit();
    
    // refresh the workspace
    WSUtil.refreshWorkspace(connection, workspace);
    connection.commit();
    
    // merge the workspaces
    WSUtil.mergeWorkspace(connection, workspace);
    connection.commit();
    
    // remove all dangling elements at parent's workspace and at child's
    // workspace
    WSUtil.removeDanglingFeatureElements(connection, parentWorkspace, getModel());
    connection.commit();
    
    WSUtil.removeDanglingFeatureElements(connection, workspace, getModel());
    connection.commit();
    
    // resolve conflicts on the feature layers' relation tables
    WSUtil.gotoWorkspace(connection, workspace);
    connection.commit();
    
    List<NFEFeatureLayer> layers = new ArrayList<NFEFeatureLayer>(getModel().getFeatureLayers());
    for (NFEFeatureLayer fl : layers)
    {
      // Conflicts on each feature layer's relation table are resolved here, after the dangling
      // feature elements are gone. Each table is committed separately.
      WSUtil.resolveWSConflicts(connection, workspace, fl.getMetadata().getRelationTable());
      connection.commit();
    }
    
    // back to the workspace being merged
    WSUtil.gotoWorkspace(connection, workspace);
    connection.commit();
    
    if (editionMode.equals(NFEEditionMode.FEATURES_FROM_SCRATCH))
    {
      // remove dangling network and rule elements in both workspaces
      WSUtil.removeDanglingNetworkElements(connection, parentWorkspace, networkMd, editionMode);
      connection.commit();
      
      WSUtil.removeDanglingNetworkElements(connection, workspace, networkMd, editionMode);
      connection.commit();
      
      WSUtil.removeDanglingRulesElements(connection, parentWorkspace, getModel());
      connection.commit();
      
      WSUtil.removeDanglingRulesElements(connection, workspace, getModel());
      connection.commit();
      
      String ltt = getModel().getNetwork().getMetadata().getLinkTable();
      String ntt = getModel().getNetwork().getMetadata().getNodeTable();
      String frtt = getModel().getMetadata().getFeatRulesRelTable();
      
      // The recomputed geometry and link cost are written in the parent workspace and then again in
      // the child workspace, so the final refresh and merge see the same values in both.
      if(updateGeometry)
      {
        NetworkDAO networkDAO = new NetworkDAO(connection, getModel());
        // save the modified geometry for updated links
        WSUtil.gotoWorkspace(connection, parentWorkspace);
        networkDAO.updateLinksGeometry(getModel().getNetwork().getMetadata(), linksList);
        networkDAO.updateLinkCostAsLenght(getModel().getNetwork().getMetadata(), linksList);
        // make the child workspace's links reflect the updated geometry as well
        WSUtil.gotoWorkspace(connection, workspace);
        networkDAO.updateLinksGeometry(getModel().getNetwork().getMetadata(), linksList);
        networkDAO.updateLinkCostAsLenght(getModel().getNetwork().getMetadata(), linksList);
        connection.commit();
      }
      
      // resolve conflicts on the link, node and feature-rule relation tables
      WSUtil.resolveWSConflicts(connection, workspace, ltt);
      connection.commit();
      
      WSUtil.resolveWSConflicts(connection, workspace, ntt);
      connection.commit();
      
      WSUtil.resolveWSConflicts(connection, workspace, frtt);
      connection.commit();
      
      // back to the workspace being merged
      WSUtil.gotoWorkspace(connection, workspace);
      connection.commit();
    }
    
    // refresh the workspace
    WSUtil.refreshWorkspace(connection, workspace);
    connection.commit();
    
    // finally, merge the workspace
    WSUtil.mergeWorkspace(connection, workspace);
    connection.commit();
  }

  /**
   * Resolves the detected conflicts for a given feature attribute.
   * 
   * @param affectedFeatures
   *          The list of {@link FeatureAttributeDescriptor} for which all
   *          their conflicts will be resolved
   * @param parent
   *          Parent workspace where the conflicts will be solved
   * @param child
   *          Child workspace from which the conflicts are inherited
   * @param attributeFullName
   *          Full qualified name of the {@link FeatureAttributeDescriptor} from
   *          which conflict will be resolved
   * @throws NFEIOException
   *           if there any problem during the process
   */
  public void resolveConflicts(List<FeatureAttributeDescriptor> affectedFeatures, String parent, String child, String attributeFullName) throws NFEIOException
  {
    Connection connection = null;
    NFEModel currentModel = getModel();
    try
    {
      connection = getDataSource().getConnection();
      connection.setAutoCommit(false);

      WSUtil.resolveConflicts(connection, affectedFeatures, parent, child, attributeFullName, currentModel);
      commitAndClose(connection);
    }
    catch (Exception ex)
    {
      logger.error(ex);
      rollbackAndClose(connection);
      throw new NFEIOException(ex);
    }
    finally
    {
      close(connection);
    }
  }

  /**
   * Utility method to obtain the parent workspace name of a given child
   * workspace name.
   * 
   * @param childWorkspace
   *          Child workspace from which get the parent workspace
   * @return The parent workspace name of the given childWorkspace
   * @throws NFEIOException
   *           If there any problem during the process
   */
  public String getParentWorkspace(String childWorkspace) throws NFEIOException
  {
    Connection connection = null;

    try
    {
      connection = getDataSource().getConnection();
      // The second argument is passed as null. Its meaning depends on ORAWorkspaceJDBCUtil.
      return ORAWorkspaceJDBCUtil.getParentWorkspace(connection, null, childWorkspace);
    }
    catch (Exception ex)
    {
      logger.error(ex);
      throw new NFEIOException(ex);
    }
    finally
    {
      close(connection);
    }
  }

  /**
   * Gets all the conflict events, if any, occurred in the workspaceName related
   * to the parentWorkspace version.
   * 
   * @param workspaceName
   *          The workspace from which the conflicts will be obtained
   * @param parentWorkspaceName
   *          The parent workspace of workspaceName
   * @return The {@link NFEConflictsDescriptor} containing the conflict information
   * @throws NFEIOException
   *           If there any problem during the process
   */
  public NFEConflictsDescriptor getWorkspaceConflicts(String workspaceName, String parentWorkspaceName) throws NFEIOException
  {
    Connection connection = null;
    NFEModel currentModel = getModel();
    try
    {
      connection = getDataSource().getConnection();
      return WSUtil.getWorkspaceConflicts(connection, workspaceName, parentWorkspaceName, currentModel);
    }
    catch (Exception ex)
    {
      logger.error(ex);
      throw new NFEIOException(ex);
    }
    finally
    {
      close(connection);
    }
  }

  //// UTILITIES ////
  private void resolveWSConflicts(String workspace, String table) throws NFEIOException
  {
    Connection connection = null;
    try
    {
      connection = getDataSource().getConnection();
      connection.setAutoCommit(false);

      WSUtil.resolveWSConflicts(connection, workspace, table);
      commitAndClose(connection);
    }
    catch (Exception ex)
    {
      rollbackAndClose(connection);
      throw new NFEIOException(ex);
    }
    finally
    {
      close(connection);
    }
  }

  private void enableGeneralProjectTables(Connection connection, NFEModel currentModel) throws Exception
  {
    NFEModelMetadata modelMd = currentModel.getMetadata();
    NFENetworkMetadata networkMd = currentModel.getNetwork().getMetadata();
    try
    {
      // Every general table is versioned with "VIEW_WO_OVERWRITE". Link and node tables are
      // versioned only in FEATURES_FROM_SCRATCH mode.
      WSUtil.enableVersioning(connection, modelMd.getRuleInstanceTable(), "VIEW_WO_OVERWRITE", false, null);
    }
    catch (Exception e)
    {
      // An error whose message contains ALREADY_VERSION_ENABLED is dropped silently, which makes
      // re-enabling a table harmless. Any other error is only logged and is not rethrown, so the
      // caller still commits the remaining tables. A null message throws NullPointerException
      // here, which escapes to the caller's rollback.
      if (e != null && !e.getMessage().contains(ALREADY_VERSION_ENABLED))
        logger.error(e);
    }
    try
    {
      WSUtil.enableVersioning(connection, modelMd.getFeatRulesRelTable(), "VIEW_WO_OVERWRITE", false, null);
    }
    catch (Exception e)
    {
      if (e != null && !e.getMessage().contains(ALREADY_VERSION_ENABLED))
        logger.error(e);
    }
    try
    {
      WSUtil.enableVersioning(connection, modelMd.getFeatClassRelationTable(), "VIEW_WO_OVERWRITE", false, null);
    }
    catch (Exception e)
    {
      if (e != null && !e.getMessage().contains(ALREADY_VERSION_ENABLED))
        logger.error(e);
    }
    if (currentModel.getEditionMode().equals(NFEEditionMode.FEATURES_FROM_SCRATCH))
    {
      try
      {
        WSUtil.enableVersioning(connection, networkMd.getLinkTable(), "VIEW_WO_OVERWRITE", false, null);
      }
      catch (Exception e)
      {
        if (e != null && !e.getMessage().contains(ALREADY_VERSION_ENABLED))
          logger.error(e);
      }
      try
      {
        WSUtil.enableVersioning(connection, networkMd.getNodeTable(), "VIEW_WO_OVERWRITE", false, null);
      }
      catch (Exception e)
      {
        if (e != null && !e.getMessage().contains(ALREADY_VERSION_ENABLED))
          logger.error(e);
      }
    }
  }

  private void enableVersioningForFeatureLayerTables(Connection connection, NFEFeatureLayerMetadata flMetadata) throws Exception
  {
    try
    {
      WSUtil.enableVersioning(connection, flMetadata.getFeatureTable(), "VIEW_WO_OVERWRITE", false, null);
    }
    catch (Exception e)
    {
      if (e != null && !e.getMessage().contains(ALREADY_VERSION_ENABLED))
        logger.error(e);
    }
    try
    {
      WSUtil.enableVersioning(connection, flMetadata.getHierarchyTable(), "VIEW_WO_OVERWRITE", false, null);
    }
    catch (Exception e)
    {
      if (e != null && !e.getMessage().contains(ALREADY_VERSION_ENABLED))
        logger.error(e);
    }
    try
    {
      WSUtil.enableVersioning(connection, flMetadata.getRelationTable(), "VIEW_WO_OVERWRITE", false, null);
    }
    catch (Exception e)
    {
      if (e != null && !e.getMessage().contains(ALREADY_VERSION_ENABLED))
        logger.error(e);
    }
  }

  private void disableVersioningForFeatureLayerTables(Connection connection, NFEFeatureLayerMetadata layerMetadata)
  {
    try
    {
      // Every disable error is logged and swallowed, including ones other than
      // ALREADY_VERSION_DISABLED. Disabling one table therefore never stops the tables that
      // follow.
      WSUtil.disableVersioning(connection, layerMetadata.getFeatureTable(), true, false, false);
    }
    catch (Exception e)
    {
      if (e != null && !e.getMessage().contains(ALREADY_VERSION_DISABLED))
        logger.error(e);
    }
    try
    {
      WSUtil.disableVersioning(connection, layerMetadata.getHierarchyTable(), true, false, false);
    }
    catch (Exception e)
    {
      if (e != null && !e.getMessage().contains(ALREADY_VERSION_DISABLED))
        logger.error(e);
    }
    try
    {
      WSUtil.disableVersioning(connection, layerMetadata.getRelationTable(), true, false, false);
    }
    catch (Exception e)
    {
      if (e != null && !e.getMessage().contains(ALREADY_VERSION_DISABLED))
        logger.error(e);
    }

  }

  private void disableGeneralProjectTables(Connection connection, NFEModel currentModel) throws Exception
  {
    NFEModelMetadata modelMd = currentModel.getMetadata();
    NFENetworkMetadata networkMd = currentModel.getNetwork().getMetadata();
    try
    {
      // The feature-rule table is disabled before the rule-instance table, which is the reverse of
      // the order used when enabling.
      WSUtil.disableVersioning(connection, modelMd.getFeatRulesRelTable(), true, false, false);
    }
    catch (Exception e)
    {
      if (e != null && !e.getMessage().contains(ALREADY_VERSION_DISABLED))
        logger.error(e);
    }
    try
    {
      WSUtil.disableVersioning(connection, modelMd.getRuleInstanceTable(), true, false, false);
    }
    catch (Exception e)
    {
      if (e != null && !e.getMessage().contains(ALREADY_VERSION_DISABLED))
        logger.error(e);
    }
    try
    {
      WSUtil.disableVersioning(connection, modelMd.getFeatClassRelationTable(), true, false, false);
    }
    catch (Exception e)
    {
      if (e != null && !e.getMessage().contains(ALREADY_VERSION_DISABLED))
        logger.error(e);
    }
    if (currentModel.getEditionMode().equals(NFEEditionMode.FEATURES_FROM_SCRATCH))
    {
      try
      {
        WSUtil.disableVersioning(connection, networkMd.getLinkTable(), true, false, false);
      }
      catch (Exception e)
      {
        if (e != null && !e.getMessage().contains(ALREADY_VERSION_DISABLED))
          logger.error(e);
      }
      try
      {
        WSUtil.disableVersioning(connection, networkMd.getNodeTable(), true, false, false);
      }
      catch (Exception e)
      {
        if (e != null && !e.getMessage().contains(ALREADY_VERSION_DISABLED))
          logger.error(e);
      }
    }
  }

  /**
   * Gets the list of {@link NFEWorkspace}s the modelId is associated with.
   * 
   * @param modelId
   *          The id of the model
   * @return the list of {@link NFEWorkspace}s the modelId is associated with
   * @throws NFEIOException
   *           If there any problem during the process
   */
  public List<NFEWorkspace> getModelWorkspaces(long modelId) throws NFEIOException
  {
    Connection connection = null;
    try
    {
      connection = getDataSource().getConnection();
      // Only InvalidDBConnectionException is caught and replaced with a localized message. Other
      // unchecked exceptions pass through unchanged.
      return new WorkspaceDAO(connection, getModel()).getModelWorkspaces(modelId);

    }
    catch (InvalidDBConnectionException e)
    {
      logger.error(e.getMessage());
      throw new NFEIOException(msgs.getString("datasource.connection.error"), e);
    }
    finally
    {
      close(connection);
    }
  }

  /**
   * Enables or disables versioning for the given model metadata.
   * 
   * @param enable
   *          false if versioning must be disabled true if versioning must be
   *          enabled
   * @throws NFEIOException
   *           If there any problem during the process
   */
  public void updateVersioning(boolean enable) throws NFEIOException
  {
    Connection connection = null;

    try
    {
      connection = getDataSource().getConnection();
      // The database flag is written first and the in-memory metadata second. If the commit then
      // fails, the in-memory flag has already changed while the database change is rolled back.
      new WorkspaceDAO(connection, getModel()).updateVersiongForProject(enable);
      getModel().getMetadata().setVersionable(enable);
      commitAndClose(connection);
    }
    catch (Exception e)
    {
      rollbackAndClose(connection);
      logger.error(e.getMessage());
      throw new NFEIOException(e);
    }
    finally
    {
      close(connection);
    }
  }

  /**
   * Saves an {@link NFEWorkspace} on the data source. Previously creating the
   * workspace
   * 
   * @param parentWorkspaceName
   *          The parent of the database workspace to be created
   * @param workspace
   *          The {@link NFEWorkspace} to be saved
   * @throws NFEIOException
   *           If there any problem during the process
   */
  public void saveWorkspace(String parentWorkspaceName, NFEWorkspace workspace) throws NFEIOException
  {
    Connection connection = null;
    try
    {
      connection = getDataSource().getConnection();
      connection.setAutoCommit(false);

      WorkspaceDAO dao = new WorkspaceDAO(connection, getModel());

      // Create a DB workspace
      dao.createWorkspace(parentWorkspaceName, workspace.getWorkspace());

      // Inserts the modelWorkspaceRelation rows if they were not inserted
      dao.createModelWorkspaceRel(workspace);

      commitAndClose(connection);
    }
    catch (Exception e)
    {
      rollbackAndClose(connection);
      logger.error(e);
      throw new NFEIOException(e);
    }
    finally
    {
      close(connection);
    }
  }

  /**
   * Removes an {@link NFEWorkspace} from the data source.
   * 
   * @param workspaceName
   *          The name of the workspace to be removed
   * @throws NFEIOException
   *           If there any problem during the process
   */
  public void removeWorkspace(String workspaceName) throws NFEIOException
  {
    Connection connection = null;
    try
    {
      connection = getDataSource().getConnection();
      connection.setAutoCommit(false);

      WorkspaceDAO dao = new WorkspaceDAO(connection, getModel());

      // delete database workspace
      dao.removeWorkspace(workspaceName);

      // delete modelWorkspaceRel row information
      if (getModel().getMetadata() != null)
        dao.deleteWorkspaceRel(getModel().getMetadata(), workspaceName);

      commitAndClose(connection);
    }
    catch (Exception e)
    {
      rollbackAndClose(connection);
      logger.error(e.getMessage());
      throw new NFEIOException(e);
    }
    finally
    {
      close(connection);
    }
  }

  /**
   * Updates an {@link NFEWorkspace} information.
   * 
   * @param workspace
   *          NFEWorkspace to be updated
   * @throws NFEIOException
   *           If there any problem during the process
   */
  public void updateWorkspace(NFEWorkspace workspace) throws NFEIOException
  {
    Connection connection = null;

    try
    {
      connection = getDataSource().getConnection();
      connection.setAutoCommit(false);
      new WorkspaceDAO(connection, getModel()).updateModelWorkspaceRel(workspace);
      commitAndClose(connection);
    }
    catch (Exception e)
    {
      rollbackAndClose(connection);
      logger.error(e);
      throw new NFEIOException(e);
    }
    finally
    {
      close(connection);
    }
  }

}
