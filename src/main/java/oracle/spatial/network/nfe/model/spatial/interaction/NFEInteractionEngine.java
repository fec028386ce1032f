package oracle.spatial.network.nfe.model.spatial.interaction;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.sdovis.edit.util.GeometryUtil;
import oracle.sdovis.edit.util.JGeometrySegmentPoint;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.lod.FeatureElement;
import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.edit.NFEConnectionManager;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.util.NFEFeatureUtils;
import oracle.spatial.network.nfe.util.SpatialUtils;

/**
 * Interaction engine for the NFE.
 */
public class NFEInteractionEngine 
{
    private NFEModel model = null;
    private Set<Integer> connectableHierarchies = null;
    
    public NFEInteractionEngine(NFEModel model)
    {
        this.model = model;
        // The set starts empty, so until hierarchies are added only elements on the same hierarchy
        // level as the searched element can intersect it.
        this.connectableHierarchies = new HashSet<Integer>();
    }

    /**
     * Finds all the intersections of the given feature element with the
     * feature elements around it using the given tolerance. The given
     * feature element cannot form any intersection information by itself.
     *
     * @param fe the feature element used to find the intersections
     * @param coll the collection of feature elements excluded from the intersections
     * @param tolerance the tolerance used to find the intersections
     *
     * @return a list of intersections
     */
    public List<Intersection<NFEFeatureElement>> findIntersections(
                            NFEFeatureElement fe, 
                            Collection<NFEFeatureElement> coll, 
                            double tolerance)
    {
        return findIntersections(fe, NFEFeatureUtils.calculateFeatureElementGeometry(fe, fe.getNetworkElement().getGeometry()), coll, tolerance);
    }

    /**
     * Finds all the intersections of the given feature element with the
     * feature elements around it using the given tolerance. The given
     * feature element cannot form any intersection information by itself.
     *
     * @param fe the feature element used to find the intersections
     * @param feGeometry the geometry of the feature element used to find the intersections
     * @param coll the collection of feature elements excluded from the intersections
     * @param tolerance the tolerance used to find the intersections
     *
     * @return a list of intersections
     */
    public List<Intersection<NFEFeatureElement>> findIntersections(
                            NFEFeatureElement fe, 
                            JGeometry feGeometry,
                            Collection<NFEFeatureElement> coll, 
                            double tolerance)
    {
        Collection intersectedFEs = null;
        Collection<NFEFeatureElement> toIntersectFEs = null;
        List<Intersection<NFEFeatureElement>> intersections = null;

        // A point is searched within the tolerance around it, while a line is searched by its
        // bounding rectangle grown by the tolerance; the rectangle query only narrows the
        // candidates, and the exact tests below decide what really intersects.
        if (feGeometry.isPoint())
        {
            intersectedFEs = model.getSpatialModel().getFeatureElements(feGeometry.getJavaPoint(), tolerance);
        }
        else 
        {
            Rectangle2D mbr = SpatialUtils.getMBR(feGeometry, tolerance);
            intersectedFEs = model.getSpatialModel().getFeatureElements(mbr);
        }
        toIntersectFEs = filterInterFeatElems(fe, intersectedFEs, coll);
        
        // A point always yields exactly one intersection, even when no other element touches it,
        // whereas a line yields one intersection per distinct location found.
        if (feGeometry.isPoint())
        {
            intersections = new ArrayList<Intersection<NFEFeatureElement>>(1);
            intersections.add(getPointFeatElemIntersectionInfo(fe, feGeometry, toIntersectFEs, tolerance));
        }
        else
        {
            intersections = getLineFeatElemIntersectionsInfo(fe, feGeometry, toIntersectFEs, tolerance);
        }
        return intersections;
    }

