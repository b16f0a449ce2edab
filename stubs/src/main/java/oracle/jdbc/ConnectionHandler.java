// Stands in for the driver's connection and its DatabaseMetaData: Proxy handlers over a connection of
// the stand-in database.
package oracle.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Hashtable;
import standin.AqConnection;
import standin.Linked;

final class ConnectionHandler implements InvocationHandler, Linked
{
  final AqConnection aq;
  final Hashtable typeMap = new Hashtable();    // the connection's own type map, handed out as is
  final Connection proxy;

  ConnectionHandler(AqConnection aq)
  {
    this.aq = aq;
    proxy = (Connection) newProxy(oracle.jdbc.internal.OracleConnection.class, this);
  }

  public AqConnection aqConnection()
  {
    return aq;
  }

  public Object invoke(Object p, Method m, Object[] a) throws Throwable
  {
    if (m.getDeclaringClass() == Object.class)
      return objectMethod(p, m, a, "OracleConnection " + aq.getUser());
    switch (m.getName() + (a == null ? 0 : a.length))
    {
      case "prepareCall1":
        return newProxy(OracleCallableStatement.class, new StatementHandler(this, (String) a[0]));
      case "commit0": aq.commit(); return null;
      case "rollback0": aq.rollback(); return null;
      case "setAutoCommit1": aq.setAutoCommit((Boolean) a[0]); return null;
      case "getAutoCommit0": return aq.getAutoCommit();
      case "isClosed0": return aq.isClosed();
      case "close0": aq.close(); return null;
      case "getTypeMap0": return typeMap;
      case "getUserName0": return aq.getUser();
      // Fixed in this stub; the driver reports the connected database's version.
      case "getVersionNumber0": return (short) 10200;
      case "getUsingXAFlag0": return false;
      case "getDBAccessProperties0":
      case "_getPC0":
        // these belong to the native client library, which is not here
        throw new SQLException("not available: " + m.getName());
      case "getMetaData0":
        return newProxy(DatabaseMetaData.class, (mp, mm, ma) -> {
          if (mm.getDeclaringClass() == Object.class)
            return objectMethod(mp, mm, ma, "DatabaseMetaData " + aq.getUser());
          if (mm.getName().equals("getUserName"))
            return aq.getUser();
          // This stub's metadata answers only getUserName; the driver's metadata implements the
          // whole DatabaseMetaData interface.
          throw new SQLFeatureNotSupportedException(mm.getName());
        });
    }
    // Other connection methods throw here, while the driver's connection implements all of
    // java.sql.Connection.
    throw new SQLFeatureNotSupportedException(m.getName());
  }

  static Object newProxy(Class<?> type, InvocationHandler h)
  {
    return Proxy.newProxyInstance(ConnectionHandler.class.getClassLoader(), new Class<?>[] { type }, h);
  }

  // equals, hashCode and toString of a proxy: identity, and a short text
  static Object objectMethod(Object p, Method m, Object[] a, String text)
  {
    if (m.getName().equals("equals"))
      return p == a[0];
    if (m.getName().equals("hashCode"))
      return System.identityHashCode(p);
    return text;
  }
}
