package oracle.spatial.network.nfe.util;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.nfe.io.jdbc.SQLValidator;
import oracle.spatial.network.nfe.io.jdbc.dao.FeatureDAO;
import oracle.spatial.network.nfe.io.jdbc.dao.NetworkDAO;
import oracle.spatial.network.nfe.io.jdbc.dao.RuleDAO;
import oracle.spatial.network.nfe.io.jdbc.dao.WorkspaceDAO;
import oracle.spatial.network.nfe.model.NFEEditionMode;
import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.feature.NFEAttributeDescriptor;
import oracle.spatial.network.nfe.model.feature.NFEAttributeType;
import oracle.spatial.network.nfe.model.feature.NFEFeatureClass;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayer;
import oracle.spatial.network.nfe.model.network.NFENetworkMetadata;
import oracle.spatial.network.nfe.workspace.ConflictDescriptor;
import oracle.spatial.network.nfe.workspace.FeatureAttributeDescriptor;
import oracle.spatial.network.nfe.workspace.FeatureClassDescriptor;
import oracle.spatial.network.nfe.workspace.FeatureDescriptor;
import oracle.spatial.network.nfe.workspace.FeatureLayerDescriptor;
import oracle.spatial.network.nfe.workspace.NFEConflictsDescriptor;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;
import oracle.sql.STRUCT;

/**
 * Workspace operations over a JDBC connection, done through the database's workspace manager
 * (dbms_wm procedures and the <code>&lt;table&gt;_CONF</code> conflict views). Every method works
 * on the session of the given connection and leaves it in the last workspace it went to; the
 * callers commit.
 */
public class WSUtil {

    private static Logger logger = Logger.getLogger(WSUtil.class.getName());

    /**
     * Name of the pseudo attribute that stands for a feature's shape (its feature elements and,
     * in models drawn from scratch, their links and nodes) in the conflicts tree.
     */
    private static final String GEOMETRY_SHAPE = "Geometry Shape";

    /**
     * Moves the session to the given workspace.
     */
    public static void gotoWorkspace(Connection conn, String workspace) throws SQLException {
        // This changes the workspace of the whole session. Every later statement on conn runs
        // there until the next goto.
        call(conn, "{call dbms_wm.GotoWorkspace(?)}", workspace);
    }

    /**
     * Brings the changes of the workspace's parent into the workspace.
     */
    public static void refreshWorkspace(Connection conn, String workspace) throws SQLException {
        call(conn, "{call dbms_wm.RefreshWorkspace(?)}", workspace);
    }

    /**
     * Merges the changes of the workspace into its parent.
     */
    public static void mergeWorkspace(Connection conn, String workspace) throws SQLException {
        call(conn, "{call dbms_wm.MergeWorkspace(?)}", workspace);
    }

    /**
     * Version-enables a table with the given history option (e.g. "VIEW_WO_OVERWRITE"). The
     * topology and valid-time options are not passed on (every caller asks for none). Enabling a
     * table twice fails with a message containing "already version enabled".
     */
    public static void enableVersioning(Connection conn, String table, String history, boolean isTopology,
            Object validTime) throws SQLException {
        call(conn, "{call dbms_wm.EnableVersioning(?, ?)}", table, history);
    }

    /**
     * Disables versioning on a table; with force, even when workspaces hold changes to it, which
     * are dropped. Only force is passed on. Disabling a table that is not versioned fails with a
     * message containing "already version disabled".
     */
    public static void disableVersioning(Connection conn, String table, boolean force, boolean ignoreLastError,
            boolean isTopology) throws SQLException {
        call(conn, "{call dbms_wm.DisableVersioning(?, ?)}", table, Boolean.valueOf(force));
    }

