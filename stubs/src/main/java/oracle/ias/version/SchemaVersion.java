// Stand-in for the upgrade framework that loads the plugins: the schema version registry.
package oracle.ias.version;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Reads and writes the rows of SCHEMA_VERSION_REGISTRY, one for each component under a prefix
 * (MRC_NAME). On DB2 the registry is NULLID.SCHEMA_VERSION_REGISTRY.
 */
public class SchemaVersion {

  private final Connection m_connection;
  private final String m_registry;
  private String m_namespace;

  /**
   * Constructor.
   * @param connection connection as the DBA
   * @throws SQLException when the database cannot be read
   */
  public SchemaVersion(Connection connection) throws SQLException {
    m_connection = connection;
    m_registry = "DB2".equals(query("SELECT SETTING_VALUE FROM INFORMATION_SCHEMA.SETTINGS WHERE SETTING_NAME=?", "MODE")) ?
      "NULLID.SCHEMA_VERSION_REGISTRY" : "SCHEMA_VERSION_REGISTRY";
  }

  /**
   * @param owner schema owner
   * @return prefix of the owner's row, or null where there is none
   * @throws SQLException
   */
  public String getMRCNamespaceForSchema(String owner) throws SQLException {
    return query("SELECT MRC_NAME FROM " + m_registry + " WHERE OWNER=?", owner);
  }

  /**
   * @param prefix prefix that the other calls work under
   */
  public void setMRCNamespace(String prefix) {
    m_namespace = prefix;
  }

  /**
   * @param id component identifier
   * @return version of the component, or null where it has no row
   * @throws SQLException
   */
  public String getVersionFromRegistry(String id) throws SQLException {
    return readColumn("VERSION", id);
  }

  /**
   * @param id component identifier
   * @return status of the component, or null where it has no row
   * @throws SQLException
   */
  public String getStatusFromRegistry(String id) throws SQLException {
    return readColumn("STATUS", id);
  }

  /**
   * @param id component identifier
   * @param schema schema being upgraded
   * @throws SQLException
   */
  public void setComponentUpgrading(String id, String schema) throws SQLException {
    writeColumn("STATUS", "UPGRADING", id);
  }

  /**
   * @param id component identifier
   * @throws SQLException
   */
  public void setComponentValid(String id) throws SQLException {
    writeColumn("STATUS", "VALID", id);
  }

  /**
   * @param id component identifier
   * @throws SQLException
   */
  public void setComponentInvalid(String id) throws SQLException {
    writeColumn("STATUS", "INVALID", id);
  }

  /**
   * @param id component identifier
   * @param version version the component now has
   * @throws SQLException
   */
  public void setComponentUpgraded(String id, String version) throws SQLException {
    writeColumn("VERSION", version, id);
  }

  /**
   * Inserts a component's row.
   * @throws SQLException
   */
  public void createRegistryEntry(String id, String name, String prefix, String mrName, String mrType,
                                  String owner, String version, String status) throws SQLException {
    update("INSERT INTO " + m_registry + " (COMP_ID, COMP_NAME, MRC_NAME, MR_NAME, MR_TYPE, OWNER, VERSION, STATUS) " +
      "VALUES (?, ?, ?, ?, ?, ?, ?, ?)", id, name, prefix, mrName, mrType, owner, version, status);
  }

  /**
   * Grants SELECT on the registry to the owner of the component.
   * @param id component identifier
   * @throws SQLException
   */
  public void grantRegistryAccessToComponent(String id) throws SQLException {
    String owner = readColumn("OWNER", id);
    try (Statement statement = m_connection.createStatement()) {
      statement.execute("GRANT SELECT ON " + m_registry + " TO \"" + owner.replace("\"", "\"\"") + "\"");
    }
  }

  /**
   * @return the column of the component's row under the prefix, or null where there is none
   */
  private String readColumn(String column, String id) throws SQLException {
    return query("SELECT " + column + " FROM " + m_registry + " WHERE MRC_NAME=? AND COMP_ID=?", m_namespace, id);
  }

  /**
   * Sets the column of the component's row under the prefix.
   */
  private void writeColumn(String column, String value, String id) throws SQLException {
    update("UPDATE " + m_registry + " SET " + column + "=? WHERE MRC_NAME=? AND COMP_ID=?", value, m_namespace, id);
  }

  /**
   * @return the first column of the first row, or null where there is none
   */
  private String query(String sql, String... values) throws SQLException {
    try (PreparedStatement statement = prepare(sql, values); ResultSet rows = statement.executeQuery()) {
      return rows.next() ? rows.getString(1) : null;
    }
  }

  private void update(String sql, String... values) throws SQLException {
    try (PreparedStatement statement = prepare(sql, values)) {
      statement.executeUpdate();
    }
  }

  private PreparedStatement prepare(String sql, String... values) throws SQLException {
    PreparedStatement statement = m_connection.prepareStatement(sql);
    for (int i = 0; i < values.length; i++) {
      statement.setString(i + 1, values[i]);
    }
    return statement;
  }
}
