/*
 * Delivers a model event to every listener by finding, through reflection, a public method with
 * the given name that takes exactly the event's runtime class, and then invoking it. A missing
 * method always aborts the dispatch. A listener that throws either aborts it at once or, with the
 * stop flag false, is collected and reported after all listeners have run.
 */
package oracle.spatial.network.nfe.model.event;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.EventListener;
import java.util.LinkedList;
import java.util.List;

public class NFEBasicEventDispatcher<U extends EventListener> implements NFEEventDispatcher<U>
{
  /**
   * True by default, so the first failing listener ends the dispatch and the listeners after it
   * are not called.
   */
  private boolean stopDispatchingAtFirstError = true;

  public void dispatch( NFEModelEvent event,
                        Collection<U> listeners,
                        String listenerMethod ) throws NFEEventDispatchException
  {
    if ( event == null )
      throw new NullPointerException( "The event object cannot be null" );

    if ( listeners == null )
      throw new NullPointerException( "no listeners set" );

    if ( listenerMethod == null )
      throw new NullPointerException( "Listener method name not specified" );

    Method method     = null;
    Object nfeModelListener = null;

    List<U> failDispatches = null;

    // set the thread and timestamp information
    if ( event.getThreadId() <= 0 )
      event.setThreadId( Thread.currentThread().getId() );
    if ( event.getTimestamp() <= 0 )
      event.setTimestamp( System.currentTimeMillis() );

    for ( U tempListener : listeners )
    {
      // dispatch the event for each listener

      Class tempClass = tempListener.getClass();
      // getMethod needs an exact parameter match, so a listener method declared for a superclass
      // of the event's class is not found.
      Class[] paramTypes = new Class[] { event.getClass() };

      // resets the method to null
      method = null;

      try
      {
        method = tempClass.getMethod( listenerMethod, paramTypes );
      }
      catch ( NoSuchMethodException nsme )
      {
        // Listeners earlier in the collection have already been called when this is thrown.
        throw new NFEEventDispatchException( null,
                           "Invalid method signature: " + tempClass.getName() +
                           "." + listenerMethod + "( " + event.getClass() + " )" );
      }

      if ( method == null )
        throw new NFEEventDispatchException( null,
                           "Invalid method signature: " + tempClass.getName() +
                           "." + listenerMethod + "( " + event.getClass() + " )" );

      // Now calls the listener
      try
      {
        // Lets the call work when the listener's class is not public, such as an anonymous class.
        method.setAccessible( true );
        method.invoke( tempListener, event );
      }
      catch ( Exception e )
      {
        if ( stopDispatchingAtFirstError )
          throw new NFEEventDispatchException( new Object[] { tempListener }, e );

        if ( failDispatches == null )
          failDispatches = new LinkedList<U>();
        failDispatches.add( tempListener );
      }
    } // for dispatch to listeners

    // Carries only the failed listeners, with no message or cause.
    if ( failDispatches != null && !failDispatches.isEmpty() )
    {
      throw new NFEEventDispatchException( failDispatches.toArray() );
    }
  }

  public void setStopDispatchingAtFirstError( boolean stopDispatchingAtFirstError )
  {
    this.stopDispatchingAtFirstError = stopDispatchingAtFirstError;
  }

  public boolean isStopDispatchingAtFirstError()
  {
    return this.stopDispatchingAtFirstError;
  }
}
