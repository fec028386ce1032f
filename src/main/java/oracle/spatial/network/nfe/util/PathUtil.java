/*
 * Keeps a shared map from path color keys to SVG line-style documents, lets callers replace that
 * map, and tests whether a feature's class has the path shape. The map lives in one static field.
 * getPathColors fills it with the four built-in styles only when it finds it empty, and
 * setPathColors swaps in a caller's map. A map set before the first getPathColors call is
 * therefore returned as given if it has entries. If it is empty, the defaults are added to it.
 */
package oracle.spatial.network.nfe.util;

import java.util.HashMap;
import java.util.Map;

import oracle.spatial.network.nfe.model.feature.NFEFeature;
import oracle.spatial.network.nfe.model.feature.NFEFeatureShape;
import oracle.spatial.util.Logger;

public class PathUtil
{
  private static Logger logger = Logger.getLogger(PathUtil.class.getName());

  /**
   * Shared by every caller in the JVM. getPathColors hands out this same instance rather than a
   * copy, so entries a caller adds or removes through the returned map are seen by all later
   * calls.
   */
  private static Map<String,String> pathColors = new HashMap<String,String>();

  /**
   * Keys under which the four built-in styles are stored in pathColors; the matching XML_
   * constants are their values.
   */
  private static final String PATH_COLOR_BLUE   = "PATH_COLOR_BLUE";
  private static final String PATH_COLOR_RED    = "PATH_COLOR_RED";
  private static final String PATH_COLOR_GREEN  = "PATH_COLOR_GREEN";
  private static final String PATH_COLOR_ORANGE = "PATH_COLOR_ORANGE";

  /**
   * SVG style for drawing a path as a line of stroke width 7, with the arrow marker name,
   * position, width and height taken from NFEFeatureUtils when this class is initialised. The four
   * XML_ constants differ only in their fill value.
   */
  private static final String XML_PATH_COLOR_BLUE   = "<?xml version=\"1.0\" standalone=\"yes\"?>" +
                                                      "<svg width=\"1in\" height=\"1in\">" +
                                                      "<desc></desc>" +
                                                      "<g class=\"line\" style=\"fill:#0000FF;stroke-width:7;" + 
                                                      "marker-name:" + NFEFeatureUtils.ARROW_MARKER_NAME + ";"  +
                                                      "marker-position:" + NFEFeatureUtils.ARROW_MARKER_POSITION + ";" +
                                                      "marker-width:" + NFEFeatureUtils.ARROW_MARKER_WIDTH + ";"  +
                                                      "marker-height:" + NFEFeatureUtils.ARROW_MARKER_HEIGHT + "\">" +
                                                      "<line class=\"base\" />" + 
                                                      "</g></svg>" ;

  private static final String XML_PATH_COLOR_RED    = "<?xml version=\"1.0\" standalone=\"yes\"?>" +
                                                      "<svg width=\"1in\" height=\"1in\">" +
                                                      "<desc></desc>" +
                                                      "<g class=\"line\" style=\"fill:#FF0040;stroke-width:7;" + 
                                                      "marker-name:" + NFEFeatureUtils.ARROW_MARKER_NAME + ";"  +
                                                      "marker-position:" + NFEFeatureUtils.ARROW_MARKER_POSITION + ";" +
                                                      "marker-width:" + NFEFeatureUtils.ARROW_MARKER_WIDTH + ";"  +
                                                      "marker-height:" + NFEFeatureUtils.ARROW_MARKER_HEIGHT + "\">" +
                                                      "<line class=\"base\" />" + 
                                                      "</g></svg>" ;

  private static final String XML_PATH_COLOR_GREEN  = "<?xml version=\"1.0\" standalone=\"yes\"?>" +
                                                      "<svg width=\"1in\" height=\"1in\">" +
                                                      "<desc></desc>" +
                                                      "<g class=\"line\" style=\"fill:#088A29;stroke-width:7;" + 
                                                      "marker-name:" + NFEFeatureUtils.ARROW_MARKER_NAME + ";"  +
                                                      "marker-position:" + NFEFeatureUtils.ARROW_MARKER_POSITION + ";" +
                                                      "marker-width:" + NFEFeatureUtils.ARROW_MARKER_WIDTH + ";"  +
                                                      "marker-height:" + NFEFeatureUtils.ARROW_MARKER_HEIGHT + "\">" +
                                                      "<line class=\"base\" />" + 
                                                      "</g></svg>" ;

  private static final String XML_PATH_COLOR_ORANGE = "<?xml version=\"1.0\" standalone=\"yes\"?>" +
                                                      "<svg width=\"1in\" height=\"1in\">" +
                                                      "<desc></desc>" +
                                                      "<g class=\"line\" style=\"fill:#FF8000;stroke-width:7;" + 
                                                      "marker-name:" + NFEFeatureUtils.ARROW_MARKER_NAME + ";"  +
                                                      "marker-position:" + NFEFeatureUtils.ARROW_MARKER_POSITION + ";" +
                                                      "marker-width:" + NFEFeatureUtils.ARROW_MARKER_WIDTH + ";"  +
                                                      "marker-height:" + NFEFeatureUtils.ARROW_MARKER_HEIGHT + "\">" +
                                                      "<line class=\"base\" />" + 
                                                      "</g></svg>" ;

  public PathUtil() 
  {
  }

  public static Map<String, String> getPathColors() 
  {
    // Only an empty map gets the defaults. A non-empty map is returned untouched, whether it holds
    // defaults from an earlier call or a map given to setPathColors. If setPathColors was passed
    // null, this call throws NullPointerException.
    if ( pathColors.isEmpty() )
    {
      pathColors.put(PATH_COLOR_BLUE, XML_PATH_COLOR_BLUE);
      pathColors.put(PATH_COLOR_RED, XML_PATH_COLOR_RED);
      pathColors.put(PATH_COLOR_GREEN, XML_PATH_COLOR_GREEN);
      pathColors.put(PATH_COLOR_ORANGE, XML_PATH_COLOR_ORANGE);
    }

    return pathColors;
  }

  public static void setPathColors( Map<String,String> pathColors ) 
  {
  	// Stores the caller's map by reference, so later edits the caller makes to it show through
  	// getPathColors.
  	PathUtil.pathColors = pathColors;
  }

  public static boolean isFeaturePath(NFEFeature feature)
  {
    // Compares the shapes by their toString text, not by identity. The feature, its feature class
    // and its shape must all be non-null, or a NullPointerException is thrown.
    if ( feature.getFeatureClass().getShape().toString().equals(NFEFeatureShape.PATH.toString() ))
      return true;

    return false;
  }
}
