/*
 * Sends JMS messages to database queues by binding them into the session's prepared enqueue
 * statements. Every send and publish overload calls enqueue, which checks that producer and
 * session are open and picks the destination. It then matches the message kind against the
 * destination's payload type, stamps the header fields, builds the payload struct, binds the
 * statement parameters and reads back the message id. The settings kept by the setters are the
 * defaults for overloads that leave mode, priority or time to live out. close only marks the
 * producer closed and removes it from its session, after which checked calls fail.
 */
package oracle.jms;

import java.sql.SQLException;
import java.sql.Types;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import oracle.AQ.AQOracleAgent;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleTypes;

/**
 * A queue sender (type 10) or topic publisher (type 20) of a session. It enqueues through the
 * session's prepared enqueue statements. A null destination makes an unidentified producer.
 */
public class AQjmsProducer implements QueueSender, TopicPublisher
{
  // payload struct of each JMS message kind, indexed by getMessageKind()
  private static final String[] KIND_TYPES = { "SYS.AQ$_JMS_TEXT_MESSAGE",
    "SYS.AQ$_JMS_BYTES_MESSAGE", "SYS.AQ$_JMS_STREAM_MESSAGE", "SYS.AQ$_JMS_MAP_MESSAGE",
    "SYS.AQ$_JMS_OBJECT_MESSAGE" };

  private AQjmsSession prod_sess;
  private AQjmsDestination prod_dest;
  /**
   * Kind of this producer (10 queue, 20 topic); pickDestination uses it only to choose error 125
   * or 126 when a form passes kind 0 with a foreign destination.
   */
  private int prod_type;
  /**
   * Defaults are the JMS ones: persistent, priority 4 and time to live 0, meaning no expiry.
   */
  private int delivery_mode = DeliveryMode.PERSISTENT;
  private int priority = Message.DEFAULT_PRIORITY;
  private long time_to_live = Message.DEFAULT_TIME_TO_LIVE;
  private boolean disable_msgid, disable_timestamp;
  /**
   * Set only by close and never cleared; all getters, setters and enqueue test it through
   * checkClosed.
   */
  private volatile boolean closed;

  AQjmsProducer(AQjmsSession sess, AQjmsDestination dest, int type)
  {
    prod_sess = sess;
    prod_dest = dest;
    prod_type = type;
  }

