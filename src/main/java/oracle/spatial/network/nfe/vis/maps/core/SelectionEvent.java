package oracle.spatial.network.nfe.vis.maps.core;

import javax.swing.event.ChangeEvent;

public class SelectionEvent extends ChangeEvent
{
  /**
   * These constants say whether objects were added to the selection, removed from it, or the
   * selection was cleared.
   */
  public static final int TYPE_SELECTION_ADDED  = 0;
  public static final int TYPE_SELECTION_REMOVED  = 1;
  public static final int TYPE_SELECTION_CLEARED  = 2;
  
  private int type = -1;
  Object param = null;

  /**
   * Constructs <code>SelectionEvent</code>.
   *
   * @param source The layer that this event originated on.
   * @param type The type of the event
   */
  public SelectionEvent( Layer source, int type )
  {
    super( source);
    this.type = type;
  }

  /**
   * Get access to the layer on which this event originated.
   *
   * @return the layer
   */
  public Layer getSource()
  {
    // The cast is valid because the only constructor takes a Layer as its source.
    return (Layer)source;
  }

  public void setType( int type )
  {
    this.type = type;
  }

  public int getType()
  {
    return type;
  }
  
  
}
