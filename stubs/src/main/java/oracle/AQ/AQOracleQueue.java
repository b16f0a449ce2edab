// Stands in for the queue admin API's queue handle over the in-memory database.
package oracle.AQ;

import standin.AqDatabase;

public class AQOracleQueue
{
  private final AQOracleSession sess;
  private AqDatabase.Queue q;

  AQOracleQueue(AQOracleSession sess, AqDatabase.Queue q)
  {
    this.sess = sess;
    this.q = q;
  }

  public String getOwner() throws AQException { return q.owner; }
  public String getName() throws AQException { return q.name; }
  public String getPayloadType() throws AQException { return q.table.payloadType; }
  public String getObjectPayloadType() throws AQException { return q.table.payloadType; }
  public String getQueueTableName() throws AQException { return q.table.name; }
  public boolean isSecure() throws AQException { return false; }  // no secure queue tables here
  public boolean isMultiConsumer() throws AQException { return q.table.multi; }

  /**
   * This stub fills in only the queue type and ignores refresh; the queue API's property also
   * holds retries and retention.
   */
  public AQQueueProperty getProperty(boolean refresh) throws AQException
  {
    AQQueueProperty p = new AQQueueProperty();
    p.setQueueType(q.type);
    return p;
  }

  public void start(boolean enqueue, boolean dequeue) throws AQException
  {
    sess.db().enable(q, enqueue, dequeue, true);
  }

  public void stop(boolean enqueue, boolean dequeue) throws AQException
  {
    sess.db().enable(q, enqueue, dequeue, false);
  }

  public void drop() throws AQException
  {
    sess.db().dropQueue(q);
  }

  // lets go of the queue
  public void close() throws AQException
  {
    q = null;
  }
}
