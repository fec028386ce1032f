package oracle.spatial.network.nfe.io.jdbc.dao;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import oracle.spatial.network.nfe.NFEConstants;
import oracle.spatial.network.nfe.io.NFEIOException;
import oracle.spatial.network.nfe.io.jdbc.JDBCUtils;
import oracle.spatial.network.nfe.model.NFEEditionMode;
import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.NFEModelMetadata;
import oracle.spatial.network.nfe.model.NFEModelObjectFactory;
import oracle.spatial.network.nfe.model.feature.NFEAttributeConstraint;
import oracle.spatial.network.nfe.model.feature.NFEAttributeDescriptor;
import oracle.spatial.network.nfe.model.feature.NFEAttributeType;
import oracle.spatial.network.nfe.model.feature.NFECatalog;
import oracle.spatial.network.nfe.model.feature.NFECatalogValue;
import oracle.spatial.network.nfe.model.feature.NFEFeatureClass;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayer;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayerMetadata;
import oracle.spatial.network.nfe.model.feature.NFEFeatureShape;
import oracle.spatial.network.nfe.model.feature.NFEPredefinedConnectedPoint;
import oracle.spatial.network.nfe.util.NFEUtil;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;

public class ModelDAO extends AbstractDAO
{
    private static Logger logger = Logger.getLogger(ModelDAO.class.getName());
    
    /**
     * Localized string resources
     */
    private ResourceBundle msgs = ResourceBundle.getBundle("oracle.spatial.network.nfe.resources.LabelsBundle");

    public ModelDAO(Connection conn, NFEModel model) {super(conn,model);}
    
    /**
     * Checks whether a model with the given name already exists.
     * @param name Model name.
     * @return <code>true</code> if a model with the given name already exists.
     */
    public boolean modelExists(String name) throws NFEIOException
    {
        PreparedStatement pstmt = null;
        StringBuilder psql = new StringBuilder();
        // The name is compared after NLS_UPPER, so the check ignores case for names that are
        // stored in upper case.
        psql.append("SELECT count(*) FROM ").append("USER_SDO_NFE_MODEL_METADATA").append(" WHERE name = NLS_UPPER(?)");
        try
        {
            pstmt = getConnection().prepareStatement(psql.toString());
            pstmt.setString(1, name);
            if (execute(pstmt, psql.toString()))
            {
                ResultSet rs = pstmt.getResultSet();
                // count(*) always returns exactly one row, so next() is not tested here.
                rs.next();
                return rs.getInt(1) > 0;
            }
            else
            {
                return false;
            }
        }
        catch (SQLException ex)
        {
            logger.error(ex);
            throw new NFEIOException(msgs.getString("model.checkDuplicity.error"), ex);
        }
        finally
        {
            close(pstmt);
        }
    }

    /**
     * Saves information to the metadata tables and registries about the recently created model.
     * @param modelName Model name.
     * @param editionMode Edition mode used in the model. This property cannot be modificated after
     *        the model has been created.
     * @param versionable Indicates whether the model will be Workspace Manager versionable.
     * @return Model properties created/read from/in the database.
     * @throws NFEIOException Exception is thrown if some problem occurs while creating the
     *         database objects like dabase tables and so on.
     */
    public NFEModelMetadata createNewModelTables(String modelName, NFEEditionMode editionMode,
            boolean versionable) throws NFEIOException
    {
        String stmt = "{ ? = call sdo_nfe.create_model_structure(?, ?, ?) }";
        CallableStatement cstmt = null;
        NFEModelMetadata modelMetadata = null;
        int modelId = -1;
        
        try
        {
            cstmt = getConnection().prepareCall(stmt);
            cstmt.registerOutParameter(1, Types.INTEGER);
            cstmt.setString(2, modelName);
            cstmt.setInt(3, editionMode.getValue());
            cstmt.setString(4, versionable ? "Y" : "N");
            execute(cstmt, stmt);
            modelId = cstmt.getInt(1);

            // The database function signals failure by returning -1 rather than by raising an
            // error, so that case is checked explicitly here.
            if (modelId == -1)
            {
                throw new NFEIOException(msgs.getString("model.structure.creation.error"));
            }
            else
            {
                try
                {
                    modelMetadata = fetchModelMetadata(modelName);
                }
                catch (NFEIOException ex)
                {
                    deleteModelTables(modelId);
                    throw ex;
                }
            }
        }
        catch (SQLException ex)
        {
            // Once the structure has been created, a later failure such as reading its metadata
            // triggers removal of the structure, so a half-built model is not left behind.
            if (modelId != -1)
            {
                deleteModelTables(modelId);
            }
            logger.error(ex);
            String s = NFEUtil.getErrorMessage(ex.getMessage());
            // When NFEUtil has no friendlier text for the database message it returns the message
            // unchanged; in that case the generic localized message is used instead.
            if (s.equals(ex.getMessage()))
            {
                throw new NFEIOException(msgs.getString("model.structure.creation.error"), ex);
            }
            else
            {
                throw new NFEIOException(s, ex);
            } // end if...
        }
        finally
        {
            close(cstmt);
        }

        return modelMetadata;
    }

    /**
     * Removes all objects created while creating a model.
     * @param modelId Id of the model.
     * @throws NFEIOException
     */
    public void deleteModelTables(int modelId) throws NFEIOException    {
        CallableStatement cstmt = null;
        try {
            String stmt = "{ call sdo_nfe.delete_model_structure(?) }";
            cstmt = getConnection().prepareCall(stmt);
            cstmt.setInt(1, modelId);
            executeQuery(cstmt, stmt);
        }
        catch (SQLException ex)
        {
            throw new NFEIOException(msgs.getString("model.structure.delete.error"), ex);
        }
        finally
        {
            close(cstmt);
        }
    }

    /**
     * Sets the network on which the model is built.
     */
    public void relateNetworkToModel(long modelId, String networkName) throws NFEIOException {
        String stmt = "{ call sdo_nfe.set_model_underlying_network(?, ?) }";
        CallableStatement cstmt = null;
        try
        {
            cstmt = getConnection().prepareCall(stmt);
            cstmt.setLong(1, modelId);
            cstmt.setString(2, networkName);
            executeQuery(cstmt, stmt);
        }
        catch (SQLException ex)
        {
            throw new NFEIOException(msgs.getString("model.relateNetwork.error"), ex);
        }
        finally
        {
            close(cstmt);
        }
    }

    /**
     * Retrieves information to the metadata tables and registries about the existence of the given model.
     * @param name Model name.
     * @return Model properties created/read from/in the database.
     */
    public NFEModelMetadata fetchModelMetadata(String name) throws NFEIOException
    {
        StringBuilder psql = new StringBuilder();
        psql.append("SELECT id, name, edition_mode, versionable_ind, network_name, table_reg_tab, sequence_reg_tab FROM ");
        // Unlike modelExists, this query matches the name exactly, without upper-casing, so a name
        // whose case differs from the stored value yields null.
        psql.append("USER_SDO_NFE_MODEL_METADATA").append(" WHERE name=? ");
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        NFEModelMetadata modelMetadata = null;
        try
        {
            pstmt = getConnection().prepareStatement(psql.toString());
            pstmt.setString(1, name);
            if (execute(pstmt, psql.toString()))
            {
                rs = pstmt.getResultSet();
                // If no row matches, the method returns null rather than throwing.
                if (rs.next())
                {
                    modelMetadata = new NFEModelMetadata();
                    modelMetadata.setId(rs.getInt("ID"));
                    modelMetadata.setName(rs.getString("NAME"));
                    modelMetadata.setEditionMode(NFEEditionMode.valueOf(rs.getInt("EDITION_MODE")));
                    String s = rs.getString("VERSIONABLE_IND");
                    // Only "Y" (ignoring case and surrounding blanks) counts as versionable; null
                    // or any other value is false.
                    modelMetadata.setVersionable(s == null ? false : ("Y".equalsIgnoreCase(s.trim()) ? true : false));
                    modelMetadata.setNetworkName(rs.getString("NETWORK_NAME"));
                    modelMetadata.setTabRegistryTable(rs.getString("TABLE_REG_TAB"));
                    modelMetadata.setSeqRegistryTable(rs.getString("SEQUENCE_REG_TAB"));
                    // The registry tables can only be read once their names have been set from
                    // this row, which is why these loads come last.
                    loadTableRegistryContent(getConnection(), modelMetadata);
                    loadSequenceRegistryContent(getConnection(), modelMetadata);
                }
            }
        }
        catch (Exception ex)
        {
            throw new NFEIOException(msgs.getString("model.metadata.read.error"), ex);
        }
        finally
        {
            close(rs);
            close(pstmt);
        }

        return modelMetadata;
    }

    /**
     * Load sequence tables data from registry to metadata
     * @param tableNames List of tables to load.
     * @param modelMetadata metadata containing information of model.
     * @throws NFEIOException In case of a problem occurs retrieving information from database.
     */
    public void loadSequencesRegistry(Collection<String> tableNames,
            NFEModelMetadata modelMetadata) throws NFEIOException
    {
        if (tableNames != null && !tableNames.isEmpty())
        {
            // One "?" placeholder is produced per table name; for example, three names give "IN
            // (?, ?, ?)". An empty or null collection skips the query entirely.
            StringBuilder psql = new StringBuilder("SELECT table_name, sequence_name FROM :seqRegTab WHERE table_name IN (?");
            for (int i = 1; i < tableNames.size(); i++)
            {
                psql.append(", ?");
            }
            psql.append(")");
            // The :seqRegTab token is replaced with the model's sequence registry table through
            // the SQL validator before the statement is prepared.
            psql = new StringBuilder(getSQLValidator().getValidatedQuery(getConnection(),psql.toString(),modelMetadata.getSeqRegistryTable()));
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            try
            {
                pstmt = getConnection().prepareStatement(psql.toString());
                int parameterIndex = 1;
                // Placeholders are bound in the collection's iteration order, starting at index 1.
                for (String tableName : tableNames)
                {
                    pstmt.setString(parameterIndex++, tableName);
                }
                if (execute(pstmt, psql.toString()))
                {
                    rs = pstmt.getResultSet();
                    while (rs.next())
                    {
                        modelMetadata.setTableSequence(rs.getString("TABLE_NAME"), rs.getString("SEQUENCE_NAME"));
                    }
                }
            }
            catch (SQLException ex)
            {
                logger.debug(msgs.getString("modelMetadata.sequence.load.error"));
                throw new NFEIOException(msgs.getString("modelMetadata.sequence.load.error"), ex);
            }
            finally
            {
                close(rs);
                close(pstmt);
            }
        }
    }

    /**
     * Reads every row of the model's table registry and routes each table name to its metadata
     * slot by type.
     */
    private void loadTableRegistryContent(Connection conn, NFEModelMetadata metadata) throws NFEIOException {

        StringBuilder strBuffer = new StringBuilder();
        strBuffer.append("SELECT table_type, table_name FROM :tabRegTab");
        Statement selStmt = null;
        ResultSet rs = null;
        String query = getSQLValidator().getValidatedQuery(getConnection(), strBuffer.toString(),
                metadata.getTabRegistryTable());
        try {
            selStmt = conn.createStatement();
            rs = selStmt.executeQuery(query.toString());
            while (rs.next()) {
                setTable(metadata, rs.getString("TABLE_TYPE"), rs.getString("TABLE_NAME"));
            }
        } catch (SQLException ex) {
            logger.debug("Problem loading table registry");
            throw new NFEIOException(ex);
        } finally {
            close(rs);
            close(selStmt);
        }
    }

    /**
     * Loads the whole sequence registry into the metadata as a table-name-to-sequence-name
     * mapping.
     */
    private void loadSequenceRegistryContent(Connection conn, NFEModelMetadata metadata) throws NFEIOException {

        StringBuilder strBuffer = new StringBuilder();
        strBuffer.append("SELECT table_name, sequence_name FROM :seqRegTab");

        Statement selStmt = null;
        ResultSet rs = null;
        String query = getSQLValidator().getValidatedQuery(getConnection(), strBuffer.toString(),
                metadata.getSeqRegistryTable());

        try {
            selStmt = conn.createStatement();
            rs = selStmt.executeQuery(query.toString());
            while (rs.next()) {
                metadata.setTableSequence(rs.getString("TABLE_NAME"), rs.getString("SEQUENCE_NAME"));
            }
        } catch (SQLException ex) {
            logger.debug("Problem loading table registry");
            throw new NFEIOException(ex);
        } finally {
            close(rs);
            close(selStmt);
        }
    }

