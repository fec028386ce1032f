/*
 * Draws a live preview of feature elements whose network elements are being manipulated. For each
 * feature element, the manipulation is looked up by the network element's key, and the element's
 * new geometry is derived from the changed network geometry. That geometry is drawn as a point or
 * a line in the feature class style. An interaction engine then finds its intersections with the
 * other feature elements, and each one is marked with a hollow circle whose color depends on where
 * the members meet. Child previews added through the base class are drawn last, on top.
 */
package oracle.spatial.network.nfe.vis.mapcanvas.behavior.manipulate;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import oracle.mapviewer.share.style.MarkerStyleModel;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleMarker;
import oracle.sdovis.style.StyleNotApplicableException;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.network.NFENetworkElement;
import oracle.spatial.network.nfe.model.spatial.interaction.Intersection;
import oracle.spatial.network.nfe.model.spatial.interaction.IntersectionLocation;
import oracle.spatial.network.nfe.model.spatial.interaction.IntersectionMember;
import oracle.spatial.network.nfe.model.spatial.interaction.NFEInteractionEngine;
import oracle.spatial.network.nfe.util.NFEFeatureUtils;
import oracle.spatial.network.nfe.vis.maps.util.RenderUtils;
import oracle.spatial.util.Logger;

public class FeatureLayerManipulationPreview extends BasicManipulationPreview {

    private static final Logger logger = Logger.getLogger(FeatureLayerManipulationPreview.class.getName());
    /**
     * The same collection drives the preview loop and is passed to the engine as the candidates
     * for intersection.
     */
    private Collection<NFEFeatureElement> featElems = null;
    /**
     * Keyed by network element key, and every feature element's network element needs an entry,
     * because preview calls getChangedGeometry on the lookup result without a null check.
     */
    private Map<String, Manipulation<NFENetworkElement>> manNetElemsMap = null;
    private NFEInteractionEngine iEngine = null;
    private double tolerance = 0.0d;
    private Style i2EPStyle = null;
    private Style iEPStyle = null;
    private Style iMPStyle = null;
    private Style iCStyile = null;
    private Style iMulStyle = null;

    public FeatureLayerManipulationPreview(NFEModel model, Collection<NFEFeatureElement> featElems, Map<String, Manipulation<NFENetworkElement>> manNetElemsMap, double tolerance) {
        this.featElems = featElems;
        this.manNetElemsMap = manNetElemsMap;
        this.tolerance = tolerance;
        // The engine is built once for each preview from the model and reused on every repaint.
        iEngine = new NFEInteractionEngine(model);

        // Green means both members meet at end points, orange means an end point, blue a mid or
        // segment point, red means both are mid or segment points, and black means more than two
        // members.
        i2EPStyle = createIntersectionStyle(Color.GREEN);
        iEPStyle = createIntersectionStyle(Color.ORANGE);
        iMPStyle = createIntersectionStyle(Color.BLUE);
        iCStyile = createIntersectionStyle(Color.RED);
        iMulStyle = createIntersectionStyle(Color.BLACK);
    }

    private Style createIntersectionStyle(Color c) {
        MarkerStyleModel styleModel = new MarkerStyleModel();
        // A zero-alpha fill makes the circle hollow, so only the 4-wide outline in the given color
        // shows.
        styleModel.setVectorFillColor(new Color(0, true));
        styleModel.setVectorStrokeColor(c);
        double[] vector = {0.0d, 0.0d};
        styleModel.setMarkerType(MarkerStyleModel.MARKER_CIRCLE);
        styleModel.setVector(vector);
        styleModel.setMarkerHeight(20.0d);
        styleModel.setMarkerWidth(20.0d);
        styleModel.setVectorStrokeWidth(4.0f);
        return new StyleMarker(styleModel);
    }

