package oracle.jms;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.Session;

import oracle.AQ.AQQueueTable;
import oracle.AQ.AQQueueTableProperty;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** Each test gets a database of its own, a started connection and a session on it. */
abstract class JobTestBase {
  private static final AtomicInteger count = new AtomicInteger();
  AQjmsConnectionFactory factory;
  AQjmsConnection conn;
  AQjmsSession session;

  @BeforeEach
  void open() throws Exception {
    factory = factory("thin");
    conn = (AQjmsConnection) factory.createConnection();
    conn.start();
    session = (AQjmsSession) conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
  }

  @AfterEach
  void close() throws Exception {
    conn.close();
  }

  /** A factory on a new database, user SCOTT, over the given driver ("thin" or "oci8"). */
  static AQjmsConnectionFactory factory(String driver) {
    Properties info = new Properties();
    info.setProperty("user", "scott");
    info.setProperty("password", "tiger");
    return new AQjmsConnectionFactory("jdbc:oracle:" + driver + ":@test" + count.incrementAndGet(), info);
  }

  /** A connection on the same database as conn. */
  AQjmsConnection another() throws Exception {
    AQjmsConnection c = (AQjmsConnection) factory.createConnection();
    c.start();
    return c;
  }

  /** A started queue (or topic when multi) of that payload type, in a queue table of its own. */
  AQjmsDestination create(String name, String payload, boolean multi) throws Exception {
    AQQueueTableProperty prop = new AQQueueTableProperty(payload);
    prop.setMultiConsumer(multi);
    AQQueueTable table = session.createQueueTable("SCOTT", name + "_QT", prop);
    AQjmsDestination dest = (AQjmsDestination) (multi
        ? session.createTopic(table, name, new AQjmsDestinationProperty())
        : session.createQueue(table, name, new AQjmsDestinationProperty()));
    dest.start(session, true, true);
    return dest;
  }

  AQjmsDestination queue(String name) throws Exception {
    return create(name, "SYS.AQ$_JMS_TEXT_MESSAGE", false);
  }

  AQjmsDestination topic(String name) throws Exception {
    return create(name, "SYS.AQ$_JMS_TEXT_MESSAGE", true);
  }
}
