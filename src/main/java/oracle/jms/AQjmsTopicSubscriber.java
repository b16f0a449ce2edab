/*
 * Declares the AQ receive extensions a topic subscriber adds to TopicSubscriber: signed receives,
 * receiveNoData with and without a timeout, a navigation mode and a transformation name, the same
 * set AQjmsQueueReceiver declares.
 */
package oracle.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TopicSubscriber;

/**
 * A topic subscriber with the AQ extensions of AQjmsConsumer.
 */
public interface AQjmsTopicSubscriber extends TopicSubscriber
{
  Message receive(AQjmsSignature signature) throws JMSException;

  Message receive(long timeOut, AQjmsSignature signature) throws JMSException;

  void receiveNoData() throws JMSException;

  void receiveNoData(long timeout) throws JMSException;

  int getNavigationMode() throws JMSException;

  void setNavigationMode(int mode) throws JMSException;

  String getTransformation();

  void setTransformation(String transf);
}
