/* Stand-in for the network analysis library (see README, "Stand-ins"): the feature layers of a
 * network. */
package oracle.spatial.network;

import java.util.HashMap;
import java.util.Map;

import oracle.spatial.network.lod.FeatureLayerMetadata;

/**
 * The metadata of a network's feature layers, by layer id.
 */
public class FeatureMetadata {

    private final Map<Long, FeatureLayerMetadata> layers = new HashMap<Long, FeatureLayerMetadata>();

    FeatureMetadata() {
    }

    void add(FeatureLayerMetadata layer) {
        layers.put(layer.getFeatureLayerId(), layer);
    }

    /**
     * The metadata of the layer with this id, or null when the network has no such layer.
     */
    public FeatureLayerMetadata getFeatureLayerMetadata(int featureLayerId) {
        return layers.get((long) featureLayerId);
    }
}
