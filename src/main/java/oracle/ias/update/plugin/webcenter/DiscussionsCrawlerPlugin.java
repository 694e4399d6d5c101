/*
 * Upgrades the discussions crawler views by running one version script chosen by database type.
 * doPatchSchema stores the DBA and crawler credentials, the connection string, the database type
 * and the Oracle home in instance fields. It then derives the discussions schema name from the
 * crawler schema's namespace prefix and calls one of three migrate methods. Each migrate method
 * goes through execute, which picks either the DBA or the crawler owner credentials and builds a
 * command line for executeJDBCEngine: the script path from getAbsoluteScriptPath plus
 * space-separated parameters. These helpers read the fields, so doPatchSchema must run first; no
 * override of getUpgradedVersion is shown, so the base PS3 version applies.
 */
package oracle.ias.update.plugin.webcenter;

import java.io.File;
import java.sql.Connection;

import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.update.plan.PlanStep;
import oracle.ias.version.SchemaVersion;

/**
 *  Upgrade plugin for the Discussions Crawler schema.
 **/
public class DiscussionsCrawlerPlugin extends AbstractWebCenterPlugin {
    
  private static final String COMPONENT_ID = "DISCUSSIONS_CRAWLER";

  private static final String COMPONENT_TITLE = "DiscussionsCrawler";
  
  private static final String JIVE_SCRIPT_LOCATION =
    File.separator + "rcu" + File.separator + "integration" + File.separator + "jive" +
      File.separator + "sql" + File.separator;
  private static final String JIVECRAWLER_SCRIPT_LOCATION = 
    File.separator + "rcu" + File.separator + "integration" + File.separator + "jive-crawler" +
      File.separator + "sql" + File.separator;
  private static final String COMMON_SCRIPT_LOCATION = 
    File.separator + "rcu" + File.separator + "integration" + File.separator + "common" + 
      File.separator + "sql" + File.separator;
  
  private static final String JIVECRAWLER = "JIVECRAWLER";
  private static final String JIVE = "JIVE";
  private static final String COMMON = "COMMON";

  /**
   * Per-run state: doPatchSchema fills these fields, and the helper methods below read them.
   */
  boolean mIsDiscussionsExist = false;
  boolean mIsCrawlerExist = false;
  boolean mIsOracle = false;
  boolean mIsSQLServer = false;
  boolean mIsDB2 = false;
  String mDiscussionsUser = null;
  String mCrawlerUser = null;
  String mSystemUser = null;
  String mSystemPassword = null;
  String mConnectString = null;
  String mDbType = null;
  String mPrefix = null;
  String mOhome = null;
  Connection mConnection = null;
  String mCrawlerPassword = null;
  
