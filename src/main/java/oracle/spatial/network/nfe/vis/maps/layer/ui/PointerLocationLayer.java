/*
 * Shows the map coordinate under the mouse pointer as text in a rounded tip drawn at a fixed
 * screen spot, and lets the user drag that tip somewhere else. Each mouse event that
 * BasicLayer.handleEvent passes in first recomputes the text from the pointer position. It then
 * drives a press, drag and release sequence that shares dragStarted and ghostRect. The layer only
 * claims events once a layer tagged "dataLayer" exists. render later draws the latest text and,
 * during a drag, a magenta outline of where the tip will land.
 */
package oracle.spatial.network.nfe.vis.maps.layer.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.EventObject;

import oracle.spatial.network.nfe.vis.maps.core.MapCanvas;
import oracle.spatial.network.nfe.vis.maps.cs.CSTransformer;
import oracle.spatial.network.nfe.vis.maps.graphics.MapTip;
import oracle.spatial.network.nfe.vis.maps.layer.BasicLayer;

/**
 * A PointerLocationLayer simply displays the current instantaneous, 
 * real-world location of the mouse.
 * <br>[mousex,mousey]  -------------> [longitude,latitude]  
 */
public class PointerLocationLayer extends BasicLayer {
  /**
   * Formats both coordinates with at most five fraction digits.
   */
  NumberFormat formatter = new DecimalFormat(".#####");
  protected MapTip tipper = null;
  /**
   * Screen-pixel position of the tip's top-left corner; it moves only when a drag ends.
   */
  protected Point2D topLeftCorner = new Point2D.Double(100,15);
  /**
   * A null or empty value hides the tip entirely; updateLocation sets it on every claimed mouse
   * event.
   */
  protected String text;
  /**
   * True from a press inside the tip until release or exit; while true, events stop at this layer
   * and the outline is drawn.
   */
  boolean dragStarted = false;
  int dragStartX = -999, dragStartY = -999;
  Rectangle2D ghostRect = null;
  boolean justDragged = false;

   
  public PointerLocationLayer(MapCanvas canvas) {
    super(canvas);
    properties.setDefaultProperty("oracle.spatial.network.nfe.vis.maps.core.Layer.name","Pointer Location Layer");
    tipper = new MapTip();
    tipper.setRounded(true);
    tipper.setBorderless(true);
    tipper.setNeverShrink(true);
  }

  
  // We do render
  public long render(Graphics2D g) {
    if (text == null || text.length() == 0) return (0);  // short circuit
    
    tipper.setText(text);
    AffineTransform afint0 = g.getTransform();
    // An identity transform places the tip and outline in screen pixels, whatever map transform
    // the caller configured.
    g.setTransform(new AffineTransform());  // force identity transform 
    long t = tipper.render(g,topLeftCorner);
    
    // Now draw the frame
    if (dragStarted && ghostRect != null) {
      g.setColor(Color.magenta);
      g.draw(ghostRect);
    }
    
    g.setTransform(afint0); // restore original transform
    
    return (t);
  }
  
  
  /**
   * Claims every mouse event, but only once a layer tagged "dataLayer" exists; until then events
   * pass on and the text is never updated.
   */
  public boolean isMyEvent(EventObject evt) {
    if (evt instanceof MouseEvent && 
        canvas.getLayerManager().getLayerByTag("dataLayer") != null) 
      return (true);
    return (false);
  }
  
  public boolean propagateEvent(EventObject evt) {
    return (dragStarted ? false : true);
  }

  public void handleTheEvent(EventObject evt) {
    if (!(evt instanceof MouseEvent)) return;
    MouseEvent mse = (MouseEvent)evt;
    int x = mse.getX(), y = mse.getY();
    updateLocation(mse.getX(),mse.getY());
    
    switch(mse.getID()) {
      case MouseEvent.MOUSE_PRESSED:
        // These are offsets from the tip's corner, and the hit area is inset from the tip's edges.
        // Example: with the corner at (100,15) and a 200 by 30 tip, w=190 and h=24, so a press at
        // (150,25) gives vx=50 and vy=10 and starts a drag.
        double vx = (mse.getX() - topLeftCorner.getX());  // must click inside the margins
        double vy = (mse.getY() - topLeftCorner.getY());
        int w = tipper.getWidth()-10;
        int h = tipper.getHeight()-6;
        if (vx > 5 && vx < w && vy > 3 && vy < h) {  // mouse down inside the MapTip
          dragStarted = true;
          canvas.getLayerManager().clearAllHover();
          dragStartX = mse.getX();
          dragStartY = mse.getY();
          if (ghostRect == null) 
            ghostRect = new Rectangle2D.Double(topLeftCorner.getX(),topLeftCorner.getY(),
                                     tipper.getWidth(),tipper.getHeight());
          else 
            ghostRect.setRect(topLeftCorner.getX(),topLeftCorner.getY(),
                tipper.getWidth(),tipper.getHeight());
          } 
        break;
        
      case MouseEvent.MOUSE_RELEASED:
      case MouseEvent.MOUSE_EXITED:
        // The tip's corner jumps to the release point itself, not offset by where inside the tip
        // the press happened; leaving the canvas also ends the drag.
        if (dragStarted)
          topLeftCorner.setLocation(x,y);
        dragStarted = false;
        ghostRect = null;
        break;
      case MouseEvent.MOUSE_DRAGGED:
        if (dragStarted && ghostRect != null) {
          // The outline follows the pointer, with its corner at the pointer and the tip's current
          // size.
          ghostRect.setRect(x,y,tipper.getWidth(),tipper.getHeight());
        }
        break;
      default:
        break;
    }
  }
  
  
  
  private void updateLocation(int mx,int my) {
    AffineTransform afin0;
    try {
      // The inverse of the viewport transform maps pixels back to map coordinates; if it cannot be
      // inverted, the tip is hidden.
      afin0 = canvas.getMapRegion().getViewportTransform().createInverse();
    } catch (NoninvertibleTransformException e) {
      text = null;
      return;
    }
    
    // Transform the point back into its real-world coordinate state
    Point2D loc = new Point2D.Double(mx,my);
    afin0.transform(loc,loc);
    double[] pt = new double[] {loc.getX(),loc.getY()};
    
    // NaN coordinates also hide the tip.
    if (Double.isNaN(pt[0]) || Double.isNaN(pt[1])) {
      text = null;
      return;
    }
    
    int dataSRID = canvas.getMapRegion().getMapSrid();
    int userSRID = canvas.getMapRegion().getUserSrid();
    
    // When the user SRID differs from the map SRID, pt is handed to CSTransformer with the pair
    // {data, user}, and the text is built from pt afterwards.
    if (dataSRID != userSRID)  { // attempt to reverse-project the coordinates
      int[] srids = new int[] {dataSRID,userSRID};
      if (CSTransformer.transform(pt,2,srids,null)) {  // SUCCESS!!!
        text = ""+formatter.format(pt[0])+" "+formatter.format(pt[1]);
       } else  // TRANSFORM FAILED!!!
        text = ""+formatter.format(pt[0])+" "+formatter.format(pt[1]);
    } else  // no transform required  
      text = ""+formatter.format(loc.getX())+" "+formatter.format(loc.getY());
  }
  

  
}
