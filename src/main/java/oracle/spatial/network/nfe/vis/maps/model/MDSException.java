package oracle.spatial.network.nfe.vis.maps.model;

/**
 * Error of the data-set and model stack. It is a checked throwable but not an Exception, so
 * callers catch it beside Exception.
 */
public class MDSException extends Throwable
{
  private static final long serialVersionUID = 1L;

  /**
   * Carries only a message, with no cause.
   */
  public MDSException(String message)
  {
    super(message);
  }
}
