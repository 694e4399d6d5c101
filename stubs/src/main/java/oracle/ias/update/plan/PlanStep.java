// Stand-in for the upgrade framework that loads the plugins: one step of an upgrade plan.
package oracle.ias.update.plan;

import java.util.Properties;

/**
 * One step of an upgrade plan, holding the plan's settings read from a plan file.
 */
public class PlanStep {

  private final Properties m_plan;

  /**
   * Constructor.
   * @param plan settings of the plan
   */
  public PlanStep(Properties plan) {
    m_plan = plan;
  }

  /**
   * @param key name of the setting, e.g. connectString or WEBCENTER.schema
   * @return its value, or null when the plan has none
   */
  public String getSetting(String key) {
    return m_plan.getProperty(key);
  }
}
