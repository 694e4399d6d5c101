// Stand-in for the upgrade framework that loads the plugins: its translated strings.
package oracle.ias.upgrade;

import java.util.Map;

/**
 * Gives the texts of the framework's message keys.
 */
public class ResourceBundleManager {

  private static final Map<String, String> FRAMEWORK_STRINGS =
    Map.of("WD_UC_PROGRESS_FINISH", "Upgrade finished.");

  /**
   * Return the text of a key from the framework's strings.
   * @param key message key
   * @return the text, or null for an unknown key
   */
  public static String getFrameworkString(String key) {
    return FRAMEWORK_STRINGS.get(key);
  }
}