    /**
     * Type names are compared ignoring case; an unknown type is only logged and leaves the
     * metadata unchanged.
     */
    private void setTable(NFEModelMetadata metadata, String tableType, String tableName) {

        if ("FT_CLASS".equalsIgnoreCase(tableType)) {
            metadata.setFeatClassTable(tableName);
        } else if ("FT_CLASS_REL".equalsIgnoreCase(tableType)) {
            metadata.setFeatClassRelationTable(tableName);
        } else if ("FT_CLASS_DEF_CON_PT".equalsIgnoreCase(tableType)) {
            metadata.setFeatClassDefaultConnectedPointTable(tableName);
        } else if ("FT_CLASS_ATTR_CSTR".equalsIgnoreCase(tableType)) {
            metadata.setFeatClassAttributesConstraintsTable(tableName);
        } else if ("FT_USR_DATA".equalsIgnoreCase(tableType)) {
            metadata.setFeatUserDataTable(tableName);
        } else if ("FT_USR_DATA_CATLG".equalsIgnoreCase(tableType)) {
            metadata.setFeatUserDataCatalogTable(tableName);
        } else if ("FT_USR_DATA_CVAL".equalsIgnoreCase(tableType)) {
            metadata.setFeatUserDataCatalogValueTable(tableName);
        } else if ("FT_RULE_REL".equalsIgnoreCase(tableType)) {
            metadata.setFeatRulesRelTable(tableName);
        } else if ("LINE_LINE_RULE".equalsIgnoreCase(tableType)) {
            metadata.setLineLineRuleTable(tableName);
        } else if ("LINE_POINT_RULE".equalsIgnoreCase(tableType)) {
            metadata.setLinePointRuleTable(tableName);
        } else if ("RULE_INSTANCE".equalsIgnoreCase(tableType)) {
            metadata.setRuleInstanceTable(tableName);
        }  else if ("RULE_DEC_HANDLER".equalsIgnoreCase(tableType)) {
            metadata.setRuleDecHandlerTable(tableName);
        } else if ("POINT_CARD_RULE".equalsIgnoreCase(tableType)) {
            metadata.setPointCardRuleTable(tableName);
        } else if ("POINT_ATTR_DEF".equalsIgnoreCase(tableType)) {
            metadata.setPointAttrDefTable(tableName);
        }else {
            logger.debug("Load table registry content: unknown table type:" + tableType);
        }
    }

    /**
     * Create a database sequence for model object.
     * @param modelId Model Id.
     * @param tableName Table name.
     * @param sequenceName Sequence object name.
     * @throws NFEIOException
     */
    public void createModelSequence(long modelId, String tableName, String sequenceName)
            throws NFEIOException
    {
        CallableStatement cstmt = null;
        StringBuilder sql = new StringBuilder();
        sql.append("{ call sdo_nfe.create_model_sequence(?, ?, ?) }");
        try
        {
            cstmt = getConnection().prepareCall(sql.toString());
            cstmt.setLong(1, modelId);
            cstmt.setString(2, tableName);
            cstmt.setString(3, sequenceName);
            execute(cstmt, sql.toString());
        }
        catch (SQLException ex)
        {
            throw new NFEIOException(msgs.getString("model.sequence.creation.error"), ex);
        }
        finally
        {
            close(cstmt);
        }
    }

    /**
     * Removes the model sequence object from the database.
     * @param modelId Model Id.
     * @param tableName Table name.
     * @throws NFEIOException
     */
    public void removeModelSequence(long modelId, String tableName) throws NFEIOException
    {
        CallableStatement cstmt = null;
        StringBuilder sql = new StringBuilder();
        sql.append("{ call sdo_nfe.drop_model_sequence(?, ?) }");

        try
        {
            cstmt = getConnection().prepareCall(sql.toString());
            cstmt.setLong(1, modelId);
            cstmt.setString(2, tableName);
            execute(cstmt, sql.toString());
        }
        catch (SQLException ex)
        {
            throw new NFEIOException(msgs.getString("model.sequence.remove.error"), ex);
        }
        finally
        {
            close(cstmt);
        }
    }


    /**
     * Writes the fixed rule decision handler rows that a new model needs.
     */
    public void initializeTables(NFEModelMetadata metadata) throws NFEIOException {

        // Seed rows are inserted only for FEATURES_FROM_SCRATCH models; other edition modes leave
        // the table untouched.
        if (metadata.getEditionMode() == NFEEditionMode.FEATURES_FROM_SCRATCH) {

            PreparedStatement insStmt = null;
            StringBuilder strBuffer = new StringBuilder();
            strBuffer.append("INSERT INTO :ruleDecHandTab ");
            strBuffer.append("(ID, type, class_fqname, plsql_sp_get_conn_groups, plsql_sp_get_conn_point) ");
            strBuffer.append("VALUES(?, ?, ?, ?, ?)");
            String query = getSQLValidator().getValidatedQuery(getConnection(), strBuffer.toString(),
                    metadata.getRuleDecHandlerTable());

            try {

                conn = getConnection();
                insStmt = conn.prepareStatement(query);
                // Two fixed handler rows are written with ids 1 ("P") and 2 ("L"), so running this
                // twice on the same table repeats those ids.
                insStmt.setLong(1, 1L);
                insStmt.setString(2, "P");
                insStmt.setString(3, "line.point.rule.class");
                insStmt.setString(4, "SDO_NFE.get_lp_conn_intersections");
                insStmt.setString(5, "SDO_NFE.get_connection_point_geom");
                // The same prepared statement is reused for the second row by rebinding all five
                // parameters.
                executeUpdate(insStmt, query);
                insStmt.setLong(1, 2L);
                insStmt.setString(2, "L");
                insStmt.setString(3, "line.line.rule.class");
                insStmt.setString(4, "SDO_NFE.get_ll_conn_intersections");
                insStmt.setString(5, "SDO_NFE.get_connection_point_geom");
                executeUpdate(insStmt, query);
            } catch (SQLException ex) {
                throw new NFEIOException(ex);
            } finally {
                close(insStmt);
            }
        }
    }

    /**
     * Deletes a model from database.
     * @param modelId Model id.
     * @throws NFEIOException
     */
    public void deleteModel(long modelId) throws NFEIOException
    {
        CallableStatement cstmt = null;
        String sql = "{ call sdo_nfe.delete_model_structure(?) }";
        
        try
        {
            cstmt = getConnection().prepareCall(sql.toString());
            cstmt.setLong(1, modelId);
            execute(cstmt, sql.toString());
        }
        catch (SQLException ex)
        {
            throw new NFEIOException(msgs.getString("model.structure.delete.error"), ex);
        }
        finally
        {
            close(cstmt);
        }
    }

    /**
     * Retrieves all the models (names) from the database.
     * @return Map of models IDs to names.
     * @throws NFEIOException In case of a problem occurs retrieving information from database.
     */
    public HashMap<Long, String> fetchModelIdentificators() throws NFEIOException
    {
        HashMap<Long, String> result = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        StringBuilder psql = new StringBuilder();
        psql.append("SELECT id, name FROM ");
        psql.append("USER_SDO_NFE_MODEL_METADATA").append(" ORDER BY name");
        try
        {
            pstmt = getConnection().prepareStatement(psql.toString());
            if (execute(pstmt, psql.toString()))
            {
                // A LinkedHashMap keeps the ORDER BY name order of the query for callers that
                // iterate the map.
                result = new LinkedHashMap<Long, String>();
                rs = pstmt.getResultSet();
                while (rs.next())
                {
                    result.put(rs.getLong("ID"), rs.getString("NAME"));
                }
            }
        }
        catch (SQLException ex)
        {
            logger.error(ex);
            throw new NFEIOException(msgs.getString("model.names.read.error"), ex);
        }
        finally
        {
            close(pstmt);
        }

        // Null is returned only when execute reports no result set; otherwise the map may be
        // empty.
        return result;
    }

    /**
     * Creates a feature layer into the current model.
     * @param featLayerMetadata Feature layer metadata.
     * @param attributes Attributes of the feature table.
     * @return Id of the created feature layer.
     *
     * @throws NFEIOException In case of a problem occurs retrieving information from database.
     */
    public long createFeatureLayer(NFEFeatureLayerMetadata featLayerMetadata, Collection<NFEAttributeDescriptor> attributes) throws NFEIOException {
        String netwName = featLayerMetadata.getNetworkName();
        String featLayerName = featLayerMetadata.getFeatureLayerName();
        long featLayerId = -1;

        try {
            conn = getConnection();

            try {
                // Each name is limited to 30 characters, and a failure is reported as
                // WRONG_TABLE_NAME using the label of the field that failed.
                Util.checkSQLName(featLayerName, NFEConstants.MAX_LENGTH_OBJECT_NAME);
            } catch (Exception ex) {
                throw new NFEIOException(MessageFormat.format(msgs.getString(
                    "validation.sqlName.error"), msgs.getString("featLayer.label")),
                    NFEIOException.WRONG_TABLE_NAME);
            }

            try {
                Util.checkSQLName(featLayerMetadata.getFeatureTable(), NFEConstants.MAX_LENGTH_OBJECT_NAME);
            } catch (Exception ex) {
                throw new NFEIOException(MessageFormat.format(msgs.getString(
                    "validation.sqlName.error"), msgs.getString("featLayer.featureTable.label")),
                     NFEIOException.WRONG_TABLE_NAME);
            }

            try {
                Util.checkSQLName(featLayerMetadata.getRelationTable(), NFEConstants.MAX_LENGTH_OBJECT_NAME);
            } catch (Exception ex) {
                throw new NFEIOException(MessageFormat.format(msgs.getString(
                    "validation.sqlName.error"), msgs.getString("featLayer.relationTable.label")),
                     NFEIOException.WRONG_TABLE_NAME);
            }

            try {
                Util.checkSQLName(featLayerMetadata.getHierarchyTable(), NFEConstants.MAX_LENGTH_OBJECT_NAME);
            } catch (Exception ex) {
                throw new NFEIOException(MessageFormat.format(msgs.getString(
                    "validation.sqlName.error"), msgs.getString("feateLayer.hierarchyTable.label")),
                    NFEIOException.WRONG_TABLE_NAME);
            }

            // Existence checks run before any DDL, so a duplicate layer or table name fails
            // without creating anything.
            if (featureLayerExists(netwName, featLayerName)) {
                throw new NFEIOException(msgs.getString("featLayer.duplicated.error"),
                     NFEIOException.DUPLICATE_LAYER);
            }

            if (JDBCUtils.tableExists(conn, featLayerMetadata.getRelationTable())) {
                throw new NFEIOException(MessageFormat.format(
                        msgs.getString("tableName.duplicated.error"),
                        featLayerMetadata.getRelationTable()),
                        NFEIOException.TABLE_ALREADY_EXISTS);
            }

            if (JDBCUtils.tableExists(conn, featLayerMetadata.getHierarchyTable())) {
                throw new NFEIOException(MessageFormat.format(
                        msgs.getString("tableName.duplicated.error"),
                        featLayerMetadata.getHierarchyTable()),
                        NFEIOException.TABLE_ALREADY_EXISTS);
            }

            // Each "_LT" companion name is checked along with its base table; any existing match
            // stops creation before anything is written.
            if (JDBCUtils.tableExists(conn, featLayerMetadata.getRelationTable()+"_LT")) {
                throw new NFEIOException(MessageFormat.format(
                        msgs.getString("tableName.duplicated.error"),
                        featLayerMetadata.getRelationTable()+"_LT"),
                        NFEIOException.TABLE_ALREADY_EXISTS);
            }

            if (JDBCUtils.tableExists(conn, featLayerMetadata.getHierarchyTable()+"_LT")) {
                throw new NFEIOException(MessageFormat.format(
                        msgs.getString("tableName.duplicated.error"),
                        featLayerMetadata.getHierarchyTable()+"_LT"),
                        NFEIOException.TABLE_ALREADY_EXISTS);
            }

            // Order matters: the feature table must exist before the layer is registered against
            // it, and the id can only be looked up once registration has succeeded.
            createFeatureTable(featLayerMetadata.getFeatureTable(), attributes);
            createFeatureLayer(featLayerMetadata);
            featLayerId = fetchFeatureLayerId(netwName, featLayerName);

        } catch (SQLException ex) {
            logger.error(msgs.getString("featLayer.creation.error"));
            logger.error(ex);
            throw new NFEIOException(msgs.getString("featLayer.creation.error"), ex);
        }

        // Returns the id reported by the database for the newly registered layer.
        return featLayerId;
    }

