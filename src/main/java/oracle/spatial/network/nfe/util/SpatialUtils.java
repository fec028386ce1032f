/*
 * Geometry helpers for 2D line strings held as flat x,y ordinate arrays: distances, locating
 * points along or near a line, cutting sub-lines, measuring partial lengths, and shifting and
 * joining lines. Segment k runs from ordinates 2k,2k+1 to 2k+2,2k+3. A JGeometrySegmentPoint pairs
 * a point with its segment and a location code (0 segment start, 1 segment end, 2 inside).
 * getSegmentPoint builds such points from a fraction of the total length. getNearestVertex and
 * getLineSegmentPoint build them from nearness to a position within a tolerance. getSubLine,
 * getSubLineLength and getPositionPercentage consume them. Lines created here are new line strings
 * that carry the source geometry's SRID.
 */
package oracle.spatial.network.nfe.util;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import oracle.sdovis.edit.util.GeometryUtil;
import oracle.sdovis.edit.util.JGeometrySegment;
import oracle.sdovis.edit.util.JGeometrySegmentPoint;
import oracle.spatial.geometry.JGeometry;

public class SpatialUtils
{
  /**
   * Converts a tolerance in the transform's target units into source units. It inverse-transforms
   * (0,0) and (t,t) and returns the length of the difference vector, so it measures the diagonal,
   * not one axis. For a uniform scale of 2, t = 4 maps back to (2,2), giving sqrt(8) ≈ 2.83.
   * Throws NoninvertibleTransformException when the transform has no inverse.
   */
  public static double getDataSRSTolerance(AffineTransform affineTransform,
                                           double tolerance) throws NoninvertibleTransformException 
  {
    Point2D.Double p0 = new Point2D.Double(0, 0);
    Point2D.Double pT = new Point2D.Double(tolerance, tolerance);
    Point2D pDT = new Point2D.Double();
    Point2D p0T = new Point2D.Double();
    affineTransform.inverseTransform(pT, pDT);
    affineTransform.inverseTransform(p0, p0T);
    double tdtX = pDT.getX() - p0T.getX();
    double tdtY = p0T.getY() - pDT.getY();
    return Math.sqrt(tdtX * tdtX + tdtY * tdtY);
  }

  public static double getDistance(Point2D p1, Point2D p2)
  {
    return getDistance(p1.getX(), p1.getY(), p2.getX(), p2.getY());
  }

  public static double getDistance(double x1, double y1, double x2, double y2)
  {
    double dX = x1 - x2;
    double dY = y1 - y2;
    return Math.sqrt((dX * dX) + (dY * dY));
  }

  /**
   * Returns the smallest distance from the point to any segment of the line.
   * 
   * @param point
   * @param geometry
   * @return
   */
  public static double distToLine(Point2D point, JGeometry geometry) {
    
    // Checks each consecutive vertex pair; element 0 of GeometryUtil.distToLine's result is the
    // distance. The bound length - 3 keeps i + 3 inside the array. With fewer than two vertices
    // the loop never runs and Double.MAX_VALUE is returned.
    double[] ordinatesArray = geometry.getOrdinatesArray();
    
    double distance = Double.MAX_VALUE;
    for (int i = 0; i < ordinatesArray.length - 3; i += 2)
    {
      double[] distanceValues = GeometryUtil.
        distToLine(point.getX(), point.getY(), ordinatesArray[i], 
                   ordinatesArray[i + 1], ordinatesArray[i + 2], 
                   ordinatesArray[i + 3]);
      if ( distanceValues[0] < distance )
        distance = distanceValues[0];
    }
    return distance;
  }

  /**
   * True only when both arrays hold exactly two values and both coordinates compare equal with ==.
   * Any other length gives false, and a NaN coordinate never matches.
   */
  public static boolean isSamePoint(double[] array1, double[] array2)
  {
    boolean isSamePoint = false;
    if (array1.length == 2 && array2.length == 2)
      isSamePoint = ((array1[0] == array2[0]) && (array1[1] == array2[1]));
    
    return isSamePoint;
  }
  
