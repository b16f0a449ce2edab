/*
 * Exercises queue administration, priority-ordered send and receive, timed waits, selectors,
 * navigation modes and argument checks on the AQjms classes. Destinations come from the base class
 * helpers or from prioQueue(); messages go out through send() and their bodies are read back
 * through text(). code() asserts both the exception class and its error code, which is how most
 * refusals are checked. Timed receives depend on the session's close check interval, which splits
 * one wait into slices.
 */
package oracle.jms;

import static org.junit.jupiter.api.Assertions.*;

import javax.jms.*;
import oracle.AQ.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Jobs 2-5: queue admin, send and receive, selectors, navigation; and the rules under them. */
class QueueJobsTest extends JobTestBase {

  /**
   * Fails unless e throws exactly something assignable to type and that exception's getErrorCode()
   * equals code.
   */
  static void code(String code, Class<? extends JMSException> type, Executable e) {
    assertEquals(code, assertThrows(type, e).getErrorCode());
  }

  /** A started queue in a table sorted by priority. */
  Queue prioQueue() throws Exception {
    // Sorting by priority and then enqueue time makes dequeue order follow priority, with ties
    // taken in arrival order.
    AQQueueTableProperty p = new AQQueueTableProperty("SYS.AQ$_JMS_TEXT_MESSAGE");
    p.setSortOrder("priority,enq_time");
    // The table and queue names are fixed, so this can be called only once per database.
    AQQueueTable t = session.createQueueTable("SCOTT", "PQT", p);
    AQjmsDestination q = (AQjmsDestination) session.createQueue(t, "PQ", new AQjmsDestinationProperty());
    q.start(session, true, true);
    return q;
  }

  void send(Queue q, String text, int prio) throws Exception {
    // Persistent and without expiration; a new sender is created on every call.
    session.createSender(q).send(session.createTextMessage(text), DeliveryMode.PERSISTENT, prio, 0);
  }

  static String text(Message m) throws JMSException {
    // A null message gives null, so an empty receive can be checked with assertNull.
    return m == null ? null : ((TextMessage) m).getText();
  }

  @Test
  void admin() throws Exception {
    Queue q = queue("Q");
    topic("T");
    assertEquals("SCOTT.Q", q.getQueueName());
    assertEquals("SCOTT.Q", session.createQueue("Q").getQueueName());
    // Both the bare name and the schema-qualified one resolve, and the lowercase schema comes back
    // upper-cased.
    assertEquals("SCOTT.Q", session.createQueue("scott.Q").getQueueName());
    assertEquals("SCOTT.T", session.createTopic("T").getTopicName());
    assertEquals("SCOTT.Q", session.getQueue("SCOTT", "Q").getQueueName());
    assertEquals("SCOTT.T", session.getTopic("SCOTT", "T").getTopicName());
    assertEquals("Q_QT", session.getQueueTable("SCOTT", "Q_QT").getName());
    // a looked-up queue is usable
    Queue byName = session.createQueue("Q");
    session.createSender(byName).send(session.createTextMessage("a"));
    assertEquals("a", text(session.createReceiver(q).receive(1000)));
    // lookups of the wrong kind or of nothing answer null
    assertNull(session.createQueue("T"));
    assertNull(session.createTopic("Q"));
    assertNull(session.createQueue("NONE"));

    // getJmsDestination maps a raw AQ queue back to a JMS destination of the right kind; for R,
    // whose payload is SCOTT.MYTYPE rather than a JMS type, it answers null.
    AQOracleSession aq = new AQOracleSession(session.getDBConnection());
    AQjmsDestination d = (AQjmsDestination) session.getJmsDestination(aq.getQueue("SCOTT", "Q"));
    assertTrue(d.isQueue());
    assertEquals("SCOTT.Q", d.getCompleteName());
    assertTrue(((AQjmsDestination) session.getJmsDestination(aq.getQueue("SCOTT", "T"))).isTopic());
    create("R", "SCOTT.MYTYPE", false);
    assertNull(session.getJmsDestination(aq.getQueue("SCOTT", "R")));

    // the kind checks
    AQQueueTable single = session.getQueueTable("SCOTT", "Q_QT");
    AQQueueTable multi = session.getQueueTable("SCOTT", "T_QT");
    AQjmsDestinationProperty prop = new AQjmsDestinationProperty();
    // Each misuse has its own code: looking up or creating a destination of the wrong kind for the
    // table, a null property, a null table, and an exception queue created as a topic.
    code("130", AQjmsException.class, () -> session.getQueue("SCOTT", "T"));
    code("142", AQjmsException.class, () -> session.getTopic("SCOTT", "Q"));
    code("142", AQjmsException.class, () -> session.createTopic(single, "X", prop));
    code("144", AQjmsException.class, () -> session.createQueue(multi, "X", prop));
    code("121", AQjmsException.class, () -> session.createQueue(single, "X", null));
    code("121", AQjmsException.class, () -> session.createTopic(multi, "X", null));
    code("187", AQjmsException.class, () -> session.createQueue(null, "X", prop));
    code("187", AQjmsException.class, () -> session.createTopic(null, "X", prop));
    AQjmsDestinationProperty exq = new AQjmsDestinationProperty();
    exq.setQueueType(AQQueueProperty.EXCEPTION_QUEUE);
    code("151", AQjmsException.class, () -> session.createTopic(multi, "X", exq));
    // Creating Q a second time in its own table is refused with 24006.
    assertEquals("24006", assertThrows(AQjmsException.class,
        () -> session.createQueue(single, "Q", prop)).getErrorCode());
  }

