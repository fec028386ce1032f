/*
 * A Swing panel that draws the map by rendering each visible layer of its LayerManager in that
 * manager's order, and whose update method advances visible layers and seeds the MapRegion's data
 * window from layer data MBRs while it has none. Exceptions from a layer are collected and
 * reported after the whole pass, so one failing layer does not stop the rest. The EventManager is
 * registered both as the panel's AWT input listener and as a change listener on the MapRegion, and
 * each setter detaches the old object before attaching the new one. The canvas also listens to
 * task property changes, keeps one progress record per source, and shows the most relevant one in
 * its progress bar.
 */
package oracle.spatial.network.nfe.vis.maps.core;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import oracle.spatial.network.nfe.vis.maps.layer.ui.ProgressIndicatorLayer;

/**
 * This is the main map canvas that renders the map and manages the map events.
 * 
 * The <code>MapCanvas</code> contains components that provides map viewing functionalities.
 * <p>
 * The following are one of the main components:
 * <li><code>LayerManager</code>:  layer controlling mechanism.
 * <li><code>EventManager</code>:  main event and event management.
 * <li><code>MapRegion</code>:     data and viewport (pixels) region management.
 * <li><code>CoreLoop</code>:      thread that performs looping activities.
 * 
 * 
 */
public class MapCanvas extends JPanel implements PropertyChangeListener {

  /**
   * Wall-clock milliseconds spent in the last paintComponent call, including the background paint
   * and error reporting.
   */
  private long paintTime;

  private CoreLoop loop = null;

  private EventManager eventManager = null;

  private LayerManager layerManager = null;

  private MapUndoManager undoManager = null;

  private MapRegion mapRegion = null;

  private JPopupMenu popUpMenu = null;

  private JProgressBar progressBar = new JProgressBar();

  /**
   * Progress state per task source; the "Ready" bean added by the constructor is keyed by itself,
   * so a DONE event from a task never removes it and it is shown again once no newer record
   * remains.
   */
  private Hashtable<Object, ProgressBean> progressRecord = new Hashtable<Object, ProgressBean>();

  /**
   * Cursor requested through setCursor; it reaches the screen only when actuallySetCursor is
   * called.
   */
  private Cursor myCursor = this.getCursor();

  private EventListenerList listenerList = new EventListenerList();

  public MapCanvas() {
    this(null);
  }

  public MapCanvas(LayerManager layerManager) {
    super();

    loop = new CoreLoop(this);

    progressBar.setStringPainted(true);
    ProgressBean bean = new ProgressBean();
    bean.lastModify = System.currentTimeMillis();
    bean.progress = 0;
    bean.string = "Ready";

    progressRecord.put(bean, bean);

    updateBarInfo(bean);

    setFocusable(true);

    // Starts the loop when the panel is shown and stops it when hidden.
    addComponentListener(new ComponentAdapter() {

      @Override
      public void componentShown(ComponentEvent e) {
        // When visible, start the loop
        loop.start();
      }

      @Override
      public void componentHidden(ComponentEvent e) {
        // stop the loop
        loop.stop();
      }
    });

    // The map region is set before the event manager: with no event manager yet, setMapRegion
    // attaches no listener, and setEventManager then registers the manager with this region.
    setLayerManager(layerManager);
    setMapRegion(new MapRegion(this));
    setEventManager(new EventManager());
    setUndoManager(new MapUndoManager());

    loop.start();
  }

  /**
   * Only records the request; nothing changes on screen until actuallySetCursor.
   */
  @Override
  public void setCursor(Cursor cursor) {
    myCursor = cursor;
  }

  public void actuallySetCursor() {
    // Identity comparison skips the superclass call when the requested cursor is already the
    // current one.
    if (myCursor != getCursor()) {
      super.setCursor(myCursor);
    }
  }

  /**
   * Walks up the parent chain and returns the first Frame found, or null when the panel is not
   * inside one.
   */
  public Frame getFrameForDialog() {
    Container c = this;
    while (c != null) {
      if (c instanceof Frame) {
        return (Frame) c;
      } else {
        c = c.getParent();
      }
    }
    return (Frame) null;
  }

