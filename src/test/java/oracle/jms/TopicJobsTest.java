/*
 * Tests topic subscriptions on the AQ JMS session: durable and non-durable subscribers with
 * selectors and noLocal, lookup and unsubscribe by name, name cutting, remote subscribers,
 * recipient-list receivers, the mode switched by the oracle.jms.j2eeCompliant system property, and
 * the error codes for bad arguments. Each test gets its destinations and connections from the base
 * class, publishes with pub and reads with got, so an empty subscription shows as null at once.
 * Failures are checked through code, which asserts the exception type and returns the vendor error
 * code string. The tests that set the system property clear it in finally, so later tests run in
 * the default mode.
 */
package oracle.jms;

import static org.junit.jupiter.api.Assertions.*;

import javax.jms.*;
import oracle.AQ.AQQueueTableProperty;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class TopicJobsTest extends JobTestBase {
  /**
   * receiveNoWait returns null when nothing is waiting, so a test can assert an empty subscription
   * without blocking; a message that is not a TextMessage fails the cast.
   */
  static String got(MessageConsumer c) throws JMSException {
    TextMessage m = (TextMessage) c.receiveNoWait();
    return m == null ? null : m.getText();
  }

  /**
   * A null color leaves the property unset, so no selector on color can match that message; each
   * call makes a new publisher on s and does not close it.
   */
  static void pub(Session s, Topic t, String text, String color) throws JMSException {
    TextMessage m = s.createTextMessage(text);
    if (color != null)
      m.setStringProperty("color", color);
    ((TopicSession) s).createPublisher(t).publish(m);
  }

  /**
   * assertThrows also accepts a subclass of type; the code comes back as a string, so callers
   * compare it with values such as "24035".
   */
  static String code(Class<? extends JMSException> type, Executable e) {
    return assertThrows(type, e).getErrorCode();
  }

  /**
   * ALL has no selector and gets a then b in publish order; RED gets only a, so each durable
   * subscriber keeps its own copy, filtered by its own selector.
   */
  @Test
  void durableSubscribersWithRules() throws Exception {
    Topic t = topic("T");
    TopicSubscriber all = session.createDurableSubscriber(t, "ALL");
    TopicSubscriber red = session.createDurableSubscriber(t, "RED", "color = 'red'", false);
    pub(session, t, "a", "red");
    pub(session, t, "b", "blue");
    assertEquals("a", got(all));
    assertEquals("b", got(all));
    assertNull(got(all));
    assertEquals("a", got(red));
    assertNull(got(red));
  }

  // noLocal with no, a blank and an OR selector: own connection's messages never, others' by the selector
  @Test
  void noLocal() throws Exception {
    Topic t = topic("T");
    TopicSubscriber none = session.createDurableSubscriber(t, "N1", null, true);
    TopicSubscriber blank = session.createDurableSubscriber(t, "N2", "  ", true);
    TopicSubscriber or = session.createDurableSubscriber(t, "N3", "color = 'red' OR color = 'blue'", true);
    pub(session, t, "local", "red");
    // Publishes from this second connection are not local, while "local", sent through session, is
    // dropped by all three subscribers made on that same connection.
    AQjmsConnection c2 = another();
    try {
      Session s2 = c2.createSession(false, Session.AUTO_ACKNOWLEDGE);
      pub(s2, t, "remote", "red");
      pub(s2, t, "green", "green");
    } finally {
      c2.close();
    }
    // A null and a blank selector act alike: both get remote and green in publish order and
    // nothing more.
    for (TopicSubscriber s : new TopicSubscriber[] { none, blank }) {
      assertEquals("remote", got(s));
      assertEquals("green", got(s));
      assertNull(got(s));
    }
    // The OR selector passes remote, which is red, and drops green, so noLocal and the selector
    // both apply.
    assertEquals("remote", got(or));
    assertNull(got(or));
  }

  /**
   * For each subscriber the test reads a, closes it and then publishes b; the generated name finds
   * no durable subscriber, and a new durable subscriber under that name starts empty, so b was not
   * kept for the closed one.
   */
  @Test
  void nonDurableSubscriptionGoesWithClose() throws Exception {
    Topic t = topic("T");
    TopicSubscriber[] subs = { session.createSubscriber(t), session.createSubscriber(t, "color = 'red'", false) };
    pub(session, t, "a", "red");
    for (TopicSubscriber s : subs) {
      assertEquals("a", got(s));
      String name = ((AQjmsConsumer) s).cons_name;
      s.close();
      pub(session, t, "b", "red");
      assertNull(session.getDurableSubscriber(t, name));
      assertNull(got(session.createDurableSubscriber(t, name)));
    }
  }

  /**
   * Both subscribers are closed before a is published, yet A still gets a through
   * getDurableSubscriber, so a closed durable subscription keeps collecting messages.
   */
  @Test
  void getDurableSubscriberAndUnsubscribe() throws Exception {
    Topic t = topic("T");
    session.createDurableSubscriber(t, "A").close();
    session.createDurableSubscriber(t, "B").close();
    pub(session, t, "a", null);
    assertNull(session.getDurableSubscriber(t, "NONE"));
    assertEquals("a", got(session.getDurableSubscriber(t, "A")));
    session.unsubscribe("A");
    session.unsubscribe(t, "B");
    assertNull(session.getDurableSubscriber(t, "A"));
    assertNull(session.getDurableSubscriber(t, "B"));
    // A repeated unsubscribe fails differently by form: by name alone with
    // InvalidDestinationException, by topic and name with error code 24035.
    assertThrows(InvalidDestinationException.class, () -> session.unsubscribe("A"));
    assertEquals("24035", code(AQjmsException.class, () -> session.unsubscribe(t, "B")));
  }

  // a name is cut to 30 characters: the long name and any sharing its first 30 find the subscriber
  @Test
  void longNamesAreCutTo30() throws Exception {
    Topic t = topic("T");
    String name = "SUBSCRIBER_NAME_LONGER_THAN_THIRTY";
    session.createDurableSubscriber(t, name).close();
    pub(session, t, "a", null);
    // The name has 34 characters; its first 30 plus X has 31, and after cutting both read
    // SUBSCRIBER_NAME_LONGER_THAN_TH, so this lookup finds the subscriber made under the long
    // name.
    assertEquals("a", got(session.getDurableSubscriber(t, name.substring(0, 30) + "X")));
    // The full 34-character name is cut the same way here, so it removes that subscriber.
    session.unsubscribe(name);
    assertNull(session.getDurableSubscriber(t, name));
  }

  @Test
  void j2eeCompliantMode() throws Exception {
    // The topic gets its own multi-consumer table sorted by priority and then enqueue time; the
    // priority order checked below rests on this sort order.
    AQQueueTableProperty p = new AQQueueTableProperty("SYS.AQ$_JMS_TEXT_MESSAGE");
    p.setMultiConsumer(true);
    p.setSortOrder("priority,enq_time");
    AQjmsDestination t = (AQjmsDestination) session.createTopic(
        session.createQueueTable("SCOTT", "PT_QT", p), "PT", new AQjmsDestinationProperty());
    t.start(session, true, true);
    AQjmsConnection c2 = (AQjmsConnection) factory.createConnection();
    // Set after c2 exists and before its session is made; finally clears it so the mode does not
    // carry into other tests.
    System.setProperty("oracle.jms.j2eeCompliant", "true");
    try {
      c2.setClientID("T2_" + System.nanoTime());
      c2.start();
      AQjmsSession s = (AQjmsSession) c2.createSession(false, Session.AUTO_ACKNOWLEDGE);
      TopicSubscriber j = s.createDurableSubscriber(t, "J");
      // In this mode, a second durable subscriber named J, made while the first is open, fails
      // with 240.
      assertEquals("240", code(JMSException.class, () -> s.createDurableSubscriber(t, "J")));
      assertNotNull(s.forceCreateOldSubscriber(t, "J")); // the old path asks no map
      // Unsubscribing J while its subscriber is open fails with 241; once it is closed, J can be
      // subscribed again and later unsubscribed.
      assertEquals("241", code(JMSException.class, () -> s.unsubscribe(t, "J")));
      j.close();
      j = s.createDurableSubscriber(t, "J");
      // JMS priority 2 is stored as 7, 7 as 2: the 7 comes first, both read back as sent
      TopicPublisher pp = s.createPublisher(t);
      pp.publish(s.createTextMessage("p2"), DeliveryMode.PERSISTENT, 2, 0);
      pp.publish(s.createTextMessage("p7"), DeliveryMode.PERSISTENT, 7, 0);
      Message m = j.receiveNoWait();
      assertEquals("p7", ((TextMessage) m).getText());
      assertEquals(7, m.getJMSPriority());
      assertEquals(2, j.receiveNoWait().getJMSPriority());
      j.close();
      s.unsubscribe(t, "J");
      assertNull(s.getDurableSubscriber(t, "J"));
    } finally {
      System.clearProperty("oracle.jms.j2eeCompliant");
      c2.close();
    }
  }

  /**
   * In this mode too, once closed, a non-durable subscriber's generated name finds no durable
   * subscriber; the lookup goes through the other session.
   */
  @Test
  void j2eeNonDurableSubscriberGoesWithClose() throws Exception {
    Topic t = topic("T");
    AQjmsConnection c2 = (AQjmsConnection) factory.createConnection();
    System.setProperty("oracle.jms.j2eeCompliant", "true");
    try {
      c2.setClientID("J08CLIENT");
      c2.start();
      TopicSubscriber sub = ((TopicSession) c2.createSession(false, Session.AUTO_ACKNOWLEDGE)).createSubscriber(t);
      String name = ((AQjmsConsumer) sub).cons_name;
      sub.close();
      assertNull(session.getDurableSubscriber(t, name));
    } finally {
      System.clearProperty("oracle.jms.j2eeCompliant");
      c2.close();
    }
  }

  @Test
  void remoteSubscriber() throws Exception {
    Topic t = topic("T");
    AQjmsAgent r = new AQjmsAgent();
    r.setName("R");
    // The address names a queue on another database, which makes R remote; argumentErrors shows an
    // agent without an address is rejected with 197.
    r.setAddress("SCOTT.FAR@OTHERDB");
    // Unsubscribing an agent with no subscription gives 24035, both before creation and after the
    // real unsubscribe.
    assertEquals("24035", code(AQjmsException.class, () -> session.unsubscribe(t, r)));
    session.createRemoteSubscriber(t, r, "color = 'red'");
    session.createRemoteSubscriber(t, r, null); // exists: altered
    pub(session, t, "a", "red");
    assertNull(got(session.createTopicReceiver(t, "R", null))); // no local delivery
    session.unsubscribe(t, r);
    assertEquals("24035", code(AQjmsException.class, () -> session.unsubscribe(t, r)));
  }

  @Test
  void topicReceiverGetsRecipientListMessages() throws Exception {
    Topic t = topic("T");
    TopicSubscriber sub = session.createDurableSubscriber(t, "SUB");
    AQjmsTopicReceiver rcv = session.createTopicReceiver(t, "RCV", null);
    AQjmsAgent a = new AQjmsAgent();
    a.setName("RCV");
    ((AQjmsProducer) session.createPublisher(t)).publish(session.createTextMessage("a"), new AQjmsAgent[] { a });
    // The publish names RCV as its only recipient, so the receiver gets a and SUB, left out of the
    // list, gets nothing.
    assertEquals("a", got(rcv));
    assertNull(got(sub));
  }

  @Test
  void argumentErrors() throws Exception {
    Topic t = topic("T");
    // The queue is held as a Topic so the topic methods accept it at compile time; each of them
    // then rejects it with 126.
    Topic q = queue("Q");
    // A null subscriber name gives 116 on create, lookup and unsubscribe alike.
    assertEquals("116", code(JMSException.class, () -> session.createDurableSubscriber(t, null)));
    assertEquals("116", code(JMSException.class, () -> session.getDurableSubscriber(t, null)));
    assertEquals("116", code(JMSException.class, () -> session.unsubscribe(t, (String) null)));
    assertEquals("126", code(InvalidDestinationException.class, () -> session.createDurableSubscriber(q, "X")));
    assertEquals("126", code(InvalidDestinationException.class, () -> session.createTopicReceiver(q, "X", null)));
    assertEquals("126", code(InvalidDestinationException.class, () -> session.createBrowser(q, "X")));
    assertThrows(InvalidDestinationException.class, () -> session.createDurableSubscriber(null, "X"));
    assertThrows(InvalidDestinationException.class, () -> session.unsubscribe("NEVER"));
    AQjmsAgent local = new AQjmsAgent();
    local.setName("R");
    // An agent with no address gives 197; a null agent gives 105.
    assertEquals("197", code(JMSException.class, () -> session.createRemoteSubscriber(t, local, null)));
    assertEquals("105", code(JMSException.class, () -> session.createRemoteSubscriber(t, null, null)));
    AQjmsSession ls = (AQjmsSession) conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
    // With a message listener set on the session, both creating and looking up a durable
    // subscriber fail with 107.
    ls.setMessageListener(m -> { });
    assertEquals("107", code(JMSException.class, () -> ls.createDurableSubscriber(t, "X")));
    assertEquals("107", code(JMSException.class, () -> ls.getDurableSubscriber(t, "X")));
  }
}
