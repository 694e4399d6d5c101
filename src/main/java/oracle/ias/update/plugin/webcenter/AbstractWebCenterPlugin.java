package oracle.ias.update.plugin.webcenter;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.update.plan.PlanStep;
import oracle.ias.update.plugin.UpgradePlugin;
import oracle.ias.upgrade.ResourceBundleManager;
import oracle.ias.version.SchemaVersion;
import oracle.sysman.assistants.common.dbutil.SQLErrorHandler;

/**
 *  Abstract class for webcenter plugins
 **/
public abstract class AbstractWebCenterPlugin extends UpgradePlugin {

  /**
   * Relative to the component Oracle home. It already starts with a separator, so joining it after
   * another separator gives a doubled one, which File accepts.
   */
  protected static final String SCRIPT_LOCATION =
    File.separator + "rcu" + File.separator + "integration" + File.separator + "webcenter" +
      File.separator + "sql";
  
  protected static final String PRODUCT_VERSION_AS11PS3 = "11.1.1.4.0";
  protected static final String PRODUCT_VERSION_AS11PS5 = "11.1.1.6.0";
  protected static final String PRODUCT_VERSION_AS11PS6 = "11.1.1.7.0";
  
  /**
   * Outcome of doPatchSchema. doPatch writes the registry only for SUCCESS and FAILURE, and leaves
   * it untouched for SUCCESS_NO_REGISTRY.
   */
  protected enum PatchResult {
    SUCCESS, SUCCESS_NO_REGISTRY, FAILURE
  };

  public AbstractWebCenterPlugin(PlanStep planStep) {
    super(planStep);
  }

  /**
   * Pre-check before upgrade. It fails on an unsupported database type, a missing script
   * directory, or a schema recorded as INVALID at a version other than the target. Any exception,
   * including one from a null type or registry value, is reported and becomes FAILURE.
   */
  @Override
  public PluginStatus examine() {
    String compID = getComponentID();
    SchemaVersion schemaVersion = null;

    try {
      // check DB type
      String dbType = getDatabaseType(compID);
      // If database type is an unsupported database bring up a message and
      // exception
      if (!dbType.equals("Oracle") && !dbType.equals("EBR") && !dbType.equals("Microsoft SQL Server") && !dbType.equals("DB2")) {
        m_logger.log(ODLLevel.ERROR, "WEBCENTER_DB_NOT_SUPPORTED", dbType);
        return PluginStatus.FAILURE;
      }

      // check if the sql scripts for upgrade exist
      String scriptPath = new StringBuilder(getComponentOracleHome()).append(File.separator).append(SCRIPT_LOCATION).toString();

      File scriptLocation = new File(scriptPath);
      if (!scriptLocation.exists()) {
        m_logger.log(ODLLevel.ERROR, "WEBCENTER_SQL_NOT_FOUND", scriptPath);
        return PluginStatus.FAILURE;
      }

      // make sure that the schema is accessible
      String schema = getSchemaName(compID).toUpperCase();
      // Same namespace setup and registry reads as in doPatch, so both methods judge the schema
      // the same way.
      schemaVersion = new SchemaVersion(getDBAConnection(compID));
      schemaVersion.setMRCNamespace(schemaVersion.getMRCNamespaceForSchema(schema));

      // check the registered version and status of the schema
      String version = schemaVersion.getVersionFromRegistry(compID);
      String schemaStatus = schemaVersion.getStatusFromRegistry(compID);
      if (!isUpgradeRequired(version, schemaStatus)) {
        m_logger.log(ODLLevel.NOTIFICATION, getComponentID() + "_ALREADY_UPGRADED");
        return PluginStatus.ALREADY_UPGRADED;
      }
      
      // Only reached when an upgrade is needed. A schema at another version with status INVALID is
      // refused here. At the target version an INVALID status passes and is upgraded again.
      if (isSchemaInvalid(version, schemaStatus)) {
        m_logger.log(ODLLevel.ERROR, "NOT_VALID_AT_START", schema);
        return PluginStatus.FAILURE;
      }
    } catch (Exception e) {
      reportThrowable(e);
      return PluginStatus.FAILURE;
    }

    return PluginStatus.SUCCESS;
  }

