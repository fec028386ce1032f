package oracle.spatial.network.nfe.model.spatial;

import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.Set;

import oracle.spatial.network.nfe.vis.maps.core.GeoObject;
import oracle.spatial.network.nfe.vis.maps.index.AbstractSpatialIndex;

/**
 * Interface that extends Java Set functionality by using a spatial index to
 * optimize geometry access. It is used as a specialized collection for spatial
 * objects.
 * <br><b>Requirements:</b> To get the most advantage of this interface, the
 * data contained should be inserted by using {@code java.util.Set add(Object)}
 * (or any of the other methods to add data) which will take care of modifying
 * the spatial index. If any entry managed by this collection spatial(geometric)
 * properties are updated the method {@code refreshIndex} should be
 * explicitly invoked. Also to optimize access to the data the methods to get
 * collection of elements will use the spatial index information to narrow down
 * the entries.
 * <br>To improve spatial index operations the elements will be assumed to hold
 * any of the multiple geometries: {@code POINT}, {@code MULTIPOINT}, {@code LINE},
 * {@code MULTIPOLYGON}; This is no validation of the input; So if a {@code POINT} is
 * declared on a {@code IndexedSpatialSet} valid points and invalid lines {@code
 * (SDO_GTYPE: 2003, SDO_ELEM_INFO: {@code 1 1 1} )} can be added.
 *
 */
public interface IndexedSpatialSet<V extends GeoObject> extends Set<V> {

    /**
     * Refresh the spatial index. It is used mostly when the geometry
     * associated to a GeoObject changes externally. This method will remove
     * any entry with the given key from the spatial index and add a new
     * entry with the new modified geometry.
     * @param obj The key of the geo object to refresh
     * @return  boolean  <CODE>true</CODE> if the refresh was
     *                          successfully performed;
     *                                  <br><CODE>false</CODE> if an error
     *                                      occurred.
     */
    public boolean refreshIndex(Object obj);

    /**
     * Returns the Spatial Index associated to this collection.
     * @return AbstractSpatialIndex
     */
    public AbstractSpatialIndex getSpatialindex();

    /**
     * Get the geo object for a given key.
     * @param key Object key for a geo object
     * @return <CODE>GeoObject</CODE> referenced by the key.
     */
    public V get(Object key);

    /**
     * Get the nearest geo object from the set for a given 2D Point and tolerance
     * (in world coords). If a {@code POINT} (or {@code MULTIPOINT}) and a {@code
     * LINE} (or MULTILINE) are available within the point and tolerance then
     * the nearest {@code POINT} wins the competition.
     * @param point   Point to search geo objects around it.
     * @param tolerance  tolerance distance.
     * @return <CODE>GeoObject</CODE> nearest to the given point.
     */
    public V get(Point2D point, double tolerance);

    /**
     * Get collection of geo objects that are within a given 2D Point and a
     * tolerance (in world coords).
     * @param point   Point to search geo objects around it.
     * @param tolerance  tolerance distance.
     * @return <CODE>Collection</CODE> of GeoObjects near the given point.
     */
    public Collection<V> getAll(Point2D point, double tolerance);

    /**
     * Get a collection of geo objects that at least has an spatial interaction
     * (touch) with the given rectangle.
     * @param rect Rectangle2D to search for the entries.
     * @return Collection of GeoObjects that interact with the input rectangle.
     */
    public Collection<V> getAnyInteract(Rectangle2D rect);

    /**
     * Get a collection of geo objects that at least has an spatial interaction
     * (touch) with the given area.
     * @param area Area to search for the entries.
     * @return Collection of GeoObjects that interact with the input area.
     */
    public Collection<V> getAnyInteract(Area area);
}
