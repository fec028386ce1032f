/* Stand-in for the map server's style models (see README, "Stand-ins"): a text (label) style. */
package oracle.mapviewer.share.style;

import java.awt.Color;
import java.awt.Font;
import java.util.Map;

import org.w3c.dom.Element;

/** A text style: the font, its size and the colour of the text. */
public class TextStyleModel extends StyleModel
{
  private Color color = Color.black;
  private Font font = new Font( Font.DIALOG, Font.PLAIN, 12 );
  private float fontSize = 12f;

  public Color getColor()
  {
    return color;
  }

  public void setColor( Color color )
  {
    this.color = color;
  }

  /** The font at the size of this style. */
  public Font getFont()
  {
    return font.deriveFont( fontSize );
  }

  public void setFont( Font font )
  {
    this.font = font;
  }

  /** Sets the size of the text in points; the second argument is not used. */
  public void setFontSize( float fontSize, Object unit )
  {
    this.fontSize = fontSize;
  }

  @Override
  public String getTypeName()
  {
    return "TEXT";
  }

  @Override
  void writeStyle( Map<String, String> style )
  {
    style.put( "font-family", font.getFamily() );
    style.put( "font-size", fontSize + "pt" );
    style.put( "font-style", font.isItalic() ? "italic" : "plain" );
    style.put( "font-weight", font.isBold() ? "bold" : "normal" );
    putColor( style, "fill", "fill-opacity", color );
  }

  @Override
  String body()
  {
    return "";
  }

  @Override
  void readStyle( Map<String, String> style, Element g )
  {
    int s = ( "italic".equalsIgnoreCase( style.get( "font-style" ) ) ? Font.ITALIC : Font.PLAIN ) |
      ( "bold".equalsIgnoreCase( style.get( "font-weight" ) ) ? Font.BOLD : Font.PLAIN );
    fontSize = (float) getNumber( style, "font-size", 12 );
    String family = style.get( "font-family" );
    font = new Font( family == null ? Font.DIALOG : family, s, Math.round( fontSize ) );
    Color c = getColor( style, "fill", "fill-opacity" );
    color = c == null ? Color.black : c;
  }
}
