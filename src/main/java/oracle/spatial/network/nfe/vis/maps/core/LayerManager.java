package oracle.spatial.network.nfe.vis.maps.core;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * This class is responsible for managing the list of Layer objects that a {@link MapCanvas} will
 * display and is helpful to set and maintain the order various layers and tagging of layers.
 * 
 * Note: <code>LayerManager</code> allows the tracking of the order of multiple layers of same type.
 * This ordering is to handle the display of multiple layers at same geographic positions.
 * 
 * Note: If a layer is added or removed to this manager an event will be fired if listeners are
 * added to this MapCanvas layermanager.
 * <p>
 * 
 * @see MapCanvas
 * @see Layer
 */
public class LayerManager implements Collection<Layer>,
        EditChangeListener, SelectionListener, PropertyChangeListener
{

  /**
   * The canvas is passed to Layer.added and Layer.removed. addBefore also compares it with a
   * layer's own canvas.
   */
  protected MapCanvas canvas = null; // required for layer
                                     // added/removed calls

  /**
   * A TreeMap to store and maintain the starting index/position of unique positions
   */
  protected TreeMap<Integer, LinkedEntry<Integer, Layer>> positionStartMap =
          new TreeMap<Integer, LinkedEntry<Integer, Layer>>();

  /**
   * A HashMap of all entries in this Manager
   */
  protected HashMap<Layer, LinkedEntry<Integer, Layer>> entries =
          new HashMap<Layer, LinkedEntry<Integer, Layer>>();

  /**
   * Pointer to the the start of the nest of entries
   */
  protected LinkedEntry<Integer, Layer> header = new LinkedEntry<Integer, Layer>(null, null,
          null, null, null);

  /**
   * List of listeners to be notified of events
   */
  protected EventListenerList listenerList = new EventListenerList();

  /**
   * Property change support for notifications of property changes.
   */
  protected PropertyChangeSupport propChangeSupport = new PropertyChangeSupport(this);

  /** Constructs a LayerManager object with a valid canvas parameter
   * 
   * @param canvas canvas to which this layer is attached */
  public LayerManager(MapCanvas canvas)
  {
    // The canvas must be set before any layer is added, because addBefore compares against it and
    // passes it to Layer.added. A null canvas throws IllegalArgumentException here.
    setMapCanvas(canvas);
    // The header is a sentinel in a circular doubly-linked list. When it points to itself the list
    // is empty. Every walk stops when it comes back to the header, and an append is an insert
    // before the header.
    header.next = header.previous = header;
  }

  /**
   * Constructs a LayerManager object with a valid canvas parameter from an existing Collections.
   *
   * Note: This is an addition convenience method and can be used for creating a copy of another
   * layer manager or Collection of layers.
   * 
   * @param canvas canvas to which this layer is attached
   */
  public LayerManager(MapCanvas canvas, Collection<? extends Layer> c)
  {
    this(canvas);
    addAll(c);
  }

  // modification operations

  /**
   * Adds a {@link Layer} to this <code>LayerManager</code> at the end of the last position
   *
   * @param layer Layer to add
   * @return true if addition to the layer is added successfully
   */
  /*
   * (non-Javadoc) Adds an object to this collection @see java.util.Collection#add(Object)
   */
  public synchronized boolean add(Layer layer)
  {
    return addLast(layer, null, null, true);
  }

  /**
   * Adds a {@link Layer} to this <code>LayerManager</code> at the end of the given position
   *
   * @param layer Layer to add
   * @param position Integer to set a unique position for this Layer
   * @return true if addition to the layer is added successfully
   */
  public synchronized boolean add(Layer layer, Integer position)
  {
    return addLast(layer, position, null, true);
  }

  /**
   * Adds a {@link Layer} to this <code>LayerManager</code> at the beginning of the list of layers.
   * Calling this method is same as invoking addFirst(layer,null)
   *
   * @param layer Layer to add
   * @return true if addition to the layer is added successfully
   */
  public synchronized boolean addFirst(Layer layer)
  {
    return addFirst(layer, null, null, true);
  }

  /**
   * Adds a {@link Layer} to this <code>LayerManager</code> at the beginning of the list of layers.
   *
   * @param layer Layer to add
   * @param position Integer to set a unique position for this Layer
   * @return true if addition to the layer is added successfully
   */
  public synchronized boolean addFirst(Layer layer, Integer position)
  {
    return addFirst(layer, position, null, true);
  }

  /**
   * Adds a {@link Layer} to this <code>LayerManager</code> at the start of the specified position
   * (if provided)
   *
   * @param layer Layer to add
   * @param position Integer to set a unique position for this Layer
   * @param tags tags of the Layer
   * @param fire whether listeners are notified
   * @return true if addition to the layer is added successfully
   */
  private synchronized boolean addFirst(Layer layer, Integer position, TreeSet<String> tags,
          boolean fire)
  {
    // A null layer or one already held is rejected. Each layer appears at most once, because
    // entries maps each layer to exactly one node.
    if (layer == null || contains(layer))
    {
      return false;
    }
    // With no position given, the layer joins the lowest existing position. On an empty manager it
    // gets position 1.
    if (position == null)
    {
      if (isEmpty())
      {
        position = 1;
      }
      else
      {
        position = positionStartMap.firstKey();
      }
    }
    LinkedEntry<Integer, Layer> e = header;
    // ceilingEntry finds the start of the first run at or above this position, and the layer is
    // inserted before it. With runs 1,1,3 and position 2, the layer lands between the 1s and the 3
    // and starts a new run. If no run is at or above the position, e stays at the header and the
    // layer is appended.
    Map.Entry<Integer, LinkedEntry<Integer, Layer>> mapEntry =
            positionStartMap.ceilingEntry(position);
    if (mapEntry != null)
    {
      e = mapEntry.getValue();
    }
    return addBefore(position, layer, tags, e, fire) != null;
  }

  /**
   * Adds a {@link Layer} to this <code>LayerManager</code> at the end of the list of layers. Calling
   * this method is same as invoking addLast(layer,null)
   *
   * @param layer Layer to add
   * @return true if addition to the layer is added successfully
   */
  public synchronized boolean addLast(Layer layer)
  {
    return addLast(layer, null, null, true);
  }

  /**
   * Add layer to this <code>LayerManager</code> at the end of the list of layers
   *
   * @param layer Layer to add
   * @param position Integer to set a unique position for this Layer
   * @return true if addition to the layer is added successfully
   */
  public synchronized boolean addLast(Layer layer, Integer position)
  {
    return addLast(layer, position, null, true);
  }

  /**
   * Adds a {@link Layer} to this <code>LayerManager</code> at the end of the specified position (if
   * provided)
   *
   * @param layer Layer to add
   * @param position Integer to set a unique position for this Layer
   * @param tags tags of the Layer
   * @param fire whether listeners are notified
   * @return true if addition to the layer is added successfully
   */
  private synchronized boolean addLast(Layer layer, Integer position, TreeSet<String> tags,
          boolean fire)
  {
    if (layer == null || contains(layer))
    {
      return false;
    }
    // With no position given, the layer joins the highest existing position. On an empty manager
    // it gets position 1.
    if (position == null)
    {
      if (isEmpty())
      {
        position = 1;
      }
      else
      {
        position = positionStartMap.lastKey();
      }
    }
    LinkedEntry<Integer, Layer> e = header;
    // higherEntry finds the start of the next run above this position. Inserting before it makes
    // the layer the last of its run. With runs 1,1,3 and position 1, the layer goes just before
    // the 3.
    Map.Entry<Integer, LinkedEntry<Integer, Layer>> mapEntry =
            positionStartMap.higherEntry(position);
    if (mapEntry != null)
    {
      e = mapEntry.getValue();
    }
    return addBefore(position, layer, tags, e, fire) != null;
  }

  /**
   * Removes and returns the first element from this list.
   *
   * @return the first element from this list.
   */
  public synchronized Layer removeFirst()
  {
    return remove(header.next, true);
  }

  /**
   * Removes and returns the first element from this list at the specified position.
   *
   * @return Layer at the first element from this list
   */
  public synchronized Layer removeFirst(Integer position)
  {
    // positionStartMap holds the first node of the run. An unknown position gives null, so nothing
    // is removed.
    return remove(positionStartMap.get(position), true);
  }

  /**
   * Removes and returns the last element from this list.
   *
   * @return the last element from this list.
   */
  public synchronized Layer removeLast()
  {
    return remove(header.previous, true);
  }

  /**
   * Removes and returns the last element from this list at the specified position.
   *
   * @return the last element from this list.
   */
  public synchronized Layer removeLast(Integer position)
  {
    LinkedEntry<Integer, Layer> e = header;
    // The node before the start of the next higher run, or before the header, is the last node at
    // or below this position. It is removed only if it really has this position. The position must
    // not be null.
    Map.Entry<Integer, LinkedEntry<Integer, Layer>> mapEntry =
            positionStartMap.higherEntry(position);
    if (mapEntry != null)
    {
      e = mapEntry.getValue();
    }
    // This guard makes sure an unused position removes nothing, even when a lower run ends just
    // here.
    if (!position.equals(e.previous.position))
    {
      return null;
    }
    return remove(e.previous, true);
  }

  // Extensions

  /** Retrieves the object at the specified position.
   * 
   * @param index Index specifying the position of obtain object in this list.
   * @return The indexed object. The first object has index zero.
   * @throws IndexOutOfBoundsException if the index is less than zero or greater than or equal to
   *           <var>n</var>, where <var>n</var> is the size of this collection. */
  public synchronized Layer get(int index)
  {
    // Index 0 is the first layer in list order. Access is linear in the index.
    if (index < 0 || index >= size())
    {
      throw new IndexOutOfBoundsException("Index [" + index + "] out of bounds 0-" +
              (size() - 1));
    }
    Layer obj = null;
    Iterator<Layer> i = this.iterator();
    // The loop starts at -1, so next() is called index+1 times. For index 2 it runs with a = -1, 0
    // and 1 and returns the third layer.
    for (int a = -1; a < index && i.hasNext(); a++)
    {
      obj = i.next();
    }
    return obj;
  }

  /** Retrieves the first object in the list.
   * 
   * @return first object */
  public synchronized Layer getFirst()
  {
    return header.next.element;
  }

  /** Retrieves the first object in the list of specified position.
   * 
   * @param position specific position of the object.
   * @return object at defined position. */
  public synchronized Layer getFirst(Integer position)
  {
    Layer obj = null;
    LinkedEntry<Integer, Layer> e = positionStartMap.get(position);
    if (e != null)
    {
      obj = e.element;
    }
    return obj;
  }

  /** Retrieves the last object in the list.
   * 
   * @return last object */
  public synchronized Layer getLast()
  {
    return header.previous.element;
  }

  /** Retrieves the last object in the list of specified position.
   * 
   * @param position specific position of the object.
   * @return last object */
  public synchronized Layer getLast(Integer position)
  {
    LinkedEntry<Integer, Layer> e = header;
    // This uses the same lookup as removeLast(Integer). It returns null when no layer has the
    // given position.
    Map.Entry<Integer, LinkedEntry<Integer, Layer>> mapEntry =
            positionStartMap.higherEntry(position);
    if (mapEntry != null)
    {
      e = mapEntry.getValue();
    }
    if (!position.equals(e.previous.position))
    {
      return null;
    }
    return e.previous.element;
  }

  /**
   * Adds several Layer object to this LayerManager. If this method is called when <code>c</code> is
   * a LayerManager, the position information for the Layers is carried forward.
   *
   * @param c Object to be added to this info set object.
   * @return true if any of the objects was added, false if none could be added. @see
   *         java.util.Collection#addAll(Collection)
   */
  public synchronized boolean addAll(Collection<? extends Layer> c)
  {
    boolean success = false;
    // When copying from another LayerManager, each layer keeps its position and tags, and the
    // source order is kept. A plain collection appends every layer at the current last position.
    if (c instanceof LayerManager)
    {
      LayerManager c_info = (LayerManager) c;
      LinkedEntry<Integer, Layer> ce = c_info.header.next;
      while (ce != c_info.header)
      {
        LinkedEntry<Integer, Layer> next = ce.next;
        if (this.addLast(ce.element, ce.position, ce.tags, true))
        {
          success = true;
        }
        ce = next;
      }
    }
    else
    {
      for (Layer layer : c)
      {
        if (this.addLast(layer))
        {
          success = true;
        }
      }
    }
    return success;
  }

  /**
   * Tags a Layer object with the given tag.
   *
   * @param object layer to be tagged.
   * @return true if the tag was successfully added, false if it couldn't be added.
   */
  public synchronized boolean tag(Layer object, String tag)
  {
    return tag(object, new String[] { tag });
  }

  /**
   * Tags a Layer object with the given tags.
   *
   * @param object layer to be tagged.
   * @return true if any tag was successfully added, false if none could be added.
   */
  public synchronized boolean tag(Layer object, String[] tags)
  {
    // The list collects only the tags that were not already present, so the event reports just the
    // real additions.
    ArrayList<String> tagsAdded = new ArrayList<String>(tags.length);
    LinkedEntry<Integer, Layer> e = entry(object);
    if (e != null)
    {
      // Tags stay null until the first tag is set. Readers such as getTags and Entry.getTags
      // return an empty set in that case.
      if (e.tags == null)
      {
        e.tags = new TreeSet<String>();
      }
      for (String tag : tags)
      {
        if (e.tags.add(tag))
        {
          tagsAdded.add(tag);
        }
      }
    }
    if (tagsAdded.size() > 0)
    {
      // 3: tags added
      fireStateChanged(new LayerManagerEvent(this, LayerManagerEvent.LAYER_TAGGED, object, e.position, tagsAdded));
    }
    return tagsAdded.size() > 0;
  }

  /**
   * Removes the given tag from every Layer object in this manager.
   *
   * @return always true
   */
  public synchronized boolean untag(String tag)
  {
    for (Layer layer : this)
    {
      untag(layer, tag);
    }
    return true;
  }

  /**
   * Untags a Layer object removing a custom tag that was added previously.
   *
   * @return true if the tag was successfully removed, false if it was not found.
   */
  public synchronized boolean untag(Layer object, String tag)
  {
    return untag(object, new String[] { tag });
  }

  /**
   * Untags a Layer object removing custom tags that were added previously.
   *
   * @return true if any tag was successfully removed, false if none was found.
   */
  public synchronized boolean untag(Layer object, String[] tags)
  {
    // Only tags that were actually present are reported as removed.
    ArrayList<String> tagsRemoved = new ArrayList<String>(tags.length);
    LinkedEntry<Integer, Layer> e = entry(object);
    if (e != null && e.tags != null && e.tags.size() > 0)
    {
      for (String tag : tags)
      {
        if (e.tags.remove(tag))
        {
          tagsRemoved.add(tag);
        }
      }
    }

    if (tagsRemoved.size() > 0)
    {
      // 4: tags removed
      fireStateChanged(new LayerManagerEvent(this, LayerManagerEvent.LAYER_UNTAGGED, object, e.position, tagsRemoved));
    }
    return tagsRemoved.size() > 0;
  }

  /**
   * Retrieves the position id of the layer in the Collection.
   *
   * @param object The layer to find position for in the collection.
   * @return the position id, or null if the layer is not in this manager.
   */
  public synchronized Integer getPosition(Layer object)
  {
    Integer position = null;
    LinkedEntry<Integer, Layer> e = entry(object);
    if (e != null)
    {
      position = e.position;
    }
    return position;
  }

  /**
   * Retrieves the tags of the layer in the Collection.
   *
   * @param object The layer to find tags for in the collection.
   * @return the TreeSet of tags, or null if the layer is not in this manager.
   */
  public synchronized Collection<String> getTags(Layer object)
  {
    LinkedEntry<Integer, Layer> e = entry(object);
    if (e == null)
    {
      return null;
    }
    if (e.tags != null)
    {
      // A copy is returned, so changing it does not change the layer's tags in this manager.
      return new TreeSet<String>(e.tags);
    }
    return new TreeSet<String>();
  }

  /**
   * Change the position of the specified layer, placing it first within the new position.
   * 
   * @param object the layer to change the position for.
   * @param position new position id.
   * @return the old position id, returns null if the layer is not in this manager.
   */
  public synchronized Integer setPositionFirst(Layer object, Integer position)
  {
    Integer oldPositionID = null;

    LinkedEntry<Integer, Layer> e = entry(object);
    if (e != null)
    {
      oldPositionID = e.position;
      // The tags are saved before the remove, because remove clears the node's fields. Passing
      // false keeps the listener wiring and suppresses the add and remove events, so listeners get
      // only the single position-changed event.
      TreeSet<String> tags = e.tags;
      remove(e, false);
      addFirst(object, position, tags, false);
      // 2: position changed
      fireStateChanged(new LayerManagerEvent(this, LayerManagerEvent.LAYER_POSITION_CHANGED, object, position, oldPositionID));
    }
    return oldPositionID;
  }

  /**
   * Change the position of the specified layer, placing it last within the new position.
   * 
   * @param object the layer to change the position for.
   * @param newPositionID new position id.
   * @return the old position id, returns null if the layer is not in this manager.
   */
  public synchronized Integer setPositionLast(Layer object, Integer newPositionID)
  {
    Integer oldPositionID = null;
    LinkedEntry<Integer, Layer> e = entry(object);
    if (e != null)
    {
      oldPositionID = e.position;
      // The tags are saved before the remove, because remove clears the node's fields. The remove
      // and re-add fire no events, so only one position-changed event is sent.
      TreeSet<String> tags = e.tags;
      remove(e, false);
      addLast(object, newPositionID, tags, false);
      fireStateChanged(new LayerManagerEvent(this, LayerManagerEvent.LAYER_POSITION_CHANGED, object, newPositionID, oldPositionID));
    }
    return oldPositionID;
  }

  /**
   * Swaps the specified layer with the layer before it.
   * 
   * @param object the layer to move.
   * @param just1 whether the layer may move into a different position id.
   * @return the new position id, returns null if the layer wasn't moved.
   */
  public synchronized Integer moveUp(Layer object, boolean just1)
  {
    LinkedEntry<Integer, Layer> e = entry(object);
    if (e != null)
    {
      // The layer is already first in the whole list.
      if (e.previous == header)
      {
        return null;
      }
      // Moving up across a run boundary is allowed only when just1 is true. When the layer leaves
      // its run, that run's start passes to the next node of the same position, or the key is
      // dropped if no such node exists.
      if (!e.position.equals(e.previous.position))
      {
        if (!just1)
        {
          return null;
        }
        if (e.next != header && e.position.equals(e.next.position))
        {
          positionStartMap.put(e.position, e.next);
        }
        else
        {
          positionStartMap.remove(e.position);
        }
      }
      // The nodes stay in place and their contents are swapped. Node e takes the previous node's
      // position, and both layers are re-pointed in entries so each lookup finds its new node.
      TreeSet<String> tags = e.tags;
      Integer oldPositionID = e.position;
      e.element = e.previous.element;
      e.tags = e.previous.tags;
      e.position = e.previous.position;
      e.previous.element = object;
      e.previous.tags = tags;
      entries.put(e.element, e);
      entries.put(e.previous.element, e.previous);
      fireStateChanged(new LayerManagerEvent(this, LayerManagerEvent.LAYER_POSITION_CHANGED, object, e.position, oldPositionID));
      return e.position;
    }
    return null;
  }

  /**
   * Swaps the specified layer with the layer after it.
   * 
   * @param object the layer to move.
   * @param just1 whether the layer may move into a different position id.
   * @return the new position id, returns null if the layer wasn't moved.
   */
  public synchronized Integer moveDown(Layer object, boolean just1)
  {
    LinkedEntry<Integer, Layer> e = entry(object);
    if (e != null)
    {
      // The layer is already last in the whole list.
      if (e.next == header)
      {
        return null;
      }
      // Crossing into the next run requires just1. This node then becomes the start of the next
      // position's run, and the old key is dropped if this node was the only or first-and-sole
      // member of its run.
      if (e.position.equals(e.next.position) == false)
      {
        if (!just1)
        {
          return null;
        }
        if (e.previous == header || e.position.equals(e.previous.position) == false)
        {
          positionStartMap.remove(e.position);
        }
        positionStartMap.put(e.next.position, e);
      }
      // The contents of the two nodes are swapped rather than relinking them. Node e takes the
      // next node's position, and entries is updated for both layers.
      TreeSet<String> tags = e.tags;
      Integer oldPositionID = e.position;
      e.element = e.next.element;
      e.tags = e.next.tags;
      e.position = e.next.position;
      e.next.element = object;
      e.next.tags = tags;
      entries.put(e.element, e);
      entries.put(e.next.element, e.next);
      fireStateChanged(new LayerManagerEvent(this, LayerManagerEvent.LAYER_POSITION_CHANGED, object, e.position, oldPositionID));
      return e.position;
    }
    return null;
  }

  /**
   * Retrieves a LayerManager holding at most count layers accepted by the given filter.
   *
   * @param f the filter to accept the layer into the info set.
   * @param count maximum number of layers to retrieve
   * @return collection of accepted layers
   */
  public synchronized LayerManager filterSet(Filter<Layer> f, int count)
  {
    // The result shares this canvas. Copies are appended with notify false, so they register no
    // listeners and Layer.added is not called. A count of 0 or less still returns at most one
    // layer, because the limit is checked after each add.
    LayerManager c_info = new LayerManager(canvas);
    LinkedEntry<Integer, Layer> ce = header.next;
    while (ce != header)
    {
      // The filter receives the position and tags as args[0] and args[1]. TagFilter reads args[1].
      if (f.accept(ce.element, new Object[] { ce.position, ce.tags }))
      {
        c_info.addBefore(ce.position, ce.element, ce.tags, c_info.header, false);
        if (c_info.size() >= count)
        {
          return c_info;
        }
      }
      ce = ce.next;
    }
    return c_info;
  }

  /**
   * Retrieves a LayerManager holding the layers accepted by the given filter.
   *
   * @param f the filter to accept the layer into the info set.
   * @return collection of accepted layers
   */
  public synchronized LayerManager filterSet(Filter<Layer> f)
  {
    // Integer.MAX_VALUE means there is no practical limit.
    return filterSet(f, Integer.MAX_VALUE);
  }

  /**
   * Retrieves a collection of Layer tagged with all the given tags
   *
   * @return collection of Layer tagged with the given tags
   */
  public synchronized LayerManager filterSetByTags(String[] tags)
  {
    return filterSet(new TagFilter(tags));
  }

  /**
   * Retrieves a Layer tagged with the given tag
   * 
   * @param tag tag for which Layer information to be retrieved.
   * @return Layer tagged with provided tag
   */
  public synchronized Layer getLayerByTag(String tag)
  {
    Layer layer = null;
    // The first match in list order wins. Entry.getTags never returns null, so contains is safe on
    // untagged layers.
    Iterator<Entry> i = entryIterator();
    while (i.hasNext())
    {
      Entry entry = i.next();
      Collection<String> layerTags = entry.getTags();
      if (layerTags.contains(tag))
      {
        layer = entry.getLayer();
        break;
      }
    }

    return layer;
  }

  /**
   * Retrieves the first Layer with the given name
   *
   * @return Layer with the given name, or null if there is none
   */
  public synchronized Layer getLayerByName(String layerName)
  {
    if (layerName == null)
    {
      return null;
    }

    Layer layer = null;
    // The first match in list order wins. A null name returns null before the loop starts.
    Iterator<Entry> i = entryIterator();
    while (i.hasNext())
    {
      Entry entry = i.next();
      if (layerName.equals(entry.getLayer().getName()))
      {
        layer = entry.getLayer();
        break;
      }
    }

    return layer;
  }

  /**
   * Retrieves the first Layer at the given position
   *
   * @return first Layer at the given position
   */
  public synchronized Layer getLayerByPosition(Integer position)
  {
    return getFirst(position);
  }

  public synchronized ListIterator<Entry> entryIterator(Integer position)
  {
    LinkedEntry<Integer, Layer> e = header;
    // The iterator starts at the first layer whose position is at or above the given one. If no
    // such layer exists, it starts at the header and hasNext is false.
    Map.Entry<Integer, LinkedEntry<Integer, Layer>> mapEntry =
            positionStartMap.ceilingEntry(position);
    if (mapEntry != null)
    {
      e = mapEntry.getValue();
    }
    return new EntryIterator(e);
  }

  public synchronized ListIterator<Layer> layerIterator(Integer position)
  {
    LinkedEntry<Integer, Layer> e = header;
    Map.Entry<Integer, LinkedEntry<Integer, Layer>> mapEntry =
            positionStartMap.ceilingEntry(position);
    if (mapEntry != null)
    {
      e = mapEntry.getValue();
    }
    return new LayerIterator(e);
  }

  public synchronized ListIterator<Entry> entryIterator(Layer layer)
  {
    // If the layer is not held, entry returns null. EntryIterator treats a null start as empty in
    // both directions.
    return new EntryIterator(entry(layer));
  }

  public synchronized ListIterator<Layer> layerIterator(Layer layer)
  {
    return new LayerIterator(entry(layer));
  }

  public synchronized Iterator<Entry> entryIterator()
  {
    return new EntryIterator(header.next);
  }

  public synchronized Iterator<Layer> layerIterator()
  {
    return new LayerIterator(header.next);
  }

  public synchronized Iterator<Entry> descendingEntryIterator()
  {
    // The descending iterators start at the header and walk backwards through previous links.
    return new DescendingEntryItrtr(header);
  }

  public synchronized Iterator<Layer> descendingLayerIterator()
  {
    return new DescendingItrtr(header);
  }

  public synchronized Iterator<Layer> iterator()
  {
    return new LayerIterator(header.next);
  }

  public synchronized LayerManager subSet(Integer fromValue, boolean fromInclusive, Integer toValue,
          boolean toInclusive)
  {
    LayerManager result = new LayerManager(canvas);
    // An empty manager or a missing bound gives an empty result.
    if (isEmpty() || fromValue == null || toValue == null)
    {
      return result;
    }
    // A from value that is inclusive starts at the run at or above fromValue. An exclusive one
    // starts at the run strictly above it.
    Map.Entry<Integer, LinkedEntry<Integer, Layer>> fromMapEntry =
            fromInclusive ? positionStartMap.ceilingEntry(fromValue)
                    : positionStartMap.higherEntry(fromValue);
    if (fromMapEntry == null)
    {
      return result;
    }
    // The end node is exclusive. An inclusive toValue stops at the start of the run above it, and
    // an exclusive toValue stops at the start of the run at or above it. With runs 1,1,2,3,
    // subSet(1,true,2,false) copies only the two layers at 1.
    Map.Entry<Integer, LinkedEntry<Integer, Layer>> toMapEntry =
            toInclusive ? positionStartMap.higherEntry(toValue) : positionStartMap
                    .ceilingEntry(toValue);
    LinkedEntry<Integer, Layer> fromposition = fromMapEntry.getValue();
    LinkedEntry<Integer, Layer> toposition = header;
    if (toMapEntry != null)
    {
      toposition = toMapEntry.getValue();
    }
    // Copying happens only when the start comes before the end. A header end means copying
    // continues to the end of the list.
    if (toposition == header
            || fromposition.position.compareTo(toposition.position) <= 0)
    {
      LinkedEntry<Integer, Layer> e = fromposition;
      while (e != toposition)
      {
        result.addBefore(e.position, e.element, e.tags, result.header, false);
        e = e.next;
      }
    }
    return result;
  }

  public synchronized LayerManager subSet(Integer fromValue, Integer toValue)
  {
    return subSet(fromValue, true, toValue, false);
  }

  public synchronized LayerManager headSet(Integer toValue)
  {
    // firstKey throws NoSuchElementException on an empty manager.
    return subSet(positionStartMap.firstKey(), true, toValue, false);
  }

  public synchronized LayerManager headSet(Integer toValue, boolean inclusive)
  {
    return subSet(positionStartMap.firstKey(), true, toValue, inclusive);
  }

  public synchronized LayerManager tailSet(Integer fromValue)
  {
    // lastKey throws NoSuchElementException on an empty manager.
    return subSet(fromValue, true, positionStartMap.lastKey(), true);
  }

  public synchronized LayerManager tailSet(Integer fromValue, boolean inclusive)
  {
    return subSet(fromValue, inclusive, positionStartMap.lastKey(), true);
  }

  public synchronized boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (!(o instanceof LayerManager))
    {
      return false;
    }
    LayerManager c_info = (LayerManager) o;
    // Two managers are equal only if they hold the same layers in the same order, with equal
    // positions and tags. A null tag set and an empty tag set count as different.
    if (this.size() != c_info.size())
    {
      return false;
    }
    LinkedEntry<Integer, Layer> e1 = this.header.next;
    LinkedEntry<Integer, Layer> e2 = c_info.header.next;
    while (e1 != this.header && e2 != c_info.header)
    {
      if (e1.position.equals(e2.position) == false
              || e1.element.equals(e2.element) == false
              || ((e1.tags == null) ^ (e2.tags == null)) != false || e1.tags != null
              && e1.tags.equals(e2.tags) == false)
      {
        return false;
      }
      e1 = e1.next;
      e2 = e2.next;
    }
    return true;
  }

  /*
   * (non-Javadoc)
   * Removes all the layers from this manager. The manager will be empty after this call returns. @see java.util.Collection#clear()
   */
  public synchronized void clear()
  {
    // Each layer is removed with notification, so it is unregistered and Layer.removed fires once
    // per layer. The resets afterwards restore the empty-sentinel state.
    LinkedEntry<Integer, Layer> e = header.next;
    while (e != header)
    {
      LinkedEntry<Integer, Layer> next = e.next;
      this.remove(e, true);
      e = next;
    }
    header.next = header.previous = header;
    this.positionStartMap.clear();
    this.entries.clear();
  }

  /*
   * (non-Javadoc)
   * Returns true if this collection contains the specified element. More formally, returns true if and only if this collection contains at least one element e such that (o==null ? e==null : o.equals(e)). @see java.util.Collection#contains(Object)
   */
  public synchronized boolean contains(Object o)
  {
    return entry(o) != null;
  }

  /*
   * (non-Javadoc)
   * Returns true if this collection contains all of the elements in the specified collection. @see java.util.Collection#containsAll(Collection)
   */
  public synchronized boolean containsAll(Collection<?> c)
  {
    for (Object o : c)
    {
      if (!contains(o))
      {
        return false;
      }
    }
    return true;
  }

  /*
   * (non-Javadoc)
   * Returns true if this collection contains no elements. @see java.util.Collection#isEmpty()
   */
  public synchronized boolean isEmpty()
  {
    return this.size() == 0;
  }

  /*
   * (non-Javadoc)
   * Removes a single instance of the specified element from this collection, if it is present (optional operation). More formally, removes an element e such that (o==null ? e==null : o.equals(e)), if this collection contains one or more such elements. @see java.util.Collection#remove(Object)
   */
  public synchronized boolean remove(Object o)
  {
    // entry returns null for non-Layer objects or ones not held, and remove(null, …) then returns
    // null, giving false.
    return remove(entry(o), true) != null;
  }

  /*
   * (non-Javadoc)
   * Removes all of the elements of this collection that are also contained in the specified collection. @see java.util.Collection#removeAll(Collection)
   */
  public synchronized boolean removeAll(Collection<?> c)
  {
    boolean modified = false;
    for (Object o : c)
    {
      if (remove(o))
      {
        modified = true;
      }
    }
    return modified;
  }

  /*
   * (non-Javadoc)
   * Retains only the elements in this collection that are contained in the specified collection (optional operation). In other words, removes from this collection all of its elements that are not contained in the specified collection. @see java.util.Collection#retainAll(Collection)
   */
  public synchronized boolean retainAll(Collection<?> c)
  {
    boolean modified = false;
    LinkedEntry<Integer, Layer> e = header.next;
    while (e != header)
    {
      // next is saved first because remove clears e.next.
      LinkedEntry<Integer, Layer> next = e.next;
      if (!c.contains(e.element))
      {
        remove(e, true);
        modified = true;
      }
      e = next;
    }
    return modified;
  }

  /*
   * (non-Javadoc)
   * Returns the number of elements in this collection (its cardinality). If this collection contains more than Integer.MAX_VALUE elements, returns Integer.MAX_VALUE. @see java.util.Collection#size()
   */
  public synchronized int size()
  {
    // entries has exactly one key per held layer, so its size is the layer count.
    return entries.size();
  }

  /*
   * (non-Javadoc)
   * Returns an array containing all of the elements in this collection. @see java.util.Collection#toArray()
   */
  public synchronized Layer[] toArray()
  {
    Layer[] array = new Layer[this.size()];
    int index = 0;
    LinkedEntry<Integer, Layer> e = header.next;
    while (e != header)
    {
      array[index++] = e.element;
      e = e.next;
    }
    return array;
  }

  /*
   * (non-Javadoc)
   * Implementation of @link Collection#toArray(T[])
   */
  public synchronized <T> T[] toArray(T[] array)
  {
    // A too-small array is replaced by a new one of the same component type. A larger array gets a
    // null right after the last layer, as Collection.toArray requires.
    if (array.length < size())
    {
      array =
              (T[]) Array.newInstance(array.getClass().getComponentType(),
                      size());
    }
    T[] result = array;
    int index = 0;
    LinkedEntry<Integer, Layer> e = header.next;
    while (e != header)
    {
      result[index++] = (T) e.element;
      e = e.next;
    }
    if (array.length > size())
    {
      array[size()] = null;
    }
    return array;
  }

  // Helper functions

  /** Clear all hovering on objects in the LayerManager. This will loop through all Layer objects in
   * the LayerManager, and if the object is a HoverableLayer - the LayerManager will invoke the
   * ClearHover method on the object, to notify each Layer to clear all hovering. */
  public synchronized void clearAllHover()
  {
    for (Layer layer : this)
    {
      if (layer instanceof HoverableLayer)
      {
        ((HoverableLayer) layer).clearHover();
      }
    }
  }

  /** Clear all selections on objects in the LayerManager This will loop through all Layer objects
   * in the LayerManager, and if the object is a SelectableLayer - the LayerManager will invoke the
   * ClearSelection method on the object, to notify each Layer to clear all selections. */
  public synchronized void clearAllSelections()
  {
    for (Layer layer : this)
    {
      if (layer instanceof SelectableLayer)
      {
        ((SelectableLayer) layer).clearSelection();
      }
    }
  }

  /** Returns the objects that have been selected This will loop through all Layer objects in the
   * LayerManager, and if the object is a SelectableLayer - the LayerManager will invoke the
   * getSelection method on the object, to get the object's selections. The list of selected objects
   * are combined and returned as a list.
   * 
   * @return List - list of selected objects */
  public synchronized List<GeoObject> getAllSelections()
  {
    Vector<GeoObject> selections = new Vector<GeoObject>();
    for (Layer layer : this)
    {
      if (layer instanceof SelectableLayer)
      {
        selections.addAll(((SelectableLayer) layer).getSelection());
      }
    }
    return selections;
  }

  public synchronized Element toXMLElement()
  {
    XMLDocument doc = new XMLDocument();
    doc.setXmlVersion("1.0");
    Element e = doc.createElement("layerManager");
    doc.appendChild(e);
    int order = 0;
    Iterator<LayerManager.Entry> i = entryIterator();
    while (i.hasNext())
    {
      LayerManager.Entry entry = i.next();
      Element ee = doc.createElement("entry");
      e.appendChild(ee);
      // The providerID attribute is written only when it is set. The order attribute counts from 0
      // in list order. Tags become child tag elements, followed by the layer's own XML.
      if (entry.getLayer().getProviderID() != null)
      {
        ee.setAttribute("providerID", entry.getLayer().getProviderID());
      }
      ee.setAttribute("order", "" + order++);
      ee.setAttribute("position", entry.getPosition().toString());
      for (String tag : entry.getTags())
      {
        Element t = doc.createElement("tag");
        Text t_text = doc.createTextNode(tag);
        t.appendChild(t_text);
        ee.appendChild(t);
      }
      // adoptNode moves the layer's element into this document before it is appended.
      ee.appendChild(doc.adoptNode(entry.getLayer().toXMLElement()));
    }
    return e;
  }

  /** Generates a string representation of the information in the set.
   * 
   * @return a string representation of the information in the set. */
  public synchronized String toString()
  {
    StringBuilder builder = new StringBuilder();
    int order = 0;
    Iterator<Entry> i = entryIterator();
    while (i.hasNext())
    {
      Entry entry = i.next();
      builder.append("Order: " + (order++) + "\n");
      builder.append("Position: " + entry.getPosition() + "\n");
      builder.append("Layer:" + entry.getLayer().getName() + "\n");
      Collection<String> tags = entry.getTags();
      builder.append("Tags: ");
      for (String tag : tags)
      {
        builder.append(tag + ", ");
      }
      builder.append("\n");
      builder.append("\n");
    }
    return builder.toString();
  }

  /*
   * (non-Javadoc)
   * Forwards a property change of a layer to this manager's listeners, keeping the layer as source.
   */ public synchronized void propertyChange(PropertyChangeEvent e)
  {
    // A new PropertyChangeSupport is built with the layer as its source, so this manager's
    // listeners see the original layer as the event source rather than the manager.
    PropertyChangeSupport newPropChangeSupport = new PropertyChangeSupport(e.getSource());
    PropertyChangeListener[] listeners = propChangeSupport.getPropertyChangeListeners();
    for (PropertyChangeListener listener : listeners)
    {
      newPropChangeSupport.addPropertyChangeListener(listener);
    }
    // PropertyChangeSupport skips firing when the old and new values are equal and not null.
    newPropChangeSupport.firePropertyChange(e.getPropertyName(), e.getOldValue(), e.getNewValue());
  }

  public void addPropertyChangeListener(PropertyChangeListener listener)
  {
    propChangeSupport.addPropertyChangeListener(listener);
  }

  public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener)
  {
    propChangeSupport.addPropertyChangeListener(propertyName, listener);
  }

  public PropertyChangeListener[] getPropertyChangeListeners()
  {
    return propChangeSupport.getPropertyChangeListeners();
  }

  public PropertyChangeListener[] getPropertyChangeListeners(String propertyName)
  {
    return propChangeSupport.getPropertyChangeListeners(propertyName);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener)
  {
    propChangeSupport.removePropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener)
  {
    propChangeSupport.removePropertyChangeListener(propertyName, listener);
  }

  /*
   * (non-Javadoc)
   * Notify that the user has finished selecting an area on the map.
   */
  public synchronized void selectionChanged(SelectionEvent event)
  {
    fireSelectionChanged(event);
  }

  public synchronized void addSelectionListener(SelectionListener listener)
  {
    listenerList.add(SelectionListener.class, listener);
  }

  public synchronized void removeSelectionListener(SelectionListener listener)
  {
    listenerList.remove(SelectionListener.class, listener);
  }

  /** Fire off the SelectionEvent to all listeners to notify of change of selected area on the map */
  protected synchronized void fireSelectionChanged(SelectionEvent event)
  {
    // Guaranteed to return a non-null array
    Object[] listeners = listenerList.getListenerList();

    // Process the listeners last to first, notifying
    // those that are interested in this event
    for (int i = listeners.length - 2; i >= 0; i -= 2) // iterates throug array of class/listener
                                                       // pairs
    {
      if (listeners[i] == SelectionListener.class)
      {
        ((SelectionListener) listeners[i + 1]).selectionChanged(event);
      }
    }
  }

  /*
   * (non-Javadoc)
   * This method is invoked when there is a change to a Layer's EditState 
   */ public void editStateChanged(ChangeEvent e)
  {
    fireEditStateChanged(e);
  }

  /**
   * Registers <code>EditChangeListener</code> to receive events.
   * 
   * @param listener The listener to register.
   */
  public synchronized void addEditChangeListener(EditChangeListener listener)
  {
    listenerList.add(EditChangeListener.class, listener);
  }

  /**
   * Removes an <code>EditChangeListener</code>.
   * 
   * @param listener The listener to remove.
   */
  public synchronized void removeEditChangeListener(EditChangeListener listener)
  {
    listenerList.remove(EditChangeListener.class, listener);
  }

  /** Notify all listeners that have registered interest for notification on this event type.
   * 
   * @param event the ChangeEvent object */
  protected synchronized void fireEditStateChanged(ChangeEvent event)
  {
    // Guaranteed to return a non-null array
    Object[] listeners = listenerList.getListenerList();

    // Process the listeners last to first, notifying
    // those that are interested in this event
    for (int i = listeners.length - 2; i >= 0; i -= 2) // iterates throug array of class/listener
                                                       // pairs
    {
      if (listeners[i] == EditChangeListener.class)
      {
        ((EditChangeListener) listeners[i + 1]).editStateChanged(event);
      }
    }
  }

  /**
   * Registers <code>ChangeListener</code> to receive events.
   * 
   * @param listener The listener to register.
   */
  public synchronized void addChangeListener(ChangeListener listener)
  {
    listenerList.add(ChangeListener.class, listener);
  }

  /**
   * Removes a <code>ChangeListener</code>.
   * 
   * @param listener The listener to remove.
   */
  public synchronized void removeChangeListener(ChangeListener listener)
  {
    listenerList.remove(ChangeListener.class, listener);
  }

  /** Notify all listeners that have registered interest for notification on this event type. The
   * event instance is lazily created if null
   * 
   * @param event the ChangeEvent object */
  protected synchronized void fireStateChanged(ChangeEvent event)
  {
    // Guaranteed to return a non-null array
    Object[] listeners = listenerList.getListenerList();
    // Process the listeners last to first, notifying
    // those that are interested in this event
    for (int i = listeners.length - 2; i >= 0; i -= 2) // iterates throug array of class/listener
                                                       // pairs
    {
      if (listeners[i] == ChangeListener.class)
      {
        // Lazily create the event:
        if (event == null)
        {
          event = new ChangeEvent(this);
        }
        ((ChangeListener) listeners[i + 1]).stateChanged(event);
      }
    }
  }

  /*********************************************************************************************************************/
  /******************************************************
   ******************************************************
   **** Private methods ***************************
   ****** ************************************************
   ******************************************************/
  /*********************************************************************************************************************/
  /*
   * Helper - does not fire if notify is false
   */
  private synchronized Layer remove(LinkedEntry<Integer, Layer> e, boolean notify)
  {
    // A null entry, the header sentinel, or an empty manager removes nothing and returns null.
    // This is why removeFirst and removeLast return null on an empty manager.
    if (e == null || e == header || size() == 0)
    {
      return null;
    }
    Integer position = e.position;
    Layer object = e.element;
    TreeSet<String> tags = e.tags;
    // If the node starts its run, the start passes to the next node when that node has the same
    // position. If the node was the only one at this position, the position key is dropped.
    if (e == positionStartMap.get(position))
    {
      if (e.position.equals(e.next.position) == true)
      {
        positionStartMap.put(position, e.next);
      }
      else
      {
        positionStartMap.remove(position);
      }
    }
    entries.remove(object);
    e.previous.next = e.next;
    e.next.previous = e.previous;
    // The unlinked node's fields are cleared. Any Entry still wrapping this node will return null
    // for its position and layer from then on.
    e.previous = e.next = null;
    e.position = null;
    e.element = null;
    e.tags = null;
    // Unregistering mirrors the registration done in addBefore. Both happen only when notify is
    // true, so a pair of remove(e,false) and addFirst/addLast(...,false) keeps the layer wired up.
    if (notify)
    {
      object.removePropertyChangeListener(this);
      if (object instanceof SelectableLayer)
      {
        ((SelectableLayer) object).removeSelectionListener(this);
      }
      if (object instanceof EditableLayer)
      {
        ((EditableLayer) object).removeEditChangeListener(this);
      }
      object.removed(canvas);
      // 1: layer removed
      fireStateChanged(new LayerManagerEvent(this, LayerManagerEvent.LAYER_REMOVED, object, position, tags));
    }
    return object;
  }

  /*
   * Helper
   */
  private synchronized LinkedEntry<Integer, Layer> entry(Object o)
  {
    // Objects that are not Layers, and any lookup on an empty manager, return null without
    // touching the map.
    if (size() <= 0 || (o instanceof Layer) == false)
    {
      return null;
    }
    return entries.get(o);
  }

  /*
   * Helper - does not fire if notify is false
   */
  private synchronized LinkedEntry<Integer, Layer> addBefore(Integer position, Layer object,
          TreeSet<String> tags, LinkedEntry<Integer, Layer> e, boolean notify)
  {
    // A null position or layer adds nothing and returns null. Callers treat that null result as
    // false.
    if (position == null || object == null)
    {
      return null;
    }
    // The new node goes directly before e. Passing the start of the next position run puts the
    // layer last in its own run. Passing the start of its own run puts it first. Passing the
    // header appends it at the end of the whole list.
    LinkedEntry<Integer, Layer> newEntry =
            new LinkedEntry<Integer, Layer>(position, object, tags, e, e.previous);
    newEntry.previous.next = newEntry;
    newEntry.next.previous = newEntry;
    // positionStartMap must always point at the first node of each position run. It changes only
    // when this position has no run yet, or when the node was inserted in front of the current
    // start of the same run.
    LinkedEntry<Integer, Layer> test = positionStartMap.get(position);
    if (test == null || e == test && position.equals(e.position))
    {
      positionStartMap.put(position, newEntry);
    }
    entries.put(object, newEntry);
    // A layer belongs to one canvas at a time. If it already has a different canvas, it is taken
    // out of that canvas's manager. This happens after it has been linked in here.
    MapCanvas otherCanvas = object.getCanvas();
    if (!canvas.equals(otherCanvas) && otherCanvas != null)
    {
      otherCanvas.getLayerManager().remove(object);
    }
    // When notify is false, the move is internal to this manager. The listeners, Layer.added and
    // the event are skipped because the layer stays registered from its first addition.
    if (notify)
    {
      object.addPropertyChangeListener(this);
      if (object instanceof SelectableLayer)
      {
        ((SelectableLayer) object).addSelectionListener(this);
      }
      if (object instanceof EditableLayer)
      {
        ((EditableLayer) object).addEditChangeListener(this);
      }
      object.added(canvas);
      // 0: layer added
      fireStateChanged(new LayerManagerEvent(this, LayerManagerEvent.LAYER_ADDED, object, position));
    }
    return newEntry;
  }

  /*********************************************************************************************************************/
  /******************************************************
   ******************************************************
   **** The LinkedEntry class ***************************
   ****** ************************************************
   ******************************************************/
  /*********************************************************************************************************************/
  /**
   * Internal class that constructs each of the objects that are stored in this Collection. They are
   * tagged with per entry secondary tags and unique position information.
   *
   * Entries are kept as doubly-linked objects.
   */
  private class LinkedEntry<P, Q>
  {
    /**
     * A node's position never goes null while it is linked. remove sets it to null only after the
     * node has been unlinked.
     */
    LinkedEntry<P, Q> previous = null;
    LinkedEntry<P, Q> next = null;
    P position = null;
    Q element = null;
    TreeSet<String> tags = null;

    LinkedEntry(P position, Q element, TreeSet<String> tags, LinkedEntry<P, Q> next,
            LinkedEntry<P, Q> previous)
    {
      this.position = position;
      this.element = element;
      this.tags = tags;
      this.next = next;
      this.previous = previous;
    }
  }

  /*********************************************************************************************************************/
  /******************************************************
   ******************************************************
   **** The EntryIterator iterator code ********************
   **** ************************************************
   ******************************************************/
  /*********************************************************************************************************************/
  /** This is a private class that is used to hold an Entry object, to implement a basic Iterator
   * pattern, and to support specialized iterator implementations for the rest of the Layer object
   * collection. */
  private class EntryIterator implements ListIterator<Entry>
  {
    LinkedEntry<Integer, Layer> next = null;

    public EntryIterator(LinkedEntry<Integer, Layer> next)
    {
      this.next = next;
    }

    public boolean hasNext()
    {
      // Both a null start and the header sentinel mean there are no more elements.
      return next != null && next != header;
    }

    public Entry next()
    {
      Entry entry = new Entry(this.next);
      this.next = this.next.next;

      return entry;
    }

    public boolean hasPrevious()
    {
      // The walk stops before the header. For an iterator positioned at the header, as in the
      // descending iterators, previous() returns the last layer first.
      return next != null && next.previous != header;
    }

    public Entry previous()
    {
      Entry entry = new Entry(this.next.previous);
      this.next = this.next.previous;

      return entry;
    }

    public int nextIndex()
    {
      throw new UnsupportedOperationException();
    }

    public int previousIndex()
    {
      throw new UnsupportedOperationException();
    }

    public void set(Entry arg0)
    {
      throw new UnsupportedOperationException();
    }

    public void add(Entry arg0)
    {
      throw new UnsupportedOperationException();
    }

    public void remove()
    {
      throw new UnsupportedOperationException();
    }

  }

  /**
   * An Entry wraps a live node, so its position and layer reflect later moves. getTags returns a
   * copy.
   */
  public static final class Entry
  {
    private final LinkedEntry<Integer, Layer> e;

    public Entry(LinkedEntry<Integer, Layer> e)
    {
      this.e = e;
    }

    public Integer getPosition()
    {
      return e.position;
    }

    public Layer getLayer()
    {
      return e.element;
    }

    public Collection<String> getTags()
    {
      // Untagged layers yield an empty set, never null.
      return e.tags == null ? new TreeSet<String>() : new TreeSet<String>(e.tags);
    }
  }

  /*********************************************************************************************************************/
  /******************************************************
   ******************************************************
   **** The iterator code ********************
   **** ************************************************
   ******************************************************/
  /*********************************************************************************************************************/

  /** This is a private class that is used to hold a Layer object, to implement a basic
   * Iterator pattern, and to support specialized iterator implementations for the rest of the Layer
   * object collection. */
  private class LayerIterator implements ListIterator<Layer>
  {
    /**
     * This delegates to an EntryIterator and unwraps the layer.
     */
    EntryIterator itr = null;

    public LayerIterator(LinkedEntry<Integer, Layer> next)
    {
      itr = new EntryIterator(next);
    }

    public boolean hasNext()
    {
      return itr.hasNext();
    }

    public Layer next()
    {
      return itr.next().getLayer();
    }

    public boolean hasPrevious()
    {
      return itr.hasPrevious();
    }

    public Layer previous()
    {
      return itr.previous().getLayer();
    }

    public void set(Layer arg0)
    {
      throw new UnsupportedOperationException();
    }

    public void add(Layer arg0)
    {
      throw new UnsupportedOperationException();
    }

    public int nextIndex()
    {
      throw new UnsupportedOperationException();
    }

    public int previousIndex()
    {
      throw new UnsupportedOperationException();
    }

    public void remove()
    {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * The directions are reversed. Started at the header, this iterator yields entries from last to
   * first.
   */
  private class DescendingEntryItrtr extends EntryIterator
  {
    public DescendingEntryItrtr(LinkedEntry<Integer, Layer> next)
    {
      super(next);
    }

    public boolean hasNext()
    {
      return super.hasPrevious();
    }

    public Entry next()
    {
      return super.previous();
    }

    public boolean hasPrevious()
    {
      return super.hasNext();
    }

    public Entry previous()
    {
      return super.next();
    }
  }

  /**
   * This is the same reversal as DescendingEntryItrtr, yielding layers from last to first.
   */
  private class DescendingItrtr extends LayerIterator
  {
    public DescendingItrtr(LinkedEntry<Integer, Layer> next)
    {
      super(next);
    }

    public boolean hasNext()
    {
      return super.hasPrevious();
    }

    public Layer next()
    {
      return super.previous();
    }

    public boolean hasPrevious()
    {
      return super.hasNext();
    }

    public Layer previous()
    {
      return super.next();
    }
  }

  /*********************************************************************************************************************/
  /******************************************************
   ******************************************************
   **** The filter classes code ********************
   **** ************************************************
   ******************************************************/
  /*********************************************************************************************************************/
  /**
   * A filter accepting the layers with the given name.
   */
  // TODO not being used anywhere
  private class NameFilter implements Filter<Layer>
  {
    private String name = null;

    public NameFilter(String name)
    {
      this.name = name;
    }

    /** This method returns false if the layer's name does not match the provided name. */
    public boolean accept(Layer object, Object... args)
    {
      // A layer with a null name never matches.
      if (object.getName() != null && object.getName().equals(name))
      {
        return true;
      }
      return false;
    }
  }

  /**
   * A filter accepting the layers tagged with all the given tags.
   */
  private class TagFilter implements Filter<Layer>
  {
    private String[] tags = null;

    public TagFilter(String[] tags)
    {
      this.tags = tags;
    }

    public TagFilter(String tag)
    {
      this.tags = new String[] { tag };
    }

    /**
     * This will return true if the layer's tag set is not null and contains all the tags.
     */
    @SuppressWarnings("unchecked")
    public boolean accept(Layer object, Object... args)
    {
      // args[1] holds the layer's tag set as passed by filterSet. A null set means the layer has
      // no tags, so it is rejected. An empty tag array accepts any layer that has a tag set.
      if (args[1] == null)
      {
        return false;
      }
      TreeSet<String> layerTags = (TreeSet<String>) args[1];
      for (String tag : tags)
      {
        if (!layerTags.contains(tag))
        {
          return false;
        }
      }
      return true;
    }
  }

  /**
   * Get the map canvas for this LayerManager
   * 
   * @return the current map canvas
   */
  public MapCanvas getMapCanvas()
  {
    return canvas;
  }

  /**
   * Set the map canvas for this LayerManager
   * 
   * @param canvas the map canvas
   */
  public void setMapCanvas(MapCanvas canvas)
  {
    // A null canvas is rejected with IllegalArgumentException.
    if (canvas == null)
    {
      throw new IllegalArgumentException("canvas is null");
    }
    this.canvas = canvas;
  }

}
