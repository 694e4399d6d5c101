/*
 * Upgrades the WEBCENTER schema in up to two script steps chosen by the version in its registry
 * row. The first runs the 11.1.1.4.0RR objects script and the second the 11.1.1.7.0 one. Each path
 * is built from the component home, SCRIPT_LOCATION and a per-dbType relative path, then
 * dbType-specific arguments are appended. A false result from the first step skips the second, and
 * the final boolean maps to SUCCESS or FAILURE. Before the first script, DB2 gets a temp
 * tablespace grant and other non-SQL Server types a create view grant.
 */
package oracle.ias.update.plugin.webcenter;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.update.exception.UpgradeException;
import oracle.ias.update.plan.PlanStep;
import oracle.ias.version.SchemaVersion;

/**
 *  Provide implementation of the WebCenter component plugin.
 */
public class WebCenterPlugin extends AbstractWebCenterPlugin {

    // -------------------------------------------------------------------------
    // static fields
    // -------------------------------------------------------------------------

  private static final String COMPONENT_ID    = "WEBCENTER";
  private static final String COMPONENT_TITLE = "WebCenter";
  /**
   * Each path is relative to SCRIPT_LOCATION; its first folder names the database type and the
   * second the version folder.
   */
  private static final String PS3_ORACLE_SCRIPT =   "oracle/11.1.1.4.0RR/wc_objects.sql";
  private static final String PS3_DB2_SCRIPT        = "db2/11.1.1.4.0RR/wc_objects.sql";
  private static final String PS3_SQLSERVER_SCRIPT  = "sqlserver/11.1.1.4.0RR/wc_objects.sql";
  private static final String PS6_ORACLE_SCRIPT =   "oracle/11.1.1.7.0/wc_objects.sql";
  private static final String PS6_EBR_SCRIPT     =   "oracleEbr/11.1.1.7.0/wc_objects.sql";
  private static final String PS6_DB2_SCRIPT        = "db2/11.1.1.7.0/wc_objects.sql";
  private static final String PS6_SQLSERVER_SCRIPT  = "sqlserver/11.1.1.7.0/wc_objects.sql";


    // -------------------------------------------------------------------------
    // constructors
    // -------------------------------------------------------------------------

    /**
     * Constructor.
     * @param planStep
     */
    public WebCenterPlugin(PlanStep planStep) {
        super(planStep);
    }

    // -------------------------------------------------------------------------
    // interface implementation
    // -------------------------------------------------------------------------
    @Override
    protected String getComponentID() {
      return COMPONENT_ID;
    }

    @Override
    protected String getComponentTitle() {
      return COMPONENT_TITLE;
    }

    @Override
    protected String getUpgradedVersion() {
      return PRODUCT_VERSION_AS11PS6;
    }

    // -------------------------------------------------------------------------
    // overriding abstract methods
    // -------------------------------------------------------------------------

    /*
       Runs the 11.1.1.4.0 script unless the schema is already at 11.1.1.4.0 or 11.1.1.7.0,
       then the 11.1.1.7.0 script unless the schema is already at 11.1.1.7.0.
    */