  @Override
  public PluginStatus upgrade() {
    return doPatch();
  }

  /**
   * Runs the subclass patch and records its outcome in the registry.
   */
  protected PluginStatus doPatch() {
    PluginStatus status = PluginStatus.FAILURE;
    PatchResult result = null;
    String compID = getComponentID();
    SchemaVersion schemaVersion = null;

    try {

      String schema = getSchemaName(compID).toUpperCase();
      schemaVersion = new SchemaVersion(getDBAConnection(compID));
      schemaVersion.setMRCNamespace(schemaVersion.getMRCNamespaceForSchema(schema));

      String version = schemaVersion.getVersionFromRegistry(compID);
      String schemaStatus = schemaVersion.getStatusFromRegistry(compID);

      // Checked again because upgrade can run without a fresh examine. Returning here still runs
      // the finally block, but with result null no registry entry is written; progress still goes
      // to 100.
      if (!isUpgradeRequired(version, schemaStatus))
        return PluginStatus.ALREADY_UPGRADED;

      // Marked as upgrading before the patch runs. Only the finally block moves it on to valid or
      // invalid.
      schemaVersion.setComponentUpgrading(compID, schema);
      setProgressPercent(25);
      m_logger.log(ODLLevel.NOTIFICATION, getComponentID() + "_UPGRADING");
      result = doPatchSchema(schema, getDatabaseType(compID));
    } catch (Exception e) {
      result = PatchResult.FAILURE;
      reportThrowable(e);
    }
    finally {
      // On SUCCESS the target version is recorded and the component marked VALID. On FAILURE the
      // target version is still recorded, but the component is marked INVALID, so a later examine
      // lets it through for a retry. If any registry write throws, status is never set to SUCCESS.
      try {
        if (schemaVersion != null) {
          if (result == PatchResult.SUCCESS) {
            schemaVersion.setComponentUpgraded(getComponentID(), getUpgradedVersion());
            m_logger.log(ODLLevel.NOTIFICATION, getComponentID() + "_UPGRADED");
            schemaVersion.setComponentValid(getComponentID());
            m_logger.log(ODLLevel.NOTIFICATION, getComponentID() + "_VALID");
            status = PluginStatus.SUCCESS;
            setProgressText(ResourceBundleManager.getFrameworkString("WD_UC_PROGRESS_FINISH"));
          }
          else if (result == PatchResult.FAILURE) {
            m_logger.log(ODLLevel.ERROR, getComponentID() + "_NOT_VALID");
            schemaVersion.setComponentUpgraded(getComponentID(), getUpgradedVersion());
            schemaVersion.setComponentInvalid(getComponentID());
          }
          else if (result == PatchResult.SUCCESS_NO_REGISTRY) {
            status = PluginStatus.SUCCESS;
          }
        }
        
        setProgressPercent(100);
      } catch (SQLException e) {
        reportThrowable(e);
      }
    }
    return status;
  }

  /**
   * Simply report throwable drastically. Output the stacktrace. Make sure that the 
   * stack trace is in both the log file and console screen.
   * 
   * @param t
   */
  protected void reportThrowable(Throwable t) {
    // Printed to the console first. The message and the full trace are then logged as two separate
    // entries.
    t.printStackTrace();
    StringWriter writer = new StringWriter();
    PrintWriter pwriter = new PrintWriter(writer);
    t.printStackTrace(pwriter);
    m_logger.log(ODLLevel.INCIDENT_ERROR, "WEBCENTER_UPGRADE_ERROR", t.toString());
    m_logger.log(ODLLevel.INCIDENT_ERROR, writer.toString());
    pwriter.close();
  }

  /**
   * Sub classes should override this method with the proper functionality to
   * upgrade the selected schema(s) to the upgraded version.
   * 
   * @param schema
   *          name (or subsystem)
   * @param dbType
   *          Database Type of the schema/subsystem (eg. Oracle, Microsoft SQL Server, DB2)
   * @return result of the patch
   * @throws Exception
   */
  protected abstract PatchResult doPatchSchema(String schema, String dbType) throws Exception;

