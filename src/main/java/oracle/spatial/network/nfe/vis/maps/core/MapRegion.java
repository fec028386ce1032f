package oracle.spatial.network.nfe.vis.maps.core;

import java.awt.Shape;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.logging.Logger;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import oracle.sdovis.SRS;
import oracle.sdovis.XFViewPort;

/**
 * <code>MapRegion</code> keeps all the information that defines the geographic
 * location of the region to be drawn as well as the transformations
 * needed. This is the "heart" of a map since it keeps 
 * everything we need to get back and forth between user and device
 * coordinates.
 */
public class MapRegion
{
  private static final Logger log = Logger.getLogger( MapRegion.class.getName() );

  protected MapCanvas        canvas     = null;
  /**
   * User defined region that needs to be shown.
   */
  protected Rectangle2D      dataWindow = null ;
  /**
   * <code>XFViewPort</code> is used to perform all 
   * the transformations between user and device coords.
   * and keeps all the transformation matrices
   */
  protected XFViewPort       xfm        = new XFViewPort();
  /**
   * Currently defined SRS ID of the map.
   */
  protected int mapSrid;
  /**
   * <code>SRS</code> used to perform all the unit calculations
   */
  protected SRS              mapSRS     = null ;
  /**
   * SRID of the data window.
   */
  protected int              dataWindowSrid = 0 ; 
  protected int              userSrid       = 0 ;
  /**
   * Using <code>EventListenerList</code> to keep
   * the list of <code>ChangeListeners</code>
   */
  protected EventListenerList listenerList = new EventListenerList();
    
  /**
   * Constructs <code>MapRegion</code>
   *
   *@param canvas is a <code>MapCanvas</code> 
   */
  public MapRegion( MapCanvas canvas )
  {

    this.canvas = canvas;

    // Keeps the device view in step with the canvas size and re-applies the current window, so the
    // window is widened to the new aspect ratio and listeners get an event.
    canvas.addComponentListener( new ComponentAdapter() {
        public void componentResized( ComponentEvent e )
        {                        
          Rectangle2D.Double deviceBounds =
            new Rectangle2D.Double( 0, 0, getMapCanvas().getWidth() , getMapCanvas().getHeight() );

          xfm.setDeviceView( deviceBounds );
          
          // Passing the same window back in still fires an event when the aspect fitting changes
          // its shape; a null window stays null and fires nothing.
          setDataWindow( getDataWindow() );
        }
      } );

  }

  private MapCanvas getMapCanvas()
  {
    return canvas;
  }

  /**
   * Centers the data window on the given point with the given height,
   * deriving the width from the canvas aspect ratio.
   */
  private void setDataWindowByHeight( double lon, double lat, double height )
  {
    // Width follows the canvas aspect ratio. For example, a 800x400 canvas with height 10 gives
    // width 20.
    double width = canvas.getWidth() * ( height / canvas.getHeight() );
    setDataWindow( new Rectangle2D.Double( lon - width / 2, lat - height / 2, width, height ) );
    log.finest(
      "Map Region:\n" + "Xmin(" + ( lon - width / 2 ) + ") " + 
      "Ymin(" + ( lat - height / 2 ) + ") " + 
      "Xmax(" + ( lon + width / 2 ) + ") " + 
      "Ymax(" + ( lat + height / 2 ) + ")" );
  }

  /**
   * Centers the data window on the given point at the given scale.
   */
  public void setDataWindowByScale( double lon, double lat, double scale ) throws Exception
  {
    if( mapSRS == null )
      throw new Exception( "Can not set region by scale with null SRS." );
    // -1 from the SRS means the scale cannot be computed for this SRID, so an exception is thrown
    // instead of building a window.
    double screenInchScale = mapSRS.getScreenInchScale( scale, new Point2D.Double( lon, lat ) );
    if( screenInchScale == -1 )
      throw new Exception( "Can not set region by scale with SRID = " + mapSRS.getSRID() );
    // Converts the height of the canvas in screen inches into data units. For example, 600 px at
    // 96 DPI is 6.25 inches, times screenInchScale.
    double height = screenInchScale * canvas.getHeight() / SRS.getDPI();
    setDataWindowByHeight( lon, lat, height );
  }

  /**
   * Gets the SRID of the underlying map.
   */
  public int getMapSrid()
  {
    return mapSrid;
  }

  /**
   * Sets the SRID of the underlying map.
   */
  public void setMapSrid( int mapSrid )
  {
    this.mapSrid = mapSrid;
  }
  
  /** 
   * Current user defined region that needs to be shown.
   */
  public Rectangle2D getDataWindow()
  {
    return dataWindow;
  }
  
