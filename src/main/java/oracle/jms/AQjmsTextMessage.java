/*
 * Represents a text message whose whole body is one String. The constructors read the header and
 * text from either payload class, and leave both empty when the payload is null. setText goes
 * through the body-write check, and clearBody sets the text back to null.
 */
package oracle.jms;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import oracle.jdbc.OracleConnection;

/**
 * A message whose body is a String (SYS.AQ$_JMS_TEXT_MESSAGE).
 */
public class AQjmsTextMessage extends AQjmsMessage implements TextMessage
{
  String text;

  public AQjmsTextMessage(AQjmsSession session)
  {
    super(session);
  }

  public AQjmsTextMessage(AQjmsSession session, AQjmsGenMessage_C m)
  {
    super(session);
    readHeader(m == null ? null : m.header);
    text = m == null ? null : m.text;
  }

  // conn is the connection the message was dequeued on
  public AQjmsTextMessage(AQjmsSession session, AQjmsTextMessage_C m, OracleConnection conn)
  {
    super(session);
    readHeader(m == null ? null : m.header);
    text = m == null ? null : (String) m.body;
  }

  int getMessageKind()
  {
    // Kind 0 here, where AQjmsStreamMessage returns 2.
    return 0;
  }

  String bodyText()
  {
    return text;
  }

  public void setText(String s) throws JMSException
  {
    checkBodyWrite();
    text = s;
  }

  public String getText()
  {
    return text;
  }

  public void clearBody() throws JMSException
  {
    super.clearBody();
    text = null;
  }
}
