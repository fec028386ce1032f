/* Stand-in for the network analysis library (see README, "Stand-ins"): reads a network's nodes,
 * links and features from the tables its metadata names. */
package oracle.spatial.network.lod;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.NetworkMetadata;
import oracle.sql.STRUCT;

/**
 * Reads, through its connection, the features of the network's feature layers and, on first need,
 * its nodes and links (all of them, held in memory).
 */
public class NetworkIO {

    private Connection conn;
    private NetworkMetadata metadata;
    private Map<Long, LogicalNetNode> nodes;
    private Map<Long, LogicalLink> links;

    NetworkIO(Connection conn, NetworkMetadata metadata) {
        this.conn = conn;
        this.metadata = metadata;
    }

    /**
     * Reads from now on through this connection, with this metadata; the nodes and links already read
     * are kept.
     */
    void reuse(Connection conn, NetworkMetadata metadata) {
        this.conn = conn;
        this.metadata = metadata;
    }

    /**
     * Reads the features with the given ids from a feature layer, in the order of the ids; ids the
     * layer does not hold are left out.
     * @param userDataCategories not used: this library reads no user data
     */
    public Feature[] readFeatures(int featureLayerId, long[] featureIds, Object userDataCategories)
            throws SQLException {
        return read(featureLayerId, featureIds).toArray(new Feature[0]);
    }

    /**
     * Reads every feature of a feature layer.
     */
    List<Feature> readLayerFeatures(int featureLayerId) throws SQLException {
        return read(featureLayerId, null);
    }

    /**
     * Reads the given features (all when ids is null): ids from the feature table, elements from the
     * relation table in sequence order.
     */
    private List<Feature> read(int featureLayerId, long[] ids) throws SQLException {
        FeatureLayerMetadata layer = metadata.getFeatureMetadata().getFeatureLayerMetadata(featureLayerId);
        if (layer == null) {
            throw new SQLException("Network " + metadata.getName() + " has no feature layer " + featureLayerId);
        }
        Map<Long, List<FeatureElement>> elements = new LinkedHashMap<Long, List<FeatureElement>>();
        String where = ids == null ? "" : " WHERE feature_id = ?";
        PreparedStatement features = conn.prepareStatement(
                "SELECT feature_id FROM " + layer.getFeatureTableName() + where);
        PreparedStatement relations = conn.prepareStatement(
                "SELECT feature_id, feat_elem_type, net_elem_id, start_percentage, end_percentage FROM "
                + layer.getRelationTableName() + where + " ORDER BY feature_id, sequence");
        try {
            for (int i = 0; i < (ids == null ? 1 : ids.length); i++) {
                if (ids != null) {
                    features.setLong(1, ids[i]);
                    relations.setLong(1, ids[i]);
                }
                ResultSet rs = features.executeQuery();
                while (rs.next()) {
                    elements.put(rs.getLong(1), new ArrayList<FeatureElement>());
                }
                rs.close();
                rs = relations.executeQuery();
                while (rs.next()) {
                    List<FeatureElement> list = elements.get(rs.getLong(1));
                    int code = rs.getInt(2);
                    if (list != null && code >= 1 && code <= 3) {
                        list.add(new FeatureElement(FeatureElement.FeatureElementType.values()[code - 1],
                                rs.getLong(3), rs.getDouble(4), rs.getDouble(5)));
                    }
                }
                rs.close();
            }
        } finally {
            features.close();
            relations.close();
        }
        List<Feature> result = new ArrayList<Feature>();
        for (Map.Entry<Long, List<FeatureElement>> e : elements.entrySet()) {
            FeatureElement[] array = e.getValue().toArray(new FeatureElement[0]);
            result.add(new Feature(e.getKey(), featureType(layer.getFeatureLayerType(), array), array));
        }
        return result;
    }

    /**
     * The kind of a feature: its layer's type, or for a collection layer the kind its elements make.
     */
    private static Feature.FeatureType featureType(FeatureLayerMetadata.FeatureLayerType layerType,
            FeatureElement[] elements) {
        if (layerType != null && layerType != FeatureLayerMetadata.FeatureLayerType.COLLECTION) {
            return Feature.FeatureType.valueOf(layerType.name());
        }
        int onNode = 0;
        int onLink = 0;
        for (FeatureElement e : elements) {
            if (e.getType() == FeatureElement.FeatureElementType.POINT_ON_NODE) {
                onNode++;
            } else if (e.getType() == FeatureElement.FeatureElementType.POINT_ON_LINK) {
                onLink++;
            }
        }
        int n = elements.length;
        if (n == 0) {
            return null;
        } else if (onNode == n) {
            return n == 1 ? Feature.FeatureType.POINT_ON_NODE : Feature.FeatureType.MULTI_POINT_ON_NODE;
        } else if (onLink == n) {
            return n == 1 ? Feature.FeatureType.POINT_ON_LINK : Feature.FeatureType.MULTI_POINT_ON_LINK;
        } else if (onNode + onLink == n) {
            return Feature.FeatureType.MULTI_POINT;
        } else if (onNode + onLink == 0) {
            return Feature.FeatureType.LINE;
        }
        return Feature.FeatureType.COLLECTION;
    }

