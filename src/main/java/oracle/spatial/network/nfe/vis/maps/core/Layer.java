package oracle.spatial.network.nfe.vis.maps.core;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.EventObject;
import java.util.List;

import javax.swing.Icon;

import oracle.spatial.network.nfe.vis.maps.util.PropertySupport;

import org.w3c.dom.Element;

/**
 * Defines a basic layer functionality.
 * 
 */
public interface Layer extends PropertySupport {

  /**
   * Property keys are fully qualified names so they cannot clash with property keys defined
   * elsewhere.
   */
  public static final String PROPERTY_NAME = "oracle.spatial.network.nfe.vis.maps.core.Layer.name";

  public static final String PROPERTY_VISIBLE = "oracle.spatial.network.nfe.vis.maps.core.Layer.visible";

  public static final String PROPERTY_SRID = "oracle.spatial.network.nfe.vis.maps.core.Layer.srid";

  public static final String PROPERTY_PROVIDERID = "oracle.spatial.network.nfe.vis.maps.core.Layer.providerid";

  /**
   * Gets the layer name.
   */
  public String getName();

  /**
   * Sets a name to this layer.
   */
  public void setName(String name);

  /**
   * Returns true if the layer is visible; false otherwise.
   * 
   * @return true if this layer is visible.
   */
  public boolean isVisible();

  /**
   * Sets the visible flag to this layer.
   * 
   * @param visible the visible flag; true means visible, false otherwise.
   */
  public void setVisible(boolean visible);

  /**
   * Clear all objects in this layer for reuse.
   */
  public void clear();

  /**
   * Handle received events.
   * 
   * @param event event to be handled.
   * @return true to pass the event on to the next layer; false if this layer consumed it.
   */
  public boolean handleEvent(EventObject event);

  /**
   * Update the layer as requested by the core event loop operations. The loop
   * here can be a user interface core loop.
   * 
   * @param loopCountMS number of miliseconds since last update.
   */
  public void update(long loopCountMS);

  /**
   * Renders this layer to the canvas.
   * 
   * @param graphics2D the Graphics2D that to be used in rendering the layer.
   * @return the overhead for rendering; 0 means no overhead.
   */
  public long render(Graphics2D graphics2D);

  /**
   * Test which GeoObjects in this layer are at the point x, y. The test is
   * based on a small rectangle at the center (x,y) whose dimensions are
   * radius*2 x radius*2.
   * 
   * @param x x-position where the rectangle is created.
   * @param y y-position from where the rectangle is created.
   * @param radius the radius of the rectangle. The actual width and height of
   *          the rectangle is 2*radius
   * @return list of GeoObjects that are at x,y.
   */
  public List<GeoObject> hitTest(int x, int y, int radius);

  /**
   * Test which GeoObjects are in the rectangle in this layer.
   * 
   * <p>
   * This method is usually used for rectangle selection. For point-based
   * selections, please see {@link #hitTest(int, int, int)}
   * 
   * @param rect the defined rectangle.
   * @param filter the operation filter to be calculated in rendering. This
   *          values are OR'ed values. Please see
   *          <code>oracle.lbs.mapclient.util.MapCanvasQuery</code> for more
   *          details.
   * @return list of GeoObjects that are in the rectangle.
   * @see oracle.lbs.mapclient.util.MapCanvasQuery
   */
  public List<GeoObject> hitTest(Rectangle2D rect, int filter);

  /**
   * Sets the Map Canvas associated with this layer.
   */
  public void setCanvas(MapCanvas canvas);

  /**
   * Returns the Map Canvas associated with this layer.
   */
  public MapCanvas getCanvas();

  /**
   * This callback is invoked whenever the map region changed.
   */
  public void mapRegionChanged(MapRegionEvent e);

  /**
   * Repaints this component.
   */
  public void repaint();

  /**
   * Returns an icon associated to this layer.
   * 
   * <p/>
   * 
   * This icon is used in layer list which is displayed in
   * <code>LayerManagerPanel</code>.
   */
  public Icon getIcon();

  /**
   * Returns the SRID for the coordinate system used to maintain coordinates of
   * geo objects.
   * 
   * <p/>
   * 
   * Return -1 if the coordinate system is not the standard coordinate system
   * (i.e. coordinates are not WGS-84 values). In such case, rendering will be
   * done based on the layer provided transformation (see
   * <code>getTransform</code>) and passth trhough. Else, rendering service is
   * responsible for transforming WGS-84 value to corresponding data window
   * before sending them to rendering engine.
   * 
   * @see oracle.spatial.network.nfe.vis.maps.mapgen.server.CoordinateTransformationService
   * 
   */
  public int getSRID();

  /**
   * Sets the SRID to this layer. This set method is used to when the layer
   * created a request to service.
   */
  public void setSRID(int value);

  /**
   * Returns the MBR (WGS-84) of the data managed by this layer.
   */
  public Rectangle2D getDataMBR();

  /**
   * Returns a full extend that can be retrieved using this layer. This is
   * usually in the top-most level of the Domain Model (i.e. using servoce
   * provider map model) or other layers' MBR.
   */
  public Rectangle2D getFullExtent();

  /**
   * Called when the layer is attached to a source; pairs with removed.
   */
  public void added(Object source);

  /**
   * Called when the layer is detached from the source given to added.
   */
  public void removed(Object source);

  /**
   * Creates an output XML element that defines this layer type. This element
   * must pass validation scheme as defined in LayerSchema.xsd
   */
  public Element toXMLElement();

  /**
   * Initializes the given XML element to the current layer.
   */
  public void fromXMLElement(Element element);

  /**
   * Returns a Provider ID that Layer wants to be designated to.
   * 
   * @return provider id in form of a string.
   * @see MapRegion
   */
  public String getProviderID();

  /**
   * Package-private in effect only by declaration style; interface members are implicitly public.
   */
  void setProviderID(String provider);
}
