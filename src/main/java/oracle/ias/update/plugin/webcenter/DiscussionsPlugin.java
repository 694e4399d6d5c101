/*
 * Upgrades the Discussions schema. doPatchSchema first loads DBA credentials, the shared
 * connection, the owner name, its registry prefix and the dbType flags into instance fields, then
 * runs the dbType-specific JIVE forums script. Next it counts registry rows for the crawler owner;
 * when there are none, a per-database install method builds the crawler schema and
 * createCrawlerSchemaEntry records it. Every script goes through execute, which chooses the login
 * and builds the folder with getAbsoluteScriptPath. The private helpers read only fields set at
 * the start of doPatchSchema, so they work only after it has begun, and progress moves from 40 to
 * 80 percent.
 */
package oracle.ias.update.plugin.webcenter;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.update.plan.PlanStep;
import oracle.ias.version.SchemaVersion;

/**
 * Provide implementation of the Discussions component plugin.
 */
public class DiscussionsPlugin extends AbstractWebCenterPlugin {

  private static final String COMPONENT_ID    = "DISCUSSIONS";
  private static final String COMPONENT_TITLE = "Discussions";
  /**
   * getAbsoluteScriptPath places each of these fragments between the component home and the
   * database folder.
   */
  private static final String JIVE_SCRIPT_LOCATION = File.separator
      + "rcu" + File.separator + "integration" + File.separator
      + "jive" + File.separator + "sql" + File.separator;

  private static final String JIVECRAWLER_SCRIPT_LOCATION = File.separator
      + "rcu" + File.separator + "integration" + File.separator
      + "jive-crawler" + File.separator + "sql" + File.separator;

  private static final String COMMON_SCRIPT_LOCATION = File.separator
      + "rcu" + File.separator + "integration" + File.separator
      + "webcenter" + File.separator + "sql" + File.separator;

  private static final String JIVECRAWLER =  "JIVECRAWLER";
  private static final String JIVE = "JIVE";
  private static final String COMMON = "COMMON";

  /**
   * doPatchSchema sets at most one flag from dbType; if dbType matches none, no script or crawler
   * install runs, though the registry count query still does.
   */
  private boolean mIsOracle = false;
  private boolean mIsSQLServer = false;
  private boolean mIsDB2  = false;
  private String  mDiscussionsUser = null;
  private String  mDiscussionsPassword = null;
  private String  mCrawlerUser = null;
  private String  mSystemUser = null;
  private String  mSystemPassword = null;
  private String  mConnectString = null;
  private String  mDbType = null;
  private String  mPrefix = null;
  private String  mOhome = null;

  /**
   * Set in doPatchSchema and shared by the registry count, the Oracle tablespace lookup and
   * createCrawlerSchemaEntry.
   */
  Connection mConnection = null;

  String mDatabaseName = null;
  /**
   * Set to the Discussions password, so the crawler account is created with that same password.
   */
  String mCrawlerPassword = null;


  /**
   * Constructor.
   * @param planStep
   */
  public DiscussionsPlugin(PlanStep planStep) {
    super(planStep);
  }

  @Override
  protected String getComponentID() {
    return COMPONENT_ID;
  }

  @Override
  protected String getComponentTitle() {
    return COMPONENT_TITLE;
  }

