package oracle.spatial.network.nfe.model.spatial;

import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;

import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.network.NFENetworkElement;

/**
 * Spatial model of the Network Feature Editor. Provides access to all
 * spatial operations required by the NFE.
 * <br>The methods {@link #addNetworkElementIndex}, {@link #refreshNetworkElementIndex}
 * and {@link #removeNetworkElementIndex} have been coded to establish how the
 * NFE model will update the NFE spatial model. Therefore, any {@link
 * NFENetworkElement} created or removed in the {@link NFEModel} must be
 * consistently reflected in this model by invoking the mentioned methods (even
 * if the invocation require validations).
 *
 */
public interface NFESpatialModel {


    /**
     * Add network element information to spatial index. For optimization
     * purpose, this should be done right away is created.
     * @param ne  network element to be indexed
     * @return {@code boolean} indicating whether or not the entry has been added
     *         to the index.
     */
    public boolean addNetworkElementIndex(NFENetworkElement ne);

    /**
     * Refresh index associated with a network element geometry.
     * @param ne  network element whose index will be refreshed
     * @return {@code boolean} indicating whether the refresh was performed.
     */
    public boolean refreshNetworkElementIndex(NFENetworkElement ne);

    /**
     * Remove  network element from spatial index. For optimization purpose,
     * this method should be before the network element was erased from the
     * model.
     * @param ne  network element index to be removed
     * @return boolean indicating whether the index was removed.
     */
    public boolean removeNetworkElementIndex(NFENetworkElement ne);

    /**
     * Get all the {@code NFENetworkElements} that is within a given 2D
     * coordinate and tolerance.
     * @param point Coordinate to search.
     * @param tolerance tolerance value.
     * @return  collection of {@code NFENetworkElement} objects
     */
    public Collection<NFENetworkElement> getNetworkElements(
                                                Point2D point, double tolerance);

    /**
     * Get all the {@code NFENetworkElements} that intersect with an input
     * {@code Rectangle2D}.
     * @param rect Rectangle to search NFENetworkElements.
     * @return  collection of NFENetworkElement objects
     */
    public Collection<NFENetworkElement> getNetworkElements(
                                                Rectangle2D rect);

    /**
     * Get all the {@code NFENetworkElements} that intersect with an input
     * {@code Area}.
     * @param area Area to search NFENetworkElements.
     * @return  collection of NFENetworkElement objects
     */
    public Collection<NFENetworkElement> getNetworkElements(
                                                Area area);


    /**
     * Retrieves the collection of features that are near (or that at least contain
     * a segment) a given point.
     *
     * @param point     Coordinate to locate the features.
     * @param tolerance tolerance value.
     *
     * @return Collection of {@code NFEFeatureElement} near the coordinate given.
     */
    public Collection<NFEFeatureElement> getFeatureElements(
                                                Point2D point, double tolerance);

    /**
     * Get collection of features that intersect at least with one segment
     * with the given rectangle boundary.
     *
     * @param rect Rectangle to search features.
     * @return Collection of {@code NFEFeatureElement}'s that intersect with the rectangle.
     */
    public Collection<NFEFeatureElement> getFeatureElements(
                                                Rectangle2D rect);

    /**
     * Get collection of features that intersect at least with one segment
     * with the given area boundary.
     *
     * @param area Area to search features.
     * @return Collection of {@code NFEFeatureElement}'s that intersect with the area.
     */
    public Collection<NFEFeatureElement> getFeatureElements(
                                                Area area);


    /**
     * Retrieves the collection of features that are near (or that at least contain
     * a segment) a given point and feature layer id.
     *
     * @param point     Coordinate to locate the features.
     * @param tolerance tolerance value.
     * @param featureLayerId the feature layer id.
     * @return Collection of {@code NFEFeatureElement}'s near the coordinate given.
     */
    public Collection<NFEFeatureElement> getFeatureElements(
                                                Point2D point,
                                                double tolerance,
                                                long featureLayerId);

    /**
     * Get collection of features that intersect at least with one segment
     * with the given rectangle and feature layer id.
     *
     * @param rect Rectangle to search features.
     * @param featureLayerId the feature layer id.
     * @return Collection of {@code NFEFeatureElement}'s that intersect with the rectangle.
     */
    public Collection<NFEFeatureElement> getFeatureElements(
                                                Rectangle2D rect,
                                                long featureLayerId);

    /**
     * Get collection of features that intersect at least with one segment
     * with the given area and feature layer id.
     *
     * @param area Area to search features.
     * @param featureLayerId the feature layer id.
     * @return Collection of NFEFeatureElement's that intersect with the area.
     */
    public Collection<NFEFeatureElement> getFeatureElements(
                                                Area area,
                                                long featureLayerId);
}