    /**
     * Calculates the intersection information of a point feature element with 
     * itself and the given collection of feature elements.
     *
     * @param fe the point feature element whose intersection information is requested
     * @param feGeometry the geometry of the given point feature element
     * @param feColl the collection of feature elements that will be intersected with the given point feature element.
     * @param tolerance the tolerance used to find intersections
     *
     * @return a point intersection information object
     */
    private Intersection<NFEFeatureElement> getPointFeatElemIntersectionInfo(
                    NFEFeatureElement fe, 
                    JGeometry feGeometry, 
                    Collection<NFEFeatureElement> feColl,
                    double tolerance)
    {
        Point2D pt = feGeometry.getJavaPoint();
        Intersection<NFEFeatureElement> intersection = new Intersection<NFEFeatureElement>(pt, tolerance);
        // The searched point is added first and marked as owner, so the other members are always
        // reported relative to it.
        PointIntersectionMember<NFEFeatureElement> pointProps = new PointIntersectionMember<NFEFeatureElement>(fe, feGeometry);
        intersection.addMember(pointProps);
        intersection.markAsOwner(pointProps);
        for (NFEFeatureElement toIntESC : feColl)
        {
            JGeometry toInsFEGeom = null;
            IntersectionMember<NFEFeatureElement> intersectionMember = null; 
            
            toInsFEGeom = NFEFeatureUtils.calculateFeatureElementGeometry(toIntESC, toIntESC.getNetworkElement().getGeometry());
            if (toInsFEGeom.isPoint())
            {
                intersectionMember = new PointIntersectionMember<NFEFeatureElement>(toIntESC, toInsFEGeom);
            }
            else
            {
                // Lines are recorded by their closest segment point to the searched point; the
                // candidates were already chosen within the tolerance, so no tolerance test is
                // repeated here.
                JGeometrySegmentPoint sp = SpatialUtils.getLineSegmentPoint(toInsFEGeom, pt);
                intersectionMember = new LineIntersectionMember<NFEFeatureElement>(toIntESC, toInsFEGeom, sp);
            }
            intersection.addMember(intersectionMember);
        }
        return intersection;
    }

    /**
     * Calculates the intersection information of a line feature element with 
     * the given collection of feature elements using the given tolerance.
     *
     * @param fe the line feature element whose intersection information is requested
     * @param feGeometry the geometry of the given line feature element
     * @param feColl the collection of feature elements that will be used to calculate the line intersection information 
     * @param tolerance the tolerance used to find intersections
     *
     * @return a line's list and their points of interception 
     */
    private List<Intersection<NFEFeatureElement>> getLineFeatElemIntersectionsInfo(
                            NFEFeatureElement fe, 
                            JGeometry feGeometry, 
                            Collection<NFEFeatureElement> feColl, 
                            double tolerance)
    {
        LineIntersectionList<NFEFeatureElement> intersections = new LineIntersectionList<NFEFeatureElement>(fe, feGeometry, tolerance);
        for (NFEFeatureElement toIntESC : feColl)
        {
            // Anything that is not a line is treated as a point feature element.
            if (FeatureElement.FeatureElementType.LINE == toIntESC.getType())
            {
                addLineLineIntersections(fe, feGeometry, toIntESC, intersections);
            }
            else
            {
               addLinePointIntersection(fe, feGeometry, toIntESC, intersections);
            }
        }
        
        return intersections;
    }
    
    /**
     * Adds a point as an intersection point that is lying on the line feature element.
     *
     * @param fe the line feature element that will be used to find the intersection
     * @param feGeometry the geometry of the given line feature element
     * @param ptFE the point feature element that may be intersecting the given line feature element
     * @param intersections the list of intersections where the given point can be added if it is an intersection point of the line feature element
     *
     * @return true if the given point is added as an intersection
     */
    private boolean addLinePointIntersection(
                            NFEFeatureElement fe, 
                            JGeometry feGeometry, 
                            NFEFeatureElement ptFE, 
                            LineIntersectionList<NFEFeatureElement> intersections)
    {
        boolean found = false;
        double tolerance = intersections.getTolerance();
        JGeometry ptFEGeometry = getGeometry(ptFE);
        // Null or a location of -1 means the point lies farther than the tolerance from the line,
        // and nothing is added.
        JGeometrySegmentPoint sp = SpatialUtils.getLineSegmentPoint(feGeometry, ptFEGeometry.getJavaPoint(), tolerance);
        // a point location of -1 means the point is not on the line
        if (sp != null && sp.getPointLocation() != -1)
        {
            // Several points or lines meeting at the same spot on the line share one intersection,
            // and the searched line is added as owner only when that intersection is first
            // created.
            Intersection<NFEFeatureElement> existing = intersections.findIntersection(sp);
            if (existing == null)
            {
                existing = new Intersection<NFEFeatureElement>(sp.getPoint(), tolerance);
                LineIntersectionMember<NFEFeatureElement> lineProps = new LineIntersectionMember<NFEFeatureElement>(fe, feGeometry, sp);
                existing.addMember(lineProps);
                existing.markAsOwner(lineProps);
                intersections.add(existing);
            }
            PointIntersectionMember<NFEFeatureElement> pointProps = new PointIntersectionMember<NFEFeatureElement>(ptFE, ptFEGeometry);
            existing.addMember(pointProps);
            found = true;
        }
        
        return found;
    }