  /**
   * pointInitialPosition is an ordinate index, not a vertex number: vertex k is moved by passing
   * 2k. The ordinates are copied first so that the source geometry keeps its coordinates.
   */
  public static JGeometry moveLinePoint( JGeometry geometry, int pointInitialPosition, Point2D newCoord)
  {    
    double[] ordinatesArray = geometry.getOrdinatesArray();
            
    double[] newOrdinatesArray = new double[ordinatesArray.length];
    System.arraycopy( ordinatesArray, 0, newOrdinatesArray, 0, ordinatesArray.length );
    newOrdinatesArray[pointInitialPosition] = newCoord.getX();
    newOrdinatesArray[pointInitialPosition + 1] = newCoord.getY();
    
    return JGeometry.createLinearLineString( newOrdinatesArray, 
                                             2, geometry.getSRID());
  }
  
  /**
   * Sums the Euclidean length of every segment. For example, (0,0),(3,4),(3,10) gives 5 + 6 = 11.
   * Fewer than two vertices gives 0.
   */
  public static double getLineLength( double ordinatesArray[] )
  {
    double length  = 0;
    for( int i = 0; i < ordinatesArray.length - 2; i+= 2 )
      length  += getDistance( ordinatesArray[i], 
                              ordinatesArray[i+1], 
                              ordinatesArray[i + 2], 
                              ordinatesArray[i + 3] );
    return length;
  }

  public static Point2D getPointOnLine( double ordinatesArray[], double positionPercentage )
  {
    // Stays null only when getSegmentPoint finds no segment; invalid input makes getSegmentPoint
    // throw instead.
    Point2D pointOnLine = null;
    JGeometrySegmentPoint segmentPoint = getSegmentPoint(ordinatesArray, positionPercentage );
    if( segmentPoint != null )
    	pointOnLine = segmentPoint.getPoint();

    return pointOnLine;
  }
  
  public static JGeometrySegmentPoint getSegmentPoint( double ordinatesArray[], double positionPercentage )
  {
    if( ordinatesArray == null )
       throw new IllegalArgumentException( "null line ordinates" );

    // Requires at least two vertices and an even ordinate count.
    if( ordinatesArray.length < 4 || ordinatesArray.length %2 > 0 )
      throw new IllegalArgumentException( "invalid line ordinates" );
      
    if( positionPercentage < 0 || positionPercentage > 1 )
        throw new IllegalArgumentException("position percentage must be between 0 and 1");

    JGeometrySegmentPoint segmentPoint = null;
    double length    = getLineLength(ordinatesArray);
    // Target distance from the first vertex. For (0,0),(3,4),(3,10) at 0.5, the total is 11 and
    // the target is 5.5. Segment 0 (length 5) falls short, so vLength becomes 5. Segment 1 (length
    // 6) contains the target at 0.5 along it, giving point (3,4.5) in segment 1.
    double newLength = length * positionPercentage;
    double vLength   = 0;
      
    for (int i = 0; segmentPoint == null && i < ordinatesArray.length - 2; i += 2) 
    {
      double segmentLength = getDistance( ordinatesArray[i], 
                                          ordinatesArray[i + 1], 
                                          ordinatesArray[i + 2], 
                                          ordinatesArray[i + 3] );

      // Using <= means a target landing exactly on an inner vertex is placed at the end of the
      // earlier segment. A fraction of 0 lands at the start of segment 0.
      if ( newLength <= vLength + segmentLength ) 
      {
        double linkUnitProportionX = 
          (  ordinatesArray[i + 2] - ordinatesArray[i] )/ segmentLength;
        double linkUnitProportionY = 
          (  ordinatesArray[i + 3] - ordinatesArray[i + 1] )/ segmentLength;
        double pointDistance       = newLength - vLength;
        // Multiplies the absolute unit-direction components by the remaining distance, then
        // restores each sign through xWeight and yWeight from the endpoint order. The result
        // equals start + direction × distance.
        double pointProportionX    = Math.abs( linkUnitProportionX * pointDistance );
        double pointProportionY    = Math.abs( linkUnitProportionY * pointDistance );
        double xWeight = ordinatesArray[i] > ordinatesArray[ i + 2] ? -1 : 1;
        double yWeight = ordinatesArray[i + 1] > ordinatesArray[ i + 3] ? -1 : 1;

        double xPoint = ordinatesArray[i] + (xWeight * pointProportionX );
        double yPoint = ordinatesArray[i + 1] + (yWeight * pointProportionY );
          
        // i / 2 turns the ordinate index of the segment start into the segment index.
        segmentPoint = createSegmentPoint( xPoint, yPoint, ordinatesArray, i/2 );
      }
      else
        vLength += segmentLength;
    }
    
      return segmentPoint;
  }

