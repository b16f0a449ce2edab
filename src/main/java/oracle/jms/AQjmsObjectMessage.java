package oracle.jms;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;

/**
 * A message whose body is a serializable object, kept in its serialized form: setObject takes a
 * copy and each getObject answers a new one.
 */
public class AQjmsObjectMessage extends AQjmsMessage implements ObjectMessage
{
  byte[] body;
  boolean xml_receive;

  public AQjmsObjectMessage(AQjmsSession session)
  {
    super(session);
  }

  public AQjmsObjectMessage(AQjmsSession session, AQjmsGenMessage_C m)
  {
    super(session);
    readHeader(m == null ? null : m.header);
    body = m == null ? null : m.bytes;
  }

  // xml asks for the XML form of the body; bodies here are only ever Java serialization
  public AQjmsObjectMessage(AQjmsSession session, AQjmsObjectMessage_C m, boolean xml)
  {
    super(session);
    xml_receive = xml;
    readHeader(m == null ? null : m.header);
    body = m == null ? null : (byte[]) m.body;
  }

  int getMessageKind()
  {
    return 4;
  }

  byte[] bodyBytes()
  {
    return body;
  }

  public void setObject(Serializable o) throws JMSException
  {
    checkBodyWrite();
    body = o == null ? null : serialize(o);
  }

  public Serializable getObject() throws JMSException
  {
    return body == null ? null : (Serializable) deserialize(body);
  }

  public void clearBody() throws JMSException
  {
    super.clearBody();
    body = null;
  }
}
