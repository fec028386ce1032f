/*
 * Reads and writes connectivity rule data through JDBC: line-point rules, line-line rules and
 * their point default attribute values, cardinality rules, rule decision handlers, rule instances,
 * and links between rule instances and feature elements. Each method passes a SQL template with
 * colon-prefixed table placeholders, plus table names from the model metadata, to the inherited
 * SQL validator. It then prepares the result on the inherited connection and wraps a SQLException
 * (or, in the readers, any exception) in NFEIOException. Writes follow a dependency order:
 * line-point rows go before the line-line rows that name them, and point default rows are removed
 * before their line-line row is deleted and replaced whenever it is updated. Line-line rules are
 * loaded against line-point rules that have already been loaded, so that stored ids can be
 * resolved to those objects.
 */
package oracle.spatial.network.nfe.io.jdbc.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import oracle.spatial.network.nfe.io.NFEIOException;
import oracle.spatial.network.nfe.io.jdbc.JDBCUtils;
import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.NFEModelMetadata;
import oracle.spatial.network.nfe.model.NFEModelObjectFactory;
import oracle.spatial.network.nfe.model.feature.NFEAttributeDescriptor;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayerMetadata;
import oracle.spatial.network.nfe.model.rule.NFECardinalityRule;
import oracle.spatial.network.nfe.model.rule.NFEConnectivityRule;
import oracle.spatial.network.nfe.model.rule.NFEConnectivityRule.ConnectivityRuleType;
import oracle.spatial.network.nfe.model.rule.NFELineLineRule;
import oracle.spatial.network.nfe.model.rule.NFELinePointRule;
import oracle.spatial.network.nfe.model.rule.NFERuleInstance;
import oracle.spatial.network.nfe.model.rule.NFERuleInstanceRelation;
import oracle.spatial.network.nfe.model.spatial.interaction.BinaryInteraction;
import oracle.spatial.network.nfe.util.NFEFeatureUtils;
import oracle.spatial.network.nfe.util.NFEUtil;
import oracle.spatial.util.Logger;

/**
 * Data access for the rule tables of one model; the connection and model are handed to the base
 * class, and every table name is looked up from that model's metadata each time a method runs.
 */
public class RuleDAO extends AbstractDAO
{
    private static Logger logger = Logger.getLogger(RuleDAO.class.getName());
    private ResourceBundle msgs = ResourceBundle.getBundle(
            "oracle.spatial.network.nfe.resources.LabelsBundle");

    public RuleDAO(Connection cn, NFEModel model)
    {
        super(cn, model);
    }

