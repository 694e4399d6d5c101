/*
 * Runs DiscussionsCrawlerPlugin on its own. A SQL Server upgrade must leave a JIVE_CRAWL_FORUMS
 * with a CRAWL_KEY column and a VALID row. An EBR run must fail.
 */
package oracle.ias.update.plugin.webcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import oracle.ias.update.plugin.UpgradePlugin.PluginStatus;

import org.junit.jupiter.api.Test;

class DiscussionsCrawlerPluginTest {

  private static final String REGISTRY =
    "SELECT VERSION || ' ' || STATUS FROM SCHEMA_VERSION_REGISTRY WHERE COMP_ID='DISCUSSIONS_CRAWLER'";

  @Test
  void upgradesTheSqlServerCrawlerViews() throws Exception {
    try (StandInDatabase db = new StandInDatabase("sqlserver")) {
      DiscussionsCrawlerPlugin plugin = new DiscussionsCrawlerPlugin(db.step());
      assertEquals(PluginStatus.SUCCESS, plugin.examine());
      assertEquals(PluginStatus.SUCCESS, plugin.upgrade());
      assertEquals("JIVE_CRAWL_FORUMS", db.query("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.COLUMNS " +
        "WHERE TABLE_SCHEMA='DEV_DISCUSSIONS_CRAWLER' AND COLUMN_NAME='CRAWL_KEY'"));
      assertEquals("11.1.1.4.0 VALID", db.query(REGISTRY));
    }
  }

  @Test
  void failsOnEbr() throws Exception {
    try (StandInDatabase db = new StandInDatabase("oracle")) {
      // The crawler row is inserted at 11.1.1.2.0 VALID and must end at 11.1.1.4.0 INVALID: the
      // target version is written even though the EBR run fails.
      db.mPlan.setProperty("databaseType", "EBR");
      db.execute("INSERT INTO SCHEMA_VERSION_REGISTRY VALUES ('DISCUSSIONS_CRAWLER', 'Crawler', 'DEV', 'DISCUSSIONS_CRAWLER', " +
        "'DISCUSSIONS_CRAWLER', 'DEV_DISCUSSIONS_CRAWLER', '11.1.1.2.0', 'VALID')");
      assertEquals(PluginStatus.FAILURE, new DiscussionsCrawlerPlugin(db.step()).upgrade());
      assertEquals("11.1.1.4.0 INVALID", db.query(REGISTRY));
    }
  }
}