  @Test
  void sendAndReceive() throws Exception {
    Queue q = prioQueue();
    // Sent with priorities 7, 2, 5 and 8; the ascending sort makes receives return a, b, c and
    // then d.
    send(q, "c", 7);
    send(q, "a", 2);
    send(q, "b", 5);
    TextMessage m = session.createTextMessage("d");
    m.setJMSCorrelationID("corr");
    session.createSender(q).send(m, DeliveryMode.PERSISTENT, 8, 0);
    QueueReceiver r = session.createReceiver(q);
    // lower database priority first
    Message a = r.receive();
    assertEquals("a", text(a));
    assertEquals(2, a.getJMSPriority());
    assertEquals("b", text(r.receive(1000)));
    assertEquals("c", text(r.receiveNoWait()));
    Message d = r.receive(1000);
    assertEquals("corr", d.getJMSCorrelationID());
    assertEquals(8, d.getJMSPriority());
    assertFalse(d.getJMSRedelivered());
    assertNull(r.receiveNoWait());
    // 2500 ms rounds up to 3 s, waited in slices of the close check interval: 2 s, then 1 s;
    // a timed-out slice is retried and only the last one answers null
    session.setCloseCheckInterval(2);
    long t0 = System.currentTimeMillis();
    assertNull(r.receive(2500));
    long t = System.currentTimeMillis() - t0;
    // Allows about 100 ms of early timing and 800 ms of overrun; a single 2 s slice or a plain 2.5
    // s wait would fall below 2900.
    assertTrue(t >= 2900 && t < 3800, "waited " + t);
  }

