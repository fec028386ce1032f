package oracle.spatial.network.nfe.vis.maps.core;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.event.EventListenerList;

/**
 * Default manager for the selection and unselection of 
 * the geo objects of a layer.
 */
public class DefaultSelectionManager<V extends GeoObject> {

  // The list of listeners assigned to this selection manager
  private EventListenerList listenerList;

  // The current selection hashtable
  private Hashtable<Object, Vector<V>> selected;

  // The current selection size
  private int size;

  // The parent layer which own instance of SelectionManager
  private Layer parent = null;

  /**
   * Constructor.
   */
  public DefaultSelectionManager(Layer parent) {

    // Objects are stored per key. size counts all stored objects across every key, and add and
    // remove keep it in step.
    this.parent = parent;
    selected = new Hashtable<Object, Vector<V>>(0);
    size = 0;
    listenerList = new EventListenerList();
  }

  /**
   * Returns <code>true</code> if the object is part of the current 
   * selection list, <code>false</code> otherwise.
   * @param   object the object to check
   * @return  <code>true</code> if the object is selected,
   *              <code>false</code> otherwise.
   */
  public synchronized boolean isSelected(V object) {

    boolean result = false;
    // An object counts as selected when it equals a stored object, or is a subelement of one,
    // under the same key.
    if (size() != 0) {
      Vector selection = selected.get(object.getKey());
      if (selection != null) {
        GeoObject o = null;
        Iterator it = selection.iterator();
        while (it.hasNext()) {
          o = (GeoObject) it.next();
          if (object.equals(o) || object.isSubElementOf(o)) {
            result = true;
            break;
          }
        }
      }
    }
    return result;
  }

  /**
   * Clear the currently selected objects.
   * @return <code>true</code> if the selection list is 
   *              modified, <code>false</code> otherwise.
   */
  public synchronized boolean clear() {
    return clear(true);
  }

  // Internal clear method
  private synchronized boolean clear(boolean fireEvent) {

    boolean result = false;
    // Returns false and fires nothing when the selection is already empty. Event code 2 marks a
    // clear.
    if (size != 0) {
      selected.clear();
      size = 0;
      result = true;
      if (fireEvent)
        fireSelectionChanged(new SelectionEvent(parent, SelectionEvent.TYPE_SELECTION_CLEARED));
    }
    return result;
  }

  /**
   * Returns the current size of this selection.
   * @return The current selection size.
   */
  public synchronized int size() {
    return size;
  }

  /**
   * Returns the current selection.
   * @return The current selection.
   */
  public synchronized List<V> getSelection() {

    // Flattens the per-key vectors into a new list, so changing it leaves the selection untouched.
    // The order across keys follows the hashtable and is not fixed.
    Vector<V> result = new Vector<V>(size());

    Vector vector = null;
    Iterator it = selected.values().iterator();
    while (it.hasNext()) {
      vector = (Vector) it.next();
      result.addAll(vector);  
    }

    return result;
  }

  /**
   * Returns the current selection for the 
   * specified geo object.
   * @return The current selection.
   */
  public synchronized List<V> getSelection(V object) {

    // A copy is returned, and an empty list when nothing is stored under the key.
    Vector<V> result, selection = selected.get(object.getKey());
    if (selection != null) {
      result = new Vector<V>(selection);
    } else {
      result = new Vector<V>(0);
    }
    return result;
  }

  /**
   * This method makes a selection with the specified 
   * list of geo object.
   * @param   list The object list to be selected.
   * @return  <code>true</code> if the selection done,
   *               <code>false</code> otherwise.
   */
  public synchronized boolean setSelection(List<V> list) {

    // The clear fires no event, so the whole replacement fires one event with code 0. The result
    // is true if anything was cleared or added, so a null or empty list still reports a change
    // when the old selection was not empty.
    boolean result = clear(false);
    if (list != null) {
      V object;
      Iterator<V> it = list.iterator();
      while (it.hasNext()) {
        object = it.next();
        if (add(object))
          result = true;
      }
    }
    if (result) {
      fireSelectionChanged(new SelectionEvent(parent, 0));
    }
    return result;
  }