    @Override
    protected AbstractWebCenterPlugin.PatchResult doPatchSchema( String schema, String dbType) throws Exception {
        boolean result = true;

        // The namespace is set from the schema's own prefix so that getVersionFromRegistry reads
        // the WEBCENTER row for that prefix.
        SchemaVersion schemaVersion = new SchemaVersion(getDBAConnection(COMPONENT_ID));
        schemaVersion.setMRCNamespace(schemaVersion.getMRCNamespaceForSchema(schema));

        String version = schemaVersion.getVersionFromRegistry(COMPONENT_ID);
        m_logger.log(ODLLevel.TRACE, "doPatchSchema - current version is " + version);

        // A null or older version runs both steps, PRODUCT_VERSION_AS11PS3 runs only the second,
        // and PRODUCT_VERSION_AS11PS6 runs neither, leaving result true and returning SUCCESS.
        if (!PRODUCT_VERSION_AS11PS6.equals(version) && !PRODUCT_VERSION_AS11PS3.equals(version)) {
          m_logger.log(ODLLevel.TRACE, "doPatchSchema - Upgrade to 11.1.1.4.0");

            StringBuilder script = new StringBuilder(getAbsoluteScriptPathForPS3(getComponentOracleHome(), dbType));

            if (dbType.equals("Microsoft SQL Server"))
            {
              // E.g. path + " NVARCHAR NCHAR DEV_WEBCENTER": the two type names come before the
              // schema.
              script.append(" NVARCHAR").append(" NCHAR ").append(schema);
            }
            else if (dbType.equals("DB2"))
            {
                try
                {
                    // An IllegalStateException from the grant returns FAILURE before any script
                    // runs; other exceptions propagate to the caller.
                    grantDB2TempTablespace(getDBAConnection(COMPONENT_ID), schema);
                }catch (IllegalStateException e)
                {
                    return AbstractWebCenterPlugin.PatchResult.FAILURE;
                }
              // Arguments are the schema and its DB2 tablespace, looked up on a DBA connection.
              script.append(" ").append(schema).append(" ").append(getDB2Tablespace(getDBAConnection(COMPONENT_ID), schema));
            }
            else
            {
              // Taken for "Oracle" and any other unmatched dbType; a grant failure does not stop
              // the script.
              grantCreateView(schema);
              script.append(" ").append(schema);
            }

              // A false result here is carried forward and blocks the second step.
              result = executeJDBCEngine(script.toString());

              setProgressPercent(50);
        }

        m_logger.log(ODLLevel.TRACE, "doPatchSchema - step 2 - result is " + result);

        // Runs when the first step succeeded or was skipped, unless the schema is already at
        // PRODUCT_VERSION_AS11PS6.
        if ( result && !PRODUCT_VERSION_AS11PS6.equals(version))
        {
          m_logger.log(ODLLevel.TRACE, "doPatchSchema - Upgrade to 11.1.1.7.0");

          StringBuilder script = new StringBuilder(getAbsoluteScriptPathForPS6(getComponentOracleHome(), dbType));

          if (dbType.equals("Microsoft SQL Server")) {
            script.append(" NVARCHAR").append(" NCHAR ").append(schema);
          }
          else if (dbType.equals("DB2")) {
              script.append(" ").append(schema).append(" ").append(getDB2Tablespace(getDBAConnection(COMPONENT_ID), schema));
            }
            else if (dbType.equals("EBR")) {
              // For EBR the edition from getEdition follows the schema name.
              script.append(" ").append(schema).append(" ").append(getEdition(COMPONENT_ID));
           }
            else
            {
              script.append(" ").append(schema);
             }
          result = executeJDBCEngine(script.toString());
          setProgressPercent(70);
        }
        m_logger.log(ODLLevel.TRACE, "doPatchSchema - step 3 - result is " + result);

        // Also SUCCESS when both steps were skipped, since result starts true.
        return result?AbstractWebCenterPlugin.PatchResult.SUCCESS:AbstractWebCenterPlugin.PatchResult.FAILURE;
    }


    /**
     *
     * Grant create view to schema. A failure is only logged as a warning.
     *
     * @param schemaName
     * @throws UpgradeException
     */
    private void grantCreateView(String schemaName) throws UpgradeException {
      Connection conn = getDBAConnection(COMPONENT_ID);

      Statement stmt = null;
      try {
        stmt = conn.createStatement();
        // schemaName is concatenated directly into the grant statement.
        stmt.execute("grant create view to " + schemaName);
      } catch (SQLException e) {
        m_logger.log(ODLLevel.WARNING, "WEBCENTER_GRANT_CREATE_VIEW_FAILED", e.getMessage());
      } finally {
        // Errors while closing the statement are ignored, so only the grant's own failure is
        // logged.
        try {
          if (stmt != null) {
            stmt.close();
          }
        } catch (SQLException e) {
        }
      }
  }


    /**
     * Get the absolute path to the script to upgrade WEBCENTER Schema Objects for PS3.
     * @param oracleHome
     * @return
     */
    protected String getAbsoluteScriptPathForPS3(String oracleHome, String dbType) {
        // E.g. home "/h" with "Oracle" gives "/h/" + SCRIPT_LOCATION +
        // "/oracle/11.1.1.4.0RR/wc_objects.sql"; a dbType that matches none ends the path at the
        // separator.
        StringBuilder builder = new StringBuilder(oracleHome);
        builder.append(File.separator);
        builder.append(SCRIPT_LOCATION);
        builder.append(File.separator);

        if (dbType.equals("Oracle")) {
          builder.append(PS3_ORACLE_SCRIPT);
        } else if (dbType.equals("Microsoft SQL Server")) {
          builder.append(PS3_SQLSERVER_SCRIPT);
        } else if (dbType.equals("DB2")) {
         builder.append(PS3_DB2_SCRIPT);
        }

        return builder.toString();
    }

   /**
    * Get the absolute path to the script to upgrade WEBCENTER Schema Objects for PS6
    * @param oracleHome
    * @return
    */
   protected String getAbsoluteScriptPathForPS6(String oracleHome, String dbType) {
       // Same layout as the PS3 path, with "EBR" also mapped, to the oracleEbr folder.
       StringBuilder builder = new StringBuilder(oracleHome);
       builder.append(File.separator);
       builder.append(SCRIPT_LOCATION);
       builder.append(File.separator);

       if (dbType.equals("Oracle")) {
         builder.append(PS6_ORACLE_SCRIPT);
       } else if ( dbType.equals("EBR")) {
         builder.append(PS6_EBR_SCRIPT);
       } else if (dbType.equals("Microsoft SQL Server")) {
         builder.append(PS6_SQLSERVER_SCRIPT);
       } else if (dbType.equals("DB2")) {
        builder.append(PS6_DB2_SCRIPT);
       }

       return builder.toString();
   }
}
