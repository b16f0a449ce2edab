package oracle.jms;

import static org.junit.jupiter.api.Assertions.*;

import javax.jms.*;
import org.junit.jupiter.api.Test;

class SmokeTest extends JobTestBase {
  @Test
  void sendAndReceive() throws Exception {
    Queue q = queue("Q1");
    session.createSender(q).send(session.createTextMessage("a"));
    assertEquals("a", ((TextMessage) session.createReceiver(q).receive(1000)).getText());
  }
}
