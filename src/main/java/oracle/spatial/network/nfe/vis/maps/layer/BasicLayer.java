package oracle.spatial.network.nfe.vis.maps.layer;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.EventObject;
import java.util.List;
import java.util.Properties;

import javax.swing.Icon;

import oracle.spatial.network.nfe.vis.maps.core.GeoObject;
import oracle.spatial.network.nfe.vis.maps.core.Layer;
import oracle.spatial.network.nfe.vis.maps.core.MapCanvas;
import oracle.spatial.network.nfe.vis.maps.core.MapRegionEvent;
import oracle.spatial.network.nfe.vis.maps.util.PropertySupportObject;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The BasicLayer is a skeleton implementation of a Layer.
 * Developers wishing to build their own layer should consider using this as 
 * their base.
 */
public class BasicLayer implements Layer {
  protected MapCanvas canvas = null;
  protected PropertySupportObject properties = new PropertySupportObject(this);


  /**
   * The defaults are set before setCanvas so a subclass overriding setCanvas can already read
   * name, visibility and SRID; subclasses override the name default after super() returns.
   */
  public BasicLayer(MapCanvas canvas) {
    properties.setDefaultProperty("oracle.spatial.network.nfe.vis.maps.core.Layer.name","Basic Layer");
    properties.setDefaultProperty("oracle.spatial.network.nfe.vis.maps.core.Layer.visible",Boolean.toString(true));
    properties.setDefaultProperty("oracle.spatial.network.nfe.vis.maps.core.Layer.srid", Integer.toString(0));
    setCanvas(canvas);
  }


