// Stand-in for the upgrade framework that loads the plugins: runs the steps of a plan file.
package oracle.ias.update.plan;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import oracle.ias.update.plugin.UpgradePlugin;

/**
 * Runs an upgrade plan as the framework does: for each step it creates the step's plugin, calls
 * examine(), and calls upgrade() when examine() returned SUCCESS.
 */
public class PlanRunner {

  /**
   * @param args the plan file
   * @throws Exception when the plan or a plugin class cannot be loaded
   */
  public static void main(String[] args) throws Exception {
    Properties plan = new Properties();
    try (Reader reader = Files.newBufferedReader(Paths.get(args[0]))) {
      plan.load(reader);
    }
    for (String step : plan.getProperty("steps").split(",")) {
      UpgradePlugin plugin = (UpgradePlugin) Class.forName(plan.getProperty(step + ".plugin"))
        .getConstructor(PlanStep.class).newInstance(new PlanStep(plan));
      UpgradePlugin.PluginStatus status = plugin.examine();
      System.out.println(step + " examine: " + status);
      if (status == UpgradePlugin.PluginStatus.SUCCESS) {
        System.out.println(step + " upgrade: " + plugin.upgrade());
      }
    }
  }
}
