// Stands in for the driver's oracle.jdbc.OracleDriver: jdbc:oracle:thin:@NAME and jdbc:oracle:oci8:@NAME
// connect to the in-memory stand-in database NAME.
package oracle.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import standin.AqDatabase;

public class OracleDriver implements Driver
{
  static
  {
    try
    {
      DriverManager.registerDriver(new OracleDriver());
    }
    catch (SQLException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  public boolean acceptsURL(String url)
  {
    return url != null
      && (url.startsWith("jdbc:oracle:thin:@") || url.startsWith("jdbc:oracle:oci8:@"));
  }

  // The user property is the schema, upper-cased; the password is not checked (no sign-in service).
  public Connection connect(String url, Properties info) throws SQLException
  {
    if (!acceptsURL(url))
      return null;
    String user = (info == null) ? null : info.getProperty("user");
    if (user == null)
      throw new SQLException("ORA-01017: invalid username/password; logon denied", "72000", 1017);
    // Only the text after '@' is used, as a database name; the driver parses a host, port and
    // service, or a TNS name, from it.
    String name = url.substring(url.indexOf('@') + 1);
    return new ConnectionHandler(AqDatabase.get(name).connect(user.toUpperCase())).proxy;
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion()
  {
    return 10;
  }

  public int getMinorVersion()
  {
    return 2;
  }

  public boolean jdbcCompliant()
  {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException("getParentLogger");
  }
}
