package oracle.spatial.network.nfe.model.spatial;

import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.sdovis.edit.util.GeometryUtil;
import oracle.sdovis.edit.util.JGeometryUtil;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.nfe.vis.maps.core.GeoObject;
import oracle.spatial.network.nfe.vis.maps.index.AbstractSpatialIndex;
import oracle.spatial.network.nfe.vis.maps.index.RTreeIndex;
import oracle.spatial.network.nfe.vis.maps.util.TransformUtils;
import oracle.spatial.util.Logger;

public class RTreeIndexedSpatialSet<V extends NFEGeoObject>
    implements IndexedSpatialSet<V> {

    /** logger */
    private static Logger logger =
        Logger.getLogger(RTreeIndexedSpatialSet.class.getName());

    /** Spatial Index for collection operations. */
    protected AbstractSpatialIndex spatialIndex = null;

    /** Map of NFEGeoObject*/
    protected Map<Object, V> geoObjectMap = null;

    /** Set of geometry types. */
    protected Set<Integer> geometryTypes = null;

    public RTreeIndexedSpatialSet() {
        this(null);
    }

    /**
     * Constructor with the expected geometry types; null or empty accepts all types.
     */
    public RTreeIndexedSpatialSet(int[] types) {
        //create spatial index
        spatialIndex = new RTreeIndex();
        // The index must be created before any entry is added.
        spatialIndex.create(null);
        // The map is the authority for membership, size and iteration, keyed by GeoObject key; the
        // index is used only for spatial search.
        geoObjectMap = new HashMap<Object, V>();
        
        geometryTypes = new HashSet<Integer>();
        // An empty set means every geometry type is treated as expected; see
        // isGeometryTypeExpected.
        if ( types != null ) {
            for (int i = 0; i < types.length; i++) {
                if ( !geometryTypes.contains(types[i])){
                    geometryTypes.add(types[i]);
                }
            }
        }
    }
    

    public AbstractSpatialIndex getSpatialindex() {
        return spatialIndex;
    }


    public synchronized boolean add(V geoObject) {
        if ( geoObject == null ) {
            throw new NullPointerException("A null GeoObject cannot be added");
        }

        boolean addedFlag = false;
        //check it is not already in the map.
        if ( !geoObjectMap.containsKey(geoObject.getKey()) ) {
            //adds the entry to the index.
            try {
                // The object is put in the map only after the index accepts it, so the map never
                // holds an entry the index lacks.
                if ( spatialIndex.addEntry(geoObject) ) {
                    //add to collection.
                    geoObjectMap.put(geoObject.getKey(), geoObject);
                    addedFlag = true;
                }
            } catch (Exception e) {

                // A failed index insert is logged and reported as false rather than thrown.
                System.out.println("Error adding entry to spatialIndex. Entry Key:" +
                                   geoObject.getKey());
                logger.error(e);
            }
        }
        return addedFlag;
    }


    public int size() {
        return geoObjectMap.size();
    }


    public boolean isEmpty() {
        return geoObjectMap.isEmpty();
    }


    public synchronized void clear() {
        //remove geo objects from the spatial index.
        Collection<V> geoObjects = geoObjectMap.values();
        // Removal follows the map's values, so index entries whose objects were never in the map
        // are not touched.
        for (NFEGeoObject geoObject : geoObjects) {
            try {
                spatialIndex.removeEntry(geoObject);
            } catch (Exception e) {
                // Stops at the first failure, leaving the map intact and the index partly cleared.
                throw new IllegalStateException("An entry could not be removed");
            }
        }
        // Reached only when every index removal succeeded.
        geoObjectMap.clear();
    }


    /**
     * Refresh the Spatial Index. It is usually done when the geometry changes
     * externally. This method will remove the index associated with the given
     * key and add a new index for the same key and the new geometry.
     *
     * @param key SpatialObject key
     * @return boolean {@code true} if the refresh was successfully performed;
     *                 {@code false} if an error occurred.
     */
    public synchronized boolean refreshIndex(Object key) {
        boolean returnValue = false;

        //get the geoObject
        NFEGeoObject geoObject = get(key);
        if ( geoObject != null ) {
            try {
                //remove entry.
                if ( spatialIndex.removeEntry(geoObject) ) {
                    // If this throws, the object stays in the map but is no longer in the index.
                    geoObject.refreshGeometry();

                    //add entry to the index.
                    returnValue = spatialIndex.addEntry(geoObject);
                }
            } catch (Exception e) {

                System.out.println("Error refreshing index for entry " +
                                   geoObject.getKey());
                logger.error(e);
            }

        }

        return returnValue;
    }

    public V get(Object key) {
        return geoObjectMap.get(key);
    }


    public V get(Point2D pt, double tolerance) {
        NFEGeoObject returnValue = null;
        Collection<V> geoObjects = getAll(pt, tolerance);
        //get points
        if (isGeometryTypeExpected(JGeometry.GTYPE_POINT) ) {
            // Points are tried first, so a point within tolerance wins over any nearer line.
            returnValue = getNearestPoint(geoObjects, pt, tolerance);
        }
        if ((returnValue == null) && (isGeometryTypeExpected(JGeometry.GTYPE_CURVE))) {
            returnValue = getNearestLine(geoObjects, pt, tolerance);
        }

        return (V)returnValue;
    }


    public Collection<V> getAll(Point2D pt, double tolerance) {
        // get the objects near the point.
        Collection<NFEGeoObject> candidateGeoObjects =
            (Collection)getAnyInteract(new Rectangle2D.Double(pt.getX() - tolerance,
                                                    pt.getY() - tolerance,
                                                    2 * tolerance,
                                                    2 * tolerance));

        Collection<V> returnValue = new LinkedList<V>();

        if ((candidateGeoObjects != null) && (!candidateGeoObjects.isEmpty())) {
            //get points
            if (isGeometryTypeExpected(JGeometry.GTYPE_POINT) ) {
                // A geometry matches either the point test or the line test, so one object is not
                // added twice here.
                returnValue.addAll((Collection)getPoints((Collection)candidateGeoObjects,
                                                pt, tolerance));
            }
            if (isGeometryTypeExpected(JGeometry.GTYPE_CURVE) ) {
                returnValue.addAll((Collection)getLines((Collection)candidateGeoObjects,
                                                    pt, tolerance));
            }
        }
        return returnValue;
    }


    public Collection<V> getAnyInteract(Rectangle2D rect) {

        // The result comes from the index's bounding boxes, so objects may be returned whose
        // actual geometry misses the rectangle.
        List<GeoObject> geoObjects = spatialIndex.searchEntries(rect);

        List<V> returnValue = new LinkedList<V>();
        if ( geoObjects != null ) {
            for (GeoObject geoObject: geoObjects) {
                returnValue.add((V)geoObject);
            }
        }
        return returnValue;
    }


    public Collection<V> getAnyInteract(Area area) {
        //convert to a collection of rectangles.
        Collection<Rectangle2D> rects = TransformUtils.areaToRectangles(area);
        // A list keeps duplicates, so an object crossing several rectangles of the area appears
        // once per rectangle.
        Collection<V> returnValue = new LinkedList<V>();
        //iterate getting all the objects intersecting the rectangles.
        for (Rectangle2D rect: rects) {
            returnValue.addAll(getAnyInteract(rect));
        }
        return returnValue;
    }


    public synchronized boolean addAll(Collection<? extends V> geoObjs) {
        if ( geoObjs == null ) {
            throw new NullPointerException("geoObjects cannot be null");
        }

        boolean returnValue = false;

        //add elements without ending on the first failure.
        for (NFEGeoObject geoObj: geoObjs) {
            // The result is true if any element was added; every element is still attempted.
            returnValue = add((V)geoObj) || returnValue;
        }

        return returnValue;
    }


    /**
     * Checks if the collection contains an element with the same key as the
     * element {@code obj};
     * That means that if the key of the object {@code obj} is found in the
     * collection both geo objects are considered the same.
     * @param obj GeoObject
     *
     * @return {@code true} if the collection contains the element.
     */
    public boolean contains(Object obj) {
        boolean returnValue = false;
        if (( obj != null ) && (obj instanceof  NFEGeoObject) ) {
            NFEGeoObject geoObj = (NFEGeoObject)obj;
            // Membership goes by key only, so a different object with the same key counts as
            // contained.
            returnValue = geoObjectMap.containsKey(geoObj.getKey());
        }
        return returnValue;
    }


    public boolean containsAll(Collection<?> geoObjs) {
        if (geoObjs == null)
            throw new NullPointerException("geoObjects cannot be null");
        // An empty argument returns false, unlike the usual Set contract.
        boolean returnValue = !geoObjs.isEmpty();
        //apply and until the first failure.

        for (Iterator iterator = geoObjs.iterator();
             returnValue && iterator.hasNext(); ) {
            returnValue = contains(iterator.next()) && returnValue;
        }
        return returnValue;
    }


    public Iterator<V> iterator() {
        // Removal through this iterator would change the map without updating the index.
        return geoObjectMap.values().iterator();
    }


    public synchronized boolean remove(Object obj) {
        if ( obj == null ) {
            throw new NullPointerException("geoObj to remove is null");
        }
        if ( !( obj instanceof NFEGeoObject) ) {
            throw new ClassCastException("The entry should be an instance of " +
                                         NFEGeoObject.class.getName());

        }
        NFEGeoObject geoObj = (NFEGeoObject)obj;

        boolean removedFlag = false;

        //if it is in the map remove
        if ( geoObjectMap.containsKey(geoObj.getKey()) ) {
            try {
                // If the index removal throws, the map entry is kept and false is returned; a
                // false result from removeEntry is not checked.
                spatialIndex.removeEntry(geoObj); //it may fail
                geoObjectMap.remove(geoObj.getKey());
                removedFlag = true;
            } catch (Exception e) {
                System.out.println("Error removing entry from spatialIndex. Entry Key:" +
                                   geoObj.getKey());
                logger.error(e);
            }
        }
        return removedFlag;
    }


    public synchronized boolean removeAll(Collection<?> geoObjs) {
        if (geoObjs == null) {
            throw new NullPointerException("geoObjects cannot be null");
        }

        boolean returnValue = false;

        //remove elements without ending on the first failure.
        for (Object geoObj : geoObjs) {
            // Like addAll, the result is true if any element was removed, while still
            // attempting every element.
            returnValue = remove(geoObj) || returnValue;
        }

        return returnValue;
    }

    /**
     * Retains only the elements in this collection that are contained
     * in the specified collection (optional operation).  In other words,
     * removes from this collection all of its elements that are not
     * contained in the specified collection.
     * 
     * @throws UnsupportedOperationException
     *
     * @param c collection containing elements to be retained in this collection
     *
     * @return {@code true} if this collection changed as a result of the call
     *
     */
    public boolean retainAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }


    public Object[] toArray() {
        return geoObjectMap.values().toArray();
    }


    public <T> T[] toArray(T[] targetArray) {
        // Only the map values are copied; the index is not touched.
        return geoObjectMap.values().toArray(targetArray);
    }

    public boolean isGeometryTypeExpected(int geomType){
        boolean returnFlag = true;

        // With no configured types, every type is expected.
        if ( geometryTypes != null && !geometryTypes.isEmpty() ) {
            //if the geometry types are present validate if contains any.
            returnFlag = geometryTypes.contains(geomType);
        }
        return returnFlag;
    }


    /**
     * Get all the Point type GeoObjects where the point (or any of its vertices in case
     * of {@code MULTIPOINT}) is inside the given tolerance distance.
     */
    protected Collection<V> getPoints(Collection<V> geoObjs, Point2D point,
                                      double tolerance) {
        Collection<V> returnValue = new ArrayList<V>();

        //get candidate points
        for (NFEGeoObject go : geoObjs) {
            JGeometry geometry = go.getGeometry();
            // Only point and multipoint geometries are tested here; lines are handled by getLines.
            if (geometry.isPoint() || geometry.isMultiPoint()) {

                double distance = getMinDistanceToMiltiPoint(point, geometry);
                if (distance <= tolerance) {
                    returnValue.add((V)go);
                }
            }

        }
        return returnValue;
    }


    /**
     * Returns the Point type GeoObject nearest to the point inside the tolerance range.
     */
    protected V getNearestPoint(Collection<V> geoObjs, Point2D point, double tolerance) {
        NFEGeoObject returnValue = null;
        double min = Double.MAX_VALUE;
        for (NFEGeoObject go : geoObjs) {
            JGeometry geometry = go.getGeometry();
            if ( geometry.isPoint() || geometry.isMultiPoint()) {
                
                double distance = getMinDistanceToMiltiPoint(point, geometry);
                // Ties keep the first object found, since the comparison is strict.
                if ( distance <= tolerance && distance < min) {
                    returnValue = go;
                    min = distance;
                }
            }

        }
        return (V)returnValue;
    }

    /**
     * Returns the minimum distance of the point to a vertex of a Multipoint
     * geometry.
     */
    protected double getMinDistanceToMiltiPoint(Point2D point, JGeometry multiPoint) {
        // Stays Double.MAX_VALUE when there is no point element, which never passes a finite
        // tolerance.
        double minDistance = Double.MAX_VALUE;
        
        JGeometry[] elements = JGeometryUtil.getElements(multiPoint);
        
        for (int i = 0; i< elements.length; i++){
            if ( elements[i].isPoint() ) {
                double distance = getDistance(elements[i].getJavaPoint(), point);
                if ( distance < minDistance ) {
                    minDistance = distance;
                }
            }
        }

        return minDistance;
    }

    /**
     * Returns the distance of between two 2D points.
     */
    protected double getDistance(Point2D pt1, Point2D pt2) {
        double xd = pt1.getX() - pt2.getX();
        double yd = pt1.getY() - pt2.getY();
        return Math.sqrt(xd * xd + yd * yd);
    }


    /**
     * Get all the Line type GeoObjects where the point (or any of the segments of the line
     * geometries) is inside the given tolerance distance.
     */
    protected Collection<V> getLines(Collection<V> geoObjs, Point2D point,
                                     double tolerance) {
        Collection<V> returnValue = new LinkedList<V>();

        for (NFEGeoObject go : geoObjs) {
            JGeometry geom = go.getGeometry();
            int type = geom.getType();
            // Polygons and points are skipped here, so only curves and multicurves are matched as
            // lines.
            if ((type == JGeometry.GTYPE_CURVE) ||
                (type == JGeometry.GTYPE_MULTICURVE)) {
                double distance = getMinDistanceToMultiLine(point, geom);
                if (distance <= tolerance) {
                    returnValue.add((V)go);
                }
            }

        }
        return returnValue;
    }


    /**
     * Returns the Line type GeoObject containing the nearest segment to the point
     * inside the tolerance range.
     */
    protected V getNearestLine(Collection<V> geoObjs, Point2D point, double tolerance) {
        NFEGeoObject returnValue = null;
        double min = Double.MAX_VALUE;
        for (NFEGeoObject go : geoObjs) {
            JGeometry geometry = go.getGeometry();
            int type = geometry.getType();
            if ((type == JGeometry.GTYPE_CURVE) ||
                (type == JGeometry.GTYPE_MULTICURVE)) {
                double distance = getMinDistanceToMultiLine(point, geometry);
                if (distance <= tolerance && distance < min) {
                    min = distance;
                    returnValue = go;
                }
            }

        }
        return (V)returnValue;
    }


    /**
     * Returns the minimum distance of the point to a any of the segments
     * of the MULTILINE.
     */
    protected double getMinDistanceToMultiLine(Point2D point, JGeometry geometry) {
        double min = Double.MAX_VALUE;

        JGeometry[] elements = JGeometryUtil.getElements(geometry);
        for (int i = 0; i < elements.length; i++) {
            int type = elements[i].getType();
            if ((type == JGeometry.GTYPE_CURVE) ||
                (type == JGeometry.GTYPE_MULTICURVE)) {
                // Elements are read from the whole geometry by index i, so i must match the order
                // returned by getElements.
                Point2D[] linePoints = JGeometryUtil.getBoundaryOfElement(geometry, i)[0];
                double distance = getMinDistanceToLine(point, linePoints);
                if (distance < min) {
                    min = distance;
                }
            }
        }

        return min;
    }

    /**
     * Get the minimum distance of the point to any of the segments
     * of the LINE.
     */
    protected double getMinDistanceToLine(Point2D point, Point2D[] linePoints) {
        double min = Double.MAX_VALUE;
        // A line with fewer than two points has no segments and yields Double.MAX_VALUE.
        for (int j = 0; j < linePoints.length - 1; j++) {
            double[] distance = GeometryUtil.distToLine(point, linePoints[j],
                                                        linePoints[j + 1]);
            // Only the first value returned by distToLine is used as the distance.
            if (distance[0] < min) {
                min = distance[0];
            }
        }
        return min;
    }

}
