// Stands in for the queue admin API's session: creates and looks up queue tables and queues in the database behind a connection.
package oracle.AQ;

import java.sql.Connection;
import java.sql.SQLException;
import standin.AqConnection;
import standin.AqDatabase;
import standin.Linked;

public class AQOracleSession
{
  private AqConnection aq;

  public AQOracleSession(Connection c) throws AQException
  {
    try
    {
      aq = Linked.of(c);
    }
    catch (SQLException e)
    {
      throw AQException.of(e);
    }
  }

  AqDatabase db() throws AQException
  {
    if (aq == null)
      throw new AQException("AQ session is closed", 0);
    return aq.getDatabase();
  }

  // a missing owner is the connection's schema
  private String owner(String owner)
  {
    return owner == null || owner.length() == 0 ? aq.getUser() : owner;
  }

  public AQQueueTable createQueueTable(String owner, String name, AQQueueTableProperty p) throws AQException
  {
    try
    {
      AqDatabase d = db();
      return new AQOracleQueueTable(this, d.createTable(owner(owner), name, p.getPayloadType(),
                                                        p.getSortOrder(), p.isMulticonsumerEnabled()));
    }
    catch (SQLException e)
    {
      throw AQException.of(e);
    }
  }

  public AQQueueTable getQueueTable(String owner, String name) throws AQException
  {
    try
    {
      AqDatabase d = db();
      return new AQOracleQueueTable(this, d.getTable(owner(owner), name));
    }
    catch (SQLException e)
    {
      throw AQException.of(e);
    }
  }

  public AQOracleQueue createQueue(AQQueueTable t, String name, AQQueueProperty p) throws AQException
  {
    try
    {
      AqDatabase d = db();
      AqDatabase.Table tab = d.getTable(t.getOwner(), t.getName());
      // This stub takes only the queue type from p; the queue API also applies the property's
      // retry and retention settings.
      return new AQOracleQueue(this, d.createQueue(tab, name, p == null ? 0 : p.getQueueType()));
    }
    catch (SQLException e)
    {
      throw AQException.of(e);
    }
  }

  public AQOracleQueue getQueue(String owner, String name) throws AQException
  {
    try
    {
      AqDatabase d = db();
      return new AQOracleQueue(this, d.getQueue(owner(owner), name));
    }
    catch (SQLException e)
    {
      throw AQException.of(e);
    }
  }

  // lets go of the database session; the connection itself stays open
  public void close() throws AQException
  {
    aq = null;
  }
}
