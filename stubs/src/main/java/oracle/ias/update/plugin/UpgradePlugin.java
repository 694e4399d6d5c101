// Stand-in for the upgrade framework that loads the plugins: the base class of every plugin.
package oracle.ias.update.plugin;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.update.exception.UpgradeException;
import oracle.ias.update.plan.PlanStep;
import oracle.sysman.assistants.common.dbutil.SQLErrorHandler;

/**
 * Base class of an upgrade plugin: the framework creates it with its plan step, calls examine()
 * and then upgrade(). It gives the plugin the plan's settings, a DBA connection and a script
 * engine.
 */
public abstract class UpgradePlugin {

  /**
   * Outcome of examine() and upgrade().
   */
  public enum PluginStatus {
    SUCCESS, FAILURE, ALREADY_UPGRADED
  }

  /**
   * The database types the framework serves.
   */
  public enum DatabaseType {
    ORACLE, EBR, SQLSERVER, DB2
  }

  /**
   * A system privilege grant, GRANT privilege TO [USER] name, with no ON clause.
   */
  private static final Pattern SYSTEM_GRANT =
    Pattern.compile("\\s*GRANT\\s+((?:(?!\\sON\\s).)+?)\\s+TO\\s+(?:USER\\s+)?(\\S+)\\s*", Pattern.CASE_INSENSITIVE);

  /** A script argument, &1 for the first. */
  private static final Pattern SCRIPT_ARGUMENT = Pattern.compile("&(\\d+)");

  /** Prints every record, TRACE included, on one line with its level, key and parameters. */
  protected Logger m_logger = Logger.getAnonymousLogger();

  private final PlanStep m_planStep;
  private Connection m_dbaConnection;

  /**
   * Constructor.
   * @param planStep the plan step that this plugin runs
   */
  public UpgradePlugin(PlanStep planStep) {
    m_planStep = planStep;
    m_logger.setUseParentHandlers(false);
    m_logger.setLevel(Level.ALL);
    m_logger.addHandler(new Handler() {
      @Override
      public void publish(LogRecord record) {
        Object[] parameters = record.getParameters();
        System.out.println(record.getLevel() + " " + record.getMessage() +
          (parameters == null ? "" : " " + Arrays.toString(parameters)));
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
    });
  }

  /**
   * Pre-check before upgrade.
   * @return SUCCESS when the upgrade may run
   */
  public abstract PluginStatus examine();

  /**
   * Upgrades the component.
   * @return outcome of the upgrade
   */
  public abstract PluginStatus upgrade();

  /**
   * @param percent progress of the step
   */
  protected void setProgressPercent(int percent) {
    System.out.println("Progress: " + percent + "%");
  }

  /**
   * @param text progress text of the step
   */
  protected void setProgressText(String text) {
    System.out.println("Progress: " + text);
  }

  /**
   * @return the installed release's Oracle home
   */
  protected String getComponentOracleHome() {
    return m_planStep.getSetting("oracleHome");
  }

  /**
   * @param id component identifier
   * @return Oracle, EBR, Microsoft SQL Server or DB2
   */
  protected String getDatabaseType(String id) {
    return m_planStep.getSetting("databaseType");
  }

  /**
   * @param id component identifier
   * @return the database type as an enum
   */
  protected DatabaseType getDatabaseTypeEnum(String id) {
    String type = getDatabaseType(id);
    return type.equals("Microsoft SQL Server") ? DatabaseType.SQLSERVER : DatabaseType.valueOf(type.toUpperCase());
  }

  /**
   * @param id component identifier
   * @return JDBC connect string of the database
   */
  protected String getConnectionString(String id) {
    return m_planStep.getSetting("connectString");
  }

  /**
   * @param id component identifier
   * @return name of the DBA
   */
  protected String getDBAName(String id) {
    return m_planStep.getSetting("dbaName");
  }

  /**
   * @param id component identifier
   * @return password of the DBA
   */
  protected String getDBAPassword(String id) {
    return m_planStep.getSetting("dbaPassword");
  }

  /**
   * @param id component identifier
   * @return owner of the component's schema
   */
  protected String getSchemaName(String id) {
    return m_planStep.getSetting(id + ".schema");
  }

  /**
   * @param id component identifier
   * @return password of the schema owner
   */
  protected String getSchemaPassword(String id) {
    return m_planStep.getSetting(id + ".password");
  }

  /**
   * @param id component identifier
   * @return the edition, used on EBR
   */
  protected String getEdition(String id) {
    return m_planStep.getSetting("edition");
  }

  /**
   * Return the plugin's one DBA connection, opened on first use. The database stands in for the
   * served types and has no system privileges, so a system privilege grant run on it is run as a
   * grant of the role named by the privilege's words.
   *
   * @param id component identifier
   * @return connection as the DBA
   * @throws UpgradeException when the connection fails
   */
  protected Connection getDBAConnection(String id) throws UpgradeException {
    if (m_dbaConnection == null) {
      try {
        Connection connection = DriverManager.getConnection(getConnectionString(id), getDBAName(id), getDBAPassword(id));
        m_dbaConnection = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class<?>[] { Connection.class }, (proxy, method, args) -> {
            Object result = invoke(connection, method, args);
            return result instanceof Statement && method.getName().equals("createStatement") ?
              grantsAsRoles((Statement) result) : result;
          });
      } catch (SQLException e) {
        throw new UpgradeException("Cannot connect as the DBA", e);
      }
    }
    return m_dbaConnection;
  }

