// Stands in for the driver's callable statement and result set: a Proxy handler that keeps the bound
// values by position and runs the call on the stand-in database.
package oracle.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import oracle.sql.CustomDatum;
import oracle.sql.CustomDatumFactory;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

final class StatementHandler implements InvocationHandler
{
  private final ConnectionHandler conn;
  private final String sql;
  private final Map<Integer, Object> binds = new HashMap<Integer, Object>();
  private Map<Integer, Object> outs = new HashMap<Integer, Object>();

  StatementHandler(ConnectionHandler conn, String sql)
  {
    this.conn = conn;
    this.sql = sql;
  }

  public Object invoke(Object p, Method m, Object[] a) throws Throwable
  {
    if (m.getDeclaringClass() == Object.class)
      return ConnectionHandler.objectMethod(p, m, a, "OracleCallableStatement " + sql);
    int n = (a == null) ? 0 : a.length;
    boolean byIndex = n > 0 && m.getParameterTypes()[0] == int.class;
    switch (m.getName() + n)
    {
      case "setString2": case "setBytes2": case "setInt2": case "setLong2":
      case "setObject2": case "setObject3": case "setORAData2":
        // In this stub, setters that take a parameter name end in the unsupported error; the
        // driver's callable statement also binds by name.
        if (!byIndex) break;
        binds.put((Integer) a[0], toBind(a[1]));
        return null;
      case "setNull2": case "setNull3":
        if (!byIndex) break;
        binds.put((Integer) a[0], null);
        return null;
      case "registerOutParameter2": case "registerOutParameter3":
        // nothing to keep: the database answers every out position of the call it runs
        if (!byIndex) break;
        return null;
      case "getInt1": case "getLong1": case "getString1": case "getBytes1": case "getTimestamp1":
      case "getORAData2": case "getCustomDatum2": case "getAnyDataEmbeddedObject1":
        if (!byIndex) break;
        return get(m.getName(), outs.get(a[0]), n > 1 ? a[1] : null);
      case "execute0": run(sql); return false;
      case "execute1": run((String) a[0]); return false;    // the Statement form, given the call's text
      case "executeQuery0":
        run(sql);
        // The result set is always empty in this stub; the driver's executeQuery returns the rows
        // the query yields.
        return ConnectionHandler.newProxy(ResultSet.class, (rp, rm, ra) -> {
          if (rm.getDeclaringClass() == Object.class)
            return ConnectionHandler.objectMethod(rp, rm, ra, "ResultSet (empty)");
          if (rm.getName().equals("next"))
            return false;
          if (rm.getName().equals("close"))
            return null;
          throw new SQLFeatureNotSupportedException(rm.getName());
        });
      case "clearParameters0": binds.clear(); return null;
      case "cancel0": conn.aq.cancel(this); return null;
      // This stub keeps accepting calls after close; a closed JDBC statement throws SQLException
      // when used again.
      case "close0": binds.clear(); outs = new HashMap<Integer, Object>(); return null;
    }
    // Other statement methods throw here, though the driver implements the whole CallableStatement
    // interface.
    throw new SQLFeatureNotSupportedException(m.getName());
  }

  private void run(String text) throws SQLException
  {
    outs = conn.aq.call(this, text, new HashMap<Integer, Object>(binds));
  }

  // objects that know their database form are converted when bound
  private Object toBind(Object v) throws SQLException
  {
    if (v instanceof ORAData)
      return ((ORAData) v).toDatum(conn.proxy);
    if (v instanceof CustomDatum)
      return ((CustomDatum) v).toDatum((OracleConnection) conn.proxy);
    return v;
  }

  private Object get(String getter, Object v, Object factory) throws SQLException
  {
    switch (getter)
    {
      case "getInt": return (v == null) ? 0 : ((Number) v).intValue();
      case "getLong": return (v == null) ? 0L : ((Number) v).longValue();
      case "getString": return (v == null) ? null : v.toString();
      case "getBytes": return v;
      case "getTimestamp":
        return (v == null || v instanceof Timestamp) ? v : new Timestamp(((java.util.Date) v).getTime());
    }
    if (v == null)
      return null;
    if (getter.equals("getORAData"))
      return ((ORADataFactory) factory).create((Datum) v, OracleTypes.STRUCT);
    if (getter.equals("getCustomDatum"))
      return ((CustomDatumFactory) factory).create((Datum) v, OracleTypes.STRUCT);
    // getAnyDataEmbeddedObject: a type mapped to an ORADataFactory class builds the object, else the raw value
    Object c = (v instanceof STRUCT) ? conn.typeMap.get(((STRUCT) v).getSQLTypeName()) : null;
    if (c instanceof Class && ORADataFactory.class.isAssignableFrom((Class<?>) c))
    {
      try
      {
        ORADataFactory f = (ORADataFactory) ((Class<?>) c).getConstructor().newInstance();
        return f.create((Datum) v, OracleTypes.STRUCT);
      }
      catch (ReflectiveOperationException e)
      {
        throw new SQLException("cannot build " + c + ": " + e, e);
      }
    }
    return v;
  }
}
