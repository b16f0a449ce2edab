// Stands in for the link between a driver connection and its session in the database: reaches the database from a java.sql.Connection.
package standin;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;

public interface Linked
{
  AqConnection aqConnection();

  // the database session behind a connection of the stand-in driver
  static AqConnection of(Connection c) throws SQLException
  {
    if (c != null && Proxy.isProxyClass(c.getClass()) && Proxy.getInvocationHandler(c) instanceof Linked)
      return ((Linked) Proxy.getInvocationHandler(c)).aqConnection();
    throw new SQLException("not a connection of the stand-in database: " + c);
  }
}