    /**
     * Inserts the given rules in two passes over the same collection. The first pass writes every
     * LINE_POINT rule to the line-point rule table; the second writes every LINE_LINE rule to the
     * line-line rule table, followed by its point default attributes. A line-line row stores only
     * the ids of its left and right line-point rules, so line-point rules in the same call are
     * written before the rows that point at them. Rules of any other type are skipped, and each
     * rule's own id is used as its key.
     */
    public void saveRules(Collection<? extends NFEConnectivityRule> rules) throws
    NFEIOException
    {
        PreparedStatement llStmt = null;
        PreparedStatement lpStmt = null;

        NFEModelMetadata modelMetadata = getModel().getMetadata();
        // The :llRuleTab placeholder in the template is paired with the line-line rule table name
        // passed as the last argument; lpRuleSQL below does the same for the line-point table.
        String llRuleSQL = 
            getSQLValidator().getValidatedQuery(getConnection(), 
                    "INSERT INTO :llRuleTab (ID, LINE_POINT_1_ID, LINE_POINT_2_ID, " +
                    "INTERACTION, DECISION_HANDLER_ID, CREATE_POINT, execution_order) " +
                    "VALUES(?, ?, ?, ?, ?, ?, ?)",
                    modelMetadata.getLineLineRuleTable());
        String lpRuleSQL = 
            getSQLValidator().getValidatedQuery(getConnection(), 
                    "INSERT INTO :lpRuleTab (ID, LINE_FEATURE_LAYER_ID, " +
                    "LINE_FEATURE_CLASS_ID, LINE_ATTRIBUTE_CONDITION, " +
                    "POINT_FEATURE_LAYER_ID, POINT_FEATURE_CLASS_ID, " +
                    "POINT_ATTRIBUTE_CONDITION, DECISION_HANDLER_ID, " +
                    "MAX_IN_CONN, MAX_OUT_CONN, SOURCE, execution_order) " +
                    "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", 
                    modelMetadata.getLinePointRuleTable());

        try
        {
            Connection cn = getConnection();

            // first, insert line point rules
            for (NFEConnectivityRule rule : rules)
            {
                PreparedStatement stmt = null;
                // Rules of other types are passed over here; LINE_LINE rules are handled in the
                // second loop.
                if (rule.getType() == ConnectivityRuleType.LINE_POINT)
                {
                    NFELinePointRule lpRule = (NFELinePointRule)rule;
                    // Prepared lazily on the first line-point rule and reused for the rest, so a
                    // collection without line-point rules never prepares it; the finally block
                    // closes whatever was created.
                    if (lpStmt == null)
                        lpStmt = cn.prepareStatement(lpRuleSQL);

                    stmt = lpStmt;
                    stmt.setLong(1, lpRule.getId());
                    stmt.setLong(2, lpRule.getLineFeatureLayerId());
                    stmt.setLong(3, lpRule.getLineFeatureClassId());
                    stmt.setString(4, lpRule.getLineAttrCondition());
                    stmt.setLong(5, lpRule.getPointFeatureLayerId());
                    stmt.setLong(6, lpRule.getPointFeatureClassId());
                    stmt.setString(7, lpRule.getPointAttrCondition());
                    stmt.setLong(8, lpRule.getHandlerId());
                    stmt.setInt(9, lpRule.getMaxInConnections());
                    stmt.setInt(10, lpRule.getMaxOutConnections());
                    // A rule whose source is null is stored with the USER ordinal, so column 11
                    // always receives an ordinal.
                    if (lpRule.getSource() != null)
                        stmt.setInt(11, lpRule.getSource().getOrdinal());
                    else
                        stmt.setInt(11, NFELinePointRule.LPRuleSource.USER.getOrdinal());
                        
                    stmt.setInt(12, lpRule.getExecutionOrder());

                    // Parameters are rebound on the shared statement for each rule; every value
                    // from 1 to 12 is set again, so nothing carries over from the previous rule.
                    executeUpdate(stmt, lpRuleSQL);
                }
            }

            // now insert line line rules
            for (NFEConnectivityRule rule : rules)
            {
                PreparedStatement stmt = null;
                if (rule.getType() == ConnectivityRuleType.LINE_LINE)
                {
                    NFELineLineRule llRule = (NFELineLineRule)rule;
                    if (llStmt == null)
                        llStmt = cn.prepareStatement(llRuleSQL);

                    stmt = llStmt;
                    stmt.setLong(1, llRule.getId());
                    // Only the ids of the two referenced line-point rules are stored; both sides
                    // must be set, since getId is called on each.
                    stmt.setLong(2, llRule.getLeftHandSideLinePointRule().getId());
                    stmt.setLong(3, llRule.getRightHandSideLinePointRule().getId());
                    stmt.setInt(4, llRule.getInteraction().getOrdinal());
                    stmt.setLong(5, llRule.getHandlerId());

                    // The boolean is kept as a one-character flag, Y or N; getLineLineRules reads
                    // it back as true only for Y.
                    if (llRule.isCreatePoint())
                        stmt.setString(6, "Y");
                    else
                        stmt.setString(6, "N");
                    
                    stmt.setLong(7, llRule.getExecutionOrder());

                    executeUpdate(stmt, llRuleSQL);
                    
                    // Runs after the line-line row is inserted, because each default row carries
                    // this rule's id in LINE_LINE_RULE_ID.
                    savePointDefaultAttributes(llRule);
                }
            }
        }
        catch(SQLException ex)
        {
            throw new NFEIOException(ex);
        }
        finally
        {
            close(llStmt);
            close(lpStmt);
        }
    }
    
    /**
     * Writes one row per entry of the rule's default point value map into the point attribute
     * default table; a null or empty map writes nothing. Each entry gets its own statement, closed
     * before the next entry, and a fresh id from the table's sequence. A null map value is written
     * as an empty string and any other value as its toString(), which fillPointDefaultAttributes
     * converts back using the attribute descriptor.
     */
    private void savePointDefaultAttributes(NFELineLineRule rule) throws 
    NFEIOException
    {
        if (rule.getDefaultPointInitValues() == null 
                || rule.getDefaultPointInitValues().isEmpty())
            return;
            
        Map<String, Object> dv = rule.getDefaultPointInitValues();
        Set<String> attrNames = dv.keySet();
        
        String saveSQL =
            getSQLValidator().getValidatedQuery(getConnection(), 
                    "INSERT INTO :ptAttrDefTab (ID, LINE_LINE_RULE_ID, " +
                    "ATTRIBUTE_NAME, DEFAULT_VALUE) " +
                    "VALUES(?, ?, ?, ?)",
                    getModel().getMetadata().getPointAttrDefTable());

        for (String attrName : attrNames)
        {
            NFEModelMetadata modelMetadata = getModel().getMetadata();
            PreparedStatement stmt = null;
            try
            {
                Connection cn = getConnection();
                stmt = cn.prepareStatement(saveSQL);
                // One sequence call per attribute supplies the row id, e.g. a map with three
                // entries draws three successive values.
                stmt.setLong(1, JDBCUtils.getSequenceNextValue(cn, 
                        modelMetadata.getTableSequence(
                                modelMetadata.getPointAttrDefTable())));
                stmt.setLong(2, rule.getId());
                stmt.setString(3, attrName);
                
                Object val = dv.get(attrName);
                if (val != null)
                    stmt.setString(4, val.toString());    
                else
                    stmt.setString(4, "");
                
                executeUpdate(stmt, saveSQL);
            }
            catch(SQLException ex)
            {
                throw new NFEIOException(ex);
            }
            finally
            {
                close(stmt);
            }
        }
    }

