package oracle.jms;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.sql.DataSource;

import oracle.jdbc.internal.OracleConnection;

/**
 * A JMS connection: the sessions it creates, each on a JDBC connection of its own, its
 * temporary destinations and the one event listener of its message listeners. URL form: the
 * sessions' JDBC connections are opened through the driver manager; DataSource form: each
 * session takes one from cpool.
 */
public class AQjmsConnection implements QueueConnection, TopicConnection
{
  DataSource cpool;              // DataSource form only
  boolean created_pool = false;  // no pool is ever created here
  boolean opened_new_conn;
  short dbversion;
  ExceptionListener exc_listener;
  private String url;
  private Properties info;
  private String conn_id;
  private String client_id;
  private boolean used = false;  // a client id may be set only before any other use
  private volatile boolean started = false;
  private volatile boolean closed = false;
  private int temp_count = 0;
  private final Vector sessions = new Vector();
  private final Vector temps = new Vector();
  private AQjmsEventListener evt_listener;

  private static final Hashtable temp_conns = new Hashtable(); // temp complete name -> connection
  private static int id_seq = (int) (System.currentTimeMillis() / 1000 % 1000000);

  /** URL form: info holds user and password; the database version is read once. */
  AQjmsConnection(String url, Properties info) throws JMSException
  {
    this.url = url;
    this.info = info;
    opened_new_conn = true;
    conn_id = nextId();
    try {
      java.sql.Connection c = DriverManager.getConnection(url, info);
      try {
        dbversion = ((OracleConnection) c).getVersionNumber();
      } finally {
        c.close();
      }
    } catch (SQLException e) {
      throw new AQjmsException(e);
    }
  }

  /** DataSource form: sessions take their connections from it (and read the version there). */
  AQjmsConnection(DataSource ds)
  {
    cpool = ds;
    opened_new_conn = true; // each session still gets a connection of its own
    conn_id = nextId();
  }

  // short, unique in this JVM, [A-Z0-9] only
  private static synchronized String nextId()
  {
    return Integer.toString(++id_seq, 36).toUpperCase();
  }

  public String getConnectionID()
  {
    return conn_id;
  }

  synchronized int getTempCount()
  {
    return ++temp_count;
  }

  /** "thin" or "oci8" from a URL jdbc:oracle:DRIVER:@...; the DataSource form answers "thin". */
  String getDriver()
  {
    if (url == null)
      return "thin";
    String[] parts = url.split(":");
    return parts.length > 2 ? parts[2] : "thin";
  }

  /** A new JDBC connection as the sessions get one (autoCommit off). */
  java.sql.Connection openDbConnection() throws JMSException
  {
    try {
      java.sql.Connection c = (cpool != null) ? cpool.getConnection()
                                              : DriverManager.getConnection(url, info);
      c.setAutoCommit(false);
      return c;
    } catch (SQLException e) {
      throw new AQjmsException(e);
    }
  }

  private void checkClosed() throws JMSException
  {
    if (closed)
      AQjmsError.throwIllegalStateEx(280, null);
  }

  public QueueSession createQueueSession(boolean transacted, int ack_mode) throws JMSException
  {
    return newSession(transacted, ack_mode, 10);
  }

  public TopicSession createTopicSession(boolean transacted, int ack_mode) throws JMSException
  {
    return newSession(transacted, ack_mode, 20);
  }

  // Type 20: the session type only decides whether a native topic session turns on multi-retry;
  // queues and topics both work on either type.
  public Session createSession(boolean transacted, int ack_mode) throws JMSException
  {
    return newSession(transacted, ack_mode, 20);
  }

  private AQjmsSession newSession(boolean transacted, int ack_mode, int type) throws JMSException
  {
    AQjmsOracleDebug.trace(3, "AQjmsConnection.createSession", "entry");
    AQjmsSession sess;
    synchronized (this)
    {
      checkClosed();
      used = true;
    }
    if (cpool != null)
      sess = new AQjmsSession(this, ack_mode, transacted, type, null);
    else
    {
      java.sql.Connection c = openDbConnection();
      try {
        sess = new AQjmsSession(this, ack_mode, transacted, type, c);
      } catch (JMSException e) {
        try { c.close(); } catch (SQLException e2) {}
        throw e;
      }
      sess.setHasOwnConnection(true);
    }
    sessions.addElement(sess);
    AQjmsOracleDebug.trace(3, "AQjmsConnection.createSession", "exit");
    return sess;
  }

  void removeJmsSession(AQjmsSession sess)
  {
    sessions.removeElement(sess);
  }

  public String getClientID() throws JMSException
  {
    return client_id;
  }

  public synchronized void setClientID(String id) throws JMSException
  {
    AQjmsOracleDebug.trace(3, "AQjmsConnection.setClientID", "entry");
    checkClosed();
    if (client_id != null || used)
      AQjmsError.throwIllegalStateEx(281, null);
    client_id = id;
    AQjmsOracleDebug.trace(3, "AQjmsConnection.setClientID", "exit");
  }

  public synchronized void start() throws JMSException
  {
    AQjmsOracleDebug.trace(3, "AQjmsConnection.start", "entry");
    checkClosed();
    used = true;
    started = true;
    if (evt_listener != null)
      evt_listener.startAQjmsEventListener();
    AQjmsOracleDebug.trace(3, "AQjmsConnection.start", "exit");
  }