  /**
   * This method updates the current selection list with the 
   * specified set of geo object. If the specified object 
   * already exists in the current selection list, it will be 
   * unselected, otherwise it will be selected. The subelement 
   * of the existing object will be also affected.
   * @param   list The object list to be selected.
   * @return  <code>true</code> if the selection done,
   *              <code>false</code> otherwise.
   */
  public synchronized boolean select(List<V> list) {

    // A null or empty list changes nothing and fires no event.
    if (list == null || list.size() == 0) {
      return false;    
    }

    boolean result = false;

    @SuppressWarnings("rawtypes")
    Hashtable objects = new Hashtable();
    Vector toRemove = new Vector();
    Vector toAdd = new Vector();

    V object;
    Iterator it = list.iterator();
    while (it.hasNext()) {
      object = (V) it.next();
      boolean isReallySelectable = true;  

      Vector<V> selection = selected.get(object.getKey());
      if (selection != null) {
        Iterator it2 = selection.iterator();
        V element, el1, el2;
        while (it2.hasNext()) {
          element = (V) it2.next();
          el1 = el2 = null;
          // An object that is already selected is toggled off.
          if (object.equals(element)) {
            isReallySelectable = false;
            toRemove.add(element);
          } 
          else if (object.isSubElementOf(element)) {
            el1 = element;
            el2 = object;
          }
          else if (element.isSubElementOf(object)) {
            el1 = object;
            el2 = element;
          }
          // el1 is the containing element and el2 the contained one. Neither is added directly.
          // Pairs are grouped by the container's key, then by the container, into a list of its
          // subelements.
          if (el1 != null && el2 != null) {
            isReallySelectable = false;

            Hashtable sub = (Hashtable) objects.get(el1.getKey());
            if (sub == null) {
              sub = new Hashtable();
              objects.put(el1.getKey(), sub);
            }
            Vector list2 = (Vector) sub.get(el1);
            if (list2 == null) {
              list2 = new Vector(1);
              sub.put(el1, list2);
            }
            list2.add(el2);
          }
        }
      }
      if (isReallySelectable) {
        toAdd.add(object);
      }
    }
    Hashtable map;
    Vector list2;
    GeoObject key;
    GeoObject o = null;
    // Each container and its listed subelements are removed, and whatever substract leaves of the
    // container is added back.
    it = objects.values().iterator();
    while (it.hasNext()) {
      map = (Hashtable) it.next();
      Iterator e2 = map.keySet().iterator();
      while (e2.hasNext()) {
        key = (GeoObject) e2.next();
        list2 = (Vector) map.get(key);
        toRemove.add(key);
        toRemove.addAll(list2);

        // Keep the parts of the parent element not covered by its subelements
        Iterator it2 = key.substract(list2).iterator();
        while (it2.hasNext()) {
          o = (GeoObject) it2.next();
          toAdd.add(o);
        }
      }
    }
    // Adds run before removes, so an object found in both lists ends up unselected.
    it = toAdd.iterator();
    while (it.hasNext()) {
      object = (V) it.next();
      if (add(object)) {
        result = true;
      }
    }
    it = toRemove.iterator();
    while (it.hasNext()) {
      object = (V) it.next();
      if (remove(object)) {
        result = true;
      }
    }
    if (result) {
      // A null event is turned into code -1 when the listeners are notified.
      fireSelectionChanged(null);
    }
    return result;
  }

  /**
   * Unselects all the specified geo objects from the 
   * current selection list.
   * @param   list The list of objects to be unselected.
   * @return  <code>true</code> if the selection done,
   *              <code>false</code> otherwise.
   */
  public synchronized boolean unselect(List<V> list) {

    boolean result = false;
    V object;
    // list must not be null here, unlike in setSelection.
    Iterator<V> it = list.iterator();
    while (it.hasNext()) {
      object = it.next();
      if (remove(object)) {
        result = true;
      }
    }
    if (result) {
      fireSelectionChanged(new SelectionEvent(parent, SelectionEvent.TYPE_SELECTION_REMOVED));
    }
    return result;
  }

  /**
   * Adds the specified selection listener to receive selection 
   * events from this selection manager.
   * @param   listener The selection listener.
   */
  public void addSelectionListener(SelectionListener listener) {
    listenerList.add(SelectionListener.class, listener);
  }

  /**
   * Removes the specified selection listener.
   * @param   listener The selection listener.
   */
  public void removeSelectionListener(SelectionListener listener) {
    listenerList.remove(SelectionListener.class, listener);
  }

  /**
   * Fires a selection event to inform all the 
   * specified listeners that the current selection 
   * list is modified.
   * @param   event Event object for selection changed.
   */
  public void fireSelectionChanged(SelectionEvent event) {

    Object[] listeners = listenerList.getListenerList();

    // Entries come in class/listener pairs. Walking backward by two notifies the most recently
    // added listener first. An event is built only when there is at least one listener.
    for (int i = listeners.length - 2; i >= 0; i -= 2) { 
      if (listeners[i] == SelectionListener.class) {
        if (event == null) {
          event = new SelectionEvent(parent, -1);
        }
        ((SelectionListener) listeners[i+1]).selectionChanged(event);
      }
    }
  }

  // Internal add object method
  private boolean add(V object) {

    boolean result = false;
    Vector vector = selected.get(object.getKey());
    if (vector == null) {
      vector = new Vector<V>(1);
      selected.put(object.getKey(), vector);
    }

    // Equal objects are stored only once, and size grows only on a real addition.
    if (!vector.contains(object)) {
      result = vector.add(object);
      size++;
    }
    return result;
  }

  // Internal remove object method
  private boolean remove(V object) {

    boolean result = false;

    Vector vect = selected.get(object.getKey());
    // The key entry is dropped once its vector is empty, so every stored key holds at least one
    // object. size shrinks only on a real removal.
    if ((vect != null) && (vect.remove(object))) {
      if (vect.size() == 0) {
        selected.remove(object.getKey());
      }
      result = true;
      size--;
    }
    return result;
  }
}
