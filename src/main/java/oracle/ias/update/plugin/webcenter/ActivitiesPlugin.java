/*
 * Upgrades the Activities schema to the PS5 version, taking a path chosen by database type in
 * doPatchSchema, which the base class calls during upgrade after it marks the component as
 * upgrading. SQL Server needs no change. DB2 runs an analytics install script, passing the schema
 * and its tablespace. Every other type gets a CREATE SYNONYM grant over the DBA connection. The
 * boolean outcome becomes SUCCESS or FAILURE, and the base class uses it to record the version and
 * validity.
 */
package oracle.ias.update.plugin.webcenter;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;

import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.update.plan.PlanStep;

/**
 *  Upgrade plugin for the Activities schema.
 **/
public class ActivitiesPlugin extends AbstractWebCenterPlugin {

  private static final String COMPONENT_ID = "ACTIVITIES";

  private static final String COMPONENT_TITLE = "Activities";
  
  /**
   * This path is relative to the component Oracle home; its version folder matches the PS5 target
   * that getUpgradedVersion returns.
   */
  private static final String DB2_SCRIPT = 
      File.separator + "rcu" + File.separator + "integration" + File.separator + "activities" +
      File.separator + "sql" + File.separator + "db2" + File.separator + 
      AbstractWebCenterPlugin.PRODUCT_VERSION_AS11PS5 + File.separator + "install_analytics_data.sql";

  
  public ActivitiesPlugin(PlanStep planStep) {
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
  
  /**
   * Overrides the PS3 default, so isUpgradeRequired compares the registry version with the PS5
   * version, and a successful patch records the PS5 version.
   */
  @Override
  protected String getUpgradedVersion() {
    return AbstractWebCenterPlugin.PRODUCT_VERSION_AS11PS5;
  }
  
  @Override
  protected PatchResult doPatchSchema(String schema, String dbType)
      throws Exception {
    
    boolean result = false;
    
    if (dbType.equals("Microsoft SQL Server")) {
      m_logger.log(ODLLevel.TRACE, "SQLServer "+PRODUCT_VERSION_AS11PS5+" changes - nothing to do.");
      result = true;
    }
    else if (dbType.equals("DB2")) {
      m_logger.log(ODLLevel.TRACE, "DB2 "+PRODUCT_VERSION_AS11PS5+" changes - executing "+PRODUCT_VERSION_AS11PS5+"/install_analytics_data");
      
      StringBuilder script = new StringBuilder(getComponentOracleHome()).append(File.separator).append(DB2_SCRIPT);
      
      // Uses the first tablespace defined by the schema, or USERSPACE1 if none exists; the
      // arguments follow the script path after spaces, giving "path schema tablespace".
      String tablespace = getDB2Tablespace(getDBAConnection(COMPONENT_ID), schema);
      script.append(" ")
            .append(schema)
            .append(" ")
            .append(tablespace);
      
      result = executeJDBCEngine(script.toString());
      
    }
    else {
      // Oracle 11ps5 change
      m_logger.log(ODLLevel.TRACE, "Oracle "+PRODUCT_VERSION_AS11PS5+" changes - executing GRANT CREATE SYNONYM TO " + schema);
      
      // Oracle and EBR, the other types that examine accepts, reach this branch.
      Connection dbaConn = getDBAConnection(COMPONENT_ID);
      Statement statement = null;
      try {
        statement = dbaConn.createStatement();
        m_logger.log(ODLLevel.TRACE, "Executing statement");
        statement.execute("GRANT CREATE SYNONYM TO " + schema);
        dbaConn.commit();
        m_logger.log(ODLLevel.TRACE, "Executed.");
        result = true;
      }
      catch (Exception e) {
        // The error is logged but not rethrown, so result stays false and FAILURE is returned,
        // which leads the base class to mark the component invalid.
        reportThrowable(e);
      }
      finally {
        try { if (statement != null) statement.close(); } catch (Exception e) {}
      }
    }

    // Sets progress between the 25 the base class sets before patching and the 100 it sets
    // afterwards.
    setProgressPercent(75);
    return result ? PatchResult.SUCCESS : PatchResult.FAILURE;
  }
  
}
