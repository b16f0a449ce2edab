/*
 * Covers session behaviour beyond plain send and receive: DataSource-backed factories, temporary
 * destinations, transactions, acknowledge modes, listeners, closing, and the dequeue statement
 * cache. Tests that need an independent view of a queue open a second connection through
 * otherReceiver() or another() and keep it in oc, which closeOther() closes after each test.
 * Blocking receives run on daemon threads started by blockedReceive(), which puts "running" in the
 * result slot first; the slot then holds a message, null or an exception. Error codes are checked
 * through code(), together with the exception class.
 */
package oracle.jms;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.jms.*;
import javax.jms.IllegalStateException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Temporary destinations, transactions and acknowledge modes, listeners, close. */
class SessionJobsTest extends JobTestBase {

  /**
   * Fails unless e throws the given type with exactly this error code.
   */
  static void code(String code, Class<? extends JMSException> type, Executable e) {
    assertEquals(code, assertThrows(type, e).getErrorCode());
  }

  static String text(Message m) throws JMSException {
    return m == null ? null : ((TextMessage) m).getText();
  }

  AQjmsSession newSession(boolean tx, int ack) throws Exception {
    return (AQjmsSession) conn.createSession(tx, ack);
  }

  /**
   * Held here so closeOther() still closes it when an assertion fails partway through a test.
   */
  AQjmsConnection oc; // another connection, closed after the test

  @AfterEach
  void closeOther() throws Exception {
    if (oc != null)
      oc.close();
  }

