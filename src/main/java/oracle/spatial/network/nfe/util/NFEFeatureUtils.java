/*
 * Converts feature layer and feature element types to fixed integer codes, derives the geometry of
 * a feature element from its network geometry, and builds arrow marker styles for links. The two
 * type-to-code maps are filled once in the static initializer and only read afterwards. Arrow
 * markers are created lazily by getArrowStyle and cached in two static fields shared by all
 * callers; the setters can replace or clear those caches, and a cleared cache is rebuilt on the
 * next getArrowStyle call.
 */
package oracle.spatial.network.nfe.util;

import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Map;

import oracle.mapviewer.share.style.MarkerStyleModel;
import oracle.sdovis.style.StyleException;
import oracle.sdovis.style.StyleMarker;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.lod.FeatureElement;
import oracle.spatial.network.lod.FeatureLayerMetadata;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.network.NFELink;
import oracle.spatial.util.Logger;

public class NFEFeatureUtils {

    /**
     * Layer type codes run from 1 (POINT_ON_NODE) to 9 (COLLECTION), assigned in the static block
     * below.
     */
    private static Map<FeatureLayerMetadata.FeatureLayerType, Integer> featureLayerTypes = new HashMap<FeatureLayerMetadata.FeatureLayerType, Integer>();
    /**
     * Element type codes are 1 to 3 for the three element types registered below.
     */
    private static Map<FeatureElement.FeatureElementType, Integer> featureElementTypes = new HashMap<FeatureElement.FeatureElementType, Integer>();
    
    //Arrow Marker
    public static final String ARROW_MARKER_NAME = "ARROW_MARKER_NAME";
    
    /**
     * Marker height and width are written into the style attribute of the marker SVG template
     * built in getArrowStyle.
     */
    public static final Double ARROW_MARKER_HEIGHT = 15.0;
    
    public static final Double ARROW_MARKER_WIDTH = 22.5;
    
    public static final Double ARROW_MARKER_POSITION = 0.5;
    
    /**
     * Cached one-way arrow, created on first need by getArrowStyle.
     */
    private static StyleMarker simpleArrow = null;
    
    /**
     * Cached two-way arrow, created on first need by getArrowStyle.
     */
    private static StyleMarker biDirectionalArrow = null;
    
    private static Logger logger = Logger.getLogger(NFEFeatureUtils.class.getName());

    static {
        featureLayerTypes.put(FeatureLayerMetadata.FeatureLayerType.POINT_ON_NODE, 1);
        featureLayerTypes.put(FeatureLayerMetadata.FeatureLayerType.POINT_ON_LINK, 2);
        featureLayerTypes.put(FeatureLayerMetadata.FeatureLayerType.POINT, 3);
        featureLayerTypes.put(FeatureLayerMetadata.FeatureLayerType.LINE, 4);
        featureLayerTypes.put(FeatureLayerMetadata.FeatureLayerType.MULTI_POINT_ON_NODE, 5);
        featureLayerTypes.put(FeatureLayerMetadata.FeatureLayerType.MULTI_POINT_ON_LINK, 6);
        featureLayerTypes.put(FeatureLayerMetadata.FeatureLayerType.MULTI_POINT, 7);
        featureLayerTypes.put(FeatureLayerMetadata.FeatureLayerType.MULTI_LINE, 8);
        featureLayerTypes.put(FeatureLayerMetadata.FeatureLayerType.COLLECTION, 9);

        featureElementTypes.put(FeatureElement.FeatureElementType.POINT_ON_NODE, 1);
        featureElementTypes.put(FeatureElement.FeatureElementType.POINT_ON_LINK, 2);
        featureElementTypes.put(FeatureElement.FeatureElementType.LINE, 3);
    }

    /**
     * The map lookup is unboxed to int, so a type with no entry in the map raises
     * NullPointerException instead of returning a code.
     */
    public static int getFeatureLayerType(FeatureLayerMetadata.FeatureLayerType ftlyrtype) {
        return featureLayerTypes.get(ftlyrtype);
    }

    public static int getFeatureElementType(FeatureElement.FeatureElementType elementType) {
        return featureElementTypes.get(elementType);
    }
    
