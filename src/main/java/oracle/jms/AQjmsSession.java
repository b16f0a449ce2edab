package oracle.jms;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import oracle.AQ.AQDriverManager;
import oracle.AQ.AQException;
import oracle.AQ.AQOracleAdmin;
import oracle.AQ.AQOracleAgent;
import oracle.AQ.AQOracleQueue;
import oracle.AQ.AQOracleQueueTable;
import oracle.AQ.AQOracleSession;
import oracle.AQ.AQQueueTable;
import oracle.AQ.AQQueueTableProperty;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.internal.OracleConnection;
import oracle.sql.CustomDatum;
import oracle.sql.ORAData;

/**
 * Many methods begin with the same guard: when isSessionClosed() is true and the caller is not
 * closingThread, illegal-state error 131 is raised. The exemption lets the thread inside close()
 * keep calling guarded methods such as getDBConnection while it tears the session down.
 * Destination kind is coded as 10 for queues and 20 for topics, as the createQueue and createTopic
 * factories below show when they build destinations.
 */
public class AQjmsSession implements QueueSession, TopicSession {
  /**
   * Default 120; getCloseCheckInterval returns it and setCloseCheckInterval replaces it, accepting
   * only values of 1 or more.
   */
  int cl_check_interval = 120;
  /**
   * Owning JMS connection; null means closed. isSessionClosed sets it to null once the database
   * connection is found closed, closeSessionResources clears it as its last step, and
   * closeSessionResources returns at once when it is already null.
   */
  AQjmsConnection jms_conn;
  int ack_mode;
  boolean transacted;
  /**
   * Set only by checkForGlobalTxn, from the connection's XA flag or from whether the application
   * server reports a current transaction; inGlobalTrans reads it.
   */
  boolean dbXAFlag;
  /**
   * Holds 10 or 20 once the constructor has accepted the value; 20 also enables the multi-retry
   * call when a native context exists.
   */
  int sess_type;
  /**
   * Subscriber-admin statements (remove, add, alter, bind, unbind, check) are prepared on first
   * use in the form matching dbversion, reused via clearParameters, closed and set to null after
   * an SQLException so the next call prepares a fresh one, and closed during
   * closeSessionResources.
   */
  private CallableStatement rems_stmt, adds_stmt, alts_stmt, bind_stmt,
    ubnd_stmt, chks_stmt;
  /**
   * Registries of what this session created: producers and consumers are stored with themselves as
   * key and value, browsers as key with the destination's complete name as value.
   * closeSessionResources walks all four; removeConsumer, removeProducer, closeQueueBrowser and
   * closeTopicBrowser take entries out.
   */
  private Hashtable prod_list, cons_list, qbrowser_list, tbrowser_list;
  /**
   * Volatile so a flag set by close or markClosed on one thread is seen by isSessionClosed on any
   * other thread without a lock; nothing in this class sets it back to false.
   */
  private volatile boolean close_in_progress;
  private QueueBrowser queue_browser;
  /**
   * Session-level listener stored by setMessageListener. While it is non-null, creating receivers,
   * topic receivers or durable subscribers fails with error 107, notifySession reaches every
   * consumer, and closeSessionResources unregisters every consumer before closing them.
   */
  private MessageListener privileged_listener;
  /**
   * Native handles parsed from the connection's access properties by getOCIHandles, and read again
   * before ocifrctx at close.
   */
  long oci_env_handle;
  long oci_err_handle;
  long oci_svc_handle;
  /**
   * A value of 0 means no native context; hasOciAQContext, markClosed and closeSessionResources
   * all test for 0.
   */
  long oci_aq_cntxt; //We will store the oci handle to the oci aq context here
  /**
   * Database version number such as 9200; is82compatible and is92compatible compare it with 8200
   * and 9200 to pick statement forms, and the constructor needs 9000 or more for multi-retry.
   */
  short dbversion;
  /**
   * Enqueue statements per message kind plus register, unregister and dequeue, each prepared
   * lazily on db_conn by its get...Stmt method and released through destroyStmt.
   */
  OracleCallableStatement st_text, st_bytes, st_map, st_stream, st_object, st_adt,
                  st_adt_rep, reg_stmt, unreg_stmt, deq_stmt;
  Connection db_conn; // our dedicated db connection
  /**
   * Only stored and returned through setDeqStmtCachingFlag and isDeqStmtCachingEnabled in this
   * class; the constructor resets it to false.
   */
  boolean cache_deq_stmt = false;
  /**
   * When true, closeSessionResources closes db_conn; only setHasOwnConnection sets it, so a
   * connection acquired from the pool in the constructor leaves it false.
   */
  private boolean has_own_connection = false;
   /**
    * Static, so the native client library is loaded at most once for this class across all
    * sessions; it is set only after a load call returns without error.
    */
   static boolean loaded_library = false;

  /**
   * Non-durable subscribers made by createSubscriber, mapped to their generated names so
   * removeConsumer can unsubscribe them in the database.
   */
  private Hashtable m_ndsubs = new Hashtable();
  /**
   * Keys are agent names already cut by chopit, values the topic; createDurableSubscriber fills it
   * and unsubscribe(String) reads and removes entries.
   */
  private Hashtable m_subt = new Hashtable();  /* for unsubscribe from session */

  /**
   * Lock for the check-and-clear of jms_conn in isSessionClosed, so two threads cannot interleave
   * reading and nulling the field.
   */
  private final Object m_consync = new Object();
  /**
   * Thread currently running close(); compared in the closed-session guards so that thread alone
   * passes them while close_in_progress is set.
   */
  private Thread closingThread;


  /**
   * Takes handles in the order environment, error, service as built by getOCIHandles, plus trace
   * level, a thread number and dbversion, and returns the context stored in oci_aq_cntxt.
   */
  private native long ociinit(long[] handles, int traceLevel, int threadNo, short dbVersion) throws Exception;
  /**
   * Frees the native context; closeSessionResources calls it while the connection is still open.
   */
  private native void ocifrctx(long[] handles, long ctxt, int traceLevel) throws Exception;
  /**
   * Breaks native work on the context; markClosed calls it only on the native path and on
   * non-Windows systems.
   */
  private native void ocibreak(long oci_svc_handle, long oci_err_handle, long oci_aq_cntxt) throws Exception;
  /**
   * Chooses the JDBC connection, validates the session type, sets up the native context when the
   * OCI path applies, and for topic sessions may turn on multi-retry; each failure surfaces as a
   * JMSException.
   */
  AQjmsSession(AQjmsConnection jms_conn, int ack_mode, boolean transacted,int sess_type, Connection db_conn)
    throws JMSException
  {
    this.jms_conn = jms_conn;
    this.ack_mode = ack_mode;
    this.transacted = transacted;

    /* If the JMS Connection we're using has its own connection pool,
     * acquire our dedicated connection from there.
     * The has_own_connection flag is not set here, so this connection
     * is not closed in our close().
     */
    if (jms_conn.created_pool || jms_conn.cpool != null)
    {
      try
      {
        // A pooled connection is acquired per session and autocommit is turned off, so enqueue and
        // dequeue work stays open until commit or rollback on this connection.
        this.db_conn = jms_conn.cpool.getConnection();
        this.db_conn.setAutoCommit(false);
        // Version is read from the connection actually used here, whereas the shared-connection
        // branch below copies jms_conn.dbversion.
        dbversion = ((OracleConnection)this.db_conn).getVersionNumber();
      }
      catch (SQLException e)
      {
        AQjmsOracleDebug.traceEx(3,
           "AQjmsSession constructor", e);
        throw new AQjmsException(e);
      }
    }
    else
    {
      // Without a pool the session works on the caller-supplied connection and the version the JMS
      // connection recorded.
      this.db_conn = db_conn;
      dbversion = jms_conn.dbversion;
    }

    AQjmsOracleDebug.trace(5, "AQjmsSession.constructor", "dbversion="+
                          dbversion);

    rems_stmt = null;
    adds_stmt = null;
    alts_stmt = null;
    bind_stmt = null;
    ubnd_stmt = null;
    chks_stmt = null;

    // Only 10 or 20 are kept; any other value goes to error 122 with the field left at its
    // default.
    if ((sess_type == 10) || (sess_type == 20))
      this.sess_type = sess_type;
    else
    {
      AQjmsOracleDebug.trace(1, "AQjmsSession.constructor1",
                             "Invalid type - not a Queue or Topic");
      AQjmsError.throwEx(122, "invalid type");
    }

    prod_list  = new Hashtable();
    cons_list  = new Hashtable();
    qbrowser_list  = new Hashtable();
    tbrowser_list  = new Hashtable();

    close_in_progress = false;
    queue_browser = null;
    privileged_listener = null;
    cache_deq_stmt = false;

    // The native path needs all three: a driver named oci or oci8 (ignoring case), AQ OCI support
    // reported by AQDriverManager, and the OCI_NATIVE_PATH constant; otherwise oci_aq_cntxt is 0
    // and hasOciAQContext reports false.
    String driver = jms_conn.getDriver();
    if (driver != null)
    {
      AQjmsOracleDebug.trace(3, "AQjmsSession.constructor1",
                             "oci enabled = "
                             + AQDriverManager.isOciAQEnabled());
      if ((driver.equalsIgnoreCase("oci8") || driver.equalsIgnoreCase("oci"))
          && AQDriverManager.isOciAQEnabled()
          && AQjmsConstants.OCI_NATIVE_PATH)
      {
        // Runs after db_conn is assigned, because getOCIHandles reads the handles from the
        // connection returned by getDBConnection.
        getOCIHandles();
        AQjmsOracleDebug.trace(3, "AQjmsSession.constructor1",
                               "got oci handles ");
      }
      else
        oci_aq_cntxt = 0;
    }

    // Topic sessions with a native context on version 9000 or later turn on multi-retry in the
    // database package; for example 9200 qualifies, 8200 skips it, and a queue session (10) skips
    // it at any version.
    if (sess_type == 20 && hasOciAQContext()
        && dbversion >= 9000)
    {
      Statement st = null;
      try
      {
        st = this.db_conn.prepareCall("{call dbms_aqin.set_multi_retry(TRUE)}");
        st.execute("{call dbms_aqin.set_multi_retry(TRUE)}");
        st.close();
        AQjmsOracleDebug.trace(3, "AQjmsSession.constructor1",
                               "setting the multi_retry flag to true");
      }
      catch (SQLException e)
      {
        AQjmsOracleDebug.traceEx(3,
         "AQjmsSession constructor", e);
        // The statement is closed on the failure path too before the SQLException is wrapped.
        try { if (st != null) st.close(); } catch (SQLException ex) {}
        throw new AQjmsException(e);
      }
    }
  }

  /**
   * Marks db_conn as owned, which makes closeSessionResources close it at the end of session
   * close.
   */
  public void setHasOwnConnection(boolean flag)
  {
    has_own_connection = flag;
  }


  /**
   * Each message factory returns a new message bound to this session; once close has begun only
   * the closing thread passes the guard.
   */
  public synchronized BytesMessage createBytesMessage() throws JMSException
  {
    AQjmsMessage msg = null;

    // If this session is closed, throw ex
    if (isSessionClosed() && Thread.currentThread() != closingThread )
      AQjmsError.throwIllegalStateEx(131, null);

    msg = new AQjmsBytesMessage(this);
    AQjmsOracleDebug.trace(5, "AQjmsSession.createBytesMesage",
                           "returning bytes message");

    return ((BytesMessage)msg);
  }

  public synchronized MapMessage createMapMessage() throws JMSException
  {
    AQjmsMessage msg = null;

    // If this session is closed, throw ex
    if (isSessionClosed() && Thread.currentThread() != closingThread)
      AQjmsError.throwIllegalStateEx(131, null);

    msg = new AQjmsMapMessage(this);

    AQjmsOracleDebug.trace(5, "AQjmsSession.createMapMessage",
                           "returning map message");
    return ((MapMessage)msg);
  }

  /**
   * A plain Message is built as a text message whose text is set to the empty string and which is
   * then marked by setHeaderOnly.
   */
  public synchronized Message createMessage() throws JMSException
  {
    AQjmsMessage msg = null;

      // If this session is closed, throw ex
    if (isSessionClosed() && Thread.currentThread() != closingThread )
      AQjmsError.throwIllegalStateEx(131, null);

    msg = new AQjmsTextMessage(this);
    ((TextMessage)msg).setText("");
    msg.setHeaderOnly();

    AQjmsOracleDebug.trace(5, "AQjmsSession.createMessage", "return message");
    return msg;
  }

  public synchronized ObjectMessage createObjectMessage() throws JMSException
  {
    AQjmsMessage msg = null;

    // If this session is closed, throw ex
    if (isSessionClosed() && Thread.currentThread() != closingThread )
      AQjmsError.throwIllegalStateEx(131, null);

    msg = new AQjmsObjectMessage(this);
    AQjmsOracleDebug.trace(5, "AQjmsSession.createObjectMessage",
                           "return object message");

    return ((ObjectMessage)msg);
  }

  public synchronized ObjectMessage createObjectMessage(Serializable object)
    throws JMSException
  {
    AQjmsMessage msg = null;

    // If this session is closed, throw ex
    if (isSessionClosed() && Thread.currentThread() != closingThread )
      AQjmsError.throwIllegalStateEx(131, null);

    msg = new AQjmsObjectMessage(this);
    ((ObjectMessage)msg).setObject(object);
    AQjmsOracleDebug.trace(5, "AQjmsSession.createObjectMessage",
                           "return initialized object message");
    return ((ObjectMessage)msg);
  }

  /**
   * Delegates with a null payload.
   */
  public synchronized AdtMessage createAdtMessage() throws JMSException
  {
    return createAdtMessage(null);
  }

  public synchronized AQjmsAdtMessage createAdtMessage(CustomDatum payload)
    throws JMSException
  {
    AQjmsMessage msg = null;

    // If this session is closed, throw ex
    if (isSessionClosed() && Thread.currentThread() != closingThread )
      AQjmsError.throwIllegalStateEx(131, null);

    // Unlike the other factories, the ADT message is built from the payload alone and receives no
    // reference to this session.
    msg = new AQjmsAdtMessage(payload);

    AQjmsOracleDebug.trace(5, "AQjmsSession.createAdtMessage",
                           "return adt message");
    return ((AQjmsAdtMessage)msg);
  }

  /**
   * Delegates with a null ORAData payload.
   */
  public synchronized AdtMessage createORAMessage() throws JMSException
  {
    return createORAMessage(null);
  }

  public synchronized AQjmsAdtMessage createORAMessage(ORAData payload)
    throws JMSException
  {
    AQjmsMessage msg = null;

    // If this session is closed, throw ex
    if (isSessionClosed() && Thread.currentThread() != closingThread )
      AQjmsError.throwIllegalStateEx(131, null);

   msg = new AQjmsAdtMessage(payload);

    AQjmsOracleDebug.trace(5, "AQjmsSession.createAdtMessage",
                           "return adt message");
    return ((AQjmsAdtMessage)msg);
  }

  public synchronized StreamMessage createStreamMessage() throws JMSException
  {
    AQjmsMessage msg = null;

    // If this session is closed, throw ex
    if (isSessionClosed() && Thread.currentThread() != closingThread )
      AQjmsError.throwIllegalStateEx(131, null);

    msg = new AQjmsStreamMessage(this);
    AQjmsOracleDebug.trace(5, "AQjmsSession.createStreamMessage",
                           "return stream message");

    return ((StreamMessage)msg);
  }

  public synchronized TextMessage createTextMessage() throws JMSException
  {
    AQjmsMessage msg = null;

    // If this session is closed, throw ex
    if (isSessionClosed() && Thread.currentThread() != closingThread )
      AQjmsError.throwIllegalStateEx(131, null);

    msg = new AQjmsTextMessage(this);
    AQjmsOracleDebug.trace(5, "AQjmsSession.createTextMessage",
                           "return text message");
    return ((TextMessage)msg);
  }

  public synchronized TextMessage createTextMessage(StringBuffer message)
    throws JMSException
  {
    TextMessage msg = null;

    // If this session is closed, throw ex
    if (isSessionClosed() && Thread.currentThread() != closingThread )
      AQjmsError.throwIllegalStateEx(131, null);

    msg = new AQjmsTextMessage(this);
    // The buffer's content is taken through toString at creation time, so later changes to the
    // buffer do not reach the message.
    msg.setText(message.toString());
    AQjmsOracleDebug.trace(5, "AQjmsSession.createTextMessage",
                           "return initialized text message");
    return (msg);
  }

  public synchronized TextMessage createTextMessage(String message)
    throws JMSException
  {
    AQjmsMessage msg = null;

    // If this session is closed, throw ex
    if (isSessionClosed() && Thread.currentThread() != closingThread )
      AQjmsError.throwIllegalStateEx(131, null);

    msg = new AQjmsTextMessage(this);
    ((TextMessage) msg).setText(message);
    AQjmsOracleDebug.trace(5, "AQjmsSession.createTextMessage",
                           "return initialized text message");

    return ((TextMessage)msg);
  }

  /**
   * Returns the transaction flag fixed at construction, after the closed guard.
   */
  public synchronized boolean getTransacted() throws JMSException
  {
    // If this session is closed, throw ex
    if (isSessionClosed() && Thread.currentThread() != closingThread )
      AQjmsError.throwIllegalStateEx(131, null);

    return transacted;
  }

  public synchronized int getAckMode() throws JMSException
  {
    // If this session is closed, throw ex
    if (isSessionClosed() && Thread.currentThread() != closingThread )
      AQjmsError.throwIllegalStateEx(131, null);

    return ack_mode;
  }

  /**
   * Commits the database transaction on the session's connection; only transacted sessions may
   * commit, others get error 227. An SQL failure is wrapped and thrown before any consumer is
   * touched.
   */
  public synchronized void commit() throws JMSException
  {
    Connection dbconn;

    // If this session is closed, throw ex
    if (isSessionClosed() && Thread.currentThread() != closingThread )
      AQjmsError.throwIllegalStateEx(131, null);

    if(!transacted)
      AQjmsError.throwIllegalStateEx(227, null);

    dbconn = getDBConnection();

    try {
      dbconn.commit();
    } catch (SQLException e) {
      throw new AQjmsException(e);
    }

    // restart is called on every consumer in cons_list only after the commit succeeded.
    restartConsumers();
  }

  /**
   * Mirrors commit with error 228 for non-transacted sessions; after a successful rollback the
   * event listener is switched to polling and every consumer is restarted.
   */
  public synchronized void rollback() throws JMSException
  {
    Connection dbconn;

    // If this session is closed, throw ex
    if (isSessionClosed() && Thread.currentThread() != closingThread )
      AQjmsError.throwIllegalStateEx(131, null);

    if(!transacted)
      AQjmsError.throwIllegalStateEx(228,null);

    dbconn = getDBConnection();

    try {
      dbconn.rollback();
    } catch (SQLException e) {
      throw new AQjmsException(e);
    }

    // Reached only when the rollback succeeded; a failed rollback throws before this point.
    jms_conn.eventListenerToPoll();
    restartConsumers();
  }