    /**
     * Adds two intersecting line feature elements as an intersection.
     *
     * @param fe the first line feature element that will be used to find the intersection
     * @param feGeometry the geometry of the first line feature element
     * @param line the second line feature element that may be intersecting the given line
     * @param intersections the list of intersections where the intersection information will be added if the given lines intersect
     */
    private void addLineLineIntersections(
                    NFEFeatureElement fe, 
                    JGeometry feGeometry, 
                    NFEFeatureElement line, 
                    LineIntersectionList<NFEFeatureElement> intersections)
    {
        double tolerance = intersections.getTolerance();
        // A line string of n points has n - 1 segments, so a three-point line gives two segments
        // and every pair of segments of the two lines is tested.
        int toInsSegments = feGeometry.getNumPoints() - 1;
        JGeometry lineGeometry = getGeometry(line);
        
        double[] segments = feGeometry.getOrdinatesArray();
        double[] toInsSegments2 = lineGeometry.getOrdinatesArray();

        for (int i = 0; i < toInsSegments; ++i)
        {
            int segments2Len = lineGeometry.getNumPoints() - 1;
            
            for (int j = 0; j < segments2Len; ++j)
            {
                // The other line's SRID is not used; both segments are built with the SRID of the
                // searched line.
                JGeometrySegmentPoint[] isps = getIntersectingSegmentPoints(segments, i, toInsSegments2, j, tolerance, feGeometry.getSRID());
                if (isps != null)
                {
                    // The first segment point belongs to the searched line and the second to the
                    // other line; the order must match the argument order of
                    // addLineLineIntersection.
                    addLineLineIntersection(fe, feGeometry, isps[0], line, lineGeometry, isps[1], intersections);
                }
            }
        }
    }
    
    /**
     * Adds the given two intersecting segment points into the list of intersections.
     *
     * @param fe the first feature element that will be used to calculate the intersections
     * @param feGeometry the geometry of the first feature element that will be used to calculate the intersections
     * @param sp1 the intersecting segment point of the first feature element
     * @param groundFE the second feature element that will be used to calculate the intersections
     * @param groundGeometry the geometry of the second feature element that will be used to calculate the intersections
     * @param sp2 the intersecting segment point of the second feature element
     * @param intersections the list of intersections
     *
     * @return the intersection information object of the given segment points
     */
    private Intersection<NFEFeatureElement> addLineLineIntersection(
                    NFEFeatureElement fe, 
                    JGeometry feGeometry,
                    JGeometrySegmentPoint sp1, 
                    NFEFeatureElement groundFE, 
                    JGeometry groundGeometry,
                    JGeometrySegmentPoint sp2,
                    LineIntersectionList<NFEFeatureElement> intersections)
    {
        // The lookup is by the point on the searched line, so another line touching the same spot
        // is added to the existing intersection rather than creating a duplicate.
        Intersection<NFEFeatureElement> existing = intersections.findIntersection(sp1);
        if (existing == null)
        {
            existing = new Intersection<NFEFeatureElement>(sp1.getPoint(), intersections.getTolerance());
            LineIntersectionMember<NFEFeatureElement> lineProps = new LineIntersectionMember<NFEFeatureElement>(fe, feGeometry, sp1);
            existing.addMember(lineProps);
            existing.markAsOwner(lineProps);
            intersections.add(existing);
        }
        
        LineIntersectionMember<NFEFeatureElement> groundLineProps = new LineIntersectionMember<NFEFeatureElement>(groundFE, groundGeometry, sp2);
        existing.addMember(groundLineProps);
        
        return existing;
    }    
    
