/* Stand-in for the maker's drawing library (see README, "Stand-ins"): a point marker style. */
package oracle.sdovis.style;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import oracle.mapviewer.share.style.MarkerStyleModel;
import oracle.mapviewer.share.style.TruetypeFont;

/**
 * Draws the marker of its model (polygon, circle, rectangle, image or font glyph) into a device
 * rectangle, turned by its orientation (radians, counter-clockwise as seen on the screen) about
 * the rectangle's centre.
 */
public class StyleMarker extends Style
{
  private double orientation;
  private BufferedImage image;
  private byte[] imageBytes;

  public StyleMarker( MarkerStyleModel model )
  {
    super( model );
  }

  /** Builds the marker of a marker style definition. */
  public StyleMarker( String xml ) throws StyleException
  {
    super( parse( xml ) );
    if( !( model instanceof MarkerStyleModel ) )
      throw new StyleException( "Not a marker style: " + model.getTypeName(), null );
  }

  public int getDesiredWidth()
  {
    return (int) Math.round( ( (MarkerStyleModel) model ).getMarkerWidth() );
  }

  public int getDesiredHeight()
  {
    return (int) Math.round( ( (MarkerStyleModel) model ).getMarkerHeight() );
  }

  public double getOrientation()
  {
    return orientation;
  }

  public void setOrientation( double orientation )
  {
    this.orientation = orientation;
  }

  /** Takes up changes made to the model since the marker was built (image bytes, font). */
  public void refreshThis()
  {
    image = null;
    imageBytes = null;
  }

  /** Draws the marker into the rectangle. */
  public void apply( Object label, Graphics2D g, Rectangle2D rect, Object listener ) throws StyleNotApplicableException
  {
    MarkerStyleModel m = (MarkerStyleModel) model;
    AffineTransform savedTransform = g.getTransform();
    Color savedColor = g.getColor();
    Stroke savedStroke = g.getStroke();
    try
    {
      g.rotate( -orientation, rect.getCenterX(), rect.getCenterY() );
      switch( m.getMarkerType() )
      {
        case MarkerStyleModel.MARKER_POLYGON:
          paint( g, m, polygon( m.getVector(), rect ) );
          break;
        case MarkerStyleModel.MARKER_CIRCLE:
          paint( g, m, new Ellipse2D.Double( rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight() ) );
          break;
        case MarkerStyleModel.MARKER_RECTANGLE:
          paint( g, m, rect );
          break;
        case MarkerStyleModel.MARKER_IMAGE:
          g.drawImage( image( m ), (int) Math.round( rect.getX() ), (int) Math.round( rect.getY() ),
                       (int) Math.round( rect.getWidth() ), (int) Math.round( rect.getHeight() ), null );
          break;
        case MarkerStyleModel.MARKER_FONT:
          paint( g, m, glyph( g, m, rect ) );
          break;
        default:
          throw new StyleNotApplicableException( "Unknown marker type " + m.getMarkerType() );
      }
    }
    finally
    {
      g.setTransform( savedTransform );
      g.setColor( savedColor );
      g.setStroke( savedStroke );
    }
  }

  /** Draws the marker, at its desired size, on every vertex of the shape. */
  @Override
  public void apply( Object label, Graphics2D g, Shape shape, int geomType, Object secondary, Object area,
                     Object color, Object textStyle, Object listener ) throws StyleNotApplicableException
  {
    int w = getDesiredWidth(), h = getDesiredHeight();
    double[] c = new double[ 6 ];
    for( PathIterator pi = shape.getPathIterator( null ); !pi.isDone(); pi.next() )
    {
      if( pi.currentSegment( c ) != PathIterator.SEG_CLOSE )
        apply( label, g, new Rectangle2D.Double( c[ 0 ] - w / 2.0, c[ 1 ] - h / 2.0, w, h ), listener );
    }
  }

  /** Fills the shape in the fill colour and outlines it in the stroke colour. */
  private static void paint( Graphics2D g, MarkerStyleModel m, Shape s )
  {
    if( m.getVectorFillColor() != null )
    {
      g.setColor( m.getVectorFillColor() );
      g.fill( s );
    }
    if( m.getVectorStrokeColor() != null )
    {
      g.setColor( m.getVectorStrokeColor() );
      g.setStroke( new BasicStroke( m.getVectorStrokeWidth() ) );
      g.draw( s );
    }
  }

  /** The polygon through the vector's x,y pairs (y down), scaled into the rectangle. */
  private static Shape polygon( double[] v, Rectangle2D rect ) throws StyleNotApplicableException
  {
    if( v == null || v.length < 6 )
      throw new StyleNotApplicableException( "A polygon marker needs at least three points" );
    Path2D.Double p = new Path2D.Double();
    p.moveTo( v[ 0 ], v[ 1 ] );
    for( int i = 2; i + 1 < v.length; i += 2 )
      p.lineTo( v[ i ], v[ i + 1 ] );
    p.closePath();
    Rectangle2D b = p.getBounds2D();
    AffineTransform t = new AffineTransform();
    t.translate( rect.getX(), rect.getY() );
    t.scale( b.getWidth() == 0 ? 1 : rect.getWidth() / b.getWidth(), b.getHeight() == 0 ? 1 : rect.getHeight() / b.getHeight() );
    t.translate( -b.getX(), -b.getY() );
    return t.createTransformedShape( p );
  }

  /** The image of an image marker, read from the model's bytes when they change. */
  private BufferedImage image( MarkerStyleModel m ) throws StyleNotApplicableException
  {
    byte[] bytes = m.getMarkerImageBinary();
    if( bytes == null )
      throw new StyleNotApplicableException( "The image marker has no image" );
    if( image == null || bytes != imageBytes )
    {
      try
      {
        image = ImageIO.read( new ByteArrayInputStream( bytes ) );
      }
      catch( IOException ex )
      {
        image = null;
      }
      if( image == null )
        throw new StyleNotApplicableException( "The image of the marker cannot be read" );
      imageBytes = bytes;
    }
    return image;
  }

  /** The outline of the glyph of a font marker, centred in the rectangle at its height. */
  private static Shape glyph( Graphics2D g, MarkerStyleModel m, Rectangle2D rect ) throws StyleNotApplicableException
  {
    TruetypeFont tt = m.getTruetypeFont();
    if( tt == null || tt.getFont() == null || m.getGlyph() == null || m.getGlyph().isEmpty() )
      throw new StyleNotApplicableException( "The font marker has no font or character" );
    Font font = tt.getFont().deriveFont( (float) rect.getHeight() );
    GlyphVector gv = font.createGlyphVector( g.getFontRenderContext(), m.getGlyph() );
    Shape outline = gv.getOutline();
    Rectangle2D b = outline.getBounds2D();
    return AffineTransform.getTranslateInstance( rect.getCenterX() - b.getCenterX(), rect.getCenterY() - b.getCenterY() )
      .createTransformedShape( outline );
  }
}