  public static JGeometrySegmentPoint createSegmentPoint( double xPoint, double yPoint, 
                                                                   double ordinatesArray[], int segIndex )
  {
	  JGeometrySegmentPoint segmentPoint = new JGeometrySegmentPoint();
    segmentPoint.setPoint( new Point2D.Double( xPoint, yPoint ) );

    // Vertices are tested with exact equality, so an interpolated point that rounds near a vertex
    // without matching it gets location 2.
    int pointIndex = (segIndex * 2) ;
    double xInit = ordinatesArray[pointIndex];
    double yInit = ordinatesArray[pointIndex + 1];
    double xFinal = ordinatesArray[pointIndex + 2];
    double yFinal = ordinatesArray[pointIndex + 3];

    // point location: 0 = segment start, 1 = segment end, 2 = inside the segment
    if( xPoint == xInit && yPoint == yInit )
      segmentPoint.setPointLocation( 0 );
    else if( xPoint == xFinal && yPoint == yFinal )
          segmentPoint.setPointLocation( 1 );
    	  else
    		segmentPoint.setPointLocation( 2 );

    JGeometrySegment segment = new JGeometrySegment();
    segment.setElementIndex( 0 );
    segment.setSegmentIndex( segIndex );
    segment.setSegmentType( JGeometrySegment.LINE_TYPE );
    segmentPoint.setSegment(segment);

    return segmentPoint;
  }

  /**
   * Returns selection segment point.
   * 
   * @param geometry
   * @param position
   * @param tolerance
   * @return
   */
  private static JGeometrySegmentPoint getNearestVertex( JGeometry geometry, Point2D position, double tolerance )
  {
    // A point geometry yields its own point with a POINT_TYPE segment, without any tolerance test.
    // A curve is matched against its segments. Any other geometry type gives null.
    JGeometrySegmentPoint segmentPoint = null;

    if (geometry.getType() == JGeometry.GTYPE_POINT )
    {
      JGeometrySegment segment = new JGeometrySegment();
      segment.setElementIndex(0);
      segment.setSegmentIndex(0);
      segment.setSubElementIndex( 0 );
      segment.setSegmentType( JGeometrySegment.POINT_TYPE );
      segmentPoint = new JGeometrySegmentPoint();
      segmentPoint.setSegment( segment );
      segmentPoint.setPoint( geometry.getJavaPoint() );
    }
    else if (geometry.getType() == JGeometry.GTYPE_CURVE )
      segmentPoint = getLineSegmentPoint(geometry, position, tolerance );

    return segmentPoint;
  }

  /**
   * Returns the JGeometrySegmentPoint for the position point based on the line JGeometry.
   * 
   * @param jGeometry
   * @param position
   * @param tolerance
   * @return
   */
  public static JGeometrySegmentPoint getLineSegmentPoint(
    JGeometry jGeometry, Point2D position, double tolerance)
  {
    return getLineSegmentPoint(jGeometry.getOrdinatesArray(), position, tolerance);
  } 
  
