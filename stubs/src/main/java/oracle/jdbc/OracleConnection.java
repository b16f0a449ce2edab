// Stands in for the driver's oracle.jdbc.OracleConnection: the connection members of the driver's own API.
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public interface OracleConnection extends Connection
{
  String getUserName() throws SQLException;                  // the schema of the connection

  boolean getUsingXAFlag();

  Properties getDBAccessProperties() throws SQLException;    // native client library only

  Connection _getPC() throws SQLException;                   // native client library only
}