  @Test
  void messageInLaterSlice() throws Exception {
    Queue q = queue("Q");
    // The sender uses its own connection and thread, so the message arrives while the receiver is
    // already blocked.
    AQjmsConnection c2 = another();
    Session s2 = c2.createSession(false, Session.AUTO_ACKNOWLEDGE);
    Thread th = new Thread(() -> {
      try {
        // 1200 ms falls after the first 1 s slice has timed out and inside the second one.
        Thread.sleep(1200);
        s2.createProducer(q).send(s2.createTextMessage("late"));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    session.setCloseCheckInterval(1);
    th.start();
    // waited in 1 s slices; the message comes in the second
    assertEquals("late", text(session.createReceiver(q).receive(3000)));
    th.join();
    c2.close();
  }

  @Test
  void expiration() throws Exception {
    Queue q = queue("Q");
    QueueSender s = session.createSender(q);
    s.send(session.createTextMessage("a"), DeliveryMode.PERSISTENT, 4, 60000);
    s.send(session.createTextMessage("b"));
    QueueReceiver r = session.createReceiver(q);
    Message a = r.receive(1000);
    // Expiration is the send timestamp plus the 60000 ms time to live, and a default send with no
    // time to live gives 0.
    assertEquals(a.getJMSTimestamp() + 60000, a.getJMSExpiration());
    assertEquals(0, r.receive(1000).getJMSExpiration());
  }

  @Test
  void selectors() throws Exception {
    Queue q = queue("Q");
    QueueSender s = session.createSender(q);
    TextMessage[] m = new TextMessage[4];
    for (int i = 0; i < 4; i++) {
      m[i] = session.createTextMessage("m" + i);
      m[i].setIntProperty("n", i);
      m[i].setStringProperty("color", i % 2 == 0 ? "red" : "blue");
      m[i].setJMSCorrelationID("c" + i);
      m[i].setBooleanProperty("odd", i % 2 == 1);
      s.send(m[i]);
    }
    // The message id is only assigned by the send.
    String id = m[2].getJMSMessageID();
    assertEquals("m2", text(session.createReceiver(q, "JMSMessageID = '" + id + "'").receive(1000)));
    assertEquals("m1", text(session.createReceiver(q, "JMSCorrelationID = 'c1'").receive(1000)));
    QueueReceiver r = session.createReceiver(q, "color = 'red' AND n > 1");
    // m2 was already taken by the id selector and m3 is blue, so nothing matches until m2 is sent
    // again.
    assertNull(r.receiveNoWait());
    s.send(m[2]);
    assertEquals("m2", text(r.receive(1000)));
    // a taken message id is no longer found
    assertNull(session.createReceiver(q, "JMSMessageID = '" + id + "'").receive(1000));
    // Left are m0 and m3, since m1 went to the correlation selector; only m3 is odd, and m0 is
    // then the only message remaining.
    assertEquals("m3", text(session.createReceiver(q, "odd = TRUE").receiveNoWait()));
    assertEquals("m0", text(session.createReceiver(q).receiveNoWait()));
  }

  @Test
  void selectorTypes() {
    // Spaces around the selector and around = are accepted; the text after ID: becomes the id
    // bytes, so 0A gives 10 and Ff gives -1.
    AQjmsSelector s = new AQjmsSelector(" JMSMessageID='ID:0AFf' ", 10, 1, true);
    assertEquals(30, s.getSelectorType());
    assertArrayEquals(new byte[] { 10, -1 }, s.getSelectorMessageId());
    // A doubled quote inside the literal is unescaped to a single quote.
    s = new AQjmsSelector("JMSCorrelationID = 'a''b'", 20, 1, true);
    assertEquals(20, s.getSelectorType());
    assertEquals("a'b", s.getSelectorCorrelationId());
    // With an extra condition the type depends on the other arguments: 10 with 1 or 2 gives 50, 20
    // with 1 or 3 gives 10, and 20 with 2 gives 40 and keeps the text as the ADT rule.
    String c = "JMSCorrelationID = 'a' AND n = 1";
    assertEquals(50, new AQjmsSelector(c, 10, 1, true).getSelectorType());
    assertEquals(50, new AQjmsSelector("JMSMessageID = 'ID:0A' OR n = 1", 10, 2, true).getSelectorType());
    assertEquals(10, new AQjmsSelector(c, 20, 1, true).getSelectorType());
    assertEquals(10, new AQjmsSelector(c, 20, 3, true).getSelectorType());
    s = new AQjmsSelector(c, 20, 2, true);
    assertEquals(40, s.getSelectorType());
    assertEquals(c, s.getAdtRule());
    assertEquals(c, new AQjmsSelector(c, 10, 1, true).getRule());
  }

  @Test
  void navigationNoDataSignature() throws Exception {
    Queue q = prioQueue();
    AQjmsConsumer r = (AQjmsConsumer) session.createReceiver(q);
    // A new consumer starts in mode 3.
    assertEquals(3, r.getNavigationMode());
    send(q, "a", 5);
    send(q, "b", 5);
    assertEquals("a", text(r.receive(1000)));
    send(q, "c", 1);
    // c sorts before b, but this consumer carries on from its position after a, so c is passed
    // over.
    send(q, "d", 5);
    // next message continues after a, past c which sorts first
    assertEquals("b", text(r.receive(1000)));
    // a new consumer's first receive starts at the first message
    assertEquals("c", text(session.createReceiver(q).receive(1000)));
    assertEquals("d", text(r.receive(1000)));
    send(q, "e", 5);
    send(q, "f", 1);
    // Mode 1 restarts from the head of the queue, where f (priority 1) sorts ahead of e.
    r.setNavigationMode(1);
    assertEquals(1, r.getNavigationMode());
    assertEquals("f", text(r.receive(1000)));
    // Mode 4 is refused with 128, and the mode stays 1.
    code("128", AQjmsException.class, () -> r.setNavigationMode(4));
    assertEquals(1, r.getNavigationMode());

    // receiveNoData removes e without answering it
    r.receiveNoData();
    assertNull(r.receiveNoWait());
    // On the now empty queue receiveNoData(0) is refused with 120.
    code("120", AQjmsException.class, () -> r.receiveNoData(0));
    send(q, "g", 5);
    // receiveSignature answers the message and also removes it.
    assertEquals("g", text(r.receiveSignature(1000)));
    assertNull(r.receiveNoWait());
  }

  @Test
  void receiveNoDataIsFinalOutsideTransaction() throws Exception {
    Queue q = queue("Q");
    send(q, "j", 4);
    // A separate session, so closing it cannot affect the session the later check uses.
    AQjmsSession s = (AQjmsSession) conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
    ((AQjmsQueueReceiver) s.createReceiver(q)).receiveNoData();
    // The close does not bring j back, so the removal was final without any commit.
    s.close();
    assertNull(session.createReceiver(q).receiveNoWait());
  }

  @Test
  void argumentChecks() throws Exception {
    Queue q = queue("Q");
    // An interval of 0 is refused.
    code("123", AQjmsException.class, () -> session.setCloseCheckInterval(0));
    // The direct constructor refuses these arguments with 124.
    code("124", AQjmsException.class, () -> new AQjmsConsumer(session, q, 10, 6, null, null));
    // A queue receiver on a topic is refused with 125.
    code("125", InvalidDestinationException.class, () -> session.createReceiver(topic("T")));
    AQjmsConsumer r = (AQjmsConsumer) session.createReceiver(q);
    send(q, "a", 4);
    // While the connection is stopped, receive times out with null even though a is waiting, and
    // receiveNoData and receiveSignature throw 113 instead.
    conn.stop();
    assertNull(r.receive(1000));
    code("113", AQjmsException.class, () -> r.receiveNoData(0));
    code("113", AQjmsException.class, () -> r.receiveSignature(0));
    conn.start();
    // After start the same consumer gets a, so the stopped receives left it in place.
    assertEquals("a", text(r.receiveSignature(0)));
  }
}