  /**
   * Returns the JGeometrySegmentPoint for the position point based on the line ordinates array .
   * 
   * @param arcOrdinates
   * @param position
   * @param tolerance
   * @return
   */
  public static JGeometrySegmentPoint getLineSegmentPoint(
    double[] arcOrdinates, Point2D position, double tolerance)
  {
    JGeometrySegmentPoint segmentPoint = null;
    JGeometrySegment nearestSegment =
      getLineNearestSegment(arcOrdinates, position, tolerance);
    if (nearestSegment != null)
    {
      // Ordinate index of the nearest segment's start vertex.
      int segmentIndex = nearestSegment.getSegmentIndex() * 2;
      Point2D.Double p1 =
        new Point2D.Double(arcOrdinates[segmentIndex],
                           arcOrdinates[segmentIndex + 1]);
      Point2D.Double p2 =
        new Point2D.Double(arcOrdinates[segmentIndex + 2],
                           arcOrdinates[segmentIndex + 3]);
      double[] distResults = GeometryUtil.distToLine(position, p1, p2);
      double dist = distResults[0];
      int pointPosition = (int) distResults[1];

      int vertexIndex = 0;
      Point2D vertexPosition = null;
      // Rechecks the distance to the chosen segment. Outside tolerance, null is returned.
      if (dist <= tolerance)
      {
        // Snaps to a vertex when distToLine reports the nearest place as an endpoint, or when the
        // position lies within tolerance of that vertex. If both vertices are close, the start
        // vertex wins. Otherwise it uses the intersection point from
        // GeometryUtil.getIntersectionPoint with location 2.
        if ((pointPosition == 0) || getDistance(position, p1) <= tolerance)
        {
          vertexPosition = p1;

          pointPosition = 0;
        }
        else if ( pointPosition == 1 ||
                  getDistance(position, p2) <= tolerance)
        {
          vertexPosition = p2;

          pointPosition = 1;
        }
        else
        {
          vertexPosition =
              GeometryUtil.getIntersectionPoint(
                  position,
                  p1,
                  p2);

          pointPosition = 2;
        }
        
        segmentPoint = new JGeometrySegmentPoint();
        segmentPoint.setPoint(vertexPosition);
        segmentPoint.setSegment(nearestSegment);
        segmentPoint.setPointLocation(pointPosition);
      }
    }
    
    return segmentPoint;
  }

  public static JGeometrySegmentPoint getLineSegmentPoint(
      JGeometry jGeometry, Point2D position)
    {
    Point2D vertexPosition = null;
    int vertexIndex = 0;
    // Unlike the tolerance variant, this one always picks the nearest segment however far away it
    // is. Ties keep the first segment, because the test uses a strict <. The segment it reports is
    // typed ARC_TYPE.
    double[] ordinatesArray = jGeometry.getOrdinatesArray();
    double distance = Double.MAX_VALUE;
    int segInitialPointIndex = 0;
    // point location: 0 = segment start, 1 = segment end, 2 = inside the segment
    int point = 0;
    
    for ( int i = 0; i < ordinatesArray.length - 3; i += 2)
    {
      double[] distanceValues = GeometryUtil.distToLine(position.getX(), position.getY(), 
                                                        ordinatesArray[ i ], ordinatesArray[ i + 1 ], 
                                                        ordinatesArray[ i + 2], ordinatesArray[ i + 3 ]);
      if ( distanceValues[0] < distance )
      {
        distance = distanceValues[0];
        segInitialPointIndex = i / 2;
        
        // Copies distToLine's location code for the segment that is currently nearest.
        switch( (int)distanceValues[ 1 ])
        {
          case 0:
          {
            point = 0;
            break;
          }
          case 1:
          {
            point = 1;
            break;
          }
          case 2:
          {
            point = 2;
            break;
          }
        }         
      }        
    }

    // Ordinate index of the chosen segment's start vertex; it is used to snap to either end, or to
    // project onto the segment.
    int j = segInitialPointIndex * 2;
    switch ( point )
    {
      case 0:
      {
        vertexPosition = new Point2D.Double( ordinatesArray[ j ], ordinatesArray[ j + 1 ]);
        break;
      }
      case 1:
      {
        vertexPosition = new Point2D.Double( ordinatesArray[ j + 2 ], ordinatesArray[ j + 3 ]);
        break;
      }
      case 2:
      {
        vertexPosition = GeometryUtil.
          getIntersectionPoint( position, new Point2D.Double( ordinatesArray[ j ], ordinatesArray[ j + 1 ]), 
                                new Point2D.Double( ordinatesArray[ j + 2], ordinatesArray[ j + 3 ]));
        break;        
      }        
    }
    
    JGeometrySegment shape = new JGeometrySegment();
    shape.setSegmentType(JGeometrySegment.ARC_TYPE);
    shape.setSegmentIndex(segInitialPointIndex);

    JGeometrySegmentPoint vertex = new JGeometrySegmentPoint();
    vertex.setPoint( vertexPosition );
    vertex.setPointLocation( point );
    vertex.setSegment(shape);
    
    return vertex;
  }

