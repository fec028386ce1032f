package oracle.spatial.network.nfe.model.event;

/**
 * Thrown when an event dispatch fails
 *
 */
public class NFEEventDispatchException extends Exception
{
  private static final long serialVersionUID = 3430557187240545541L;

  /**
   * May be null, for example when the listener method could not be found.
   */
  private Object[] failedDispatches = null;

  /**
   * Creates a new exception
   * @param failedDispatches the objects that failed on dispatch (it may be an empty array or null)
   */
  public NFEEventDispatchException( Object[] failedDispatches )
  {
    this( failedDispatches, null, null );
  }

  /**
   * Creates a new exception
   * @param failedDispatches the objects that failed on dispatch (it may be an empty array or null)
   * @param message the cause of the exception
   */
  public NFEEventDispatchException( Object[] failedDispatches,
                                    String message )
  {
    this( failedDispatches, message, null );
  }

  /**
   * Creates a new exception
   * @param failedDispatches the objects that failed on dispatch (it may be an empty array or null)
   * @param cause the throwable that cause the exception
   */
  public NFEEventDispatchException( Object[] failedDispatches,
                                           Throwable cause )
  {
    this( failedDispatches, null, cause );
  }

  /**
   * Creates a new exception
   * @param failedDispatches the objects that failed on dispatch (it may be an empty array or null)
   * @param message the cause of the exception
   * @param cause the throwable that cause the exception
   */
  public NFEEventDispatchException( Object[] failedDispatches,
                                           String message,
                                           Throwable cause )
  {
    // The message and cause may each be null; the convenience constructors pass null for whichever
    // one they do not take.
    super( message, cause );
    this.failedDispatches = failedDispatches;
  }

  /**
   * Returns the objects for which the dispatch failed
   * @return the objects that failed on dispatch (it may be an empty array or null)
   */
  public Object [] getFailedDispatches()
  {
    return this.failedDispatches;
  }

}
