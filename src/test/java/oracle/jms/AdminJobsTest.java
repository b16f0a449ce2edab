/*
 * Tests session admin calls and unusual payloads. The agent and privilege tests run each call once
 * to succeed, then again to fail with a given JMS error code, and finally pass null arguments. The
 * ADT test sends Point payloads and reads them back through a Point used as the factory. It also
 * checks which combinations of factory and queue are refused. The ANYDATA test compares an oci8
 * round trip with a thin receive, which is refused. The last test checks the class names in the
 * consumer's JNDI Reference.
 */
package oracle.jms;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;

import javax.jms.*;
import javax.naming.Reference;

import oracle.AQ.AQQueueTableProperty;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Agent and privilege admin, ADT and SYS.ANYDATA payloads, the consumer's JNDI reference. */
class AdminJobsTest extends JobTestBase {

  static void code(String code, Executable e) {
    // Requires the call to throw a JMSException and compares its error code as a string, so a
    // different exception type or code fails the test.
    assertEquals(code, assertThrows(JMSException.class, e).getErrorCode());
  }

  /** A point of the database type SCOTT.POINT_T (one attribute, its label), and its factory. */
  static class Point implements ORAData, ORADataFactory {
    final String label;
    Point(String label) { this.label = label; }
    public Datum toDatum(Connection c) { return new STRUCT("SCOTT.POINT_T", new Object[] { label }); }
    /**
     * Used as the receiver's factory: a null datum gives null, and otherwise the first struct
     * attribute becomes the label.
     */
    public ORAData create(Datum d, int type) {
      return d == null ? null : new Point((String) ((STRUCT) d).getAttributes()[0]);
    }
  }

  /**
   * Each call builds a new agent object; the test expects a second bind of another B1 object to
   * fail, so the duplicate is judged by the agent's values rather than by object identity.
   */
  static AQjmsAgent agent(String name) throws Exception {
    AQjmsAgent a = new AQjmsAgent();
    a.setName(name);
    a.setAddress("addr");
    return a;
  }

  @Test
  void agentAdmin() throws Exception {
    session.createAQAgent("AG1");
    // The test expects "ag1" to clash with "AG1", so agent names differ here only by case.
    code("24089", () -> session.createAQAgent("ag1"));
    session.alterAQAgent("AG1", true, false, "cert");
    code("24088", () -> session.alterAQAgent("NONE", false, false, null));
    session.enableDBAccess("AG1", "SCOTT");
    code("24088", () -> session.enableDBAccess("NONE", "SCOTT"));
    session.disableDBAccess("AG1", "SCOTT");
    code("24088", () -> session.disableDBAccess("NONE", "SCOTT"));
    session.dropAQAgent("AG1");
    // After the drop, AG1 fails with the same code as the name NONE that never existed.
    code("24088", () -> session.dropAQAgent("AG1"));
    session.bindAgent(agent("B1"), null);
    code("24089", () -> session.bindAgent(agent("B1"), null));
    session.unbindAgent(agent("B1"));
    code("24088", () -> session.unbindAgent(agent("B1")));
    // argument checks
    code("229", () -> session.createAQAgent(null));
    code("229", () -> session.alterAQAgent(null, false, false, null));
    code("229", () -> session.dropAQAgent(null));
    code("229", () -> session.enableDBAccess("AG1", null));
    code("229", () -> session.disableDBAccess(null, "SCOTT"));
    // A null agent object gives 105, while null names give 229.
    code("105", () -> session.bindAgent(null, null));
    code("105", () -> session.unbindAgent(null));
  }

  @Test
  void systemPrivileges() throws Exception {
    session.grantSystemPrivilege("ENQUEUE_ANY", "SCOTT", true);
    session.revokeSystemPrivilege("ENQUEUE_ANY", "SCOTT");
    // DROP_ANY is refused with 24100 by both grant and revoke, whether or not the admin option is
    // set.
    code("24100", () -> session.grantSystemPrivilege("DROP_ANY", "SCOTT", false));
    code("24100", () -> session.revokeSystemPrivilege("DROP_ANY", "SCOTT"));
    // After close, an admin call throws IllegalStateException with code 131 instead of reaching
    // the database.
    session.close();
    assertEquals("131", assertThrows(javax.jms.IllegalStateException.class,
        () -> session.grantSystemPrivilege("ENQUEUE_ANY", "SCOTT", false)).getErrorCode());
  }

  @Test
  void adtPayloadWithFactory() throws Exception {
    Queue q = create("PQ", "SCOTT.POINT_T", false);
    QueueSender snd = session.createSender(q);
    for (String s : new String[] { "p1", "p2" }) {
      AdtMessage m = session.createORAMessage(new Point(s));
      m.setJMSCorrelationID(s);
      snd.send(m);
    }
    // p1 was sent first, but the correlation-id selector picks p2. The Point passed in is only the
    // factory that rebuilds the payload.
    Message got = session.createReceiver(q, "JMSCorrelationID = 'p2'", new Point(null)).receive(1000);
    assertEquals("p2", ((Point) ((AdtMessage) got).getAdtPayload()).label);
    assertEquals("p2", got.getJMSCorrelationID());
    // factory checks: required for ADT payloads, refused for JMS and SYS.ANYDATA ones
    code("137", () -> session.createReceiver(q));
    // An object that is not a factory gives 222, which differs from the 137 for no factory at all.
    code("222", () -> session.createReceiver(q, null, "no factory"));
    code("136", () -> session.createReceiver(queue("TQ"), null, new Point(null)));
    code("223", () -> session.createReceiver(create("AQ", "SYS.ANYDATA", false), null, new Point(null)));
  }

  @Test
  void anyDataQueue() throws Exception {
    // over oci8 a text message comes back from an ANYDATA queue as a TextMessage
    AQjmsConnection oci = (AQjmsConnection) factory("oci8").createConnection();
    try {
      oci.start();
      AQjmsSession s = (AQjmsSession) oci.createSession(false, Session.AUTO_ACKNOWLEDGE);
      AQjmsDestination q = (AQjmsDestination) s.createQueue(
          s.createQueueTable("SCOTT", "ANY_QT", new AQQueueTableProperty("SYS.ANYDATA")),
          "ANYQ", new AQjmsDestinationProperty());
      q.start(s, true, true);
      TextMessage m = s.createTextMessage("any");
      // The string property is set so the receive can show that properties come back as well as
      // the text.
      m.setStringProperty("k", "v");
      s.createSender(q).send(m);
      TextMessage got = (TextMessage) s.createReceiver(q).receive(1000);
      assertEquals("any", got.getText());
      assertEquals("v", got.getStringProperty("k"));
    } finally {
      // The oci8 connection is closed even when an assertion fails, before the thin part of the
      // test runs.
      oci.close();
    }
    // over thin the receive is refused
    Queue q = create("ANYQ", "SYS.ANYDATA", false);
    // The send over thin succeeds; the refusal with 225 comes from within createReceiver or
    // receive.
    session.createSender(q).send(session.createTextMessage("any"));
    code("225", () -> session.createReceiver(q).receive(1000));
  }

  @Test
  void consumerReference() throws Exception {
    Reference ref = ((AQjmsConsumer) session.createReceiver(queue("RQ"))).getReference();
    assertEquals("oracle.jms.AQjmsConsumer", ref.getClassName());
    // A Reference names the consumer class as the object and AQjmsSubscriberFactory as its
    // factory, with no factory location.
    assertEquals("oracle.jms.AQjmsSubscriberFactory", ref.getFactoryClassName());
    assertNull(ref.getFactoryClassLocation());
  }
}
