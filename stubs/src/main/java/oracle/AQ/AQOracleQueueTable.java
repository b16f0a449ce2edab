// Stands in for the queue admin API's queue table handle over the in-memory database.
package oracle.AQ;

import java.sql.SQLException;
import standin.AqDatabase;

public class AQOracleQueueTable implements AQQueueTable
{
  private final AQOracleSession sess;
  private final AqDatabase.Table t;

  AQOracleQueueTable(AQOracleSession sess, AqDatabase.Table t)
  {
    this.sess = sess;
    this.t = t;
  }

  public String getOwner() throws AQException { return t.owner; }
  public String getName() throws AQException { return t.name; }
  public boolean isSecure() throws AQException { return false; }  // no secure queue tables here
  public boolean isMulticonsumerEnabled() throws AQException { return t.multi; }
  public AQOracleSession getAQSession() throws AQException { return sess; }

  // force also drops the table's queues
  public void drop(boolean force) throws AQException
  {
    try
    {
      sess.db().dropTable(t, force);
    }
    catch (SQLException e)
    {
      throw AQException.of(e);
    }
  }
}
