package oracle.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Topic;

/**
 * Receives the messages addressed to one recipient name of a topic, without a subscription, with
 * the AQ extensions of AQjmsConsumer.
 */
public interface AQjmsTopicReceiver extends MessageConsumer
{
  Topic getTopic() throws JMSException;

  Message receive(AQjmsSignature signature) throws JMSException;

  Message receive(long timeOut, AQjmsSignature signature) throws JMSException;

  void receiveNoData() throws JMSException;

  void receiveNoData(long timeout) throws JMSException;

  int getNavigationMode() throws JMSException;

  void setNavigationMode(int mode) throws JMSException;

  String getTransformation();

  void setTransformation(String transf);
}
