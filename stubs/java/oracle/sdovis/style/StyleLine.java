/* Stand-in for the maker's drawing library (see README, "Stand-ins"): a line style with an optional
   direction marker. */
package oracle.sdovis.style;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import oracle.mapviewer.share.style.LineStyleModel;
import oracle.mapviewer.share.style.StyleModel;
import oracle.spatial.geometry.JGeometry;

/**
 * Draws lines in the colour and width of its model. With a marker style attached, every line part
 * also gets that marker at the model's marker position (a fraction of the part's length), at the
 * model's marker size, turned to the direction of the line there.
 */
public class StyleLine extends Style
{
  private StyleMarker markerStyle;

  /** Builds the style of a line style model (a LineStyleModel). */
  public StyleLine( StyleModel model )
  {
    super( (LineStyleModel) model );
  }

  /** Builds the line style of a line style definition. */
  public StyleLine( String xml ) throws StyleException
  {
    super( parse( xml ) );
    if( !( model instanceof LineStyleModel ) )
      throw new StyleException( "Not a line style: " + model.getTypeName(), null );
  }

  /** Attaches the marker drawn along the line; null removes it. */
  public void setMarkerStyle( StyleMarker markerStyle )
  {
    this.markerStyle = markerStyle;
  }

  @Override
  public void apply( Object label, Graphics2D g, Shape shape, int geomType, Object secondary, Object area,
                     Object color, Object textStyle, Object listener ) throws StyleNotApplicableException
  {
    if( geomType == JGeometry.GTYPE_POINT || geomType == JGeometry.GTYPE_MULTIPOINT )
      throw new StyleNotApplicableException( "A line style does not draw points" );
    LineStyleModel m = (LineStyleModel) model;
    Color savedColor = g.getColor();
    Stroke savedStroke = g.getStroke();
    if( m.getFillColor() != null )
      g.setColor( m.getFillColor() );
    g.setStroke( new BasicStroke( m.getLineWidth(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND ) );
    g.draw( shape );
    g.setColor( savedColor );
    g.setStroke( savedStroke );
    StyleMarker marker = markerStyle;
    if( marker == null )
      return;
    double w = m.getMarkerWidth() > 0 ? m.getMarkerWidth() : marker.getDesiredWidth();
    double h = m.getMarkerHeight() > 0 ? m.getMarkerHeight() : marker.getDesiredHeight();
    for( double[] part : parts( shape ) )
    {
      double[] at = pointAlong( part, m.getMarkerPosition() );
      if( at == null )
        continue;
      double saved = marker.getOrientation();
      marker.setOrientation( Math.atan2( -at[ 3 ], at[ 2 ] ) );
      try
      {
        marker.apply( null, g, new Rectangle2D.Double( at[ 0 ] - w / 2, at[ 1 ] - h / 2, w, h ), null );
      }
      finally
      {
        marker.setOrientation( saved );
      }
    }
  }

  /** The vertices (x, y, x, y, ...) of each part of the flattened shape. */
  private static List<double[]> parts( Shape shape )
  {
    List<double[]> parts = new ArrayList<double[]>();
    List<Double> cur = new ArrayList<Double>();
    double[] c = new double[ 6 ];
    for( PathIterator pi = shape.getPathIterator( null, 0.5 ); !pi.isDone(); pi.next() )
    {
      int t = pi.currentSegment( c );
      if( t == PathIterator.SEG_MOVETO && !cur.isEmpty() )
      {
        parts.add( toArray( cur ) );
        cur.clear();
      }
      if( t == PathIterator.SEG_CLOSE )
      {
        if( cur.size() >= 2 )
        {
          cur.add( cur.get( 0 ) );
          cur.add( cur.get( 1 ) );
        }
      }
      else
      {
        cur.add( c[ 0 ] );
        cur.add( c[ 1 ] );
      }
    }
    if( !cur.isEmpty() )
      parts.add( toArray( cur ) );
    return parts;
  }

  private static double[] toArray( List<Double> l )
  {
    double[] a = new double[ l.size() ];
    for( int i = 0; i < a.length; i++ )
      a[ i ] = l.get( i );
    return a;
  }

  /**
   * The point at the given fraction of the length of a vertex list, with the direction (dx, dy) of
   * the segment it lies on: {x, y, dx, dy}; null for a part of no length.
   */
  private static double[] pointAlong( double[] v, double fraction )
  {
    double length = 0;
    for( int i = 2; i + 1 < v.length; i += 2 )
      length += Math.hypot( v[ i ] - v[ i - 2 ], v[ i + 1 ] - v[ i - 1 ] );
    if( length == 0 )
      return null;
    double target = Math.max( 0, Math.min( 1, fraction ) ) * length;
    for( int i = 2; i + 1 < v.length; i += 2 )
    {
      double dx = v[ i ] - v[ i - 2 ], dy = v[ i + 1 ] - v[ i - 1 ];
      double seg = Math.hypot( dx, dy );
      if( seg > 0 && ( target <= seg || i + 3 >= v.length ) )
      {
        double f = Math.min( 1, target / seg );
        return new double[] { v[ i - 2 ] + f * dx, v[ i - 1 ] + f * dy, dx, dy };
      }
      target -= seg;
    }
    return null;
  }
}
