/*
 * Describes one change in a layer manager: a type code (one of the constants below), the affected
 * layer, its new position, and, depending on the constructor used, either the old position or a
 * set of tags. The two longer constructors chain into the shortest one, so type, layer and new
 * position are always set, and whichever of old position or tags was not given stays null.
 */
package oracle.spatial.network.nfe.vis.maps.core;

import java.util.Collection;
import java.util.TreeSet;

import javax.swing.event.ChangeEvent;

public class LayerManagerEvent extends ChangeEvent {

  /**
   * Type codes stored in type; the event itself does not check that type is one of them.
   */
  public final static int LAYER_ADDED = 0;
  public final static int LAYER_REMOVED = 1;
  public final static int LAYER_POSITION_CHANGED = 2;
  public final static int LAYER_TAGGED = 3;
  public final static int LAYER_UNTAGGED = 4;

  private int type = -1;
  private Layer layer = null;
  private Integer oldPosition = null;
  private Integer newPosition = null;
  /**
   * Kept sorted with duplicates dropped, and returned as is by getTags.
   */
  private TreeSet<String> tags = null;

  public LayerManagerEvent(Object source,
                           int type,
                           Layer layer,
                           Integer newPosition) {
    super(source);
    this.type = type;
    this.layer = layer;
    this.newPosition = newPosition;
  }

  public LayerManagerEvent(Object source,
                           int type,
                           Layer layer,
                           Integer newPosition,
                           Integer oldPosition) {
    this(source, type, layer, newPosition);
    this.oldPosition = oldPosition;
  }

  public LayerManagerEvent(Object source,
                           int type,
                           Layer layer,
                           Integer newPosition,
                           Collection<String> tags) {
    this(source, type, layer, newPosition);
    // A TreeSet copy sorts the tags and merges repeats, e.g. [b, a, b] becomes [a, b]; a null
    // collection throws NullPointerException here.
    this.tags = new TreeSet<String>(tags);
  }

  public int getType() {
    return type;
  }

  public Layer getLayer() {
    return layer;
  }

  public Integer getOldPosition() {
    return oldPosition;
  }

  public Integer getPosition() {
    return newPosition;
  }

  public Collection<String> getTags() {
    return tags;
  }
}
