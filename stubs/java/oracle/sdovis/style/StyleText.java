/* Stand-in for the maker's drawing library (see README, "Stand-ins"): a text style for labels. */
package oracle.sdovis.style;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

import oracle.mapviewer.share.LabelingHints;
import oracle.mapviewer.share.style.TextStyleModel;

/** Draws label text at a device point in the font and colour of its model. */
public class StyleText extends Style
{
  public StyleText( Font font, Color color )
  {
    super( new TextStyleModel() );
    TextStyleModel m = (TextStyleModel) model;
    m.setFont( font );
    m.setFontSize( font.getSize2D(), null );
    m.setColor( color );
  }

  public StyleText( TextStyleModel model )
  {
    super( model );
  }

  /**
   * Draws text starting at (x, y), turned by the angle (radians, counter-clockwise as seen on the
   * screen; the text is kept upright, so an angle and the opposite one give the same result).
   * With LabelingHints.VALUE_LINE_VALIGN_BOTTOM the text sits on top of the point, otherwise its
   * baseline runs through it.
   *
   * @param unused not used (callers pass 0)
   */
  public void apply( Graphics2D g, float x, float y, int valign, double angle, int unused, String text, Object listener )
    throws StyleNotApplicableException
  {
    if( text == null )
      throw new StyleNotApplicableException( "No text to draw" );
    while( angle > Math.PI / 2 )
      angle -= Math.PI;
    while( angle <= -Math.PI / 2 )
      angle += Math.PI;
    TextStyleModel m = (TextStyleModel) model;
    Font savedFont = g.getFont();
    Color savedColor = g.getColor();
    AffineTransform savedTransform = g.getTransform();
    g.setFont( m.getFont() );
    g.setColor( m.getColor() );
    g.rotate( -angle, x, y );
    float baseline = valign == LabelingHints.VALUE_LINE_VALIGN_BOTTOM ? y - g.getFontMetrics().getDescent() : y;
    g.drawString( text, x, baseline );
    g.setTransform( savedTransform );
    g.setColor( savedColor );
    g.setFont( savedFont );
  }

  /** Draws text with its baseline starting at (x, y). */
  public void apply( Graphics2D g, float x, float y, String text, Object listener ) throws StyleNotApplicableException
  {
    apply( g, x, y, 0, 0, 0, text, listener );
  }

  /** A text style draws labels at a point only, never a shape. */
  @Override
  public void apply( Object label, Graphics2D g, Shape shape, int geomType, Object secondary, Object area,
                     Object color, Object textStyle, Object listener ) throws StyleNotApplicableException
  {
    throw new StyleNotApplicableException( "A text style draws labels at a point, not shapes" );
  }
}
