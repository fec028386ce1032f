/*
 * Fills the whole canvas with a configurable background color and turns raw mouse input into map
 * navigation: wheel zoom, double-click zoom, drag to pan, and a pop-up menu offering center, zoom
 * in and zoom out at the pointer. handleEvent is overridden outright, so BasicLayer's visibility
 * check and isMyEvent step do not apply here. The press, drag and release cases share lastPoint as
 * the anchor of a pan. Colors are stored as hexadecimal strings in the property set and are
 * decoded on every read.
 */
package oracle.spatial.network.nfe.vis.maps.layer.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.util.EventObject;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import oracle.mapviewer.share.style.StyleUtils;
import oracle.spatial.network.nfe.vis.maps.core.MapCanvas;
import oracle.spatial.network.nfe.vis.maps.graphics.AnimatedStroke;
import oracle.spatial.network.nfe.vis.maps.layer.BasicLayer;

/**
 * SimpleBGLayer is a minimal layer which performs the following duties:<ul>
 *<li>Paint the background
 *<li>Listen for mouse presses and clicks to perform pan, center-here and zoom-about-here
 *</ul>
 */
public class SimpleBGLayer extends BasicLayer {
  /**
   * Both property keys must hold values that parse with Integer.decode, because getBackground and
   * getBorderColor depend on that.
   */
  public static final String PROPERTY_BACKGROUND = "SimpleBGLayer.background";
  public static final String PROPERTY_BORDER = "SimpleBGLayer.border";

  /**
   * Pixel point of the last press or drag step; it is null when no press is active, and that
   * disables panning.
   */
  protected Point2D lastPoint = null;
  protected AnimatedStroke borderStroke = null;
 

