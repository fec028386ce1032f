package oracle.spatial.network.nfe.vis.mapcanvas.behavior.manipulate;

import java.awt.geom.Point2D;
import java.util.Collection;

import oracle.sdovis.edit.util.JGeometrySegmentPoint;
import oracle.spatial.network.nfe.vis.mapcanvas.behavior.BehavioralLayer;
import oracle.spatial.network.nfe.vis.maps.core.GeoObject;

/**
 * Manipulable layer allows user to translate or pull geo objects that are located in map. All information about manipulation
 * is provided via Manipulation object. Some information are read from it (type of transformation and geo size) and other info
 * are written back to it (new geometry). ManipulableLayer should not manipulate transformation directly on geo objects
 * an only in GeometryChange that is set to transformation.
 *
 */
public interface ManipulableLayer extends BehavioralLayer {

    /**
     * No transformation was made (or probably tried) on objects.
     */
    public static final int TRANS_NONE = 0;
    /**
     * Transformation is similar to translation. All selected geo objects are translated from <i>originalPoint</i> to
     * <i>targetPoint</i>.
     */
    public static final int TRANS_TRANSLATE = 1;
    /**
     * Transformation is similar to pull. <i>Selected</i> geo objects are changed in following way:
     * <ul>
     * <li>all points from selected objects that are to the left of <i>originalPoint</i> are not changed</li>
     * <li>all points that are to the right of <i>originalPoint</i> are translated about <i>(targetPointX - originalPointX,
     * targetPointY - originalPointY)</i></li>
     * <li>points that lay on the left of <i>originalPoint</i> but are part of segment that crossing this point are split on
     * exactly on <i>originalPoint</i> and new vertex is added to geo object. This new point is then translated in order like
     * previously</li>
     * </ul>
     */
    public static final int TRANS_PULL = 2;

    /**
     * Gets geo objects that are manipulable by this layer.
     *
     * @return geo objects manipulable by this layer
     */
    public Collection<GeoObject> getManipulableGeoObjects();

    /**
     * Gets geometry containing points that are used for manipulation.
     *
     * @param geoObject geo object for which handle points are read
     * @return geometry containing points that are used for manipulation
     */
    public double[] getHandlePoints(GeoObject geoObject);

    /**
     * Finds point that can be snapped to from given target point. Tolerance is maximal distance in geometry (normal)
     * between snapped and target point. If there are more snappable points the closest one is returned.
     *
     * @param geoObject   geo object from which point is snapped
     * @param targetPoint point which is trying to be snapped
     * @param tolerance   maximal distance in geometry (normal) between
     * @return snapped point
     */
    public JGeometrySegmentPoint getSnapPoint(GeoObject geoObject, Point2D targetPoint, double tolerance);

    /**
     * Gets type of transformation that can be applied from given vertex to given target point.
     *
     * @param selectedObject source object from which manipulation has started
     * @param selectedObjects all objects that are currently selected (including selectedObject)
     * @param snapPoint      vertex where manipulation has started
     * @return one of permitted transform types
     */
    public int getApplicableTransformation(GeoObject selectedObject, Collection<GeoObject> selectedObjects,
            JGeometrySegmentPoint snapPoint);

    /**
     * Notifies layer that given manipulation was started. This method is called after user starts dragging a selected
     * object. A manipulation id is returned. This id is then used as identification of current manipulation.
     *
     * @param manipulatedObject  object that was selected and is manipulated
     * @param manipulatedObjects objects that are manipulated. If there is just one manipulated object then this parameter
     *                           contains just one object. Otherwise all selected objects are manipulated.
     * @param originalPoint      original point from which manipulation was started
     * @param transform          transform permitted for this manipulation
     * @return id used for identification of manipulation or <code>-1</code> if manipulation could not be made
     */
    public long startManipulation(GeoObject manipulatedObject, Collection<GeoObject> manipulatedObjects,
            JGeometrySegmentPoint originalPoint, int transform);

    /**
     * Notifies layer that given manipulation was canceled by mouse-up event. Layer can apply non-geometrical change to
     * given object like changedGeoObject states flags, etc. Returns true if manipulation was able to be successfully finished
     * otherwise false if manipulation is invalid and should be canceled . If any part of manipulation is impossible it should
     * be handled in cancelManipulation method and not here. Target point should snapped before coming into this method. If
     * something went wrong during manipulating (finishing) layer must ensure that nothing was changed (no non-geometrical
     * changes either).
     *
     * @param manipulationId identification for current manipulation
     * @param targetPoint    point in which manipulation has ended. If targetPoint is the same as originalPoint from
     *                       startManipulation method then manipulation was correctly done even though that no changes was
     *                       made.
     * @return true if manipulation should be finished otherwise false
     */
    public boolean finishManipulation(long manipulationId, Point2D targetPoint);

    /**
     * Notifies layer that given manipulation is in progress. This method is called after user drags manipulated object but
     * does not finishes manipulation by releasing mouse button. Layer checks if manipulation is valid and if so sets
     * non-geometrical changes to changedGeoObject in Manipulation object. It should not attempt to modify true geometry of
     * objects. If change caused error in layer two things should be reported: return false and object errorChange. If change
     * was OK changedGeoObject will be evaluated so it is legal to put there null. After non-geometrical change updates are
     * finished layer returns true otherwise (if change caused an error) it returns false. Returning true/false for this
     * method affects only evaluation of layers geometrical change and in no way it determines if manipulation should be
     * canceled or not. Target point should be snapped before coming into this method.
     *
     * @param manipulationId identification for current manipulation
     * @param targetPoint    point in which manipulation is in progress
     * @return true if given manipulation continues to be valid otherwise false
     */
    public boolean manipulate(long manipulationId, Point2D targetPoint);

    /**
     * Release layer from last change made by manipulation. Layer can be in two consistent states - either targetGeo or
     * errorChangedState is used for geometrical changes and changedGeoObject and errorChangedGeoObject is used as extra
     * state. For this reason canceling means that targetGeo and changedGeoObject are set to null. Geo objects now can be used
     * already in other layer.
     *
     * @param manipulationId identification for current manipulation
     */
    public void cancelManipulation(long manipulationId);

    /**
     * Gets manipulation preview for given manipulation. Manipulation preview shows manipulated object but in non-committed
     * state. Preview should use changedGeoObject instead of targetGeo if non-geometrical changes was applied to original
     * geometrical changes (treated as error).
     *
     * @param manipulationId identification for current manipulation
     * @return preview of given manipulation
     */
    public ManipulationPreview getPreview(long manipulationId);
}