  /**
   * Return the identifier of the component.
   *
   * @return the component identifier.
   */
  protected abstract String getComponentID();

  /**
   * Return the title of the component.
   *
   * @return the component title.
   */
  protected abstract String getComponentTitle();
  
  /**
   * Return the version which the component is expected to have after the upgrade.
   *
   * @return version indicating the "upgraded" version of the component
   */
  protected String getUpgradedVersion() {
    // Default target; subclasses override it, e.g. ActivitiesPlugin returns 11.1.1.6.0.
    return PRODUCT_VERSION_AS11PS3;
  }
  
  /**
   * Method checks if the component in AS is at the level which requires upgrade. 
   * 
   * @param version version of the component picked out of the registry
   * @param schemaStatus status of the component picked out of the registry
   * @return true if upgrade is needed, false otherwise
   */
  protected boolean isUpgradeRequired(String version, String schemaStatus) {
    String upgradedVersion = getUpgradedVersion();
    m_logger.log(ODLLevel.TRACE, "isUpgradeRequired() current version=" + version + ", schema status=" + 
        schemaStatus + ", upgraded version=" + upgradedVersion);
    
    // Upgrade is skipped only when the version equals the target and the status is exactly VALID.
    // For example, version "11.1.1.4.0" with status "UPGRADING" and target "11.1.1.4.0" still
    // needs one. A null version or status throws NullPointerException.
    return (!version.equals(upgradedVersion) || !schemaStatus.equals("VALID"));
  }
  
  /**
   * Method checks if the component in AS is at the level which means that it is completely
   * unusable. 
   * 
   * @param version version of the component picked out of the registry
   * @param schemaStatus status of the component picked out of the registry
   * @return true if the schema is invalid, false otherwise
   */
  protected boolean isSchemaInvalid(String version, String schemaStatus) {
    String upgradedVersion = getUpgradedVersion();
    m_logger.log(ODLLevel.TRACE, "isSchemaInvalid() current version=" + version + ", schema status=" + 
        schemaStatus + ", upgraded version=" + upgradedVersion);
    
    // True only when the version differs from the target and the status is INVALID.
    return (!version.equals(upgradedVersion) && schemaStatus.equals("INVALID"));
  }

  
  /**
   * executes a sql script using the oracle.sysman.assistants.common.dbutil.JDBCEngine API.
   * An SQLErrorHandler is prepared with ignorable error codes. Upgrade schema and
   * password are used as the JDBCEngine connection credentials.
   * 
   * @param upgradeScript sql script to be executed
   * @return true if successful
   * @throws Exception
   */
  protected boolean executeJDBCEngine(String upgradeScript) throws Exception {
    String componentId = getComponentID();
    // Connects as the schema owner, with the schema name uppercased.
    String dbUser = getSchemaName(componentId).toUpperCase();
    String dbPassword = getSchemaPassword(componentId);
    return executeJDBCEngine(upgradeScript, dbUser, dbPassword);
  }

  /**
   * executes a sql script using the oracle.sysman.assistants.common.dbutil.JDBCEngine API.
   * An SQLErrorHandler is prepared with ignorable error codes.
   * 
   * @param upgradeScript sql script to be executed
   * @param dbUser db user to make the connection
   * @param dbPassword password to use for the connection
   * @return true if successful
   * @throws Exception
   */
  protected boolean executeJDBCEngine(String upgradeScript, String dbUser, String dbPassword) throws Exception {
    String componentId = getComponentID();
    String connectString = getConnectionString(componentId);
    // The fatal list is passed empty. Every code added below is registered as ignorable with the
    // SQLErrorHandler.
    ArrayList<String> fatalErrors = new ArrayList<String>();
    ArrayList<String> ignorableErrors = new ArrayList<String>();
    ignorableErrors.add("ORA-00955");
    ignorableErrors.add("ORA-01430");
    ignorableErrors.add("ORA-00904");
    ignorableErrors.add("ORA-01442");
    ignorableErrors.add("ORA-01418");
    ignorableErrors.add("ORA-00942");
    ignorableErrors.add("ORA-02275");
    ignorableErrors.add("ORA-02260");
    ignorableErrors.add("ORA-02261");
    ignorableErrors.add("ORA-00001");
    ignorableErrors.add("ORA-02443");
    
    SQLErrorHandler sqlerr = new SQLErrorHandler();
    sqlerr.addFatalErrors(fatalErrors);
    sqlerr.addIgnorableErrors(ignorableErrors);
    return executeJDBCEngineScript(getDatabaseTypeEnum(componentId), connectString, dbUser, dbPassword, upgradeScript, sqlerr);
  }
  