  /**
   * @return the statement, running a system privilege grant as a grant of the role of that name
   */
  private static Statement grantsAsRoles(Statement statement) {
    return (Statement) Proxy.newProxyInstance(UpgradePlugin.class.getClassLoader(),
      new Class<?>[] { Statement.class }, (proxy, method, args) -> {
        if (method.getName().equals("execute") && args.length == 1) {
          Matcher grant = SYSTEM_GRANT.matcher((String) args[0]);
          if (grant.matches()) {
            args = new Object[] { "GRANT \"" + grant.group(1).toUpperCase().replaceAll("\\s+", " ") + "\" TO " + grant.group(2) };
          }
        }
        return invoke(statement, method, args);
      });
  }

  /**
   * Calls the method, throwing what it throws.
   */
  private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
    try {
      return method.invoke(target, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  /**
   * Runs a SQL script on a new connection. Statements end with ';' at the end of a line, lines
   * starting with '--' are comments, and &N stands for the command's argument N.
   *
   * @param type database type
   * @param connectString JDBC connect string
   * @param user user to connect as
   * @param password password of the user
   * @param command the script's path followed by space-separated arguments
   * @param handler tells which errors are passed over
   * @return true when every statement ran or failed with an ignorable error
   * @throws IOException when the script cannot be read
   * @throws SQLException when the connection fails
   */
  protected boolean executeJDBCEngineScript(DatabaseType type, String connectString, String user, String password,
                                            String command, SQLErrorHandler handler) throws IOException, SQLException {
    String[] words = command.trim().split("\\s+");
    m_logger.log(ODLLevel.TRACE, "JDBC_ENGINE_SCRIPT", new Object[] { words[0], user });
    try (Connection connection = DriverManager.getConnection(connectString, user, password);
         Statement statement = connection.createStatement()) {
      StringBuilder sql = new StringBuilder();
      for (String line : Files.readAllLines(Paths.get(words[0]))) {
        String trimmed = line.trim();
        if (trimmed.startsWith("--")) {
          continue;
        }
        sql.append(line).append('\n');
        if (trimmed.endsWith(";")) {
          String text = SCRIPT_ARGUMENT.matcher(sql.substring(0, sql.lastIndexOf(";")))
            .replaceAll(argument -> Matcher.quoteReplacement(words[Integer.parseInt(argument.group(1))]));
          sql.setLength(0);
          try {
            statement.execute(text);
          } catch (SQLException e) {
            if (!handler.isIgnorable(e.getMessage())) {
              m_logger.log(ODLLevel.ERROR, "JDBC_ENGINE_ERROR", e.getMessage());
              return false;
            }
          }
        }
      }
    }
    return true;
  }
}
