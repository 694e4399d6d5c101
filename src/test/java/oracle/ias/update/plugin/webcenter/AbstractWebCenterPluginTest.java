/*
 * Checks examine() on a fresh oracle database in each test. The first test rewrites the WEBCENTER
 * registry row between checks and expects each version and status pair to give its own
 * PluginStatus. The second changes the plan's settings until examine() refuses.
 */
package oracle.ias.update.plugin.webcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import oracle.ias.update.plugin.UpgradePlugin.PluginStatus;

import org.junit.jupiter.api.Test;

/**
 * The pre-check that every plugin shares, run through WebCenterPlugin.
 */
class AbstractWebCenterPluginTest {

  /**
   * Sets both columns at once, so each check depends only on its own pair and not on the row left
   * by the one before.
   */
  private static final String SET_WEBCENTER = "UPDATE SCHEMA_VERSION_REGISTRY SET VERSION='%s', STATUS='%s' WHERE COMP_ID='WEBCENTER'";

  @Test
  void examineJudgesTheRegisteredVersionAndStatus() throws Exception {
    try (StandInDatabase db = new StandInDatabase("oracle")) {
      assertEquals(PluginStatus.SUCCESS, new WebCenterPlugin(db.step()).examine());
      db.execute(String.format(SET_WEBCENTER, "11.1.1.7.0", "VALID"));
      assertEquals(PluginStatus.ALREADY_UPGRADED, new WebCenterPlugin(db.step()).examine());
      db.execute(String.format(SET_WEBCENTER, "11.1.1.4.0", "INVALID"));
      assertEquals(PluginStatus.FAILURE, new WebCenterPlugin(db.step()).examine());
      // This is the same version as the ALREADY_UPGRADED case but with INVALID, and it must give
      // SUCCESS, so the status, not only the version, decides the outcome.
      db.execute(String.format(SET_WEBCENTER, "11.1.1.7.0", "INVALID"));
      assertEquals(PluginStatus.SUCCESS, new WebCenterPlugin(db.step()).examine());
    }
  }

  @Test
  void examineRefusesAnUnsupportedTypeAndAMissingScriptFolder() throws Exception {
    try (StandInDatabase db = new StandInDatabase("oracle")) {
      db.mPlan.setProperty("oracleHome", "stubs/db");
      assertEquals(PluginStatus.FAILURE, new WebCenterPlugin(db.step()).examine());
      // oracleHome is restored first, so the next FAILURE can come only from the database type.
      // Sybase is not one of the DatabaseType constants.
      db.mPlan.setProperty("oracleHome", "stubs/oracle_home");
      db.mPlan.setProperty("databaseType", "Sybase");
      assertEquals(PluginStatus.FAILURE, new WebCenterPlugin(db.step()).examine());
    }
  }
}