    /**
     * Registers the given feature layer provided attributes into the given model.
     * @param modelMetadata Model metadata.
     * @param featureLayerMetadata Feature layer metadata.
     * @param providedAttribs Feature layer provided attributes.
     * @return list of provided feature attributes that were not already registered
     *         and have been registered by this call.
     * @throws NFEIOException In case of a problem occurs retrieving information from database.
     */
    public Collection<NFEAttributeDescriptor> registerFeatureLayerAttributes(NFEModelMetadata modelMetadata,
            NFEFeatureLayerMetadata featureLayerMetadata, Collection<NFEAttributeDescriptor> providedAttribs)
            throws NFEIOException
    {
        // Only attributes that were newly inserted are collected here; attributes already
        // registered are left out.
        Collection<NFEAttributeDescriptor> unregisteredAttribs = new LinkedList<NFEAttributeDescriptor>();
        try {
            for (NFEAttributeDescriptor attr : providedAttribs) {
                boolean result = registerFeatureLayerAttribute(modelMetadata, featureLayerMetadata, attr);
                if (result) {
                    unregisteredAttribs.add(attr);
                }
            }
        } catch (Exception e) {
            throw new NFEIOException(msgs.getString("featLayer.registerAttribs.error"), e);
        }
        return unregisteredAttribs;
    }

