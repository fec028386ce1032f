/* Stand-in for the map server's style models (see README, "Stand-ins"): colour formatting. */
package oracle.mapviewer.share.style;

import java.awt.Color;

/** Style helpers. */
public class StyleUtils
{
  /** The colour as "#RRGGBB" (alpha left out), which Color.decode and Integer.decode read back. */
  public static String getHexidecimalString( Color c )
  {
    return String.format( "#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue() );
  }
}