  @Override
  protected void paintComponent(Graphics g) {
    long start = System.currentTimeMillis();
    super.paintComponent(g);

    ArrayList<Layer> badLayers = new ArrayList<Layer>();
    ArrayList<Throwable> exceptions = new ArrayList<Throwable>();

    // Each layer gets its own Graphics copy from g.create(), so a layer that changes the
    // transform, clip or color does not affect the layers drawn after it.
    for (Layer layer : getLayerManager()) {
      try {
        if (layer.isVisible()) {
          layer.render((Graphics2D) g.create());
        }
      } catch (Throwable t) {
        badLayers.add(layer);
        exceptions.add(t);
      }
    }
    
    if (!badLayers.isEmpty()) {
      onLayerException(badLayers, exceptions);
    }
    
    paintTime = System.currentTimeMillis() - start;
  }
  
  public long getPaintTime() {
    return paintTime;
  }

  public void update(long duration) {
    ArrayList<Layer> badLayers = new ArrayList<Layer>();
    ArrayList<Throwable> exceptions = new ArrayList<Throwable>();

    for (Layer layer : getLayerManager()) {
      try {
        if (layer.isVisible()) {
          layer.update(duration);
        }

        // Checked for every layer, visible or not, so the data window is seeded from a layer's
        // data MBR only while the region reports none; the quiet setter is used instead of a
        // notifying one.
        if (mapRegion.getDataWindow() == null) {
          Rectangle2D mbr = layer.getDataMBR();

          if (mbr != null) {
            mapRegion.setDataWindowQuietly(mbr);
          }
        }
      } catch (Throwable t) {
        badLayers.add(layer);
        exceptions.add(t);
      }
    }    

    if (!badLayers.isEmpty()) {
      onLayerException(badLayers, exceptions);
    }
  }
  
  /**
   * Pairs layers and throwables by position; both lists are filled together in paintComponent and
   * update, so they have the same length.
   */
  void onLayerException(ArrayList<Layer> badLayers, ArrayList<Throwable> exceptions) {
    Iterator<Layer> it = badLayers.iterator();
    Iterator<Throwable> it2 = exceptions.iterator();

    while (it.hasNext() && it2.hasNext()) {
      Layer nextLayer = it.next();
      Throwable nextThrowable = it2.next();

      System.err.println("Layer \"" + 
                         nextLayer.getName() + "\" (" +
                         nextLayer.getClass().getName() + ") has thrown an exception.");

      nextThrowable.printStackTrace();
      //TODO: toggle visibility to false
    }    
  }

  public LayerManager getLayerManager() {
    return layerManager;
  }

  public void setLayerManager(LayerManager layerManager) {
    // A null argument is replaced by a new LayerManager for this canvas, so getLayerManager never
    // returns null after construction.
    if (layerManager == null) {
      layerManager = new LayerManager(this);
    }

    this.layerManager = layerManager;
    layerManager.setMapCanvas(this);
  }

  public MapUndoManager getUndoManager() {
    return undoManager;
  }

  public void setUndoManager(MapUndoManager undoManager) {
    this.undoManager = undoManager;
  }

  public MapRegion getMapRegion() {
    return mapRegion;
  }

  public void setMapRegion(MapRegion mapRegion) {
    // Moves the event manager's change listener from the old region to the new one; a null region
    // leaves none registered.
    MapRegion oldMapRegion = getMapRegion();

    if (oldMapRegion != null && getEventManager() != null) {
      oldMapRegion.removeChangeListener(getEventManager());
    }

    this.mapRegion = mapRegion;
    if (mapRegion == null) {
      return;
    }

    if (getEventManager() != null) {
      mapRegion.addChangeListener(getEventManager());
    }
  }

  public AffineTransform getViewportTransform() {
    return mapRegion.getViewportTransform();
  }

  /**
   * Looks up the layer by this literal tag; the cast assumes any layer carrying that tag is a
   * ProgressIndicatorLayer.
   */
  public ProgressIndicatorLayer getProgressIndicator() {
    return (ProgressIndicatorLayer) layerManager.getLayerByTag("progresIndicatorLayer");
  }