  // The basic layer does not set a provider by default.
  public String getProviderID() {return (getProperty("oracle.spatial.network.nfe.vis.maps.core.Layer.providerid"));}
  public void setProviderID(String id) {setProperty("oracle.spatial.network.nfe.vis.maps.core.Layer.providerid",id);}
  
  
  // Basic layer has no icon
  public Icon getIcon() {return null;}
  
  
  public Properties getProperties() {
    return (this.properties);
  }
  
  
  public Element toXMLElement() {
    XMLDocument doc = new XMLDocument();
    doc.setXmlVersion("1.0");
    Element layer = doc.createElement("layer");
    layer.setAttribute("class",getClass().getCanonicalName());
    
    // An empty property set writes a bare <layer> element carrying only the class name, so
    // fromXMLElement sees no properties child and keeps the defaults.
    if (properties.size() > 0) {
      try {
        // The properties element belongs to another document, so it is adopted into this one
        // before appending.
        Element el0 = properties.toXMLElement();
        if (el0 != null) 
          layer.appendChild(doc.adoptNode(el0));
      } catch (IOException e) {
        // Serialization failures are only printed; the caller still gets a layer element, just
        // without its properties.
        e.printStackTrace();
      } catch (SAXException e) {
        e.printStackTrace();
      }
    }
    return (layer);
  }
  
  
  /**
   * Only the first properties element found anywhere below el is read; later ones are ignored. The
   * node must be an XMLElement, or the cast throws.
   */
  public void fromXMLElement(Element el) {
    NodeList els = el.getElementsByTagName("properties");
    if (els != null && els.getLength() > 0) {
      try {
        properties.fromXMLElement((XMLElement)els.item(0));
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  
  public String getName() {
    return (getProperty("oracle.spatial.network.nfe.vis.maps.core.Layer.name"));
  }
  public void setName(String iname) {
    setProperty("oracle.spatial.network.nfe.vis.maps.core.Layer.name",iname);
  }

  public boolean isVisible() {
    // Any value other than "true", ignoring case, including null, reads as not visible.
    return (Boolean.parseBoolean(getProperty("oracle.spatial.network.nfe.vis.maps.core.Layer.visible")));
  }
  public void setVisible(boolean v) {
    setProperty("oracle.spatial.network.nfe.vis.maps.core.Layer.visible",Boolean.toString(v));
  }
  
  
  // Pass-though calls for a fully-functional property support implementation
  public String getProperty(String key) {return (properties.getProperty(key));}
  public String getProperty(String key, String def) {
    return (properties.getProperty(key,def));
  }
  public String setProperty(String key, String value) {
    return (properties.setProperty(key,value));}
  public void   addPropertyChangeListener(PropertyChangeListener src) {
    properties.addPropertyChangeListener(src);}
  public void   addPropertyChangeListener(String key,PropertyChangeListener src) {
    properties.addPropertyChangeListener(key,src);}
  public PropertyChangeListener[] getPropertyChangeListeners() {
    return (properties.getPropertyChangeListeners());}
  public PropertyChangeListener[] getPropertyChangeListeners(String key) {
    return (properties.getPropertyChangeListeners(key));}
  public void   removePropertyChangeListener(PropertyChangeListener src) {
    properties.removePropertyChangeListener(src);}
  public void   removePropertyChangeListener(String key,PropertyChangeListener src) {
    properties.removePropertyChangeListener(key,src);}
    
    
  /**
   * Called on change to layers in an attempt to free resources, however possible.
   */
  public void clear() {
  }


  public MapCanvas getCanvas() {return canvas;}

  public void setCanvas(MapCanvas c) {
    canvas = c;
  }

  /**
   * Handles the event if it is desired by the Layer.  
   * NOTE: Basic Layer implementation just passes through the event with no
   * action.
   * 
   *  @param evt the AWT event being listened for by the layer
   *  @return true if the event should be passed to the next renderer, if any
   *  @see #isMyEvent(EventObject)
   */
  public boolean handleEvent(EventObject evt) {
    // A hidden layer neither handles nor blocks events; it always lets them pass on.
    if (!isVisible()) return true;
    
    if (isMyEvent(evt)) {  // now handle event
      // -999 marks that the event carried no pointer position, as with non-mouse events.
      int x = -999, y = -999;
      if (evt instanceof MouseEvent) {
        x = ((MouseEvent)evt).getX();
        y = ((MouseEvent)evt).getY();
      }
      // Order is cursor, then handling, then the propagation decision, so propagateEvent can see
      // state changed by handleTheEvent.
      setMyCursor(x,y);
      handleTheEvent(evt);
      return (propagateEvent(evt));
    }
    else {  // not an event this layer cares about; pass it on
      return (true);
    }
  }
  
  
  /**
   * Set the mouse cursor in response to the event.
   * By default it does nothing.
   * @param x x of the mouse
   * @param y y of the mouse
   */
  protected void setMyCursor(int x,int y) {}
  
  
  /**
   * Determine whether we are interested in hanging onto this event.
   * By default we are uninterested in ALL events.  This is secure.  Open-minded
   * layer designers who wish to participate in hovering should override this
   * to return true upon receipt of mouse motion events.  Just be sure to keep
   * in on your side of the street, courteously allowing others to take care of
   * their events with the respective layers needed to do so.
   * @param evt the event in question
   * @return true if the layer is interested in the event evt
   */
  protected boolean isMyEvent(EventObject evt) {
    // With false here, the default layer never handles anything and handleEvent always returns
    // true.
    return (false);
  }
  

  /**
   * Determine whether the current event should propagate to the next renderer.  
   * We have dealt with the event and would like to discourage others from doing so.  
   * 
   * @param evt the EventObject placed in this renderer's charge
   * @return true if you think the event should pass through this layer to the next
   * renderer
   */
  protected boolean propagateEvent(EventObject evt) {
    // Only reached for events the layer claimed, so a claimed event stops at this layer unless a
    // subclass overrides this.
    return (false);
  }
  
  
  /**
   * Handle the event and take action.
   * By default, takes no action.
   * @param evt the event
   */
  protected void handleTheEvent(EventObject evt) {
  }
  

  /**
   * Render the map data in the data window.
   * 
   * Is basic layer, renders nothing and reports no time.
   * 
   * @param g a Graphics2D context which has been pre-configured
   * @return the default value is 0; otherwise, an approximate number of milliseconds the 
   * rendering operation took.
   */
  public long render(Graphics2D g) {
    return (0);
  }


  public void mapRegionChanged(MapRegionEvent mre) {
  }


  public void update(long t) {
  }
  
  
  public void repaint() {
  }
  
  
  // Does nothing by default
  public List<GeoObject> hitTest(int x, int y,int ptol) {
    // Callers must treat null as no hits; no empty list is returned.
    return (null);
  }
  
  
  // Does nothing by default
  public List<GeoObject> hitTest(Rectangle2D bnds,int ptol) {
    return (null);
  }
  
 
 
  public int getSRID() {
    // Throws NumberFormatException if the srid property was set to a non-integer or removed with
    // no default.
    return (Integer.parseInt(getProperty("oracle.spatial.network.nfe.vis.maps.core.Layer.srid")));
  }


  public void setSRID(int srid) {
    setProperty("oracle.spatial.network.nfe.vis.maps.core.Layer.srid", Integer.toString(srid));
  }

  
  // Default implementation returns null
  public Rectangle2D getDataMBR() {
    return (null);  // getDataMBR is not meaningful to basic layer
  }

  
  // Default implementation returns null
  public Rectangle2D getFullExtent() {
    return (null);
  }


  /**
   * This event is called when a Layer is added to a LayerManager.
   * If the layer is added directly to a MapCanvas, it receives the
   * MapCanvas directly.
   */
  public void added(Object parent) {
    // Parents other than a MapCanvas, such as a layer manager, leave the current canvas unchanged.
    if (parent instanceof MapCanvas)
      setCanvas((MapCanvas)parent);
  }


  public void removed(Object parent) {
    // Only removal from a MapCanvas drops the canvas reference; other parents leave it set.
    if (parent instanceof MapCanvas)
      canvas = null;
  }
}
