/*
 * Intersection member whose geometry must be a curve, recording the segment point where it meets
 * the others. Setting that segment point also derives its IntersectionLocation from the segment
 * index and the point's place on the segment. The location is read from the geometry held at that
 * moment.
 */
package oracle.spatial.network.nfe.model.spatial.interaction;

import java.awt.geom.Point2D;

import oracle.sdovis.edit.util.JGeometrySegmentPoint;
import oracle.spatial.geometry.JGeometry;

public class LineIntersectionMember<V> extends IntersectionMember<V> {
    private JGeometrySegmentPoint interSegPoint = null;
    
    /**
     * The segment point is checked for null and for an undefined location before being set through
     * the setter, so the location is derived too.
     */
    public LineIntersectionMember(V element, JGeometry geometry, JGeometrySegmentPoint interSegPoint) {
        this(element, geometry);
        if (interSegPoint == null)
            throw new IllegalArgumentException("null intersection point");
        // -1: point location is undefined
        if (interSegPoint.getPointLocation() == -1)
            throw new IllegalArgumentException("undefined intersection point");
        setIntersectionSegmentPoint(interSegPoint);
    }
    
    /**
     * Leaves the segment point null; setIntersectionSegmentPoint must be called before
     * getIntersectionPoint, which Intersection.addMember calls while the distance is NaN.
     */
    public LineIntersectionMember(V element, JGeometry geometry) {
        super(element, geometry);
        if (geometry.getType() != JGeometry.GTYPE_CURVE)
            throw new IllegalArgumentException("The given geometry is not a line");
    }
    
    public boolean isLine() {
        return true;
    }
    
    public boolean isPoint() {
        return false;
    }
    
    public Point2D getIntersectionPoint() {
        return this.interSegPoint.getPoint();
    }
    
    public JGeometrySegmentPoint getIntersectionSegmentPoint() {
        return this.interSegPoint;
    }
    
    /**
     * The location comes from the current geometry, so set the geometry before the segment point.
     */
    public void setIntersectionSegmentPoint(JGeometrySegmentPoint interSegPoint) {
        this.interSegPoint = interSegPoint;
        setIntersectionLocation(getIntersectionLocaction(getGeometry(), this.interSegPoint));
    }
    
    public static IntersectionLocation getIntersectionLocaction(JGeometry line,
                                                                JGeometrySegmentPoint interSegPoint) {
        IntersectionLocation location = null;
        // Example: a line of 4 points has segments 0 to 2; the start of segment 0 is FIRST_POINT,
        // the end of segment 2 (4 - 2) is LAST_POINT, and the end of segment 1 is SEGMENT_POINT.
        int segIndex = interSegPoint.getSegment().getSegmentIndex();
        int pointsCount = line.getNumPoints();
        
        // point location: 0 = segment start, 1 = segment end, 2 = inside the segment
        switch (interSegPoint.getPointLocation()) {
        case 0:
            if (segIndex == 0)
                location = IntersectionLocation.FIRST_POINT;
            else location = IntersectionLocation.SEGMENT_POINT;
            break;
        case 1:
            if (segIndex == pointsCount - 2)
                location = IntersectionLocation.LAST_POINT;
            else location = IntersectionLocation.SEGMENT_POINT;
            break;
        // Any point location other than 0, 1 or 2 leaves the location null.
        case 2:
            location = IntersectionLocation.MID_POINT;
        }
        return location;
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        // The copy shares the same segment point object.
        return (LineIntersectionMember<V>)super.clone();
    }

}