  public SimpleBGLayer(MapCanvas mcChart) {
    super(mcChart);
    properties.setDefaultProperty("oracle.spatial.network.nfe.vis.maps.core.Layer.name","Background Layer");
    properties.setDefaultProperty(PROPERTY_BACKGROUND,
        StyleUtils.getHexidecimalString(new Color(204,204,255)));
    properties.setDefaultProperty(PROPERTY_BORDER,
        StyleUtils.getHexidecimalString(Color.gray));
    borderStroke = new AnimatedStroke(Color.gray);
    borderStroke.setSpeed(5.0f);
  }
  
  
  /**
   * Action listener for pop-up menu zoom actions
   */
  private class ZoomAL implements ActionListener {
    /**
     * The pixel position captured when the menu was built, so the chosen action applies where the
     * mouse was then, not where the menu item is clicked.
     */
    private int x = 0, y = 0;
    public ZoomAL(int _x,int _y) {
      x = _x;
      y = _y;
    }
    public void actionPerformed(ActionEvent actionEvent) {
      if ("zoomin".equalsIgnoreCase(actionEvent.getActionCommand()))
        canvas.getMapRegion().zoomIn(new Point2D.Double(x,y));
      else if ("zoomout".equalsIgnoreCase(actionEvent.getActionCommand()))
        canvas.getMapRegion().zoomOut(new Point2D.Double(x,y));
      else if ("center".equalsIgnoreCase(actionEvent.getActionCommand())) {
        // Pans by the point's offset from the canvas center, with y flipped because screen y grows
        // downward. Example: on an 800 by 600 canvas, the point (500,200) gives pan(100,100).
        double hw = canvas.getWidth()/2.0;
        double hh = canvas.getHeight()/2.0;
        canvas.getMapRegion().pan((int)(x-hw),(int)(hh-y));
      }
    }
  }

  
  public boolean handleEvent(EventObject evt) {
    boolean propagate = true;
    if (evt instanceof MouseWheelEvent) {
      MouseWheelEvent mwe = (MouseWheelEvent)evt;
      // Negative rotation zooms in about the pointer, while zero or positive rotation zooms out;
      // either way the wheel event is consumed.
      if (mwe.getWheelRotation() < 0) {// zoom in
        canvas.getMapRegion().zoomIn(mwe.getPoint());
      }
      else {
        canvas.getMapRegion().zoomOut(mwe.getPoint());
      }
      propagate = false;
    }
    else if (evt instanceof MouseEvent) {
      MouseEvent mevt = (MouseEvent) evt;
      int x = mevt.getX(), y = mevt.getY();
      int eventID = mevt.getID();
      
      // Every mouse event sets the hand cursor and is consumed, except those falling to the
      // default case (such as moves, enters and exits), which pass on.
      canvas.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      propagate = false;
      
      switch(eventID) {
        case MouseEvent.MOUSE_CLICKED:
          if (mevt.getClickCount() == 2) { // double click = zoom in
            canvas.getMapRegion().zoomIn(mevt.getPoint());
          }
          break;
        case MouseEvent.MOUSE_PRESSED:
          lastPoint = new Point2D.Double(x,y);
          break;
        case MouseEvent.MOUSE_RELEASED:
          lastPoint = null;
          break;
        case MouseEvent.MOUSE_DRAGGED:
          // Pans by the step since the anchor, with x reversed and y taken as is, then moves the
          // anchor so the next step is relative to it. Example: an anchor at (100,100) and a drag
          // to (110,90) give pan(-10,-10).
          if (lastPoint != null && !lastPoint.equals(mevt.getPoint())) {
            canvas.getMapRegion().pan((int)(lastPoint.getX()-x),(int)(y-lastPoint.getY()));
            lastPoint.setLocation(mevt.getPoint());
          }
         break;
       default:
         propagate = true;
         break;
      }
      
      // The menu entries are added again for each mouse event so that they carry its position.
      setupPopupMenu(x,y);
    }   
    
    return (propagate);
  }
  
  
  // Add menu items to pop-up menu
  private void setupPopupMenu(int x,int y) {
    JPopupMenu popup = canvas.getPopupMenu();
    if (popup == null) return; // no popup passed off to master controller
    
    // A separator keeps these entries apart from items that other layers added first.
    if (popup.getComponentCount() > 0)
      popup.addSeparator();
    
    ZoomAL zoomAL = new ZoomAL(x,y);
    JMenuItem menuItem = new JMenuItem("Center here");
    menuItem.addActionListener(zoomAL);
    menuItem.setActionCommand("center");
    popup.add(menuItem);
    menuItem = new JMenuItem("Zoom in");
    menuItem.addActionListener(zoomAL);
    menuItem.setActionCommand("zoomin");
    popup.add(menuItem);
    menuItem = new JMenuItem("Zoom out");
    menuItem.addActionListener(zoomAL);
    menuItem.setActionCommand("zoomout");
    popup.add(menuItem);
}


  
  /**
   * Render the background
   */
  public long render(Graphics2D g) {
    long t0 = System.currentTimeMillis();
    Dimension dm = canvas.getSize();
    if (dm == null) // No size, no paint
      return (0);
    
    // Just fill in the background
    g.setColor(getBackground());
    // Covers the full canvas size each frame and reports the elapsed milliseconds.
    g.fillRect(0,0,(int)dm.getWidth(),(int)dm.getHeight());
    
    return (System.currentTimeMillis() - t0); 
  }

  /**
   * Update the animated strokes
   */
  public void update(long t) {
    borderStroke.update(t);
  }


  // Configurable attributes related methods
  
  public Color getBackground() {
    try {
      // Integer.decode accepts hex with a 0x or # prefix, and new Color(int) keeps only the low 24
      // bits, so the color is always opaque. Any failure, including a null property, prints the
      // trace and returns null.
      Integer i = Integer.decode(getProperty(PROPERTY_BACKGROUND));
      return (new Color(i.intValue()));
    } catch (Exception e) {
      e.printStackTrace();
      return (null);
    }
  }
  
  public void setBackground(Color c) {
    setProperty(PROPERTY_BACKGROUND,StyleUtils.getHexidecimalString(c));
  }

  public Color getBorderColor() {
    try {
      Integer i = Integer.decode(getProperty(PROPERTY_BORDER));
      return (new Color(i.intValue()));
    } catch (Exception e) {
      e.printStackTrace();
      return (null);
    }
  }
  
  public void setBorderColor(Color c) {
    setProperty(PROPERTY_BORDER,StyleUtils.getHexidecimalString(c));
    // A new stroke is built for the new color, and update advances that stroke.
    borderStroke = new AnimatedStroke(c);
  }

}