  /**
   * A second close does nothing, and close does not check the session, so it still works after the
   * session is closed.
   */
  public synchronized void close() throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsProducer.close", "entry");
    if (!closed)
    {
      closed = true;
      prod_sess.removeProducer(this);
    }
    AQjmsOracleDebug.trace(4, "AQjmsProducer.close", "exit");
  }

  /**
   * The producer's own state is checked first, so a closed producer in a closed session reports
   * 290 rather than 131.
   */
  private void checkClosed() throws JMSException
  {
    if (closed)
      AQjmsError.throwIllegalStateEx(290, null);
    if (prod_sess.isSessionClosed())
      AQjmsError.throwIllegalStateEx(131, null);
  }

  public synchronized void setDisableMessageID(boolean value) throws JMSException
  { checkClosed(); disable_msgid = value; }

  public synchronized boolean getDisableMessageID() throws JMSException
  { checkClosed(); return disable_msgid; }

  public synchronized void setDisableMessageTimestamp(boolean value) throws JMSException
  { checkClosed(); disable_timestamp = value; }

  public synchronized boolean getDisableMessageTimestamp() throws JMSException
  { checkClosed(); return disable_timestamp; }

  /**
   * The stored priority already passed validation, so only the new mode can fail here.
   */
  public synchronized void setDeliveryMode(int mode) throws JMSException
  { checkClosed(); checkModePriority(mode, priority); delivery_mode = mode; }

  public synchronized int getDeliveryMode() throws JMSException
  { checkClosed(); return delivery_mode; }

  /**
   * The stored mode already passed validation, so only the new priority can fail here.
   */
  public synchronized void setPriority(int prio) throws JMSException
  { checkClosed(); checkModePriority(delivery_mode, prio); priority = prio; }

  public synchronized int getPriority() throws JMSException
  { checkClosed(); return priority; }

  /**
   * Any long is accepted; enqueue treats zero or a negative value as no expiry.
   */
  public synchronized void setTimeToLive(long ttl) throws JMSException
  { checkClosed(); time_to_live = ttl; }

  public synchronized long getTimeToLive() throws JMSException
  { checkClosed(); return time_to_live; }

  public synchronized Destination getDestination() throws JMSException
  { checkClosed(); return prod_dest; }

  /**
   * The same destination object serves as both Queue and Topic, whichever kind the producer is.
   */
  public synchronized Queue getQueue() throws JMSException
  { checkClosed(); return prod_dest; }

  public synchronized Topic getTopic() throws JMSException
  { checkClosed(); return prod_dest; }

  // MessageProducer forms
  public void send(Message message) throws JMSException
  { enqueue(null, false, 0, message, null, delivery_mode, priority, time_to_live); }

  /**
   * Forms without a destination pass given=false, so they use the producer's own destination and
   * raise error 200 if the producer was created without one.
   */
  public void send(Message message, int deliveryMode, int prio, long timeToLive)
    throws JMSException
  { enqueue(null, false, 0, message, null, deliveryMode, prio, timeToLive); }

  /**
   * Forms with a destination pass given=true, so a null destination is an error rather than a
   * fallback, and kind 0 accepts either a queue or a topic.
   */
  public void send(Destination destination, Message message) throws JMSException
  { enqueue(destination, true, 0, message, null, delivery_mode, priority, time_to_live); }

  public void send(Destination destination, Message message, int deliveryMode, int prio,
                   long timeToLive) throws JMSException
  { enqueue(destination, true, 0, message, null, deliveryMode, prio, timeToLive); }

  // QueueSender forms
  public void send(Queue queue, Message message) throws JMSException
  { enqueue(queue, true, 10, message, null, delivery_mode, priority, time_to_live); }

  /**
   * Queue forms pass kind 10, so a topic destination is refused with error 125.
   */
  public void send(Queue queue, Message message, int deliveryMode, int prio, long timeToLive)
    throws JMSException
  { enqueue(queue, true, 10, message, null, deliveryMode, prio, timeToLive); }

  // TopicPublisher forms
  public void publish(Message message) throws JMSException
  { enqueue(null, false, 0, message, null, delivery_mode, priority, time_to_live); }

  public void publish(Message message, int deliveryMode, int prio, long timeToLive)
    throws JMSException
  { enqueue(null, false, 0, message, null, deliveryMode, prio, timeToLive); }

  /**
   * Topic forms pass kind 20, so a queue destination is refused with error 126.
   */
  public void publish(Topic topic, Message message) throws JMSException
  { enqueue(topic, true, 20, message, null, delivery_mode, priority, time_to_live); }

  public void publish(Topic topic, Message message, int deliveryMode, int prio, long timeToLive)
    throws JMSException
  { enqueue(topic, true, 20, message, null, deliveryMode, prio, timeToLive); }

  // Explicit recipients replace the subscribers as the receivers of this message.
  public void publish(Message message, AQjmsAgent[] recipientList) throws JMSException
  { enqueue(null, false, 0, message, recipientList, delivery_mode, priority, time_to_live); }

  /**
   * Each recipient is converted to an AQOracleAgent in enqueue and bound as the statement's
   * recipient list.
   */
  public void publish(Topic topic, Message message, AQjmsAgent[] recipientList,
                      int deliveryMode, int prio, long timeToLive) throws JMSException
  { enqueue(topic, true, 20, message, recipientList, deliveryMode, prio, timeToLive); }

  /**
   * Priority must lie in 0..9 inclusive; for example, 10 raises error 296 with the text "10".
   */
  private static void checkModePriority(int mode, int prio) throws JMSException
  {
    if (mode != DeliveryMode.PERSISTENT && mode != DeliveryMode.NON_PERSISTENT)
      AQjmsError.throwEx(295, Integer.toString(mode));
    if (prio < 0 || prio > 9)
      AQjmsError.throwEx(296, Integer.toString(prio));
  }

  /**
   * The producer's own destination, or the given one, which must be ours and of the form's kind
   * (10 queue, 20 topic, 0 either).
   */
  private AQjmsDestination pickDestination(Destination dest, boolean given, int kind)
    throws JMSException
  {
    // send(msg) returns prod_dest, or raises 200 when that is null; send(null, msg) raises 200
    // even when prod_dest exists.
    if (!given || dest == null)
    {
      if (given || prod_dest == null)
        AQjmsError.throwInvalidDestEx(200);
      return prod_dest;
    }
    int type = (kind != 0) ? kind : prod_type;
    if (!(dest instanceof AQjmsDestination))
      AQjmsError.throwInvalidDestEx(type == 20 ? 126 : 125);
    AQjmsDestination d = (AQjmsDestination) dest;
    // Kind 0 skips this check, so the MessageProducer forms take a queue or a topic.
    if ((kind == 10 && !d.isQueue()) || (kind == 20 && !d.isTopic()))
      AQjmsError.throwInvalidDestEx(kind == 20 ? 126 : 125);
    // JMS 1.1: a producer made with a destination sends to no other one
    if (prod_dest != null && !AQjmsUtil.topicEquals(prod_dest, d))
      throw new UnsupportedOperationException(AQjmsError.getMessage(298));
    // Reached only when the producer has no destination of its own or d equals it by topicEquals,
    // so a given destination never redirects an identified producer.
    return d;
  }

  /**
   * Holds the producer's lock for the whole database round trip, so sends through one producer run
   * one at a time.
   */
  private synchronized void enqueue(Destination destination, boolean given, int kind,
                                    Message message, AQjmsAgent[] recipients, int mode,
                                    int prio, long ttl) throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsProducer.enqueue", "entry");
    // State is checked before destination and message, and the destination before the message, so
    // a bad destination is reported ahead of a null message.
    checkClosed();
    AQjmsDestination dest = pickDestination(destination, given, kind);
    if (message == null)
      AQjmsError.throwEx(292);
    if (!(message instanceof AQjmsMessage))
      AQjmsError.throwEx(293, message.getClass().getName());
    // Checked again because overload arguments bypass the setters.
    checkModePriority(mode, prio);
    AQjmsMessage msg = (AQjmsMessage) message;

    // Which statement and struct the destination's payload type asks for
    String ptype = dest.getAdtType();
    int mkind = msg.getMessageKind();       // -1 for ADT messages
    boolean gen = ptype.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE");
    boolean obj = ptype.equalsIgnoreCase("SYS.ANYDATA");
    if (!gen && !obj)
    {
      // On a kind-specific destination the table index must equal the message kind; for example,
      // SYS.AQ$_JMS_MAP_MESSAGE gives tkind 3, and a text message (kind 0) fails with 294.
      int tkind = -1;
      for (int i = 0; i < KIND_TYPES.length; i++)
        if (ptype.equalsIgnoreCase(KIND_TYPES[i]))
          tkind = i;
      if (tkind != mkind)
        AQjmsError.throwEx(294, ptype);
      // An unlisted type leaves tkind at -1, which passed the check only for an ADT message, and
      // that message is then bound like ANYDATA.
      obj = (tkind < 0);
    }
    // The generic struct cannot carry an ADT message.
    if (gen && mkind < 0)
      AQjmsError.throwEx(294, ptype);

    // Header fields go on the message before its struct is built
    long now = System.currentTimeMillis();
    msg.setJMSDestination(dest);
    msg.setJMSDeliveryMode(mode);
    msg.setJMSPriority(prio);
    // One clock reading serves both timestamp and expiration, so expiration minus timestamp equals
    // ttl unless the timestamp is disabled.
    msg.setJMSTimestamp(disable_timestamp ? 0L : now);
    // A ttl of zero or less gives expiration 0, meaning never.
    msg.setJMSExpiration(ttl > 0 ? now + ttl : 0L);
    // expiration in whole seconds, rounded up; -1 is none
    int expSecs = (ttl > 0) ?
      (int) Math.min(ttl / 1000 + (ttl % 1000 != 0 ? 1 : 0), Integer.MAX_VALUE) : -1;
    // J2EE mode stores 9 - priority for JMS bodies; the consumer flips it back
    int dbPrio = (msg.isJMSBody() && AQjmsConstants.isJ2eeCompliant()) ? 9 - prio : prio;
    // 2 is the on-commit visibility, used while the session is inside a transaction.
    int visibility = prod_sess.isInTransaction(true) ? 2 : 1;  // 1: visible at once

    String connId = prod_sess.getJmsConnection().getConnectionID();
    Object payload;
    // ADT messages supply their own payload; JMS kinds are converted to the generic or
    // kind-specific struct, following the gen flag decided above.
    if (mkind < 0)
      payload = ((AdtMessage) msg).getAdtPayload();
    else if (gen)
      payload = msg.toGenStruct(connId);
    else
      payload = msg.toOwnStruct(connId);

    OracleCallableStatement stmt = null;
    try
    {
      // When is82compatible is true, the statement layouts have trailing slots that are bound
      // below.
      boolean b82 = prod_sess.is82compatible();
      Object[] rlist = null;
      // An empty recipient array still counts as a list; only null selects the no-recipient
      // binding.
      if (recipients != null)
      {
        rlist = new Object[recipients.length];
        for (int i = 0; i < recipients.length; i++)
          rlist[i] = new AQOracleAgent(recipients[i].getName(), recipients[i].getAddress(),
                                       recipients[i].getProtocol());
      }

      // ANYDATA and ADT payloads use a statement with or without a recipient slot; each JMS kind
      // has its own statement whose recipient slot is bound null when there are no recipients.
      if (obj)
        stmt = (rlist == null) ? prod_sess.getAdtNoRecplStmt() : prod_sess.getAdtStmt();
      else if (mkind == 0)
        stmt = prod_sess.getTextStmt();
      else if (mkind == 1)
        stmt = prod_sess.getBytesStmt();
      else if (mkind == 2)
        stmt = prod_sess.getStreamStmt();
      else if (mkind == 3)
        stmt = prod_sess.getMapStmt();
      else
        stmt = prod_sess.getObjectStmt();

      // Positions 1-14 are the same in every enqueue statement
      stmt.setString(1, dest.getCompleteName());
      AQjmsAgent sender = msg.getSenderID();
      if (sender == null)
      {
        stmt.setNull(2, Types.VARCHAR);
        stmt.setNull(3, Types.VARCHAR);
        stmt.setNull(4, Types.INTEGER);
      }
      else
      {
        stmt.setString(2, sender.getName());
        stmt.setString(3, sender.getAddress());
        stmt.setInt(4, sender.getProtocol());
      }
      // Positions 5, 11 and 12 are always bound null here.
      stmt.setNull(5, Types.BINARY);
      String corr = msg.getJMSCorrelationID();
      if (corr == null)
        stmt.setNull(6, Types.VARCHAR);
      else
        stmt.setString(6, corr);
      stmt.setInt(7, visibility);
      // In J2EE mode a JMS body's priority is stored flipped, so JMS priority 7 binds as 2 and 0
      // binds as 9; otherwise it binds unchanged.
      stmt.setInt(8, dbPrio);
      stmt.setInt(9, msg.getDelay());
      // Seconds rounded up: ttl 1500 ms binds 2, ttl 2000 binds 2, ttl 0 binds -1, and very large
      // values are capped at Integer.MAX_VALUE.
      stmt.setInt(10, expSecs);
      stmt.setNull(11, Types.BINARY);
      stmt.setNull(12, Types.INTEGER);
      String excq = msg.getExceptionQueue();
      if (excq == null)
        stmt.setNull(13, Types.VARCHAR);
      else
        stmt.setString(13, excq);

      // These track where each layout puts the output message id and the first trailing slot.
      int msgidPos, sigPos;
      // ANYDATA without recipients puts the payload at 15, message id at 16 and signature at 17;
      // with recipients the list takes 17 and signature moves to 18.
      if (obj)
      {
        // object_user_data, msgid, [recipients], signature, transformation
        stmt.setNull(14, Types.INTEGER);
        stmt.setObject(15, payload);
        msgidPos = 16;
        sigPos = 17;
        if (rlist != null)
        {
          stmt.setObject(17, rlist);
          sigPos = 18;
        }
      }
      else
      {
        // payload, recipients, msgid, [gen_payload, signature, transformation]
        stmt.setInt(14, mkind);
        // The generic layout binds a typed null of the kind's struct at 15 and, in 8.2 mode, the
        // generic struct at 18; kind-specific layouts do the reverse.
        if (gen)
          stmt.setNull(15, OracleTypes.STRUCT, KIND_TYPES[mkind]);
        else
          stmt.setObject(15, payload);
        if (rlist == null)
          stmt.setNull(16, OracleTypes.ARRAY, "SYS.AQ$_RECIPIENTS");
        else
          stmt.setObject(16, rlist);
        // For these layouts the message id is at 17 and the trailing slots start at 19, after slot
        // 18.
        msgidPos = 17;
        sigPos = 19;
        if (b82)
        {
          if (gen)
            stmt.setObject(18, payload);
          else
            stmt.setNull(18, OracleTypes.STRUCT, "SYS.AQ$_JMS_MESSAGE");
        }
      }
      // Signature and transformation are bound null, and only when is82compatible is true.
      if (b82)
      {
        stmt.setNull(sigPos, OracleTypes.STRUCT, "SYS.AQ$_SIG_PROP");
        stmt.setNull(sigPos + 1, Types.VARCHAR);
      }
      stmt.registerOutParameter(msgidPos, Types.VARBINARY);

      stmt.execute();
      // JMSMessageID is set only after a successful execute, from the raw bytes the statement
      // returned.
      msg.setJMSMessageID(stmt.getBytes(msgidPos));
    }
    catch (SQLException e)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsProducer.enqueue", e);
      // A failed statement is discarded from the session instead of being reused, then the
      // SQLException is passed along with error 297.
      prod_sess.destroyStmt(stmt);
      AQjmsError.throwEx(297, e);
    }
    AQjmsOracleDebug.trace(4, "AQjmsProducer.enqueue", "exit");
  }
}