  /**
   * Flags the session closed and tries to break out of blocking database work by cancelling every
   * cached statement and, on the native path, calling ocibreak. It releases nothing else, and
   * every exception is only traced. Unlike close it sets no closingThread, so afterwards every
   * thread fails the closed guard.
   */
  public void markClosed()
  {
    close_in_progress = true;

    try
    {
      AQjmsOracleDebug.trace(5, "AQjmsSession.markClosed",
      ""+System.currentTimeMillis()+": Calling cancelAllStatements()");

      // One catch covers the whole block, so if a cancel throws, the remaining statements stay
      // uncancelled and ocibreak is skipped.
      cancelAllStatements();

      String driver = jms_conn.getDriver();
      String osName = System.getProperty("os.name");
      // Same native-path conditions as in the constructor, plus an OS name not starting with
      // WINDOWS and a non-zero context.
      if (driver != null
        && (driver.equalsIgnoreCase("oci8") || driver.equalsIgnoreCase("oci"))
        && AQDriverManager.isOciAQEnabled()
        && AQjmsConstants.OCI_NATIVE_PATH
        && !osName.toUpperCase().startsWith("WINDOWS")
        && oci_aq_cntxt != 0)
        ocibreak(oci_svc_handle, oci_err_handle, oci_aq_cntxt);

      AQjmsOracleDebug.trace(4, "AQjmsSession.markClosed",
      ""+System.currentTimeMillis()
        +": Ended cancelAllStatements");
    } catch (Exception e)
      { AQjmsOracleDebug.trace(4, "AQjmsSession.markClosed",
                               "Got exception: "+e); }
  }


  /**
   * close_in_progress is set first and closingThread next, so while closeSessionResources runs
   * only this thread passes the closed guard. If closeSessionResources throws, closingThread keeps
   * pointing at this thread.
   */
  public void close() throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsSession.closing", "session closing ...");

