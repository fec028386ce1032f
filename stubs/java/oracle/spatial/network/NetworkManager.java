/* Stand-in for the network analysis library (see README, "Stand-ins"): reads network metadata
 * from the dictionary views USER_SDO_NETWORK_METADATA and USER_SDO_NETWORK_FEATURE. */
package oracle.spatial.network;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.spatial.network.lod.FeatureLayerMetadata;

/**
 * Entry point for the metadata of a network.
 */
public class NetworkManager {

    private NetworkManager() {
    }

    /**
     * Reads the metadata of the named network (the name is matched without regard to case) and of
     * its feature layers.
     * @throws SQLException when the network is not registered or the views cannot be read
     */
    public static NetworkMetadata readNetworkMetadata(Connection conn, String networkName) throws SQLException {
        String name;
        boolean directed;
        String[] columns = new String[6];
        PreparedStatement ps = conn.prepareStatement(
                "SELECT network, link_direction, node_table_name, node_geom_column, node_cost_column, "
                + "link_table_name, link_geom_column, link_cost_column "
                + "FROM user_sdo_network_metadata WHERE UPPER(network) = UPPER(?)");
        try {
            ps.setString(1, networkName);
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                throw new SQLException("Network " + networkName + " is not in USER_SDO_NETWORK_METADATA");
            }
            name = rs.getString(1);
            directed = "DIRECTED".equalsIgnoreCase(rs.getString(2));
            for (int i = 0; i < columns.length; i++) {
                columns[i] = rs.getString(i + 3);
            }
        } finally {
            ps.close();
        }

        FeatureMetadata features = new FeatureMetadata();
        ps = conn.prepareStatement(
                "SELECT feature_layer_name, feature_layer_id, feature_layer_type, feature_table_name, "
                + "relation_table_name, hierarchy_table_name "
                + "FROM user_sdo_network_feature WHERE UPPER(network) = UPPER(?)");
        try {
            ps.setString(1, name);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                features.add(new FeatureLayerMetadata(rs.getString(1), rs.getLong(2), layerType(rs.getString(3)),
                        rs.getString(4), rs.getString(5), rs.getString(6)));
            }
        } finally {
            ps.close();
        }
        return new NetworkMetadata(name, directed, columns[0], columns[1], columns[2], columns[3], columns[4],
                columns[5], features);
    }

    /**
     * The layer type the view holds: the name of a type, or the code sdo_net.add_feature_layer was
     * given, of which the editor only ever uses 10, a collection layer (JDBCModelIOService and
     * ModelDAO.createFeatureLayer). Anything else gives null.
     */
    private static FeatureLayerMetadata.FeatureLayerType layerType(String stored) {
        if (stored == null) {
            return null;
        }
        if (stored.trim().equals("10")) {
            return FeatureLayerMetadata.FeatureLayerType.COLLECTION;
        }
        for (FeatureLayerMetadata.FeatureLayerType type : FeatureLayerMetadata.FeatureLayerType.values()) {
            if (type.name().equalsIgnoreCase(stored.trim())) {
                return type;
            }
        }
        return null;
    }
}