    /**
     * Removes every point default attribute row tied to the rule's id, however many there are,
     * including none. updateRules calls it before rewriting the defaults, and deleteRules calls it
     * before removing the line-line row itself.
     */
    public void deletePointDefaultAttributes(NFELineLineRule rule) throws 
    NFEIOException
    {
        PreparedStatement stmt = null;
        
        NFEModelMetadata modelMetadata = getModel().getMetadata();
        String delSQL = 
            getSQLValidator().getValidatedQuery(getConnection(), 
                    "DELETE :ptAttrDefTab WHERE LINE_LINE_RULE_ID = ?",
                    modelMetadata.getPointAttrDefTable());
        try
        {
            stmt = getConnection().prepareStatement(delSQL);
            stmt.setLong(1, rule.getId());
            executeUpdate(stmt, delSQL);
        }
        catch(SQLException ex)
        {
            throw new NFEIOException(ex);
        }
        finally
        {
            close(stmt);
        }
    }

    
    /**
     * Updates each rule's row, found by its id, in a single pass, writing the same columns that
     * saveRules inserts. Line-point and line-line rules are handled in collection order, and rules
     * of other types are skipped. For a line-line rule the default point attributes are replaced
     * completely: the stored rows are deleted and the current map is inserted again.
     */
    public void updateRules(Collection<? extends NFEConnectivityRule> rules)
    throws NFEIOException
    {
        PreparedStatement llStmt = null;
        PreparedStatement lpStmt = null;

        NFEModelMetadata modelMetadata = getModel().getMetadata();
        String llRuleSQL = 
            getSQLValidator().getValidatedQuery(getConnection(), 
                    "UPDATE :llRuleTab " +
                    " SET LINE_POINT_1_ID = ?, LINE_POINT_2_ID = ?, " +
                    "INTERACTION = ?, DECISION_HANDLER_ID = ?, " +
                    "CREATE_POINT = ?, execution_order = ? " +
                    " WHERE ID = ?", 
                    modelMetadata.getLineLineRuleTable());
        String lpRuleSQL = 
            getSQLValidator().getValidatedQuery(getConnection(), 
                    "UPDATE :lpRuleTab " +
                    " SET LINE_FEATURE_LAYER_ID = ?, " +
                    "LINE_FEATURE_CLASS_ID = ?, " +
                    "LINE_ATTRIBUTE_CONDITION = ?, " +
                    "POINT_FEATURE_LAYER_ID = ?, " +
                    "POINT_FEATURE_CLASS_ID = ?, " +
                    "POINT_ATTRIBUTE_CONDITION = ?, " +
                    "DECISION_HANDLER_ID = ?, " +
                    "MAX_IN_CONN = ?, MAX_OUT_CONN = ?, SOURCE = ?, " +
                    "execution_order = ? " +
        " WHERE ID = ?", modelMetadata.getLinePointRuleTable());

        try
        {
            Connection cn = getConnection();

            // first, update line point rules
            for (NFEConnectivityRule rule : rules)
            {
                PreparedStatement stmt = null;
                if (rule.getType() == ConnectivityRuleType.LINE_POINT)
                {
                    NFELinePointRule lpRule = (NFELinePointRule)rule;
                    if (lpStmt == null)
                        lpStmt = cn.prepareStatement(lpRuleSQL);

                    stmt = lpStmt;
                    stmt.setLong(1, lpRule.getLineFeatureLayerId());
                    stmt.setLong(2, lpRule.getLineFeatureClassId());
                    stmt.setString(3, lpRule.getLineAttrCondition());
                    stmt.setLong(4, lpRule.getPointFeatureLayerId());
                    stmt.setLong(5, lpRule.getPointFeatureClassId());
                    stmt.setString(6, lpRule.getPointAttrCondition());
                    stmt.setLong(7, lpRule.getHandlerId());
                    stmt.setInt(8, lpRule.getMaxInConnections());
                    stmt.setInt(9, lpRule.getMaxOutConnections());
                    if (lpRule.getSource() != null)
                        stmt.setInt(10, lpRule.getSource().getOrdinal());
                    else
                        stmt.setInt(10, NFELinePointRule.LPRuleSource.USER.getOrdinal());
                    stmt.setInt(11, lpRule.getExecutionOrder());
                    // The id is bound last because it feeds the WHERE clause, which comes after
                    // the eleven SET columns.
                    stmt.setLong(12, lpRule.getId());


                    executeUpdate(stmt, lpRuleSQL);

                }
                else if (rule.getType() == ConnectivityRuleType.LINE_LINE)
                {
                    NFELineLineRule llRule = (NFELineLineRule)rule;
                    if (llStmt == null)
                        llStmt = cn.prepareStatement(llRuleSQL);

                    stmt = llStmt;
                    stmt.setLong(1, llRule.getLeftHandSideLinePointRule().getId());
                    stmt.setLong(2, llRule.getRightHandSideLinePointRule().getId());
                    stmt.setInt(3, llRule.getInteraction().getOrdinal());
                    stmt.setLong(4, llRule.getHandlerId());
                    if (llRule.isCreatePoint())
                        stmt.setString(5, "Y");
                    else
                        stmt.setString(5, "N");
                    stmt.setLong(6, llRule.getExecutionOrder());
                    // Here the id is the seventh parameter, after the six SET columns of the
                    // line-line update.
                    stmt.setLong(7, llRule.getId());

                    executeUpdate(stmt, llRuleSQL);

                    // Delete-then-save keeps the table matching the map, e.g. a map that went from
                    // {a, b} to {b} leaves a single row for b, with a newly drawn sequence id.
                    deletePointDefaultAttributes(llRule);
                    
                    savePointDefaultAttributes(llRule);
                }
            }
        }
        catch(SQLException ex)
        {
            throw new NFEIOException(ex);
        }
        finally
        {
            close(llStmt);
            close(lpStmt);
        }
    }