    /**
     * Determines whether or not the two line segments intersect. If the two
     * segments intersect, the segment points of the intersection point in
     * each of the segments are returned; otherwise null.
     *
     * @param segments1 interleaved coordinates of the first geometry
     * @param seg1Index the segment index of the first geometry
     * @param segments2 interleaved coordinates of the second geometry
     * @param seg2Index the segment index of the second geometry
     * @param srid SRID of the first segment
     * @param tolerance the tolerance to use to calculate whether or not two segments intersect
     *
     * @return the intersecting segment points of the given two linear geometry segments if exists, null otherwise
     */
    private JGeometrySegmentPoint[] getIntersectingSegmentPoints(
                                        double[] segments1, 
                                        int seg1Index, 
                                        double[] segments2, 
                                        int seg2Index, 
                                        double tolerance,
									    int srid)
    {
        JGeometrySegmentPoint[] iperSPs = null;
        
        // get the coordinates of the two segments 
        int seg1 = seg1Index * 2;
        // Ordinates are interleaved x,y pairs, so segment k runs from index 2k to 2k + 3; for
        // segment 1 this is ordinates 2 to 5. This assumes two-dimensional geometries.
        int seg2 = seg2Index * 2;
		double[] jgl0 = new double[]{ segments1[seg1], segments1[seg1 + 1], segments1[seg1 + 2], segments1[seg1 + 3] };
		double[] jgl1 = new double[]{ segments2[seg2], segments2[seg2 + 1], segments2[seg2 + 2], segments2[seg2 + 3] };

        // determine whether or not the two segments intersect
        double[] intersection = new double[2];
        // This exact crossing test ignores the tolerance; the tolerance is applied only in the
        // endpoint checks below.
        if (GeometryUtil.lineLineIntersect(jgl0[0], jgl0[1], jgl0[2], jgl0[3], 
                                           jgl1[0], jgl1[1], jgl1[2], jgl1[3], intersection))
        {
            // the two segments cross each other --> get the segment points
            Point2D ip = new Point2D.Double(intersection[0], intersection[1]);
            iperSPs = new JGeometrySegmentPoint[2];
            iperSPs[0] = SpatialUtils.getLineSegmentPoint(JGeometry.createLinearLineString(jgl0, 2, srid), ip);
            iperSPs[1] = SpatialUtils.getLineSegmentPoint(JGeometry.createLinearLineString(jgl1, 2, srid), ip);

            // set the segment indexes of the segment points
            iperSPs[0].getSegment().setSegmentIndex(seg1Index);
            iperSPs[1].getSegment().setSegmentIndex(seg2Index);
        }
        else 
        {
            // the two segments do not cross each other --> still it is possible that one 
            // of the segments' points is laying on the other segment -->get the segment points
            JGeometrySegmentPoint sp = null;
            // The endpoint checks are tried in order and only the first match is kept, so when
            // segments overlap or share several endpoints just one intersection is reported for
            // the pair.
            if((sp = SpatialUtils.getLineSegmentPoint(jgl0, new Point2D.Double(jgl1[0], jgl1[1]), tolerance)) != null)
            {
                // the start point of the second segment is laying on the first segment
                iperSPs = new JGeometrySegmentPoint[2];
                iperSPs[0] = sp;
                iperSPs[1] = SpatialUtils.createSegmentPoint(jgl1[0], jgl1[1], segments2, seg2Index);
                sp.getSegment().setSegmentIndex(seg1Index);
            }
            else if((sp = SpatialUtils.getLineSegmentPoint(jgl0, new Point2D.Double(jgl1[2], jgl1[3]), tolerance)) != null)
            {
                // the end point of the second segment is laying on the first segment
                iperSPs = new JGeometrySegmentPoint[2];
                iperSPs[0] = sp;
                iperSPs[1] = SpatialUtils.createSegmentPoint(jgl1[2], jgl1[3], segments2, seg2Index);
                sp.getSegment().setSegmentIndex(seg1Index);
            }
            else if((sp = SpatialUtils.getLineSegmentPoint(jgl1, new Point2D.Double(jgl0[0], jgl0[1]), tolerance)) != null)
            {
                // the start point of the first segment is laying on the second segment
                iperSPs = new JGeometrySegmentPoint[2];
                iperSPs[0] = SpatialUtils.createSegmentPoint(jgl0[0], jgl0[1], segments1, seg1Index);
                iperSPs[1] = sp;
                sp.getSegment().setSegmentIndex(seg2Index);
            }
            else if((sp = SpatialUtils.getLineSegmentPoint(jgl1, new Point2D.Double(jgl0[2], jgl0[3]), tolerance)) != null)
            {
                // the end point of the first segment is laying on the second segment
                iperSPs = new JGeometrySegmentPoint[2];
                iperSPs[0] = SpatialUtils.createSegmentPoint(jgl0[2], jgl0[3], segments1, seg1Index);
                iperSPs[1] = sp;
                sp.getSegment().setSegmentIndex(seg2Index);
            }
        }
        
        return iperSPs;            
    }
    
