package oracle.spatial.network.nfe.model.event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventListener;
import java.util.LinkedHashSet;

/**
 * Holds listeners in a set, so adding the same listener twice has no effect; they are told in the
 * order they were added.
 */
public class NFEEventSupport<U extends EventListener>
{
  private Collection<U> listeners = null;

  public NFEEventSupport()
  {
    this.listeners = new LinkedHashSet<U>();
  }

  public void addListener( U modelListener )
  {
    // Null listeners are ignored silently rather than rejected.
    if ( modelListener != null )
      this.listeners.add( modelListener );
  }

  public void removeListener( U modelListener )
  {
    if ( modelListener != null )
      this.listeners.remove( modelListener );
  }

  public Collection<U> getListeners()
  {
    // Returns a snapshot copy, so listeners may add or remove themselves during a dispatch without
    // disturbing the iteration.
    return new ArrayList<U>( this.listeners );
  }
}