    /**
     * deletes a group of rules from the model
     * @param rules
     * @throws NFEIOException
     */
    public void deleteRules(Collection<? extends NFEConnectivityRule> rules) throws
    NFEIOException
    {
        PreparedStatement llStmt = null;
        PreparedStatement lpStmt = null;

        NFEModelMetadata modelMetadata = getModel().getMetadata();
        String llRuleSQL = 
            getSQLValidator().getValidatedQuery(getConnection(), 
                                                "DELETE :llRuleTab WHERE ID = ?", 
                                                modelMetadata.getLineLineRuleTable());
        String lpRuleSQL = 
            getSQLValidator().getValidatedQuery(getConnection(), 
                                                "DELETE :lpRuleTab WHERE ID = ?", 
                                                modelMetadata.getLinePointRuleTable());

        try
        {
            Connection cn = getConnection();

            // first, delete the line_line rules
            for (NFEConnectivityRule rule : rules)
            {
                PreparedStatement stmt = null;
                if (rule.getType() == ConnectivityRuleType.LINE_LINE)
                {                            
                    NFELineLineRule llRule = (NFELineLineRule)rule;
                    
                    // Default attribute rows go first because they carry the id of the line-line
                    // rule about to be removed.
                    deletePointDefaultAttributes(llRule);
                
                    if (llStmt == null)
                        llStmt = cn.prepareStatement(llRuleSQL);

                    stmt = llStmt;

                    stmt.setLong(1, llRule.getId());
                    executeUpdate(stmt, llRuleSQL);
                }
            }
            
            // then, the line point rules
            for (NFEConnectivityRule rule : rules)
            {
                PreparedStatement stmt = null;
                if (rule.getType() == ConnectivityRuleType.LINE_POINT)
                {
                    NFELinePointRule lpRule = (NFELinePointRule)rule;
                    if (lpStmt == null)
                        lpStmt = cn.prepareStatement(lpRuleSQL);


                    stmt = lpStmt;
                    stmt.setLong(1, lpRule.getId());
                    executeUpdate(stmt, lpRuleSQL);
                }

            }

        }
        catch(SQLException ex)
        {
            throw new NFEIOException(ex);
        }
        finally
        {
            close(llStmt);
            close(lpStmt);
        }
    }

    /**
     * Loads every line-point rule of the model, ordered by execution_order, creating each through
     * the model's object factory and filling it column by column. The left join to the decision
     * handler table keeps rules that have no matching handler row; their handler class name is
     * then null. Any exception, including one from mapping the SOURCE ordinal, is wrapped in
     * NFEIOException, and no partial list is returned.
     */
    public List<NFELinePointRule> getLinePointRules() throws NFEIOException
    {
        List<NFELinePointRule> rules = new ArrayList<NFELinePointRule>();

        NFEModel model = getModel();
        PreparedStatement stmt = null;
        NFEModelMetadata metadata = model.getMetadata();
        NFEModelObjectFactory factory = model.getModelObjectFactory();

        ResultSet rs = null;

        try
        {
            String selectLPRulesSQL = 
                getSQLValidator().getValidatedQuery(getConnection(), 
                        "SELECT R.ID, LINE_FEATURE_LAYER_ID, " +
                        "LINE_FEATURE_CLASS_ID, LINE_ATTRIBUTE_CONDITION, " +
                        "POINT_FEATURE_LAYER_ID, POINT_FEATURE_CLASS_ID, " +
                        "point_attribute_condition, DECISION_HANDLER_ID, " +
                        "MAX_IN_CONN, MAX_OUT_CONN, SOURCE, " +
                        "execution_order, H.CLASS_FQNAME " +
                        "FROM :lpRuleTab R LEFT JOIN :ruleDecHandTab H ON R.DECISION_HANDLER_ID = H.ID  " +
        		                                    "order by execution_order", 
                                                   metadata.getLinePointRuleTable(), 
                                                   metadata.getRuleDecHandlerTable());

            stmt = getConnection().prepareStatement(selectLPRulesSQL);

            rs = executeQuery(stmt, selectLPRulesSQL);
            while (rs.next())
            {
                NFELinePointRule rule = factory.createLinePointRule(rs.getLong(1));
                rule.setLineFeatureLayerId(rs.getLong(2));
                rule.setLineFeatureClassId(rs.getLong(3));
                rule.setLineAttrCondition(rs.getString(4));
                rule.setPointFeatureLayerId(rs.getLong(5));
                rule.setPointFeatureClassId(rs.getLong(6));
                rule.setPointAttrCondition(rs.getString(7));
                rule.setHandlerId(rs.getLong(8));
                rule.setMaxInConnections(rs.getInt(9));
                rule.setMaxOutConnections(rs.getInt(10));
                // SOURCE holds the ordinal written by saveRules or updateRules and is turned back
                // into the enum by LPRuleSource.valueOf.
                rule.setSource(NFELinePointRule.LPRuleSource.valueOf(rs.getInt(11)));
                rule.setExecutionOrder(rs.getInt(12));
                rule.setHandlerClassName(rs.getString(13));

                rules.add(rule);
            }
        }
        catch(Exception ex)
        {
            throw new NFEIOException("Error in getLinePointRules", ex);
        }
        finally
        {
            close(rs);
            close(stmt);
        }

        return rules;
    }

