/* Stand-in for the maker's drawing library (see README, "Stand-ins"): the transform from a data
   rectangle to a device rectangle. */
package oracle.sdovis;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Maps a data rectangle (y up) onto a device rectangle (y down): the data view is scaled by the
 * same factor on both axes, as large as fits, and centred in the device view.
 */
public class XFViewPort
{
  private Rectangle2D dataView;
  private Rectangle2D deviceView;

  public void setDataView( Rectangle2D dataView )
  {
    this.dataView = (Rectangle2D) dataView.clone();
  }

  public void setDeviceView( Rectangle2D deviceView )
  {
    this.deviceView = (Rectangle2D) deviceView.clone();
  }

  /**
   * The data to device transform; the identity while either view is missing or has no size to map.
   */
  public AffineTransform getAffineTransform()
  {
    AffineTransform t = new AffineTransform();
    if( dataView == null || deviceView == null || deviceView.getWidth() <= 0 || deviceView.getHeight() <= 0 )
      return t;
    double sx = dataView.getWidth() > 0 ? deviceView.getWidth() / dataView.getWidth() : Double.POSITIVE_INFINITY;
    double sy = dataView.getHeight() > 0 ? deviceView.getHeight() / dataView.getHeight() : Double.POSITIVE_INFINITY;
    double s = Math.min( sx, sy );
    if( Double.isInfinite( s ) )
      return t;
    t.translate( deviceView.getCenterX(), deviceView.getCenterY() );
    t.scale( s, -s );
    t.translate( -dataView.getCenterX(), -dataView.getCenterY() );
    return t;
  }
}
