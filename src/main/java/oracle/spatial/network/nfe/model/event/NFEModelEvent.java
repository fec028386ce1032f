package oracle.spatial.network.nfe.model.event;

import java.util.EventObject;

/**
 * Base of the model events. The dispatcher stamps each event with the thread that fired it and
 * the time, unless they are already set (values <= 0 mean unset).
 */
public class NFEModelEvent extends EventObject
{
  private static final long serialVersionUID = 1L;

  /**
   * Both fields start at 0, which means unset, so the dispatcher fills them in. Set a positive
   * value to keep your own.
   */
  private long threadId  = 0;
  private long timestamp = 0;

  public NFEModelEvent( Object source )
  {
    super( source );
  }

  public long getThreadId()
  {
    return this.threadId;
  }

  public void setThreadId( long threadId )
  {
    this.threadId = threadId;
  }

  public long getTimestamp()
  {
    return this.timestamp;
  }

  public void setTimestamp( long timestamp )
  {
    this.timestamp = timestamp;
  }
}