  /**
   * Returns the segment which is nearest to the position point based on 
   * the line JGeometry with the limit of the tolerance. 
   * 
   * @param jGeometry
   * @param position
   * @param tolerance
   * @return
   */
  public static JGeometrySegment getLineNearestSegment(
    JGeometry jGeometry, Point2D position, double tolerance)
  {
    return 
      getLineNearestSegment(jGeometry.getOrdinatesArray(), position, tolerance);
  }

  /**
   * Returns the segment which is nearest to the position point based on 
   * the line ordinates array with the limit of the tolerance. 
   * 
   * @param arcOrdinates
   * @param position
   * @param tolerance
   * @return
   */
  public static JGeometrySegment getLineNearestSegment(
    double[] arcOrdinates, Point2D position, double tolerance)
  {
    JGeometrySegment nearestSegment = null;
    double nearestDistance = Double.MAX_VALUE;
    int segIndex = -1;
    // A segment is kept only when it is strictly closer than tolerance and than the best so far,
    // so ties keep the earlier segment. With tolerance 1 and distances 0.5, 0.2, 0.2, segment 1 is
    // chosen. If nothing is within tolerance the result is null.
    for (int i = 0; i < arcOrdinates.length - 2; i += 2)
    {
      double dist =
        GeometryUtil.distToLine(position.getX(), position.getY(), arcOrdinates[i ],
                                arcOrdinates[i + 1], arcOrdinates[i + 2],
                                arcOrdinates[i + 3])[0];
      
      if (dist < tolerance && dist < nearestDistance)
      {
        nearestDistance = dist;
        segIndex = i / 2;
      }
    }
    
    if (segIndex >= 0)
    {
      nearestSegment = new JGeometrySegment();
      nearestSegment.setElementIndex(0);
      nearestSegment.setSegmentIndex(segIndex);
      nearestSegment.setSegmentType(JGeometrySegment.LINE_TYPE);
    }
    
    return nearestSegment;
  }

  public static JGeometry getSubLine(JGeometry geometry, Point2D startPoint, 
                                     Point2D endPoint, double tolerance)
  {
    // A zero tolerance would fail the strict < test in getLineNearestSegment even for a position
    // lying exactly on the line, so a small positive value is used instead.
    if( tolerance == 0 )
      tolerance = 1E-5;

    JGeometrySegmentPoint startSegPoint = 
        getNearestVertex(geometry, startPoint, tolerance );

      JGeometrySegmentPoint endSegPoint = 
        getNearestVertex(geometry, endPoint, tolerance );

    return getSubLine(geometry, startSegPoint, endSegPoint );
  }

  public static JGeometry getSubLine(JGeometry geometry, 
                                     double startPosPercentage, double endPosPercentage)
  {
    // Each fraction must lie in [0,1], or getSegmentPoint throws IllegalArgumentException.
    JGeometrySegmentPoint startSegmentPoint = getSegmentPoint(geometry.getOrdinatesArray(), startPosPercentage);
    JGeometrySegmentPoint endSegmentPoint   = getSegmentPoint(geometry.getOrdinatesArray(), endPosPercentage);

    return getSubLine(geometry, startSegmentPoint, endSegmentPoint );
  }
  