    NetworkMetadata getMetadata() {
        return metadata;
    }

    Map<Long, LogicalNetNode> getNodes() throws SQLException {
        load();
        return nodes;
    }

    Map<Long, LogicalLink> getLinks() throws SQLException {
        load();
        return links;
    }

    /**
     * Reads all nodes and links once. Active is 'N' for inactive elements (anything else is active);
     * links without a level column are on level 1; a directed network's links run both ways only
     * when bidirected is 'Y'; a link without a cost column costs its line's length.
     */
    private synchronized void load() throws SQLException {
        if (links != null) {
            return;
        }
        Map<Long, LogicalNetNode> nodeMap = new HashMap<Long, LogicalNetNode>();
        Statement st = conn.createStatement();
        try {
            ResultSet rs = st.executeQuery("SELECT * FROM " + metadata.getNodeTableName());
            Set<String> columns = columns(rs);
            String geom = column(columns, metadata.getNodeGeomColumn());
            String cost = column(columns, metadata.getNodeCostColumn());
            boolean hasActive = columns.contains("ACTIVE");
            while (rs.next()) {
                JGeometry g = geom == null ? null : JGeometry.load((STRUCT) rs.getObject(geom));
                double[] point = null;
                if (g != null) {
                    double[] p = g.getPoint() != null ? g.getPoint() : g.getFirstPoint();
                    point = p == null ? null : new double[] {p[0], p[1]};
                }
                long id = rs.getLong("NODE_ID");
                nodeMap.put(id, new LogicalNetNode(id, cost == null ? 0 : rs.getDouble(cost),
                        !hasActive || !"N".equalsIgnoreCase(rs.getString("ACTIVE")), point));
            }
            rs.close();

            Map<Long, LogicalLink> linkMap = new HashMap<Long, LogicalLink>();
            rs = st.executeQuery("SELECT * FROM " + metadata.getLinkTableName());
            columns = columns(rs);
            geom = column(columns, metadata.getLinkGeomColumn());
            cost = column(columns, metadata.getLinkCostColumn());
            hasActive = columns.contains("ACTIVE");
            boolean hasLevel = columns.contains("LINK_LEVEL");
            boolean hasBidirected = columns.contains("BIDIRECTED");
            while (rs.next()) {
                LogicalNetNode start = nodeMap.get(rs.getLong("START_NODE_ID"));
                LogicalNetNode end = nodeMap.get(rs.getLong("END_NODE_ID"));
                if (start == null || end == null) {
                    continue;
                }
                JGeometry g = geom == null ? null : JGeometry.load((STRUCT) rs.getObject(geom));
                double[] xy = g == null ? null : xy(g.getOrdinatesArray(), g.getDimensions());
                int level = hasLevel ? rs.getInt("LINK_LEVEL") : 0;
                boolean backward = !metadata.isDirected()
                        || (hasBidirected && "Y".equalsIgnoreCase(rs.getString("BIDIRECTED")));
                LogicalLink link = new LogicalLink(rs.getLong("LINK_ID"), start, end,
                        !hasActive || !"N".equalsIgnoreCase(rs.getString("ACTIVE")), backward,
                        level <= 0 ? 1 : level, xy);
                link.cost = cost == null ? link.length() : rs.getDouble(cost);
                if (Double.isNaN(link.cost)) {
                    link.cost = 0;
                }
                linkMap.put(link.id, link);
                start.links.add(link);
                if (end != start) {
                    end.links.add(link);
                }
            }
            rs.close();
            nodes = nodeMap;
            links = linkMap;
        } finally {
            st.close();
        }
    }

    private static Set<String> columns(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        Set<String> names = new HashSet<String>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            names.add(md.getColumnName(i).toUpperCase());
        }
        return names;
    }

    /** The column as the metadata names it, or null when the metadata names none or the table lacks it. */
    private static String column(Set<String> columns, String name) {
        return name != null && columns.contains(name.toUpperCase()) ? name : null;
    }

    /** The x,y pairs of a line's ordinates; null when there are fewer than two points. */
    private static double[] xy(double[] ordinates, int dimensions) {
        if (ordinates == null || dimensions < 2 || ordinates.length < 2 * dimensions) {
            return null;
        }
        int n = ordinates.length / dimensions;
        double[] xy = new double[2 * n];
        for (int i = 0; i < n; i++) {
            xy[2 * i] = ordinates[i * dimensions];
            xy[2 * i + 1] = ordinates[i * dimensions + 1];
        }
        return xy;
    }
}
