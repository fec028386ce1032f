/*
 * Shared constants for the map canvas: string tags for the kinds of layer, the "active" property
 * key, the position of the feature layer, a default screen tolerance and the arrow marker
 * settings.
 */
package oracle.spatial.network.nfe.vis.mapcanvas;

import oracle.spatial.network.nfe.vis.maps.MapConstants;

public class NFEMapCanvasConstants {

    public static final String TAG_NETWORK_LAYER = "networkLayer";
    public static final String TAG_FEATURE_LAYER = "featureLayer";
    public static final String TAG_MANIPULABLE_LAYER = "manipulableLayer";
    public static final String TAG_VERTEXEDITABLE_LAYER = "vertexEditableLayer";
    public static final String TAG_PATH_LAYER = "pathLayer";
    public static final String TAG_MBR_LAYER = "mbrLayer";
    public static final String PROPERTY_ACTIVE = "active";

    /**
     * Position of feature layer.
     */
    public static final int POSITION_FEATURE_LAYER = MapConstants.POSITION_DATA_LAYERS + 1;

    public static final double DEFAULT_SCREEN_TOLERANCE = 5.0;

    public static final String ARROW_MARKER_NAME = "ARROW_MARKER_NAME";
    /**
     * These arrow marker values are boxed Double, not double, so arithmetic on them unboxes each
     * time; the width is 1.5 times the height.
     */
    public static final Double ARROW_MARKER_HEIGHT = 15.0;
    public static final Double ARROW_MARKER_WIDTH = 22.5;
    public static final Double ARROW_MARKER_POSITION = 0.5;
}
