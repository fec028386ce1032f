/* Stand-in for the map server's shared metadata classes (see README, "Stand-ins"): label placement hints. */
package oracle.mapviewer.share;

/** Label placement hints, passed to StyleText.apply. */
public class LabelingHints
{
  /** The text sits above its anchor point, its bottom on the point. */
  public static final int VALUE_LINE_VALIGN_BOTTOM = 2;
}