  @Override
  protected AbstractWebCenterPlugin.PatchResult doPatchSchema(String schema, String dbType) throws Exception {
    mSystemUser = getDBAName(COMPONENT_ID);
    mSystemPassword = getDBAPassword(COMPONENT_ID);
    mConnectString =  getConnectionString(COMPONENT_ID);
    mConnection = getDBAConnection(COMPONENT_ID);

    ResultSet rs = null;

    mDbType = dbType;
    mOhome = getComponentOracleHome();

    // Used only as the first argument of the SQL Server COMMON create-user script.
    mDatabaseName = getDBUserOrDBName(dbType, mConnectString, schema);

    if (mDbType.equals("Oracle")) {
      mIsOracle = true;
    } else if (mDbType.equals("Microsoft SQL Server")) {
      mIsSQLServer = true;
    } else if (mDbType.equals("DB2")) {
      mIsDB2 = true;
    }

    // The owner name is upper-cased before it is matched in the registry, dba_users and the DB2
    // tablespace lookup.
    mDiscussionsUser = getSchemaName(COMPONENT_ID).toUpperCase();
    mDiscussionsPassword = getSchemaPassword(COMPONENT_ID);
    mCrawlerPassword = mDiscussionsPassword;
    SchemaVersion schemaVersion = new SchemaVersion(getDBAConnection(COMPONENT_ID));
    // Trimmed because it is joined directly with a suffix, e.g. prefix "DEV" gives
    // "DEV_DISCUSSIONS_CRAWLER", or "DEV_DC" on DB2.
    mPrefix = schemaVersion.getMRCNamespaceForSchema(mDiscussionsUser).trim();

    if (mIsDB2) {
      mCrawlerUser = mPrefix + "_DC";
    } else {
      mCrawlerUser = mPrefix + "_DISCUSSIONS_CRAWLER";
    }

    m_logger.log(ODLLevel.TRACE, "RCU Schema Prefix: " + mPrefix);
    m_logger.log(ODLLevel.TRACE, "DISCUSSIONS Schema Name: " + mDiscussionsUser);
    m_logger.log(ODLLevel.TRACE, "DISCUSSIONS_CRAWLER Schema Name: " + mCrawlerUser);

    /* Run Jive Integration Script. */
    if (mIsOracle) {
      // On Oracle the forums script runs as the DBA user; on SQL Server and DB2 it runs as the
      // Discussions owner (connectAsOwner true).
      execute(JIVE, "11.1.1.4.0RR" + File.separator + "jive_forums_oracle.sql", mDiscussionsUser, false);
    } else if (mIsSQLServer) {
      execute(JIVE, "11.1.1.4.0RR" + File.separator + "jive_forums_sqlserver2000.sql", mDiscussionsUser, true);
    } else if (mIsDB2) {
      execute(JIVE, "11.1.1.4.0RR" + File.separator + "jive_forums_db2.sql", mDiscussionsUser, true);
    }

    setProgressPercent(40);

    PreparedStatement crawlerCountSql;
    if (mIsDB2) {
      // On DB2 the registry table is qualified with nullid; on the other databases the bare name
      // is resolved by the DBA connection.
      crawlerCountSql = mConnection.prepareStatement("SELECT count(1) FROM nullid.schema_version_registry  WHERE owner=?");
    } else {
      crawlerCountSql = mConnection.prepareStatement("SELECT count(1) FROM schema_version_registry  WHERE owner=?");
    }
    crawlerCountSql.setString(1, mCrawlerUser);
    crawlerCountSql.execute();
    rs = crawlerCountSql.getResultSet();
    // True only when a row comes back with a count of 0; an existing registry row for the crawler
    // owner skips creation, so a rerun does not build the crawler again.
    boolean installCrawler = rs.next() && rs.getInt(1) < 1;
    crawlerCountSql.close();
    if (installCrawler) {
      /* Install Crawlers Schema */
      m_logger.log(ODLLevel.NOTIFICATION, "DISCUSSIONS_CREATING_CRAWLER", mCrawlerUser);

      if (mIsOracle) {
        installCrawlerSchemaOracle();
        // Reached only if the install returns, since any failed script throws from execute first.
        createCrawlerSchemaEntry();
      } else if (mIsSQLServer) {
        installCrawlerSchemaSQLServer();
        createCrawlerSchemaEntry();
      } else if (mIsDB2) {
        installCrawlerSchemaDB2();
        createCrawlerSchemaEntry();
      }
      m_logger.log(ODLLevel.NOTIFICATION, "DISCUSSIONS_CREATED_CRAWLER", mCrawlerUser);
    }

    setProgressPercent(80);

    return AbstractWebCenterPlugin.PatchResult.SUCCESS;
  }

