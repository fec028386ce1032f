/*
 * Holds shared string tags that name map layers and integer positions for layer groups, all as
 * public static final fields with no behavior.
 */
package oracle.spatial.network.nfe.vis.maps;

public class MapConstants 
{
	public final static String TAG_MAPNAVIGATION_LAYER    = "mapNavigationLayer";
	public final static String TAG_POINTERLOCATION_LAYER  = "pointerLocationLayer";
	public final static String TAG_BACKGROUND_LAYER       = "backgroundLayer";
	public final static String TAG_FEATURETIP_LAYER       = "featureTipLayer";
	public final static String TAG_PROGRESS_LAYER         = "progresIndicatorLayer";
	public final static String TAG_SCALEBAR_LAYER         = "scaleBarLayer";
	public final static String TAG_TARGET_LAYER           = "targetLayer";
	public final static String TAG_SELECTION_LAYER        = "selectionLayer";
	public final static String TAG_TOOL_LAYER             = "toolLayer";
	public final static String TAG_CONTROL_LAYER          = "controlLayer";
	
	public static final String TAG_DATA_LAYER             = "dataLayer";
	
	/**
	 * The positions rise from 0 to 1002: background lowest, then data, then over-data, then
	 * overhead. The step from data at 1 to over-data at 1001 is the widest.
	 */
	public static final Integer POSITION_BACKGROUND_LAYERS = 0;
	public static final Integer POSITION_DATA_LAYERS = 1;
	public static final Integer POSITION_OVERDATA_LAYERS = 1001;
	public static final Integer POSITION_OVERHEAD_LAYERS = 1002;
}