    /**
     * Creates a feature class.
     * @param modelMetadata Model metadata.
     * @param nfeFeatureClass Feature class.
     * @param includeCnctPts Flag indicating whether the predefined connected points will be included.
     * @param includeAttrCons Flag indicating whether attributes constraints should be included.
     * @throws NFEIOException
     */
    public void createFeatureClass(NFEModelMetadata modelMetadata, NFEFeatureClass nfeFeatureClass,
            boolean includeCnctPts, boolean includeAttrCons) throws NFEIOException {

        // All required fields are checked up front, so an invalid class throws
        // IllegalArgumentException before any row is written.
        if (modelMetadata == null) {
            throw new IllegalArgumentException(msgs.getString("modelMetadata.null.error"));
        }

        if (nfeFeatureClass == null) {
            throw new IllegalArgumentException(msgs.getString("featureClass.null.error"));
        }

        if (nfeFeatureClass.getFeatureLayer() == null) {
            throw new IllegalArgumentException(msgs.getString("featureClass.featLayer.null.error"));
        }

        if (nfeFeatureClass.getName() == null) {
            throw new IllegalArgumentException(msgs.getString("featureClass.name.null.error"));
        }

        if (nfeFeatureClass.getShape() == null) {
            throw new IllegalArgumentException(msgs.getString("featureClass.shape.null.error"));
        }

        if (nfeFeatureClass.getStyleName() == null) {
            throw new IllegalArgumentException(msgs.getString("featureClass.styleName.null.error"));
        }

        long featLayerId = nfeFeatureClass.getFeatureLayer().getId();

        PreparedStatement pstmt = null;
        StringBuilder psql = new StringBuilder();
        psql.append("INSERT INTO :ftClassTab (id, name, feature_layer_id, shape, style) ");
        psql.append("VALUES(?, ?, ?, ?, ?)");
        String query = getSQLValidator().getValidatedQuery(getConnection(),
                psql.toString(), modelMetadata.getFeatClassTable());

        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(query);
            pstmt.setLong(1, nfeFeatureClass.getId());
            pstmt.setString(2, nfeFeatureClass.getName());
            pstmt.setLong(3, featLayerId);
            pstmt.setInt(4, nfeFeatureClass.getShape().getValue());
            pstmt.setString(5, nfeFeatureClass.getStyleName());
            executeUpdate(pstmt, query);

            // Predefined connected points are stored only for non-point classes, and only when the
            // caller asks for them.
            if (includeCnctPts && !NFEFeatureShape.POINT.equals(nfeFeatureClass.getShape())) {
                Collection<NFEPredefinedConnectedPoint> predefPoints = nfeFeatureClass.getPredefinedConnectedPoints();
                if (predefPoints != null) {
                    createPredefinedConnectedPointsInfo(modelMetadata, predefPoints);
                }
            }

            if (includeAttrCons) {
                Collection<NFEAttributeConstraint> attrConst = nfeFeatureClass.getAttributeConstraints();
                if (attrConst != null) {
                    createAttributesConstraints(modelMetadata,nfeFeatureClass, attrConst);
                }
            }            

            // A point card rule row is added only for point classes in FEATURES_FROM_SCRATCH
            // models.
            if (modelMetadata.getEditionMode() ==  NFEEditionMode.FEATURES_FROM_SCRATCH
                    && nfeFeatureClass.getShape().equals(NFEFeatureShape.POINT)) {
                createPointCardRule(modelMetadata, nfeFeatureClass);
            }

        } catch (SQLException ex) {
            throw new NFEIOException(MessageFormat.format(msgs.getString(
                    "featureClass.creation.error"), nfeFeatureClass.getName()), ex);
        } finally {
            close(pstmt);
        }
    }

    /**
     * Inserts one cardinality row per point class, taking its id from the sequence registered for
     * the point card rule table.
     */
    private void createPointCardRule(NFEModelMetadata modelMetadata, NFEFeatureClass nfeFeatureClass)
            throws NFEIOException {

        if (modelMetadata == null) {
            throw new IllegalArgumentException(msgs.getString("modelMetadata.null.error"));
        }

        if (nfeFeatureClass == null) {
            throw new IllegalArgumentException(msgs.getString("featureClass.null.error"));
        }

        if (nfeFeatureClass.getFeatureLayer() == null) {
            throw new IllegalArgumentException(msgs.getString("featureClass.featLayer.null.error"));
        }

        PreparedStatement pstmt = null;
        StringBuilder psql = new StringBuilder();
        psql.append("INSERT INTO :ptCardRuleTab ");
        psql.append("(id, feature_layer_id, feature_class_id, max_in_conn, max_out_conn) ");
        psql.append("VALUES(?, ?, ?, ?, ?)");
        String query = getSQLValidator().getValidatedQuery(getConnection(),
                psql.toString(), modelMetadata.getPointCardRuleTable());

        try {
            conn = getConnection();

            // The sequence is looked up by table name in the metadata, so the registry must
            // already have been loaded.
            long nxtId = JDBCUtils.getSequenceNextValue(conn, modelMetadata
                    .getTableSequence(modelMetadata.getPointCardRuleTable()));
            pstmt = conn.prepareStatement(query);
            pstmt.setLong(1, nxtId);
            pstmt.setLong(2, nfeFeatureClass.getFeatureLayer().getId());
            pstmt.setLong(3, nfeFeatureClass.getId());
            pstmt.setInt(4, nfeFeatureClass.getMaxInConnections());
            pstmt.setInt(5, nfeFeatureClass.getMaxOutConnections());            
            executeUpdate(pstmt, query);

        } catch (SQLException ex) {
            throw new NFEIOException(MessageFormat.format(msgs.getString(
                    "featureClass.creation.error"), nfeFeatureClass.getName()), ex);
        } finally {
            close(pstmt);
        }
    }

    /**
     * update point card rule
     * @param modelMetadata metadata of the model.
     * @param nfeFeatureClass feature class to update.
     * @throws NFEIOException In case of a problem occurs retrieving information from database.
     */        
    private void updatePointCardRule(NFEModelMetadata modelMetadata,
            NFEFeatureClass nfeFeatureClass) throws NFEIOException {

        if (modelMetadata == null) {
            throw new IllegalArgumentException(msgs.getString("modelMetadata.null.error"));
        }

        if (nfeFeatureClass == null) {
            throw new IllegalArgumentException(msgs.getString("featureClass.null.error"));
        }

        if (nfeFeatureClass.getFeatureLayer() == null) {
            throw new IllegalArgumentException(msgs.getString("featureClass.featLayer.null.error"));
        }

        PreparedStatement pstmt = null;
        StringBuilder psql = new StringBuilder();
        psql.append("update :ptCardRuleTab ");
        psql.append("SET max_in_conn=?, max_out_conn=? where feature_layer_id=? and feature_class_id=?");

        String query = getSQLValidator().getValidatedQuery(getConnection(),
                psql.toString(), modelMetadata.getPointCardRuleTable());

        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(query);
            pstmt.setInt(1, nfeFeatureClass.getMaxInConnections());
            pstmt.setInt(2, nfeFeatureClass.getMaxOutConnections());
            pstmt.setLong(3, nfeFeatureClass.getFeatureLayer().getId());
            pstmt.setLong(4, nfeFeatureClass.getId());
            executeUpdate(pstmt, query);

        } catch (SQLException ex) {
            throw new NFEIOException("Error updating feature class [" + nfeFeatureClass.getName() + "]", ex);
        } finally {
            close(pstmt);
        }
    }

    /**
     * Removes a point card rule given feature class.
     * @param modelMetadata model metadata.
     * @param nfeFeatureClass feature class
     * @throws NFEIOException
     */
    public void removePointCardRule(NFEModelMetadata modelMetadata,
            NFEFeatureClass nfeFeatureClass)throws NFEIOException {

        if (modelMetadata == null) {
            throw new IllegalArgumentException(msgs.getString("modelMetadata.null.error"));
        }

        if (nfeFeatureClass == null) {
            throw new IllegalArgumentException(msgs.getString("featureClass.null.error"));
        }

        if (nfeFeatureClass.getFeatureLayer() == null) {
            throw new IllegalArgumentException(msgs.getString("featureClass.featLayer.null.error"));
        }

        PreparedStatement pstmt = null;
        StringBuilder psql = new StringBuilder();
        psql.append("delete from :ptCardRuleTab where feature_layer_id=? and feature_class_id=?");

        String query = getSQLValidator().getValidatedQuery(getConnection(),
                psql.toString(), modelMetadata.getPointCardRuleTable());

        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(query);
            pstmt.setLong(1, nfeFeatureClass.getFeatureLayer().getId());
            pstmt.setLong(2, nfeFeatureClass.getId());
            executeUpdate(pstmt, query);

        } catch (SQLException ex) {
            throw new NFEIOException("Error in removePointCardRule", ex);
        } finally {
            close(pstmt);
        }
    }

    /**
     * Removes a point card rule given feature layer.
     * @param modelMetadata model metadata.
     * @param featureLayer feature layer.
     * @throws NFEIOException In case of a problem occurs retrieving information from database.
     */    
    public void removePointCardRule(NFEModelMetadata modelMetadata, NFEFeatureLayer featureLayer)
            throws NFEIOException {

        if (modelMetadata == null) {
            throw new IllegalArgumentException(msgs.getString("modelMetadata.null.error"));
        }

        if (featureLayer == null) {
            throw new IllegalArgumentException("null feature layer");
        }

        PreparedStatement pstmt = null;
        StringBuilder psql = new StringBuilder();
        psql.append("delete from :ptCardRuleTab where feature_layer_id=?");

        String query = getSQLValidator().getValidatedQuery(getConnection(),
                psql.toString(), modelMetadata.getPointCardRuleTable());

        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(query);
            pstmt.setLong(1, featureLayer.getId());          
            executeUpdate(pstmt, query);

        } catch (SQLException ex) {
            throw new NFEIOException("Error in removePointCardRule", ex);
        } finally {
            close(pstmt);
        }
    }


    /**
     * Creates a list of attribute constraints.
     * @param modelMetadata the metadata of the project.
     * @param nfeFeatureClass the feature class where the attribute constraint will be saved.
     * @param attrConsts the list of attribute constraints to save.
     * @throws NFEIOException In case of a problem occurs retrieving information from database.
     */
    private void createAttributesConstraints(NFEModelMetadata modelMetadata, NFEFeatureClass nfeFeatureClass,
            Collection<NFEAttributeConstraint> attrConsts) throws NFEIOException {

        for (NFEAttributeConstraint ac : attrConsts) {
            createAttributeConstraint(modelMetadata, nfeFeatureClass, ac);
        }
    }
    
    
    /**
     * Associates the given feature layer to the given model.
     * @param ftLayer Feature layer.
     * @param modelMetadata Model metadata.
     * @param isPath Flag indicating whether the feature layer is a path layer.
     * @throws NFEIOException
     */
    public void addFeatureLayerToModel(NFEFeatureLayer ftLayer,
            NFEModelMetadata modelMetadata, boolean isPath) throws NFEIOException {
        PreparedStatement pstmt = null;
        StringBuilder psql = new StringBuilder();
        psql.append("INSERT INTO ").append("USER_SDO_NFE_MODEL_FTLAYER_REL");
        psql.append("(model_id, feature_layer_id, hierarchy_level, path_layer, z_order) VALUES(?,?,?,?,?)");

        try {

            conn = getConnection();
            pstmt = conn.prepareStatement(psql.toString());
            pstmt.setLong(1, modelMetadata.getId());
            pstmt.setLong(2, ftLayer.getId());
            pstmt.setLong(3, ftLayer.getHierarchyLevel());
            pstmt.setString(4, isPath ? "Y" : "N");
            pstmt.setLong(5, ftLayer.getZOrder());
            executeUpdate(pstmt, psql.toString());

        } catch (SQLException e) {
            logger.error(e);
            throw new NFEIOException(MessageFormat.format(
                    msgs.getString("featLayer.addToModel.error"),
                    ftLayer.getName()), e);
        } finally {
            close(pstmt);
        }
    }

    /**
     * Drops feature table.
     * @param featTable Feature table name.
     * @throws NFEIOException
     */
    public void dropFeatureTable(String featTable) throws NFEIOException
    {
        PreparedStatement pstmt = null;
        StringBuilder psql = new StringBuilder();
        psql.append("DROP TABLE :ftTabName");
        String query = getSQLValidator().getValidatedQuery(getConnection(),
                psql.toString(), featTable);
        try {

            conn = getConnection();
            pstmt = conn.prepareStatement(query);
            executeUpdate(pstmt, query);

        } catch (SQLException e) {
            logger.debug(msgs.getString("featLayer.dropFeatTable.error"));
            throw new NFEIOException(msgs.getString("featLayer.dropFeatTable.error"), e);
        } finally {
            close(pstmt);
        }
    }

    /**
     * Deletes a feature layer from the database.
     * @param featLayerMetadata
     * @throws NFEIOException In case of a problem occurs retrieving information from the database.
     */
    public void deleteFeatureLayer(NFEFeatureLayerMetadata featLayerMetadata) throws NFEIOException
    {
        CallableStatement st = null;
        try {
            StringBuilder strDeleteFeatLayer = new StringBuilder();
            // The third argument is passed as TRUE.
            strDeleteFeatLayer.append("{call sdo_net.drop_feature_layer(?, ?, ");
            strDeleteFeatLayer.append("TRUE)}");
            conn = getConnection();
            st = conn.prepareCall(strDeleteFeatLayer.toString());
            st.setString(1, featLayerMetadata.getNetworkName());
            st.setString(2, featLayerMetadata.getFeatureLayerName());
            execute(st, strDeleteFeatLayer.toString());
        } catch (Exception e) {
            logger.error(e);
            throw new NFEIOException(msgs.getString("featLayer.delete.error"), e);
        } finally {
            close(st);
        }
    }


    /**
     * Adds attributes to a feature table.
     * @param metadata Feature layer metadata.
     * @param attribs Attributes to add.
     * @throws NFEIOException In case of a problem occurs retrieving information from the database.
     */
    public void addAttributesToFeatureTable(NFEFeatureLayerMetadata metadata,
            Collection<NFEAttributeDescriptor> attribs) throws NFEIOException {

        PreparedStatement pstmt = null;

        for (NFEAttributeDescriptor attr: attribs) {
            try {
                conn = getConnection();
                Util.checkSQLName(attr.getName(), NFEConstants.MAX_LENGTH_OBJECT_NAME);
            } catch (Exception ex) {
                throw new NFEIOException(MessageFormat.format(
                        msgs.getString("validation.sqlName.error"), "Attribute: " + attr.getName()),
                        NFEIOException.WRONG_TABLE_NAME);
            }
        }

        for (NFEAttributeDescriptor attr : attribs) {
            try {
                StringBuilder psql = new StringBuilder();
                psql.append("ALTER TABLE :ftTab ADD " + Util.enquoteNameSQLName(conn, attr.getName()) + " "
                        + Util.checkSQLName(attr.getType().toString(), 30));
                // A length is appended only for VARCHAR2 with a positive length; for example,
                // length 50 gives "VARCHAR2(50)", while length 0 leaves the bare type so the
                // database applies its own rules.
                if (NFEAttributeType.VARCHAR2.equals(attr.getType()) && attr.getLength() > 0) {
                    psql.append("(" + attr.getLength() + ")");
                }
                String query = getSQLValidator().getValidatedQuery(getConnection(),
                        psql.toString(), metadata.getFeatureTable());
                conn = getConnection();
                pstmt = conn.prepareStatement(query);
                execute(pstmt, query);
                // Each ALTER is committed on its own, so attributes added before a later failure
                // stay in the table.
                conn.commit();
            } catch (SQLException e) {
                // Database error 904 is an invalid identifier; it is turned into a typed
                // INVALID_COLUMN_NAME exception, while any other failure is only logged and the
                // loop moves on to the next attribute.
                if (e != null && e.getErrorCode() == 904) {
                    throw new NFEIOException(msgs.getString("featLayer.attribName.error"),
                                             NFEIOException.INVALID_COLUMN_NAME);
                } else {
                    logger.debug("Error updating feature table ["
                                 + metadata.getFeatureTable() + "]: " + e.getMessage());
                }
            } finally {
                close(pstmt);
            }
        }

    }


    /**
     * Updates a feature class.
     * @param model Model object.
     * @param featClass Feature class to update.
     * @param includeCnctPts Flag indicating whether the predefined connected points will be included.
     * @param includeAttrCons Flag indicating whether attributes constraints should be included.
     * @throws NFEIOException In case of a problem occurs retrieving information from the database.
     */
    public void updateFeatureClass(NFEModel model,
            NFEFeatureClass featClass, boolean includeCnctPts, boolean includeAttrCons)
            throws NFEIOException {

        PreparedStatement pstmt = null;

        NFEModelMetadata mdl = model.getMetadata();

        StringBuilder psql = new StringBuilder();
        // Only name and shape are updated; the style set at creation is not changed here.
        psql.append("UPDATE :ftClassTab SET name=?, shape=? where id=?");
        String query = getSQLValidator().getValidatedQuery(getConnection(),
                psql.toString(), mdl.getFeatClassTable());

        try {

            conn = getConnection();
            pstmt = conn.prepareStatement(query);
            pstmt.setString(1, featClass.getName());
            pstmt.setInt(2, featClass.getShape().getValue());
            pstmt.setLong(3, featClass.getId());
            executeUpdate(pstmt, query);

            // Existing connected-point rows are deleted before the new ones are inserted, so the
            // stored set ends up replacing the old one rather than adding to it.
            if (includeCnctPts && !NFEFeatureShape.POINT.equals(featClass.getShape())) {
                deletePredefinedConnectedPointInfo(mdl, featClass);                
                Collection<NFEPredefinedConnectedPoint> predefPoints = featClass.getPredefinedConnectedPoints();            
                if (predefPoints != null) {
                    createPredefinedConnectedPointsInfo(mdl, predefPoints);
                }
            }

            if (includeAttrCons) {
                // Constraints follow the same delete-then-insert pattern, so passing an empty
                // collection clears them all.
                deleteAttributeConstraints(mdl, featClass);
                Collection<NFEAttributeConstraint> attrConst = featClass.getAttributeConstraints();
                if (attrConst != null) {
                    createAttributesConstraints(mdl,featClass, attrConst);
                }
            }   

            // Unlike createFeatureClass, this updates the card rule for any point class regardless
            // of edition mode.
            if (featClass.getShape().equals(NFEFeatureShape.POINT)) {
                updatePointCardRule(mdl, featClass);
            }

        } catch (SQLException ex) {
            throw new NFEIOException("Error updating feature class [" + featClass.getName() + "]", ex);
        } finally {
            close(pstmt);
        }
    }

    /**
     * Removes the given attributes from the given feature table.
     * @param featLayerMetadata Feature layer metadata.
     * @param attribs Attributes to remove.
     * @throws NFEIOException
     */
    public void dropAttributesFromFeatureTable(NFEFeatureLayerMetadata featLayerMetadata,
            Collection<NFEAttributeDescriptor> attribs) throws NFEIOException {

        PreparedStatement stmt = null;

        for (NFEAttributeDescriptor attr: attribs) {
            try {
                StringBuilder strDropAttrib = new StringBuilder();
                strDropAttrib.append("ALTER TABLE :ftTab DROP COLUMN " + Util.enquoteNameSQLName(conn, attr.getName()));
                String query = getSQLValidator().getValidatedQuery(getConnection(),
                        strDropAttrib.toString(), featLayerMetadata.getFeatureTable());
                conn = getConnection();
                stmt = conn.prepareStatement(query);
                executeUpdate(stmt, query);
                conn.commit();
            } catch (Exception e) {
                throw new NFEIOException(e);
            } finally {
                close(stmt);
            }
        }
    }

    /**
     * Updates the feature layer z-order in the current model.
     * @param modelMetadata
     * @param featLayer
     * @throws NFEIOException In case of a problema occurs retrieving information from the database.
     */
    public void updateFeatureLayerZOrder(NFEModelMetadata modelMetadata,
            NFEFeatureLayer featLayer) throws NFEIOException {

        StringBuilder strBuffer = new StringBuilder();
        PreparedStatement pstmt = null;

        strBuffer.append("update ").append("USER_SDO_NFE_MODEL_FTLAYER_REL")
                .append(" set z_order = ? where model_id = ? and ")
                .append(" feature_layer_id = ?");
        try {
            pstmt = getConnection().prepareStatement(strBuffer.toString());
            pstmt.setInt(1, featLayer.getZOrder());
            pstmt.setLong(2, modelMetadata.getId());
            pstmt.setLong(3, featLayer.getId());
            executeUpdate(pstmt, strBuffer.toString());
        } catch (Exception e) {
            logger.error(e);
            throw new NFEIOException(e);
        } finally {
            close(pstmt);
        }
    }

    /**
     * Deletes the relation between the given feature class, its feature and lines and points linked to
     * it as parents.
     * @param metadata Model metadata.
     * @param featClass Feature class.
     * @param lineAndPointFeatureLayersMetadatas Metadata of the feature layers whose hierarchy tables
     *        may hold features of the given feature class as children.
     * @throws NFEIOException In case of a problem occurs retrieving information from the database.
     */
    public void deleteFeatureClassHierarchyRelationship(NFEModelMetadata metadata,
            NFEFeatureClass featClass, Collection<NFEFeatureLayerMetadata> lineAndPointFeatureLayersMetadatas)
            throws NFEIOException {

        PreparedStatement pstmt = null;

        StringBuilder psql = new StringBuilder();
        // First removes hierarchy rows in the class's own layer where a feature of this class is
        // the parent.
        psql.append("DELETE FROM :hierTab WHERE parent_id in ");
        psql.append("(select feature_id from :ftClassRelTab where feature_class_id=?)");
        String query = getSQLValidator().getValidatedQuery(getConnection(),
                psql.toString(), featClass.getFeatureLayer().getMetadata().getHierarchyTable(),
                metadata.getFeatClassRelationTable());
        try {

            pstmt = conn.prepareStatement(query);
            pstmt.setLong(1, featClass.getId());
            executeUpdate(pstmt, query);

        } catch (SQLException e) {
            logger.error(e);
            throw new NFEIOException(msgs.getString("featureClass.hierarchyRel.delete.error"), e);
        } finally {
            close(pstmt);
        }

        // Then, for each related layer, removes rows where a feature of this class appears as a
        // child of that layer's hierarchy.
        for (NFEFeatureLayerMetadata lineAndPointFeatureLayerMetadata : lineAndPointFeatureLayersMetadatas) {
            psql = new StringBuilder();
            psql.append("DELETE FROM :hierTab WHERE child_layer_id = ? AND child_id IN ");
            psql.append("(select feature_id from :ftClassRelTab where feature_class_id=?)");
            query = getSQLValidator().getValidatedQuery(getConnection(),
                psql.toString(), lineAndPointFeatureLayerMetadata.getHierarchyTable(),
                metadata.getFeatClassRelationTable());
            try {

                pstmt = conn.prepareStatement(query);
                pstmt.setLong(1, featClass.getFeatureLayer().getId());
                pstmt.setLong(2, featClass.getId());
                executeUpdate(pstmt, query);

            } catch (SQLException e) {
                logger.error(e);
                throw new NFEIOException(msgs.getString("featureClass.hierarchyRel.delete.error"), e);
            } finally {
                close(pstmt);
            }
        }
    }


    /**
     * Deletes all the feature_feature class relations for the given feature class.
     * @param metadata Project metadata (table and sequence names etc.).
     * @param featClass Feature class.
     * @throws NFEIOException In case of a problem occurs retrieving information from the database.
     */
    public void deleteFeatureClassRel(NFEModelMetadata metadata, NFEFeatureClass featClass) throws NFEIOException {

        PreparedStatement pstmt = null;

        try {

            conn = getConnection();

            StringBuilder psql = new StringBuilder();
            psql.append("delete from :ftClassRelTab where feature_class_id = ?");
            String query = getSQLValidator().getValidatedQuery(getConnection(),
                    psql.toString(), metadata.getFeatClassRelationTable());
            pstmt = conn.prepareStatement(query);
            pstmt.setLong(1, featClass.getId());
            executeUpdate(pstmt, query);

        } catch (SQLException e) {
            throw new NFEIOException("Error in deleteFeatureClassRel", e);
        } finally {
            close(pstmt);
        }
    }

    /**
     * Drops the given feature layer attribute from the feature table.
     * @param metadata Feature layer metadata.
     * @param attrib Feature layer attribute.
     * @throws NFEIOException In caso of a problem occurs retrieving information from the database.
     */
    public void dropAttributeFromFeatureTable(NFEFeatureLayerMetadata metadata, NFEAttributeDescriptor attrib)
            throws NFEIOException {

        PreparedStatement pstmt = null;

        try {

            StringBuilder text = new StringBuilder();
            text.append("alter table :ftTab drop column ").append(Util.enquoteNameSQLName(conn, attrib.getName().trim().toUpperCase()));
            String query = getSQLValidator().getValidatedQuery(getConnection(),
                    text.toString(), metadata.getFeatureTable());

            conn = getConnection();
            pstmt = conn.prepareStatement(query);
            executeUpdate(pstmt, query);

        } catch (SQLException e) {
            logger.error(e);
            throw new NFEIOException(e);
        } finally {
            close(pstmt);
        }
    }

    /**
     * Deletes the feature class and its related predefined connected points
     * and attribute constraints.
     * @param modelMetadata Metadata of the project to which the feature class belongs.
     * @param featClass Feature class.
     * @throws NFEIOException In case of a problem occurs retrieving information from the database.
     */
    public void deleteFeatureClass(NFEModelMetadata modelMetadata,
            NFEFeatureClass featClass) throws NFEIOException {

        PreparedStatement pstmt = null;

        try {

            conn = getConnection();

            // Dependent rows are removed first, then the class row itself, matched on both layer
            // id and class id.
            deletePredefinedConnectedPointInfo(modelMetadata, featClass);
            deleteAttributeConstraints(modelMetadata, featClass);

            StringBuilder psql = new StringBuilder();
            psql.append("delete from :ftClassTab where feature_layer_id = ? and ");
            psql.append("id = ?");
            String query = getSQLValidator().getValidatedQuery(getConnection(),
                    psql.toString(), modelMetadata.getFeatClassTable());
            pstmt = conn.prepareStatement(query);
            pstmt.setLong(1, featClass.getFeatureLayer().getId());
            pstmt.setLong(2, featClass.getId());
            executeUpdate(pstmt, query);

        } catch (SQLException e) {
            throw new NFEIOException("Error in deleteFeatureClass", e);
        } finally {
            close(pstmt);
        }
    }

    /**
     * Deletes the feature class attributes constraints for the given list of feature classes.
     * @param modelMetadata Metadata of the project to which the feature class belongs.
     * @param featClasses Collecion of Features class to remove the attributes constraints.
     * @throws NFEIOException In case of a problem occurs retrieving information from the database.
     */
    public void deleteFeatureClassesAttributesConstraints(NFEModelMetadata modelMetadata,
            Collection<NFEFeatureClass> featClasses) throws NFEIOException {
        if ((featClasses != null) && (featClasses.size() > 0)) {
            PreparedStatement pstmt = null;
            try {

                conn = getConnection();
                // The ids are written directly into the IN list; for example, classes 4 and 9 give
                // "in(4,9)". A null or empty collection skips the statement.
                StringBuilder psql = new StringBuilder("delete from :ftClassAttrConstTab where feature_class_id in(");
                int count = 0;
                for (NFEFeatureClass featClass : featClasses) {
                    if (count > 0) {
                        psql.append(",");
                    }
                    psql.append(featClass.getId());
                    count++;
                }
                psql.append(")");
                String query = getSQLValidator().getValidatedQuery(getConnection(),
                    psql.toString(), modelMetadata.getFeatClassAttributesConstraintsTable());
                pstmt = conn.prepareStatement(query);
                executeUpdate(pstmt, query);
            } catch (SQLException e) {
                logger.debug("Error in deleteFeatureLayerAttribute" + e);
                throw new NFEIOException(e);
            } finally {
                close(pstmt);
            }
        }
    }

    /**
     * Deletes the given feature layer attributes.
     * @param modelMetadata Project metadata.
     * @param featureLayer Feature layer.
     * @param attributes Attributes to delete.
     * @throws NFEIOException In case of a problem occurs retrieving information from the database.
     */
    public void deleteFeatureLayerAttributes(NFEModelMetadata modelMetadata,
            NFEFeatureLayer featureLayer, Collection<NFEAttributeDescriptor> attributes) throws NFEIOException {

        try {
            for (NFEAttributeDescriptor attr : attributes) {
                deleteFeatureLayerAttribute(modelMetadata, featureLayer, attr);
            }
        } catch (NFEIOException e) {
            throw new NFEIOException("Error deleting feature layer attributes", e);
        }
    }

    /**
     * Deletes all the feature classes related to the given feature layer (including
     * their predefined connected points and attribute constraints).
     * @param modelMetadata Metadata of the project to which the feature class belongs.
     * @param featureLayer Feature layer.
     * @throws NFEIOException In case of a problem occurs retrieving information from the database.
     */
    public void deleteFeatureClasses(NFEModelMetadata modelMetadata, NFEFeatureLayer featureLayer) throws NFEIOException {

        PreparedStatement pstmt = null;

        try {

            conn = getConnection();

            // Dependent connected points and constraints are removed before the class rows that
            // they refer to.
            deletePredefinedConnectedPointInfo(modelMetadata, featureLayer.getFeatureClasses());
            deleteAttributeConstraints(modelMetadata, featureLayer.getFeatureClasses());

            StringBuilder psql = new StringBuilder();
            psql.append("delete from :ftClassTab where feature_layer_id = ?");
            String query = getSQLValidator().getValidatedQuery(getConnection(),
                    psql.toString(), modelMetadata.getFeatClassTable());                  
            pstmt = conn.prepareStatement(query);
            pstmt.setLong(1, featureLayer.getId());
            executeUpdate(pstmt, query.toString());

        } catch (SQLException e) {
            throw new NFEIOException("Error in deleteFeatureClasses", e);
        } finally {
            close(pstmt);
        }
    }

    /**
     * Delete given feature layer to the given mdoel.     
     * @param featureLayer feature layer to delete.
     * @param modelMetadata model metadata to witch the feature layer to delete belongs.
     * @throws NFEIOException In case of a problem occurs retrieving information from the database.
     */
    public void deleteFeatureLayerToProject(NFEFeatureLayer featureLayer,
            NFEModelMetadata modelMetadata) throws NFEIOException {

        PreparedStatement pstmt = null;

        StringBuilder psql = new StringBuilder();
        psql.append("delete from ").append("USER_SDO_NFE_MODEL_FTLAYER_REL");
        psql.append(" where feature_layer_id=?");

        try {

            conn = getConnection();
            pstmt = conn.prepareStatement(psql.toString());
            pstmt.setLong(1, featureLayer.getId());
            executeUpdate(pstmt, psql.toString());

        } catch (SQLException e) {
            logger.error(e);
            throw new NFEIOException("Error deleting feature layer [" + featureLayer.getName() + "] to project", e);
        } finally {
            close(pstmt);
        }
    }

    /**
     * Removes the feature class relations for all feature classes of the given feature layer.
     * @param modelMetadata Project metadata (including the feature layer table, sequence names etc.).
     * @param featureLayer Feature layer whose feature classes will be considered.
     * @throws NFEIOException
     */
    public void deleteFeatureClassRel(NFEModelMetadata modelMetadata, NFEFeatureLayer featureLayer) throws NFEIOException {
        // Deletes the class relations for each class currently held by the layer object.
        Collection<NFEFeatureClass> featClasses = featureLayer.getFeatureClasses();
        for (NFEFeatureClass featClass : featClasses) {
            deleteFeatureClassRel(modelMetadata, featClass);
        }
    }

    /**
     * Deletes the given attribute from related feature layer user data and feature class
     * attribute constraints.
     * @param modelMetadata Feature layer metadata (including the feature layer table, sequence names etc.).
     * @param featureLayer Feature layer whose feature classes will be considered.
     * @param attr Attribute to remove.
     * @throws NFEIOException Exception is generated in case some problem occurs (e.g. error connecting to the database).
     */
    private void deleteFeatureLayerAttribute(NFEModelMetadata modelMetadata, NFEFeatureLayer featureLayer,
            NFEAttributeDescriptor attr) throws NFEIOException {

        PreparedStatement pstmt = null;

        StringBuilder psql = new StringBuilder("delete from user_sdo_network_user_data where NETWORK=? and table_type=? and data_name=?");
        // The classes are copied into a List so they can be read by index while the
        // comma-separated IN list is built.
        List<NFEFeatureClass> featClasses = new ArrayList<NFEFeatureClass>(featureLayer.getFeatureClasses());
        NFEFeatureLayerMetadata fmeta = featureLayer.getMetadata();
        String networkName = fmeta.getNetworkName();

        try {

            conn = getConnection();
            pstmt = conn.prepareStatement(psql.toString());
            // Network, table and attribute names are upper-cased and trimmed to match the stored
            // form.
            pstmt.setString(1, networkName.trim().toUpperCase());
            pstmt.setString(2, fmeta.getFeatureTable().trim().toUpperCase());
            pstmt.setString(3, attr.getName().trim().toUpperCase());
            executeUpdate(pstmt, psql.toString());
            pstmt.close();

            // The constraint delete is skipped when the layer has no classes, because "in()" would
            // not be valid SQL.
            if ((featClasses != null) && (featClasses.size() > 0)) {
                psql = new StringBuilder("delete from :ftClassAtrrConstTab where upper(attribute_name)=upper(?) and feature_class_id in(");
                for (int i = 0; i < featClasses.size(); i++) {
                    psql.append(featClasses.get(i).getId());
                    if (i < featClasses.size() - 1) {
                        psql.append(",");
                    }
                }
                psql.append(")");
                String query = getSQLValidator().getValidatedQuery(getConnection(),
                    psql.toString(), modelMetadata.getFeatClassAttributesConstraintsTable());
                pstmt = conn.prepareStatement(query);
                pstmt.setString(1, attr.getName().trim().toUpperCase());
                executeUpdate(pstmt, query);
                pstmt.close();
            }

            // The per-layer user data row is removed last, after the network registration and the
            // constraints.
            deleteAttributeRef(modelMetadata, attr, fmeta);

        } catch (SQLException e) {
            logger.debug("Error in deleteFeatureLayerAttribute");
            throw new NFEIOException(e);
        } finally {
            close(pstmt);
        }
    }

    /**
     * Removes this attribute's row for the layer from the feature user data table, matching the
     * name ignoring case.
     */
    private void deleteAttributeRef(NFEModelMetadata modelMetadata,
            NFEAttributeDescriptor attr, NFEFeatureLayerMetadata fmeta) throws NFEIOException {

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        StringBuilder text = new StringBuilder();
        text.append("delete from :ftUsrDataTab where ");
        text.append("feature_layer_id = ? and ");
        text.append("upper(attribute_name) = upper(?)");
        String query = getSQLValidator().getValidatedQuery(getConnection(),
                text.toString(), modelMetadata.getFeatUserDataTable());
        try {

            conn = getConnection();

            pstmt = conn.prepareStatement(query);
            pstmt.setLong(1, fmeta.getFeatureLayerId());
            pstmt.setString(2, attr.getName());
            executeUpdate(pstmt, query);
            close(pstmt);

        } catch (SQLException ex) {
            throw new NFEIOException(ex);
        } finally {
            close(rs);
            close(pstmt);
        }
    }

    /**
     * Removes all the attribute constraints related to the given collection of feature classes.
     * @param modelMetadata Project metadata (including the feature layer table, sequence names etc.).
     * @param featClasses Feature classes whose constraints will be considered.
     * @throws NFEIOException
     */
    private void deleteAttributeConstraints(NFEModelMetadata modelMetadata, Collection<NFEFeatureClass> featClasses)
            throws NFEIOException {
        for (NFEFeatureClass featClass : featClasses) {
            deleteAttributeConstraints(modelMetadata, featClass);
        }
    }

    /**
     * Removes all the attribute constraints for the given feature class.
     * @param modelMetadata Project metadata (including the feature layer table, sequence names etc.).
     * @param featClass Feature class whose constraints will be considered.
     * @throws NFEIOException
     */
    private void deleteAttributeConstraints(NFEModelMetadata modelMetadata, NFEFeatureClass featClass) throws NFEIOException {
        PreparedStatement pstmt = null;
        try {
            conn = getConnection();
            StringBuilder psql = new StringBuilder();
            psql.append("delete from :ftClassAttrConstTab where feature_class_id = ?");
            String query = getSQLValidator().getValidatedQuery(getConnection(),
                    psql.toString(), modelMetadata.getFeatClassAttributesConstraintsTable());
            pstmt = conn.prepareStatement(query);
            pstmt.setLong(1, featClass.getId());
            executeUpdate(pstmt, query);
        } catch (Exception e) {
            throw new NFEIOException("Error in deleteAttributeConstraints", e);
        } finally {
            close(pstmt);
        }
    }

    /**
     * Removes the predefined connected point information for the given collection of feature classes.
     * @param modelMetadata Project metadata (including the feature layer table, sequence names etc.).
     * @param featClasses Feature classes to consider.
     * @throws NFEIOException
     */
    private void deletePredefinedConnectedPointInfo(NFEModelMetadata modelMetadata,
            Collection<NFEFeatureClass> featClasses) throws NFEIOException {
        for (NFEFeatureClass featClass : featClasses) {
            deletePredefinedConnectedPointInfo(modelMetadata, featClass);
        }
    }

    /**
     * Removes the predefined connected point information for the given feature class.
     * @param modelMetadata Project metadata (including the feature layer table, sequence names etc.).
     * @param featClass Feature class to consider.
     * @throws NFEIOException
     */
    private void deletePredefinedConnectedPointInfo(NFEModelMetadata modelMetadata,
            NFEFeatureClass featClass) throws NFEIOException {

        PreparedStatement pstmt = null;

        try {

            conn = getConnection();

            StringBuilder psql = new StringBuilder();
            // A class is matched on either side of the link, so rows where it is the line class
            // and rows where it is the point class are both removed.
            psql.append("delete from :ftClassDefConnPtTab where line_feature_class_id = ? or point_feature_class_id = ?");
            String query = getSQLValidator().getValidatedQuery(getConnection(),
                psql.toString(), modelMetadata.getFeatClassDefaultConnectedPointTable());
            pstmt = conn.prepareStatement(query);
            pstmt.setLong(1, featClass.getId());
            pstmt.setLong(2, featClass.getId());
            executeUpdate(pstmt, query);
            pstmt.close();

        } catch (SQLException e) {
            throw new NFEIOException("Error in deletePredefinedConnectedPointInfo", e);
        } finally {
            close(pstmt);
        }
    }

    /**
     * Creates an attribute constraint.
     * @param metadata Project metadata (including the feature layer table, sequence names etc.).
     * @param featClass Feature class that owns the constraint.
     * @param attrCons Attribute constraint.
     * @throws NFEIOException If there's a problem communicating with the database.
     */
    private void createAttributeConstraint(NFEModelMetadata metadata,
            NFEFeatureClass featClass, NFEAttributeConstraint attrCons) throws NFEIOException {

        if (attrCons == null) {
            throw new IllegalArgumentException("null feature class' attribute constraint");
        }

        PreparedStatement pstmt = null;

        StringBuilder psql = new StringBuilder();
        psql.append("INSERT INTO :ftClassAttrConstTab");
        psql.append("(id, feature_class_id, attribute_name, default_value, visible, editable) ");
        psql.append("VALUES(?, ?, ?, ?, ?, ?)");
        String query = getSQLValidator().getValidatedQuery(getConnection(),
                psql.toString(), metadata.getFeatClassAttributesConstraintsTable());

        try {

            conn = getConnection();

            pstmt = conn.prepareStatement(query);
            pstmt.setLong(1, attrCons.getId());
            pstmt.setLong(2, featClass.getId());
            pstmt.setString(3, attrCons.getAttributeDescriptor().getName());
            // A null default value is stored as an empty string rather than as SQL NULL.
            if (attrCons.getDefaultValue() != null) {
                pstmt.setString(4, attrCons.getDefaultValue().toString());
            } else {
                pstmt.setString(4, "");
            }
            if (attrCons.isVisible()) {
                pstmt.setString(5, "Y");
            } else {
                pstmt.setString(5, "N");
            }
            if (attrCons.isReadOnly()) {
                // The column stores editability, which is the inverse of read-only, so a read-only
                // constraint writes "N" and an editable one writes "Y".
                pstmt.setString(6, "N");
            } else {
                pstmt.setString(6, "Y");
            }
            executeUpdate(pstmt, query);

        } catch (Exception e) {
            throw new NFEIOException("Error in creating attribute constraint [" + attrCons + "]", e);
        } finally {
            close(pstmt);
        }
    }

    /**
     * Inserts the predefined connected point information into the database.
     * @param metadata Metadata of the current model.
     * @param predefPoints Predefined points to save into the database.
     * @throws NFEIOException
     */
    private void createPredefinedConnectedPointsInfo(NFEModelMetadata metadata,
            Collection<NFEPredefinedConnectedPoint> predefPoints) throws NFEIOException {

        for (NFEPredefinedConnectedPoint predefPoint : predefPoints) {
            createPredefinedConnectedPointInfo(metadata, predefPoint);
        }
    }

    /**
     * Inserts the predefined connected point information into the database.
     * @param metadata Metadata of the current model.
     * @param predefPoint Predefined point to save into the database.
     * @throws NFEIOException
     */
    private void createPredefinedConnectedPointInfo(NFEModelMetadata metadata , NFEPredefinedConnectedPoint predefPoint)
            throws NFEIOException {

        if (predefPoint == null) {
            throw new IllegalArgumentException("null predefined point info");
        }

        NFEFeatureClass lineFeatClass = predefPoint.getLineFeatureClass();
        NFEFeatureClass pointFeatClass = predefPoint.getPointFeatureClass();

        if (lineFeatClass == null) {
            throw new IllegalArgumentException("null predefined point info's line feature class");
        }

        if (pointFeatClass == null) {
            throw new IllegalArgumentException("null predefined point info's point feature class");
        }

        PreparedStatement pstmt = null;

        StringBuilder psql = new StringBuilder();
        psql.append("INSERT INTO :ftClassDefConnPtTab ");
        psql.append("(id, line_feature_class_id, point_feature_class_id, position_percentage) ");
        psql.append("values(?,?,?,?)");
        String query = getSQLValidator().getValidatedQuery(getConnection(),
                psql.toString(), metadata.getFeatClassDefaultConnectedPointTable());

        try {

            conn = getConnection();

            pstmt = conn.prepareStatement(query);
            pstmt.setLong(1, predefPoint.getId());
            pstmt.setLong(2, predefPoint.getLineFeatureClass().getId());
            pstmt.setLong(3, predefPoint.getPointFeatureClass().getId());
            pstmt.setDouble(4, predefPoint.getPosition());
            executeUpdate(pstmt, query);

        } catch (SQLException e) {
            logger.error(e);
            throw new NFEIOException("Error in createPredefinedConnectedPointInfo", e);
        } finally {
            close(pstmt);
        }
    }

    /**
     * Inserts a catalog definition and its values.
     * @param metadata Metadata associated to the model that will be constrained with the given
     *        catalog.
     * @param catalog Catalog to be inserted.
     * @throws NFEIOException In case of a problem occurs retrieving information from the database.
     */
    public void saveCatalog(NFEModelMetadata metadata, NFECatalog catalog)
            throws NFEIOException {

        PreparedStatement pstmt = null;

        try {
            // The catalog name is checked ignoring case before insertion, so "Roads" and "ROADS"
            // count as duplicates.
            if (catalogNameExists(conn, metadata.getFeatUserDataCatalogTable(), catalog.getName())) {
                throw new NFEIOException("A Catalog with the name " + catalog.getName() + " already exists.", NFEIOException.CATALOG_ALREADY_EXISTS);
            }
        } catch (SQLException ex) {
            throw new NFEIOException("Problem validating catalog name", ex);
        }

        try {

            StringBuilder psql = new StringBuilder();
            psql.append("insert into :ftUsrDataCatTab (id, data_type, name) ");
            psql.append("values(?, ?, ?)");
            String query = getSQLValidator().getValidatedQuery(getConnection(),
                    psql.toString(), metadata.getFeatUserDataCatalogTable());

            pstmt = conn.prepareStatement(query);
            pstmt.setLong(1, catalog.getId());
            pstmt.setString(2, catalog.getAttributeType().toString());
            pstmt.setString(3, catalog.getName());
            executeUpdate(pstmt, query);
            close(pstmt);

            // The catalog row is inserted before its values, which refer to it by catalog_id.
            Collection<NFECatalogValue> catValues = catalog.getCatalogValues();
            if (catValues != null) {
                for (NFECatalogValue catVal : catValues) {
                    psql = new StringBuilder();
                    psql.append("insert into :ftUsrDataCatValTab (id, catalog_id, value) ");
                    psql.append("values(?, ?, ?)");
                    query = getSQLValidator().getValidatedQuery(getConnection(),
                            psql.toString(), metadata.getFeatUserDataCatalogValueTable());
                    pstmt = conn.prepareStatement(query);
                    pstmt.setLong(1, catVal.getId());
                    pstmt.setLong(2, catalog.getId());
                    // A null value is stored as an empty string.
                    pstmt.setString(3, catVal.getValue() != null ? catVal.getValue().toString() : "");
                    executeUpdate(pstmt, query);
                }
            }

        } catch (Exception e) {
            throw new NFEIOException("Problem saving catalog", e);
        } finally {
            close(pstmt);
        }
    }

    /**
     * Checks if there is already a catalog with the same name on the database.
     * @param connection Current database connection
     * @param tableName Table that stores all role catalogs.
     * @param catalogName Catalog name to be verified.
     * @return <code>true</code> if a catalog with the given name already exists
     * @throws SQLException In case of a problem occurs retrieving information from the database.
     */
    private boolean catalogNameExists(Connection connection, String tableName, String catalogName) throws SQLException {

        boolean result = false;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        // The table name is quoted by Util rather than bound, since identifiers cannot be bind
        // parameters.
        StringBuilder strBufferCmd = new StringBuilder("select count(*) from "+Util.enquoteTableName(connection, tableName));
        strBufferCmd.append(" where upper(name) = upper(?)");

        try {
            pstmt = connection.prepareStatement(strBufferCmd.toString());
            pstmt.setString(1, catalogName);
            rs = executeQuery(pstmt, strBufferCmd.toString());
            if (rs.next()) {
                result = rs.getLong(1) > 0;
            }
        } finally {
            close(rs);
            close(pstmt);
        }
        return result;
    }    

    /**
     * Checks if there is any related rule that involves the given feature class.
     * @param featClass Feature class whose rules will be checked.
     * @return <code>true</code> if there is any related rule.
     * @throws NFEIOException In case of a problem occurs retrieving information from the database.
     */
    public boolean hasRelatedRules(NFEFeatureClass featClass) throws NFEIOException {

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        // Starts as true, so a count query that returned no row would report that rules are
        // present.
        boolean presence = true;

        StringBuilder psql = new StringBuilder();
        // Line-point rules where the class is the line side or the point side are counted.
        psql.append("select count(*) from :lnPtRuleTab where (line_feature_layer_id=? and ");
        psql.append("line_feature_class_id=?) or (point_feature_layer_id=? and point_feature_class_id=?)");
        String query = getSQLValidator().getValidatedQuery(getConnection(),
                psql.toString(), getModel().getMetadata().getLinePointRuleTable());
        try {
            pstmt = conn.prepareStatement(query.toString());
            pstmt.setLong(1, featClass.getFeatureLayer().getId());
            pstmt.setLong(2, featClass.getId());
            pstmt.setLong(3, featClass.getFeatureLayer().getId());
            pstmt.setLong(4, featClass.getId());
            rs = executeQuery(pstmt, query.toString());
            if (rs.next()) {
                presence = rs.getLong(1) > 0;
            }

        } catch (SQLException ex) {
            throw new NFEIOException(ex);
        } finally {
            close(rs);
            close(pstmt);
        }
        return presence;
    }

    /**
     * Checks whether if there is any related rule of a specific feature layer.
     * @param featLayer feature layer.
     * @return <true> the feature layer has related rule.
     * @throws NFEIOException In case of a problem occurs retrieving information from the database.
     */
    public boolean hasRelatedRules(NFEFeatureLayer featLayer)
            throws NFEIOException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        boolean presence = true;
        StringBuilder psql = new StringBuilder();
        psql.append("select count(*) from :lnPtRuleTab where line_feature_layer_id=? or point_feature_layer_id=?");
        String query = getSQLValidator().getValidatedQuery(getConnection(),
                psql.toString(), getModel().getMetadata().getLinePointRuleTable());
        try {
            pstmt = conn.prepareStatement(query.toString());
            pstmt.setLong(1, featLayer.getId());
            pstmt.setLong(2, featLayer.getId());
            rs = executeQuery(pstmt, query.toString());
            if (rs.next()) {
                presence = rs.getLong(1) > 0;
            }
        } catch (SQLException ex) {
            throw new NFEIOException(ex);
        } finally {
                close(rs);
                close(pstmt);
        }
        return presence;
    }   

    /**
     * Checks whether if there is any element in the given feature class or not.
     * @param featClass feature class.
     * @return <true> if there is not elements, <false> otherwise.
     * @throws NFEIOException In case of a problem occurs retrieving information from the database.
     */
    public boolean isFeatureTableEmpty(NFEFeatureClass featClass)
            throws NFEIOException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        // Starts as true; a count of 0 or a missing row reports the table as empty.
        boolean isEmpty = true;
        StringBuilder psql = new StringBuilder();
        psql.append("select count(*) from :ftTab where feature_id in ");
        psql.append("(select feature_id from :ftClassRelTab where feature_class_id=?)");
        String query = getSQLValidator().getValidatedQuery(getConnection(),
                psql.toString(), featClass.getFeatureLayer().getMetadata().getFeatureTable(),
                getModel().getMetadata().getFeatClassRelationTable());
        try {
            pstmt = conn.prepareStatement(query.toString());
            pstmt.setLong(1, featClass.getId());
            rs = executeQuery(pstmt, query.toString());
            if (rs.next()) {
                isEmpty = rs.getLong(1) <= 0;
            }
        } catch (SQLException ex) {
            throw new NFEIOException(ex);
        } finally {
            close(rs);
            close(pstmt);
        }
        return isEmpty;
    }

    /**
     * Checks whether if there is any element in the given feature layer or not.
     * @param featLayer feature layer.
     * @return <true> if there is not elements, <false> otherwise.
     * @throws NFEIOException In case of a problem occurs retrieving information from the database.
     */
    public boolean isFeatureTableEmpty(NFEFeatureLayer featLayer)
            throws NFEIOException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        boolean isEmpty = true;
        StringBuilder psql = new StringBuilder();
        psql.append("select count(*) from :ftTab");
        String query = getSQLValidator().getValidatedQuery(getConnection(),
                psql.toString(), featLayer.getMetadata().getFeatureTable());
        try {
            pstmt = conn.prepareStatement(query);
            rs = executeQuery(pstmt, query);
            if (rs.next()) {
                isEmpty = rs.getLong(1) <= 0;
            }
        } catch (SQLException ex) {
            throw new NFEIOException(ex);
        } finally {
            close(rs);
            close(pstmt);
        }
        return isEmpty;
    }

    /**
     * Registers a feature layer attributes.
     * @param modelMetadata Model metadata.
     * @param featureLayerMetadata Feature layer metadata.
     * @param attrDescr Attribute descriptor.
     * @return <code>true</code> if the attribute was successfully registered
     * @throws NFEIOException
     */
    private boolean registerFeatureLayerAttribute(NFEModelMetadata modelMetadata,
            NFEFeatureLayerMetadata featureLayerMetadata,
            NFEAttributeDescriptor attrDescr) throws NFEIOException {

        PreparedStatement pstmt = null;
        boolean registered = false;

        try {

            if (!isAttributeRegistered(featureLayerMetadata.getNetworkName(),
                    featureLayerMetadata.getFeatureTable(), attrDescr)) {

                StringBuilder sql = new StringBuilder();
                sql.append("INSERT INTO user_sdo_network_user_data");
                sql.append("(NETWORK, table_type, data_name, data_type, data_length, category_id) VALUES(?, ?, ?, ?, ?, ?)");

                conn = getConnection();
                pstmt = conn.prepareStatement(sql.toString());
                pstmt.setString(1, featureLayerMetadata.getNetworkName());
                pstmt.setString(2, featureLayerMetadata.getFeatureTable());
                pstmt.setString(3, attrDescr.getName().trim().toUpperCase());
                pstmt.setString(4, attrDescr.getType().toString());
                pstmt.setInt(5, attrDescr.getLength());
                pstmt.setInt(6, attrDescr.getCategory());
                executeUpdate(pstmt, sql.toString());
                // The per-layer user data row is added only after the network-level row has been
                // inserted.
                addFeatureLayerUserData(modelMetadata, featureLayerMetadata, attrDescr);
                registered = true;
            } else {
                logger.debug("Feature layer attribute [" + attrDescr.getName() + "] already registered");
            }
        } catch (Exception e) {
            logger.debug("Error registering feature layer attribute [" + attrDescr.getName() + "]: " + e);
            throw new NFEIOException(e);
        } finally {
            close(pstmt);
        }
        return registered;
    }

    private void addFeatureLayerUserData(NFEModelMetadata modelMetadata,
            NFEFeatureLayerMetadata featureLayerMetadata,
            NFEAttributeDescriptor attr) throws NFEIOException {

        PreparedStatement pstmt2 = null;

        try {

            conn = getConnection();

            // The row id comes from the sequence registered for the user data table; if the id is
            // not positive, nothing is inserted and no error is raised.
            long id = JDBCUtils.getSequenceNextValue(conn,
                    modelMetadata.getTableSequence(modelMetadata.getFeatUserDataTable()));

            if (id > 0) {

                StringBuilder psql2 = new StringBuilder();
                psql2.append("insert into :ftUsrDataTab (id, feature_layer_id, attribute_name, catalog_id) ");
                psql2.append("values(?, ?, ?, ?)");
                String query = getSQLValidator().getValidatedQuery(getConnection(),
                        psql2.toString(), modelMetadata.getFeatUserDataTable());
                pstmt2 = conn.prepareStatement(query);
                pstmt2.setLong(1, id);
                pstmt2.setLong(2, featureLayerMetadata.getFeatureLayerId());
                // The name is stored trimmed and upper-cased, which matches the lookups elsewhere
                // in this class.
                pstmt2.setString(3, attr.getName().trim().toUpperCase());
                NFECatalog cat = attr.getCatalog();
                if (cat != null) {
                    pstmt2.setLong(4, cat.getId());
                } else {
                    // An attribute with no catalog stores NULL in catalog_id.
                    pstmt2.setNull(4, Types.NUMERIC);
                }
                executeUpdate(pstmt2, query);

            }

        } catch (SQLException ex) {
            throw new NFEIOException(ex);
        } finally {
            close(pstmt2);
        }
    }

    private boolean isAttributeRegistered(String networkName, String tableType,
            NFEAttributeDescriptor attr) throws SQLException {

        PreparedStatement pstmt = null;
        String sql = "SELECT data_type FROM user_sdo_network_user_data WHERE network=? AND table_type=? AND data_name=?";
        boolean result = false;

        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, networkName);
            pstmt.setString(2, tableType);
            pstmt.setString(3, attr.getName().trim().toUpperCase());
            ResultSet rs = executeQuery(pstmt, sql);
            if (rs.next()) {
                result = true;
                String dType = rs.getString(1);
                // A name match counts as registered even when the stored data type differs; the
                // mismatch is only logged as a warning and the caller still skips the insert.
                if (!NFEAttributeType.parseString(dType).equals(attr.getType())) {
                    logger.warn("An attribute with name [" + attr.getName() + "] and " +
                                "type [" + dType + "] is already registered for network [" + networkName + "] " +
                                "and feature table [" + tableType + "]");
                }
            }
        } catch (SQLException ex) {
            logger.debug("error registering feature layer attribute [" + attr.getName() + "]");
            throw ex;
        } finally {
            close(pstmt);
        }
        return result;
    }

    private boolean featureLayerExists(String networkName, String featureLayerName) throws SQLException {

        PreparedStatement stmt = null;
        boolean result = false;

        String sql = "select count(*) from user_sdo_network_feature where network= ? and feature_layer_name= ?";

        try {

            conn = getConnection();
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, networkName);
            stmt.setString(2, featureLayerName);
            ResultSet rs = executeQuery(stmt, sql);

            if (rs.next()) {
                result = rs.getLong(1) > 0;
            }

        } catch (SQLException ex) {
            logger.debug("Error verifying if feature layer exists: " + ex.getMessage());
            throw ex;
        } finally {
            close(stmt);
        }

        return result;
    }

    private void createFeatureTable(String featureTable, Collection<NFEAttributeDescriptor> providedAttribs)
             throws NFEIOException, SQLException {

        if (JDBCUtils.tableExists(conn, featureTable)) {
            throw new NFEIOException("A table called " + featureTable + " already exists in the database",
                    NFEIOException.TABLE_ALREADY_EXISTS);
        }

        // The "_LT" suffix is checked as well as the plain name, so a name that clashes with an
        // existing "<name>_LT" table is refused before the CREATE runs.
        if (JDBCUtils.tableExists(conn, featureTable+"_LT")) {
            throw new NFEIOException("A table called " + featureTable + " already exists in the database",
                    NFEIOException.TABLE_ALREADY_EXISTS);
        }

        PreparedStatement pstmt = null;
        List<String> tableNames = new ArrayList<String>();

        StringBuilder psql = new StringBuilder("CREATE TABLE :ftTab ( feature_id NUMBER PRIMARY KEY, ");
        tableNames.add(featureTable);
        // Every feature table gets the fixed columns feature_id (primary key), NFE_PARENT$ and
        // NFE_PARENT_LAYER$ ahead of the caller's attributes.
        psql.append("NFE_PARENT$").append(" NUMBER, ").append("NFE_PARENT_LAYER$").append(" NUMBER");
        for (NFEAttributeDescriptor provAttr : providedAttribs) {
            psql.append(", " + Util.enquoteNameSQLName(conn, provAttr.getName()) + " ").append(provAttr.getType().toString());
            if (NFEAttributeType.VARCHAR2.equals(provAttr.getType()) && provAttr.getLength() > 0) {
                psql.append("("+provAttr.getLength()+")");
            }
        }
        psql.append(" )");
        String query = getSQLValidator().getValidatedQuery(getConnection(),
                psql.toString(), tableNames.toArray(new String[tableNames.size()]));

        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(query);
            executeUpdate(pstmt, query);
        } catch (SQLException ex) {
            // Error 903 (invalid table name) and 904 (invalid column name) are mapped to typed
            // exceptions; any other SQLException is rethrown unchanged to the caller.
            if (ex != null && ex.getErrorCode() == 903) {
                throw new NFEIOException("Feature Table: " + msgs.getString("validation.sqlName.error"), NFEIOException.WRONG_TABLE_NAME);
            } else if (ex != null && ex.getErrorCode() == 904) {
                throw new NFEIOException("Review the name of the attributes. \n"
                    +"A valid attribute name must begin with a letter, be less than or equal to 30 characters, and consist of only alphanumeric characters and the special characters $, _, and #. \n"
                    +"If it contains other characters, then it must be enclosed in double quotation marks. \n"
                    +"It may not be a reserved word.",
                    NFEIOException.INVALID_COLUMN_NAME);            
            } else {
                logger.error("Error creating feature table [" + featureTable + "]: " + ex.getMessage());
                throw ex;
            }
        } finally {
            close(pstmt);
        }
    }

    private void createFeatureLayer(NFEFeatureLayerMetadata featureLayerMetadata)
            throws SQLException, NFEIOException {

        PreparedStatement stmt = null;

        try {

            // iniciamos la capa
            String sql = "{call sdo_net.add_feature_layer(?, ?, ?, ?, ?, ?)}";

            conn = getConnection();
            stmt = conn.prepareCall(sql);
            stmt.setString(1, featureLayerMetadata.getNetworkName());
            stmt.setString(2, featureLayerMetadata.getFeatureLayerName());
            // The third argument is passed as the fixed value 10.
            stmt.setInt(3, 10);
            stmt.setString(4, featureLayerMetadata.getFeatureTable());
            stmt.setString(5, featureLayerMetadata.getRelationTable());
            stmt.setString(6, featureLayerMetadata.getHierarchyTable());
            execute(stmt, sql);
            close(stmt);

            // The layer registration is committed before the primary keys are added, so it
            // persists even if a later constraint statement fails.
            conn.commit();

            // primary keys

            String sqlRelationPK = "alter table :relTab add constraint "
                    + Util.checkSQLName("pk_" + featureLayerMetadata.getRelationTable(), NFEConstants.MAX_LENGTH_OBJECT_NAME)
                    + " primary key (feature_id, sequence)";
            String query = getSQLValidator().getValidatedQuery(getConnection(),
                    sqlRelationPK, featureLayerMetadata.getRelationTable());
            conn = getConnection();
            stmt = conn.prepareStatement(query);
            execute(stmt, query);
            close(stmt);

            String sqlHierarchyPK = "alter table :hierTab add constraint "
                    + Util.checkSQLName("pk_" + featureLayerMetadata.getHierarchyTable(), NFEConstants.MAX_LENGTH_OBJECT_NAME)
                    + " primary key (child_layer_id, child_id)";
            query = getSQLValidator().getValidatedQuery(getConnection(),
                    sqlHierarchyPK, featureLayerMetadata.getHierarchyTable());
            conn = getConnection();
            stmt = conn.prepareStatement(query);
            execute(stmt, query);
            close(stmt);
            conn.commit();

        } catch (SQLException ex) {
            // Only error 903 is translated; any other failure, including one from the constraint
            // statements, is rethrown as is.
            if (ex != null && ex.getErrorCode() == 903) {
                throw new NFEIOException("Table Name: " + msgs.getString("validation.sqlName.error"),
                        NFEIOException.WRONG_TABLE_NAME);
            }
            throw ex;
        } finally {
            close(stmt);
        }
    }

    private long fetchFeatureLayerId(String networkName, String featureLayerName) throws SQLException {

        long featLayerId = -1;
        CallableStatement stmt = null;
        String sql = "{? = call sdo_net.get_feature_layer_id(?, ?)}";

        try {

            conn = getConnection();
            stmt = conn.prepareCall(sql);
            stmt.registerOutParameter(1, Types.NUMERIC);
            stmt.setString(2, networkName);
            stmt.setString(3, featureLayerName);
            execute(stmt, sql);
            // Returns whatever id the database function reports; the -1 initial value is never
            // returned from this method.
            return stmt.getLong(1);
        } catch (SQLException se) {
            logger.debug("Error fetching featureLayerId for networkName=[" + networkName
                    + "] featureLayerName=[" + featureLayerName + "] : " + se.getMessage());
            throw se;
        } finally {
            close(stmt);
        }
    }


    /**
     * Retrieves the list of catalogs associated to the given model.
     * @param model Model.
     * @return List of catalogs associated to the given model.
     * @throws NFEIOException In case of a problem occurs retrieving information from the database.
     */
    public List<NFECatalog> getCatalogs(NFEModel model) throws NFEIOException
    {
        List<NFECatalog> catalogs = new ArrayList<NFECatalog>();
        PreparedStatement pstmt = null;
        NFEModelMetadata modelMetadata = model.getMetadata();
        NFEModelObjectFactory modelObjectFactory = model.getModelObjectFactory();
        ResultSet rs = null;

        try
        {
            String query = getSQLValidator()
                    .getValidatedQuery(getConnection(),"SELECT id, name, data_type FROM :ftUsrDataCatTab", modelMetadata.getFeatUserDataCatalogTable());
            try
            {
                pstmt = getConnection().prepareStatement(query);
                rs =  executeQuery(pstmt, query);

                NFECatalog cat;
                while (rs.next())
                {
                    // Catalog values are loaded with a separate query per catalog while the outer
                    // result set stays open.
                    cat = modelObjectFactory.createCatalog(rs.getLong(1));
                    cat.setName(rs.getString(2));
                    cat.setAttributeType(NFEAttributeType.parseString(rs.getString(3)));
                    for (NFECatalogValue catVal : getCatalogValues(model, cat))
                    {
                        cat.addCatalogValue(catVal);
                    }
                    catalogs.add(cat);
                }
            }
            finally
            {
                close(rs);
                close(pstmt);
            }
        }
        catch (Exception e)
        {
            throw new NFEIOException("Error in getCatalogValuesForProject", e);
        }
        finally
        {
            close(rs);
            close(pstmt);
        }
        
        return catalogs;
    }

    /**
     * Retrieves the list of values associated with the given catalog.
     * @param model Model.
     * @param cat Catalog.
     * @return List of values associated with the given catalog.
     * @throws Exception In case of a problem occurs retrieving information from the database.
     */
    private List<NFECatalogValue> getCatalogValues(NFEModel model, NFECatalog cat) throws Exception
    {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<NFECatalogValue> values = new ArrayList<NFECatalogValue>();
        NFEModelMetadata modelMetadata = model.getMetadata();
        String query = getSQLValidator().getValidatedQuery(getConnection()," SELECT id, value FROM :ftUsrDataCatValTab WHERE catalog_id = ?",
                modelMetadata.getFeatUserDataCatalogValueTable());

        try
        {
            pstmt = getConnection().prepareStatement(query);
            pstmt.setLong(1, cat.getId());
            rs =  executeQuery(pstmt, query);
            NFECatalogValue catVal;
            while (rs.next())
            {
                catVal = new NFECatalogValue();
                catVal.setId(rs.getLong(1));
                // Values are converted according to the catalog's attribute type.
                catVal.setValue(NFEUtil.getResultSetColumnValue(rs, "VALUE",cat.getAttributeType()));
                values.add(catVal);
            }
        }
        finally
        {
            close(rs);
            close(pstmt);
        }
        
        return values;
    }

    /**
     * Replaces the values associated with the given catalog.
     * @param modelMetadata Model metadata.
     * @param catalogId Id of the catalog whose values will be replaced.
     * @param newValues New values.
     * @throws NFEIOException In case of a problem occurs retrieving information from the database.
     * @throws SQLException
     */
    public void updateCatalogValues(NFEModelMetadata modelMetadata,
            long catalogId,
            Collection<NFECatalogValue> newValues) throws NFEIOException, SQLException {

        PreparedStatement pstmt = null;

        // A null collection is rejected; an empty one deletes all values and inserts none.
        if (newValues == null) {
            throw new IllegalArgumentException("null catalog value collection");
        }

        try {
            String query = getSQLValidator().getValidatedQuery(getConnection(),
                    "delete from :ftUsrDataCatValTab where catalog_id = ?", modelMetadata.getFeatUserDataCatalogValueTable());
            // All existing values are deleted before the new ones are inserted, so the result
            // replaces the stored set rather than merging with it.
            pstmt = conn.prepareStatement(query);
            pstmt.setLong(1, catalogId);
            executeUpdate(pstmt, query);
            close(pstmt);
            for (NFECatalogValue catVal : newValues) {
                StringBuilder psql =new StringBuilder();
                psql.append("insert into :ftUsrDataCatValTab (id, catalog_id, value) values(?, ?, ?)");
                query = getSQLValidator().getValidatedQuery(getConnection(),
                        psql.toString(), modelMetadata.getFeatUserDataCatalogValueTable());
                pstmt = conn.prepareStatement(query);
                pstmt.setLong(1, catVal.getId());
                pstmt.setLong(2, catalogId);
                pstmt.setString(3, catVal.getValue() != null ? catVal.getValue().toString() : "");
                executeUpdate(pstmt, query);
            }
        } finally {
            close(pstmt);
        }
    }

    /**
     * For each feature layer that has an attribute constrained by the given catalog, this
     * method returns the list of attributes that use the catalog. See {@link NFECatalog}
     * for more information on modeled catalogs.
     * @param modelMetadata Metadata of the model that attributes share the catalog.
     * @param catalogId Id of the catalog whose attributes will be retrieved.
     * @return The list of attributes that use the given catalog grouped by their related
     *         feature layer.
     * @throws NFEIOException
     */
    public Map<Long, Collection<String>> fetchFeatLayersAttributesUsingCatalog(NFEModelMetadata modelMetadata, long catalogId)
            throws NFEIOException {
        Map<Long, Collection<String>> attribsMap = new HashMap<Long, Collection<String>>();

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            StringBuilder text0 = new StringBuilder();
            text0.append("select feature_layer_id, attribute_name from :ftUsrDataTab where catalog_id = ?");
            String query0 = getSQLValidator().getValidatedQuery(getConnection(),
                    text0.toString(), modelMetadata.getFeatUserDataTable());
            pstmt = conn.prepareStatement(query0);
            pstmt.setLong(1, catalogId);
            rs = executeQuery(pstmt, query0);
            while (rs.next()) {
                long featLayerId = rs.getLong(1);
                String attrName = rs.getString(2);
                // Groups attribute names by layer id, creating each layer's list on first use.
                Collection<String> affectedAttribNames = attribsMap.get(featLayerId);
                if (affectedAttribNames == null) {
                    affectedAttribNames = new LinkedList<String>();
                    attribsMap.put(featLayerId, affectedAttribNames);
                }
                affectedAttribNames.add(attrName);
            }
        } catch (Exception e) {
            throw new NFEIOException(e);
        } finally {
            close(rs);
            close(pstmt);
        }

        return attribsMap;
    }
    
    /**
     * Deletes the given catalog values and the catalog itself.
     * @param modelMetadata Model metadata.
     * @param catalogId Catalog to delete.
     * @throws NFEIOException In case of any problem occurs (such as problem
     *         communicating with the database).
     */
    public void deleteCatalog(NFEModelMetadata modelMetadata, Long catalogId) throws NFEIOException
    {
        PreparedStatement pstmt = null;

        try
        {
            // Values are deleted before the catalog row they refer to.
            String query = getSQLValidator().getValidatedQuery(getConnection(),
                    "delete from :ftUsrDataCatValTab where catalog_id = ?", modelMetadata.getFeatUserDataCatalogValueTable());
            pstmt = conn.prepareStatement(query);
            pstmt.setLong(1, catalogId);
            executeUpdate(pstmt, query);
            close(pstmt);
            String query0 = getSQLValidator().getValidatedQuery(getConnection(),
                    "delete from :ftUsrDataCatTab where id = ?", modelMetadata.getFeatUserDataCatalogTable());
            pstmt = conn.prepareStatement(query0);
            pstmt.setLong(1, catalogId);
            executeUpdate(pstmt, query0);
            close(pstmt);
        }
        catch (Exception ex)
        {
            throw new NFEIOException(ex);
        }
        finally
        {
            close(pstmt);
        }
    }

    /**
     * Updates attribute constraints.
     * @param modelMetadata Metadata of the project that owns the attribute constraints
     *        to be updated.
     * @param featClassId Id of the feature class that owns the constraint. 
     * @param attrName Name of the attribute whose constraints will be updated.
     * @param defaultValue New default value.
     * @throws NFEIOException
     */
    public void updateAttributeConstraints(NFEModelMetadata modelMetadata,
            Long featClassId, String attrName, String defaultValue) throws NFEIOException {

        PreparedStatement stmt = null;

        StringBuilder text = new StringBuilder();
        text.append("update :ftClassAttrConstrTab set default_value = ? where upper(attribute_name) = upper(?) and feature_class_id = ?");
        String query = getSQLValidator().getValidatedQuery(getConnection(),
                text.toString(), modelMetadata.getFeatClassAttributesConstraintsTable());

        try {
            conn = getConnection();
            stmt = conn.prepareStatement(query);
            // A null or blank default is stored as SQL NULL; any other value is stored trimmed.
            if ((defaultValue != null) && (!defaultValue.trim().equals(""))) {
                stmt.setString(1, defaultValue.trim());
            } else {
                stmt.setNull(1, Types.VARCHAR);
            }
            stmt.setString(2, attrName);
            stmt.setLong(3, featClassId);
            executeUpdate(stmt, query);

        } catch (Exception e) {
            throw new NFEIOException("Error in updateAttributeConstraint", e);
        } finally {
            close(stmt);
        }
    }

    /**
     * Returns path layers when pathLayers is true and all other layers otherwise.
     */
    public Collection<ModelFeatLayerRelation> fetchModelFeatureLayersRelations(NFEModelMetadata modelMetadata, boolean pathLayers)
            throws NFEIOException
    {
        Collection<ModelFeatLayerRelation> result = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        StringBuilder psql = new StringBuilder();
        psql.append(" SELECT feature_layer_id, hierarchy_level, z_order FROM ");
        psql.append("USER_SDO_NFE_MODEL_FTLAYER_REL");
        psql.append(" WHERE model_id = ? ");
        
        // Non-path layers include rows whose path_layer is NULL as well as "N".
        if (!pathLayers)
        {
            psql.append(" AND (path_layer = 'N' OR path_layer IS NULL) ");
        }
        else
        {
            psql.append(" AND path_layer = 'Y' ");
        }
        
        // Results are ordered by z_order, and the returned collection keeps that order.
        psql.append(" order by z_order ");
        try
        {
            pstmt = getConnection().prepareStatement(psql.toString());
            pstmt.setLong(1, modelMetadata.getId());

            if (execute(pstmt, psql.toString()))
            {
                rs = pstmt.getResultSet();
                result = new LinkedList<ModelFeatLayerRelation>();
                while (rs.next())
                {
                    ModelFeatLayerRelation modelRel = new ModelFeatLayerRelation();
                    modelRel.setFeatureLayerId(rs.getLong("FEATURE_LAYER_ID"));
                    modelRel.setHierarchyLevel(rs.getInt("HIERARCHY_LEVEL"));
                    modelRel.setzOrder(rs.getInt("Z_ORDER"));
                    result.add(modelRel);
                }
            }
        }
        catch (SQLException ex)
        {
            logger.error(ex);
            throw new NFEIOException("Problem retrieving model-feature layer relations", ex);
        }
        finally
        {
            close(rs);
            close(pstmt);
        }
        
        // Null is returned only when execute reports no result set.
        return result;
    }

    /**
     * Holds one row of the model-to-feature-layer relation: the layer id, its hierarchy level and
     * its z-order.
     */
    public class ModelFeatLayerRelation
    {
        private long featureLayerId = 0;
        private int hierarchyLevel = 0;
        private int zOrder = 0;
        
        public long getFeatureLayerId() {
            return featureLayerId;
        }
        public void setFeatureLayerId(long featureLayerId) {
            this.featureLayerId = featureLayerId;
        }
        public int getHierarchyLevel() {
            return hierarchyLevel;
        }
        public void setHierarchyLevel(int hierarchyLevel) {
            this.hierarchyLevel = hierarchyLevel;
        }

        public int getzOrder() {
            return zOrder;
        }

        public void setzOrder(int zOrder) {
            this.zOrder = zOrder;
        }
    }
}
