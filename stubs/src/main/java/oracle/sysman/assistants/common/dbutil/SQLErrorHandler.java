// Stand-in for the upgrade framework that loads the plugins: tells which script errors to pass over.
package oracle.sysman.assistants.common.dbutil;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the error codes that a script run treats as fatal or as ignorable.
 */
public class SQLErrorHandler {

  private final List<String> m_fatalErrors = new ArrayList<String>();
  private final List<String> m_ignorableErrors = new ArrayList<String>();

  /**
   * @param codes error codes that always fail the script
   */
  public void addFatalErrors(List<String> codes) {
    m_fatalErrors.addAll(codes);
  }

  /**
   * @param codes error codes that the script passes over
   */
  public void addIgnorableErrors(List<String> codes) {
    m_ignorableErrors.addAll(codes);
  }

  /**
   * An error is ignorable when its message carries an ignorable code and no fatal one.
   * @param message message of the error
   * @return true if the script may go on
   */
  public boolean isIgnorable(String message) {
    return message != null && m_fatalErrors.stream().noneMatch(message::contains) &&
      m_ignorableErrors.stream().anyMatch(message::contains);
  }
}