  public static JGeometry getSubLine(JGeometry geometry, 
                                     JGeometrySegmentPoint startSegPoint, JGeometrySegmentPoint endSegPoint)
  {
    JGeometry subLine = null;

    double [] ordinatesArray = geometry.getOrdinatesArray();

    // When the start point lies in a later segment than the end point, the two are swapped so that
    // the copy runs forward. The result is reversed afterwards, so it still goes from the given
    // start to the given end. Only segment indexes are compared, so two points in the same segment
    // keep their given order.
    boolean flip = startSegPoint != null && endSegPoint != null &&
                   startSegPoint.getSegment().getSegmentIndex() > endSegPoint.getSegment().getSegmentIndex();
    if (flip) 
    {
       JGeometrySegmentPoint tempSegPoint = startSegPoint;
       startSegPoint = endSegPoint;
       endSegPoint = tempSegPoint;
    }
    
    if( startSegPoint != null && endSegPoint != null )
    {
      int startIndex = startSegPoint.getSegment().getSegmentIndex();
      int endIndex   = endSegPoint.getSegment().getSegmentIndex();
      // startIndexArray is the ordinate index of the first inner vertex to copy, which is the end
      // of the start segment. endIndexArray is the index of the last one, the start of the end
      // segment.
      int startIndexArray = (startSegPoint.getSegment().getSegmentIndex() * 2) + 2;
      int endIndexArray   = endSegPoint.getSegment().getSegmentIndex() * 2;

      // These adjusted indexes only decide whether the result is a bare two-point line. For
      // example, a start at the end of segment 1 with an end inside segment 2 gives 2 == 2. That
      // yields just [start, end], without repeating vertex 2.
      if( startSegPoint.getPointLocation() == 1 )
          startIndex++;
      if( endSegPoint.getPointLocation() == 0 )
          endIndex--;
        
        double[] newOrdinatesArray;

      if( startIndex == endIndex )
          newOrdinatesArray = new double[4];
      else
      {
          // Makes room for the inner vertices plus the two cut points. For a start inside segment
          // 1 and an end inside segment 3, startIndexArray is 4 and endIndexArray is 6. That gives
          // 8 values: the start point, vertices 2 and 3, and the end point.
          newOrdinatesArray = new double[((endIndexArray - startIndexArray ) + 6)];
          System.arraycopy( ordinatesArray, startIndexArray, newOrdinatesArray, 2, newOrdinatesArray.length - 4);
      }

      // The first and last pairs are overwritten with the exact cut points, which may lie inside a
      // segment rather than on a vertex.
      Point2D startPoint= startSegPoint.getPoint();
      newOrdinatesArray[ 0 ] = startPoint.getX();
      newOrdinatesArray[ 1 ] = startPoint.getY();

      Point2D endPoint= endSegPoint.getPoint();
      newOrdinatesArray[ newOrdinatesArray.length - 2 ] = endPoint.getX();
      newOrdinatesArray[ newOrdinatesArray.length - 1 ] = endPoint.getY();

      if( flip )
      {    
         // Reverses the vertex order two ordinates at a time, keeping each x,y pair together.
         for (int i = 0, j = newOrdinatesArray.length - 2; i < j; i += 2, j -= 2) {
             double tempX = newOrdinatesArray[i];
             double tempY = newOrdinatesArray[i+1];
             newOrdinatesArray[i] = newOrdinatesArray[j];
             newOrdinatesArray[i+1] = newOrdinatesArray[j+1];
             newOrdinatesArray[j] = tempX;
             newOrdinatesArray[j+1] = tempY;
         }
      }
        
      // Reached only when both segment points exist; otherwise the method returns null.
      subLine = JGeometry.createLinearLineString( newOrdinatesArray, 
                                                  JGeometry.GTYPE_CURVE, 
                                                  geometry.getSRID());
    }

    return subLine;
  }
  

  public static double getPositionPercentage( JGeometry geometry, Point2D position, double tolerance )
  {
    double positionPercentage = Double.NaN;
    // Gives NaN when no segment point is found near the position.
    JGeometrySegmentPoint segPoint = getNearestVertex(geometry, position, tolerance);
    if (segPoint != null)
    {
      positionPercentage = 
        SpatialUtils.getPositionPercentage(geometry, segPoint);
    }
    
    return positionPercentage;
  }

  public static double getPositionPercentage( JGeometry geometry, JGeometrySegmentPoint segPoint )
  {
    double length = getLineLength( geometry.getOrdinatesArray() );
    double positionPercentage = Double.NaN;
    
      // A line of zero total length gives NaN rather than dividing by zero.
      if( length > 0 )
      positionPercentage = SpatialUtils.getSubLineLength(geometry, segPoint, length) / length;
    
    return positionPercentage;
  }

  public static double getSubLineLength(JGeometry geometry, Point2D position, double tolerance)
  {
    double length = Double.NaN;
    JGeometrySegmentPoint segPoint =
      getNearestVertex(geometry, position, tolerance);
    if (segPoint != null)
    {
      length = getSubLineLength(geometry, segPoint);
    }    
    
    return length;
  }

