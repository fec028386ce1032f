/*
 * Breaks a JGeometry into indexed pieces and then answers snapping queries against them.
 * buildSegmentTree turns each element into straight segments, arcs, rectangles, circles or points,
 * and packs their bounding boxes into an RTreeIndex. Each box carries a JGeometrySegment holding
 * element, sub-element and segment numbers. getSegmentPoint and getSegmentPointsWithinBox search
 * that tree, building it first if none is passed, and turn each hit back into ordinate positions
 * to find vertices. The tree and the geometry must match: the query methods re-split the geometry
 * with JGeometryUtil.getElements and expect the same element numbering the tree was built with.
 */
package oracle.spatial.network.nfe.vis.maps.util;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import oracle.sdovis.edit.util.GeometryUtil;
import oracle.sdovis.edit.util.JGeometrySegment;
import oracle.sdovis.edit.util.JGeometrySegmentPoint;
import oracle.sdovis.edit.util.JGeometryUtil;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.nfe.vis.maps.index.RTreeIndex;

/* DESCRIPTION:
 * This public class can be used to find segments in JGeometry geometries given a point and a spatial index of the geometry.
 */

public class JGeometrySegmentUtil
{
  /**
   * Build segment tree from geometry
   * @param geom Input geometry
   * @return Rtree index representing segement tree
   */
  static public RTreeIndex buildSegmentTree(JGeometry geom)
  {
    if (geom == null)
    {
      return null;
    }

    // Elements are numbered by their position in this array, and the query methods index into
    // getElements of the same geometry with that number.
    JGeometry[] elements = JGeometryUtil.getElements(geom);
    if (elements == null || elements.length == 0)
    {
      return null;
    }

    // The tree stays empty until the single packTree call at the end, which loads every collected
    // box at once.
    RTreeIndex rtree = new RTreeIndex();
    rtree.create(null);

    // These two vectors are filled in lockstep, so the box at position n always belongs to the
    // segment at position n.
    Vector boxesArray = new Vector();
    Vector segmentsArray = new Vector();
    for (int idx = 0; idx < elements.length; idx++)
    {
      double[] geomMBR = elements[idx].getMBR();

      // Points, optimized rectangles and circles given as whole elements get one entry each,
      // covering the element's own MBR, with segment and sub-element index 0.
      if (elements[idx].isPoint() || elements[idx].isRectangle() || elements[idx].isCircle())
      {
        JGeometrySegment segm = new JGeometrySegment();
        segm.setElementIndex(idx);
        segm.setSegmentIndex(0);
        segm.setSubElementIndex(0);

        if (elements[idx].isPoint())
          segm.setSegmentType(JGeometrySegment.POINT_TYPE);
        else if (elements[idx].isRectangle())
          segm.setSegmentType(JGeometrySegment.RECTANGLE_TYPE);
        else if (elements[idx].isCircle())
          segm.setSegmentType(JGeometrySegment.CIRCLE_TYPE);

        boxesArray.add(geomMBR);
        segmentsArray.add(segm);
      }
      else if (elements[idx].getType() == 3)  // Polygon
      {
        int[] elemInfo = elements[idx].getElemInfo();
        // elemInfo holds triplets of (starting offset, etype, interpretation), with offsets
        // counted from 1 as in SDO_GEOMETRY.
        int subElemCount = elemInfo.length/3;
        int dim = elements[idx].getDimensions();
        double[] ordixesArray = elements[idx].getOrdinatesArray();
        int subElemFirst = 0;

        // A compound polygon ring (etype 1005 or 2005) starts with a header triplet that only
        // counts its pieces, so it is dropped from the count and the pieces are read from the
        // second triplet on.
        if (elemInfo[1] == 1005 || elemInfo[1] == 2005)
        {
          subElemCount--;
          subElemFirst = 3;
        }

        for (int subElemIdx = 0; subElemIdx < subElemCount; subElemIdx++)
        {
          // This is the 1-based offset of the sub-element's first ordinate, so startPosition-1 is
          // its array index.
          int startPosition  = elemInfo[subElemIdx*3 + subElemFirst];
          int endPosition    = -1;

          if (subElemIdx < (subElemCount - 1))
          {
            // Separate rings share no vertex, so the next ring's first vertex is not part of this
            // one; the pieces of a compound polygon share their end vertex with the next piece.
            endPosition = elemInfo[(subElemIdx+1)*3 + subElemFirst] - (subElemFirst == 0 ? 1 : 0);
          }
          else
          {
            // The last sub-element runs to the end of the ordinate array.
            endPosition = ordixesArray.length;
          }

          // The third value of a triplet is the interpretation: 2 means circular arcs, 3 a
          // rectangle, 4 a circle, and anything else is treated as straight lines.
          int elemType = elemInfo[subElemIdx*3 + 2 + subElemFirst];
          if (elemType == 2) // arc
          {
            {
              int k = 0;
              // Each arc uses three points (start, middle, end) and shares its end with the next
              // arc, so the loop steps two vertices at a time. With dim 2 and 7 ordinate pairs, i
              // takes 0, 4 and 8 while i < 12, giving arcs 0, 1 and 2.
              for (int i = startPosition-1; i < endPosition - dim; i += dim * 2) {
                JGeometrySegment arcsegm = new JGeometrySegment();
                arcsegm.setElementIndex(idx);
                arcsegm.setSegmentIndex(k++);
                arcsegm.setSubElementIndex(subElemIdx);
                arcsegm.setSegmentType(JGeometrySegment.ARC_TYPE);
                double[] arcMBR = GeometryUtil.getArcMBR(ordixesArray[i], ordixesArray[i + 1],  ordixesArray[i + dim], ordixesArray[i + dim + 1],  ordixesArray[i + dim * 2], ordixesArray[i + dim * 2 + 1]);

                // k is incremented even when no box is returned, so a skipped arc leaves a gap in
                // the numbering and later arcs keep the number that getSegmentPoint uses to locate
                // their ordinates.
                if(arcMBR != null)
                {
                  boxesArray.add(arcMBR);
                  segmentsArray.add(arcsegm);
                }
              }
            }
          }
          else if (elemType == 3) // rectangle
          {
            {
              JGeometrySegment recsegm = new JGeometrySegment();
              recsegm.setElementIndex(idx);
              recsegm.setSegmentIndex(0);
              recsegm.setSubElementIndex(subElemIdx);
              recsegm.setSegmentType(JGeometrySegment.RECTANGLE_TYPE);

              // A rectangle is stored as two corner points, and the box is taken as the min and
              // max of their x and y values.
              double minX = Math.min(ordixesArray[startPosition-1], ordixesArray[startPosition-1 + dim]);
              double maxX = Math.max(ordixesArray[startPosition-1], ordixesArray[startPosition-1 + dim]);
              double minY = Math.min(ordixesArray[startPosition], ordixesArray[startPosition + dim]);
              double maxY = Math.max(ordixesArray[startPosition], ordixesArray[startPosition + dim]);
              double[] recMBR = {minX, minY, maxX, maxY};

              boxesArray.add(recMBR);
              segmentsArray.add(recsegm);
            }
          }
          else if (elemType == 4) // circle
          {
            {
              JGeometrySegment crsegm = new JGeometrySegment();
              crsegm.setElementIndex(idx);
              crsegm.setSegmentIndex(0);
              crsegm.setSubElementIndex(subElemIdx);
              crsegm.setSegmentType(JGeometrySegment.CIRCLE_TYPE);

              // A circle is given by three points on its edge, and its box comes from the same
              // three-point helper used for arcs.
              int ci = startPosition - 1;
              double[] arcMBR = GeometryUtil.getArcMBR(ordixesArray[ci], ordixesArray[ci+1], ordixesArray[ci+dim], ordixesArray[ci+dim+1], ordixesArray[ci+2*dim], ordixesArray[ci+2*dim+1]);
              if(arcMBR != null)
              {
                boxesArray.add(arcMBR);
                segmentsArray.add(crsegm);
              }
            }
          }
          else
          {
            int k = 0;
            // Each pair of consecutive vertices makes one segment numbered k. For example, start
            // 1, end 10 and dim 2 give i = 0, 2, 4, 6, which is four segments over five vertices.
            // Stopping at end - dim keeps i + dim + 1 inside the range.
            for (int i = startPosition-1; i < endPosition - dim; i += dim) {
              //add line to index
              double[] bboxLine = new double[4];
              JGeometrySegment segm = new JGeometrySegment();
              segm.setElementIndex(idx);
              segm.setSegmentIndex(k++);
              segm.setSubElementIndex(subElemIdx);
              segm.setSegmentType(JGeometrySegment.LINE_TYPE);

              bboxLine[0] = Math.min(ordixesArray[i], ordixesArray[i + dim]);
              bboxLine[2] = Math.max(ordixesArray[i], ordixesArray[i + dim]);
              bboxLine[1] = Math.min(ordixesArray[i + 1], ordixesArray[i + dim + 1]);
              bboxLine[3] = Math.max(ordixesArray[i + 1], ordixesArray[i + dim + 1]);

              boxesArray.add(bboxLine);
              segmentsArray.add(segm);
            }
          }
        }
      }
      else if (elements[idx].getType() == 2)  // Line
      {
        int[] elemInfo = elements[idx].getElemInfo();
        int subElemCount = elemInfo.length/3;
        int dim = elements[idx].getDimensions();
        double[] ordixesArray = elements[idx].getOrdinatesArray();
        int subElemFirst = 0;

        // A compound line string (etype 4) also has a header triplet that only counts its pieces,
        // so it is skipped in the same way as for compound polygons.
        if (elemInfo[1] == 4)
        {
          subElemCount--;
          subElemFirst = 3;
        }

        for (int subElemIdx = 0; subElemIdx < subElemCount; subElemIdx++)
        {
          int startPosition  = elemInfo[subElemIdx*3 + subElemFirst];
          int endPosition    = -1;

          if (subElemIdx < (subElemCount - 1))
          {
            endPosition = elemInfo[(subElemIdx+1)*3 + subElemFirst];
          }
          else
          {
            endPosition = ordixesArray.length;
          }

          int elemType = elemInfo[subElemIdx*3 + 2 + subElemFirst];
          if (elemType == 2) //arc
          {
            {
              int k = 0;
              for (int i = startPosition-1; i < endPosition - dim; i += dim * 2) {
                JGeometrySegment arcsegm = new JGeometrySegment();
                arcsegm.setElementIndex(idx);
                arcsegm.setSegmentIndex(k++);
                arcsegm.setSubElementIndex(subElemIdx);
                arcsegm.setSegmentType(JGeometrySegment.ARC_TYPE);
                double[] arcMBR = GeometryUtil.getArcMBR(ordixesArray[i], ordixesArray[i + 1],  ordixesArray[i + dim], ordixesArray[i + dim + 1],  ordixesArray[i + dim * 2], ordixesArray[i + dim * 2 + 1]);

                if(arcMBR != null)
                {
                  boxesArray.add(arcMBR);
                  segmentsArray.add(arcsegm);
                }
              }
            }
          }
          else
          {
            int k = 0;
            for (int i = startPosition-1; i < endPosition - dim; i += dim) {
              //add line to index
              double[] bboxLine = new double[4];
              bboxLine[0] = Math.min(ordixesArray[i], ordixesArray[i + dim]);
              bboxLine[2] = Math.max(ordixesArray[i], ordixesArray[i + dim]);
              bboxLine[1] = Math.min(ordixesArray[i + 1], ordixesArray[i + dim + 1]);
              bboxLine[3] = Math.max(ordixesArray[i + 1], ordixesArray[i + dim + 1]);
              JGeometrySegment segm = new JGeometrySegment();
              segm.setElementIndex(idx);
              segm.setSegmentIndex(k++);
              segm.setSubElementIndex(subElemIdx);
              segm.setSegmentType(JGeometrySegment.LINE_TYPE);

              boxesArray.add(bboxLine);
              segmentsArray.add(segm);
            }
          }
        }
      }
    }

    // The boxes are rearranged from {minX, minY, maxX, maxY} into the tree's per-axis layout:
    // [n][0] = {minX, maxX} and [n][1] = {minY, maxY}.
    double segmentbb[][][] = new double[boxesArray.size()][2][2];
    Object segmentids[] = new Object[boxesArray.size()];

    for (int idx = 0; idx < boxesArray.size(); idx++)
    {
      double[] box = (double[])boxesArray.get(idx);
      JGeometrySegment segm = (JGeometrySegment)segmentsArray.get(idx);

      segmentbb[idx][0][0] = box[0];
      segmentbb[idx][0][1] = box[2];
      segmentbb[idx][1][0] = box[1];
      segmentbb[idx][1][1] = box[3];

      segmentids[idx] = segm;
    }

    try
    {
      // If packing fails, the method prints the message and returns null, so callers see the same
      // result as for an empty or null geometry.
      rtree.getTree().packTree(segmentbb, segmentids);
    }
    catch (Exception exc)
    {
      rtree = null;
      System.out.println("Exception in buildSegmentTree: " + exc.getMessage());
    }

    return rtree;
  }

