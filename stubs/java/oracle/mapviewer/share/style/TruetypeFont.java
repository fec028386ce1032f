/* Stand-in for the map server's style models (see README, "Stand-ins"): a TrueType font stored as
   bytes in the styles table. */
package oracle.mapviewer.share.style;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.ByteArrayInputStream;
import java.io.IOException;

/** A TrueType font read from its file bytes; refreshFont builds the font from the bytes set. */
public class TruetypeFont
{
  private byte[] fontData;
  private Font font;

  public void setFontData( byte[] fontData )
  {
    this.fontData = fontData;
  }

  /** Builds the font from the bytes set; no bytes give no font. */
  public void refreshFont() throws FontFormatException, IOException
  {
    font = fontData == null ? null : Font.createFont( Font.TRUETYPE_FONT, new ByteArrayInputStream( fontData ) );
  }

  /** The font built by refreshFont, at size 1, or null. */
  public Font getFont()
  {
    return font;
  }
}