  public static double getSubLineLength(JGeometry geometry, JGeometrySegmentPoint segPoint)
  {
    double totalLength = getLineLength( geometry.getOrdinatesArray() );
    return getSubLineLength(geometry, segPoint, totalLength);
  }
  
  private static double getSubLineLength(JGeometry geometry, JGeometrySegmentPoint segPoint, double totalLength)
  {
    double[] ordinatesArray = geometry.getOrdinatesArray();
    double length = Double.NaN;
    
    if( totalLength > 0 )
    {
      // Keeps the vertices up to and including the start of the point's segment, then appends the
      // point itself. For (0,0),(3,4),(3,10) and point (3,4.5) in segment 1, the array is
      // (0,0),(3,4),(3,4.5). That measures 5.5, or 0.5 of 11, which inverts getSegmentPoint.
      int sizeSubArray = (segPoint.getSegment().getSegmentIndex() * 2) + 4;
      double [] ordinatesSubArray = new double[ sizeSubArray ];
      System.arraycopy( ordinatesArray, 0, ordinatesSubArray, 0, ( sizeSubArray - 2));
      ordinatesSubArray[ sizeSubArray - 2] = segPoint.getPoint().getX();
      ordinatesSubArray[ sizeSubArray - 1] = segPoint.getPoint().getY();
      length = SpatialUtils.getLineLength( ordinatesSubArray );
    }

    return length;
  }
  
  /**
   * Returns a clone of a JGeometry translated by deltaX and deltaY
   * @param dx
   * @param dy
   * @return
   */
  public static JGeometry translate(JGeometry geometry, double dx, double dy)
  {
    double[] ordinatesArray = geometry.getOrdinatesArray();
    double[] newOrdinatesArray = new double[ordinatesArray.length];
    
    // Shifts every vertex by the same offset. The result is always built as a line string,
    // whatever the source geometry's type.
    for (int i = 0; i < ordinatesArray.length; i += 2)
    {
      newOrdinatesArray[i] = ordinatesArray[i] + dx;
      newOrdinatesArray[i + 1] = ordinatesArray[i + 1] + dy;
    }
    
    return 
      JGeometry.createLinearLineString(newOrdinatesArray, 2, geometry.getSRID());
  }

  public static Rectangle2D getMBR(JGeometry geometry, double offset)
  {
    double[] mbr = geometry.getMBR();
    mbr[0] -= offset;
    mbr[1] -= offset;
    mbr[2] += offset;
    mbr[3] += offset;
    return new Rectangle2D.Double(mbr[0] - offset, mbr[1] - offset,
                                  mbr[2] - mbr[0] + (offset * 2),
                                  mbr[3] - mbr[1] + (offset * 2));
  }
  
  /**
   * Join two lines objects with one coordinate in common.
   * This method assumes that firstLineGeometry and secondLineGeometry will
   * share only one coordinate.
   * 
   * @param firstLineGeometry
   * @param secondLineGeometry
   * @return
   */
  
  public static JGeometry joinAdjacentLines( JGeometry firstLineGeometry, JGeometry secondLineGeometry )
  {
    double[] firstOrdinatesArray = firstLineGeometry.getOrdinatesArray();
    double[] secondOrdinatesArray = secondLineGeometry.getOrdinatesArray();
    
    // Drops the second line's first vertex, taking it to be the first line's last vertex; this is
    // not checked. The shared vertex must be the first line's end and the second line's start,
    // since neither line is reversed. For example, (0,0),(1,1) joined with (1,1),(2,0) gives
    // (0,0),(1,1),(2,0).
    double[] ordinatesArray = new double[firstOrdinatesArray.length + secondOrdinatesArray.length - 2];
    System.arraycopy( firstOrdinatesArray, 0, ordinatesArray, 0, firstOrdinatesArray.length );
    System.arraycopy( secondOrdinatesArray, 2, ordinatesArray, firstOrdinatesArray.length, secondOrdinatesArray.length - 2 );
    
    return JGeometry.createLinearLineString( ordinatesArray, JGeometry.GTYPE_CURVE, firstLineGeometry.getSRID());
    
  }  
  
  
}