    /**
     * Loads every line-line rule ordered by execution_order and links it to the objects in lpRules
     * whose ids match LINE_POINT_1_ID and LINE_POINT_2_ID, so the caller passes the list from
     * getLinePointRules. A side whose id is not found, or both sides when lpRules is null, is set
     * to null. After the main result set is closed, the point default attributes of all loaded
     * rules are read in a separate pass.
     */
    public List<NFELineLineRule> getLineLineRules(Collection<NFELinePointRule> lpRules)
    throws NFEIOException
    {
        List<NFELineLineRule> rules = new ArrayList<NFELineLineRule>();

        NFEModel model = getModel();
        PreparedStatement stmt = null;
        NFEModelMetadata metadata = model.getMetadata();
        NFEModelObjectFactory factory = model.getModelObjectFactory();

        ResultSet rs = null;

        try
        {
            String selectLLRulesSQL = 
                getSQLValidator().getValidatedQuery(getConnection(), 
                        "SELECT R.id, LINE_POINT_1_ID, LINE_POINT_2_ID, INTERACTION, " +
                        "DECISION_HANDLER_ID, CREATE_POINT, execution_order, H.CLASS_FQNAME " +
                        "FROM :llRuleTab R LEFT JOIN :ruleDecHandTab H ON R.DECISION_HANDLER_ID = H.ID " +
                        "order by execution_order", 
                        metadata.getLineLineRuleTable(), 
                        metadata.getRuleDecHandlerTable());

            stmt = getConnection().prepareStatement(selectLLRulesSQL);

            rs = executeQuery(stmt, selectLLRulesSQL);
            while (rs.next())
            {
                NFELineLineRule rule = factory.createLineLineRule(rs.getLong(1));

                // Each side is resolved by a linear search, so n line-line and m line-point rules
                // cost up to 2·n·m id comparisons.
                NFELinePointRule lpRule1 = getLinePointRule(rs.getLong(2), lpRules);
                rule.setLeftHandSideLinePointRule(lpRule1);

                NFELinePointRule lpRule2 = getLinePointRule(rs.getLong(3), lpRules);
                rule.setRightHandSideLinePointRule(lpRule2);

                BinaryInteraction interaction = BinaryInteraction.valueOf(rs.getInt(4));
                rule.setInteraction(interaction);
                
                rule.setHandlerId(rs.getLong(5));
                
                String createPointFlag = rs.getString(6);
                // A null flag, or any value other than Y after trimming (e.g. N or lowercase y),
                // gives false.
                if (createPointFlag != null && createPointFlag.trim().equals("Y"))
                    rule.setCreatePoint(true);
                else
                    rule.setCreatePoint(false);
                
                rule.setExecutionOrder(rs.getInt(7));
                rule.setHandlerClassName(rs.getString(8));

                rules.add(rule);
            }
        }
        catch(Exception ex)
        {
            throw new NFEIOException("Error in getLineLineRules", ex);
        }
        finally
        {
            close(rs);
            close(stmt);
        }

        // Runs only after the main query's result set and statement are closed, so one per-rule
        // query is open at a time.
        fillPointDefaultAttributes(rules);
        
        return rules;
    }
    
