/* Stand-in for the maker's drawing library (see README, "Stand-ins"): 2-D shape helpers. */
package oracle.sdovis.util;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

/** Helpers on Java2D shapes. */
public class ShapeUtil
{
  /**
   * Splits a shape into its open parts, appended to lines, and its closed parts (those ending in
   * a close segment), appended to rings.
   */
  public static void extractLinesAndRings( Shape shape, GeneralPath lines, GeneralPath rings )
  {
    Path2D.Double part = null;
    double[] c = new double[ 6 ];
    for( PathIterator pi = shape.getPathIterator( null ); !pi.isDone(); pi.next() )
    {
      int type = pi.currentSegment( c );
      if( type == PathIterator.SEG_MOVETO )
      {
        if( part != null )
          lines.append( part, false );
        part = new Path2D.Double();
        part.moveTo( c[ 0 ], c[ 1 ] );
        continue;
      }
      if( part == null )
        continue;
      switch( type )
      {
        case PathIterator.SEG_LINETO:
          part.lineTo( c[ 0 ], c[ 1 ] );
          break;
        case PathIterator.SEG_QUADTO:
          part.quadTo( c[ 0 ], c[ 1 ], c[ 2 ], c[ 3 ] );
          break;
        case PathIterator.SEG_CUBICTO:
          part.curveTo( c[ 0 ], c[ 1 ], c[ 2 ], c[ 3 ], c[ 4 ], c[ 5 ] );
          break;
        default:
          part.closePath();
          rings.append( part, false );
          part = null;
      }
    }
    if( part != null )
      lines.append( part, false );
  }

  /**
   * Whether the outline of the shape touches the rectangle, or the rectangle lies inside one of
   * its closed parts. Unlike Shape.intersects, an open line does not enclose an area.
   */
  public static boolean intersects( Shape shape, Rectangle2D rect )
  {
    double[] c = new double[ 6 ];
    double startX = 0, startY = 0, lastX = 0, lastY = 0;
    boolean single = false;
    for( PathIterator pi = shape.getPathIterator( null, 0.25 ); !pi.isDone(); pi.next() )
    {
      int type = pi.currentSegment( c );
      if( type == PathIterator.SEG_MOVETO )
      {
        if( single && rect.contains( lastX, lastY ) )
          return true;
        startX = lastX = c[ 0 ];
        startY = lastY = c[ 1 ];
        single = true;
        continue;
      }
      double x = type == PathIterator.SEG_CLOSE ? startX : c[ 0 ];
      double y = type == PathIterator.SEG_CLOSE ? startY : c[ 1 ];
      if( rect.intersectsLine( lastX, lastY, x, y ) )
        return true;
      lastX = x;
      lastY = y;
      single = false;
    }
    if( single && rect.contains( lastX, lastY ) )
      return true;
    GeneralPath lines = new GeneralPath();
    GeneralPath rings = new GeneralPath( Path2D.WIND_EVEN_ODD );
    extractLinesAndRings( shape, lines, rings );
    return rings.contains( rect.getCenterX(), rect.getCenterY() );
  }
}
