/* Stand-in for the maker's drawing library (see README, "Stand-ins"): an annotation-text value read
   from the database. */
package oracle.sdovis.text;

import java.awt.geom.Rectangle2D;
import java.sql.SQLException;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

/** An annotation text as stored: placed by its geometry, whose bounds are the text's bounds. */
public class AnnotationText
{
  private final JGeometry location;

  private AnnotationText( JGeometry location )
  {
    this.location = location;
  }

  /** Reads an annotation text from its database value; null gives null. */
  public static AnnotationText load( STRUCT struct ) throws SQLException
  {
    return struct == null ? null : new AnnotationText( JGeometry.load( struct ) );
  }

  /** The bounds of the text, in data coordinates. */
  public Rectangle2D getMBR()
  {
    double[] mbr = location.getMBR();
    return new Rectangle2D.Double( mbr[ 0 ], mbr[ 1 ], mbr[ 2 ] - mbr[ 0 ], mbr[ 3 ] - mbr[ 1 ] );
  }
}