  public DiscussionsCrawlerPlugin(PlanStep planStep) {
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
  protected PatchResult doPatchSchema(String schema, String dbType)
      throws Exception {
    
    // Obtain values of the DISCUSSIONS_CRAWLER data
    // These values will be used in the methods below.

    mSystemUser = getDBAName(COMPONENT_ID);
    mSystemPassword = getDBAPassword(COMPONENT_ID);
    mConnectString = getConnectionString(COMPONENT_ID);
    mConnection = getDBAConnection(COMPONENT_ID);
    mDbType = dbType;
    mOhome = getComponentOracleHome();
    
    // Only the exact strings Oracle, Microsoft SQL Server and DB2 set a flag; EBR sets none, so no
    // migrate method runs and FAILURE is returned.
    if (mDbType.equals("Oracle")) {
      mIsOracle = true;
    }
    else if (mDbType.equals("Microsoft SQL Server")) {
      mIsSQLServer = true;
    }
    else if (mDbType.equals("DB2")) {
      mIsDB2 = true;
    }
    
    mCrawlerUser = getSchemaName(COMPONENT_ID).toUpperCase();
    mCrawlerPassword = getSchemaPassword(COMPONENT_ID);
    
    SchemaVersion schemaVersion = new SchemaVersion(getDBAConnection(COMPONENT_ID));
    // The prefix is the namespace registered for the crawler schema. For example, DEV gives DEV_DS
    // on DB2 and DEV_DISCUSSIONS on other databases; trim removes surrounding spaces before the
    // suffix is added.
    mPrefix = schemaVersion.getMRCNamespaceForSchema(mCrawlerUser).trim();
    
    if (mIsDB2) {
      // in DB2 the schema is named <prefix>_DS
      mDiscussionsUser = mPrefix + "_DS";
    }
    else {
      // otherwise the schema is named <prefix>_DISCUSSIONS
      mDiscussionsUser = mPrefix + "_DISCUSSIONS";
    }
    
    m_logger.log(ODLLevel.TRACE, "RCU Schema Prefix: " + mPrefix);
    m_logger.log(ODLLevel.TRACE, "DISCUSSIONS Schema Name: " + mDiscussionsUser);
    m_logger.log(ODLLevel.TRACE, "DISCUSSIONS_CRAWLER Schema Name: " + mCrawlerUser);
    
    boolean result = false;
    
    if (mIsOracle) {
      result = migrateCrawlerSchemaOracle();
    }
    else if (mIsSQLServer) {
      result = migrateCrawlerSchemaSQLServer();
    }
    else if (mIsDB2) {
      result = migrateCrawlerSchemaDB2();
    }

    setProgressPercent(75);
    return result ? PatchResult.SUCCESS : PatchResult.FAILURE;
  }
    
  private boolean migrateCrawlerSchemaOracle() throws Exception {
    // Runs as the DBA, passing only the crawler schema name; the other two databases also pass the
    // discussions schema and run as the owner.
    return execute(JIVECRAWLER, "11.1.1.4.0RR"+File.separator+"jive_crawl_views_upgrade.sql", mCrawlerUser, false);
  }
  
  private boolean migrateCrawlerSchemaSQLServer() throws Exception {
    // the crawler and discussions schema names are passed to the script, run as the crawler schema owner
    return execute(JIVECRAWLER, "11.1.1.4.0RR"+File.separator+"jive_crawl_views_sql_server.sql", mCrawlerUser+" "+mDiscussionsUser, true);
  }
      
  /**
   * The file name is the same as for Oracle, but getAbsoluteScriptPath resolves it under the db2
   * folder.
   */
  private boolean migrateCrawlerSchemaDB2() throws Exception {
    // the crawler and discussions schema names are passed to the script, run as the crawler schema owner
    return execute(JIVECRAWLER, "11.1.1.4.0RR"+File.separator+"jive_crawl_views_upgrade.sql", mCrawlerUser+" "+mDiscussionsUser, true);
  }
  
  private boolean execute(String component, 
                          String script, 
                          String params, 
                          boolean connectAsOwner) throws Exception {
    
    // If connectAsOwner is true, crawler schema / password will be used instead of the DBA credentials
    String dbuser = mSystemUser;
    String dbpasswd = mSystemPassword;
    
    // The owner credentials come from getSchemaName and getSchemaPassword of this component,
    // stored in doPatchSchema.
    if (connectAsOwner) {
      dbuser = mCrawlerUser;
      dbpasswd = mCrawlerPassword;
    }
    
    // For example, for SQL Server the command is the sqlserver folder path, then 11.1.1.4.0RR, the
    // script name, and finally the crawler and discussions schema names after spaces.
    return executeJDBCEngine(getAbsoluteScriptPath(component)+script+" "+params, dbuser, dbpasswd);
  }
  
  protected String getAbsoluteScriptPath(String component) {
    // Oracle becomes oracle by lowercasing. SQL Server needs the fixed name sqlserver, since its
    // type string contains spaces. DB2 lowercases to db2 either way.
    String dbType = mDbType.toLowerCase();
    if (mDbType.equals("Microsoft SQL Server")) {
      dbType = "sqlserver";
    }
    else if (mDbType.equals("DB2")) {
      dbType = "db2";
    }
    
    if (JIVE.equals(component)) {
      return mOhome + File.separator + JIVE_SCRIPT_LOCATION + File.separator + dbType.toLowerCase() + File.separator;
    }
    else if (COMMON.equals(component)) {
      return mOhome + File.separator + COMMON_SCRIPT_LOCATION + File.separator + dbType.toLowerCase() + File.separator;
    }
    else {
      return mOhome + File.separator + JIVECRAWLER_SCRIPT_LOCATION + File.separator + dbType.toLowerCase() + File.separator;
    }
  }

}
