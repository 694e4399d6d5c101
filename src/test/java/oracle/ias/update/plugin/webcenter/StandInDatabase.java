package oracle.ias.update.plugin.webcenter;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import oracle.ias.update.plan.PlanStep;

/**
 * A fresh in-memory database made from stubs/db/<type>.sql, with the plan stubs/plans/<type>.properties
 * pointed at it. Its DBA connection keeps it open until close().
 */
class StandInDatabase implements AutoCloseable {

  private static int sCount = 0;

  final Properties mPlan = new Properties();
  private final Connection mConnection;

  /**
   * @param type oracle, sqlserver or db2
   */
  StandInDatabase(String type) throws Exception {
    try (Reader reader = Files.newBufferedReader(Paths.get("stubs/plans/" + type + ".properties"))) {
      mPlan.load(reader);
    }
    String connect = mPlan.getProperty("connectString");
    mPlan.setProperty("connectString", "jdbc:h2:mem:test" + (++sCount) + connect.substring(connect.indexOf(';')));
    mConnection = DriverManager.getConnection(mPlan.getProperty("connectString"), mPlan.getProperty("dbaName"),
                                              mPlan.getProperty("dbaPassword"));
    execute("RUNSCRIPT FROM 'stubs/db/" + type + ".sql'");
  }

  /**
   * @return a plan step of the plan as it is now
   */
  PlanStep step() {
    return new PlanStep(mPlan);
  }

  /**
   * Runs a statement as the DBA.
   */
  void execute(String sql) throws SQLException {
    try (Statement statement = mConnection.createStatement()) {
      statement.execute(sql);
    }
  }

  /**
   * @return the first column of the first row, or null where there is none
   */
  String query(String sql) throws SQLException {
    try (Statement statement = mConnection.createStatement(); ResultSet rows = statement.executeQuery(sql)) {
      return rows.next() ? rows.getString(1) : null;
    }
  }

  @Override
  public void close() throws SQLException {
    mConnection.close();
  }
}