  private void installCrawlerSchemaOracle() throws Exception {
    ResultSet rs = null;
    String defaultTableSpace = null;
    String temporaryTableSpace = null;

    // The crawler user is given the same default and temporary tablespaces as the Discussions
    // owner.
    PreparedStatement tblspaceSql = mConnection.prepareStatement("select default_tablespace, temporary_tablespace  from dba_users  where username = ?");
    tblspaceSql.setString(1, mDiscussionsUser);
    tblspaceSql.execute();
    rs = tblspaceSql.getResultSet();

    setProgressPercent(45);

    // Advances to the first row; its values are read below.
    rs.next();
    // The Discussions owner must have a row in dba_users; with no row, reading the columns throws
    // SQLException and the upgrade stops.
    defaultTableSpace = rs.getString(1);
    temporaryTableSpace = rs.getString(2);
    tblspaceSql.close();
    m_logger.log(ODLLevel.NOTIFICATION, "Default Tablespace: " + defaultTableSpace);
    m_logger.log(ODLLevel.NOTIFICATION, "Temporary Tablespace: " + temporaryTableSpace);

    // Arguments are positional: crawler user, password, default tablespace, temporary tablespace.
    execute(JIVECRAWLER, "11.1.1.2.0" + File.separator + "jive_crawl_user.sql", mCrawlerUser + " " + mCrawlerPassword + " " + defaultTableSpace + " " + temporaryTableSpace, false);
    setProgressPercent(50);
    execute(JIVECRAWLER, "11.1.1.2.0" + File.separator + "jive_crawl_user_grants.sql", mDiscussionsUser + " " + mCrawlerUser, false);
    setProgressPercent(55);
    // The fourth argument is the literal JIVEANSWER, passed after the tablespace.
    execute(JIVECRAWLER, "11.1.1.2.0" + File.separator + "jive_crawl_functions.sql", mDiscussionsUser + " " + mCrawlerUser + " " + defaultTableSpace + " JIVEANSWER", false);
    setProgressPercent(60);
    execute(JIVECRAWLER, "11.1.1.2.0" + File.separator + "jive_crawl_views.sql", mCrawlerUser, false);
    setProgressPercent(65);
    execute(JIVECRAWLER, "11.1.1.4.0RR" + File.separator + "jive_crawl_views_upgrade.sql", mCrawlerUser, false);
    setProgressPercent(70);
  }

  private void installCrawlerSchemaSQLServer() throws Exception {
    // The crawler login is created in database mDatabaseName by the COMMON script as the DBA user;
    // later steps with connectAsOwner true log in as the crawler user, because execute picks
    // crawler credentials for every component except JIVE.
    execute(COMMON, "create-user.sql", mDatabaseName + " " + mCrawlerUser + " " + mCrawlerPassword, false);
    setProgressPercent(50);
    execute(JIVECRAWLER, "jive_crawl_grants_sql_server.sql", mCrawlerUser + " " + mDiscussionsUser, true);
    setProgressPercent(55);
    execute(JIVECRAWLER, "jive_crawl_synonyms_sql_server.sql", mCrawlerUser + " " + mDiscussionsUser, false);
    setProgressPercent(60);
    execute(JIVECRAWLER, "jive_crawl_functions_sql_server.sql", mCrawlerUser + " " + mDiscussionsUser, true);
    setProgressPercent(65);
    execute(JIVECRAWLER, "11.1.1.4.0RR" + File.separator + "jive_crawl_views_sql_server.sql", mCrawlerUser + " " + mDiscussionsUser, true);
    setProgressPercent(70);
  }

  private void installCrawlerSchemaDB2() throws Exception {
    // The crawler schema reuses the DB2 tablespace of the Discussions owner, and the crawler name
    // is passed twice to the schema script.
    String tablespace = getDB2Tablespace(mConnection, mDiscussionsUser);
    execute(JIVECRAWLER, "jive_crawl_schema.sql", mCrawlerUser + " " + tablespace + " " + mCrawlerUser, false);
    setProgressPercent(50);
    execute(JIVECRAWLER, "jive_crawl_user_grants.sql", mCrawlerUser + " " + mDiscussionsUser, false);
    setProgressPercent(55);
    execute(JIVECRAWLER, "jive_crawl_synonyms.sql", mCrawlerUser + " " + mDiscussionsUser, false);
    setProgressPercent(60);
    execute(JIVECRAWLER, "jive_crawl_functions.sql", mCrawlerUser + " " + mDiscussionsUser + " " + tablespace, true);
    setProgressPercent(65);
    execute(JIVECRAWLER, "jive_crawl_views.sql", mCrawlerUser + " " + mDiscussionsUser, true);
    setProgressPercent(70);
    execute(JIVECRAWLER, "11.1.1.4.0RR" + File.separator + "jive_crawl_views_upgrade.sql", mCrawlerUser + " " + mDiscussionsUser, true);
    setProgressPercent(75);
  }

