/*
 * Tests the queue and topic browsers against their consumers. send fills queue Q with text
 * messages whose int property n counts from 1, and texts drains an enumeration into a list of
 * their texts. The tests check order and restart, that a browse leaves messages in place, and lock
 * mode against a second connection. They also check that purgeSeen removes only messages already
 * handed out, browsing by message id, and that a browse leaves a receiver's place alone. Topic
 * browsers are checked per subscriber, with and without a selector.
 */
package oracle.jms;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import javax.jms.*;
import org.junit.jupiter.api.Test;

class BrowserJobsTest extends JobTestBase {
  static String text(Message m) throws JMSException {
    // A null message gives null, so an empty receiveNoWait can be compared directly.
    return m == null ? null : ((TextMessage) m).getText();
  }

  static List<String> texts(Enumeration<?> e) throws JMSException {
    List<String> l = new ArrayList<String>();
    // Each nextElement of a browser enumeration also records the message id in that browser's seen
    // table, which purgeSeen later uses.
    while (e.hasMoreElements())
      l.add(text((Message) e.nextElement()));
    return l;
  }

  // sends the texts with property n = 1, 2, ...
  Queue send(String... texts) throws Exception {
    Queue q = queue("Q");
    QueueSender s = session.createSender(q);
    for (int i = 0; i < texts.length; i++) {
      TextMessage m = session.createTextMessage(texts[i]);
      // n gives the browse selector in the first test something to filter on: "n = 2" keeps only
      // the second text.
      m.setIntProperty("n", i + 1);
      s.send(m);
    }
    return q;
  }

  @Test
  void browseListsInOrderAndLeavesMessages() throws Exception {
    Queue q = send("a", "b", "c");
    QueueBrowser b = session.createBrowser(q);
    assertEquals(asList("a", "b", "c"), texts(b.getEnumeration()));
    assertEquals(asList("a", "b", "c"), texts(b.getEnumeration())); // a new enumeration restarts
    assertEquals(asList("b"), texts(session.createBrowser(q, "n = 2").getEnumeration()));
    // Receiving all three afterwards, in order, shows that neither browser removed anything.
    QueueReceiver r = session.createReceiver(q);
    for (String s : new String[] { "a", "b", "c" })
      assertEquals(s, text(r.receiveNoWait()));
  }

  @Test
  void lockMessageHoldsBrowsedUntilCommit() throws Exception {
    Queue q = send("a", "b");
    AQjmsSession ts = (AQjmsSession) conn.createSession(true, Session.SESSION_TRANSACTED);
    // The transacted session's browser in lock mode hands out "a", which holds it until the
    // commit.
    assertEquals("a", text((Message) ts.createBrowser(q, null, true).getEnumeration().nextElement()));
    AQjmsConnection c2 = another();
    try {
      QueueSession s2 = (QueueSession) c2.createSession(false, Session.AUTO_ACKNOWLEDGE);
      QueueReceiver r = s2.createReceiver(q);
      // The second connection skips the locked "a" and gets "b", and then gets nothing while the
      // lock stands.
      assertEquals("b", text(r.receiveNoWait()));
      assertNull(r.receiveNoWait());
      // The commit releases the lock, so a new receiver on the second connection can get "a".
      ts.commit();
      assertEquals("a", text(s2.createReceiver(q).receiveNoWait())); // a first receive: from the first message
    } finally {
      c2.close();
    }
  }

  @Test
  void purgeSeenRemovesOnlyHandedOut() throws Exception {
    Queue q = send("a", "b", "c");
    AQjmsQueueBrowser b = (AQjmsQueueBrowser) session.createBrowser(q);
    Enumeration<?> e = b.getEnumeration();
    e.nextElement();
    e.nextElement();
    assertTrue(e.hasMoreElements()); // c fetched ahead but not handed out
    // Removes a and b, whose ids nextElement recorded; c stays because hasMoreElements only
    // fetched it ahead.
    b.purgeSeen();
    assertEquals(asList("c"), texts(b.getEnumeration()));
    b.purgeSeen(); // only c now: a and b were forgotten
    // The second enumeration handed out c, so the second purge removed it and the queue is now
    // empty.
    assertNull(session.createReceiver(q).receiveNoWait());
  }

  @Test
  void browseByMessageIdListsItOnce() throws Exception {
    Queue q = send("m1", "m2", "m3", "m4");
    Enumeration<?> all = session.createBrowser(q).getEnumeration();
    all.nextElement();
    String id = ((Message) all.nextElement()).getJMSMessageID();
    // A selector of exactly this form becomes a message-id selector (type 30) in AQjmsSelector,
    // with the hex after ID: as the id bytes.
    Enumeration<?> e = session.createBrowser(q, "JMSMessageID = '" + id + "'").getEnumeration();
    assertEquals("m2", text((Message) e.nextElement()));
    // Only m2 matches, so the enumeration ends after one message.
    assertFalse(e.hasMoreElements());
  }

  @Test
  void browseLeavesReceiverPlace() throws Exception {
    Queue q = send("a");
    QueueReceiver r = session.createReceiver(q);
    // The receiver has consumed "a" before the browse, so the browser sees only the two later
    // messages.
    assertEquals("a", text(r.receiveNoWait()));
    QueueSender s = session.createSender(q);
    s.send(session.createTextMessage("x1"));
    s.send(session.createTextMessage("x2"));
    assertEquals(asList("x1", "x2"), texts(session.createBrowser(q).getEnumeration()));
    // The browser's restart, done on its own consumer, leaves the receiver's place unchanged: it
    // still gets x1 and then x2.
    assertEquals("x1", text(r.receiveNoWait()));
    assertEquals("x2", text(r.receiveNoWait()));
  }

  @Test
  void topicBrowserListsWhatSubscriberWouldGet() throws Exception {
    Topic t = topic("T");
    // RED's rule limits it to red messages; ALL has no rule, so it gets both.
    TopicSubscriber red = session.createDurableSubscriber(t, "RED", "color = 'red'", false);
    session.createDurableSubscriber(t, "ALL");
    TopicPublisher p = session.createPublisher(t);
    for (String c : new String[] { "red", "blue" }) {
      TextMessage m = session.createTextMessage(c);
      m.setStringProperty("color", c);
      p.publish(m);
    }
    // Browsing as RED shows only what RED would receive, without consuming it.
    assertEquals(asList("red"), texts(session.createBrowser(t, "RED").getEnumeration()));
    assertEquals(asList("red", "blue"), texts(session.createBrowser(t, "ALL").getEnumeration()));
    // The browser's own selector filters further. AQjmsTopicBrowser rebuilds it as a queue-style
    // selector (destType 10), so it acts as a dequeue condition for ALL.
    assertEquals(asList("blue"), texts(session.createBrowser(t, "ALL", "color = 'blue'").getEnumeration()));
    // After all three browses, RED still receives "red", so browsing consumed nothing.
    assertEquals("red", text(red.receiveNoWait()));
  }
}
