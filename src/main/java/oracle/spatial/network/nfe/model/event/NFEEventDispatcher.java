package oracle.spatial.network.nfe.model.event;

import java.util.Collection;
import java.util.EventListener;

/**
 * Dispatches events to listeners
 *
 */
public interface NFEEventDispatcher<U extends EventListener>
{
  /**
   * Dispatches a specific event object to the interested listeners.
   * Changes in the model should propagate events when:
   * <br>1) add, change or remove model objects
   * <br>2) add or remove listeners
   * <br>
   * <br>Note: 1) the implemented dispatch mechanism should be synchronous. 2) listeners should not block the timeline of the calling thread for a significant cost. If they do so,
   *           try to spawn another thread to do what is intended
   *
   * @param event the event
   * @param listeners the listener list
   * @param listenerMethod the name of the method intended to be called from the listeners
   * @throws NFEEventDispatchException if any exception happens during the dispatching
   * @see NFEEventDispatchException
   */
  public void dispatch( NFEModelEvent event,
                        Collection<U> listeners,
                        String listenerMethod ) throws NFEEventDispatchException;

  /**
   * Sets the dispatch stop behaviour
   * @param stopDispatchingAtFirstError if true, stops dispatching as soon as a dispatch throws an exception (default). If false stores the objects that failed and continues dispatching
   */
  public void setStopDispatchingAtFirstError( boolean stopDispatchingAtFirstError );

  /**
   * Gets the dispatch stop behaviour
   * @return stopDispatchingAtFirstError if true, stops dispatching as soon as a dispatch throws an exception (default). If false stores the objects that failed and continues dispatching
   */
  public boolean isStopDispatchingAtFirstError();
}
