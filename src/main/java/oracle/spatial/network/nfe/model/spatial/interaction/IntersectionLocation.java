package oracle.spatial.network.nfe.model.spatial.interaction;

import java.util.EnumSet;

/**
 * Where a line intersects with another line.
 *
 */
public enum IntersectionLocation {

    /**
     * first extreme point of the line
     */
    FIRST_POINT,
    /**
     * last extreme point of the line
     */
    LAST_POINT,
    /**
     * intersects at a segment end point that is not an extreme point of the line
     */
    SEGMENT_POINT,
    /**
     * intersects in the middle of a segment of the line
     */
    MID_POINT;
    
    /**
     * EnumSet representing extreme point intersections
     */
    public static final EnumSet<IntersectionLocation> EXTREMEPOINT_INTERSECTIONS =
        EnumSet.of(FIRST_POINT, LAST_POINT);
    
    /**
     * EnumSet representing mid point intersections
     */
    public static final EnumSet<IntersectionLocation> MIDPOINT_INTERSECTIONS =
        EnumSet.of(SEGMENT_POINT, MID_POINT);
}