    close_in_progress = true;
    closingThread = Thread.currentThread();
    closeSessionResources();
    closingThread = null;
    AQjmsOracleDebug.trace(4, "AQjmsSession.close", "session closed.");
  }

  /**
   * Refreshes the transaction state, then reports a global transaction when the XA flag is set or,
   * inside a container, an application transaction string is recorded. checkForGlobalTxn takes
   * m_sync again, which works because Java monitors are reentrant.
   */
  private boolean inGlobalTrans()
  {
    boolean ans;

    /* Serialize access to the transaction state */
    synchronized(m_sync)
    {

      checkForGlobalTxn();

      if (dbXAFlag || (in_container && (appTxnString != null)))
        ans = true;
      else
        ans = false;
      AQjmsOracleDebug.trace(4, "AQjmsSession.inGlobalTrans",
                           "ans="+ans);
    }

    return ans;
  }

  /*
   * Closes all of this Session's resources and detaches it
   * from the JMS connection.
   */
  synchronized void closeSessionResources() throws JMSException
  {
    Enumeration elms;
    AQjmsQueueBrowser qbrows;
    AQjmsTopicBrowser tbrows;
    AQjmsProducer prod;
    AQjmsConsumer cons;
    Connection ourconn = null;

    AQjmsOracleDebug.trace(3, "AQjmsSession.closeSessionResources", "entry ...");

    /* the connection field goes to null after stop/close */
    if(jms_conn == null)
      return;

    // Browsers are the keys of their tables (the values are destination names), so keys() is
    // walked; errors from one browser's close are ignored so the rest still close.
    elms = qbrowser_list.keys();
    while(elms.hasMoreElements())
    {
      qbrows = (AQjmsQueueBrowser) elms.nextElement();

      try
      {
        qbrows.close();
      } catch (Exception e) {}
    }

    AQjmsOracleDebug.trace(5, "AQjmsSession.closeSessionResources",
                           "closed Queue Browsers");

    elms = tbrowser_list.keys();
    while(elms.hasMoreElements())
    {
      tbrows = (AQjmsTopicBrowser) elms.nextElement();
      try
      {
        tbrows.close();
      } catch (Exception e) {}
    }
    AQjmsOracleDebug.trace(5, "AQjmsSession.closeSessionResources",
                           "closed Topic Browsers");

    // Producers and consumers are stored as both key and value, so elements() yields the objects
    // themselves.
    elms = prod_list.elements();
    while(elms.hasMoreElements())
    {
      prod = (AQjmsProducer) elms.nextElement();
      try
      {
        prod.close();
      } catch (Exception e) {}
    }
    AQjmsOracleDebug.trace(5, "AQjmsSession.closeSessionResources",
                           "closed Producers");

    try {
      // With a session listener every consumer is unregistered from the listener's port, and the
      // session is removed from the event listener, before the consumers are closed below; any
      // exception abandons the rest of this block without a trace.
      if (privileged_listener != null) {
        elms = cons_list.elements();
        while(elms.hasMoreElements()) {
          cons = (AQjmsConsumer) elms.nextElement();
          cons.unregister(evtListener.getPort(), jms_conn);
        }
        privileged_listener = null;
      }
      if (evtListener != null) {
        evtListener.removeSession(this);
        evtListener = null;
      }
    } catch(Exception e) {}

    AQjmsOracleDebug.trace(5, "AQjmsSession.close", "listener removed");

    // closeFromSession receives jms_conn, which is still non-null here because it is cleared only
    // near the end.
    elms = cons_list.elements();
    while(elms.hasMoreElements())
    {
      cons = (AQjmsConsumer) elms.nextElement();
      try
      {
        cons.closeFromSession(jms_conn);
      } catch (Exception e) {}
    }
    AQjmsOracleDebug.trace(5, "AQjmsSession.closeSessionResources",
                           "closed consumers");

    // getOurDBConnection has no closed guard, so this works also when closeSessionResources is
    // entered by a thread other than closingThread.
    ourconn = getOurDBConnection();

    try
      {
        /* Free the oci aq context, before db_conn.close() */
        if (oci_aq_cntxt != 0 && !ourconn.isClosed())
        {
          long tmp;

          String tmp_String;
          Properties probj = new Properties();

          probj = ((OracleConnection)ourconn)
                        .getDBAccessProperties();

          if (probj != null)
          {
            // The handles are read afresh from the connection's properties; a missing property
            // makes Long.parseLong throw NumberFormatException, which the catch below only traces,
            // leaving the context unfreed.
            tmp_String = probj.getProperty("OCIEnvHandle");
            tmp = Long.parseLong(tmp_String);
            oci_env_handle = tmp;

            tmp_String = probj.getProperty("OCIErrHandle");
            tmp = Long.parseLong(tmp_String);
            oci_err_handle = tmp;

            tmp_String = probj.getProperty("OCISvcCtxHandle");
            tmp = Long.parseLong(tmp_String);
            oci_svc_handle = tmp;

            long[] ociHandles = new long[3];
            ociHandles[0] = oci_env_handle;
            ociHandles[1] = oci_err_handle;
            ociHandles[2] = oci_svc_handle;
            ocifrctx(ociHandles, oci_aq_cntxt, AQjmsOracleDebug.getTraceLevel());
          }
        }
      } catch (Exception e)
      {
        AQjmsOracleDebug.traceEx(5, "AQjmsSession.close-exc " +
                             "freeing oci handles", e);
      }

    /* Close all JDBC statements */
    try {
      // Each statement is closed in its own try, so one failed close does not leave the others
      // open.
      if (rems_stmt != null)
        rems_stmt.close();
    } catch(Exception e) {}
    try {
      if (adds_stmt != null)
       adds_stmt.close();
    } catch(Exception e) {}
    try {
      if (alts_stmt != null)
        alts_stmt.close();
    } catch (Exception e) {}
    try {
      if (bind_stmt != null)
        bind_stmt.close();
    } catch (Exception e) {}
    try {
      if (ubnd_stmt != null)
        ubnd_stmt.close();
    } catch (Exception e) {}
    try {
      if (chks_stmt != null)
        chks_stmt.close();
    } catch (Exception e) {}

    chks_stmt = null;

    /* Close the statement caches */
    destroyStmt(st_text);
    // destroyStmt matches each argument against its cached field, nulls that field and closes the
    // statement, so all ten statement fields read null afterwards.
    destroyStmt(st_bytes);
    destroyStmt(st_map);
    destroyStmt(st_object);
    destroyStmt(st_stream);
    destroyStmt(st_adt);
    destroyStmt(st_adt_rep);
    destroyStmt(reg_stmt);
    destroyStmt(unreg_stmt);
    destroyStmt(deq_stmt);

    // Operator precedence makes the condition below (!inGlobalTrans() && opened_new_conn) ||
    // created_pool: with created_pool set the transaction is rolled back regardless of global
    // state; otherwise only outside a global transaction on a connection the JMS connection opened
    // itself.
    try
      {
        // Roll back the local transaction unless a global one is active
        if (ourconn != null && !ourconn.isClosed())
          {
            checkForGlobalTxn();
            if (!inGlobalTrans() && jms_conn.opened_new_conn || jms_conn.created_pool)
            {
              AQjmsOracleDebug.trace(4, "AQjmsSession.closeSessionResources", "abort txn");
              ourconn.rollback();
            }
            else
              AQjmsOracleDebug.trace(4, "AQjmsSession.closeSessionResources", "not aborting txn");
          }
      }catch(SQLException e)
      {
        AQjmsOracleDebug.trace(4, "AQjmsSession.closeSessionResources",
                               " Exc from rollback: "+e);
        // A rollback failure is rethrown, so in that case the removal from the JMS connection and
        // the connection close below do not run.
        throw new AQjmsException(e);

      }

    /* Last thing: Remove our JMS Connection's reference to this Session */
    jms_conn.removeJmsSession(this);
    // Clearing jms_conn makes isSessionClosed report true for every later caller and turns any
    // further closeSessionResources call into an immediate return.
    jms_conn = null;

    /* Close the dedicated JDBC connection that we created */
    try {
      // ourconn may be a pooled or shared connection; it is closed here only when
      // setHasOwnConnection(true) was called.
      if (has_own_connection && !ourconn.isClosed())
      {
        AQjmsOracleDebug.trace(4, "AQjmsSession.closeSessionResources",
                               "Closing dedicated Connection");
        ourconn.close();
      }

      has_own_connection = false;
    } catch(Exception e) {}

    return;
  }

  /**
   * recover reads this flag through inListener to decide whether to roll back when the session is
   * not in CLIENT_ACKNOWLEDGE mode.
   */
  private boolean m_inlis = false;

  /* Guards m_inlis, which is set while a message listener is running */
  private Boolean m_lsync = new Boolean(true);

  /**
   * Sets the flag under m_lsync; stopListener clears it and inListener reads it under the same
   * lock.
   */
  void startListener()
  {
    synchronized(m_lsync)
    { m_inlis = true; }
  }
  void stopListener()
  {
    synchronized(m_lsync)
    { m_inlis = false; }
  }
  boolean inListener()
  {
    boolean ans = false;
    synchronized(m_lsync)
    { ans = m_inlis; }
    return ans;
  }
  /**
   * Rolls back the database transaction only in CLIENT_ACKNOWLEDGE mode or while inListener() is
   * true, then lets the event listener poll; every consumer is restarted in all cases, including
   * when no rollback ran.
   */
  public synchronized void recover() throws JMSException
  {
    // If this session is closed, throw ex
    if (isSessionClosed() && Thread.currentThread() != closingThread )
      AQjmsError.throwIllegalStateEx(131, null);

    Connection dbconn;

    // getAckMode repeats the closed guard; in any other acknowledge mode outside a listener
    // nothing is rolled back.
    if (getAckMode() == CLIENT_ACKNOWLEDGE ||
        inListener() )
    {
      try {
        dbconn = getDBConnection();
        dbconn.rollback();
      } catch (SQLException e) {
        throw new AQjmsException(e);
      }

      jms_conn.eventListenerToPoll();
    }
    restartConsumers();
  }

  /**
   * Not synchronized and has no closed guard; returns the listener last stored, possibly null.
   */
  public MessageListener getMessageListener()
    throws JMSException
  {
    return privileged_listener;
  }

  /**
   * Event listener obtained from the JMS connection by setMessageListener; null until then and set
   * back to null during close.
   */
  private AQjmsEventListener evtListener;

  /**
   * Installs the session listener: each consumer already in cons_list is registered on the event
   * listener's port, the session and its consumer table are handed to the event listener, and the
   * event listener is started only if the connection is already started. A second call repeats all
   * of these steps with whatever createEventListener returns.
   */
  public synchronized void setMessageListener(MessageListener listener)
    throws JMSException
  {
    privileged_listener = listener;

    evtListener = jms_conn.createEventListener();

    Enumeration elms = cons_list.elements();
    while(elms.hasMoreElements())
    {
      AQjmsConsumer cons = (AQjmsConsumer) elms.nextElement();
      cons.register(evtListener.getPort());
    }

    evtListener.addSession(this, cons_list);

    if (jms_conn.isConnectionStarted())
      evtListener.startAQjmsEventListener();
  }

  /**
   * Hands the session listener to the consumer's own poll while holding the session lock for the
   * whole poll.
   */
  synchronized boolean pollMessage(AQjmsConsumer cons)
    throws JMSException
  {
    AQjmsOracleDebug.trace(3, "AQjmsSession.pollMessage", "enter-exit");
    return cons.pollMessage(privileged_listener);
  }

  /**
   * Does nothing while the connection is stopped. With a session listener every consumer of the
   * session is notified; otherwise only those in consumers. Each is handed the notification msg.
   */
  synchronized void notifySession(Hashtable msg,
                                  Hashtable consumers)
    throws JMSException
  {
    AQjmsOracleDebug.trace(3, "AQjmsSession.notifySession", "enter");
    if (jms_conn.isConnectionStarted() == false)
      return;

    // The caller's consumer table is used only when no session listener is set; with one, every
    // consumer of this session is notified.
    Hashtable notified = consumers;

    if (privileged_listener != null)
      notified = cons_list;

    Enumeration elms = notified.elements();

    while(elms.hasMoreElements())
    {
      AQjmsConsumer cons = (AQjmsConsumer) elms.nextElement();

      cons.notifyConsumer(msg, privileged_listener);
    }

  }

  /**
   * Splits the name at its first dot into owner and queue name, for example APP.ORDERS_Q gives
   * owner APP and name ORDERS_Q, and a name with no dot uses the connection's user as owner. Any
   * lookup failure, including error 130 from getQueue, is traced and null is returned instead of
   * an exception.
   */
  public synchronized Queue createQueue(String queuename)
    throws JMSException
  {
    AQjmsOracleDebug.trace(3, "AQjmsSession.createQueue IN",
                           "queuename: "+queuename);

    // If this session is closed, throw ex
    if (isSessionClosed() && Thread.currentThread() != closingThread )
      AQjmsError.throwIllegalStateEx(131, null);

    String aq_own = getAQOwner(queuename);
    String aq_name = getAQName(queuename);

    Queue qobj;

    try
    {
      qobj = getQueue(aq_own, aq_name);
    }catch(Exception e)
    {
      AQjmsOracleDebug.traceEx(5, "AQjmsSession.createQueue: getQueue failed: ", e);

      qobj = null;
    }
    return qobj;
  }

  /**
   * Validates the destination and refuses when a session listener is set, then records the new
   * consumer in cons_list so close and setMessageListener can reach it.
   */
  public synchronized QueueReceiver createReceiver(Queue queue)
    throws JMSException
  {
    QueueReceiver qrcv;

    // If this session is closed, throw ex
    if (isSessionClosed() && Thread.currentThread() != closingThread )
      AQjmsError.throwIllegalStateEx(131, null);

    // A null queue gives InvalidDestinationException with message 143, while a non-AQ destination
    // or an AQ topic goes to error 125.
    if (queue == null)
      throw new InvalidDestinationException(AQjmsError.getMessage(143));

    if (!(queue instanceof AQjmsDestination)
        || ( ((AQjmsDestination)queue).isQueue() == false ) )
      AQjmsError.throwInvalidDestEx(125);

    // If there is a MessageListener set on the Session, then
    // the CreateReceiver must fail
    if (getMessageListener() != null)
      AQjmsError.throwEx(107, "createReceiver after MessageListener of Session is set");

    // Consumer of destination type 10 with no consumer name and no ADT type.
    qrcv = new AQjmsConsumer(this, queue, 10, 3, null, null);
    cons_list.put(qrcv, qrcv);

    return qrcv;
  }

  public synchronized QueueReceiver createReceiver(Queue queue,
                                                   Object adtType)
    throws JMSException
  {
     QueueReceiver qrcv;

     // If this session is closed, throw ex
     if (isSessionClosed() && Thread.currentThread() != closingThread )
       AQjmsError.throwIllegalStateEx(131, null);

     if (queue == null)
       throw new InvalidDestinationException(AQjmsError.getMessage(143));

     if (!(queue instanceof AQjmsDestination)
         || ( ((AQjmsDestination)queue).isQueue() == false ) )
       AQjmsError.throwInvalidDestEx(125);

    // If there is a MessageListener set on the Session, then
    // the CreateReceiver must fail
     if (getMessageListener() != null)
       AQjmsError.throwEx(107, "createReceiver after MessageListener of Session is set");

     // Same checks as the plain form; adtType is passed through to the consumer.
     qrcv = new AQjmsConsumer(this, queue, 10, 3, null, adtType);

     cons_list.put(qrcv, qrcv);

     return qrcv;
  }

  /**
   * Not synchronized itself; the three-argument form it calls is.
   */
  public QueueReceiver createReceiver(Queue queue,
                                      String selector)
    throws JMSException
  {
     return createReceiver(queue, selector, null);
  }

  public synchronized QueueReceiver createReceiver(Queue queue,
                                                   String selector,
                                                   Object adtType)
  throws JMSException
  {
     QueueReceiver qrcv;
     AQjmsSelector jmssel = null;

     // If this session is closed, throw ex
     if (isSessionClosed() && Thread.currentThread() != closingThread )
       AQjmsError.throwIllegalStateEx(131, null);

     if (queue == null)
       throw new InvalidDestinationException(AQjmsError.getMessage(143));

     if ((queue instanceof AQjmsDestination) == false ||
         ( ((AQjmsDestination)queue).isQueue() == false ) )
       AQjmsError.throwInvalidDestEx(125);

    // If there is a MessageListener set on the Session, then
    // the CreateReceiver must fail
     if (getMessageListener() != null)
       AQjmsError.throwEx(107, "createReceiver after MessageListener of Session is set");

    // Only a non-null, non-empty selector is compiled, so jmssel stays null otherwise. With an ADT
    // type the selector uses type 2; without one it uses type 3 when the queue's payload type
    // equals SYS.ANYDATA ignoring case, and type 1 for every other payload.
    if ((selector!= null ) && !(selector.equals("")))
    {
      if (adtType != null)
        jmssel = new AQjmsSelector(selector, 10, 2, is82compatible());
      else
      {
        if (((AQjmsDestination)queue).getAdtType().
            equalsIgnoreCase("SYS.ANYDATA"))
          jmssel = new AQjmsSelector(selector, 10, 3, is82compatible());
        else
          jmssel = new AQjmsSelector(selector, 10, 1, is82compatible());
      }
    }
    AQjmsOracleDebug.trace(5, "AQjmsSession.createReceiver",
                           "Selector: "+jmssel);

    // Created with type 10 and the compiled selector, no consumer name and no transformation.
    qrcv = new AQjmsConsumer(this,
                             queue,
                             10,
                             3,
                             null,
                             adtType,
                             jmssel,
                             null);

    cons_list.put(qrcv, qrcv);

    return qrcv;
  }

  /**
   * A null queue skips the destination check and is passed to AQjmsProducer as null; only a
   * non-null destination must be an AQ queue, else error 125.
   */
  public synchronized QueueSender createSender(Queue queue)
    throws JMSException
  {
    QueueSender qsend;

    // If this session is closed, throw ex
    if (isSessionClosed() && Thread.currentThread() != closingThread )
      AQjmsError.throwIllegalStateEx(131, null);

    if ((queue != null) &&
        (!(queue instanceof AQjmsDestination) ||
         (((AQjmsDestination)queue).isQueue() == false )) )
      AQjmsError.throwInvalidDestEx(125);

    qsend = new AQjmsProducer(this, (AQjmsDestination) queue, 10);
    prod_list.put(qsend, qsend);

    return qsend;
  }

  /**
   * The convenience forms fill in a null selector, a null ADT type and lockMessage false as needed
   * before reaching the full form.
   */
  public QueueBrowser createBrowser(Queue queue)
    throws JMSException
  {
    return createBrowser(queue, null, null, false);
  }

  public QueueBrowser createBrowser(Queue queue, Object adtType)
    throws JMSException
  {
    return createBrowser(queue, null, adtType, false);
  }

  public QueueBrowser createBrowser(Queue queue, String selector)
    throws JMSException
  {
    return createBrowser(queue, selector, null, false);
  }

  public QueueBrowser createBrowser(Queue queue, String selector, boolean lockMessage)
    throws JMSException
  {
    return createBrowser(queue, selector, null, lockMessage);
  }

  public QueueBrowser createBrowser(Queue queue, String selector, Object adtType)
    throws JMSException
  {
    return createBrowser(queue, selector, adtType, false);
  }

  /**
   * Validates the queue like createReceiver but does not check for a session listener; the browser
   * is recorded in qbrowser_list so session close can close it.
   */
  public synchronized QueueBrowser createBrowser(Queue queue,
                                                 String selector,
                                                 Object adtType,
                                                 boolean lockMessage)
    throws JMSException
  {
    QueueBrowser qbrows = null;
    int msg_propmode = 1;
    AQjmsSelector jmssel = null;
    String queuename = null;

    // If this session is closed, throw ex
    if (isSessionClosed() && Thread.currentThread() != closingThread )
      AQjmsError.throwIllegalStateEx(131, null);

    if (queue == null)
      throw new InvalidDestinationException(AQjmsError.getMessage(143));

    if ((queue instanceof AQjmsDestination) == false ||
        ( ((AQjmsDestination)queue).isQueue() == false )  )
      AQjmsError.throwInvalidDestEx(125);

    queuename = ((AQjmsDestination) queue).getCompleteName();

    // lockMessage true selects property mode 2 instead of the default 1 for the browser.
    if (lockMessage == true)
      msg_propmode = 2;

    // Selector type follows the same rules as createReceiver: 2 with an ADT type, 3 for a
    // SYS.ANYDATA payload, otherwise 1.
    if ((selector!= null ) && !(selector.equals(""))) 
    {
      if (adtType != null)
        jmssel = new AQjmsSelector(selector, 10, 2, is82compatible());
      else
      {
        if (((AQjmsDestination)queue).getAdtType().
            equalsIgnoreCase("SYS.ANYDATA"))
          jmssel = new AQjmsSelector(selector, 10, 3, is82compatible());
        else
          jmssel = new AQjmsSelector(selector, 10, 1, is82compatible());
      }

    }

    qbrows = new AQjmsQueueBrowser(this,
                                 queue,
                                 10,
                                 msg_propmode,
                                 null,
                                 jmssel,
                                 adtType);

    // Recorded with the queue's complete name as value; closeQueueBrowser removes the entry.
    qbrowser_list.put(qbrows, queuename);

    return qbrows;
  }

  /**
   * Topic browser overloads fill in null selector, null ADT type and lockMessage false as needed
   * before reaching the full form.
   */
  public TopicBrowser createBrowser(Topic topic, String name)
    throws JMSException
  {
    return createBrowser(topic, name, null, null, false);
  }

  public TopicBrowser createBrowser(Topic topic, String name, boolean lockMessage)
    throws JMSException
  {
    return createBrowser(topic, name, null, null, lockMessage);
  }

  public TopicBrowser createBrowser(Topic topic, String name, Object adtType)
    throws JMSException
  {
    return createBrowser(topic, name, null, adtType, false);
  }

  public TopicBrowser createBrowser(Topic topic, String name,
                                    Object adtType, boolean lockMessage)
    throws JMSException
  {
    return createBrowser(topic, name, null, adtType, lockMessage);
  }

  public TopicBrowser createBrowser(Topic topic, String name, String selector)
    throws JMSException
  {
    return createBrowser(topic, name, selector, null, false);
  }

  public TopicBrowser createBrowser(Topic topic, String name, String selector,
                                    boolean lockMessage)
    throws JMSException
  {
    return createBrowser(topic, name, selector, null, lockMessage);
  }

  public TopicBrowser createBrowser(Topic topic, String name,
                                    String selector, Object adtType)
    throws JMSException
  {
    return createBrowser(topic, name, selector, adtType, false);
  }

  /**
   * Same flow as the queue browser but for topics: a null topic is error 166 rather than
   * InvalidDestinationException, a non-topic is error 126, selectors are compiled with destination
   * type 20, and name is passed on to the browser.
   */
  public synchronized TopicBrowser createBrowser(Topic topic, String name,
                                                 String selector, Object adtType,
                                                 boolean lockMessage)
    throws JMSException
  {
    TopicBrowser tbrows = null;
    int msg_propmode = 1;
    AQjmsSelector jmssel = null;
    String queuename = null;

    // If this session is closed, throw ex
    if (isSessionClosed() && Thread.currentThread() != closingThread )
      AQjmsError.throwIllegalStateEx(131, null);

    if (topic == null)
      AQjmsError.throwEx(166);

    if ((topic instanceof AQjmsDestination) == false ||
        ( ((AQjmsDestination)topic).isTopic() == false )  )
      AQjmsError.throwInvalidDestEx(126);

    queuename = ((AQjmsDestination) topic).getCompleteName();

    if (lockMessage == true)
      msg_propmode = 2;

    if ((selector!= null ) && !(selector.equals("")))
    {
      if (adtType != null)
        jmssel = new AQjmsSelector(selector, 20, 2, is82compatible());
      else
      {
        if (((AQjmsDestination)topic).getAdtType().
            equalsIgnoreCase("SYS.ANYDATA"))
          jmssel = new AQjmsSelector(selector, 20, 3, is82compatible());
        else
          jmssel = new AQjmsSelector(selector, 20, 1, is82compatible());
      }
    }

    tbrows = new AQjmsTopicBrowser(this,
                                 topic,
                                 20,
                                 msg_propmode,
                                 name,
                                 jmssel,
                                 adtType);

    // Recorded with the topic's complete name as value; closeTopicBrowser removes the entry.
    tbrowser_list.put(tbrows, queuename);

    return tbrows;
  }

  /**
   * Delegates to makeTemporaryQueue(false), which builds a single-consumer queue table and queue.
   */
  public synchronized TemporaryQueue createTemporaryQueue()
    throws JMSException
  {
    // If this session is closed, throw ex
    if (isSessionClosed() && Thread.currentThread() != closingThread)
      AQjmsError.throwIllegalStateEx(131, null);

    return makeTemporaryQueue(false);
  }

  /**
   * Like createQueue(String) but through getTopic; failures such as error 142 for a
   * single-consumer table return null and are not traced.
   */
  public synchronized Topic createTopic(String topicname)
    throws JMSException
  {
    // If this session is closed, throw ex
    if (isSessionClosed() && Thread.currentThread() != closingThread)
      AQjmsError.throwIllegalStateEx(131, null);

    String aq_own = getAQOwner(topicname);
    String aq_name = getAQName(topicname);

    Topic qobj;

    try
    {
      qobj = getTopic(aq_own, aq_name);
    }catch(Exception e)
    {
      qobj = null;
    }
    return qobj;
  }

  /**
   * A non-durable subscriber is created as a durable one under a generated name; recording it in
   * m_ndsubs lets removeConsumer unsubscribe it in the database when the consumer is removed.
   */
  public TopicSubscriber createSubscriber(Topic topic)
    throws JMSException
  {
    // If this session is closed, throw ex
    if (isSessionClosed() && Thread.currentThread() != closingThread)
      AQjmsError.throwIllegalStateEx(131, null);

    // getSubsName builds the name from TSUB_, the JMS connection's temp counter and its connection
    // id, cut to 30 characters.
    String name = getSubsName();
    TopicSubscriber tsubs = createDurableSubscriber(topic, name);

    m_ndsubs.put(tsubs, name);
    return tsubs;
  }

  /**
   * Same as the one-argument form but forwards the selector and noLocal to the durable path.
   */
  public TopicSubscriber createSubscriber(Topic topic,
                                          String selector,
                                          boolean noLocal)
    throws JMSException
  {
    // If this session is closed, throw ex
    if (isSessionClosed() && Thread.currentThread() != closingThread)
      AQjmsError.throwIllegalStateEx(131, null);

    TopicSubscriber tsubs;
    String name = getSubsName();

    tsubs = createDurableSubscriber(topic, name, selector, noLocal);

    m_ndsubs.put(tsubs, name);
    return tsubs;
  }

  /**
   * The public overloads fill the missing selector, noLocal, ADT type and transformation with null
   * or false and end in the private form with new_remote_sub false.
   */
  public TopicSubscriber createDurableSubscriber(Topic topic,
                                                 String name)
    throws JMSException
  {
    return createDurableSubscriber(topic, name, null, false, null, null);
  }

  public TopicSubscriber createDurableSubscriber(Topic topic,
                                                 String name,
                                                 Object adtType)
    throws JMSException
  {
    return createDurableSubscriber(topic, name, null, false, adtType, null);
  }

  public TopicSubscriber createDurableSubscriber(Topic topic,
                                                 String name,
                                                 String selector,
                                                 boolean noLocal)
    throws JMSException
  {
    return createDurableSubscriber(topic, name, selector, noLocal, null, null);
  }

  public synchronized TopicSubscriber createDurableSubscriber(Topic topic,
                                                              String name,
                                                              String selector,
                                                              boolean noLocal,
                                                              Object adtType)
    throws JMSException
  {
    return createDurableSubscriber(topic, name, selector, noLocal, adtType, null);
  }

  public synchronized TopicSubscriber createDurableSubscriber(
    Topic topic,
    String name,
    String selector,
    boolean noLocal,
    Object adtType,
    String transform_name)
    throws JMSException
  {
    return createDurableSubscriber(topic, name, selector, noLocal, adtType, 
                                   transform_name, false);
  }

  /**
   * Central subscriber creation: validates name and topic, refuses after a session listener is
   * set, builds the agent and selector, then chooses old mode (add, falling back to alter) or
   * compliant mode (reconcile with the client-subscriber map). The result is entered into
   * cons_list and into m_subt under the cut name.
   */
  private synchronized TopicSubscriber createDurableSubscriber(
    Topic topic,
    String name,
    String selector,
    boolean noLocal,
    Object adtType,
    String transform_name,
    boolean new_remote_sub)
    throws JMSException
  {
    TopicSubscriber tsubs;
    AQjmsSelector jmssel = null;

    // If this session is closed, throw ex
    if (isSessionClosed() && Thread.currentThread() != closingThread)
      AQjmsError.throwIllegalStateEx(131, null);

    // Called for its closed-session guard; the returned connection is not kept.
    getDBConnection();

    if (name == null)
      AQjmsError.throwEx(116);

    // Names of 30 characters or more are cut to their first 30, so two long names that share those
    // characters address the same subscriber.
    String agent_name = chopit(name);

    if (topic == null)
    {
      throw new InvalidDestinationException(AQjmsError.getMessage(166));
    }

    if ((topic instanceof AQjmsDestination) == false ||
        ( ((AQjmsDestination)topic).isTopic() == false )  )
      AQjmsError.throwInvalidDestEx(126);

    // If there is a MessageListener set on the Session, then
    // the CreateDurableSubscriber must fail
    if (getMessageListener() != null)
      AQjmsError.throwEx(107, "createDurableSubscriber after " +
                         "MessageListener of Session is set");

    // setName declares SQLException, which is traced and wrapped as AQjmsException.
    AQjmsAgent agent ;
    try
    {
      agent = new AQjmsAgent();
      agent.setName(agent_name);
    } catch(SQLException e)
    {
      AQjmsOracleDebug.traceEx(3,
        "AQjmsSession.createDurableSubscriber - error createing agent", e);
      throw new AQjmsException(e);
    }

    // The selector is built before the mode is chosen, so a missing ADT type (error 137) fails
    // before any database or map change.
    jmssel = getAQJmsSelector((AQjmsDestination)topic, selector, noLocal, adtType);

    // forceCreateOldSubscriber passes new_remote_sub true, which forces old mode even when J2EE
    // compliance is on.
    if (!AQjmsConstants.isJ2eeCompliant() || new_remote_sub)
    {
      tsubs = createSubInOldMode(topic, agent_name, jmssel, noLocal, adtType,
                         transform_name, agent);
    } 		
    else 
    {	
      tsubs = createSubInCompliantMode(topic, agent_name, selector, jmssel,
                           noLocal, adtType, transform_name, agent); 
    }
    // The add and alter helpers already put the consumer into cons_list; putting it again under
    // the same key keeps a single entry. Consumers built directly in the secure-topic fallbacks
    // enter the table only here.
    cons_list.put(tsubs, tsubs);
    m_subt.put(agent_name, topic);
    return tsubs;
  }

  /**
   * Builds the selector a durable subscriber uses. For the six JMS payload types, noLocal adds a
   * condition excluding messages whose JMS_OracleConnectionID equals this connection's id, and the
   * selector uses type 1. A SYS.ANYDATA topic uses type 3; any other payload needs an ADT type,
   * else error 137, and uses type 2. Returns null when the combined selector is null or empty.
   */
  private AQjmsSelector getAQJmsSelector(AQjmsDestination topic, String selector, 
       boolean noLocal, Object adtType) throws JMSException
  {
    AQjmsSelector jmssel = null;
    String topic_adt = topic.getAdtType(); 
    // True only for the six JMS message object types, compared ignoring case; user ADT payloads
    // and SYS.ANYDATA give false.
    boolean adtMessage  = topic_adt.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE") ||
       topic_adt.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE") ||
       topic_adt.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE") ||
       topic_adt.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE") ||
       topic_adt.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE") ||
       topic_adt.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE");

    /* For noLocal on a JMS payload destination, exclude this connection's messages */
    String actualSelector=selector;
    // For non-JMS payloads noLocal leaves the selector unchanged.
    if (noLocal && adtMessage)
    {
      // With connection id C1, a null or blank selector becomes JMS_OracleConnectionID <> 'C1',
      // and priority > 3 becomes (priority > 3) and (JMS_OracleConnectionID <> 'C1'); the
      // parentheses keep an OR inside the user selector from escaping the AND.
      if (selector== null || (selector.trim()).equals(""))  
        actualSelector = "JMS_OracleConnectionID <> '"+jms_conn.getConnectionID()+"'";
      else
        actualSelector = "("+selector+") and (JMS_OracleConnectionID <> '"+jms_conn.getConnectionID()+"')";
      AQjmsOracleDebug.trace(5, "AQjmsSession.getAQJmsSelector",
                              "The fixed selector for noLocal option is: " +actualSelector );
    }


    if ((actualSelector!= null ) && !(actualSelector.equals(""))) 
    {
      if (adtMessage)
        jmssel = new AQjmsSelector(actualSelector, 20, 1, is82compatible());
      else 
      { 
        if (topic_adt.equalsIgnoreCase("SYS.ANYDATA"))
          jmssel = new AQjmsSelector(actualSelector, 20, 3, is82compatible());
        else 
        { 
          // Reached only with a non-empty selector, so a user ADT topic without a selector needs
          // no adtType here.
          if (adtType == null)
            AQjmsError.throwEx(137);

          jmssel = new AQjmsSelector(actualSelector, 20, 2, is82compatible());
        } 
      }
    }

    return jmssel; 
  }	

  /**
   * Reconciles the shared client-subscriber map, the database and the requested topic and
   * selector. A subscriber in the database but not in the map is altered in place; one in both
   * with the same topic and selector is altered; one in both with a different topic or selector is
   * removed from the recorded topic and added again. One not in the database is added, after
   * removing any map entry's subscription on another topic. On failure the map entry is removed or
   * restored.
   */
  private TopicSubscriber createSubInCompliantMode(Topic topic, String agent_name,
           String selector, AQjmsSelector jmssel, boolean noLocal,
           Object adtType, String transform_name, AQjmsAgent agent) 
           throws JMSException 
  {
    TopicSubscriber tsubs;
    // Map entries are looked up by this client id together with the agent name.
    String client_id = jms_conn.getClientID();
    AQjmsCliSubMapEntry unsubbedEntry=null;

    // Add or Replace a create-subscriber entry into the subscriber map
    unsubbedEntry  = AQjmsClientSubscriberMap.createClientSubscriber
         (client_id, agent_name, topic, selector, noLocal, 
          jms_conn.getConnectionID(), transform_name);
     // A non-null result is the entry that was already in the map, and its recorded topic and
     // selector serve as the previous subscription in the branches below.
     if(unsubbedEntry == null)
       AQjmsOracleDebug.trace(5, "AQjmsSession.createSubInCompliantMode",
           "The subscriber " + agent_name + " is NOT in subscriber map.");
     else
       AQjmsOracleDebug.trace(5, "AQjmsSession.createSubInCompliantMode",
           "The subscriber " + agent_name + " is in subscriber map.");


    //check if the subscriber with agent_name already exists for the topic
    boolean exists = checkSubscriberExists(topic, agent);

    if (exists)
    {
      AQjmsOracleDebug.trace(5, "AQjmsSession.createSubInCompliantMode",
         "The subscriber " + agent_name + " is in database.");

      if (unsubbedEntry == null) //not in map
      {
        AQjmsOracleDebug.trace(5, "AQjmsSession.createSubInCompliantMode",
           "The subscriber " + agent_name + " is not in subscribers map in memory.");

        try
        {
          // Altered rather than added, since the database already holds this agent on the topic.
          tsubs = alterDurableSubscriber(topic, agent, jmssel, noLocal, adtType, false, transform_name);
          AQjmsOracleDebug.trace(5, "AQjmsSession.createSubInCompliantMode",
                             "alterDurableSubscriber is called.");
        }catch (AQjmsException aq_ex)
        {
          AQjmsOracleDebug.trace(3, "AQjmsSession.createSubInCompliantMode - aq_ex",
          "error number: " + aq_ex.getErrorNumber());
          // Error 1031 on a secure topic is not fatal here: a consumer is built directly without a
          // further database call.
          if ((aq_ex.getErrorNumber() == 1031) &&
               ((AQjmsDestination)topic).isSecure())
          {
            AQjmsOracleDebug.trace(5, "AQjmsSession.createSubInCompliantMode",
                          "secure queue - agent exists");
            tsubs = new AQjmsConsumer(this, topic, 20,
                                  3, agent_name, adtType,
                                  jmssel, transform_name);
          }else
          {
            //remove this subscriber from the map
            AQjmsClientSubscriberMap.removeClientSubscriber(client_id, agent_name);
            // Any other alter failure drops the map entry before rethrowing.
            throw aq_ex;
          }
        }
      }else    //found in map
      {
        AQjmsOracleDebug.trace(5, "AQjmsSession.createSubInCompliantMode",
            "The subscriber " + agent_name + " is in subscribers map in memory.");

        // A JMSException from either comparison restores the earlier map entry and is rethrown.
        boolean addSubs = false;
        try
        {
          //check if topic and selector is the same as old subscriber
          if (AQjmsUtil.topicEquals((AQjmsDestination) topic, (AQjmsDestination) unsubbedEntry.m_topic )
              && AQjmsUtil.selectorEquals(selector, unsubbedEntry.m_selector))
            addSubs = true;
        } catch (JMSException ex)
        {
          AQjmsClientSubscriberMap.recoverClientSubscriber(client_id, agent_name, unsubbedEntry);
          throw ex;
        }

        if (addSubs)
        {
          AQjmsOracleDebug.trace(5, "AQjmsSession.createSubInCompliantMode",
                                 "the topic and selector are the same for old and new subscribers");
          AQjmsOracleDebug.trace(5, "AQjmsSession.createSubInCompliantMode",
                                 "Always alter the subscriber.");
          try
          {
            // Topic and selector match the recorded ones, so the subscriber is altered in place
            // with the new options.
            tsubs = alterDurableSubscriber(topic, agent, jmssel,
               noLocal, adtType, false, transform_name);
          }catch(AQjmsException aq_ex1)
          {
            AQjmsOracleDebug.trace(3, "AQjmsSession.createSubInCompliantMode-2 - aq_ex",
            "error number: " + aq_ex1.getErrorNumber());

            if ((aq_ex1.getErrorNumber() == 1031) &&
                ((AQjmsDestination)topic).isSecure())
            {
              AQjmsOracleDebug.trace(5, "AQjmsSession.createSubInCompliantMode",
                                     "secure queue - agent exists");
              tsubs = new AQjmsConsumer(this, topic, 20,
                                  3, agent_name, adtType,
                                  jmssel, transform_name);
            }else
            {
              // The earlier map entry is restored rather than removed, matching the subscriber
              // that still exists in the database.
              AQjmsClientSubscriberMap.recoverClientSubscriber(client_id, agent_name,
                                                               unsubbedEntry);
              throw aq_ex1;
            }
          }
        }else	
        {
          AQjmsOracleDebug.trace(5, "AQjmsSession.createSubInCompliantMode",
               "the topic and selector are different for old and new subscribers");
          //remove and add subscriber
          try
          {
             // The old subscription is removed from the topic recorded in the map, which may
             // differ from the requested one, before adding on the requested topic.
             removeSubscriber(unsubbedEntry.m_topic, agent);
             tsubs = addDurableSubscriber(topic, agent,
                                         jmssel, noLocal, adtType, false,
                                         transform_name);
             AQjmsOracleDebug.trace(5, "AQjmsSession.createSubInCompliantMode",
                                  "The subscriber is removed and then recreated.");
          }catch(AQjmsException jex)
          {
           AQjmsOracleDebug.trace(3, "AQjmsSession.createSubInCompliantMode - aq_ex",
            "error number: " + jex.getErrorNumber());

           //remove this subscriber from the subscriber map
           AQjmsClientSubscriberMap.removeClientSubscriber(client_id, agent_name);
            throw jex;
          }
        }  //else
      }  //else found in map
    } else //not in database
    {
      AQjmsOracleDebug.trace(5, "AQjmsSession.createSubInCompliantMode",
         "The subscriber " + agent_name + " is not in database.");

      try
      {
        // Only a map entry for a different topic triggers the removal; a same-topic entry goes
        // straight to the add.
        if ((unsubbedEntry  != null) && 
            !AQjmsUtil.topicEquals((AQjmsDestination)topic, 
                                   (AQjmsDestination)unsubbedEntry.m_topic ))
        {
          AQjmsOracleDebug.trace(5, "AQjmsSession.createSubInCompliantMode",
                                 "Recreate the subscriber with same name but different topic.");
          try
          {
            removeSubscriber(unsubbedEntry.m_topic, agent);
          }catch(AQjmsException jex)
          {
            // Error 24035 from this removal is traced and ignored; any other error goes to the
            // outer catch, which removes the map entry.
            if (jex.getErrorNumber() != 24035)
            {
              throw jex;
            }else
            {
               AQjmsOracleDebug.trace(3, "AQjmsSession.createSubInCompliantMode - aq_jex",
                                    "error number: " + jex.getErrorNumber());
            }
          }
          AQjmsOracleDebug.trace(5, "AQjmsSession.createSubInCompliantMode",
                                  "The subscriber is removed and then recreated.");
        }
        // Added with remote_subs false, so the helper returns a consumer and puts it in cons_list.
        tsubs = addDurableSubscriber(topic, agent, jmssel, noLocal, adtType,
                                false, transform_name);
      }catch(AQjmsException jex)
      {
        AQjmsOracleDebug.trace(3, "AQjmsSession.createSubInCompliantMode - aq_ex",
             "error number: " + jex.getErrorNumber());
        
        //creating the subscriber failed, remove the map entry that we added
        AQjmsClientSubscriberMap.removeClientSubscriber(client_id, agent_name);
        throw jex;
      }
    }

    return tsubs;
  }

  /**
   * Tries to add. On error 1031 with a secure topic it uses the existing subscriber if
   * checkSubscriberExists confirms it; on error 24034 it alters instead; any other error is
   * rethrown. No client-subscriber map is consulted.
   */
  private TopicSubscriber createSubInOldMode(Topic topic, String agent_name,
           AQjmsSelector jmssel, boolean noLocal,
           Object adtType, String transform_name, AQjmsAgent agent) 
           throws JMSException
  {
    TopicSubscriber tsubs = null;		
    try
    {
      tsubs = addDurableSubscriber(topic, 
                    agent,
                    jmssel,
                    noLocal,
                    adtType,
                    false,
                    transform_name);
    }catch (AQjmsException aq_ex3)
    {
      AQjmsOracleDebug.trace(3,
          "AQjmsSession.createSubInOldMode - aq_ex",
          "error number: " + aq_ex3.getErrorNumber());
      if ((aq_ex3.getErrorNumber() == 1031) &&
          ((AQjmsDestination)topic).isSecure())
      {
        AQjmsOracleDebug.trace(5, "AQjmsSession.createSubInOldMode",
                          "secure queue - check if agent exists");
        if (checkSubscriberExists(topic, agent))
        {
          tsubs = new AQjmsConsumer(this, topic, 20,
                                    3, agent_name, adtType,
                                    jmssel, transform_name);
        }else
        {
            throw aq_ex3;
        }
      }else if (aq_ex3.getErrorNumber() == 24034)
      {
        tsubs = alterDurableSubscriber(topic, agent, jmssel, noLocal, adtType, false,
                                       transform_name);
      }else
        throw aq_ex3;
    }
    return tsubs;
  }

  /**
   * Each forceCreateOldSubscriber form fills in defaults and sets new_remote_sub true, so creation
   * takes old mode regardless of J2EE compliance.
   */
  public TopicSubscriber forceCreateOldSubscriber(Topic topic,
                                                 String name)
    throws JMSException
  {
    return createDurableSubscriber(topic, name, null, false, null, null, true);
  }

  public TopicSubscriber forceCreateOldSubscriber(Topic topic,
                                                 String name,
                                                 Object adtType)
    throws JMSException
  {
    return createDurableSubscriber(topic, name, null, false, adtType, null, true);
  }

  public TopicSubscriber forceCreateOldSubscriber(Topic topic,
                                                 String name,
                                                 String selector,
                                                 Object adtType)
    throws JMSException
  {
    return createDurableSubscriber(topic, name, selector, false, adtType, null, true);
  }

  public TopicSubscriber forceCreateOldSubscriber(
    Topic topic,
    String name,
    String selector,
    boolean noLocal,
    Object adtType,
    String transform_name)
    throws JMSException
  {
    return createDurableSubscriber(topic, name, selector, noLocal, adtType, 
                                   transform_name, true);
  }

  /**
   * Delegates with a null ADT type.
   */
  public TopicSubscriber getDurableSubscriber(Topic topic,
                                                 String name)
    throws JMSException, InvalidDestinationException
  {
    return getDurableSubscriber(topic, name, null);
  }

  /**
   * Opens a consumer for a subscriber that already exists in the database; returns null, not an
   * exception, when checkSubscriberExists says it does not.
   */
  public synchronized TopicSubscriber getDurableSubscriber(Topic topic,
                                                 String name,
                                                 Object adtType)
    throws JMSException, InvalidDestinationException
  {
    AQjmsOracleDebug.trace(5, "AQjmsSession.getDurableSubscriber", "entry");

    AQjmsConsumer cons=null;
    String agent_name=null;

    // If this session is closed, throw ex
    if (isSessionClosed() && Thread.currentThread() != closingThread)
      AQjmsError.throwIllegalStateEx(131, null);

    if (name == null)
      AQjmsError.throwEx(116);

     if (topic == null)
    {
      throw new InvalidDestinationException(AQjmsError.getMessage(166));
    }

    if ((topic instanceof AQjmsDestination) == false ||
        ( ((AQjmsDestination)topic).isTopic() == false )  )
      AQjmsError.throwInvalidDestEx(126);

    // If there is a MessageListener set on the Session, then
    // the getDurableSubscriber must fail
    if (getMessageListener() != null)
      AQjmsError.throwEx(107, "getDurableSubscriber after " +
                         "MessageListener of Session is set");

    // The name is cut to 30 characters the same way as at creation, so lookup matches the stored
    // agent name.
    agent_name = chopit(name);

    AQjmsAgent agent  ;
    try
    {
      agent = new AQjmsAgent();
      agent.setName(agent_name);
    }catch(SQLException e)
      {
        AQjmsOracleDebug.traceEx(3,
            "AQjmsSession.getDurableSubscriber - error createing agent", e);
        throw new AQjmsException(e);
      }

    // checkSubscriberExists also answers false on any database error, so a failed check yields
    // null too.
    boolean exists = checkSubscriberExists(topic, agent);

    if (!exists)
    {
      AQjmsOracleDebug.trace(3,
           "AQjmsSession.getDurableSubscriber", "subscriber is not in " +
                             "database, return null!!!");
      return null;
    }else
    {
      AQjmsOracleDebug.trace(3,
           "AQjmsSession.getDurableSubscriber", "found the subscriber in the database");

      	//add a map entry for the subscriber
      	AQjmsCliSubMapEntry unsubbedEntry = AQjmsClientSubscriberMap.
                                  addClientSubscriber(jms_conn.getClientID(), 
                                                      agent_name, topic);
        AQjmsSelector jmssel=null; 
      	// With a map entry the stored selector, noLocal and transformation are reused so the
      	// consumer is configured as at creation; without one the consumer gets no selector, no
      	// transformation and noLocal false.
      	if (unsubbedEntry != null)
        {
          AQjmsOracleDebug.trace(3,
            "AQjmsSession.getDurableSubscriber", "found the subscriber in the map");

      	  jmssel = getAQJmsSelector((AQjmsDestination)topic,
                    unsubbedEntry.m_selector, unsubbedEntry.m_noLocal, adtType);
              	  
                  cons = new AQjmsConsumer(this, topic, 20,
                             3, agent_name, adtType,jmssel,
                             unsubbedEntry.m_transformation,
                             unsubbedEntry.m_noLocal, true);


        } else 
        {
          AQjmsOracleDebug.trace(3,
            "AQjmsSession.getDurableSubscriber", "Did not found the subscriber in the map");

	  cons = new AQjmsConsumer(this, topic, 20,
                               3, agent_name, adtType, null /* selector */,
                               null, /* transformation */
                               false, /* no local */ 
                               false);
                             
        }
    }
    // Reached only with a consumer, since the not-found branch returns earlier.
    cons_list.put(cons, cons);

    AQjmsOracleDebug.trace(5, "AQjmsSession.getDurableSubscriber", "exit");
    return cons;
  }

  /**
   * The three overloads fill a null ADT type and transformation as needed.
   */
  public synchronized void createRemoteSubscriber(Topic topic,
                                           AQjmsAgent remote_subs,
                                           String selector)
    throws JMSException
  {
    createRemoteSubscriber (topic, remote_subs, selector, null, null);
  }

  public synchronized void createRemoteSubscriber(Topic topic,
                                           AQjmsAgent remote_subs,
                                           String selector,
                                           Object adtType)
    throws JMSException
  {
    createRemoteSubscriber (topic, remote_subs, selector, adtType, null);
  }

  /**
   * Adds a subscriber for an agent that carries an address, with no local consumer: remote_subs
   * true makes the helpers return null. Error 24034 from the add switches to alter.
   */
  public synchronized void createRemoteSubscriber(Topic topic,
                                           AQjmsAgent remote_subs,
                                           String selector,
                                           Object adtType,
                                           String transform_name)
    throws JMSException
  {
    AQjmsSelector jmssel = null;
    String subs_addr ;

    // Called for its closed-session guard.
    getDBConnection();

    if (remote_subs == null)
      AQjmsError.throwEx(105);

    try
    {
      subs_addr = remote_subs.getAddress();
    }catch (SQLException sqlexc)
      {
        AQjmsOracleDebug.traceEx(3,
          "AQjmsSession.createRemoteSubscriber1 - get address of remote subscriber", sqlexc);
        throw new AQjmsException(sqlexc);
      }

    // A null or empty address is error 197, checked before the topic.
    if ((subs_addr == null) || (subs_addr.equals("")))
    {
      AQjmsError.throwEx(197);
    }

    if (topic == null)
      AQjmsError.throwEx(166);

    if ((topic instanceof AQjmsDestination) == false ||
        ( ((AQjmsDestination)topic).isTopic() == false )  )
      AQjmsError.throwInvalidDestEx(126);

    // Same selector-type choice as getAQJmsSelector, but with no noLocal rewrite.
    if ((selector != null) && !(selector.equals("")))
    {
      String topic_adt = ((AQjmsDestination) topic).getAdtType();
      boolean adtMessage = topic_adt.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE") ||
        topic_adt.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE") ||
        topic_adt.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE") ||
        topic_adt.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE") ||
        topic_adt.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE") ||
        topic_adt.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE");

      if (adtMessage)
        jmssel = new AQjmsSelector(selector, 20, 1, is82compatible());
      else 
      { 
        if (topic_adt.equalsIgnoreCase("SYS.ANYDATA"))
          jmssel = new AQjmsSelector(selector, 20, 3, is82compatible());
        else 
        { 
          if (adtType == null)
            AQjmsError.throwEx(137);

          jmssel = new AQjmsSelector(selector, 20, 2, is82compatible());
        }
      }
    }

    try
    {
      addDurableSubscriber(topic,
                           remote_subs,
                           jmssel,
                           false,
                           null,
                           true,
                           transform_name);
    }catch (AQjmsException aq_excp)
    {
      AQjmsOracleDebug.trace(3, "AQjmsSession.createRemoteSubscriber - aq_ex",
      "error number: " + aq_excp.getErrorNumber());
      if (aq_excp.getErrorNumber() == 24034)
      {
        alterDurableSubscriber(topic, remote_subs, jmssel, false, null,
                               true, transform_name);
      }else
        throw aq_excp;
    }
  }

  /**
   * Validates the remote agent and its address like createRemoteSubscriber, then removes it from
   * the topic in the database.
   */
  synchronized void removeRemoteSubscriber(Topic topic,
                                           AQjmsAgent remote_subs)
    throws JMSException
  {
    String subs_addr ;

    getDBConnection();

    if (remote_subs == null)
      AQjmsError.throwEx(105);

    try {
      subs_addr = remote_subs.getAddress();
    }catch (SQLException sqlexc)
    {
      AQjmsOracleDebug.traceEx(3,
         "AQjmsSession.removeRemoteSubscriber2 - get address of remote subscriber", sqlexc);
      throw new AQjmsException(sqlexc);
    }

    if ((subs_addr == null) || (subs_addr.equals("")))
    {
      AQjmsError.throwEx(197);
    }
    if (topic == null)
      AQjmsError.throwEx(166);

    if ((topic instanceof AQjmsDestination) == false ||
        ( ((AQjmsDestination)topic).isTopic() == false )  )
      AQjmsError.throwInvalidDestEx(126);

    removeSubscriber(topic, remote_subs);

  }

  /**
   * Asks the database package whether the agent subscribes to the topic, reading out-parameter 8;
   * only the value 1 gives true. Every exception, including from the null-agent check and the
   * type-map steps, is traced and counts as false, and an SQLException also discards the cached
   * statement so the next call prepares it again.
   */
  synchronized boolean checkSubscriberExists(Topic topic,
                                             AQjmsAgent agent)
  {
    Connection dbconn;
    String subs_name = "", subs_addr = "";
    Hashtable map = null;
    AQOracleAgent aq_agent;
    String t_name;
    int subs_exists = 0, subs_prot = 0;

    AQjmsOracleDebug.trace(5, "AQjmsSession.checkSubscriberExists", "entry");

    try
    {
      if (agent == null)
       AQjmsError.throwEx(105);
    
      dbconn = getDBConnection();
    
      subs_name = agent.getName();
      subs_addr = agent.getAddress();
      subs_prot = agent.getProtocol();
    
      t_name = ((AQjmsDestination)topic).getCompleteName();
      
      try
        {
      // A failure to read the type map raises error 112 inside the try, which the catch-all below
      // turns into false.
      map = (Hashtable) dbconn.getTypeMap();
        }catch(Exception e)
        {
          AQjmsError.throwEx(112);
        }
      
      try {
        // Maps SYS.AQ$_AGENT to AQOracleAgent in the connection's type map before the agent is
        // bound as a STRUCT; every subscriber and agent method in this class repeats this step.
        map.put("SYS.AQ$_AGENT", Class.forName("oracle.AQ.AQOracleAgent"));
      } catch (Exception e) {
        AQjmsError.throwEx(146, e);
      }
      aq_agent = new AQOracleAgent(subs_name, subs_addr, subs_prot);
      AQjmsOracleDebug.trace(5, "AQjmsSession.checkSubscriberExists",
                             "subs_name: "+subs_name+" subs_addr: "+subs_addr
                             + " subs_prot: "+subs_prot);
      if (chks_stmt != null)
        chks_stmt.clearParameters();
      else
        {
          AQjmsOracleDebug.trace(5, "AQjmsSession.checkSubscriberExists",
                                 "before subs_exists t_name: "+t_name);                                
          chks_stmt = dbconn.prepareCall("begin dbms_aqjms.subscriber_exists"+
                                         "(?, ?, ?, ?, ?, ?, ?," + " ?); end;");
        }
      chks_stmt.setString(1, t_name);
      chks_stmt.setObject(2, aq_agent, java.sql.Types.STRUCT);
      // Parameter 3 is the constant 1; out-parameters 4 to 7 are registered but their values are
      // not read here.
      chks_stmt.setObject(3, new Integer(1));
      chks_stmt.registerOutParameter(4, java.sql.Types.NUMERIC);
      chks_stmt.registerOutParameter(5, java.sql.Types.VARCHAR);
      chks_stmt.registerOutParameter(6, java.sql.Types.VARCHAR);
      chks_stmt.registerOutParameter(7, java.sql.Types.VARCHAR);
      chks_stmt.registerOutParameter(8, java.sql.Types.NUMERIC);
      chks_stmt.executeQuery();
      
      subs_exists = chks_stmt.getInt(8);

    } catch (SQLException sqlexc)
    {
      try
      { chks_stmt.close(); } catch (Exception e) {}
      chks_stmt = null;
      AQjmsOracleDebug.traceEx(3,
                    "AQjmsSession.checkSubscriberExists-sqlex", sqlexc);
      subs_exists = 0;
    } 
    catch (Exception e)
    {
      AQjmsOracleDebug.traceEx(3,
        "AQjmsSession.checkSubscriberExists-ex", e);
      subs_exists = 0;
    }
    AQjmsOracleDebug.trace(5, "AQjmsSession.checkSubscriberExists",
                           "exit s_exists="+subs_exists);

    if (subs_exists == 1)
      return true;
    else
      return false;
  }

  /**
   * Delegates with a null ADT type.
   */
  public synchronized AQjmsTopicReceiver createTopicReceiver(Topic topic,
                                                             String name,
                                                             String selector)
    throws JMSException
  {
    return createTopicReceiver(topic, name, selector, null);
  }

  /**
   * Creates a consumer of destination type 20 under the given name, refusing after a session
   * listener; no subscriber is added to the database here.
   */
  public synchronized AQjmsTopicReceiver createTopicReceiver(Topic topic, String name,
                                                             String selector, Object adtType)
    throws JMSException
  {
    AQjmsConsumer qrcv;
    AQjmsSelector jmssel = null;

    // If this session is closed, throw ex
    if (isSessionClosed() && Thread.currentThread() != closingThread )
      AQjmsError.throwIllegalStateEx(131, null);

    if (topic == null)
      AQjmsError.throwEx(166);

    if ((topic instanceof AQjmsDestination) == false ||
        ( ((AQjmsDestination)topic).isTopic() == false )  )
      AQjmsError.throwInvalidDestEx(126);

    // If there is a MessageListener set on the Session, then
    // the CreateReceiver must fail
    if (getMessageListener() != null)
      AQjmsError.throwEx(107, "createTopicReceiver after " +
                         "MessageListener is set");

    // Selector types follow the queue-receiver rules and are compiled with destination type 10,
    // while the consumer below is created with type 20.
    if ((selector!= null ) && !(selector.equals("")))
    {
      if (adtType != null)
        jmssel = new AQjmsSelector(selector, 10, 2, is82compatible());
      else
      {
        if (((AQjmsDestination)topic).getAdtType().
            equalsIgnoreCase("SYS.ANYDATA"))
          jmssel = new AQjmsSelector(selector, 10, 3, is82compatible());
        else
          jmssel = new AQjmsSelector(selector, 10, 1, is82compatible());
      }
    }

    qrcv = new AQjmsConsumer(this, topic, 20,
                             3, name, adtType, jmssel, null);
    cons_list.put(qrcv, qrcv);

    return qrcv;
  }

  /**
   * Adds the agent as subscriber of the topic in the database and, unless remote_subs, returns a
   * consumer for it that is also put into cons_list. The agent's name, address and protocol become
   * an AQOracleAgent STRUCT; an SQL failure closes and drops the cached statement and is wrapped.
   */
  synchronized TopicSubscriber addDurableSubscriber(Topic topic,
                                                    AQjmsAgent agent,
                                                    AQjmsSelector jmssel,
                                                    boolean noLocal,
                                                    Object adtType,
                                                    boolean remote_subs,
                                                    String transform_name)
    throws JMSException
  {
    AQOracleAgent aq_agent;
    String subs_name = "", subs_addr = "";
    String selector = null;
    Hashtable map = null;
    TopicSubscriber cons = null;

    Connection dbconn = getDBConnection();

    if (topic == null)
      AQjmsError.throwInvalidDestEx(166);

    if ((topic instanceof AQjmsDestination) == false ||
        ( ((AQjmsDestination)topic).isTopic() == false )  )
      AQjmsError.throwInvalidDestEx(126);

    if (agent == null)
      AQjmsError.throwEx(105);

    try
    {
      subs_name = agent.getName();
      subs_addr = agent.getAddress();
      int subs_prot = agent.getProtocol();
      String t_name = ((AQjmsDestination)topic).getCompleteName();

      try
        {
          map = (Hashtable) dbconn.getTypeMap();
        }catch(Exception e)
        {
          AQjmsError.throwEx(112);
        }

      try {
        map.put("SYS.AQ$_AGENT", Class.forName("oracle.AQ.AQOracleAgent"));
      } catch (Exception e) {
        AQjmsError.throwEx(146, e);
      }

      aq_agent = new AQOracleAgent(subs_name, subs_addr, subs_prot);

      // The rule comes from getRule for selector type 10 and from getAdtRule for type 40; a
      // selector of any other type is passed to the database as null.
      if (jmssel != null)
      {
        if (jmssel.getSelectorType() == 10)
        {
          selector = jmssel.getRule();
          AQjmsOracleDebug.trace(5, "AQjmsSession.addDurableSubscriber",
                                 "Rule: "+selector);
        }else if(jmssel.getSelectorType() == 40)
           selector = jmssel.getAdtRule();
      }

      if (adds_stmt != null)
        adds_stmt.clearParameters();
      else
      {
        // The form is chosen only when the statement is first prepared: 9200 or later takes five
        // parameters, 8200 or later four, older versions three; dbversion 9000, for example,
        // prepares the four-parameter form.
        if (is92compatible())
        {
          AQjmsOracleDebug.trace(5, "AQjmsSession.addDurableSubscriber",
                                 "before add_sub-92");

          adds_stmt = dbconn.prepareCall("begin dbms_aqjms.aq$_add_subscriber"+
                                         "(?, ?, ?, ?, ?); end;");
        }
        else if (is82compatible())
        {
          AQjmsOracleDebug.trace(5, "AQjmsSession.addDurableSubscriber",
                                 "before add_sub-82");

          adds_stmt = dbconn.prepareCall("begin dbms_aqjms.aq$_add_subscriber" +
                                         "(?, ?, ?, ?); end;");
        }
        else
        {
          AQjmsOracleDebug.trace(5, "AQjmsSession.addDurableSubscriber",
                                 "before add_sub-81");

          adds_stmt = dbconn.prepareCall("begin dbms_aqjms.aq$_add_subscriber" +
                                         "(?, ?, ?); end;");
        }
      }

      adds_stmt.setString(1, t_name);
      adds_stmt.setObject(2, aq_agent, java.sql.Types.STRUCT);
      adds_stmt.setString(3, selector);
      // Bindings match the prepared form: the transformation name from 8200 on, and from 9200 on a
      // secure flag of 1 for secure topics and 0 otherwise.
      if (is82compatible())
      {
        adds_stmt.setString(4, transform_name);
        if (is92compatible())
        {
          if (((AQjmsDestination)topic).isSecure())
            adds_stmt.setInt(5, 1);
          else
            adds_stmt.setInt(5, 0);
        }
      }

      adds_stmt.execute();

    }catch (SQLException sqlexc)
    {
      try
        { adds_stmt.close(); } catch (Exception se) {}

      adds_stmt = null;

      AQjmsOracleDebug.traceEx(3, "AQjmsSession.addDurableSubscriber", sqlexc);
      throw new AQjmsException(sqlexc);

    }

    // Remote subscribers have no local consumer, so null is returned.
    if (!remote_subs)
    {
      cons = new AQjmsConsumer(this, topic, 20, 3,
                         subs_name, adtType, jmssel,
                         transform_name, noLocal);
      cons_list.put(cons, cons);
      return cons;
    }
    else
      return null;
  }

  /**
   * Same flow and version forms as addDurableSubscriber, but calls aq$_alter_subscriber through
   * the cached alts_stmt; an SQL failure discards that statement.
   */
  synchronized TopicSubscriber alterDurableSubscriber(Topic topic,
                                                    AQjmsAgent agent,
                                                    AQjmsSelector jmssel,
                                                    boolean noLocal,
                                                    Object adtType,
                                                    boolean remote_subs,
                                                    String transform_name)
    throws JMSException
  {
    AQOracleAgent aq_agent;
    String subs_name = "", subs_addr = "";
    String selector = null;
    Hashtable map = null;
    TopicSubscriber cons = null;

    Connection dbconn = getDBConnection();

    if (topic == null)
      AQjmsError.throwInvalidDestEx(166);

    if ((topic instanceof AQjmsDestination) == false ||
        ( ((AQjmsDestination)topic).isTopic() == false )  )
      AQjmsError.throwInvalidDestEx(126);

    if (agent == null)
      AQjmsError.throwEx(105);

    try
    {
      subs_name = agent.getName();
      subs_addr = agent.getAddress();
      int subs_prot = agent.getProtocol();
      String t_name = ((AQjmsDestination)topic).getCompleteName();

      try
        {
          map = (Hashtable) dbconn.getTypeMap();
        }catch(Exception e)
        {
          AQjmsError.throwEx(112);
        }

      try {
        map.put("SYS.AQ$_AGENT", Class.forName("oracle.AQ.AQOracleAgent"));
      } catch (Exception e) {
        AQjmsError.throwEx(146);
      }

      aq_agent = new AQOracleAgent(subs_name, subs_addr, subs_prot);

      // Same rule selection as in addDurableSubscriber: type 10 uses getRule, type 40 getAdtRule,
      // any other type leaves the rule null.
      if (jmssel != null)
      {
        if (jmssel.getSelectorType() == 10)
        {
          selector = jmssel.getRule();
          AQjmsOracleDebug.trace(5, "AQjmsSession.alterDurableSubscriber",
                                 "Rule: "+selector);
        }else if(jmssel.getSelectorType() == 40)
        {
          selector = jmssel.getAdtRule();
          AQjmsOracleDebug.trace(5, "AQjmsSession.alterDurableSubscriber",
                                 "Alter Rule: "+selector);
        }
      }

      if (alts_stmt != null)
        alts_stmt.clearParameters();
      else
      {
        if (is92compatible()) 
          alts_stmt = dbconn.prepareCall("begin dbms_aqjms.aq$_alter_subscriber"+
                                         "(?, ?, ?, ?, ?); end;");
        else if (is82compatible())
          alts_stmt = dbconn.prepareCall("begin dbms_aqjms.aq$_alter_subscriber"+
                                         "(?, ?, ?, ?); end;");
        else
          alts_stmt = dbconn.prepareCall("begin dbms_aqjms.aq$_alter_subscriber" +
                                         "(?, ?, ?); end;");
      }

      alts_stmt.setString(1, t_name);
      alts_stmt.setObject(2, aq_agent, java.sql.Types.STRUCT);
      alts_stmt.setString(3, selector);
      if (is82compatible())
      {
        alts_stmt.setString(4, transform_name);
        if (is92compatible())
        {
          if (((AQjmsDestination)topic).isSecure())
            alts_stmt.setInt(5, 1);
          else
            alts_stmt.setInt(5, 0);
        }
      }

      alts_stmt.execute();
      AQjmsOracleDebug.trace(5, "AQjmsSession.alterDurableSubscriber",
                             "Alter Subscriber");

    }catch (SQLException sqlexc)
      {
        try 
        { alts_stmt.close(); } catch (Exception se) {}

        alts_stmt = null;

        AQjmsOracleDebug.traceEx(3, "AQjmsSession.alterDurableSubscriber", sqlexc);
        throw new AQjmsException(sqlexc);

      }

    // Remote subscribers get no local consumer and null is returned.
    if (!remote_subs)
    {
      cons = new AQjmsConsumer(this, topic, 20, 3, subs_name, adtType, jmssel,
                                   transform_name, noLocal);
      cons_list.put(cons, cons);
      return cons;
    }
    else
      return null;
  }

  /**
   * A null topic skips the destination check and is passed to AQjmsProducer as null; a non-null
   * destination must be an AQ topic, else error 126.
   */
  public synchronized TopicPublisher createPublisher(Topic topic)
    throws JMSException
  {
    AQjmsProducer tprod;

    // If this session is closed, throw ex
    if (isSessionClosed() && Thread.currentThread() != closingThread )
      AQjmsError.throwIllegalStateEx(131, null);

    if (topic != null)
    {
      if ((topic instanceof AQjmsDestination) == false ||
          ( ((AQjmsDestination)topic).isTopic() == false )  )
        AQjmsError.throwInvalidDestEx(126);
    }

    tprod = new AQjmsProducer(this, (AQjmsDestination) topic, 20);
    prod_list.put(tprod, tprod);

    return tprod;
  }

  /**
   * Delegates to makeTemporaryQueue(true), which builds a multi-consumer queue table and a topic.
   */
  public synchronized TemporaryTopic createTemporaryTopic()
    throws JMSException
  {
    // If this session is closed, throw ex
    if (isSessionClosed() && Thread.currentThread() != closingThread )
      AQjmsError.throwIllegalStateEx(131, null);

    return makeTemporaryQueue(true);
  }

  /**
   * Unsubscribes by name only for subscribers this session created through
   * createDurableSubscriber, looked up in m_subt under the cut name. A null or unknown name raises
   * InvalidDestinationException with message 102, and the entry is removed only after the
   * unsubscribe succeeded.
   */
  public synchronized void unsubscribe(String name)
    throws JMSException
  {
    Topic topic;

    if(isSessionClosed() && Thread.currentThread() != closingThread )
      AQjmsError.throwIllegalStateEx(131, null);

    // Truncate the name to the subscriber name length
    if(name != null)
      name = chopit(name);

    if (name == null || (m_subt.containsKey(name) == false))
    {
      throw new InvalidDestinationException(AQjmsError.getMessage(102));
    }
    topic = (Topic)m_subt.get(name);
    unsubscribe(topic, name);
    m_subt.remove(name);
  }

  /**
   * Removes the named subscriber from the topic in the database. Without J2EE compliance the
   * removal is direct; with it, the client-subscriber map is marked and the database removal made
   * while holding the map's lock, so other sessions see both changes together.
   */
  public synchronized void unsubscribe(Topic topic, String name)
    throws JMSException
  {
    // If this session is closed, throw ex
    if (isSessionClosed() && Thread.currentThread() != closingThread )
      AQjmsError.throwIllegalStateEx(131, null);

    getDBConnection();

    if (name == null)
      AQjmsError.throwEx(116);

    if (topic == null)
      AQjmsError.throwEx(166);

    String chop_name = chopit(name);

    if ((topic instanceof AQjmsDestination) == false ||
        ( ((AQjmsDestination)topic).isTopic() == false )  )
      AQjmsError.throwInvalidDestEx(126);

    if (AQjmsConstants.isJ2eeCompliant() == false)
    {
      try {
        AQjmsAgent someagent = new AQjmsAgent();
        someagent.setName(chop_name);
        removeSubscriber(topic, someagent);
      } catch (SQLException e) { throw new AQjmsException(e); }
      return;
    }

    synchronized (AQjmsClientSubscriberMap.getMapLock())
    {
      // Happens before the database call, so a failed removal leaves the map already marked.
      AQjmsClientSubscriberMap.unsubscribeClientSubscriber(jms_conn.getClientID(), chop_name);

      try
	{
          AQjmsAgent someagent = new AQjmsAgent();
          someagent.setName(chop_name);
          removeSubscriber(topic, someagent);
	} catch (SQLException e) { throw new AQjmsException(e); }
    }
  }

  /**
   * Routes to removeRemoteSubscriber, which requires the agent to carry an address.
   */
  public synchronized void unsubscribe(Topic topic, AQjmsAgent agent)
    throws JMSException
  {
    // If this session is closed, throw ex
    if (isSessionClosed() && Thread.currentThread() != closingThread )
      AQjmsError.throwIllegalStateEx(131, null);

    removeRemoteSubscriber(topic, agent);
  }

  /**
   * Removes the agent's subscription in the database. From 9200 the call is positional with a
   * secure flag of 1 or 0; older versions use the named parameters queue and subscriber.
   */
  synchronized void removeSubscriber(Topic topic,
                                     AQjmsAgent agent) throws JMSException
  {
    String subs_name = "", subs_addr = "";
    String t_name ;
    Hashtable map = null;
    AQOracleAgent aq_agent;
    int subs_prot = 0;

    Connection dbconn = getDBConnection();

    if (topic == null)
      AQjmsError.throwInvalidDestEx(166);

    if ((topic instanceof AQjmsDestination) == false ||
        ( ((AQjmsDestination)topic).isTopic() == false )  )
      AQjmsError.throwInvalidDestEx(126);

    if (agent == null)
      AQjmsError.throwEx(105);

    try
    {
      t_name = ( (AQjmsDestination)topic).getCompleteName();
      subs_name = agent.getName();
      subs_addr = agent.getAddress();
      subs_prot = agent.getProtocol();

      try
        {
          map = (Hashtable) dbconn.getTypeMap();
        } catch (Exception e)
      {
        AQjmsError.throwEx(112);
      }

      try
      {
        map.put("SYS.AQ$_AGENT", Class.forName("oracle.AQ.AQOracleAgent"));
      } catch (Exception e)
      {
        AQjmsError.throwEx(146);
      }
      aq_agent = new AQOracleAgent(subs_name, subs_addr, subs_prot);

      if (rems_stmt != null)
        rems_stmt.clearParameters();
      else
      {
        if (is92compatible())
        {
          AQjmsOracleDebug.trace(5, "AQjmsSession.removeSubscriber",
                                 "before remove_sub-92");
          rems_stmt = dbconn.prepareCall(
            "begin dbms_aqjms.aq$_remove_subscriber" +
            "(?, ?, ?); end;");
        }
        else
        {
          AQjmsOracleDebug.trace(5, "AQjmsSession.removeSubscriber",
                                 "before remove_sub-81");
          rems_stmt = dbconn.prepareCall(
            "begin dbms_aqjms.aq$_remove_subscriber" + "(queue => ?, " +
            "subscriber => ?); end;");
        }
      }

      rems_stmt.setString(1, t_name);
      rems_stmt.setObject(2, aq_agent, java.sql.Types.STRUCT);
      if (is92compatible())
      {
        if (((AQjmsDestination)topic).isSecure())
          rems_stmt.setInt(3, 1);
        else
          rems_stmt.setInt(3, 0);
      }

      rems_stmt.execute();

      return ;

    } catch (SQLException sqlexc)
    {
      try
        {
          rems_stmt.close();
          rems_stmt = null;
        } catch (Exception se) {}
      AQjmsOracleDebug.traceEx(3, "AQjmsSession.removeSubscriber", sqlexc);
      throw new AQjmsException(sqlexc);
    }
  }

  public void run()
  {
    return;
  }

  /**
   * Not synchronized; returns db_conn after the closed guard.
   */
  public Connection getDBConnection()
    throws JMSException
  {
    // If this session is closed, throw ex
    if (isSessionClosed() && Thread.currentThread() != closingThread )
      AQjmsError.throwIllegalStateEx(131, null);

    return (db_conn);
  }

  /**
   * No closed guard, so the close path can still obtain the connection.
   */
  public synchronized Connection getOurDBConnection()
  {
    return (db_conn);
  }

  /**
   * Returns the connection's type map cast to Dictionary; an SQLException is traced and wrapped.
   */
  public Dictionary getTypeMap()
    throws JMSException
  {
    Dictionary typemap = null;

    try
      {
        typemap = (Dictionary) getDBConnection().getTypeMap();
        if (typemap != null)
        AQjmsOracleDebug.trace(5, "AQjmsSession.getTypeMap", "typemap found");
        else
          AQjmsOracleDebug.trace(5, "AQjmsSession.getTypeMap", "typemap NULL");
        return typemap;
      } catch (SQLException e)
      {
        AQjmsOracleDebug.traceEx(3, "AQjmsSession.getTypeMap", e);
        throw new AQjmsException(e);
      }

  }

  /**
   * Performs only the closed guard.
   */
  private void checkSessionStarted()
    throws JMSException
  {
    // If this session is closed, throw ex
    if (isSessionClosed() && Thread.currentThread() != closingThread )
      AQjmsError.throwIllegalStateEx(131, null);

    return;
  }

  /**
   * Returns the owning JMS connection after the closed guard.
   */
  public AQjmsConnection getJmsConnection() throws JMSException
  {
    // If this session is closed, throw ex
    if (isSessionClosed() && Thread.currentThread() != closingThread )
      AQjmsError.throwIllegalStateEx(131, null);


    return jms_conn;
  }

  /**
   * Thin wrapper over the AQ Java API on this session's connection; an AQException is traced and
   * wrapped as AQjmsException.
   */
  public synchronized AQQueueTable createQueueTable(String owner,
                                                    String table,
                                                    AQQueueTableProperty prop)
    throws JMSException
  {
    Connection dbconn = getDBConnection();
    try {
      AQOracleSession sess = new AQOracleSession(dbconn);
      return sess.createQueueTable(owner, table, prop);
    } catch (AQException ex) {
      AQjmsOracleDebug.traceEx(3, "AQjmsSession.createQueueTable", ex);
      throw new AQjmsException(ex);
    }
  }

  public synchronized AQQueueTable getQueueTable(String owner,
                                                 String name)
    throws JMSException
  {
    Connection dbconn = getDBConnection();

    try {
      AQOracleSession sess = new AQOracleSession(dbconn);
      return sess.getQueueTable(owner, name);
    } catch (AQException ex) {
      AQjmsOracleDebug.traceEx(3, "AQjmsSession.getQueueTable", ex);
      throw new AQjmsException(ex);
    }
  }

  /**
   * Creates a queue in a single-consumer table (a multi-consumer table gives error 144), then
   * builds a destination of type 10 from the created queue's owner, name, payload types,
   * properties and table, with the table's secure flag.
   */
  public synchronized Queue createQueue(AQQueueTable qtable,
                                        String queue,
                                        AQjmsDestinationProperty queueprop)
    throws JMSException
  {
    Connection dbconn = getDBConnection();
    AQOracleSession sess = null;
    AQOracleQueue  qobj = null;
    AQjmsDestinationProperty destprop;

    if (queueprop == null)
      AQjmsError.throwEx(121);

    if (qtable == null)
      AQjmsError.throwEx(187);

    try
    {
 
      if (((AQOracleQueueTable) qtable).isMulticonsumerEnabled())
        AQjmsError.throwEx(144);

      sess = new AQOracleSession(dbconn);
      qobj = (AQOracleQueue)sess.createQueue(qtable, queue, queueprop);
      // The property object from getProperty(true) is converted into the destination property kept
      // by the destination.
      destprop = new AQjmsDestinationProperty(qobj.getProperty(true));

      Queue dest = new AQjmsDestination(qobj.getOwner(), qobj.getName(),
                                       10,
                                       qobj.getPayloadType(),
                                       qobj.getObjectPayloadType(),
                                       destprop,
                                       qobj.getQueueTableName(),
                                       qtable.isSecure());

      // The AQ queue and session are closed once their data has been copied into the destination.
      qobj.close();
      sess.close();

      return dest;
    }catch(AQException ex)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsSession.createQueue", ex);
      throw new AQjmsException(ex);
    }
  }

  /**
   * Creates a topic: a destination property of queue type 1 is refused with error 151, and the
   * table must be multi-consumer, else error 142; the destination is built with type 20.
   */
  public synchronized Topic createTopic(AQQueueTable qtable,
                                        String queue,
                                        AQjmsDestinationProperty queueprop)
    throws JMSException
  {
    Connection dbconn = getDBConnection();
    AQOracleSession sess = null;
    AQOracleQueue  qobj = null;
    AQjmsDestinationProperty destprop;

    if (qtable == null)
      AQjmsError.throwEx(187);

    if (queueprop == null)
      AQjmsError.throwEx(121);

    try
    {
      if (queueprop.getQueueType() == 1)
        AQjmsError.throwEx(151);

      if (!((AQOracleQueueTable) qtable).isMulticonsumerEnabled())
        AQjmsError.throwEx(142);
      sess = new AQOracleSession(dbconn);

      qobj = (AQOracleQueue)sess.createQueue(qtable, queue, queueprop);
      AQjmsOracleDebug.trace(5, "AQjmsSession.createTopic",
                             "Queue table: "+qobj.getQueueTableName());
      destprop = new AQjmsDestinationProperty(qobj.getProperty(true));

      Queue dest = new AQjmsDestination(qobj.getOwner(), qobj.getName(),
                                       20,
                                       qobj.getPayloadType(),
                                       qobj.getObjectPayloadType(),
                                       destprop,
                                       qobj.getQueueTableName(),
                                       qtable.isSecure());
      qobj.close();
      sess.close();

      return (Topic)dest;
    }catch(AQException ex)
    {
      AQjmsOracleDebug.traceEx(5, "AQjmsSession.createTopic", ex);
      throw new AQjmsException(ex);
    }
  }

  /**
   * A queue in a multi-consumer table is accepted as a queue only when its queue type is 1; error
   * 130 otherwise. getQueueTable opens its own AQ session, which is closed before that check.
   */
  public synchronized Queue getQueue(String owner, String name)
    throws JMSException
  {
    Connection dbconn = getDBConnection();
    AQOracleSession sess = null;
    AQOracleQueue  qobj = null;
    AQjmsDestinationProperty destprop;
    Queue dest = null;
    AQOracleQueueTable qtab = null;

    try
    {
      sess = new AQOracleSession(dbconn);
      qobj = (AQOracleQueue)sess.getQueue(owner, name);
      destprop = new AQjmsDestinationProperty(qobj.getProperty(true));

      dest = new AQjmsDestination(qobj.getOwner(), qobj.getName(),
                                       10,
                                       qobj.getPayloadType(),
                                       qobj.getObjectPayloadType(),
                                       destprop,
                                       qobj.getQueueTableName(),
                                       qobj.isSecure());

      qtab = (AQOracleQueueTable) getQueueTable(qobj.getOwner(),
                                                qobj.getQueueTableName());
      qobj.close();
      sess.close();
      qtab.getAQSession().close();

      if (qtab.isMulticonsumerEnabled() &&
          destprop.getQueueType() != 1)
      {
        AQjmsError.throwEx(130);
      }

      return dest;
    }catch(AQException ex)
    {
      AQjmsOracleDebug.traceEx(5, "AQjmsSession.getQueue", ex);
      throw new AQjmsException(ex);
    }
  }

  /**
   * Maps an AQ queue to a JMS destination, returning null for any payload type other than the six
   * JMS message types. A multi-consumer queue whose queue type is not 1 becomes a topic (20);
   * everything else becomes a queue (10).
   */
  public Destination getJmsDestination(AQOracleQueue qobj)
    throws JMSException
  {
    AQjmsDestinationProperty destprop = null;
    AQjmsDestination dest = null;
    String name = null;

    getDBConnection();

    try
    {
      /* Only queues with a JMS message payload type are mapped */

      name = qobj.getObjectPayloadType();

      if(!(name.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE") ||
              name.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE") ||
              name.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE") ||
              name.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE") ||
              name.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE") ||
              name.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE")))
      {
         return null;
      }
      AQjmsOracleDebug.trace(5, "AQjmsSession.getJmsDestination",
                             "before newAQjmsDestProp");

      destprop = new AQjmsDestinationProperty(qobj.getProperty(true));
      if (qobj.isMultiConsumer() && destprop.getQueueType() != 1)
      {
        dest = new AQjmsDestination(qobj.getOwner(), qobj.getName(),
                                       20,
                                       qobj.getPayloadType(),
                                       qobj.getObjectPayloadType(),
                                       destprop,
                                       qobj.getQueueTableName(),
                                       qobj.isSecure());
      }
      else
      {
        dest = new AQjmsDestination(qobj.getOwner(), qobj.getName(),
                                       10,
                                       qobj.getPayloadType(),
                                       qobj.getObjectPayloadType(),
                                       destprop,
                                       qobj.getQueueTableName(),
                                       qobj.isSecure());
      }
    }catch(AQException ex)
    {
      AQjmsOracleDebug.traceEx(5, "AQjmsSession.geJmsDestination", ex);
      throw new AQjmsException(ex);
    }

    return dest;
  }

  /**
   * Looks up an AQ queue and wraps it as a topic of type 20; after closing the AQ objects, a table
   * that is not multi-consumer raises error 142.
   */
  public synchronized Topic getTopic(String owner, String name)
    throws JMSException
  {
    Connection dbconn = getDBConnection();
    AQOracleSession sess = null;
    AQOracleQueue  qobj = null;
    AQjmsDestinationProperty destprop;
    Queue dest = null;
    AQOracleQueueTable qtab = null;

    try
    {
      sess = new AQOracleSession(dbconn);
      qobj = (AQOracleQueue)sess.getQueue(owner, name);
      destprop = new AQjmsDestinationProperty(qobj.getProperty(true));

      dest = new AQjmsDestination(qobj.getOwner(), qobj.getName(),
                                       20,
                                       qobj.getPayloadType(),
                                       qobj.getObjectPayloadType(),
                                       destprop,
                                       qobj.getQueueTableName(),
                                       qobj.isSecure());

      qtab = (AQOracleQueueTable) getQueueTable(qobj.getOwner(),
                                                qobj.getQueueTableName());
      qobj.close();
      sess.close();
      qtab.getAQSession().close();
      if (!qtab.isMulticonsumerEnabled())
        AQjmsError.throwEx(142);

      return (Topic) dest;
    }catch(AQException ex)
    {
      AQjmsOracleDebug.traceEx(5, "AQjmsSession.getTopic", ex);
      throw new AQjmsException(ex);
    }
  }

   /**
    * Closed when close_in_progress is set, when jms_conn is null, or when db_conn reports closed
    * or its isClosed call throws; the last case also nulls jms_conn so the answer stays closed. A
    * null db_conn with a live jms_conn counts as open.
    */
   boolean isSessionClosed()
     throws JMSException
   {
     boolean isClosed = false;

     /* A session being closed counts as closed */
     if (close_in_progress)
       return true;

     synchronized(m_consync)
     {
       if(jms_conn == null)
         isClosed = true;
       else
       {
         if (db_conn != null)
         {
           try {
             isClosed = db_conn.isClosed();
           }catch(Exception e)
             { isClosed = true; }
         }
         else
           isClosed = false;

         // Dropping jms_conn here also makes a later closeSessionResources return at its first
         // check.
         if (isClosed)
           jms_conn = null;
       }
     }
     
     return isClosed;
   }

  int getCloseCheckInterval() { return cl_check_interval; }

  /**
   * For example 5 is stored, while 0 or -3 raise error 123 with the minimum 1 as its text.
   */
  public synchronized void setCloseCheckInterval(int interval)
    throws JMSException
  {
    if ((interval >= 1 ))
      cl_check_interval = interval;
    else
    {
      int min_interval = 1;

      AQjmsError.throwEx(123, Integer.toString(min_interval));
    }
  }

  // AQ admin apis
  public void grantSystemPrivilege(String priv,
                                          String grantee,
                                          boolean adminOption)
    throws JMSException
  {
    AQOracleSession sess = null;
    Connection dbconn = getDBConnection();
    try
    {
      // A new AQ session wraps this connection for the admin call and is closed once the call
      // returns.
      sess = new AQOracleSession(dbconn);
      AQOracleAdmin.grantSystemPrivilege(sess, priv, grantee, adminOption);
      sess.close();
    } catch (AQException ex)
    {   
      AQjmsOracleDebug.traceEx(3,
          "AQjmsSession.grantSystemPrivilege", ex);
      throw new AQjmsException(ex);
    }

  }

  public void revokeSystemPrivilege(String priv, String revokee) 
    throws JMSException
  {
    AQOracleSession sess = null;
    Connection dbconn = getDBConnection();
    try
    {
      // Same pattern as grantSystemPrivilege, calling revokeSystemPrivilege instead.
      sess = new AQOracleSession(dbconn);
      AQOracleAdmin.revokeSystemPrivilege(sess, priv, revokee);
      sess.close();
    } catch (AQException ex)
    {   
      AQjmsOracleDebug.traceEx(3,
          "AQjmsSession.revokeSystemPrivilege", ex);
      throw new AQjmsException(ex);
    }
  }

  /**
   * Delegates with HTTP and SMTP disabled and no certificate location.
   */
  public void createAQAgent(String agent_name) throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsSession.createAQAgent-1", "entry");
    createAQAgent(agent_name, false, false, null);
    AQjmsOracleDebug.trace(4, "AQjmsSession.createAQAgent-1", "exit");
  }

  /**
   * The two flags are written into the PL/SQL text as the literals true or false, while agent name
   * and certificate location are bound; enable_http true with enable_smtp false gives enable_http
   * => true, enable_smtp => false. The statement is not cached: prepared, run and closed per call.
   */
  public void createAQAgent(String agent_name, boolean enable_http, boolean enable_smtp,
                       String cert_location) throws JMSException
  {
    CallableStatement stmt = null;
    Connection dbconn = null;
    String enable_http_str = "false";
    String enable_smtp_str = "false";
    AQjmsOracleDebug.trace(4, "AQjmsSession.createAQAgent-2", "entry");
    if (agent_name == null)
      AQjmsError.throwEx(229, "agent_name");

    if (enable_http)
      enable_http_str = "true";
    if (enable_smtp)
      enable_smtp_str = "true";

    try
    {
      dbconn = getDBConnection();
      stmt = dbconn.prepareCall("begin dbms_aqadm.create_aq_agent" +
                                "(agent_name=> ?, certificate_location => ?, " +
                                "enable_http => " + enable_http_str +
                                ", enable_smtp => " + enable_smtp_str +
                                "); end;");
      stmt.setString(1, agent_name);
      stmt.setString(2, cert_location);
      stmt.execute();
      try
      { stmt.close(); } catch (Exception se) {}
    } catch (SQLException sqlexc)
    {
      try
      { stmt.close(); } catch (Exception se) {}
      throw new AQjmsException(sqlexc);
    }
    AQjmsOracleDebug.trace(4, "AQjmsSession.createAQAgent-2", "exit");
  }

  /**
   * Same construction as createAQAgent but calls alter_aq_agent; a null agent name raises error
   * 229.
   */
  public void alterAQAgent(String agent_name, boolean enable_http, boolean enable_smtp,
                 String cert_location) throws JMSException
  {
    CallableStatement stmt = null;
    Connection dbconn = null;
    String enable_http_str = "false";
    String enable_smtp_str = "false";
    AQjmsOracleDebug.trace(4, "AQjmsSession.alterAQAgent", "entry");
    if (agent_name == null)
      AQjmsError.throwEx(229, "agent_name");

    if (enable_http)
      enable_http_str = "true";
    if (enable_smtp)
      enable_smtp_str = "true";

    try
    {
      dbconn = getDBConnection();
      stmt = dbconn.prepareCall("begin dbms_aqadm.alter_aq_agent" +
                                "(agent_name=> ?, certificate_location => ?, " +
                                "enable_http => " + enable_http_str +
                                ", enable_smtp => " + enable_smtp_str +
                                "); end;");
      stmt.setString(1, agent_name);
      stmt.setString(2, cert_location);
      stmt.execute();
      try
      { stmt.close(); } catch (Exception se) {}
    } catch (SQLException sqlexc)
    {
      try
      { stmt.close(); } catch (Exception se) {}
      throw new AQjmsException(sqlexc);
    }
    AQjmsOracleDebug.trace(4, "AQjmsSession.alterAQAgent", "exit");
  }

  /**
   * Prepared, run and closed per call; a null agent name raises error 229, SQL failures are
   * wrapped after closing the statement.
   */
  public void dropAQAgent(String agent_name) throws JMSException
  {
    CallableStatement stmt = null;
    Connection dbconn = null;
    AQjmsOracleDebug.trace(4, "AQjmsSession.dropAQAgent", "entry");
    if (agent_name == null)
      AQjmsError.throwEx(229, "agent_name");
    try
    {
      dbconn = getDBConnection();
      stmt = dbconn.prepareCall("begin dbms_aqadm.drop_aq_agent(agent_name=> ? ); end;");
      stmt.setString(1, agent_name);
      stmt.execute();
      try
      { stmt.close(); } catch (Exception se) {}
    } catch (SQLException sqlexc)
    {
      try
      { stmt.close(); } catch (Exception se) {}
      throw new AQjmsException(sqlexc);
    }
    AQjmsOracleDebug.trace(4, "AQjmsSession.dropAQAgent", "exit");
  }

  /**
   * Both names are required (error 229 naming the missing one); the statement is prepared, run and
   * closed per call.
   */
  public void enableDBAccess(String agent_name, String db_username) throws JMSException
  {
    CallableStatement stmt = null;
    Connection dbconn = null;
    AQjmsOracleDebug.trace(4, "AQjmsSession.enableDBAccess", "entry");
    if (agent_name == null)
      AQjmsError.throwEx(229, "agent_name");
    if (db_username == null)
      AQjmsError.throwEx(229, "db_username");

    try
    {
      dbconn = getDBConnection();
      stmt = dbconn.prepareCall("begin dbms_aqadm.enable_db_access" +
                                "(agent_name=> ?, db_username => ? ); end;");
      stmt.setString(1, agent_name);
      stmt.setString(2, db_username);
      stmt.execute();
      try
      { stmt.close(); } catch (Exception se) {}
    } catch (SQLException sqlexc)
    {
      try
      { stmt.close(); } catch (Exception se) {}
      throw new AQjmsException(sqlexc);
    }
    AQjmsOracleDebug.trace(4, "AQjmsSession.enableDBAccess", "exit");
  }

  /**
   * Mirror of enableDBAccess that calls disable_db_access.
   */
  public void disableDBAccess(String agent_name, String db_username) throws JMSException
  {
    CallableStatement stmt = null;
    Connection dbconn = null;
    AQjmsOracleDebug.trace(4, "AQjmsSession.disableDBAccess", "entry");
    if (agent_name == null)
      AQjmsError.throwEx(229, "agent_name");
    if (db_username == null)
      AQjmsError.throwEx(229, "db_username");

    try
    {
      dbconn = getDBConnection();
      stmt = dbconn.prepareCall("begin dbms_aqadm.disable_db_access" +
                                "(agent_name=> ?, db_username => ? ); end;");
      stmt.setString(1, agent_name);
      stmt.setString(2, db_username);
      stmt.execute();
      try
      { stmt.close(); } catch (Exception se) {}
    } catch (SQLException sqlexc)
    {
      try
      { stmt.close(); } catch (Exception se) {}
      throw new AQjmsException(sqlexc);
    }
    AQjmsOracleDebug.trace(4, "AQjmsSession.disableDBAccess", "exit");
  }

  /**
   * Returns the flag stored by setDeqStmtCachingFlag.
   */
  public boolean isDeqStmtCachingEnabled()
  {
    return cache_deq_stmt;
  }

  public void setDeqStmtCachingFlag(boolean cache)
  {
    cache_deq_stmt = cache;
  }

  /**
   * Binds the agent through the cached bind_stmt after registering the SYS.AQ$_AGENT type mapping;
   * a null agent raises error 105, and an SQL failure closes and drops the cached statement before
   * wrapping.
   */
  public void bindAgent(AQjmsAgent agent, String cert_location)
    throws JMSException
  {
    AQOracleAgent a_agent;
    String a_name= "", a_address = "";
    Hashtable map = null;

    Connection dbconn = getDBConnection();

    if (agent == null)
      AQjmsError.throwEx(105);

    try
    {
      a_name = agent.getName();
      a_address = agent.getAddress();
      int a_protocol = agent.getProtocol();

      try
        {
          map = (Hashtable) dbconn.getTypeMap();
        }catch(Exception e)
        {
          AQjmsError.throwEx(112);
        }

      try {
        map.put("SYS.AQ$_AGENT", Class.forName("oracle.AQ.AQOracleAgent"));
      } catch (Exception e) {
        AQjmsError.throwEx(146, e);
      }

      a_agent = new AQOracleAgent(a_name, a_address, a_protocol);

      if (bind_stmt != null)
        bind_stmt.clearParameters();
      else
        bind_stmt = dbconn.prepareCall("begin dbms_aq.bind_agent" +
                                       "(agent=>?, certificate_location=>?); end;");

      bind_stmt.setObject(1, a_agent, java.sql.Types.STRUCT);
      bind_stmt.setString(2, cert_location);
      bind_stmt.execute();
    }catch (SQLException e)
    {
      try
      { bind_stmt.close(); } catch (Exception se) {}

      bind_stmt = null;
      throw new AQjmsException(e);
    }

  }

  /**
   * Mirror of bindAgent using the cached ubnd_stmt and unbind_agent, with no certificate
   * parameter.
   */
  public void unbindAgent(AQjmsAgent agent) throws JMSException
  {
    AQOracleAgent a_agent;
    String a_name= "", a_address = "";
    Hashtable map = null;

    Connection dbconn = getDBConnection();

    if (agent == null)
      AQjmsError.throwEx(105);
    try
    {
      a_name = agent.getName();
      a_address = agent.getAddress();
      int a_protocol = agent.getProtocol();

      try
        {
          map = (Hashtable) dbconn.getTypeMap();
        }catch(Exception e)
        {
          AQjmsError.throwEx(112);
        }

      try {
        map.put("SYS.AQ$_AGENT", Class.forName("oracle.AQ.AQOracleAgent"));
      } catch (Exception e) {
        AQjmsError.throwEx(146, e);
      }

      a_agent = new AQOracleAgent(a_name, a_address, a_protocol);

      if (ubnd_stmt != null)
        ubnd_stmt.clearParameters();
      else
        ubnd_stmt = dbconn.prepareCall("begin dbms_aq.unbind_agent" +
                                       "(agent=>?); end;");

      ubnd_stmt.setObject(1, a_agent, java.sql.Types.STRUCT);
      ubnd_stmt.execute();
    }catch (SQLException e)
    {
      try
      { ubnd_stmt.close(); } catch (Exception se) {}

      ubnd_stmt = null;
      throw new AQjmsException(e);
    }
  }

  /**
   * Removes the browser from the registry so closeSessionResources no longer closes it.
   */
  void closeQueueBrowser(AQjmsQueueBrowser browser)
  {
    try {
        qbrowser_list.remove(browser);
    } catch(Exception e) {}
  }

  /**
   * Removes the browser from the registry so closeSessionResources no longer closes it.
   */
  void closeTopicBrowser(AQjmsTopicBrowser browser)
  {
    try {
        tbrowser_list.remove(browser);
    } catch(Exception e) {}
  }
  // Prepared statement caching
  OracleCallableStatement getTextStmt()
    throws SQLException
  {
    // Prepared once on db_conn and reused; later calls only clear parameters, so each caller must
    // bind all of them again. From 8200 the call adds gen_payload, signature and transformation
    // parameters, and raw_user_data is fixed to null in both forms.
    if (st_text == null)
    {
      if (is82compatible())
        st_text= (OracleCallableStatement) db_conn.prepareCall(
         "begin dbms_aqin.aq$_jms_enqueue_text_message( " +
         "queue_name => ?, " + "sender_name => ?, " +
         "sender_addr => ?, " + "sender_protocol => ?, " +
         "original_msgid => ?, " + "correlation => ?, " +
         "visibility => ?, " + "priority => ?, " + "delay => ?, " +
         "expiration=> ?, " + "relative_msgid => ?, " +
         "sequence_deviation => ?, " + "exception_queue => ?, " +
         "payload_type => ?, " + "raw_user_data => null, " +
         "text_message => ?, " + "recipients => ?, " + "msgid => ?, " +
         "gen_payload => ?, " + "signature => ?, " +
         "transformation=> ? " + "); end; ");
      else
        st_text= (OracleCallableStatement) db_conn.prepareCall(
         "begin dbms_aqin.aq$_jms_enqueue_text_message( " +
         "queue_name => ?, " + "sender_name => ?, " +
         "sender_addr => ?, " + "sender_protocol => ?, " +
         "original_msgid => ?, " + "correlation => ?, " +
         "visibility => ?, " + "priority => ?, " + "delay => ?, " +
         "expiration=> ?, " + "relative_msgid => ?, " +
         "sequence_deviation => ?, " + "exception_queue => ?, " +
         "payload_type => ?, " + "raw_user_data => null, " +
         "text_message => ?, " + "recipients => ?, " + "msgid => ? " +
         "); end; ");
    }
    else
      st_text.clearParameters();

    return st_text;
  }

  /**
   * Same caching and version split as getTextStmt, for map messages.
   */
  OracleCallableStatement getMapStmt()
    throws SQLException
  {
    if (st_map == null)
    {
      if (is82compatible())
        st_map= (OracleCallableStatement) db_conn.prepareCall(
         "begin dbms_aqin.aq$_jms_enqueue_map_message( " +
         "queue_name => ?, " + "sender_name => ?, " +
         "sender_addr =>?, " + "sender_protocol => ?, " +
         "original_msgid => ?, " + "correlation => ?, " +
         "visibility => ?, " + "priority => ?, " + "delay => ?, " +
         "expiration=> ?, " + "relative_msgid => ?, " +
         "sequence_deviation => ?, " + "exception_queue => ?, " +
         "payload_type => ?, " + "raw_user_data => null, " +
         "map_message => ?, " + "recipients => ?, " + "msgid => ?, " +
         "gen_payload => ?, " + "signature => ?, " +
         "transformation => "+ "?); end; ");
      else
        st_map= (OracleCallableStatement) db_conn.prepareCall(
         "begin dbms_aqin.aq$_jms_enqueue_map_message( " +
         "queue_name => ?, " + "sender_name => ?, " +
         "sender_addr =>?, " + "sender_protocol => ?, " +
         "original_msgid => ?, " + "correlation => ?, " +
         "visibility => ?, " + "priority => ?, " + "delay => ?, " +
         "expiration=> ?, " + "relative_msgid => ?, " +
         "sequence_deviation => ?, " + "exception_queue => ?, " +
         "payload_type => ?, " + "raw_user_data => null, " +
         "map_message => ?, " + "recipients => ?, " + "msgid => ? " +
         "); end; ");
    }
    else
      st_map.clearParameters();

    return st_map;
  }

  /**
   * Same caching and version split as getTextStmt, for stream messages.
   */
  OracleCallableStatement getStreamStmt()
    throws SQLException
  {
    if (st_stream == null)
    {
      if (is82compatible())
        st_stream= (OracleCallableStatement) db_conn.prepareCall(
         "begin dbms_aqin.aq$_jms_enqueue_stream_message( " +
         "queue_name => ?, " + "sender_name => ?, " +
         "sender_addr=> ?, " + "sender_protocol => ?, " +
         "original_msgid => ?, " + "correlation => ?, " +
         "visibility => ?, " + "priority => ?, " + "delay => ?, " +
         "expiration=> ?, " + "relative_msgid => ?, " + 
         "sequence_deviation => ?, " + "exception_queue => ?, " +
         "payload_type => ?, " + "raw_user_data => null, " +
         "stream_message => ?, " + "recipients => ?, " + "msgid => ?, " +
         "gen_payload => ?, " + "signature => ?, " +
         "transformation => "+ "?); end; ");
      else
        st_stream= (OracleCallableStatement) db_conn.prepareCall(
         "begin dbms_aqin.aq$_jms_enqueue_stream_message( " +
         "queue_name => ?, " + "sender_name => ?, " +
         "sender_addr=> ?, " + "sender_protocol => ?, " +
         "original_msgid => ?, " + "correlation => ?, " +
         "visibility => ?, " + "priority => ?, " + "delay => ?, " +
         "expiration=> ?, " + "relative_msgid => ?, " + 
         "sequence_deviation => ?, " + "exception_queue => ?, " +
         "payload_type => ?, " + "raw_user_data => null, " +
         "stream_message => ?, " + "recipients => ?, " + "msgid => ? " +
         "); end; ");
    }
    else
      st_stream.clearParameters();

    return st_stream;
  }

  /**
   * Same caching and version split as getTextStmt, for bytes messages.
   */
  OracleCallableStatement getBytesStmt()
    throws SQLException
  {
    if (st_bytes == null)
    {
      if (is82compatible())
        st_bytes= (OracleCallableStatement) db_conn.prepareCall(
         "begin dbms_aqin.aq$_jms_enqueue_bytes_message( " +
         "queue_name => ?, " + "sender_name => ?, " +
         "sender_addr => ?, " + "sender_protocol => ?, " +
         "original_msgid => ?, " + "correlation => ?, " +
         "visibility => ?, " + "priority => ?, " + "delay => ?, " +
         "expiration=> ?, " + "relative_msgid => ?, " +
         "sequence_deviation => ?, " + "exception_queue => ?, " +
         "payload_type => ?, " + "raw_user_data => null, " +
         "bytes_message => ?, " + "recipients => ?, " + "msgid => ?, " +
         "gen_payload => ?, " + "signature => ?, " +
         "transformation => ? " + "); end; ");
      else
        st_bytes= (OracleCallableStatement) db_conn.prepareCall(
         "begin dbms_aqin.aq$_jms_enqueue_bytes_message( " +
         "queue_name => ?, " + "sender_name => ?, " +
         "sender_addr => ?, " + "sender_protocol => ?, " +
         "original_msgid => ?, " + "correlation => ?, " +
         "visibility => ?, " + "priority => ?, " + "delay => ?, " +
         "expiration=> ?, " + "relative_msgid => ?, " +
         "sequence_deviation => ?, " + "exception_queue => ?, " +
         "payload_type => ?, " + "raw_user_data => null, " +
         "bytes_message => ?, " + "recipients => ?, " + "msgid => ? " +
         "); end; ");
    }
    else
      st_bytes.clearParameters();

    return st_bytes;
  }

  /**
   * Same caching and version split as getTextStmt, for object messages.
   */
  OracleCallableStatement getObjectStmt()
    throws SQLException
  {
    if (st_object == null)
    {
      if (is82compatible())
      st_object= (OracleCallableStatement) db_conn.prepareCall(
       "begin dbms_aqin.aq$_jms_enqueue_object_message( " +
       "queue_name => ?, " + "sender_name => ?, " +
       "sender_addr=> ?, " + "sender_protocol => ?, " +
       "original_msgid => ?, " + "correlation => ?, " +
       "visibility => ?, " + "priority => ?, " + "delay => ?, " +
       "expiration=> ?, " + "relative_msgid => ?, " +
       "sequence_deviation => ?, " + "exception_queue => ?, " +
       "payload_type => ?, " + "raw_user_data => null, " +
       "object_message => ?, " + "recipients => ?, " + "msgid => ?, " +
       "gen_payload => ?, " + "signature => ?, " +
       "transformation => ? " + "); end; ");
      else
      st_object= (OracleCallableStatement) db_conn.prepareCall(
       "begin dbms_aqin.aq$_jms_enqueue_object_message( " +
       "queue_name => ?, " + "sender_name => ?, " +
       "sender_addr=> ?, " + "sender_protocol => ?, " +
       "original_msgid => ?, " + "correlation => ?, " +
       "visibility => ?, " + "priority => ?, " + "delay => ?, " +
       "expiration=> ?, " + "relative_msgid => ?, " +
       "sequence_deviation => ?, " + "exception_queue => ?, " +
       "payload_type => ?, " + "raw_user_data => null, " +
       "object_message => ?, " + "recipients => ?, " + "msgid => ? " +
       "); end; ");
    }
    else
      st_object.clearParameters();

    return st_object;
  }


  /**
   * Enqueue for object payloads with recipients; from 8200 signature and transformation parameters
   * follow the recipients.
   */
  OracleCallableStatement getAdtStmt()
    throws SQLException
  {
    if (st_adt == null)
    {
      if (is82compatible())
        st_adt = (OracleCallableStatement) db_conn.prepareCall(
         "begin dbms_aqin.aq$_enqueue_obj( " +
         "queue_name => ?, " + "sender_name => ?, " +
         "sender_addr => ?, " + "sender_protocol => ?, " +
         "original_msgid => ?, " + "correlation => ?, " +
         "visibility => ?, " + "priority=> ?, " + "delay => ?, " +
         "expiration=> ?, " + "relative_msgid => ?, " +
         "sequence_deviation => ?," + "exception_queue => ?, " +
         "payload_type => ?, " + "raw_user_data => null, " +
         "object_user_data => ?, " + "msgid => ?, " +
         "recipients => ?, "+ "signature => ?, " +
         "transformation => ? " + "); end; ");
      else
        st_adt = (OracleCallableStatement) db_conn.prepareCall(
         "begin dbms_aqin.aq$_enqueue_obj( " +
         "queue_name => ?, " + "sender_name => ?, " +
         "sender_addr => ?, " + "sender_protocol => ?, " +
         "original_msgid => ?, " + "correlation => ?, " +
         "visibility => ?, " + "priority=> ?, " + "delay => ?, " +
         "expiration=> ?, " + "relative_msgid => ?, " +
         "sequence_deviation => ?," + "exception_queue => ?, " +
         "payload_type => ?, " + "raw_user_data => null, " +
         "object_user_data => ?, " + "msgid => ?, " +
         "recipients => ? " + "); end; ");
       }

    else
      st_adt.clearParameters();

    return st_adt;
  }


  /**
   * Enqueue for object payloads without a recipient list; from 8200 signature and transformation
   * are added.
   */
  OracleCallableStatement getAdtNoRecplStmt()
    throws SQLException
  {
    if(st_adt_rep == null)
    {
      if (is82compatible())
      {
      AQjmsOracleDebug.trace(5, "AQjmsSession.getAdtNoRecplStmt",
                               "82compat- adt");
        st_adt_rep = (OracleCallableStatement)db_conn.prepareCall(
                     "begin dbms_aqin.aq$_enqueue_obj_no_recpl( " +
                     "queue_name => ?, " + "sender_name => ?, " +
                     "sender_addr =>?, " + "sender_protocol => ?, " +
                     "original_msgid => ?, " + "correlation => ?, " +
                     "visibility => ?," + "priority => ?, " +
                     "delay => ?, " + "expiration=> ?, " +
                     "relative_msgid => ?, " +
                     "sequence_deviation => ?, " +
                     "exception_queue => ?, " +
                     "payload_type => ?, " + "raw_user_data => null, " +
                     "object_user_data => ?, " + "msgid => ?, " +
                     "signature => ?, " +
                     "transformation => ? " + "); end; ");
       }
      else
      {
      AQjmsOracleDebug.trace(5, "AQjmsSession.getAdtNoRecplStmt",
                               "not 82 compat- adt");
        st_adt_rep = (OracleCallableStatement)db_conn.prepareCall(
                     "begin dbms_aqin.aq$_enqueue_obj_no_recpl( " +
                     "queue_name => ?, " + "sender_name => ?, " +
                     "sender_addr =>?, " + "sender_protocol => ?, " +
                     "original_msgid => ?, " + "correlation => ?, " +
                     "visibility => ?," + "priority => ?, " +
                     "delay => ?, " + "expiration=> ?, " +
                     "relative_msgid => ?, " +
                     "sequence_deviation => ?, " +
                     "exception_queue => ?, " +
                     "payload_type => ?, " + "raw_user_data => null, " +
                     "object_user_data => ?, " + "msgid => ?" +  "); end; ");
      }

    }
    else
      st_adt_rep.clearParameters();

    return st_adt_rep;
  }


  /**
   * Prepared once with seven positional parameters and reused; register binds all seven each time.
   */
  OracleCallableStatement getRegisterStmt()
    throws SQLException
  {
    if (reg_stmt == null)
    {
      reg_stmt = (OracleCallableStatement) db_conn.prepareCall(
             "begin dbms_aqjms.aq$_register(?, ?, ?, ?, ?, ?, ?); end;");
    }
    else
      reg_stmt.clearParameters();

    return reg_stmt;
  }

  /**
   * Prepared once with five positional parameters and reused after clearParameters.
   */
  OracleCallableStatement getUnregisterStmt()
    throws SQLException
  {
    if (unreg_stmt == null)
    {
      unreg_stmt = (OracleCallableStatement) db_conn.prepareCall(
             "begin dbms_aqjms.aq$_unregister(?, ?, ?, ?, ?); end;");
    }
    else
      unreg_stmt.clearParameters();

    return unreg_stmt;
  }


  /**
   * The 8200 form has a longer positional parameter list than the older one; which form is cached
   * depends on dbversion at first use.
   */
  OracleCallableStatement getDequeueStmt()
    throws SQLException
  {
    if (deq_stmt == null)
    {
      if (is82compatible())
        deq_stmt = (OracleCallableStatement) db_conn.prepareCall(
           "begin dbms_aqin.aq$_dequeue_in( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?); end; ");
      else
        deq_stmt = (OracleCallableStatement) db_conn.prepareCall(
           "begin dbms_aqin.aq$_dequeue_in( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?); end; ");
    }
    else
      deq_stmt.clearParameters();

    return deq_stmt;
  }


  /**
   * Cancels each cached statement that exists, dequeue first. An SQLException from any cancel
   * stops the sequence and propagates; markClosed calls it.
   */
  void cancelAllStatements()
    throws SQLException
  {
    if (deq_stmt != null)
      deq_stmt.cancel();

    if (rems_stmt != null)
      rems_stmt.cancel();
    if (adds_stmt != null)
      adds_stmt.cancel();
    if (alts_stmt != null)
      alts_stmt.cancel();
    if (bind_stmt != null)
      bind_stmt.cancel();
    if (ubnd_stmt != null)
      ubnd_stmt.cancel();
    if (chks_stmt != null)
      chks_stmt.cancel();

    if (st_text != null)
      st_text.cancel();
    if (st_bytes != null)
      st_bytes.cancel();
    if (st_map != null)
      st_map.cancel();
    if (st_object != null)
      st_object.cancel();
    if (st_stream != null)
      st_stream.cancel();
    if (st_adt != null)
      st_adt.cancel();
    if (st_adt_rep != null)
      st_adt_rep.cancel();
     if (reg_stmt != null)
      reg_stmt.cancel();
    if (unreg_stmt != null)
      unreg_stmt.cancel();
  }

  /**
   * Only a statement that is currently one of the ten cached enqueue, register, unregister or
   * dequeue fields is cleared and closed; null or any other statement is left alone, and close
   * errors are swallowed.
   */
  void destroyStmt(OracleCallableStatement stmt)
  {
    if (stmt == null)
      return;

    boolean found = false;

    // Reference comparison, so the field pointing at this exact statement object is the one
    // cleared.
    if (stmt == st_text)
    { st_text = null; found = true; }
    else if (stmt == st_map)
    { st_map = null; found = true; }
    else if (stmt == st_bytes)
    { st_bytes = null; found = true; }
    else if (stmt == st_stream)
    { st_stream = null; found = true; }
    else if (stmt == st_object)
    { st_object = null; found = true; }
    else if (stmt == st_adt)
    { st_adt = null; found = true; }
    else if (stmt == st_adt_rep)
    { st_adt_rep = null; found = true; }
    else if (stmt == reg_stmt)
    { reg_stmt = null; found = true; }
    else if (stmt == unreg_stmt)
    { unreg_stmt = null; found = true; }
    else if (stmt == deq_stmt)
    { deq_stmt = null; found = true; }
    else
      return;

    if (found)
    {
      try { stmt.close(); } catch (Exception se) {}
    }
  }

  /**
   * Loads the native library when needed, reads the connection's environment, error and service
   * handles, and creates the native AQ context stored in oci_aq_cntxt.
   */
  void getOCIHandles() throws JMSException
  {
    Properties probj = new Properties();
    long tmp;
    Connection dbconn = getDBConnection();
    String tmp_String;

    try
      {
        // Loads a platform client library once: one name on Windows, another on OpenVMS, nothing
        // on other systems here. Load errors are traced, not rethrown, and loaded_library stays
        // false after a failure so the next session tries again.
        if (loaded_library == false)
          {
            String osName = System.getProperty("os.name");
            if (osName.toUpperCase().startsWith("WINDOWS"))
              { System.loadLibrary("oraclient9"); loaded_library = true; }
            else if (osName.equalsIgnoreCase("OpenVMS"))
                 { System.loadLibrary("libclntsh"); loaded_library = true; }
          }
      }catch (Exception e) { AQjmsOracleDebug.traceEx(3, "AQjmsSession.loadLibrary excp:", e); }
       catch (Error ee) { AQjmsOracleDebug.traceErr(3, "AQjmsSession.loadLibrary error:", ee); }

    try
    {
      // A failure to read the access properties raises error 122.
      probj = ((OracleConnection)dbconn).getDBAccessProperties();
    } catch (Exception e)
    {
      AQjmsError.throwEx(122,
                         "Properties Not Found", e);
    }

    // A missing handle property makes Long.parseLong throw NumberFormatException, which is not
    // caught in this method.
    tmp_String = probj.getProperty("OCIEnvHandle");
    tmp = Long.parseLong(tmp_String);
    oci_env_handle = tmp;

    tmp_String = probj.getProperty("OCIErrHandle");
    tmp = Long.parseLong(tmp_String);
    oci_err_handle = tmp;

    tmp_String = probj.getProperty("OCISvcCtxHandle");
    tmp = Long.parseLong(tmp_String);
    oci_svc_handle = tmp;

    long[] ociHandles = new long[3];
    ociHandles[0] = oci_env_handle;
    ociHandles[1] = oci_err_handle;
    ociHandles[2] = oci_svc_handle;

    String Tname = Thread.currentThread().getName();
    int tno = 0;

    try {
    	AQjmsOracleDebug.println("Tname.substring:" + Tname.substring(7)+"::");
    	// The thread number is parsed from the thread name after its first seven characters, so
    	// Thread-12 gives 12; shorter or non-numeric names leave 0.
    	tno = (Integer.parseInt(Tname.substring(7)));
    } catch(Exception e) {}

    try
      {
        // A failure raises error 122; on success the returned context is what
        // closeSessionResources later frees.
        oci_aq_cntxt =  ociinit(ociHandles, AQjmsOracleDebug.getTraceLevel(), tno, dbversion);


      }catch (Exception e)
      {
              AQjmsError.throwEx(122,
                                 "OCI Init failed!", e);
      }
  }

  /**
   * Registers a consumer for notification at this host and the given port using the cached
   * reg_stmt.
   */
  synchronized void register(int port, AQjmsConsumer recv)
    throws JMSException
  {
    OracleCallableStatement regStmt = null;

    AQjmsOracleDebug.trace(4, "AQjmsSession.register", "enter");
    try
    {
      regStmt = getRegisterStmt();

      regStmt.setString(1, recv.cons_dest.getQueueOwner().
                          toUpperCase());
      // Consumers of type 20 register under complete name, colon, consumer name, for example
      // APP.NEWS:SUB1; other consumers register under the complete name. Owner and name are
      // uppercased before binding.
      String sub = (recv.dest_type== 20) ?
        recv.cons_dest.getCompleteName() + ':'+recv.cons_name : recv.cons_dest.getCompleteName();

      AQjmsOracleDebug.trace(5, "AQjmsSession.register", "Subname "+sub);
      regStmt.setString(2, sub.toUpperCase());
      AQjmsOracleDebug.println("protocol jmsc:");
      regStmt.setString(3, "jmsc://");
      String addr = InetAddress.getLocalHost().getHostAddress();
      AQjmsOracleDebug.trace(5, "AQjmsSession.register", "address "+addr);
      regStmt.setString(4, addr);
      regStmt.setObject(5, new Integer(port), java.sql.Types.INTEGER);
      regStmt.setObject(6, new Integer(1), java.sql.Types.INTEGER);
      regStmt.setObject(7, new Integer(1), java.sql.Types.INTEGER);
      regStmt.executeQuery();
    } catch (Exception ex)
    {
      // On any failure the cached statement is destroyed so the next call prepares it again, and
      // error 199 wraps the cause.
      destroyStmt(regStmt);
      AQjmsOracleDebug.traceEx(3, "AQjmsSession.register-ex1", ex);
      AQjmsError.throwEx(199, ex);
    }

    AQjmsOracleDebug.trace(4, "AQjmsSession.register", "exit");
  }

  /**
   * True for dbversion 8200 and up; for example 8170 gives false and 9200 true.
   */
  boolean is82compatible()
  {
    boolean ok = false;
    if (dbversion >= 8200)
      ok = true;
    return(ok);
  }

  /**
   * True for dbversion 9200 and up; 9000 gives false although is82compatible is true for it.
   */
  boolean is92compatible()
  {
    boolean ok = false;
    if (dbversion >= 9200)
      ok = true;
    return(ok);
  }

  /**
   * False exactly when oci_aq_cntxt is 0, that is when no native context was created.
   */
  public boolean hasOciAQContext()
  {
    if (oci_aq_cntxt == 0) return false;
    else return true;
  }

  /**
   * A consumer created by createSubscriber is also unsubscribed in the database by its generated
   * name, with failures only traced; the consumer leaves cons_list in every case.
   */
  public synchronized void removeConsumer(AQjmsConsumer cons)
  {
    /*
     * Non-durable subscribers created by this session are
     * unsubscribed in the backend as well.
     */
    if (m_ndsubs.containsKey(cons))
    {
      String name = (String)m_ndsubs.get(cons);
      try
      {
        // unsubscribe(String) finds the name in m_subt, where createDurableSubscriber stored it
        // when createSubscriber made this consumer.
        unsubscribe(name);
      } catch (Exception e)
        {
          AQjmsOracleDebug.trace(4, "AQjmsSession.removeConsumer",
                                 "Got Exception: "+e);
        }
      m_ndsubs.remove(cons);
    }
    cons_list.remove(cons);
  }

  /**
   * Removes the producer from the registry so close no longer closes it.
   */
  public  synchronized void removeProducer(AQjmsProducer prod)
  {
    prod_list.remove(prod);
  }
  public void finalize()
  {
    AQjmsOracleDebug.println("AQjmsSession.finalize");
  }

  /**
   * With no dot the owner is the connection's user name from its metadata, otherwise the text
   * before the first dot; APP.ORDERS_Q gives APP.
   */
  private String getAQOwner(String name) throws JMSException
  {
    String owner;

    if(name.indexOf('.') == -1) {
      try {
        owner = (getDBConnection()).getMetaData().getUserName();
      } catch(SQLException e) {
        throw new AQjmsException(e);
      }
    } else {
      owner = name.substring(0, name.indexOf('.'));
    }

    return owner;
  }

  /**
   * Text after the first dot, or the whole name without one; a.b.c gives b.c.
   */
  private String getAQName(String name)
  {
    String aqname;

    if(name.indexOf('.') == -1) {
      aqname = name;
    } else {
      aqname = name.substring(name.indexOf('.') + 1);
    }

    return aqname;
  }

  /**
   * Builds TMPQ_, the JMS connection's temp counter, an underscore and the connection id, for
   * example TMPQ_3_C1; makeTemporaryQueue then cuts it to 30 characters.
   */
  private String getTempName() throws JMSException
  {
    String client_id = jms_conn.getConnectionID();
    int myindex = jms_conn.getTempCount();

    String ret_name = "TMPQ_" + myindex + "_" + client_id;

    return ret_name;
  }

  private String getSubsName() throws JMSException
  {
    String client_id = jms_conn.getConnectionID();
    int myindex = jms_conn.getTempCount();

    String ret_name = "TSUB_" + myindex + "_" + client_id;
    return chopit(ret_name);
  }

  /**
   * Length limit that chopit applies to agent, subscriber and temporary names.
   */
  private static final int CHOP_LEN = 30;

  /**
   * Returns the first 30 characters of a string of 30 or more characters and the string unchanged
   * otherwise; a 35-character name loses its last 5.
   */
  private static
  String chopit(String s)
  {
    String ret_str = s;

    if(ret_str.length() >= CHOP_LEN) {

      /* chop it !! */
      AQjmsOracleDebug.trace(5, "AQjmsSession.chopit", s + " -> " +
                             ret_str.substring(0, CHOP_LEN));
      ret_str = ret_str.substring(0, CHOP_LEN);
    }

    return ret_str;
  }

  /**
   * Creates a queue table and a queue or topic with the same generated name, owned by the
   * connection's user, with JMS message payload sorted by priority and then enqueue time,
   * multi-consumer for topics. The new destination is started with this session and registered
   * with the JMS connection.
   */
  private AQjmsDestination makeTemporaryQueue(boolean for_pubsub)
    throws JMSException
  {
    // A name with no dot makes getAQOwner use the connection's user name.
    String aq_qown = getAQOwner("");
    String aq_name = getTempName();
    aq_name = chopit(aq_name);
    // The table gets the same cut name as the queue.
    String aq_qtab = chopit(aq_name);

    AQQueueTable qtab = null;
    AQQueueTableProperty qtabprop;
    try {
      qtabprop =
        new AQQueueTableProperty("SYS.AQ$_JMS_MESSAGE");
      qtabprop.setSortOrder("priority,enq_time");
      qtabprop.setMultiConsumer(for_pubsub);
    } catch(AQException e) {
      throw new AQjmsException(e);
    }
    // Goes through the synchronized createQueueTable on this session; an AQException there is
    // wrapped.
    qtab = createQueueTable(aq_qown, aq_qtab, qtabprop);

    AQjmsDestination oracletmpq = null;
    AQjmsDestinationProperty qprop = new AQjmsDestinationProperty();

    if(for_pubsub) {
      oracletmpq =
        (AQjmsDestination) createTopic(qtab, aq_name, qprop);
    } else {
      oracletmpq =
        (AQjmsDestination) createQueue(qtab, aq_name, qprop);
    }

    oracletmpq.start(this, true, true);

    jms_conn.registerTemp(oracletmpq);

    return oracletmpq;
  }

  /**
   * Runs after commit, rollback and recover, and when a new container transaction is seen. Not
   * synchronized: checkForGlobalTxn calls it holding m_sync, while close takes the session lock
   * before m_sync.
   */
  private void restartConsumers()
  {
    AQjmsOracleDebug.trace(5, "AQjmsSession.restartConsumers", "entry");
    // Walks cons_list and calls restart on each consumer.
    Enumeration elms  = cons_list.elements();
    while(elms.hasMoreElements())
    {
      AQjmsConsumer cons = (AQjmsConsumer) elms.nextElement();
      cons.restart();
    }
  }

  /* added to support J2EE */
  boolean in_container = true;
  int xa_timeout = Integer.MAX_VALUE;

  /**
   * Read under m_sync; becomes false for good once the reflective lookup in checkForGlobalTxn
   * fails.
   */
  public boolean isInContainer ()
  {
    synchronized(m_sync)
    {
      return in_container;
    }
  }
  
  /* Serializes access to the transaction state */
  private final Object m_sync = new Object();

  /* This variable is set to be the text form of the txn when one is active */
  volatile String appTxnString;

  /**
   * Outside a container the XA flag comes from the connection. Inside one, the application
   * server's current thread state is read by reflection: a null transaction clears dbXAFlag and
   * appTxnString, while a transaction whose string differs from appTxnString restarts every
   * consumer and records the new string; any current transaction sets dbXAFlag. Any reflection
   * failure switches to non-container mode.
   */
  public void checkForGlobalTxn()
  {
    AQjmsOracleDebug.trace(3, "AQjmsSession.checkForGlobalTxn", "entry");

    synchronized(m_sync)
    {
      AQjmsOracleDebug.trace(5, "AQjmsSession.checkForGlobalTxn", "past synchronization");

      if (!in_container)
      {
        dbXAFlag = ((oracle.jdbc.OracleConnection)db_conn).getUsingXAFlag();
        return;
      }
      else
      {
        try {
          Class ThreadStateClass =
               Class.forName("com.evermind.server.ThreadState");
          Class[] noparms = new Class[0];
          Method ThreadState_getCurrentState =
             ThreadStateClass.getMethod("getCurrentState", noparms);

          Object[] aval = new Object[0];
          Object thstate = ThreadState_getCurrentState.invoke(null, aval);
          Object transaction = null;

          Field f_txn = ThreadStateClass.getField("transaction");
          transaction = f_txn.get(thstate);
          if (transaction == null) 
          {
            dbXAFlag = false;
            appTxnString = null;
            AQjmsOracleDebug.trace(5, "AQjmsSession.checkForGlobalTxn",
                                   "OC4J TM answers NOT IN txn");
          }
          else
          {
            // The same transaction string as last time causes no restart; the first transaction
            // after none, or a different one, restarts every consumer.
            if (appTxnString == null ||
                !appTxnString.equals(transaction.toString()))
            {
              /* A new container transaction: restart the consumers */
              restartConsumers();

              appTxnString = transaction.toString();
              AQjmsOracleDebug.trace(5, "AQjmsSession.checkForGlobalTxn",
                                   "New apptxn="+appTxnString);
            }

            dbXAFlag = true;
            AQjmsOracleDebug.trace(5, "AQjmsSession.checkForGlobalTxn",
                                   "OC4J TM answers IN txn");
          }
        }catch(Exception e)
          {
            AQjmsOracleDebug.traceEx(3, "AQjmsSession.checkForGlobalTxn", e);
            // This class only ever sets in_container to false, so later calls skip reflection and
            // read the connection's XA flag.
            in_container = false;
            dbXAFlag = ((oracle.jdbc.OracleConnection)db_conn)
                               .getUsingXAFlag();
          }
      }/* else */
    } /* synchronized */
  }

  /**
   * inGlobalTrans refreshes the global state by itself, so checkGlobal only adds an earlier
   * refresh; the result is true when the session is transacted or in a global transaction.
   */
  public boolean isInTransaction(boolean checkGlobal) throws JMSException
  {
    if (checkGlobal) checkForGlobalTxn();

    if (getTransacted() || (inGlobalTrans()))
      return true;
    else
      return false;
  }

  // JMS 1.1 members: each hands on to the queue or topic form by the destination's kind
  public int getAcknowledgeMode() throws JMSException
  {
    // SESSION_TRANSACTED for a transacted session, otherwise the stored mode; both getters apply
    // the closed guard.
    return getTransacted() ? SESSION_TRANSACTED : getAckMode();
  }

  /**
   * AQ destinations decide by their isTopic flag, others by whether they implement Topic.
   */
  private static boolean isTopicDest(Destination d)
  {
    return (d instanceof AQjmsDestination) ? ((AQjmsDestination) d).isTopic() : d instanceof Topic;
  }

  /**
   * A null destination is neither an AQ destination nor a Topic, so it goes to createSender, which
   * accepts null.
   */
  public javax.jms.MessageProducer createProducer(Destination d) throws JMSException
  {
    return isTopicDest(d) ? (javax.jms.MessageProducer) createPublisher((Topic) d) : createSender((Queue) d);
  }

  /**
   * Delegates with no selector and noLocal false.
   */
  public javax.jms.MessageConsumer createConsumer(Destination d) throws JMSException
  {
    return createConsumer(d, null, false);
  }

  public javax.jms.MessageConsumer createConsumer(Destination d, String selector) throws JMSException
  {
    return createConsumer(d, selector, false);
  }

  public javax.jms.MessageConsumer createConsumer(Destination d, String selector, boolean noLocal)
    throws JMSException
  {
    // Topic consumers are non-durable subscribers under generated names; for queues noLocal is
    // ignored.
    return isTopicDest(d) ? (javax.jms.MessageConsumer) createSubscriber((Topic) d, selector, noLocal)
                          : createReceiver((Queue) d, selector);
  }

  // true when a consumer of this session reads destination d
  boolean hasConsumerOn(AQjmsDestination d)
  {
    // Compares complete names ignoring case and skips consumers whose destination is null.
    for (Enumeration e = cons_list.elements(); e.hasMoreElements(); )
    {
      AQjmsDestination cd = ((AQjmsConsumer) e.nextElement()).cons_dest;
      if (cd != null && cd.getCompleteName().equalsIgnoreCase(d.getCompleteName()))
        return true;
    }
    return false;
  }
}