  /** 
   * Compute the transform that has been applied to a shape
   * that used to have bounds "from" and now has bounds "to"
   * The resulting transform moves the center of the "from"
   * box to the center of the "to" box, and also takes into
   * account the scaling and rotation during the move.
   * @param from Rectangle2D
   * @param to Rectangle2D
   */
  private AffineTransform getAppliedTransform( Rectangle2D from, Rectangle2D to )
  {
    if( ( from == null ) || ( to == null ) )
      return null;
    Point2D topLeftFrom = new Point2D.Double( from.getMinX(), from.getMinY() );
    Point2D topRightFrom = new Point2D.Double( from.getMaxX(), from.getMinY() );
    Point2D bottomLeftFrom = new Point2D.Double( from.getMinX(), from.getMaxY() );
    Point2D centerFrom = new Point2D.Double( from.getCenterX(), from.getCenterY() );
    Point2D topLeftTo = new Point2D.Double( to.getMinX(), to.getMinY() );
    Point2D topRightTo = new Point2D.Double( to.getMaxX(), to.getMinY() );
    Point2D bottomLeftTo = new Point2D.Double( to.getMinX(), to.getMaxY() );    
    Point2D centerTo = new Point2D.Double( to.getCenterX(), to.getCenterY() );    
    ///////////////////////////
    // Let's calculate the various attributes of the transform:
    // Scale X is determined based on the change in "width" and
    //          based on the change in "height".
    // Scale Y is similar to scale X.
    // Translation is based on the movement of the center.
    // For rotation, we take the vector along the top of the box.
    // The top of the box is a segment from topLeft to topRight.
    // Rotation angle is the angle of this vector...
    //////////////////////////
    double scaleX = topLeftTo.distance( topRightTo ) / topLeftFrom.distance( topRightFrom );
    double scaleY = topLeftTo.distance( bottomLeftTo ) / topLeftFrom.distance( bottomLeftFrom );
    double transX = centerTo.getX() - centerFrom.getX();
    double transY = centerTo.getY() - centerFrom.getY();
    double rotation = Math.atan2( topRightTo.getY() - topLeftTo.getY(), topRightTo.getX() - topLeftTo.getX() );
    ///////////////////////////
    // Now we can create the AffineTransform
    // We do that as follows:
    // First move the center of the "from" box to the origin.
    // Then rotate
    // Then scale.
    // Then move the box to the center of the "to" box.
    // Note that JAVA apparently composes transforms as follows:
    // if you call translate, scale, and rotate (in that order), the result is that when
    // you transform a point you effectively apply the rotate first, then the scale.
    //////////////////////////
    AffineTransform txfm = new AffineTransform();
    // Create a transfrom that:
    // 1. Will scale the original by scaleX and scaleY (a rectangle with same dims as "2" box (in 1 corner))
    // 2. Will rotate to rotation that defined by the rotation (a rectangle of same dims as "to" box
    // 3. Will put it in the right location (center matching the center of "to" box)
    txfm.translate( transX + centerFrom.getX(), transY + centerFrom.getY() );
    txfm.rotate( rotation );
    txfm.scale( scaleX, scaleY );
    txfm.translate( -centerFrom.getX(), -centerFrom.getY() );
    return txfm;    
  }

  /**
   * Sets <code>Rectangle2D</code> user defined region 
   * that needs to be shown.
   * @param newWindow is <code>Rectangle2D</code> 
   */  
  public void setDataWindow( Rectangle2D newWindow )
  {
    setDataWindow( newWindow, 0 );
  }

  public void setDataWindow( Rectangle2D newWindow, int type )
  {
    Rectangle2D oldWindow = getDataWindow();
    AffineTransform oldTransform = null;
    if( oldWindow != null )
      oldTransform = getViewportTransform();
    // An event is fired only when the stored window actually changed.
    if( setDataWindowQuietly( newWindow, type ) )
    {
      fireStateChanged( new MapRegionEvent( this, oldTransform, getViewportTransform(), oldWindow, getDataWindow() ) );
    }
  }

  boolean setDataWindowQuietly( Rectangle2D newWindow )
  {
    return setDataWindowQuietly( newWindow, 0 );
  }
  