    /**
     * Render preview of currently manipulated feature elements.
     *
     * @param g                - graphics
     * @param currentTransform - current transform used for rendering
     */
    @Override
    public void preview(Graphics2D g, AffineTransform currentTransform) {
        /* for each feature element calculate geometry, draw geometry and find all intersections */
        for (NFEFeatureElement featElem : featElems) {
            /* find the manipulated element from layer which is currently edited */
            Manipulation<NFENetworkElement> manNetElem = manNetElemsMap.get(featElem.getNetworkElement().getKey());
            /* if there is manipulated geometry draw new feature element geometry and possible new intersection */
            if (manNetElem.getChangedGeometry() != null) {

                /* calculate new geometry and get corresponding style */
                JGeometry newGeom = NFEFeatureUtils.calculateFeatureElementGeometry(featElem, manNetElem.getChangedGeometry());
                // The feature class style is used for both the point and the line case.
                Style style = featElem.getFeature().getFeatureClass().getStyle();
                if (newGeom.isPoint()) {
                    drawPoint(g, currentTransform, newGeom.getJavaPoint(), style);
                } else {
                    // The ordinates are handed over flat, and drawLine reads them as x,y pairs.
                    drawLine(g, currentTransform, newGeom.getOrdinatesArray(), style);
                }
                /* find intersections of new geometry with the other feature elements and mark them */
                List<Intersection<NFEFeatureElement>> iList = iEngine.findIntersections(featElem, newGeom, featElems, tolerance);
                // A null or empty result leaves the element drawn with no markers.
                if (iList != null && !iList.isEmpty()) {
                    for (Intersection<NFEFeatureElement> intersection : iList) {
                        Style iStyle = null;
                        // With three or more members, black is chosen without looking at
                        // locations.
                        if (intersection.getMembersCount() > 2) {
                            iStyle = iMulStyle;
                        } else {
                            IntersectionMember<NFEFeatureElement> regularMember = getRegularMember(intersection);
                            IntersectionMember<NFEFeatureElement> owner = intersection.getOwner();
                            // Without a non-owner member, iStyle stays null and no marker is
                            // drawn.
                            if (regularMember != null) {
                                // When the other member is a point, only the owner's location
                                // decides the color.
                                if (regularMember.isPoint()) {
                                    iStyle = getStyleForIntersectedLocation(owner.getIntersectionLocation());
                                } else {
                                    iStyle = getStyleForIntersectedLocations(owner.getIntersectionLocation(), regularMember.getIntersectionLocation());
                                }
                            }
                        }
                        /* if there is some style draw marker at intersection point */
                        if (iStyle != null) {
                            drawPoint(g, currentTransform, intersection.getIntersectionPoint(), iStyle);
                        }
                    }
                }
            }
        }
        // Runs after all feature drawing, so child previews paint over the lines and markers.
        super.preview(g, currentTransform);
    }

    /**
     * Returns the first member that is not the owner; for a two-member intersection this is the
     * other member.
     */
    private IntersectionMember<NFEFeatureElement> getRegularMember(Intersection<NFEFeatureElement> i) {
        for (IntersectionMember<NFEFeatureElement> m : i.getMembers()) {
            if (!i.isOwner(m)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Example: owner FIRST_POINT with other LAST_POINT gives green; owner MID_POINT with other
     * SEGMENT_POINT gives red; owner LAST_POINT with other SEGMENT_POINT falls through to the
     * other's location and gives blue.
     */
    private Style getStyleForIntersectedLocations(IntersectionLocation locOwner, IntersectionLocation locM) {
        Style s = null;
        if ((IntersectionLocation.FIRST_POINT == locOwner || IntersectionLocation.LAST_POINT == locOwner)
                && (IntersectionLocation.FIRST_POINT == locM || IntersectionLocation.LAST_POINT == locM)) {
            s = i2EPStyle;
        } else if ((IntersectionLocation.SEGMENT_POINT == locOwner || IntersectionLocation.MID_POINT == locOwner)
                && (IntersectionLocation.SEGMENT_POINT == locM || IntersectionLocation.MID_POINT == locM)) {
            s = iCStyile;
        } else {
            s = getStyleForIntersectedLocation(locM);
        }
        return s;
    }

    private Style getStyleForIntersectedLocation(IntersectionLocation intersectionLocation) {
        Style s = null;

        // Any location other than the four listed leaves s null, so the caller draws no marker.
        switch (intersectionLocation) {
            case FIRST_POINT:
            case LAST_POINT:
                s = iEPStyle;
                break;
            case MID_POINT:
            case SEGMENT_POINT:
                s = iMPStyle;
                break;
        }

        return s;
    }

    private void drawPoint(Graphics2D g, AffineTransform currentTransform, Point2D point, Style style) {
        Point2D.Double p = new Point2D.Double();
        // Maps the point from normal space into device space before it is rendered.
        currentTransform.transform(point, p);
        RenderUtils.renderStyledPoint(g, style, p, 0.0d);
    }

    private void drawLine(Graphics2D g, AffineTransform currentTransform, double normalLines[], Style style) {
        // A separate target array leaves the input ordinates unchanged; the point count is length
        // / 2 because ordinates come in x,y pairs, so 8 ordinates give 4 points.
        double[] ordsTransform = new double[normalLines.length];
        /* transform point from normal space to device space and copy to new array */
        currentTransform.transform(normalLines, 0, ordsTransform, 0, ordsTransform.length / 2);
        // Dimension 2 and SRID 0; the shape is already in device coordinates, so the style is
        // applied directly to it.
        JGeometry deviceGeometry = JGeometry.createLinearLineString(ordsTransform, 2, 0);
        Shape lineShape = deviceGeometry.createShape();

        // A StyleNotApplicableException is only logged at debug level, so the loop goes on to
        // intersections and to the other elements.
        try {
            style.apply(null, g, lineShape, deviceGeometry.getType(), null, null, null, null, null);
        } catch (StyleNotApplicableException ex) {
            /* log exception as debug as we dont want to stop process because of unsuccessful style */
            logger.debug("could not draw new feature line");
            logger.debug(ex);
        }
    }
}