  /**
   * Get segment point close to the given point
   * @param geom    Input JGeometry
   * @param pointA  Input point
   * @param tolerance Tolerance
   * @param tree      Spatial index
   * @param label     Segment point label
   * @return Segment point close to the give point or points
   */
  static public JGeometrySegmentPoint getSegmentPoint(JGeometry geom,
                                                      Point2D pointA,
                                                      double tolerance,
                                                      boolean includePoints,
                                                      boolean includeArcs,
                                                      boolean includeCircles,
                                                      boolean includeRectangles,
                                                      RTreeIndex tree,
                                                      String label)
  {
    if (geom == null)
    {
      return null;
    }

    // These three values together describe the best match so far: the snapped point, the segment
    // it lies on, and where on that segment it is (0 first vertex, 1 last vertex, 2 in between).
    Point2D pointResult = null;
    JGeometrySegment segmResult = null;
    int indexResult = -1;

    RTreeIndex rtree = tree;
    if (rtree == null)
    {
      // Without a prebuilt tree, one is built on every call, so callers making repeated queries on
      // the same geometry should keep the tree from buildSegmentTree and pass it in.
      rtree = buildSegmentTree(geom);
    }

    if (rtree == null)
    {
      return null;
    }

    Point2D firstSegPoint = null;
    Point2D lastSegPoint = null;
    int dim = 0;
    double[] ordixesArray = null;

    Point2D p = null;

    try
    {
      // The query box is a square of half-width tolerance around pointA. For pointA (10, 5) and
      // tolerance 0.5, x runs from 9.5 to 10.5 and y from 4.5 to 5.5.
      double[][] qrect = new double[2][]; //all at dimension 2
      qrect[0] = new double[2];
      qrect[1] = new double[2];

      qrect[0][0] = pointA.getX() - tolerance;
      qrect[0][1] = pointA.getX() + tolerance;
      qrect[1][0] = pointA.getY() - tolerance;
      qrect[1][1] = pointA.getY() + tolerance;

      // minDelta keeps the smallest distance found across all candidate segments. Because the test
      // is strictly less-than, the first of two equally close candidates wins.
      double dist = Double.MAX_VALUE;
      double minDelta = Double.MAX_VALUE;
      ArrayList alist = new ArrayList(500);
      alist.clear();

      if (rtree.getTree().search(qrect, alist))
      {
        // The tree only returns candidates whose boxes overlap the query square, so each one is
        // checked again below against the true distance.
        JGeometry[] parts = JGeometryUtil.getElements(geom);

        for (int i = 0; i < alist.size(); i++)
        {
          JGeometrySegment segmObject = (JGeometrySegment)alist.get(i);
          int elemSegmentIdx = segmObject.getSegmentIndex();
          int elemIdx = segmObject.getElementIndex();
          int subElemIdx = segmObject.getSubElementIndex();

          if (segmObject.getSegmentType() == JGeometrySegment.POINT_TYPE)
          {
            if (includePoints)
            {
              // A point element is matched by its own coordinates, with index 0.
              p = parts[elemIdx].getJavaPoint();
              double deltaX = p.getX() - pointA.getX();
              double deltaY = p.getY() - pointA.getY();
              dist = Math.sqrt(deltaX*deltaX + deltaY*deltaY);

              if (dist <= tolerance && dist < minDelta)
              {
                minDelta = dist;
                pointResult = p;
                segmResult = segmObject;
                indexResult = 0;
              }
            }
          }
          else if (segmObject.getSegmentType() == JGeometrySegment.LINE_TYPE)
          {
            dim = parts[elemIdx].getDimensions();
            ordixesArray = parts[elemIdx].getOrdinatesArray();
            int subElemFirst = 0;

            // For the first sub-element the ordinates start at index 0. For a later one, the
            // 0-based start comes from its triplet, skipping the header triplet when the element
            // is compound.
            if (subElemIdx > 0)
            {
              int [] elemInfo = parts[elemIdx].getElemInfo();
              int header = (elemInfo[1] == 4 || elemInfo[1] == 1005 || elemInfo[1] == 2005) ? 3 : 0;
              subElemFirst = elemInfo[subElemIdx*3 + header] - 1;
            }

            // Segment k of a sub-element starts at ordinate k*dim past the sub-element start. For
            // example, segment 2 with dim 2 in a ring starting at offset 11 reads its first point
            // from indices 14 and 15 and its last point from 16 and 17.
            firstSegPoint = new Point2D.Double(ordixesArray[(elemSegmentIdx*dim) + subElemFirst], ordixesArray[(elemSegmentIdx*dim) + 1 + subElemFirst]);
            lastSegPoint = new Point2D.Double(ordixesArray[(elemSegmentIdx+1)*dim + subElemFirst], ordixesArray[(elemSegmentIdx+1)*dim + 1 + subElemFirst]);

            // The code reads dres[0] as the distance to the segment and dres[1] as where the
            // nearest point falls: 0 at the first vertex, 1 at the last, and any other value in
            // between.
            double[] dres = GeometryUtil.distToLine(pointA,firstSegPoint,lastSegPoint);

            if (dres != null)
            {
              if (dres[0] <= tolerance && dres[0] < minDelta)
              {
                minDelta = dres[0];
                segmResult = segmObject;
                indexResult = (int)dres[1];

                if ((int)dres[1] == 0)
                {
                  pointResult = firstSegPoint;
                }
                else if ((int)dres[1] == 1)
                {
                  pointResult = lastSegPoint;
                }
                else
                {
                  // When the nearest point lies inside the segment, the point where pointA meets
                  // the line is used. It is then snapped to an end vertex if it lies within
                  // tolerance of one, so vertices are preferred over interior points.
                  pointResult = GeometryUtil.getIntersectionPoint(pointA,firstSegPoint,lastSegPoint);
                  indexResult = 2; //on-line (unknown point on the line)

                  if (pointResult != null)
                  {
                    double deltaX = pointResult.getX() - firstSegPoint.getX();
                    double deltaY = pointResult.getY() - firstSegPoint.getY();
                    double prevDist = Math.sqrt(deltaX*deltaX + deltaY*deltaY);
                    if (prevDist <= tolerance)
                    {
                      pointResult = firstSegPoint;
                      indexResult = 0; //first point in the segment
                    }
                    else
                    {
                      deltaX = pointResult.getX() - lastSegPoint.getX();
                      deltaY = pointResult.getY() - lastSegPoint.getY();
                      prevDist = Math.sqrt(deltaX*deltaX + deltaY*deltaY);

                      if (prevDist <= tolerance)
                      {
                        pointResult = lastSegPoint;
                        indexResult = 1; //last point in the segment
                      }
                    }
                  }
                }
              }
            }
          }
          else if ((segmObject.getSegmentType() == JGeometrySegment.ARC_TYPE && includeArcs) || (segmObject.getSegmentType() == JGeometrySegment.CIRCLE_TYPE && includeCircles))
          {
            int[] elemInfo = parts[elemIdx].getElemInfo();
            dim = parts[elemIdx].getDimensions();
            ordixesArray = parts[elemIdx].getOrdinatesArray();
            int subElemFirst = 0;

            // elemInfo[1] is the etype of the first triplet, which for a compound element is the
            // header's type.
            int elemType = elemInfo[1];

            // Here the header offset is decided from the type of the whole element (elemInfo[1]).
            // An arc inside a compound line string or compound polygon, and a circle inside a
            // compound polygon, are shifted past the header triplet.
            if (segmObject.getSegmentType() == JGeometrySegment.ARC_TYPE && (elemType == 4 || elemType == 1005 || elemType == 2005))
            {
              subElemFirst = 3;
            }

            if (segmObject.getSegmentType() == JGeometrySegment.CIRCLE_TYPE && (elemType == 1005 || elemType == 2005))
            {
              subElemFirst = 3;
            }

            // Arc k of a sub-element begins 2*k vertices after the sub-element's offset, the same
            // stepping used when the tree was built. For example, offset 1, arc 1 and dim 2 give
            // startPos 5, which is array index 4.
            int startPos = elemInfo[subElemIdx*3 + subElemFirst] + (elemSegmentIdx * 2 * dim);

            // All three defining points are tested. The start point gives index 0, the middle
            // point 2 and the end point 1, matching the first/last/between meaning used for lines.
            for (int k = 0; k < 3; k++) {
              int posi = startPos - 1 + k * dim;
              p = new Point2D.Double(ordixesArray[posi], ordixesArray[posi + 1]);
              double deltaX = p.getX() - pointA.getX();
              double deltaY = p.getY() - pointA.getY();
              dist = Math.sqrt(deltaX*deltaX + deltaY*deltaY);

              if (dist <= tolerance && dist < minDelta)
              {
                minDelta = dist;
                pointResult = p;
                segmResult = segmObject;

                if (k == 0)
                {
                  indexResult = 0;
                }
                else if (k == 1)
                {
                  indexResult = 2;
                }
                else
                {
                  indexResult = 1;
                }
              }
            }
          }
          else if (segmObject.getSegmentType() == JGeometrySegment.RECTANGLE_TYPE && includeRectangles)
          {
            int[] elemInfo = parts[elemIdx].getElemInfo();
            dim = parts[elemIdx].getDimensions();
            ordixesArray = parts[elemIdx].getOrdinatesArray();
            // The rectangle's offset is read from the triplet at subElemIdx without adding a
            // header offset.
            int startPos = elemInfo[subElemIdx*3];

            double topLeftX, topLeftY, bottomRightX, bottomRightY;
            topLeftX = bottomRightX = topLeftY = bottomRightY = 0;

            // Corners 0 and 1 are the two stored points. Corners 2 and 3 are built by swapping
            // their y values, and both derived corners report index 2.
            for (int k = 0; k < 4; k++) {
              if (k < 2)
              {
                int posi = startPos - 1 + k * dim;
                p = new Point2D.Double(ordixesArray[posi], ordixesArray[posi + 1]);
                if (k == 0)
                {
                  topLeftX = p.getX();
                  topLeftY = p.getY();
                }
                else
                {
                  bottomRightX = p.getX();
                  bottomRightY = p.getY();
                }
              }
              else if (k == 2)
              {
                p = new Point2D.Double(topLeftX, bottomRightY);
              }
              else
              {
                p = new Point2D.Double(bottomRightX, topLeftY);
              }

              double deltaX = p.getX() - pointA.getX();
              double deltaY = p.getY() - pointA.getY();
              dist = Math.sqrt(deltaX*deltaX + deltaY*deltaY);

              if (dist <= tolerance && dist < minDelta)
              {
                minDelta = dist;
                pointResult = p;
                segmResult = segmObject;

                if (k == 0)
                {
                  indexResult = 0;
                }
                else if (k == 1)
                {
                  indexResult = 1;
                }
                else
                {
                  indexResult = 2;
                }
              }
            }
          }
        }
      }
    }
    catch (Exception exc)
    {
      // Any failure while matching clears the result, so the method returns null instead of a
      // partial match.
      pointResult = null;
      segmResult = null;
      System.out.println("Exception in getIntersectionPoint: " + exc.getMessage());
    }

    if (pointResult == null)
    {
      return null;
    }

    return new JGeometrySegmentPoint(pointResult, segmResult, indexResult, label);
  }