  /**
   * Sets <code>Rectangle2D</code> user defined region 
   * that needs to be shown. Does NOT fire a state change event.
   * @param newWindow is <code>Rectangle2D</code> 
   */  
  boolean setDataWindowQuietly( Rectangle2D newWindow, int type )
  {
    /////////////
    // If we have a newWindow, we need to respect the aspect ratio of the window
    // in which we display it.  So.. we will find the ratio between width and height,
    // and if this is not the same as the canvas W/H, we will increase width or height
    // of the window (but we will keep the center the same
    // We will increase the width or height by as few "units"  (i.e. as much less "zoom")
    // as possible
    /////////////
    if( newWindow != null )
    {
      double x, y, w, h;
      // With a zero-sized canvas no aspect ratio exists, so the window is kept as given.
      if( ( canvas.getWidth() == 0 ) || ( canvas.getHeight() == 0 ) )
      {
        x = newWindow.getX();
        y = newWindow.getY();
        w = newWindow.getWidth();
        h = newWindow.getHeight();
      }
      else
      {
        double canvasAspectRatio = (double) canvas.getWidth() / (double) canvas.getHeight();
        // This is the new width: the larger of the given width and the width the
        // given height needs at the canvas ratio. For example, a canvas ratio of 2 and a 10x10
        // window give a width of 20 and a height of 10. The window only ever grows, and keeps its
        // center.
        double newW = Math.max( newWindow.getWidth(), newWindow.getHeight() * canvasAspectRatio );
        double newH = newW / canvasAspectRatio;
        x = newWindow.getCenterX() - newW / 2;
        y = newWindow.getCenterY() - newH / 2;
        w = newW;
        h = newH;
      }
      newWindow = new Rectangle2D.Double( x, y, w, h );
    }
    Rectangle2D oldWindow = dataWindow;
    dataWindow = newWindow;
    if( dataWindow != null )
    {   
      // A null window leaves the viewport's last data view in place.
      xfm.setDataView( dataWindow );
    }
    // This is true when exactly one of the two windows is null, or when both are non-null and
    // differ.
    if( ( ( dataWindow == null ) && ( oldWindow != null ) ) //
      || ( ( dataWindow != null ) && ( oldWindow == null ) ) //
      || ( ( oldWindow != null ) && ( !oldWindow.equals( dataWindow ) ) ) )
    {
      return true;
    }
    else
    {
      return false;
    }
  }
  
  /**
   * Returns the SRID associated with the current data window.
   */
  public int getDataWindowSrid()
  {
    return dataWindowSrid;
  }

  /**
   * Sets the SRID to be used for interpreting the current data window.
   * @param dataWindowSrid
   */
  public void setDataWindowSrid( int dataWindowSrid )
  {
    this.dataWindowSrid = dataWindowSrid;
  }
  
  /** 
   * Scale between current screen and map; always returns "1".
   */
  public double getMapScale()
  {
    return 1;
  }
  
  /**
   * @return <code>AffineTransform</code> created in 
   * <code>XFViewPort</code> that is used to
   * bring user coords. to device coords.
   *
   */
  public AffineTransform getViewportTransform()
  {
    return xfm.getAffineTransform();
  }
  
  /** 
   * Quick access to the differences map transform between two
   * different transforms, the one passed in (perhaps an older one )
   * and the current one.
   * This can be used to "re-transform" points or shapes that used to be
   * valid under an old mapping and no longer are valid under the new mapping
   * @param oldTxfm The old transform
   * @return The difference transform or null if oldTxfm is null or if we cannot
   * invert the old.
   */
  public AffineTransform getTransformDifference( AffineTransform oldTxfm )
  {    
    AffineTransform newTxfm = getViewportTransform();
    AffineTransform diffTxfm = null;
    if( ( oldTxfm != null ) && ( newTxfm != null ) )
    {
      try
      {
        // Inverse of the old mapping followed by the new mapping turns old device coordinates into
        // new device coordinates.
        diffTxfm = new AffineTransform( oldTxfm.createInverse() );
        diffTxfm.preConcatenate( newTxfm );
      }
      catch( NoninvertibleTransformException ex )
      {
        // If the old transform cannot be inverted, null is returned after printing the trace.
        ex.printStackTrace();
      }
    }
    return diffTxfm;
  }

  /**
   * Use bound events to notify various components that "MapRegion"
   * has changed.
   */
  public void addChangeListener( ChangeListener listener )
  {
    listenerList.add( ChangeListener.class, listener );
  }
  
  /** 
   * Removes a listener added with addChangeListener.
   */
  public void removeChangeListener( ChangeListener listener )
  {
    listenerList.remove( ChangeListener.class, listener );
  }
  
  /**
   * Fires a ChangeEvent to all listeners
   */
  protected void fireStateChanged( ChangeEvent e )
  {
    /////////
    // Guaranteed to return a non-null array
    /////////
    Object[] listeners = listenerList.getListenerList();
    /////////
    // Process the listeners last to first, notifying
    // those that are interested in this event
    /////////
    for( int i = listeners.length -2; i >= 0; i-= 2 )
    {
      if ( listeners[i] == ChangeListener.class )
      {
        ( (ChangeListener)listeners[i+1]).stateChanged( e );
      }          
    }
  }

