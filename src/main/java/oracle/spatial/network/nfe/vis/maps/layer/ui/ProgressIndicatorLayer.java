package oracle.spatial.network.nfe.vis.maps.layer.ui;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.logging.Logger;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import oracle.spatial.network.nfe.vis.maps.core.MapCanvas;
import oracle.spatial.network.nfe.vis.maps.core.MapRegionEvent;
import oracle.spatial.network.nfe.vis.maps.graphics.SpinningClock;
import oracle.spatial.network.nfe.vis.maps.layer.BasicLayer;

/**
 * A ProgressIndicatorLayer sports a small clock which shows up during times of 
 * heavy processing.
 * Objects desiring to use this layer can use the add and remove services to 
 * notify the layer to display or pull-down the clock as necessary.
 */
public class ProgressIndicatorLayer extends BasicLayer {
  private static final Logger log = 
    Logger.getLogger(ProgressIndicatorLayer.class.getName());
  
  /**
   * Counts outstanding tasks; render shows the clock only while it is positive.
   */
  private int taskCount = 0;
  private Point2D topLeftCorner;
  SpinningClock clock = new SpinningClock();
  ArrayList<String> active = new ArrayList<String>();
  
  public ProgressIndicatorLayer(MapCanvas mcChart) {
    super(mcChart);
    properties.setDefaultProperty("oracle.spatial.network.nfe.vis.maps.core.Layer.name","Progress Indicator Layer");
    
    topLeftCorner = new Point2D.Float(0,0);
    clock.setTopLeftCorner(topLeftCorner);
  }

  
  /**
   * Called when one might become interested if the clock were to spin
   */
  public synchronized void taskStarted() {
    taskCount++;
    
    // remember the caller of this method
    StackTraceElement[] elems = new Exception().getStackTrace();
    // Frame 1 of a fresh stack trace is the caller of taskStarted; it goes to the front of the
    // list for the active-processes menu.
    active.add(0,elems[1].toString());
  }
  
  
  
 public synchronized void taskCompleted() {
    taskCount--;
    // Removes the newest entry, not the one of the completing task, and throws if the list is
    // empty.
    active.remove(0);
  }
 
 
 private void showActive() {
  for(String _act : active)
    log.info(_act);
 }


  public void update(long time) {
    clock.update(time);
  }


  public boolean handleEvent(EventObject evt) {
    if (taskCount > 0) {
      // Each event while tasks run adds another menu item to the popup, so the popup is expected
      // to be rebuilt per event.
      canvas.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      
      // add a context menu item to see the in-flight processes
      JPopupMenu popup = canvas.getPopupMenu();
      if (popup != null) {
        JMenuItem menuItem = new JMenuItem("See active processes");
        menuItem.addActionListener(
            new ActionListener() {
              public void actionPerformed(ActionEvent e) {
                showActive();
              }
            });
        popup.add(menuItem);
      }
    }
    // The clock never consumes events.
    return (true);  // always pass the event down to the next renderer
  }


  public void mapRegionChanged(MapRegionEvent mre) {
    // center the clock
    int w = canvas.getWidth();
    int h = canvas.getHeight();
    // Centers the clock horizontally and 30 pixels above center, e.g. an 800x600 canvas and 40x40
    // clock gives (380,250).
    topLeftCorner.setLocation(
        (w/2.0) - (clock.getClockWidth()/2.0),
        (h/2.0) - (clock.getClockHeight()/2.0) - 30);
    clock.setTopLeftCorner(topLeftCorner);
  }


  public long render(Graphics2D g) {
    if (taskCount <=  0)
      return (0);
    AffineTransform afin0 = g.getTransform();
    g.setTransform(new AffineTransform());  // set to identity
    long t = clock.render(g);
    g.setTransform(afin0);  // restore transform to previous state

    return (t);
  }

  
  public synchronized void reset() {
    // Only the count is reset; the active list keeps its entries.
    taskCount = 0;
  }
  
}
