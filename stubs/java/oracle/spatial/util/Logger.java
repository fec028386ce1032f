/* Stand-in for the maker's logging facade (see README, "Stand-ins"): hands every message on to
   java.util.logging, debug as FINE, warn as WARNING, error as SEVERE. */
package oracle.spatial.util;

import java.util.logging.Level;

/**
 * A named logger; messages are given either as text or as a Throwable.
 */
public class Logger
{
  private final java.util.logging.Logger logger;

  private Logger(java.util.logging.Logger logger)
  {
    this.logger = logger;
  }

  public static Logger getLogger(String name)
  {
    return new Logger(java.util.logging.Logger.getLogger(name));
  }

  public void debug(String message)
  {
    log(Level.FINE, message, null);
  }

  public void debug(Throwable t)
  {
    log(Level.FINE, String.valueOf(t), t);
  }

  public void warn(String message)
  {
    log(Level.WARNING, message, null);
  }

  public void warn(Throwable t)
  {
    log(Level.WARNING, String.valueOf(t), t);
  }

  public void error(String message)
  {
    log(Level.SEVERE, message, null);
  }

  public void error(Throwable t)
  {
    log(Level.SEVERE, String.valueOf(t), t);
  }

  /** Records the logger's name as the source, as the caller is not this class. */
  private void log(Level level, String message, Throwable t)
  {
    logger.logp(level, logger.getName(), null, message, t);
  }
}
