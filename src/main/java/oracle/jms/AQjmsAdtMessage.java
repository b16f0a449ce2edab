package oracle.jms;

import javax.jms.JMSException;

import oracle.sql.CustomDatum;
import oracle.sql.ORAData;

/**
 * A message whose payload is a database object type, given as an ORAData or a CustomDatum.
 * It has no session and no JMS body.
 */
public class AQjmsAdtMessage extends AQjmsMessage implements AdtMessage
{
  Object adt_payload;

  public AQjmsAdtMessage(CustomDatum payload)
  {
    adt_payload = payload;
  }

  public AQjmsAdtMessage(ORAData payload)
  {
    adt_payload = payload;
  }

  int getMessageKind()
  {
    return -1;
  }

  public boolean isJMSBody()
  {
    return false;
  }

  public Object getAdtPayload()
  {
    return adt_payload;
  }

  public void setAdtPayload(ORAData payload) throws JMSException
  {
    checkBodyWrite();
    adt_payload = payload;
  }

  public void setAdtPayload(CustomDatum payload) throws JMSException
  {
    checkBodyWrite();
    adt_payload = payload;
  }

  public void clearBody() throws JMSException
  {
    super.clearBody();
    adt_payload = null;
  }
}