    /**
     * Runs one query per rule for its rows in the point attribute default table and adds each name
     * and value to that rule. The stored text is converted by NFEUtil.toAttributeType using the
     * named attribute's descriptor from the feature layer given by the rule's point feature layer
     * id. A failed lookup or conversion is wrapped in NFEIOException and stops the load. stmt and
     * rs are reassigned each iteration and closed in that iteration's finally block.
     */
    private void fillPointDefaultAttributes(List<NFELineLineRule> rules) throws 
    NFEIOException
    {
        NFEModel model = getModel();
        PreparedStatement stmt = null;
        NFEModelMetadata metadata = model.getMetadata();

        ResultSet rs = null;
        
        for (NFELineLineRule rule : rules)
        {
            try
            {
                String selectSQL = 
                    getSQLValidator().getValidatedQuery(getConnection(), 
                            "SELECT ATTRIBUTE_NAME, DEFAULT_VALUE " +
                            "FROM :ptAttrDefTab where LINE_LINE_RULE_ID = ?", 
                            metadata.getPointAttrDefTable());
    
                stmt = getConnection().prepareStatement(selectSQL);
                stmt.setLong(1, rule.getId());
                
                rs = executeQuery(stmt, selectSQL);
                while (rs.next())
                {
                    String attrName = rs.getString(1);
                    // The descriptor comes from the point feature layer, so the layer with the
                    // rule's point feature layer id must be present in the model for the lookup to
                    // succeed.
                    NFEAttributeDescriptor attrDesc = model.getFeatureLayer(
                            rule.getPointFeatureLayerId()).getAttributeDescriptor(attrName);
                    
                    rule.addDefaultPointInitValue(attrName, 
                            NFEUtil.toAttributeType(rs.getString(2), attrDesc));
                }
            }
            catch(Exception ex)
            {
                throw new NFEIOException("Error in fillPointDefaultAttributes", ex);
            }
            finally
            {
                close(rs);
                close(stmt);
            }
        }
    }
            

    /**
     * Returns the first rule in the collection with the given id, or null when the collection is
     * null or holds no such id.
     */
    private NFELinePointRule getLinePointRule(long ruleId,
            Collection<NFELinePointRule> rules)
    {
        if (rules == null)
            return null;

        for (NFELinePointRule rule : rules)
        {
            if (rule.getId() == ruleId)
                return rule;
        }

        return null;
    }

    /**
     * Counts rule instance rows that carry the rule's id and its type code: P for LINE_POINT and L
     * for every other type, the same codes saveRuleInstances writes. Returns true when the count
     * is above zero. retValue starts as true, so if the query returned no row the answer would be
     * true.
     */
    public boolean hasAnyRuleInstanceAssociated(NFEConnectivityRule rule) throws
    NFEIOException
    {
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        Connection cn = getConnection();

        boolean retValue = true;

        String selectCount =
                getSQLValidator().getValidatedQuery(getConnection(),
                        "select count(*) from :ruleInstTab where rule_id=? and rule_type=?",
                        getModel().getMetadata().getRuleInstanceTable());

        try
        {
            pstmt = cn.prepareStatement(selectCount);

            pstmt.setLong(1, rule.getId());

            if (rule.getType() == NFEConnectivityRule.ConnectivityRuleType.LINE_POINT)
                pstmt.setString(2, "P");
            else
                pstmt.setString(2, "L");

            rs = executeQuery(pstmt, selectCount);

            if (rs.next())
            {
                retValue = rs.getLong(1) > 0;
            }
        }
        catch(SQLException e)
        {
            throw new NFEIOException(e);
        }
        finally
        {
            close(rs);
            close(pstmt);
        }

        return retValue;
    }
    
    
    /**
     * Gets a list of NFECardinalityRule objects that represent the cardinality rules 
     * coming from the database
     * @return a list of NFECardinalityRule objects
     * @throws NFEIOException
     * @see NFECardinalityRule
     */
    public List<NFECardinalityRule> getCardinalityRules() throws NFEIOException
    {
        List<NFECardinalityRule> rules = new ArrayList<NFECardinalityRule>();

        NFEModel model = getModel();
        PreparedStatement stmt = null;
        NFEModelMetadata metadata = model.getMetadata();

        ResultSet rs = null;

        try
        {
            // Rows are read without a filter or ORDER BY, so the list follows the order the
            // database returns them in.
            String selectRulesSQL = 
                getSQLValidator().getValidatedQuery(getConnection(), "SELECT " +
                        "id, feature_layer_id, feature_class_id, max_in_conn, " +
                        "max_out_conn FROM  :ptCardRuleTab", 
                        metadata.getPointCardRuleTable());

            stmt = getConnection().prepareStatement(selectRulesSQL);

            rs = executeQuery(stmt, selectRulesSQL);

            while (rs.next())
            {
                NFECardinalityRule rule = 
                    model.getModelObjectFactory().createCardinalityRule(rs.getLong(1));

                rule.setFeatureLayerId(rs.getLong(2));
                rule.setFeatureClassId(rs.getLong(3));
                rule.setMaxInConnections(rs.getInt(4));
                rule.setMaxOutConnections(rs.getInt(5));

                rules.add(rule);
            }
        }
        catch(Exception ex)
        {
            throw new NFEIOException("Error in getCardinalityRules", ex);
        }
        finally
        {
            close(rs);
            close(stmt);
        }

        return rules;
    }