  public void zoomToLayer(Layer layer) {
    if (layer == null) {
      return;
    }

    Rectangle2D rect = layer.getDataMBR();

    if (rect == null) {
      System.err.println("No data MBR found.");
      return;
    }

    // Maps the MBR's min and max corners to view pixels; the transform may flip an axis, so min
    // and abs rebuild a positive-size box, e.g. corners mapped to (10,200) and (110,50) give x=10,
    // y=50, w=100, h=150.
    AffineTransform dataToView = mapRegion.getViewportTransform();
    Point2D topLeft = new Point2D.Double(rect.getMinX(), rect.getMinY());
    dataToView.transform(topLeft, topLeft);
    Point2D topRight = new Point2D.Double(rect.getMaxX(), rect.getMaxY());
    dataToView.transform(topRight, topRight);

    Rectangle2D targetBox =
      new Rectangle2D.Double(Math.min(topLeft.getX(), topRight.getX()),
                             Math.min(topLeft.getY(), topRight.getY()),
                             Math.abs(topRight.getX() - topLeft.getX()),
                             Math.abs(topRight.getY() - topLeft.getY()));

    mapRegion.zoomBox(targetBox);
  }

  public EventManager getEventManager() {
    return eventManager;
  }

  /**
   * Sets this event manager as the main event manager of this <code>MapCanvas</code>
   * 
   * @param eventManager the event manager to be used.
   * @see EventManager
   */
  public void setEventManager(EventManager eventManager) {
    // The old manager loses its canvas, its six AWT listener registrations and its region
    // listener; passing null leaves the canvas with no input handling.
    EventManager oldManager = getEventManager();

    if (oldManager != null) {
      oldManager.setCanvas(null);
      removeMouseListener(oldManager);
      removeKeyListener(oldManager);
      removeMouseMotionListener(oldManager);
      removeMouseWheelListener(oldManager);
      removeComponentListener(oldManager);
      removeFocusListener(oldManager);

      if (getMapRegion() != null) {
        getMapRegion().removeChangeListener(oldManager);
      }
    }

    this.eventManager = eventManager;

    if (eventManager == null) {
      return;
    }

    eventManager.setCanvas(this);
    addMouseListener(eventManager);
    addKeyListener(eventManager);
    addMouseMotionListener(eventManager);
    addMouseWheelListener(eventManager);
    addComponentListener(eventManager);
    addFocusListener(eventManager);

    if (getMapRegion() != null) {
      getMapRegion().addChangeListener(eventManager);
    }
  }

  public CoreLoop getCoreLoop() {
    return loop;
  }

  public void setCoreLoop(CoreLoop loop) {
    this.loop = loop;
  }

  public void setPopupMenu(JPopupMenu popUpMenu) {
    this.popUpMenu = popUpMenu;
  }

  public JPopupMenu getPopupMenu() {
    return this.popUpMenu;
  }

  public void addChangeListener(ChangeListener l) {
    listenerList.add(ChangeListener.class, l);
  }

  public void removeChangeListener(ChangeListener l) {
    listenerList.remove(ChangeListener.class, l);
  }

