/*
 * Sends one message of each JMS body kind, plus a header-only one, through AQ queues and checks
 * that bodies, properties and header fields come back intact. messages() builds six messages in a
 * fixed order, KINDS names the queue payload type for each index, and check() reads the received
 * array by the same index, so all three must stay aligned. One test gives each message a queue
 * typed for its kind, and another sends all six through one general-payload queue. A third covers
 * every property type, the header fields and the read-only rules that apply after receipt.
 */
package oracle.jms;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.jms.*;
import org.junit.jupiter.api.Test;

/** Job 1: each message kind and the JMS property types survive a send and receive. */
class MessageJobsTest extends JobTestBase {
  /**
   * Index i matches messages()[i]; index 5, the header-only message, travels on a text-payload
   * queue, which is why TEXT appears twice.
   */
  static final String[] KINDS = { "TEXT", "BYTES", "MAP", "STREAM", "OBJECT", "TEXT" };

  /** Text, bytes, map, stream, object and header-only, in that order. */
  Message[] messages() throws Exception {
    BytesMessage b = session.createBytesMessage();
    b.writeInt(42);
    b.writeUTF("u");
    MapMessage m = session.createMapMessage();
    m.setInt("i", 3);
    m.setString("s", "v");
    m.setBytes("b", new byte[] { 1, 2 });
    StreamMessage s = session.createStreamMessage();
    s.writeInt(7);
    s.writeString("w");
    s.writeBytes(new byte[] { 5, 6 });
    s.writeBoolean(true);
    Message h = session.createMessage();
    h.setStringProperty("p", "h");
    // The object body is compared with equals() against Arrays.asList("o", 1) in check(), so the
    // element order and the Integer type both matter.
    return new Message[] { session.createTextMessage("t"), b, m, s,
        session.createObjectMessage(new ArrayList<>(Arrays.asList("o", 1))), h };
  }

  /**
   * Bytes and stream bodies are read in the order they were written, because both are sequential
   * and a read out of order gives other values or fails. Then every received body is shown to be
   * read-only, and clearBody must make each one writable again.
   */
  static void check(Message[] r) throws Exception {
    assertEquals("t", ((TextMessage) r[0]).getText());
    BytesMessage b = (BytesMessage) r[1];
    assertEquals(42, b.readInt());
    assertEquals("u", b.readUTF());
    MapMessage m = (MapMessage) r[2];
    assertEquals(3, m.getInt("i"));
    assertEquals("v", m.getString("s"));
    assertArrayEquals(new byte[] { 1, 2 }, m.getBytes("b"));
    // Exactly three names, so the map gained no entries in transit.
    assertEquals(3, Collections.list(m.getMapNames()).size());
    StreamMessage s = (StreamMessage) r[3];
    assertEquals(7, s.readInt());
    assertEquals("w", s.readString());
    // The buffer holds 4 bytes but only 2 were stored, so readBytes returns 2 and the next read
    // lands on the boolean.
    assertEquals(2, s.readBytes(new byte[4])); // a short read ends the field
    assertTrue(s.readBoolean());
    assertEquals(Arrays.asList("o", 1), ((ObjectMessage) r[4]).getObject());
    // a header-only message comes back as a plain message, not as the text body it travelled in
    assertSame(AQjmsMessage.class, r[5].getClass());
    assertEquals("h", r[5].getStringProperty("p"));
    for (Message x : r)
      assertNotNull(x.getJMSMessageID());
    // received bodies refuse writes until clearBody
    assertThrows(MessageNotWriteableException.class, () -> b.writeInt(1));
    assertThrows(MessageNotWriteableException.class, () -> m.setInt("j", 1));
    assertThrows(MessageNotWriteableException.class, () -> s.writeInt(1));
    ObjectMessage o = (ObjectMessage) r[4];
    assertThrows(MessageNotWriteableException.class, () -> o.setObject("n"));
    // After clearBody the same writes succeed, and a cleared map no longer holds its old key "i".
    b.clearBody();
    b.writeInt(5);
    m.clearBody();
    m.setInt("j", 1);
    assertFalse(m.itemExists("i"));
    s.clearBody();
    s.writeInt(1);
    o.clearBody();
    o.setObject("n");
  }

  @Test
  void kindsOnTypedQueues() throws Exception {
    Message[] sent = messages(), got = new Message[sent.length];
    for (int i = 0; i < sent.length; i++) {
      // Each index gets its own queue Q0 to Q5 in a table of its own; for i = 2 the payload type
      // is SYS.AQ$_JMS_MAP_MESSAGE.
      Queue q = create("Q" + i, "SYS.AQ$_JMS_" + KINDS[i] + "_MESSAGE", false);
      session.createSender(q).send(sent[i]);
      // A receive that times out leaves null in got, and check() then fails on that index.
      got[i] = session.createReceiver(q).receive(1000);
    }
    check(got);
  }

  @Test
  void kindsOnGeneralQueue() throws Exception {
    Queue q = create("G", "SYS.AQ$_JMS_MESSAGE", false);
    QueueSender snd = session.createSender(q);
    Message[] sent = messages(), got = new Message[sent.length];
    // All six are sent before any receive, and the receiver takes them back in send order, so got
    // lines up with the indices check() expects.
    for (Message m : sent)
      snd.send(m);
    QueueReceiver r = session.createReceiver(q);
    for (int i = 0; i < got.length; i++)
      got[i] = r.receive(1000);
    check(got);
  }

  @Test
  void propertiesAndReadOnly() throws Exception {
    Queue q = queue("P");
    TextMessage m = session.createTextMessage("a");
    // Name i pairs with value i; each value is boxed to its exact wrapper, so getObjectProperty
    // must return Boolean, Byte, Short, Integer, Long, Float, Double and String in turn.
    String[] names = { "bo", "by", "sh", "in", "lo", "fl", "do", "st" };
    Object[] vals = { true, (byte) -2, (short) 300, 70000, 1L << 40, 1.5f, 0.1, "x" };
    for (int i = 0; i < names.length; i++)
      m.setObjectProperty(names[i], vals[i]);
    m.setJMSType("ty");
    // Priority 4 and a time to live of 0, so the message does not expire.
    session.createSender(q).send(m, DeliveryMode.NON_PERSISTENT, 4, 0);
    TextMessage r = (TextMessage) session.createReceiver(q).receive(1000);
    for (int i = 0; i < names.length; i++)
      assertEquals(vals[i], r.getObjectProperty(names[i]), names[i]);
    // The int property also reads as a long through JMS property conversion.
    assertEquals(70000L, r.getLongProperty("in"));
    assertEquals("ty", r.getJMSType());
    assertEquals(DeliveryMode.NON_PERSISTENT, r.getJMSDeliveryMode());
    assertEquals(q, r.getJMSDestination());

    // received: body and properties refuse writes until cleared
    assertThrows(MessageNotWriteableException.class, () -> r.setText("b"));
    assertThrows(MessageNotWriteableException.class, () -> r.setIntProperty("z", 1));
    r.clearBody();
    assertNull(r.getText());
    r.setText("b");
    assertEquals("b", r.getText());
    // clearBody leaves properties read-only; only clearProperties lifts that, and it also removes
    // every existing property.
    assertThrows(MessageNotWriteableException.class, () -> r.setIntProperty("z", 1));
    r.clearProperties();
    assertFalse(r.propertyExists("st"));
    r.setIntProperty("z", 1);
    assertEquals(1, r.getIntProperty("z"));
  }
}