  public void zoomBox( Rectangle2D box )
  {
    /////////
    // Don't send in weird boxes
    if( box == null || box.getWidth() == 0 || box.getHeight() == 0 )
      return;
    try
    {
      //////////
      // We have a rectangle in screen coords, and need
      // to transform back into data coords
      AffineTransform txfm = getViewportTransform();
      AffineTransform inverse = txfm.createInverse();
      // The box is in device pixels; mapping it back gives the data area to show, and its bounding
      // box is then fitted to the aspect ratio.
      Shape aShape = inverse.createTransformedShape( box );
      setDataWindow( aShape.getBounds2D() );
    }
    catch( NoninvertibleTransformException ex )
    {
      ex.printStackTrace();
    }

  }

  private Rectangle2D zoomWindow( Rectangle2D currWindow, Point2D pos, double scaleX, double scaleY )
  {
    Point2D newCenter = new Point2D.Double( currWindow.getCenterX(), currWindow.getCenterY() );
    AffineTransform theTransform = null;
    // With a position, zooming is about that device point converted to data coordinates; otherwise
    // it is about the window center.
    if( pos != null )
    {
      try
      {
        theTransform = getViewportTransform().createInverse();
        theTransform.transform( pos, newCenter );
      }
      catch( NoninvertibleTransformException ex )
      {
        ex.printStackTrace();
        // A null result tells zoom to leave the window unchanged.
        return null;
      }
    }
    else
    {
      theTransform = new AffineTransform();
    }
    // setToTranslation replaces whatever the inverse held, so only the point computed from it
    // survives.
    theTransform.setToTranslation( newCenter.getX(), newCenter.getY() );
    theTransform.scale( scaleX, scaleY );
    theTransform.translate( -newCenter.getX(), -newCenter.getY() );
    Shape newWindow = theTransform.createTransformedShape( currWindow );
    return newWindow.getBounds2D();
  }

  public void zoomIn()
  {
    zoomIn( null );
  }

  public void zoomIn( Point2D pos )
  {
    // A scale below 1 shrinks the window, which zooms in; 2/3 and 1.5 undo each other.
    zoom( pos, 2.0 / 3.0, 1 );
  }

  public void zoomOut()
  {
    zoomOut( null );
  }

  public void zoomOut( Point2D pos )
  {
    zoom( pos, 1.5, -1 );
  }

  public void zoom( Point2D pos, double scale, int type )
  {
    if( getDataWindow() == null )
      return;
    Rectangle2D newWindow = null;
    newWindow = zoomWindow( getDataWindow(), pos, scale, scale );
    if( newWindow == null )
    {
      return;
    }
    else
    {
      setDataWindow( newWindow, type );
    }
  }

  public void pan( int x, int y )
  {
    if( dataWindow == null )
      return;
    double currMinX = dataWindow.getMinX();
    double currMinY = dataWindow.getMinY();
    double currWidth = dataWindow.getWidth();
    double currHeight = dataWindow.getHeight();
    // Data units per pixel, so a pixel shift becomes a data shift. For example, a 1000-unit width
    // on 500 px gives 2 units per pixel.
    double ratioW = dataWindow.getWidth() / canvas.getWidth();
    double ratioH = dataWindow.getHeight() / canvas.getHeight();
    Rectangle2D newDataWindow = new Rectangle2D.Double( currMinX + ratioW * x, currMinY + ratioH * y, currWidth, currHeight );
    setDataWindow( newDataWindow );
  }

  public void setSRS( SRS srs )
  {
    mapSRS = srs;
  }

  public SRS getSRS()
  {
    return mapSRS;
  }

  /**
   * This method returns a scale "1:scale" maybe approx value for the current screen resolution.
   * The scale might not be useful for projected and Lat/Lon data
   * @return the approximated ratio of the scale
   */
  public double getCurrentRatioScale()
  {
    if( mapSRS == null || dataWindow == null )
      return Double.NaN;
    // Canvas height in inches, used to get the ground units per screen inch at the window center.
    double screenHeightInch = canvas.getHeight() / SRS.getDPI();
    double scaleDenominator = dataWindow.getHeight() / screenHeightInch;
    double centerLon = dataWindow.getCenterX();
    double centerLat = dataWindow.getCenterY();
    Point2D.Double centerPoint = new Point2D.Double( centerLon, centerLat );
    double scale = mapSRS.getRatioScale( scaleDenominator, centerPoint );
    // -1 from the SRS means no ratio scale is available, and NaN is returned in that case.
    if( scale == -1 )
      return Double.NaN;
    return scale;
  }

  /**
   * @return the user SRID
   */
  public int getUserSrid()
  {
    return userSrid;
  }
  
  /**
   * Sets the user SRID.
   */
  public void setUserSrid( int userSrid )
  {
    this.userSrid = userSrid;
  }
}
