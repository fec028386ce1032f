package oracle.spatial.network.nfe.vis.maps.core;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * A simple hovering manager that supports a single hovering object.
 * 
 * <p>
 * Note: This class can change it's state when a <code>GeoObject</code>'s
 * key is changed.
 * </p>
 *  
 */
public class HoverManager {

  EventListenerList listenerList = new EventListenerList();
  private GeoObject hover = null;

  public HoverManager() {
    hover = null;
  }

  /**
   * Sets the <code>GeoObject</code> that the mouse is hovering. 
   */
  public void setHover(GeoObject hover) {
    // Setting null over an empty hover, or the same instance again, fires no change event; any
    // other assignment notifies listeners.
    if (this.hover==null && hover==null) {
      return;
    } else if (this.hover!=null && this.hover==hover) {
      return;
    } else {
      this.hover = hover;
      fireStateChanged();
    }
  }

  /**
   * Clears the hover.
   */
  public void clear() {
    if (hover != null) {
      hover = null;
      fireStateChanged();
    }
  }

  /**
   * Returns the <code>GeoObject</code> hover object.
   */
  public GeoObject getHover() {
    return hover;
  }

  /**
   * Returns the number of hovered objects (0 or 1).
   */
  public int size() {
    // At most one object is ever held, so the count is only ever 0 or 1.
    return (hover==null)?0:1;
  }

  /**
   * Test if an object is in hover.
   * 
   * @param object The object to test.
   * @return true if the objet is in hover, false otherwise.
   */
  public boolean isHover(GeoObject object) {
    if (hover == null) {
      return false;
    } else {
      if (hover.getKey()!=null) {
        // Keys are compared by reference, not with equals, so two distinct but equal key objects
        // are treated as different hovers.
        if (hover.getLayer() == object.getLayer() && hover.getKey()==object.getKey()) {
          return true;
        }
      } else {
         // Without a key, only the same instance in the same layer counts as hovered.
         if (hover.getLayer() == object.getLayer() && hover==object) return true; 
      }
    }
    return false;
  }
  
  /**
   * Adds a listener to the hover manager.
   * 
   * @param listener the listner to be added.
   */
  public void addChangeListener(ChangeListener listener) {
    listenerList.add(ChangeListener.class, listener);
  }

  /**
   * Removes a listener from this hover manager.
   * 
   * @param listener the listener to be removed.
   */
  public void removeChangeListener(ChangeListener listener) {
    listenerList.remove(ChangeListener.class, listener);
  }

  /*
   * Notifies changes in this manager
   */
  protected void fireStateChanged() {
    // Guaranteed to return a non-null array
    Object[] listeners = listenerList.getListenerList();
    // Process the listeners last to first, notifying
    // those that are interested in this event
    ChangeEvent changeEvent = null;
    // The listener list stores class and listener in pairs, so the loop steps by two and creates
    // the event lazily, only if a listener is present.
    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      if (listeners[i] == ChangeListener.class) {
        if (changeEvent == null) {
          changeEvent = new ChangeEvent(this);
        }
        ((ChangeListener) listeners[i + 1]).stateChanged(changeEvent);
      }
    }
  }
}
