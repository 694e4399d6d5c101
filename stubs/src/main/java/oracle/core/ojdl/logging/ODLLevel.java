// Stand-in for the upgrade framework that loads the plugins: the log levels they write with.
package oracle.core.ojdl.logging;

import java.util.logging.Level;

/**
 * Log levels of the framework's log, beside those of java.util.logging.Level.
 */
public class ODLLevel extends Level {

  public static final ODLLevel INCIDENT_ERROR = new ODLLevel("INCIDENT_ERROR", 1100);
  public static final ODLLevel ERROR = new ODLLevel("ERROR", 1000);
  public static final ODLLevel NOTIFICATION = new ODLLevel("NOTIFICATION", 800);
  public static final ODLLevel TRACE = new ODLLevel("TRACE", 500);

  /**
   * Constructor.
   * @param name name printed for the level
   * @param value rank of the level
   */
  protected ODLLevel(String name, int value) {
    super(name, value);
  }
}
