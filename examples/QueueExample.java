// Sends two text messages through a queue of the in-memory stand-in database and receives them.
import java.util.Properties;

import javax.jms.Message;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

import oracle.AQ.AQQueueTable;
import oracle.AQ.AQQueueTableProperty;
import oracle.jms.AQjmsConnectionFactory;
import oracle.jms.AQjmsDestination;
import oracle.jms.AQjmsDestinationProperty;
import oracle.jms.AQjmsSession;

public class QueueExample {
  public static void main(String[] args) throws Exception {
    Properties info = new Properties();
    info.setProperty("user", "scott");
    info.setProperty("password", "tiger");
    AQjmsConnectionFactory factory = new AQjmsConnectionFactory("jdbc:oracle:thin:@example", info);
    // Builds an AQjmsConnection in URL form. Its constructor opens one JDBC connection just to
    // read the database version, then closes it.
    QueueConnection connection = factory.createQueueConnection();
    // Starting also marks the connection used, so setClientID is refused after this call.
    connection.start();
    // newSession always returns an AQjmsSession, so the cast holds. With no DataSource, the
    // session opens its own JDBC connection with autoCommit off.
    AQjmsSession session = (AQjmsSession) connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);

    AQQueueTable table = session.createQueueTable("SCOTT", "EXAMPLE_QT",
        new AQQueueTableProperty("SYS.AQ$_JMS_TEXT_MESSAGE"));
    AQjmsDestination queue = (AQjmsDestination) session.createQueue(table, "EXAMPLE_Q",
        new AQjmsDestinationProperty());
    // Enables both enqueue and dequeue on the new queue. The sends and receives below need both.
    queue.start(session, true, true);

    QueueSender sender = session.createSender(queue);
    for (int i = 1; i <= 2; i++) {
      TextMessage message = session.createTextMessage("hello " + i);
      message.setStringProperty("origin", "example");
      sender.send(message);
    }

    QueueReceiver receiver = session.createReceiver(queue);
    for (int i = 1; i <= 2; i++) {
      // Waits up to 2000 milliseconds for each message.
      Message message = receiver.receive(2000);
      System.out.println(((TextMessage) message).getText() + " origin="
          + message.getStringProperty("origin") + " id=" + message.getJMSMessageID());
    }
    // Closing stops the connection, closes each session, then closes the event listener, then
    // deletes the temporary destinations.
    connection.close();
  }
}
