// Stand-in for the upgrade framework that loads the plugins: the error its calls report.
package oracle.ias.update.exception;

/**
 * An upgrade step could not be carried out.
 */
public class UpgradeException extends Exception {

  /**
   * Constructor.
   * @param message what failed
   * @param cause the error behind it
   */
  public UpgradeException(String message, Throwable cause) {
    super(message, cause);
  }
}
