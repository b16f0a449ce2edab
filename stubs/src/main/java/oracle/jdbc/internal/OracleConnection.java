// Stands in for the driver's oracle.jdbc.internal.OracleConnection: adds the database version number.
package oracle.jdbc.internal;

import java.sql.SQLException;

public interface OracleConnection extends oracle.jdbc.OracleConnection
{
  short getVersionNumber() throws SQLException;
}