  /**
   * Get array of the segment points located within the bbox
   * @param geom    Input JGeometry
   * @param bbox  Input bbox
   * @param tree      Spatial index
   * @param label Layer name where point was found
   * @return Segment points within the bbox, or null if there are none
   */
  static public JGeometrySegmentPoint[] getSegmentPointsWithinBox(JGeometry geom,
                                                      Rectangle2D bbox,
                                                      RTreeIndex tree,
                                                      String label)
  {
    // Unlike getSegmentPoint, this method collects every matching vertex rather than the closest
    // one, and it looks only at straight segments.
    if (geom == null || bbox == null)
    {
      return null;
    }

    JGeometry src = geom;
    RTreeIndex rtree = tree;
    if (rtree == null)
    {
      rtree = buildSegmentTree(geom);
    }

    if (rtree == null)
    {
      return null;
    }

    ArrayList segmentsArray = new ArrayList();

    Point2D pointResult = null;
    JGeometrySegment segmResult = null;
    int indexResult = -1;
    int dim = 0;
    double[] ordixesArray = null;

    try
    {
      double[][] qrect = new double[2][]; // all at dimension 2
      qrect[0] = new double[2];
      qrect[1] = new double[2];

      // The search box is the query rectangle itself, with no tolerance added.
      qrect[0][0] = bbox.getMinX();
      qrect[0][1] = bbox.getMaxX();
      qrect[1][0] = bbox.getMinY();
      qrect[1][1] = bbox.getMaxY();

      ArrayList alist = new ArrayList(500);
      alist.clear();

      if (rtree.getTree().search(qrect, alist))
      {

        JGeometry[] parts = JGeometryUtil.getElements(src);
        // The keys in processed have the form element:segment:sub-element:end, where end is 0 for
        // a segment's start and 1 for its end. They make sure a vertex shared by two neighbouring
        // segments is reported once, whichever segment the search returns first.
        Hashtable processed = new Hashtable();
        String startKey = null;
        String endKey = null;

        for (int i = 0; i < alist.size(); i++)
        {
          JGeometrySegment segmObject = (JGeometrySegment) alist.get(i);
          int elemSegmentIdx = segmObject.getSegmentIndex();
          int elemIdx = segmObject.getElementIndex();
          int subElemIdx = segmObject.getSubElementIndex();

          if (segmObject.getSegmentType() == JGeometrySegment.LINE_TYPE)
          {
            dim = parts[elemIdx].getDimensions();
            ordixesArray = parts[elemIdx].getOrdinatesArray();
            int subElemFirst = 0;

            if (subElemIdx > 0)
            {
              int[] elemInfo = parts[elemIdx].getElemInfo();
              int header = (elemInfo[1] == 4 || elemInfo[1] == 1005 || elemInfo[1] == 2005) ? 3 : 0;
              subElemFirst = elemInfo[subElemIdx * 3 + header] - 1;
            }

            Point2D.Double firstSegPoint = new Point2D.Double(ordixesArray[(elemSegmentIdx * dim) + subElemFirst],
                                                   ordixesArray[(elemSegmentIdx * dim) + 1 + subElemFirst]);

            // skip a start point already reported as the end point of the previous segment
            startKey = "" + elemIdx + ":" + (elemSegmentIdx-1) + ":" + subElemIdx + ":" + "1";

            // A start point is skipped if the previous segment already reported it as its end. For
            // example, if segment 3's end was added, the key for segment 3 end 1 exists, so
            // segment 4's start is not added again. Following Rectangle2D's rule, points on the
            // max x or max y edge do not count as inside.
            if (bbox.contains(firstSegPoint) && processed.get(startKey) == null)
            {
              pointResult = firstSegPoint;
              indexResult = 0;
              segmResult = segmObject;
              segmentsArray.add(new JGeometrySegmentPoint(pointResult, segmResult, indexResult, label));
              endKey = "" + elemIdx + ":" + (elemSegmentIdx) + ":" + subElemIdx + ":" + "0";
              processed.put(endKey,"*");

            }

            Point2D.Double lastSegPoint = new Point2D.Double(ordixesArray[(elemSegmentIdx + 1) * dim + subElemFirst],
                                                  ordixesArray[(elemSegmentIdx + 1) * dim + 1 + subElemFirst]);

            // The end point is checked against the next segment's start key, covering the case
            // where the next segment was handled first.
            endKey = "" + elemIdx + ":" + (elemSegmentIdx + 1) + ":" + subElemIdx + ":" + "0";

            if (bbox.contains(lastSegPoint) && processed.get(endKey) == null)
            {
              pointResult = lastSegPoint;
              indexResult = 1;
              segmResult = segmObject;
              segmentsArray.add(new JGeometrySegmentPoint(pointResult, segmResult, indexResult, label));
              processed.put("" + elemIdx + ":" + (elemSegmentIdx) + ":" + subElemIdx + ":" + "1","*");
            }

          }
        }
      }
    }
    catch (Exception exc)
    {
      pointResult = null;
      System.out.println("Exception in getSegmentPointsWithinBox: " + exc.getMessage());
      segmentsArray.clear();
    }

    // An empty result and a failure both return null rather than an empty array.
    if (segmentsArray.size() == 0)
    {
      return null;
    }

    return (JGeometrySegmentPoint[])segmentsArray.toArray(new JGeometrySegmentPoint[segmentsArray.size()]);
  }


}
