/* Stand-in for the map server's shared metadata classes (see README, "Stand-ins"): the appearance settings of a scale bar. */
package oracle.mapviewer.share;

/** Appearance of a scale bar: units mode, corner of the map and the halo around its labels. */
public class ScaleBar
{
  private String mode = "METRIC_MODE";
  private String position = "SOUTH_EAST";
  private float labelHaloSize = 0f;

  /** "METRIC_MODE", "US_MODE" or "DUAL_MODES" (both). */
  public String getMode()
  {
    return mode;
  }

  public void setMode( String mode )
  {
    this.mode = mode;
  }

  /** The corner: "NORTH_WEST", "NORTH_EAST", "SOUTH_WEST" or "SOUTH_EAST". */
  public String getPosition()
  {
    return position;
  }

  public void setPosition( String position )
  {
    this.position = position;
  }

  public float getLabelHaloSize()
  {
    return labelHaloSize;
  }

  public void setLabelHaloSize( float labelHaloSize )
  {
    this.labelHaloSize = labelHaloSize;
  }
}