  /**
   * The receiver sits on its own connection, so it sees only what other sessions have committed or
   * acknowledged.
   */
  QueueReceiver otherReceiver(Queue q) throws Exception {
    oc = another();
    return oc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE).createReceiver(q);
  }

  @Test
  void dataSourceFactory() throws Exception {
    // sessions take their connections from the DataSource and leave them open at close
    java.util.List<java.sql.Connection> given = new java.util.ArrayList<java.sql.Connection>();
    // The proxy answers every DataSource call, whatever the method, with a new JDBC connection and
    // records it in given.
    javax.sql.DataSource ds = (javax.sql.DataSource) java.lang.reflect.Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] { javax.sql.DataSource.class }, (p, m, a) -> {
          java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:oracle:thin:@ds", "scott", "x");
          given.add(c);
          return c;
        });
    QueueConnection c = new AQjmsConnectionFactory(ds).createQueueConnection();
    c.start();
    AQjmsSession s = (AQjmsSession) c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    AQjmsDestination q = (AQjmsDestination) s.createQueue(s.createQueueTable("SCOTT", "DS_QT",
        new oracle.AQ.AQQueueTableProperty("SYS.AQ$_JMS_TEXT_MESSAGE")), "DSQ", new AQjmsDestinationProperty());
    q.start(s, true, true);
    s.createSender(q).send(s.createTextMessage("pooled"));
    QueueSession s2 = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    assertEquals("pooled", text(s2.createReceiver(q).receive(1000)));
    c.close();
    // Two sessions drew two connections, and closing the JMS connection left the first of them
    // open.
    assertEquals(2, given.size());
    assertFalse(given.get(0).isClosed());
  }

  @Test
  void temporaryQueueAndTopic() throws Exception {
    TemporaryQueue tq = session.createTemporaryQueue();
    TemporaryTopic tt = session.createTemporaryTopic();
    String id = conn.getConnectionID();
    // Names are TMPQ_, a counter, then the connection id; queues and topics share the counter, so
    // the queue gets 1 and the topic 2.
    assertEquals("SCOTT.TMPQ_1_" + id, tq.getQueueName());
    assertEquals("SCOTT.TMPQ_2_" + id, tt.getTopicName());
    QueueReceiver r = session.createReceiver(tq);
    session.createSender(tq).send(session.createTextMessage("q"));
    assertEquals("q", text(r.receive(1000)));
    MessageConsumer sub = session.createConsumer(tt);
    session.createProducer(tt).send(session.createTextMessage("t"));
    assertEquals("t", text(sub.receive(1000)));
    // another connection may not consume them
    Session s2 = (oc = another()).createSession(false, Session.AUTO_ACKNOWLEDGE);
    // A consumer on another connection's temporary destination is refused with 231.
    code("231", JMSException.class, () -> s2.createConsumer(tq));
    code("231", JMSException.class, () -> s2.createConsumer(tt));
    // delete is refused while a consumer is open
    code("251", JMSException.class, tq::delete);
    r.close();
    tq.delete();
    // substring(6) drops the "SCOTT." prefix, and the lookup of the deleted queue then fails with
    // 24010.
    String name = tq.getQueueName().substring(6);
    code("24010", JMSException.class, () -> session.getQueue("SCOTT", name));
    // closing the connection drops the rest
    conn.close();
    String tname = tt.getTopicName().substring(6);
    assertThrows(JMSException.class, () -> ((AQjmsSession) s2).getTopic("SCOTT", tname));
  }

  @Test
  void temporaryReplyToStaysWithItsConnection() throws Exception {
    Queue q = queue("REQ");
    TemporaryQueue tq = session.createTemporaryQueue();
    TextMessage req = session.createTextMessage("req");
    req.setJMSReplyTo(tq);
    session.createSender(q).send(req);
    QueueSession s2 = (oc = another()).createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    // The reply-to resolves to the temporary queue; s2 may send to it but not consume from it.
    Queue replyTo = (Queue) s2.createReceiver(q).receive(1000).getJMSReplyTo();
    code("231", JMSException.class, () -> s2.createReceiver(replyTo));
    s2.createSender(replyTo).send(s2.createTextMessage("reply"));
    assertEquals("reply", text(session.createReceiver(tq).receive(1000)));
  }

  @Test
  void temporaryNameIsCutTo30() throws Exception {
    // connection ids are short, so a long one is set to reach the cut
    java.lang.reflect.Field f = AQjmsConnection.class.getDeclaredField("conn_id");
    f.setAccessible(true);
    f.set(conn, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123");
    // The name after the schema is cut to 30 characters: TMPQ_1_ is 7 of them, leaving 23 of the
    // id.
    assertEquals("SCOTT.TMPQ_1_ABCDEFGHIJKLMNOPQRSTUVW", session.createTemporaryQueue().getQueueName());
  }

  @Test
  void transactedCommitAndRollback() throws Exception {
    Queue q = queue("TQ");
    // Transacted; the acknowledge mode 0 plays no part.
    AQjmsSession ts = newSession(true, 0);
    QueueReceiver other = otherReceiver(q);
    QueueSender snd = ts.createSender(q);
    snd.send(ts.createTextMessage("a"));
    // The uncommitted send is invisible to the other connection.
    assertNull(other.receiveNoWait());
    ts.commit();
    assertEquals("a", text(other.receive(1000)));
    snd.send(ts.createTextMessage("b"));
    // The rollback discards b, so the commit after it has nothing to publish.
    ts.rollback();
    ts.commit();
    assertNull(other.receiveNoWait());
    // a rolled-back receive comes again, redelivered
    session.createSender(q).send(session.createTextMessage("c"));
    QueueReceiver r = ts.createReceiver(q);
    Message m = r.receive(1000);
    assertEquals("c", text(m));
    assertFalse(m.getJMSRedelivered());
    // The rollback puts c back; the next receive gets it again with the redelivered flag set.
    ts.rollback();
    m = r.receive(1000);
    assertEquals("c", text(m));
    assertTrue(m.getJMSRedelivered());
    ts.commit();
    ts.close();
    // The commit made the receive of c final.
    assertNull(other.receiveNoWait());
    // not transacted
    code("227", IllegalStateException.class, session::commit);
    code("228", IllegalStateException.class, session::rollback);
  }

  @Test
  void acknowledgeModes() throws Exception {
    Queue q = queue("AQ");
    QueueReceiver other = otherReceiver(q);
    QueueSender snd = session.createSender(q);
    snd.send(session.createTextMessage("x"));
    AQjmsSession cs = newSession(false, Session.CLIENT_ACKNOWLEDGE);
    QueueReceiver r = cs.createReceiver(q);
    assertEquals("x", text(r.receive(1000)));
    // recover before acknowledge redelivers x and marks it redelivered.
    cs.recover();
    Message m = r.receive(1000);
    assertEquals("x", text(m));
    assertTrue(m.getJMSRedelivered());
    m.acknowledge();
    // Once acknowledged, recover has nothing to redeliver, and x is gone from the queue.
    cs.recover();
    assertNull(r.receiveNoWait());
    cs.close();
    assertNull(other.receiveNoWait());
    // AUTO_ACKNOWLEDGE: a received message is gone even when the session then closes
    snd.send(session.createTextMessage("y"));
    AQjmsSession as = newSession(false, Session.AUTO_ACKNOWLEDGE);
    assertEquals("y", text(as.createReceiver(q).receive(1000)));
    as.close();
    assertNull(other.receiveNoWait());
  }

  @Test
  void consumerListenerStopAndStart() throws Exception {
    Queue q = queue("LQ");
    BlockingQueue<Message> got = new LinkedBlockingQueue<>();
    QueueReceiver r = newSession(false, Session.AUTO_ACKNOWLEDGE).createReceiver(q);
    // Each delivered message is added to got on the listener's thread.
    r.setMessageListener(got::add);
    QueueSender snd = session.createSender(q);
    snd.send(session.createTextMessage("1"));
    assertEquals("1", text(got.poll(3, TimeUnit.SECONDS)));
    conn.stop();
    snd.send(session.createTextMessage("2"));
    // While the connection is stopped neither this receive nor the listener takes 2, so it is
    // still there after start.
    assertNull(session.createReceiver(q).receive(100));
    assertNull(got.poll(500, TimeUnit.MILLISECONDS));
    conn.start();
    assertEquals("2", text(got.poll(3, TimeUnit.SECONDS)));
  }

  @Test
  void sessionListener() throws Exception {
    Queue qa = queue("QA"), qb = queue("QB");
    BlockingQueue<Message> got = new LinkedBlockingQueue<>();
    AQjmsSession ls = newSession(false, Session.AUTO_ACKNOWLEDGE);
    QueueReceiver ra = ls.createReceiver(qa);
    ls.createReceiver(qb);
    // A session listener receives for all of the session's receivers; the order across the two
    // queues is not fixed, so the texts are compared as a set.
    ls.setMessageListener(got::add);
    session.createSender(qa).send(session.createTextMessage("a"));
    session.createSender(qb).send(session.createTextMessage("b"));
    Set<String> texts = new HashSet<>();
    texts.add(text(got.poll(3, TimeUnit.SECONDS)));
    texts.add(text(got.poll(3, TimeUnit.SECONDS)));
    assertEquals(new HashSet<>(java.util.Arrays.asList("a", "b")), texts);
    // With a session listener set, a receiver listener and a synchronous receive are refused with
    // 198, and a new receiver with 107.
    code("198", JMSException.class, () -> ra.setMessageListener(got::add));
    code("198", JMSException.class, ra::receiveNoWait);
    code("107", JMSException.class, () -> ls.createReceiver(qa));
  }

  @Test
  void closeAndUseAfterClose() throws Exception {
    Queue q = queue("CQ");
    QueueReceiver r = session.createReceiver(q);
    r.close();
    // A closed consumer refuses receives with 115, and a closed session refuses use with 131, as
    // do the consumers it made.
    code("115", IllegalStateException.class, r::receiveNoWait);
    AQjmsSession s = newSession(false, Session.AUTO_ACKNOWLEDGE);
    QueueReceiver sr = s.createReceiver(q);
    s.close();
    code("131", IllegalStateException.class, s::createTextMessage);
    code("131", IllegalStateException.class, () -> s.createReceiver(q));
    code("115", IllegalStateException.class, sr::receiveNoWait);
    // closing the connection closes its sessions
    AQjmsConnection c2 = oc = another();
    Session s2 = c2.createSession(false, Session.AUTO_ACKNOWLEDGE);
    MessageConsumer r2 = s2.createConsumer(q);
    c2.close();
    code("131", IllegalStateException.class, s2::createTextMessage);
    code("115", IllegalStateException.class, r2::receiveNoWait);
    // A closed connection refuses new sessions with 280.
    code("280", IllegalStateException.class, () -> c2.createSession(false, 1));
  }

  /** Runs receive() on another thread; answers what it gave (a message, null or an exception). */
  static Thread blockedReceive(MessageConsumer r, AtomicReference<Object> out) throws Exception {
    Thread t = new Thread(() -> {
      try {
        out.set(r.receive());
      } catch (JMSException e) {
        out.set(e);
      }
    });
    t.setDaemon(true);
    // "running" is set before the thread starts, so it shows a receive that never returned, as
    // distinct from a null answer.
    out.set("running");
    t.start();
    // Gives the thread 300 ms to enter receive and block.
    Thread.sleep(300);
    return t;
  }

  @Test
  void markClosedBreaksBlockedReceive() throws Exception {
    AQjmsSession s = newSession(false, Session.AUTO_ACKNOWLEDGE);
    s.setCloseCheckInterval(1);
    AtomicReference<Object> out = new AtomicReference<>();
    Thread t = blockedReceive(s.createReceiver(queue("MQ")), out);
    // markClosed from this thread ends the blocked receive within its 1 s slice, giving null or an
    // exception, after which the session refuses use with 131.
    s.markClosed();
    t.join(3000);
    assertFalse(t.isAlive());
    assertTrue(out.get() == null || out.get() instanceof JMSException, "" + out.get());
    code("131", IllegalStateException.class, s::createTextMessage);
  }

  @Test
  void closeCheckInterval() throws Exception {
    AQjmsSession s = newSession(false, Session.AUTO_ACKNOWLEDGE);
    code("123", JMSException.class, () -> s.setCloseCheckInterval(0));
    // The refused 0 leaves the default of 120 in place.
    assertEquals(120, s.getCloseCheckInterval());
    s.setCloseCheckInterval(1);
    assertEquals(1, s.getCloseCheckInterval());
    QueueReceiver r = s.createReceiver(queue("IQ"));
    AtomicReference<Object> out = new AtomicReference<>();
    Thread t = blockedReceive(r, out);
    // close waits for the receive, which notices the close at the end of its 1 s slice
    assertTimeoutPreemptively(Duration.ofMillis(2500), r::close);
    t.join(1000);
    // The receive ended with null rather than an exception.
    assertNull(out.get());
  }

  @Test
  void dequeueStatementCaching() throws Exception {
    Queue q = queue("SQ");
    QueueSender snd = session.createSender(q);
    for (String x : new String[] { "1", "2", "3" })
      snd.send(session.createTextMessage(x));
    QueueReceiver r = session.createReceiver(q);
    assertEquals("1", text(r.receive(1000)));
    // Caching is off by default, so no dequeue statement is kept.
    assertNull(session.deq_stmt);
    session.setDeqStmtCachingFlag(true);
    assertTrue(session.isDeqStmtCachingEnabled());
    assertEquals("2", text(r.receive(1000)));
    Object st = session.deq_stmt;
    assertNotNull(st);
    assertEquals("3", text(r.receive(1000)));
    // The next receive reuses the very statement stored by the previous one.
    assertSame(st, session.deq_stmt);
    assertNull(r.receiveNoWait());
  }
}