    /**
     * Checks, before a merge, that the network of each of the two workspaces is consistent: no
     * link may refer to a node that does not exist there. Only models drawn from scratch version
     * their network, so other models have nothing to check.
     *
     * @throws SQLException naming the workspace and the links that refer to missing nodes
     */
    public static void checkConstraintsConsistencies(Connection conn, String workspace, String otherWorkspace,
            NFENetworkMetadata networkMd, NFEEditionMode mode) throws Exception {
        // Only models drawn from scratch version their network, so other models have nothing to
        // check.
        if (mode != NFEEditionMode.FEATURES_FROM_SCRATCH) {
            return;
        }
        // The validator replaces :linkTab and :nodeTab in the order the names are given. The node
        // table appears twice, so it is passed twice.
        String sql = "SELECT l.link_id FROM :linkTab l"
                + " WHERE NOT EXISTS (SELECT 1 FROM :nodeTab n WHERE n.node_id = l.start_node_id)"
                + " OR NOT EXISTS (SELECT 1 FROM :nodeTab n WHERE n.node_id = l.end_node_id)";
        sql = SQLValidator.getInstance().getValidatedQuery(conn, sql, networkMd.getLinkTable(),
                networkMd.getNodeTable(), networkMd.getNodeTable());
        // The session ends in otherWorkspace, or in the workspace whose check threw.
        for (String ws : new String[] { workspace, otherWorkspace }) {
            gotoWorkspace(conn, ws);
            List<Long> danglingLinks = new ArrayList<Long>();
            PreparedStatement ps = conn.prepareStatement(sql);
            try {
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    danglingLinks.add(rs.getLong(1));
                }
            } finally {
                // Closing the statement also closes its result set.
                ps.close();
            }
            // Throws for the first inconsistent workspace, so the other workspace may not have
            // been checked.
            if (!danglingLinks.isEmpty()) {
                throw new SQLException("Links " + danglingLinks + " of workspace " + ws
                        + " refer to nodes that do not exist");
            }
        }
    }

    /**
     * Lists the links whose rows differ between the two workspaces (present in one only, or with
     * other values, geometries compared by content), in id order. Only models drawn from scratch
     * version their links, so other models give an empty list.
     */
    public static List<Long> getModifiedLinks(Connection conn, String workspace, String otherWorkspace,
            String linkTable, NFEEditionMode mode) throws Exception {
        List<Long> modified = new ArrayList<Long>();
        if (mode != NFEEditionMode.FEATURES_FROM_SCRATCH) {
            return modified;
        }
        // Each read moves the session, which is left in otherWorkspace.
        Map<Long, List<Object>> rows = readLinkRows(conn, workspace, linkTable);
        Map<Long, List<Object>> otherRows = readLinkRows(conn, otherWorkspace, linkTable);
        // The sorted union of both id sets gives the result in id order.
        TreeSet<Long> ids = new TreeSet<Long>(rows.keySet());
        ids.addAll(otherRows.keySet());
        for (Long id : ids) {
            List<Object> row = rows.get(id);
            // A link missing on either side counts as modified. For example, ids {1,2} against
            // {2,3}, with row 2 equal, give [1, 3].
            if (row == null || !row.equals(otherRows.get(id))) {
                modified.add(id);
            }
        }
        return modified;
    }

    /**
     * Removes, in the workspace, the feature elements of every feature layer whose feature no
     * longer exists.
     */
    public static void removeDanglingFeatureElements(Connection conn, String workspace, NFEModel model)
            throws Exception {
        // The DAO works in the session's current workspace, so the goto must come first.
        gotoWorkspace(conn, workspace);
        FeatureDAO featureDAO = new FeatureDAO(conn, model);
        for (NFEFeatureLayer layer : model.getFeatureLayers()) {
            featureDAO.deleteDanglingFeatureElements(layer.getMetadata());
        }
    }

    /**
     * Removes, in the workspace, the dangling links and nodes of a network drawn from scratch (the
     * only kind whose tables are versioned).
     */
    public static void removeDanglingNetworkElements(Connection conn, String workspace,
            NFENetworkMetadata networkMd, NFEEditionMode mode) throws Exception {
        if (mode != NFEEditionMode.FEATURES_FROM_SCRATCH) {
            return;
        }
        // The DAO deletes in the session's current workspace, so the goto must come first.
        gotoWorkspace(conn, workspace);
        NetworkDAO networkDAO = new NetworkDAO(conn, null);
        networkDAO.deleteDanglingLinks(networkMd);
        networkDAO.deleteDanglingNodes(networkMd);
    }

    /**
     * Removes, in the workspace, the rule/feature relations of every feature layer that refer to a
     * feature element which no longer exists.
     */
    public static void removeDanglingRulesElements(Connection conn, String workspace, NFEModel model)
            throws Exception {
        // The DAO deletes in the session's current workspace, so the goto must come first.
        gotoWorkspace(conn, workspace);
        RuleDAO ruleDAO = new RuleDAO(conn, model);
        for (NFEFeatureLayer layer : model.getFeatureLayers()) {
            ruleDAO.deleteDanglingRuleFeatureRel(layer.getMetadata());
        }
    }

    /**
     * Resolves every conflict of the table between the workspace and its parent in favour of the
     * workspace (the child, whose changes are being merged).
     */
    public static void resolveWSConflicts(Connection conn, String workspace, String table) throws SQLException {
        // The three calls must run in this order: begin, resolve, commit. The where clause "1 = 1"
        // matches every conflicting row.
        call(conn, "{call dbms_wm.BeginResolve(?)}", workspace);
        call(conn, "{call dbms_wm.ResolveConflicts(?, ?, ?, ?)}", workspace, table, "1 = 1", "CHILD");
        call(conn, "{call dbms_wm.CommitResolve(?)}", workspace);
    }

    /**
     * Gets the conflicts between a workspace and its parent, feature by feature: the attributes
     * of the feature tables, and the feature's shape (its relation rows and, in models drawn from
     * scratch, the links and nodes it lies on) as the pseudo attribute {@link #GEOMETRY_SHAPE}.
     * Attribute values are read in the parent workspace, where the session is left.
     */
    public static NFEConflictsDescriptor getWorkspaceConflicts(Connection conn, String workspace,
            String parentWorkspace, NFEModel model) throws Exception {
        NFEConflictsDescriptor conflicts = new NFEConflictsDescriptor();
        // Conflicts are read from the parent, with the child named as the conflict workspace.
        // resolveConflicts sets up the same pair.
        gotoWorkspace(conn, parentWorkspace);
        call(conn, "{call dbms_wm.SetConflictWorkspace(?)}", workspace);

        WorkspaceDAO workspaceDAO = new WorkspaceDAO(conn, model);
        FeatureDAO featureDAO = new FeatureDAO(conn, model);
        // conflicts of the links and nodes, by id (only models drawn from scratch version them)
        Map<Long, ConflictDescriptor> linkConflicts = new HashMap<Long, ConflictDescriptor>();
        Map<Long, ConflictDescriptor> nodeConflicts = new HashMap<Long, ConflictDescriptor>();
        if (model.getEditionMode() == NFEEditionMode.FEATURES_FROM_SCRATCH) {
            NFENetworkMetadata networkMd = model.getNetwork().getMetadata();
            for (ConflictDescriptor cd : workspaceDAO.getWorkspaceConflicts(networkMd.getLinkTable(), workspace,
                    parentWorkspace, Arrays.asList("LINK_ID"))) {
                // Key values arrive as text and are parsed by keyValue.
                linkConflicts.put(keyValue(cd, "LINK_ID"), cd);
            }
            for (ConflictDescriptor cd : workspaceDAO.getWorkspaceConflicts(networkMd.getNodeTable(), workspace,
                    parentWorkspace, Arrays.asList("NODE_ID"))) {
                nodeConflicts.put(keyValue(cd, "NODE_ID"), cd);
            }
        }

        for (NFEFeatureLayer layer : model.getFeatureLayers()) {
            String featureTable = layer.getMetadata().getFeatureTable();
            String relationTable = layer.getMetadata().getRelationTable();
            FeatureLayerDescriptor layerDesc = new FeatureLayerDescriptor();
            layerDesc.setFeatureLayerId(layer.getId());
            layerDesc.setNfeFeatureLayer(layer);
            Map<Long, FeatureClassDescriptor> classDescs = new HashMap<Long, FeatureClassDescriptor>();
            Map<Long, FeatureDescriptor> featureDescs = new TreeMap<Long, FeatureDescriptor>();

            // Each conflict row is one differing column of one feature.
            for (ConflictDescriptor cd : workspaceDAO.getWorkspaceConflicts(featureTable, workspace, parentWorkspace,
                    Arrays.asList("FEATURE_ID"))) {
                FeatureDescriptor fd = getFeatureDescriptor(featureDAO, model, layer, layerDesc, classDescs,
                        featureDescs, keyValue(cd, "FEATURE_ID"));
                FeatureAttributeDescriptor fad = getAttribute(fd, cd.getAttribute());
                fad.setConflictDescriptor(cd);
                fad.setAttributeParentValue(text(cd.getParentValue()));
                fad.setAttributeChildValue(text(cd.getChildValue()));
            }
            // Any conflicting relation row marks the feature's shape. When several rows conflict,
            // the last descriptor set is the one kept.
            for (ConflictDescriptor cd : workspaceDAO.getWorkspaceConflicts(relationTable, workspace, parentWorkspace,
                    Arrays.asList("FEATURE_ID", "SEQUENCE"))) {
                FeatureDescriptor fd = getFeatureDescriptor(featureDAO, model, layer, layerDesc, classDescs,
                        featureDescs, keyValue(cd, "FEATURE_ID"));
                getAttribute(fd, GEOMETRY_SHAPE).setConflictDescriptor(cd);
            }
            // the shape of a feature also changes with the nodes (feat_elem_type 1) and links it lies on
            if (!linkConflicts.isEmpty() || !nodeConflicts.isEmpty()) {
                String sql = SQLValidator.getInstance().getValidatedQuery(conn,
                        "SELECT feature_id, feat_elem_type, net_elem_id FROM :relTab", relationTable);
                PreparedStatement ps = conn.prepareStatement(sql);
                try {
                    ResultSet rs = ps.executeQuery();
                    while (rs.next()) {
                        // feat_elem_type 1 looks up the node conflicts. Every other type looks up
                        // the link conflicts.
                        ConflictDescriptor cd = (rs.getInt(2) == 1 ? nodeConflicts : linkConflicts).get(rs.getLong(3));
                        if (cd != null) {
                            FeatureDescriptor fd = getFeatureDescriptor(featureDAO, model, layer, layerDesc,
                                    classDescs, featureDescs, rs.getLong(1));
                            getAttribute(fd, GEOMETRY_SHAPE).setConflictDescriptor(cd);
                        }
                    }
                } finally {
                    ps.close();
                }
            }
            // Layers with no conflicting feature are left out of the result.
            if (!featureDescs.isEmpty()) {
                conflicts.getFeatureLayerDescriptorList().add(layerDesc);
            }
        }
        // The session is left in parentWorkspace.
        return conflicts;
    }

    /**
     * Resolves the conflicts of one attribute for the given features. The value each feature keeps
     * is the one its descriptor carries as child value (a resolved attribute has the same value
     * on both sides): it is written to the feature in the child workspace, and the feature's row
     * is then resolved in favour of the child. For the pseudo attribute {@link #GEOMETRY_SHAPE}
     * the child's shape is kept: the feature's relation rows and, in models drawn from scratch,
     * its links and nodes.
     *
     * @param attributeFullName the attribute's column name, optionally qualified ("LAYER.NAME")
     */
    public static void resolveConflicts(Connection conn, List<FeatureAttributeDescriptor> affectedFeatures,
            String parentWorkspace, String childWorkspace, String attributeFullName, NFEModel model)
            throws Exception {
        // An unqualified name keeps all of its text, because lastIndexOf gives -1. For example,
        // "PIPES.DIAMETER" becomes "DIAMETER".
        String attributeName = attributeFullName.substring(attributeFullName.lastIndexOf('.') + 1);
        boolean shape = GEOMETRY_SHAPE.equals(attributeName);
        FeatureDAO featureDAO = new FeatureDAO(conn, model);
        SQLValidator validator = SQLValidator.getInstance();
        NFENetworkMetadata networkMd = model.getNetwork().getMetadata();
        boolean fromScratch = model.getEditionMode() == NFEEditionMode.FEATURES_FROM_SCRATCH;

        // first write the values that stay, in the child workspace
        gotoWorkspace(conn, childWorkspace);
        List<String[]> resolutions = new ArrayList<String[]>();
        for (FeatureAttributeDescriptor fad : affectedFeatures) {
            FeatureDescriptor fd = fad.getFeatureDescriptor();
            NFEFeatureLayer layer = fd.getFeatureClassDescriptor().getFeatureLayerDescriptor().getNfeFeatureLayer();
            Long featureId = fd.getFeatureId();
            if (shape) {
                resolutions.add(new String[] { layer.getMetadata().getRelationTable(), "feature_id = " + featureId });
                if (fromScratch) {
                    // Link and node ids are read in the child workspace, where the session now is.
                    for (Long linkId : featureDAO.getRelatedLinkIdsForFeature(layer, featureId)) {
                        resolutions.add(new String[] { networkMd.getLinkTable(), "link_id = " + linkId });
                    }
                    for (Long nodeId : featureDAO.getRelatedNodeIdsForFeature(layer, featureId)) {
                        resolutions.add(new String[] { networkMd.getNodeTable(), "node_id = " + nodeId });
                    }
                }
                // The shape has no column to update. Only its rows are resolved.
                continue;
            }
            String featureTable = layer.getMetadata().getFeatureTable();
            NFEAttributeDescriptor ad = layer.getAttributeDescriptor(attributeName);
            // An unknown attribute or a geometry column is not written. The feature's row is still
            // resolved in favour of the child.
            if (ad != null && ad.getType() != NFEAttributeType.SDO_GEOMETRY) {
                // The column name is quoted for SQL, and the table goes through the validator's
                // placeholder.
                String sql = "UPDATE :ftTab SET " + Util.enquoteNameSQLName(conn, attributeName)
                        + " = ? WHERE feature_id = ?";
                sql = validator.getValidatedQuery(conn, sql, featureTable);
                PreparedStatement ps = conn.prepareStatement(sql);
                try {
                    // This turns the text form of the value, such as "70", back into the column's
                    // type.
                    ps.setObject(1, ad.getType().parseJavaValue(fad.getAttributeChildValue()));
                    ps.setLong(2, featureId);
                    ps.executeUpdate();
                } finally {
                    ps.close();
                }
            }
            resolutions.add(new String[] { featureTable, "feature_id = " + featureId });
        }

        // then resolve the rows in favour of the child
        gotoWorkspace(conn, parentWorkspace);
        call(conn, "{call dbms_wm.SetConflictWorkspace(?)}", childWorkspace);
        // One resolve session covers every row. With no affected features it begins and commits
        // with nothing resolved.
        call(conn, "{call dbms_wm.BeginResolve(?)}", childWorkspace);
        for (String[] resolution : resolutions) {
            call(conn, "{call dbms_wm.ResolveConflicts(?, ?, ?, ?)}", childWorkspace, resolution[0], resolution[1],
                    "CHILD");
        }
        call(conn, "{call dbms_wm.CommitResolve(?)}", childWorkspace);
        logger.debug("resolved " + resolutions.size() + " conflicting rows of " + attributeFullName + " in "
                + childWorkspace);
    }

    //// UTILITIES ////

    /**
     * A column value as text, numbers in plain notation ("70", not "7E+1"); "" for null.
     */
    private static String text(Object value) {
        if (value instanceof BigDecimal) {
            // Plain notation keeps numbers readable and parseable. For example, 70.00 strips to
            // 7E+1 and prints as "70".
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value == null ? "" : value.toString();
    }

    /**
     * The value of a key column of a conflict row (kept as text, e.g. "10" or "1E+1").
     */
    private static Long keyValue(ConflictDescriptor cd, String key) {
        // BigDecimal accepts both "10" and "1E+1". A fractional part is truncated, so "10.5" gives
        // 10. A missing key throws NullPointerException.
        return new BigDecimal(cd.getKeyList().get(key)).longValue();
    }

    private static void call(Connection conn, String sql, Object... args) throws SQLException {
        CallableStatement cs = conn.prepareCall(sql);
        try {
            // JDBC parameters are numbered from 1.
            for (int i = 0; i < args.length; i++) {
                cs.setObject(i + 1, args[i]);
            }
            logger.debug(sql + " " + Arrays.toString(args));
            cs.execute();
        } finally {
            // The statement is closed even when execute throws.
            cs.close();
        }
    }

    /**
     * Reads every row of the link table in the workspace, keyed by link id; geometries are loaded
     * so that rows compare by content.
     */
    private static Map<Long, List<Object>> readLinkRows(Connection conn, String workspace, String linkTable)
            throws Exception {
        // Moves the session, which stays in this workspace afterwards.
        gotoWorkspace(conn, workspace);
        Map<Long, List<Object>> rows = new HashMap<Long, List<Object>>();
        String sql = SQLValidator.getInstance().getValidatedQuery(conn, "SELECT * FROM :linkTab", linkTable);
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            ResultSet rs = ps.executeQuery();
            ResultSetMetaData rsm = rs.getMetaData();
            while (rs.next()) {
                List<Object> row = new ArrayList<Object>();
                for (int i = 1; i <= rsm.getColumnCount(); i++) {
                    Object value = rs.getObject(i);
                    // Geometries are loaded into JGeometry so rows compare by content. Other
                    // values are kept as the driver returns them.
                    row.add(value instanceof STRUCT ? JGeometry.load((STRUCT) value) : value);
                }
                // A repeated LINK_ID would replace the earlier row.
                rows.put(rs.getLong("LINK_ID"), row);
            }
        } finally {
            ps.close();
        }
        return rows;
    }

    /**
     * Gets the descriptor of a feature in the conflicts tree of a layer, adding it (under its
     * feature class) with the attributes it has in the current workspace on first use.
     */
    private static FeatureDescriptor getFeatureDescriptor(FeatureDAO featureDAO, NFEModel model,
            NFEFeatureLayer layer, FeatureLayerDescriptor layerDesc, Map<Long, FeatureClassDescriptor> classDescs,
            Map<Long, FeatureDescriptor> featureDescs, Long featureId) throws Exception {
        FeatureDescriptor fd = featureDescs.get(featureId);
        if (fd != null) {
            return fd;
        }
        // The class id may be null. The HashMap accepts null as a key, so such features share one
        // class descriptor.
        Long classId = featureDAO.getFeatureClassIdOfFeature(model.getMetadata(), featureId,
                layer.getFeatureClasses());
        FeatureClassDescriptor classDesc = classDescs.get(classId);
        if (classDesc == null) {
            classDesc = new FeatureClassDescriptor();
            classDesc.setFeatureClassId(classId);
            // A null or unknown class id gives an empty class name.
            NFEFeatureClass featureClass = (classId == null) ? null : layer.getFeatureClass(classId);
            classDesc.setFeatureClassName(featureClass == null ? "" : featureClass.getName());
            classDesc.setFeatureLayerDescriptor(layerDesc);
            layerDesc.getFeatureClassDescriptorList().add(classDesc);
            classDescs.put(classId, classDesc);
        }
        fd = new FeatureDescriptor();
        fd.setFeatureId(featureId);
        fd.setFeatureClassDescriptor(classDesc);
        // Attributes are read in the session's current workspace, which is the parent when called
        // from getWorkspaceConflicts.
        for (FeatureAttributeDescriptor fad : featureDAO.getAttributesPerFeature(layer, featureId)) {
            // not in conflict: both sides hold the same value
            fad.setAttributeChildValue(fad.getAttributeParentValue());
            fad.setFeatureDescriptor(fd);
            fd.getFeatureAttributeDescriptorList().add(fad);
        }
        classDesc.getFeatureDescriptorList().add(fd);
        featureDescs.put(featureId, fd);
        return fd;
    }

    /**
     * Gets the attribute of the feature descriptor with the given name (case ignored), adding it
     * when the feature has none yet.
     */
    private static FeatureAttributeDescriptor getAttribute(FeatureDescriptor fd, String name) {
        for (FeatureAttributeDescriptor fad : fd.getFeatureAttributeDescriptorList()) {
            // Case is ignored, so a column reported as "DIAMETER" matches the attribute
            // "diameter".
            if (name.equalsIgnoreCase(fad.getAttributeName())) {
                return fad;
            }
        }
        // A new attribute starts with null parent and child values until the caller fills them.
        FeatureAttributeDescriptor fad = new FeatureAttributeDescriptor();
        fad.setAttributeName(name);
        fad.setFeatureDescriptor(fd);
        fd.getFeatureAttributeDescriptorList().add(fad);
        return fad;
    }
}
