/*
 * Runs ActivitiesPlugin on oracle and db2 databases. It checks the grant, the table and the
 * ACTIVITIES registry row the plugin leaves, including the row left after a failed grant.
 */
package oracle.ias.update.plugin.webcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import oracle.ias.update.plugin.UpgradePlugin.PluginStatus;

import org.junit.jupiter.api.Test;

class ActivitiesPluginTest {

  /**
   * Joins version and status so one assertion checks both; query() returns null when the row is
   * missing.
   */
  private static final String REGISTRY = "SELECT VERSION || ' ' || STATUS FROM SCHEMA_VERSION_REGISTRY WHERE COMP_ID='ACTIVITIES'";

  @Test
  void upgradesOracleByGrantingCreateSynonym() throws Exception {
    try (StandInDatabase db = new StandInDatabase("oracle")) {
      ActivitiesPlugin plugin = new ActivitiesPlugin(db.step());
      assertEquals(PluginStatus.SUCCESS, plugin.examine());
      assertEquals(PluginStatus.SUCCESS, plugin.upgrade());
      // The DBA connection from UpgradePlugin rewrites GRANT CREATE SYNONYM TO a user as a grant
      // of the role named CREATE SYNONYM, so the grant shows up here as a role.
      assertEquals("DEV_ACTIVITIES", db.query("SELECT GRANTEE FROM INFORMATION_SCHEMA.RIGHTS WHERE GRANTEDROLE='CREATE SYNONYM'"));
      assertEquals("11.1.1.6.0 VALID", db.query(REGISTRY));
    }
  }

  @Test
  void upgradesDb2WithTheAnalyticsDataScript() throws Exception {
    try (StandInDatabase db = new StandInDatabase("db2")) {
      assertEquals(PluginStatus.SUCCESS, new ActivitiesPlugin(db.step()).upgrade());
      assertEquals("TABLESPACE DEV_IAS_ACTIVITIES", db.query("SELECT REMARKS FROM INFORMATION_SCHEMA.TABLES " +
        "WHERE TABLE_SCHEMA='DEV_AC' AND TABLE_NAME='ANALYTICS_DATA'"));
    }
  }

  @Test
  void failsWhenTheDatabaseLacksCreateSynonym() throws Exception {
    try (StandInDatabase db = new StandInDatabase("oracle")) {
      // Without that role the rewritten grant fails. The row must still read version 11.1.1.6.0,
      // but with status INVALID.
      db.execute("DROP ROLE \"CREATE SYNONYM\"");
      assertEquals(PluginStatus.FAILURE, new ActivitiesPlugin(db.step()).upgrade());
      assertEquals("11.1.1.6.0 INVALID", db.query(REGISTRY));
    }
  }
}