  /**
   * Notifies listeners last to first, sharing one ChangeEvent that is created only when a
   * ChangeListener is present.
   */
  protected void fireStateChanged() {
    // Guaranteed to return a non-null array
    Object[] listeners = listenerList.getListenerList();
    // Process the listeners last to first, notifying
    // those that are interested in this event
    ChangeEvent changeEvent = null;
    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      if (listeners[i] == ChangeListener.class) {
        if (changeEvent == null) {
          changeEvent = new ChangeEvent(this);
        }
        ((ChangeListener) listeners[i + 1]).stateChanged(changeEvent);
      }
    }
  }

  /**
   * "state" and "progress" are the names of SwingWorker's own bound properties, so a worker can
   * report here directly.
   */
  public static final String PROGRESS_STATE = "state";

  public static final String PROGRESS_VALUE = "progress";

  public static final String PROGRESS_STRING = "progressString";

  public static final String PROGRESS_INDETERMINATE =
    "progressIndeterminate";

  /**
   * Convenience overload that wraps its arguments in a PropertyChangeEvent.
   */
  public void propertyChange(Object source,
                             String propertyName,
                             Object oldValue,
                             Object newValue) {
    propertyChange(new PropertyChangeEvent(source,
                                           propertyName,
                                           oldValue,
                                           newValue));
  }

  public void propertyChange(PropertyChangeEvent evt) {
    final Object source = evt.getSource();
    ProgressBean sourceBean = progressRecord.get(source);
    if (sourceBean == null) {
      // A cancelled worker with no record gets none, so its later events are ignored as well.
      if (source instanceof SwingWorker &&
          ((SwingWorker) source).isCancelled() == true) {
        // no progress has been returned and the worker is cancelled
        // no need to worry about the progress any more
        return;
      }
      sourceBean = new ProgressBean();
      progressRecord.put(source, sourceBean);
    }
    String propertyName = evt.getPropertyName();
    Object newValue = evt.getNewValue();
    if (PROGRESS_VALUE.equals(propertyName)) {
      // Values must be an Integer, String or Boolean respectively; another type throws
      // ClassCastException, and a null progress fails on unboxing.
      sourceBean.progress = (Integer) newValue;
    } else if (PROGRESS_STRING.equals(propertyName)) {
      sourceBean.string = (String) newValue;
    } else if (PROGRESS_INDETERMINATE.equals(propertyName)) {
      sourceBean.indeterminate = (Boolean) newValue;
    } else if (PROGRESS_STATE.equals(propertyName)) {
      // On DONE the source's record is dropped and the bar switches to the most recently modified
      // remaining record, returning without stamping the dropped bean.
      if (newValue == SwingWorker.StateValue.DONE) {
        progressRecord.remove(source);

        // Get the last progress
        ProgressBean lastBean = null;
        for (ProgressBean bean : progressRecord.values()) {
          if (lastBean == null || bean.lastModify > lastBean.lastModify) {
            lastBean = bean;
          }
        }

        if (lastBean != null) {
          updateBarInfo(lastBean);
          return;
        }
      }
    }
    // Stamping the bean makes it the newest, so it is chosen if another task finishes next.
    sourceBean.lastModify = System.currentTimeMillis();
    updateBarInfo(sourceBean);
  }

  /**
   * A bean with a null string leaves the bar untouched, including its value; the percent suffix
   * appears only for progress above zero.
   */
  private void updateBarInfo(ProgressBean bean) {

    if (bean.string != null) {
      String string = bean.string;
      String progress = "";
      if (bean.progress > 0) {
        progress = " [" + bean.progress + "%]";
      }

      // getGraphics returns null while the bar is not displayable, and the text is then set
      // without truncation.
      Graphics gr = progressBar.getGraphics();
      if (gr != null) {
        FontMetrics fm = gr.getFontMetrics(progressBar.getFont());

        int stringWidth = fm.stringWidth(string);
        int progressWidth = fm.stringWidth(progress);

        if (stringWidth + progressWidth > progressBar.getWidth()) {
          // Cuts the text in proportion to the width left for it, e.g. a 40-character, 400-pixel
          // string with a 50-pixel suffix in a 250-pixel bar gives (int)(40 * 200/400) - 1 = 19
          // characters.
          int newLength = (int) (string.length() *
            ((1.0 * progressBar.getWidth() - progressWidth) / stringWidth)) -
            1;

          // When the suffix alone fills the bar, newLength is not positive and the text stays
          // uncut.
          if (newLength > 0 && newLength <= string.length()) {
            string = string.substring(0, newLength);
          }
        }
      }

      progressBar.setIndeterminate(bean.indeterminate);
      progressBar.setString(string + progress);
      progressBar.setValue(bean.progress);
    }
  }

  public JProgressBar getProgressBar() {
    return progressBar;
  }

  /**
   * Progress state of one source; lastModify stays -1 until the bean is first stamped.
   */
  private class ProgressBean {
    public long lastModify = -1L;

    public String string = null;

    public int progress = 0;

    public boolean indeterminate = false;
  }
}