    /**
     * Filters and returns all the feature elements that can be potentially
     * intersected with the given feature element. 
     *
     * @param fe the feature element whose intersecting feature elements are requested
     * @param intersectedFEs the collection of feature elements that the given feature element can be potentially intersected with 
     * @param toIntFEs the collection of feature elements to exclude from the intersections 
     * 
     * @return the collection of feature elements that can be potentially intersected with the given feature element
     */
    private Collection<NFEFeatureElement> filterInterFeatElems(
                    NFEFeatureElement fe, 
                    Collection<NFEFeatureElement> intersectedFEs,
                    Collection<NFEFeatureElement> toIntFEs)
    {
        Collection<NFEFeatureElement> feColl = new HashSet<NFEFeatureElement>();
        
        NFEConnectionManager cm = model.getManipulator().getConnectionManager();
        
        int feHierchy = fe.getFeatureLayer().getHierarchyLevel();
        // The own hierarchy level is added to a copy, so the configured set of connectable
        // hierarchies is not changed by a search.
        Set<Integer> theConHs = new HashSet<Integer>(connectableHierarchies);
        theConHs.add(feHierchy);
        
        if (intersectedFEs != null)
        {
            for (NFEFeatureElement inFE : intersectedFEs)
            {
                int inHierarchy = inFE.getFeatureLayer().getHierarchyLevel();
                // An element is skipped when it is the searched element itself, lies on a
                // hierarchy level that cannot connect, is already connected to the searched
                // element, or is in the excluded collection.
                if (fe.equals(inFE) || 
                    ! theConHs.contains(inHierarchy) ||
                    cm.connectionExists(fe, inFE) ||
                    (toIntFEs != null && toIntFEs.contains(inFE)))
                {
                    continue;
                }
                
                feColl.add(inFE);
            }
        }
        
        return feColl;
    }
    
    /**
     * Gets the geometry of the given feature element.
     */
    private JGeometry getGeometry(NFEFeatureElement fe)
    {
        return NFEFeatureUtils.calculateFeatureElementGeometry(fe, fe.getNetworkElement().getGeometry());
    }
    
    /**
     * Adds several connectable hierarchies.
     */
    public void addConnectableHierarchies(int[] connectableHierarchies)
    {
        if (connectableHierarchies != null)
        {
            for (int hierarchy : connectableHierarchies)
            {
                this.connectableHierarchies.add(hierarchy);
            }
        }
    }

    /**
     * Removes several connectable hierarchies.
     */
    public void removeConnectableHierarchies(int[] connectableHierarchies)
    {
        if (connectableHierarchies != null)
        {
            for (int hierarchy : connectableHierarchies)
            {
                // The int is boxed to Integer, so this removes the value rather than an index.
                this.connectableHierarchies.remove(hierarchy);
            }
        }
    }

    /**
     * Clears the connectable hierarchies.
     */
    public void clearConnectableHierarchies()
    {
        this.connectableHierarchies.clear();
    }
}