  /**
   * parses db user and db name from a connection string and schema name depending on the database type. 
   *  
   * @param dbType
   * @param connect
   * @param schema
   * @return DB user or DB name
   */
  protected String getDBUserOrDBName(String dbType, String connect, String schema) {
    String result = null;
    if (dbType.equals("Oracle") || dbType.equals("EBR")) {
      result = schema;
    }
    else { // MSSQL or DB2
      String[] dbProps = connect.split(";");
      for (int i=0; i<dbProps.length; i++) {
        if (dbProps[i].startsWith("DatabaseName")) {
          String[] dbNameProp = dbProps[i].split("=");
          if (dbNameProp.length == 2) {
            result = dbNameProp[1];
          }
        }
      }
    }
    return result;
  }
  
  /**
   * Returns name of the tablespace which the schema can use.
   * 
   * @param conn
   * @param schema
   * @return
   * @throws SQLException
   */
  protected String getDB2Tablespace(Connection conn, String schema) throws SQLException {
    // Used when the schema defines no tablespace. Only the first row is read, and the query has no
    // ORDER BY, so with several tablespaces the choice is not fixed.
    String tablespace = "USERSPACE1"; // default
    PreparedStatement stmt = conn.prepareStatement("select TBSPACE from SYSCAT.TABLESPACES WHERE UPPER(DEFINER)=UPPER(CAST(? AS VARCHAR(128)))");
    try {
      stmt.setString(1, schema);
      stmt.execute();
      ResultSet rs = stmt.getResultSet();
      if (rs.next()) {
        tablespace = rs.getString(1);
      }
    }
    finally {
      stmt.close();
    }
    
    return tablespace;
  }
  
  /**
   * Gives schema privileges to be able to use temporary table space
   * 
   * @param conn
   * @param schema
   * @return
   * @throws SQLException
   */
  protected String grantDB2TempTablespace(Connection conn, String schema) throws SQLException {
      
    // first let's find out if any of the temp tablespaces exist
    String prefix = schema.substring(0, schema.length() - 3); // cut off _SR
    String tablespace = prefix + "_IAS_TEMP";
    int existCount = 0;
    PreparedStatement stmt1 = conn.prepareStatement("select count(TBSPACE) from SYSCAT.TABLESPACES WHERE UPPER(TBSPACE)=UPPER(CAST(? AS VARCHAR(128)))");
    try {
      stmt1.setString(1, tablespace);
      stmt1.execute();
      ResultSet rs = stmt1.getResultSet();
      if (rs.next()) {
        existCount = rs.getInt(1);
        
        // temp tablespace not found so error out
        if (existCount == 0) {
          m_logger.log(ODLLevel.ERROR, "WEBCENTER_TEMP_TABLESPACE_NOT_FOUND", tablespace);
          throw new IllegalStateException("Unable to find temp tablespace with name " + tablespace);
        }
      }
    }
    finally {
      stmt1.close();
    }

    Statement stmt2 = conn.createStatement();
    try {
      // Runs only after the existence check above. The tablespace name is returned once the grant
      // succeeds.
      stmt2.execute("GRANT USE OF TABLESPACE " + tablespace +" TO USER "+schema);
    }
    finally {
      stmt2.close();
    }
    
    return tablespace;
  }
  
}
