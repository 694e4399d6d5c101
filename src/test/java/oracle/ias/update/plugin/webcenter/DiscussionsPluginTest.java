/*
 * Runs DiscussionsPlugin, which also installs the discussions crawler. It checks the new
 * JIVEANSWER table, reads the crawler view as the crawler user and checks both registry rows.
 * Other tests cover an already registered crawler, a failed script followed by a rerun, and DB2,
 * where the registry sits under NULLID and the crawler needs its own login.
 */
package oracle.ias.update.plugin.webcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import oracle.ias.update.plugin.UpgradePlugin.PluginStatus;

import org.junit.jupiter.api.Test;

class DiscussionsPluginTest {

  /**
   * The first %s is the registry's schema prefix: empty, or NULLID. as SchemaVersion uses on DB2.
   * The second is the component id. MRC_NAME is joined in so the prefix is checked too.
   */
  private static final String REGISTRY =
    "SELECT MRC_NAME || ' ' || VERSION || ' ' || STATUS FROM %sSCHEMA_VERSION_REGISTRY WHERE COMP_ID='%s'";

  @Test
  void upgradesOracleAndInstallsTheCrawler() throws Exception {
    try (StandInDatabase db = new StandInDatabase("oracle")) {
      DiscussionsPlugin plugin = new DiscussionsPlugin(db.step());
      assertEquals(PluginStatus.SUCCESS, plugin.examine());
      assertEquals(PluginStatus.SUCCESS, plugin.upgrade());
      assertEquals("JIVEANSWER", db.query("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA='DEV_DISCUSSIONS' " +
        "AND TABLE_NAME='JIVEANSWER'"));
      // Forum id 255 must come back through the crawler view as the key ff, which is 255 in
      // lowercase hexadecimal. Reading it as DEV_DISCUSSIONS_CRAWLER with password welcome1 also
      // shows that this user exists and can read the view.
      db.execute("INSERT INTO DEV_DISCUSSIONS.JIVEFORUM VALUES (255, 'General')");
      try (Connection crawler = DriverManager.getConnection(db.mPlan.getProperty("connectString"), "DEV_DISCUSSIONS_CRAWLER", "welcome1");
           ResultSet rows = crawler.createStatement().executeQuery("SELECT CRAWL_KEY FROM DEV_DISCUSSIONS_CRAWLER.JIVE_CRAWL_FORUMS")) {
        rows.next();
        assertEquals("ff", rows.getString(1));
      }
      assertEquals("DEV 11.1.1.4.0 VALID", db.query(String.format(REGISTRY, "", "DISCUSSIONS_CRAWLER")));
      assertEquals("DEV 11.1.1.4.0 VALID", db.query(String.format(REGISTRY, "", "DISCUSSIONS")));
    }
  }

  @Test
  void skipsTheCrawlerWhenItIsRegistered() throws Exception {
    try (StandInDatabase db = new StandInDatabase("oracle")) {
      // A crawler row that is already present must stop the crawler install: the count stays at 1
      // and no DEV_DISCUSSIONS_CRAWLER user is created.
      db.execute("INSERT INTO SCHEMA_VERSION_REGISTRY VALUES ('DISCUSSIONS_CRAWLER', 'Crawler', 'DEV', 'DISCUSSIONS_CRAWLER', " +
        "'DISCUSSIONS_CRAWLER', 'DEV_DISCUSSIONS_CRAWLER', '11.1.1.2.0', 'VALID')");
      assertEquals(PluginStatus.SUCCESS, new DiscussionsPlugin(db.step()).upgrade());
      assertEquals("1", db.query("SELECT COUNT(*) FROM SCHEMA_VERSION_REGISTRY WHERE COMP_ID='DISCUSSIONS_CRAWLER'"));
      assertNull(db.query("SELECT USER_NAME FROM INFORMATION_SCHEMA.USERS WHERE USER_NAME='DEV_DISCUSSIONS_CRAWLER'"));
    }
  }

  @Test
  void failsAndLeavesTheCrawlerUnregisteredWhenAScriptFails() throws Exception {
    try (StandInDatabase db = new StandInDatabase("oracle")) {
      // With JIVEFORUM gone, the upgrade fails. The crawler gets no row, and DISCUSSIONS holds the
      // target version as INVALID. Recreating the table with the same two columns lets a second
      // run on the same database succeed and register the crawler.
      db.execute("DROP TABLE DEV_DISCUSSIONS.JIVEFORUM");
      assertEquals(PluginStatus.FAILURE, new DiscussionsPlugin(db.step()).upgrade());
      assertNull(db.query(String.format(REGISTRY, "", "DISCUSSIONS_CRAWLER")));
      assertEquals("DEV 11.1.1.4.0 INVALID", db.query(String.format(REGISTRY, "", "DISCUSSIONS")));
      db.execute("CREATE TABLE DEV_DISCUSSIONS.JIVEFORUM (FORUMID BIGINT PRIMARY KEY, NAME VARCHAR(255))");
      assertEquals(PluginStatus.SUCCESS, new DiscussionsPlugin(db.step()).upgrade());
      assertEquals("DEV 11.1.1.4.0 VALID", db.query(String.format(REGISTRY, "", "DISCUSSIONS_CRAWLER")));
    }
  }

  @Test
  void installsTheDb2CrawlerAsItsOwnUser() throws Exception {
    try (StandInDatabase db = new StandInDatabase("db2")) {
      // With DEV_DC's password changed, the crawler install fails and writes no crawler row. Once
      // the password is welcome1 again, the rerun succeeds and the view lands in the DEV_DC
      // schema.
      db.execute("ALTER USER DEV_DC SET PASSWORD 'other'");
      assertEquals(PluginStatus.FAILURE, new DiscussionsPlugin(db.step()).upgrade());
      assertNull(db.query(String.format(REGISTRY, "NULLID.", "DISCUSSIONS_CRAWLER")));
      db.execute("ALTER USER DEV_DC SET PASSWORD 'welcome1'");
      assertEquals(PluginStatus.SUCCESS, new DiscussionsPlugin(db.step()).upgrade());
      assertEquals("DEV 11.1.1.4.0 VALID", db.query(String.format(REGISTRY, "NULLID.", "DISCUSSIONS_CRAWLER")));
      assertEquals("JIVE_CRAWL_FORUMS", db.query("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_SCHEMA='DEV_DC'"));
    }
  }
}
