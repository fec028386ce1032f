package oracle.spatial.network.nfe.vis.maps.util;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * <h1>Transforms Utilities Class</h1>
 *
 * The <code>TransformUtils</code> class contains some utility methods related to transformations performed onto
 * the map view.
 */
public class TransformUtils
{

  /**
   * This method inputs a pixel tolerance and a position, and returns the real-world value on this location
   */
  public static double getWCTolerance ( Point2D pt, int tolPixels, AffineTransform at )
  {
    // at maps world to screen coordinates. The pixel offset is applied on both axes, so the result
    // is a diagonal: at 2 pixels per unit with a 3 pixel tolerance it is about 2.12 (1.5 per
    // axis).
    try
    {
      // transform the point to screen coordinates
      Point2D pt1 = new Point2D.Double ();
      at.transform ( pt, pt1 );

      // offset the screen point by the tolerance and transform it back
      Point2D pt2 = new Point2D.Double ();
      at.inverseTransform ( new Point2D.Double ( pt1.getX () - tolPixels, pt1.getY () - tolPixels ), pt2 );

      // compute the distance
      double dx = pt.getX () - pt2.getX ();
      double dy = pt2.getY () - pt.getY (); // NOTE: NOT SCREEN Y, NOT pt1.getY() - tolPixels
      return Math.sqrt ( dx * dx + dy * dy );
    }
    catch ( Exception ex )
    {
    }
    // Reached when the transform cannot be inverted or any other exception occurs, so callers get
    // 0 instead of an exception.
    return 0.0;
  }


  /**
   * Returns the screen length of a world length mag. Setting wc to mag/√2 makes (wc, wc) mag long,
   * and subtracting the transformed origin cancels translation. For example, mag 10 at scale 2
   * gives 20.
   */
  public static double transformMagnitude( double mag, AffineTransform at )
  {
    // transform the origin
    Point2D.Double ptOrigin = new Point2D.Double ( 0, 0 );
    at.transform ( ptOrigin, ptOrigin );
    
    // transform the point
    double wc = Math.sqrt( ( mag * mag ) / 2 );
    Point2D ptWC = new Point2D.Double ( wc, wc );
    at.transform ( ptWC, ptWC );
    
    return ptWC.distance ( ptOrigin );
  }
  
  /**
   * Area is composed of rectangles in the map view. This method inputs an Area and return the area's rectangles
   */
  public static List<Rectangle2D> areaToRectangles( Area ar )
  {
    // we have to keep the coordinate sets in order to traverse the rectangles in the right order 
    TreeSet<Double> xSet = new TreeSet<Double> ();
    TreeSet<Double> ySet = new TreeSet<Double> ();

    // get the area path iterator
    if ( ar != null && !ar.isEmpty( ) )
    {
      // Segment end points supply the x and y grid lines. SEG_CLOSE writes no point, so the
      // previous one is added again and the set drops the duplicate.
      PathIterator pathIt = ar.getPathIterator ( null );

      // iterate the ordinates and populate the coordinate sets (this is why we used TreeSets)
      double[] ords = new double[ 6 ];
      while ( !pathIt.isDone () )
      {
        pathIt.currentSegment ( ords );
        xSet.add ( ords[ 0 ] );
        ySet.add ( ords[ 1 ] );
        pathIt.next ();
      }      
    }
    
    // allocate the buffers
    int xSize = xSet.size ();
    int ySize = ySet.size ();
    ArrayList<Rectangle2D> rects = new ArrayList<Rectangle2D> ( (xSize-1) * (ySize-1) );

    // Keeps each grid cell whose center lies inside the area; an L-shape, for example, gives a 2
    // by 2 grid with three cells kept. A null or empty area returns an empty list.
    if ( xSize >= 2 && ySize >= 2 )
    {
      // we should have set 0,1,2...n-1 representing a grid of rectangles
      // We transform the sets to an array, so we could look up based on indexes
      Double[] x = xSet.toArray ( new Double[ xSize ] );
      Double[] y = ySet.toArray ( new Double[ ySize ] );

      // build Rectangles array 
      Rectangle2D[][] rectsArr = new Rectangle2D[ xSize - 1 ][ ySize - 1 ];
      for ( int i = 0; i < xSize - 1; i++ )
      {
        for ( int j = 0; j < ySize - 1; j++ )
        {
          Rectangle2D rect = new Rectangle2D.Double ( x[ i ], 
                                                      y[ j ], 
                                                      x[ i + 1 ] - x[ i ], 
                                                      y[ j + 1 ] - y[ j ] );
          
          // test one point and, if valid, keep the rectangle and add it
          if ( ar.contains ( rect.getCenterX (), rect .getCenterY () ) )
          {
            rectsArr [ i ][ j ] = rect;
            rects.add ( rect );
          }
        }
      }          
    }
    
    return rects;
  }
}
