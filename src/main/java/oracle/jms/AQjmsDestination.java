package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import javax.jms.JMSException;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import oracle.AQ.AQException;
import oracle.AQ.AQOracleQueue;
import oracle.AQ.AQOracleQueueTable;
import oracle.AQ.AQOracleSession;

/**
 * A database queue seen as a JMS queue (type 10) or topic (type 20, a multi-consumer queue).
 * Temporary destinations are registered with the connection that created them.
 */
public class AQjmsDestination implements TemporaryQueue, TemporaryTopic
{
  private String owner;
  private String name;
  private int    dest_type;
  private String adt_type;     // object payload type, e.g. SYS.AQ$_JMS_TEXT_MESSAGE
  private String qtable;
  private boolean secure;
  private boolean is_temp;
  private Hashtable trans_table = new Hashtable();  // consumer's cache of transformation types

  // Callers read only the object payload type; payloadType and prop are not kept
  public AQjmsDestination(String owner, String name, int type, String payloadType,
                          String objPayloadType, AQjmsDestinationProperty prop,
                          String qtable, boolean secure)
  {
    this.owner = owner;
    this.name = name;
    this.dest_type = type;
    this.adt_type = objPayloadType;
    this.qtable = qtable;
    this.secure = secure;
  }

  public String getQueueName()  { return getCompleteName(); }
  public String getTopicName()  { return getCompleteName(); }
  public String getCompleteName() { return owner + "." + name; }
  public String getQueueOwner() { return owner; }
  public String getAdtType()    { return adt_type; }
  public boolean isQueue()      { return dest_type == 10; }
  public boolean isTopic()      { return dest_type == 20; }
  public boolean isTemp()       { return is_temp; }
  public boolean isSecure()     { return secure; }
  public Hashtable getTransTable() { return trans_table; }
  public String toString()      { return getCompleteName(); }

  void setTemp(boolean t)
  {
    is_temp = t;
  }

  /** Enables enqueue and/or dequeue on the queue in the database. */
  public void start(AQjmsSession sess, boolean enqueue, boolean dequeue)
    throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsDestination.start", "entry");
    try
    {
      AQOracleSession aqsess = new AQOracleSession(sess.getDBConnection());
      AQOracleQueue q = (AQOracleQueue) aqsess.getQueue(owner, name);
      q.start(enqueue, dequeue);
      q.close();
      aqsess.close();
    }catch(AQException ex)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsDestination.start", ex);
      throw new AQjmsException(ex);
    }
    AQjmsOracleDebug.trace(4, "AQjmsDestination.start", "exit");
  }

  /**
   * Drops a temporary destination (its queue and queue table) on a connection of its own.
   * Refused while the creating connection still has consumers on it.
   */
  public void delete() throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsDestination.delete", "entry");
    AQjmsConnection jconn = is_temp ? AQjmsConnection.getJmsConnection(this) : null;
    if (jconn == null)
      AQjmsError.throwEx(250);
    if (jconn.hasConsumersOn(this))
      AQjmsError.throwEx(251);

    Connection dbconn = jconn.openDbConnection();
    try
    {
      AQOracleSession aqsess = new AQOracleSession(dbconn);
      AQOracleQueue q = (AQOracleQueue) aqsess.getQueue(owner, name);
      q.stop(true, true);
      q.drop();
      ((AQOracleQueueTable) aqsess.getQueueTable(owner, qtable)).drop(true);
      aqsess.close();
      dbconn.commit();
    }catch(AQException ex)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsDestination.delete", ex);
      throw new AQjmsException(ex);
    }catch(SQLException ex)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsDestination.delete", ex);
      throw new AQjmsException(ex);
    }finally
    {
      try { dbconn.close(); } catch(SQLException e) { }
    }
    jconn.removeTemp(this);
    AQjmsOracleDebug.trace(4, "AQjmsDestination.delete", "exit");
  }
}