    /**
     * deletes all rules/feature relations that depend on a feature element that doesn't
     * exist anymore
     * @param fl the feature layer metadata
     * @throws NFEIOException
     */
    public void deleteDanglingRuleFeatureRel(NFEFeatureLayerMetadata fl) throws
    NFEIOException
    {
        String ruleRelTable = getModel().getMetadata().getFeatRulesRelTable();
        String relTable = fl.getRelationTable();

        // The left outer join keeps rule-relation rows of this layer that have no row in the
        // layer's relation table with the same feature id, network element id and element type;
        // the IS NULL test then keeps only those unmatched rows.
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT rrt.FEATURE_LAYER_ID, rrt.FEATURE_ID, rrt.NET_ELEM_ID, rrt.FEAT_ELEM_TYPE ");
        sb.append("FROM :ruleRelTab rrt ");
        sb.append("LEFT OUTER JOIN :relTab rt ");
        sb.append(" ON rt.feature_id = rrt.feature_id AND " +
                "rrt.NET_ELEM_ID = rt.NET_ELEM_ID AND " +
                "rrt.FEAT_ELEM_TYPE = rt.FEAT_ELEM_TYPE ");
        sb.append("WHERE rt.feature_id IS NULL and rrt.FEATURE_LAYER_ID = ?");

        String selectOrphansQuery = 
            getSQLValidator().getValidatedQuery(getConnection(), 
                                                sb.toString(), 
                                                ruleRelTable, 
                                                relTable);

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try
        {
            pstmt = getConnection().prepareStatement(selectOrphansQuery);

            pstmt.setLong(1, fl.getFeatureLayerId());

            rs = executeQuery(pstmt, selectOrphansQuery);

            while (rs.next())
            {
                Long flId = rs.getLong(1);
                Long featId = rs.getLong(2);
                Long netId = rs.getLong(3);
                Long featElemType = rs.getLong(4);

                // Each unmatched row is deleted by its full four-column key through a statement
                // prepared and closed inside the loop, while the outer result set stays open; e.g.
                // three orphans give three separate DELETE executions.
                String deleteDanglingFeatElem = 
                    getSQLValidator().getValidatedQuery(getConnection(), "delete from :ruleRelTab where FEATURE_LAYER_ID = ? and FEATURE_ID = ? and NET_ELEM_ID = ? and FEAT_ELEM_TYPE = ?", 
                                                        ruleRelTable);
                PreparedStatement pstmt2 = null;
                try
                {
                    pstmt2 = getConnection().prepareStatement(deleteDanglingFeatElem);
                    pstmt2.setLong(1, flId);
                    pstmt2.setLong(2, featId);
                    pstmt2.setLong(3, netId);
                    pstmt2.setLong(4, featElemType);

                    executeUpdate(pstmt2, deleteDanglingFeatElem);
                }
                finally
                {
                    close(pstmt2);
                }
            }
        }
        catch(Exception ex)
        {
            // The catch takes any exception from either the query or the inner deletes, so the
            // first failure ends the loop and no later rows are deleted by this call.
            throw new NFEIOException("Error in deleteDanglingRuleFeatureRel", ex);
        }
        finally
        {
            close(rs);
            close(pstmt);
        }

    }
    
    /**
     * Deletes each relation by the same five-column key that saveRuleInstancesRelations writes:
     * rule instance id, feature layer id, feature id, network element id and the numeric feature
     * element type. Null or empty input returns before any SQL is validated or prepared. One
     * statement is prepared and rebound for every relation.
     */
    public void deleteRuleInstanceRelations(Collection<NFERuleInstanceRelation> relations) throws
    NFEIOException
    {
        PreparedStatement stmt = null;
        
        if (relations == null || relations.isEmpty())
            return;
        
        String delSQL =
            getSQLValidator().getValidatedQuery(getConnection(), 
                   "delete from :ftRuleRelTab where rule_instance_id = ? and " +
                    "feature_layer_id = ? and feature_id = ? and " +
                    "net_elem_id = ? and feat_elem_type = ?",
                    getModel().getMetadata().getFeatRulesRelTable());
        
        Connection cn = getConnection();
        try
        {    
            stmt = cn.prepareStatement(delSQL);
        
            for(NFERuleInstanceRelation rel : relations)
            {
                stmt.setLong(1, rel.getRuleInstance().getId());
                stmt.setLong(2, rel.getFeatureElement().getFeatureLayer().getId());
                stmt.setLong(3, rel.getFeatureElement().getFeature().getId());
                stmt.setLong(4, rel.getFeatureElement().getNetworkElement().getId());
                // The element type is stored as the integer code from
                // NFEFeatureUtils.getFeatureElementType, so inserts and deletes both map it
                // through the same call to find matching rows.
                stmt.setInt(5, NFEFeatureUtils.getFeatureElementType(
                        rel.getFeatureElement().getType()));

                executeUpdate(stmt, delSQL);
            }
        }
        catch(SQLException ex)
        {
            throw new NFEIOException("Problem deleting rules instance relations", ex);
        }
        finally
        {
            close(stmt);
        }
    }
    