    /**
     * LINE elements spanning 0 to 1 reuse the input geometry; other LINE ranges, for example 0.25
     * to 0.75, are cut with SpatialUtils.getSubLine. POINT_ON_LINK elements become a point at the
     * start percentage, and every other type returns the geometry unchanged.
     */
    public static JGeometry calculateFeatureElementGeometry(NFEFeatureElement ftElement, JGeometry geometry) {
        JGeometry calculatedGeometry = null;
        if (ftElement.getType() == FeatureElement.FeatureElementType.LINE) {
            if (ftElement.getStartPercentage() == 0 && ftElement.getEndPercentage() == 1) {
                calculatedGeometry = geometry;
            } else {
                calculatedGeometry = SpatialUtils.getSubLine(geometry, ftElement.getStartPercentage(),
                        ftElement.getEndPercentage());
            }
        } else if (ftElement.getType() == FeatureElement.FeatureElementType.POINT_ON_LINK) {
            // Only the start percentage matters for a point; the result is a two-dimensional point
            // that keeps the source geometry's SRID.
            Point2D point = SpatialUtils.getPointOnLine(geometry.getOrdinatesArray(), ftElement.getStartPercentage());
            calculatedGeometry = JGeometry.createPoint(new double[] { point.getX(), point.getY() }, 2,
                    geometry.getSRID());
        } else {
            calculatedGeometry = geometry;
        }
        return calculatedGeometry;
    }
    
    /**
     * Picks the one-way arrow when anim is true, or when longStyle is true and the link is not
     * bidirected; otherwise it picks the bidirectional arrow. For example, anim=false and
     * longStyle=false gives the bidirectional arrow even for a one-way link.
     */
    public static StyleMarker getArrowStyle(NFELink link, boolean anim, boolean longStyle){
        boolean simple = false;
        if(longStyle)
        {
                if(!link.isBidirected()){
                        simple = true;
                }
        }            
        if(anim){
                simple = true;
        }
        
        // A cached marker is returned as is, so the template below is parsed at most once per
        // arrow kind while the cache holds a value.
        if(simple && simpleArrow != null){
                return simpleArrow;
        } else if(!simple && biDirectionalArrow != null){
                return biDirectionalArrow;
        }
        
        if(simple){

                StringBuffer sb = new StringBuffer();
                sb.append("<?xml version=\"1.0\" standalone=\"yes\"?>");
                sb.append("<svg width=\"1in\" height=\"1in\"><desc></desc>");
                sb.append("<g class=\"marker\" style=\"width:" + ARROW_MARKER_WIDTH +";height:" + ARROW_MARKER_HEIGHT + "\">");
                sb.append("<image x=\"0\" y=\"0\" width=\"9999\" height=\"9999\" type=\"gif\" href=\"dummy.gif\"/>"); 
                sb.append("</g></svg>");
                try{
                        // The marker is parsed from the SVG template, then its image is replaced
                        // by the bytes of arrow.png loaded from the images resource directory, and
                        // it is typed as an image marker.
                        simpleArrow = new StyleMarker(sb.toString());
                        ((MarkerStyleModel)simpleArrow.getModel()).setMarkerImageBinary(NFEUtil.getFileAsByteArray("arrow.png"));
                        simpleArrow.getModel().setName(ARROW_MARKER_NAME);
                        simpleArrow.getModel().setType(MarkerStyleModel.MARKER_IMAGE);
                        return simpleArrow;
                } catch (StyleException e){
                        logger.error(e);
                }
       

        } else {
        
                StringBuffer sb = new StringBuffer();
                sb.append("<?xml version=\"1.0\" standalone=\"yes\"?>");
                sb.append("<svg width=\"1in\" height=\"1in\"><desc></desc>");
                sb.append("<g class=\"marker\" style=\"width:" + ARROW_MARKER_WIDTH + ";height:" + ARROW_MARKER_HEIGHT + "\">");
                sb.append("<image x=\"0\" y=\"0\" width=\"9999\" height=\"9999\" type=\"gif\" href=\"dummy.gif\"/>"); 
                sb.append("</g></svg>");
                try{
                        // Same construction as the one-way arrow, but using the
                        // bidirectional_arrow.png image.
                        biDirectionalArrow = new StyleMarker(sb.toString());
                        ((MarkerStyleModel)biDirectionalArrow.getModel()).setMarkerImageBinary(NFEUtil.getFileAsByteArray("bidirectional_arrow.png"));
                        biDirectionalArrow.getModel().setName(ARROW_MARKER_NAME);
                        biDirectionalArrow.getModel().setType(MarkerStyleModel.MARKER_IMAGE);
                        return biDirectionalArrow;
                } catch (StyleException e){
                        logger.error(e);
                }
                
        }
        // Reached only when building the chosen marker raised a StyleException.
        return null;
    }

    public static StyleMarker getSimpleArrow() {
        return simpleArrow;
    }

    /**
     * Passing null clears the cache, so the next getArrowStyle call that needs this arrow rebuilds
     * it.
     */
    public static void setSimpleArrow(StyleMarker simpleArrow) {
        NFEFeatureUtils.simpleArrow = simpleArrow;
    }

    public static StyleMarker getBiDirectionalArrow() {
        return biDirectionalArrow;
    }

    public static void setBiDirectionalArrow(StyleMarker biDirectionalArrow) {
        NFEFeatureUtils.biDirectionalArrow = biDirectionalArrow;
    }
    
}
