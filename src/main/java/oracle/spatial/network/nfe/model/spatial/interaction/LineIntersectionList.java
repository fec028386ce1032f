/*
 * Keeps the intersections found on one line sorted by their distance along the line, measured as
 * the sub-line length from its start to each intersection point. add inserts each intersection at
 * the position a binary search finds, comparing exact distances. findIntersection looks up a point
 * with a second comparator that treats distances within the tolerance as equal. Distances are
 * computed once per intersection id and cached in distanceMap. Only add(Intersection) is
 * overridden, so only that method keeps the order.
 */
package oracle.spatial.network.nfe.model.spatial.interaction;

import java.awt.geom.Point2D;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;

import oracle.sdovis.edit.util.JGeometrySegmentPoint;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.nfe.util.SpatialUtils;

public class LineIntersectionList<E> extends LinkedList<Intersection<E>> {
    private E element = null;
    private JGeometry line = null;
    private double tolerance = 0;
    /**
     * Cache of distance along the line, keyed by Intersection id.
     */
    private Map<Long, Double> distanceMap = null;

    public LineIntersectionList(E element, JGeometry line, double tolerance) {
        this.element = element;
        this.line = line;
        this.tolerance = tolerance;
        this.distanceMap = new Hashtable<Long, Double>();
    }

    public Intersection<E> findIntersection(Point2D point) {
        // Snaps the point to a segment point on the line within the tolerance, then searches by
        // that point's distance.
        return findIntersection(SpatialUtils.getLineSegmentPoint(this.line, point, this.tolerance));
    }

    public E getElement() {
        return this.element;
    }

    public JGeometry getLine() {
        return this.line;
    }

    public double getTolerance() {
        return this.tolerance;
    }

    public Intersection<E> findIntersection(JGeometrySegmentPoint point) {
        // Example: with tolerance 0.5, an intersection stored at distance 10.0 is found for a
        // query at 10.3, because the difference of 0.3 is within tolerance; with no stored
        // intersection within tolerance the result is null.
        double distance = SpatialUtils.getSubLineLength(this.line, point);
        // Each search key draws a new id from Intersection's shared counter.
        int pos =
            Collections.binarySearch(this, new DummyIntersectionInteraction<E>(point, distance),
                                     searchComparator);

        Intersection<E> target = null;
        if (pos >= 0)
            target = get(pos);
        return  target;
    }

    @Override
    public boolean add(Intersection<E> intersection) {
        boolean result = true;
        // Example: with stored distances 2, 5 and 9, a new one at 7 gives -3, so pos becomes 2 and
        // the list reads 2, 5, 7, 9. On an equal distance it inserts at the found index. The
        // result is always true.
        int pos = Collections.binarySearch(this, intersection, addComparator);
        if (pos < 0)
            pos = -pos - 1;
        super.add(pos, intersection);
        return result;
    }


    /**
     * Search key carrying a precomputed distance along the line.
     */
    private class DummyIntersectionInteraction<E> extends Intersection<E> {
        /**
         * Precomputed so getDistance can read it without computing or caching anything for the
         * search key.
         */
        private double distance = 0;
        private JGeometrySegmentPoint segPoint = null;

        public DummyIntersectionInteraction(JGeometrySegmentPoint segPoint, double distance) {
            super(segPoint.getPoint(), distance);
            this.segPoint = segPoint;
            this.distance = distance;
        }
    }

    private double getDistance(Intersection<E> intersection) {
        double distance = Double.NaN;
        // Search keys use their own distance; real intersections are measured once, then read from
        // the cache.
        if (isDummy(intersection)) {
            distance = ((DummyIntersectionInteraction<E>)intersection).distance;
        } else {
            if (this.distanceMap.containsKey(intersection.getId())) {
                distance = this.distanceMap.get(intersection.getId());
            } else {
                distance =
                        SpatialUtils.getSubLineLength(this.line, intersection.getIntersectionPoint(),
                                                      this.tolerance);
                this.distanceMap.put(intersection.getId(), distance);
            }
        }

        return distance;
    }

    private boolean isDummy(Intersection<E> intersection) {
        return intersection instanceof DummyIntersectionInteraction;
    }

    private Comparator<Intersection<E>> addComparator =
        new Comparator<Intersection<E>>() {
        public int  compare (Intersection<E> interObj1, Intersection<E> interObj2) {
            return Double.compare(getDistance(interObj1), getDistance(interObj2));
        }
    };
    
    /**
     * Any two distances within tolerance count as equal, so when several stored intersections lie
     * that close to the query, which one binarySearch returns depends on its probe order.
     */
    private Comparator<Intersection<E>> searchComparator =
        new Comparator<Intersection<E>>() {
            public int compare(Intersection<E> interObj1, Intersection<E> interObj2) {
                double distance1 = getDistance(interObj1);
                double distance2 = getDistance(interObj2);
                
                if (Math.abs(distance1 - distance2) <= tolerance)
                    return 0;
                else return Double.compare(distance1, distance2);
            }
        };

}
