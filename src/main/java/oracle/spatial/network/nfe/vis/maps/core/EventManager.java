package oracle.spatial.network.nfe.vis.maps.core;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JPopupMenu;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class is used to manage events for the <tt>MapCanvas</tt>.
 *
 */
public class EventManager implements KeyListener, 
                                     MouseListener, 
                                     MouseMotionListener, 
                                     MouseWheelListener,
                                     ComponentListener, 
                                     ActionListener,
                                     ChangeListener,
                                     FocusListener {

  // The last region map event 
  private MapRegionEvent lastEvent;

  // The map canvas which uses this instance of event manager
  private MapCanvas canvas;

  /**
   * Tasks queued by runLater. They run in FIFO order after the next input event has passed through
   * the layers.
   */
  private LinkedList<Runnable> runLaterList = new LinkedList<Runnable>();

  // Wait in mills for map region change processing
  private final int WAIT = 250;

  // Wait timer for map navigation process
  private Timer waitTimer;

  // KeyListener method region +
  public void keyPressed(KeyEvent event) {
    processInputEvent(event);
  }

  public void keyReleased(KeyEvent event) {
    processInputEvent(event);
  }

  public void keyTyped(KeyEvent event) {
    processInputEvent(event);
  }
   // KeyListener method region .

  // MouseListener method region +
  public void mouseEntered(MouseEvent event) {
    processInputEvent(event);
  }

  public void mouseExited(MouseEvent event) {
    processInputEvent(event);
  }

  public void mouseClicked(MouseEvent event) {

    // On a single right click, a fresh popup menu is set before the layers see the event so they
    // can fill it. It is shown, then cleared, afterwards.
    if (event.getClickCount()==1 && event.getButton() == MouseEvent.BUTTON3) {
      canvas.setPopupMenu(new JPopupMenu());
    }
    processInputEvent(event);
    if (event.getClickCount()==1 && event.getButton() == MouseEvent.BUTTON3) {
      canvas.getPopupMenu().show(canvas, event.getX(), event.getY());
      canvas.setPopupMenu(null);
    }
  }

  public void mousePressed(MouseEvent event) {
    processInputEvent(event);
  }

  public void mouseReleased(MouseEvent event) {
    processInputEvent(event);
  }
   // MouseListener method region .

  // MouseMotionListener method region +
  public void mouseDragged(MouseEvent event) {
    processInputEvent(event);
  }

  public void mouseMoved(MouseEvent event) {
    processInputEvent(event);
  }
  // MouseMotionListener method region .

  // MouseWheelListener method region +
  public void mouseWheelMoved(MouseWheelEvent event) {
    processInputEvent(event);
  }
  // MouseWheelListener method region .

  public void stateChanged(ChangeEvent event) {
    // The event must be a MapRegionEvent. Any other ChangeEvent fails this cast.
    enqueMapRegionChange((MapRegionEvent) event);
  }

  public void componentHidden(ComponentEvent event) {
  }

  public void componentMoved(ComponentEvent event) {
  }

  public void componentResized(ComponentEvent event) {
  }

  public void componentShown(ComponentEvent event) {
  }

  public void focusGained(FocusEvent event) {
  }
  
  public void focusLost(FocusEvent event) {
  }

  // Keeps the map region change and (re)starts the wait timer, so that 
  // only the last change within the wait period is processed.
  protected void enqueMapRegionChange(MapRegionEvent event) {
    // Changes at 0, 100 and 200 ms lead to a single processing of the last event at about 450 ms.
    lastEvent = event;
    if (this.waitTimer == null) {
      this.waitTimer = new Timer(WAIT, this);
      this.waitTimer.start();
    } else {
      this.waitTimer.restart();
    }
  }

  // Processing the last map region change  
  public void actionPerformed(ActionEvent event) {

    // The wait timer fires when no further map region change 
    // arrived during the wait period
    if (event.getSource() == waitTimer) {
      // The Swing timer repeats by default. Stopping it and setting it to null makes it fire once,
      // and the next change creates a new timer.
      this.waitTimer.stop();
      waitTimer = null;
      processMapRegionChange(lastEvent);
    }
  }

  // Process a map region change by notifying all layers belonging 
  // to the associated map canvas
  private void processMapRegionChange(MapRegionEvent event) {

    // Nothing is processed until the canvas has a size and a data window.
    if (canvas == null || canvas.getWidth() == 0 || 
          canvas.getHeight() == 0 || canvas.getMapRegion().getDataWindow() == null) {
      return;
    }

    Iterator it;
    Layer layer;

    ArrayList<Layer> failedLayer = new ArrayList<Layer>();
    ArrayList<Throwable> errors = new ArrayList<Throwable>();

    // Layers are visited top-down. A failing layer does not stop the rest, and all failures are
    // reported together afterwards.
    it = canvas.getLayerManager().descendingLayerIterator();
    while (it.hasNext()) {
      layer = (Layer) it.next();
      try {
        if (layer.isVisible()) {
          layer.mapRegionChanged(event);
        }
      } catch (Throwable t) {
        failedLayer.add(layer);
        errors.add(t);
      }
    }
    if (!failedLayer.isEmpty()) {
      canvas.onLayerException(failedLayer, errors);
    }
  }

  // Process a 'handled' event with the layers owned by 
  // the map canvas using this event manager
  private void processInputEvent(EventObject event) {
    // The cursor is reset first, so only a cursor chosen by the layers during this event is
    // applied.
    this.canvas.setCursor(Cursor.getDefaultCursor());

    boolean done;
    Iterator it;
    Layer layer;

    ArrayList<Layer> failedLayer = new ArrayList<Layer>();
    ArrayList<Throwable> errors = new ArrayList<Throwable>();

    it = canvas.getLayerManager().descendingLayerIterator();
    while (it.hasNext()) {
      layer = (Layer) it.next();
      try {
        done = layer.handleEvent(event);
      } catch (Throwable t) {
        failedLayer.add(layer);
        errors.add(t);
        continue;
      }
      // A layer returns true to pass the event on; the first that returns false stops the others,
      // so upper layers take priority.
      if (!done) {
        break;
      }
    }
    // The loop drains tasks added while it runs as well. A failing task is printed and skipped.
    while(this.runLaterList.size() > 0) {
      Runnable r = this.runLaterList.poll();
      try {
        r.run();
      } catch(Exception ex) {
        ex.printStackTrace();
      }
    }
    if (!failedLayer.isEmpty()) {
      canvas.onLayerException(failedLayer, errors);
    }
    // Apply the cursor chosen by the layers.
    this.canvas.actuallySetCursor();

    // Consume the handled input events, except key events.
    if (event instanceof InputEvent && !(event instanceof KeyEvent)) {
      ((InputEvent) event).consume();
    }
  }

  /**
   * The task runs only after the next input event has been processed.
   */
  public void runLater(Runnable r) {
    this.runLaterList.offer(r);
  } 

  public MapCanvas getCanvas() {
    return this.canvas;
  }

  public void setCanvas(MapCanvas canvas) {
    this.canvas = canvas;
  }
}