  /** Returns once a round of listener deliveries in progress has ended. */
  public void stop() throws JMSException
  {
    AQjmsOracleDebug.trace(3, "AQjmsConnection.stop", "entry");
    AQjmsEventListener el;
    synchronized (this)
    {
      checkClosed();
      used = true;
      started = false;
      el = evt_listener;
    }
    if (el != null)
      synchronized (el.deliver_lock) {}
    AQjmsOracleDebug.trace(3, "AQjmsConnection.stop", "exit");
  }

  public boolean isConnectionStarted()
  {
    return started;
  }

  /** Closes the sessions, then the event listener, then drops the temporary destinations. */
  public void close() throws JMSException
  {
    AQjmsOracleDebug.trace(3, "AQjmsConnection.close", "entry");
    synchronized (this)
    {
      if (closed)
        return;
    }
    stop();
    closed = true;
    Object[] list = sessions.toArray();
    for (int i = 0; i < list.length; i++)
    {
      try {
        ((AQjmsSession) list[i]).close();
      } catch (Exception e) {
        AQjmsOracleDebug.traceEx(3, "AQjmsConnection.close", e);
      }
    }
    sessions.removeAllElements();
    AQjmsEventListener el;
    synchronized (this)
    {
      el = evt_listener;
      evt_listener = null;
    }
    if (el != null)
      el.close();
    list = temps.toArray();
    for (int i = 0; i < list.length; i++)
    {
      try {
        ((AQjmsDestination) list[i]).delete();
      } catch (Exception e) {
        AQjmsOracleDebug.traceEx(3, "AQjmsConnection.close", e);
      }
    }
    AQjmsOracleDebug.trace(3, "AQjmsConnection.close", "exit");
  }

  /** The one event listener of this connection, created on first request. */
  synchronized AQjmsEventListener createEventListener() throws JMSException
  {
    if (evt_listener == null)
      evt_listener = new AQjmsEventListener(this);
    return evt_listener;
  }

  // after a rollback or recover the listener polls at once, so rolled-back messages come again
  void eventListenerToPoll()
  {
    AQjmsEventListener el = evt_listener;
    if (el != null)
      el.pollNow();
  }

  void registerTemp(AQjmsDestination d)
  {
    d.setTemp(true);
    temps.addElement(d);
    temp_conns.put(d.getCompleteName(), this);
  }

  void removeTemp(AQjmsDestination d)
  {
    String name = d.getCompleteName();
    temp_conns.remove(name);
    Object[] list = temps.toArray();
    for (int i = 0; i < list.length; i++)
      if (((AQjmsDestination) list[i]).getCompleteName().equals(name))
        temps.removeElement(list[i]);
  }

  /** The connection that created temporary destination d, or null. */
  static AQjmsConnection getJmsConnection(AQjmsDestination d)
  {
    return (AQjmsConnection) temp_conns.get(d.getCompleteName());
  }

  boolean hasConsumersOn(AQjmsDestination d)
  {
    Object[] list = sessions.toArray();
    for (int i = 0; i < list.length; i++)
      if (((AQjmsSession) list[i]).hasConsumerOn(d))
        return true;
    return false;
  }

  public ExceptionListener getExceptionListener() throws JMSException
  {
    return exc_listener;
  }

  public void setExceptionListener(ExceptionListener l) throws JMSException
  {
    checkClosed();
    exc_listener = l;
  }

  public ConnectionMetaData getMetaData() throws JMSException
  {
    checkClosed();
    return new ConnectionMetaData() {
      public String getJMSVersion() { return "1.1"; }
      public int getJMSMajorVersion() { return 1; }
      public int getJMSMinorVersion() { return 1; }
      public String getJMSProviderName() { return "JMS over database queues"; }
      public String getProviderVersion() { return "1.0"; }
      public int getProviderMajorVersion() { return 1; }
      public int getProviderMinorVersion() { return 0; }
      public Enumeration getJMSXPropertyNames()
      {
        Vector v = new Vector();
        v.addElement("JMSXUserID");
        v.addElement("JMSXAppID");
        v.addElement("JMSXGroupID");
        v.addElement("JMSXGroupSeq");
        return v.elements();
      }
    };
  }

  // Connection consumers serve an application server's session pool, which this code does not offer
  public ConnectionConsumer createConnectionConsumer(Destination d, String sel,
      ServerSessionPool pool, int max) throws JMSException
  {
    AQjmsError.throwEx(282);
    return null;
  }

  public ConnectionConsumer createConnectionConsumer(Queue q, String sel,
      ServerSessionPool pool, int max) throws JMSException
  {
    return createConnectionConsumer((Destination) q, sel, pool, max);
  }

  public ConnectionConsumer createConnectionConsumer(Topic t, String sel,
      ServerSessionPool pool, int max) throws JMSException
  {
    return createConnectionConsumer((Destination) t, sel, pool, max);
  }

  public ConnectionConsumer createDurableConnectionConsumer(Topic t, String name, String sel,
      ServerSessionPool pool, int max) throws JMSException
  {
    return createConnectionConsumer((Destination) t, sel, pool, max);
  }
}
