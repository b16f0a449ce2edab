package oracle.jms;

import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.Topic;

/**
 * Looks at the messages one subscriber of a topic would receive, without removing them.
 */
public interface TopicBrowser
{
  Topic getTopic() throws JMSException;

  String getMessageSelector() throws JMSException;

  Enumeration getEnumeration() throws JMSException;

  void close() throws JMSException;
}