    /**
     * Inserts one relation row per element through a single reused statement; null or empty input
     * returns before any SQL is validated. The key columns match those deleteRuleInstanceRelations
     * uses, so a saved relation can be removed by passing the same object.
     */
    public void saveRuleInstancesRelations(Collection<NFERuleInstanceRelation> relations)
    throws NFEIOException
    {
        PreparedStatement psmt = null;
        
        if (relations == null || relations.isEmpty())
            return;
        
        Connection cn = getConnection();
        
        String insertSQL =
            getSQLValidator().getValidatedQuery(cn, 
                    "INSERT INTO :ftRuleRelTab (rule_instance_id, " +
                    "feature_layer_id, feature_id, net_elem_id, feat_elem_type) " +
                    "values(?,?,?,?,?)",
                    getModel().getMetadata().getFeatRulesRelTable());

        try
        {
            psmt = cn.prepareStatement(insertSQL);
            
            for(NFERuleInstanceRelation rel : relations)
            {
                psmt.setLong(1, rel.getRuleInstance().getId());
                psmt.setLong(2, rel.getFeatureElement().getFeatureLayer().getId());
                psmt.setLong(3, rel.getFeatureElement().getFeature().getId());
                psmt.setLong(4, rel.getFeatureElement().getNetworkElement().getId());
                psmt.setInt(5, NFEFeatureUtils.getFeatureElementType(
                        rel.getFeatureElement().getType()));

                executeUpdate(psmt, insertSQL);
            }
        }
        catch(SQLException ex)
        {
            throw new NFEIOException("Problem saving rules instance relations", ex);
        }
        finally
        {
            close(psmt);
        }
    }

    /**
     * Inserts each instance with its own id and rule id and a type code, P for LINE_POINT and L
     * for anything else, the same codes hasAnyRuleInstanceAssociated queries by. Null or empty
     * input does nothing.
     */
    public void saveRuleInstances(Collection<NFERuleInstance> instances) throws
    NFEIOException
    {
        PreparedStatement psmt = null;
        
        if (instances == null || instances.isEmpty())
            return;
        
        Connection cn = getConnection();

        String insertSQL =
            getSQLValidator().getValidatedQuery(cn, 
                    "INSERT INTO :ruleInstTab (id, rule_id, rule_type) values(?,?,?)", 
                                                getModel().getMetadata().getRuleInstanceTable());
        try
        {
            psmt = cn.prepareStatement(insertSQL);
            
            for (NFERuleInstance inst : instances)
            {
                psmt.setLong(1, inst.getId());
                psmt.setLong(2, inst.getRuleId());
                
                if (inst.getRuleType() == ConnectivityRuleType.LINE_POINT)
                    psmt.setString(3, "P");
                else
                    psmt.setString(3, "L");
                
                executeUpdate(psmt, insertSQL);
            }
        }
        catch(SQLException ex)
        {
            throw new NFEIOException("Problem saving rules instances", ex);
        }
        finally
        {
            close(psmt);
        }
    }

    /**
     * registers a rule handler
     * @param className rule handler class name
     * @param type rule type that the handler works for
     * @return the new unique id for the handler, in the rule decision handler table
     * @throws NFEIOException
     */
    public long registerRuleHandler(String className, ConnectivityRuleType type) throws
    NFEIOException
    {
        PreparedStatement stmt = null;

        NFEModelMetadata metadata = getModel().getMetadata();
        String ruleDecHandTable = metadata.getRuleDecHandlerTable();

        // Returned only after the insert succeeds; a failure throws instead, so callers never
        // receive this initial value.
        long handlerId = -1;

        String insertRuleDecHanSQL =
            getSQLValidator().getValidatedQuery(getConnection(),
                    "INSERT INTO :ruleDecHandTab (ID, TYPE, CLASS_FQNAME) " +
                            "VALUES(?, ?, ?)", ruleDecHandTable);

        try
        {
            Connection cn = getConnection();
            long val = JDBCUtils.getSequenceNextValue(cn,
                    metadata.getTableSequence(ruleDecHandTable));
            // The stored and returned id is the sequence value plus two, e.g. a sequence value of
            // 40 gives handler id 42.
            handlerId = val + 2;

            stmt = cn.prepareStatement(insertRuleDecHanSQL);

            stmt.setLong(1, handlerId);
            // Any type other than LINE_POINT, including null, is recorded as L.
            stmt.setString(2, ConnectivityRuleType.LINE_POINT == type ? "P" : "L");
            stmt.setString(3, className);

            executeUpdate(stmt, insertRuleDecHanSQL);
        }
        catch(SQLException e)
        {
            throw new NFEIOException(e);
        }
        finally
        {
            close(stmt);
        }

        return handlerId;
    }

    /**
     * removes the rule instances
     * @param instances collection of rule instances
     * @throws NFEIOException
     */
    public void deleteRuleInstances(Collection<NFERuleInstance> instances) throws
    NFEIOException
    {
        PreparedStatement psmt = null;

        // Null or empty input returns before the SQL is validated or a statement is prepared.
        if (instances == null || instances.isEmpty())
            return;

        Connection cn = getConnection();

        String deleteSQL =
            getSQLValidator().getValidatedQuery(cn, 
                                                "delete from :ruleInstTab where id = ?", 
                                                getModel().getMetadata().getRuleInstanceTable());
        try
        {
            psmt = cn.prepareStatement(deleteSQL);

            // One prepared statement is rebound with each instance id in turn; instances are
            // removed in collection order.
            for (NFERuleInstance inst : instances)
            {
                psmt.setLong(1, inst.getId());

                executeUpdate(psmt, deleteSQL);
            }
        }
        catch(SQLException ex)
        {
            throw new NFEIOException("Problem deleting rules instances", ex);
        }
        finally
        {
            close(psmt);
        }
    }
}
