/*
 * Runs the WebCenterPlugin upgrade on oracle, EBR and DB2 databases. It checks which per-release
 * object tables are left, with their remarks, and the WEBCENTER registry row.
 */
package oracle.ias.update.plugin.webcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import oracle.ias.update.plugin.UpgradePlugin.PluginStatus;

import org.junit.jupiter.api.Test;

class WebCenterPluginTest {

  private static final String REGISTRY = "SELECT VERSION || ' ' || STATUS FROM %sSCHEMA_VERSION_REGISTRY WHERE COMP_ID='WEBCENTER'";
  /**
   * COALESCE turns a table with no remarks into created, so null means the table is missing and
   * any other text is that table's remark.
   */
  private static final String REMARKS = "SELECT COALESCE(REMARKS, 'created') FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA='%s' AND TABLE_NAME='%s'";

  @Test
  void upgradesOracleFrom11120ThroughBothSteps() throws Exception {
    try (StandInDatabase db = new StandInDatabase("oracle")) {
      WebCenterPlugin plugin = new WebCenterPlugin(db.step());
      // From the starting version, both the 11.1.1.4.0 and the 11.1.1.7.0 tables must appear.
      // CREATE VIEW is granted as a role through the DBA connection's grant rewrite.
      assertEquals(PluginStatus.SUCCESS, plugin.examine());
      assertEquals(PluginStatus.SUCCESS, plugin.upgrade());
      assertEquals("created", db.query(String.format(REMARKS, "DEV_WEBCENTER", "WC_OBJECTS_11_1_1_4_0")));
      assertEquals("created", db.query(String.format(REMARKS, "DEV_WEBCENTER", "WC_OBJECTS_11_1_1_7_0")));
      assertEquals("11.1.1.7.0 VALID", db.query(String.format(REGISTRY, "")));
      assertEquals("DEV_WEBCENTER", db.query("SELECT GRANTEE FROM INFORMATION_SCHEMA.RIGHTS WHERE GRANTEDROLE='CREATE VIEW'"));
    }
  }

  @Test
  void upgradesEbrFrom11140WithTheEditionOnly() throws Exception {
    try (StandInDatabase db = new StandInDatabase("oracle")) {
      db.mPlan.setProperty("databaseType", "EBR");
      // Starting at 11.1.1.4.0 on EBR, the 11.1.1.4.0 table must not be made, and the 11.1.1.7.0
      // one must carry the remark EDITION ORA$BASE.
      db.execute("UPDATE SCHEMA_VERSION_REGISTRY SET VERSION='11.1.1.4.0' WHERE COMP_ID='WEBCENTER'");
      assertEquals(PluginStatus.SUCCESS, new WebCenterPlugin(db.step()).upgrade());
      assertNull(db.query(String.format(REMARKS, "DEV_WEBCENTER", "WC_OBJECTS_11_1_1_4_0")));
      assertEquals("EDITION ORA$BASE", db.query(String.format(REMARKS, "DEV_WEBCENTER", "WC_OBJECTS_11_1_1_7_0")));
    }
  }

  @Test
  void failsOnDb2WithoutTheTempTablespace() throws Exception {
    try (StandInDatabase db = new StandInDatabase("db2")) {
      // Without DEV_IAS_TEMP in SYSCAT.TABLESPACES, the run fails and leaves no 11.1.1.4.0 table.
      // The registry, read under NULLID on DB2, must still hold 11.1.1.7.0 INVALID.
      db.execute("DELETE FROM SYSCAT.TABLESPACES WHERE TBSPACE='DEV_IAS_TEMP'");
      assertEquals(PluginStatus.FAILURE, new WebCenterPlugin(db.step()).upgrade());
      assertEquals("11.1.1.7.0 INVALID", db.query(String.format(REGISTRY, "NULLID.")));
      assertNull(db.query(String.format(REMARKS, "DEV_WC", "WC_OBJECTS_11_1_1_4_0")));
    }
  }
}
