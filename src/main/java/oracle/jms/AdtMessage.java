package oracle.jms;

import javax.jms.JMSException;
import javax.jms.Message;

import oracle.sql.CustomDatum;
import oracle.sql.ORAData;

/**
 * A message whose payload is an object type of the database (an ORAData or CustomDatum).
 */
public interface AdtMessage extends Message
{
  Object getAdtPayload() throws JMSException;

  void setAdtPayload(ORAData payload) throws JMSException;

  void setAdtPayload(CustomDatum payload) throws JMSException;
}
