/*
 * Carries a snapshot of a map region change: the viewport transforms and data windows from before
 * and after. Each is copied at construction, so later changes to the source objects leave the
 * event as it was. Listeners can read both states, or ask for the transform that carries old
 * device positions to new ones.
 */
package oracle.spatial.network.nfe.vis.maps.core;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;

import javax.swing.event.ChangeEvent;

/**
* Event fired by the MapRegion when its data window changes
*
*/
public class MapRegionEvent extends ChangeEvent
{
  public static int TYPE_ZOOMIN   = 0;
  public static int TYPE_ZOOMOUT  = 1;
  public static int TYPE_PAN      = 2;
  
  private AffineTransform oldXFM = null;
  private AffineTransform newXFM = null;
  
  private Rectangle2D oldDataWindow = null;
  private Rectangle2D newDataWindow = null;

  public MapRegionEvent( Object source, AffineTransform oldXFM, AffineTransform newXFM, Rectangle2D oldDataWindow, Rectangle2D newDataWindow )
  {
    super( source );
    // A null argument leaves its field null, and the matching getter then returns null.
    if( oldXFM != null )
    {
      this.oldXFM = new AffineTransform( oldXFM );
    }
    if( newXFM != null )
    {
      this.newXFM = new AffineTransform( newXFM );
    }
    if( oldDataWindow != null )
    {
      this.oldDataWindow = new Rectangle2D.Double();
      this.oldDataWindow.setRect( oldDataWindow );
    }
    if( newDataWindow != null )
    {
      this.newDataWindow = new Rectangle2D.Double();
      this.newDataWindow.setRect( newDataWindow );
    }
  }

  public AffineTransform getOldViewportTransform()
  {
    return oldXFM;
  }
  
  public AffineTransform getNewViewportTransform()
  {
    return newXFM;
  }
  
  /**
   * Inverts the old transform and then applies the new one, so a point placed under the old
   * viewport lands where it belongs under the new one. For example, an old scale of 2 and a new
   * scale of 4 give a difference scale of 2. Returns null if either transform is missing or the
   * old one cannot be inverted.
   */
  public AffineTransform getTransformDifference()
  {    
    AffineTransform diffTxfm = null;
    if( ( oldXFM != null ) && ( newXFM != null ) )
    {
      try
      {
        diffTxfm = new AffineTransform( oldXFM.createInverse() );
        diffTxfm.preConcatenate( newXFM );
      }
      catch( NoninvertibleTransformException ex )
      {
        ex.printStackTrace();
      }
    }
    return diffTxfm;
  }

  public Rectangle2D getOldDataWindow()
  {
    return oldDataWindow;
  }
  
  public Rectangle2D getNewDataWindow()
  {
    return newDataWindow;
  }

}
