/* Stand-in for the network analysis library (see README, "Stand-ins"): entry point of the network
 * analysis. */
package oracle.spatial.network.lod;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import oracle.spatial.network.NetworkManager;
import oracle.spatial.network.NetworkMetadata;

/**
 * Gives the reader of a network, an analyst for it, and the network's metadata.
 */
public class LODNetworkManager {

    /** Cached readers by network name: the nodes and links they hold are read only once. */
    private static final Map<String, NetworkIO> CACHE = new HashMap<String, NetworkIO>();

    private LODNetworkManager() {
    }

    /**
     * A reader of the network that reads through the given connection.
     * @param networkName the network's name
     * @param fullNetworkName the network's name (the same here)
     * @param metadata the network's metadata
     */
    public static NetworkIO getNetworkIO(Connection conn, String networkName, String fullNetworkName,
            NetworkMetadata metadata) {
        return new NetworkIO(conn, metadata);
    }

    /**
     * The reader of the network kept from an earlier call, now reading through the given connection
     * with the given metadata:
     * it keeps the nodes and links it read the first time (later changes to them are not seen) and
     * reads features afresh. The first call for a network makes it.
     */
    public static synchronized NetworkIO getCachedNetworkIO(Connection conn, String networkName,
            String fullNetworkName, NetworkMetadata metadata) {
        String key = metadata.getName().toUpperCase();
        NetworkIO io = CACHE.get(key);
        if (io == null) {
            io = new NetworkIO(conn, metadata);
            CACHE.put(key, io);
        } else {
            io.reuse(conn, metadata);
        }
        return io;
    }

    public static NetworkAnalyst getNetworkAnalyst(NetworkIO networkIO) {
        return new NetworkAnalyst(networkIO);
    }

    /**
     * Reads the network's metadata, as NetworkManager.readNetworkMetadata does.
     */
    public static NetworkMetadata readMetadata(Connection conn, String networkName) throws SQLException {
        return NetworkManager.readNetworkMetadata(conn, networkName);
    }
}