  /**
   * Creates the registry row under the mPrefix namespace with status LOADING, grants access to it,
   * then records PRODUCT_VERSION_AS11PS3 and marks the component valid, all on the shared DBA
   * connection.
   */
  private void createCrawlerSchemaEntry() throws SQLException {
    m_logger.log(ODLLevel.NOTIFICATION, "DISCUSSION_CREATE_CRAWLER_ENTRY");
    SchemaVersion schemaVersion = new SchemaVersion(mConnection);
    schemaVersion.setMRCNamespace(mPrefix);
    schemaVersion.createRegistryEntry("DISCUSSIONS_CRAWLER", "Discussion Server Crawler",
                         mPrefix, "DISCUSSIONS_CRAWLER",
                         "DISCUSSIONS_CRAWLER",
                         mCrawlerUser,
                         PRODUCT_VERSION_AS11PS3, "LOADING");
    schemaVersion.grantRegistryAccessToComponent("DISCUSSIONS_CRAWLER");
    schemaVersion.setComponentUpgraded("DISCUSSIONS_CRAWLER", PRODUCT_VERSION_AS11PS3);
    schemaVersion.setComponentValid("DISCUSSIONS_CRAWLER");
  }

  /**
   * Connects as the DBA user unless connectAsOwner is set. The owner is the Discussions user for
   * JIVE, and the crawler user for COMMON and JIVECRAWLER. The path, script and params go to the
   * engine as one space-joined string. A failed script throws, so the upgrade fails and no crawler
   * entry is written.
   */
  private boolean execute(String component, String script, String params, boolean connectAsOwner) throws Exception {
    // DBA credentials are the default; the owner's credentials replace them only when
    // connectAsOwner is set.
    String dbuser = mSystemUser;
    String dbpasswd = mSystemPassword;

    if (connectAsOwner) {
      if (JIVE.equals(component)) {
        dbuser = mDiscussionsUser;
        dbpasswd = mDiscussionsPassword;
      } else {
        dbuser = mCrawlerUser;
        dbpasswd = mCrawlerPassword;
      }
    }

    // For example, getAbsoluteScriptPath("JIVE") + "11.1.1.4.0RR/jive_forums_oracle.sql" + " " +
    // owner; because failure throws, the method returns true whenever it returns.
    if (!executeJDBCEngine(getAbsoluteScriptPath(component) + script + " " + params, dbuser, dbpasswd)) {
      throw new IllegalStateException("Unable to run script " + script);
    }
    return true;
  }

  /**
   * Maps "Microsoft SQL Server" to "sqlserver" and "DB2" to "db2"; any other value, such as
   * "Oracle", is just lower-cased. A component that is neither JIVE nor COMMON gets the
   * JIVECRAWLER location.
   */
  protected String getAbsoluteScriptPath(String component) {
    String dbType = mDbType.toLowerCase();
    if (mDbType.equals("Microsoft SQL Server")) {
      dbType = "sqlserver";
    } else if (mDbType.equals("DB2")) {
      dbType = "db2";
    }

    if (JIVE.equals(component)) {
      // E.g. home "/h" on Oracle gives "/h" + "/" + "/rcu/integration/jive/sql/" + "/" + "oracle"
      // + "/".
      return mOhome + File.separator + JIVE_SCRIPT_LOCATION + File.separator + dbType.toLowerCase() + File.separator;
    }
    else if (COMMON.equals(component)) {
      return mOhome + File.separator + COMMON_SCRIPT_LOCATION + File.separator + dbType.toLowerCase() + File.separator;
    }
    else
      return mOhome + File.separator + JIVECRAWLER_SCRIPT_LOCATION + File.separator + dbType.toLowerCase() + File.separator;
  }
}
