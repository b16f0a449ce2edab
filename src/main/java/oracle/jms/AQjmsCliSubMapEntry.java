package oracle.jms;

import javax.jms.Topic;

/**
 * What the client subscriber map knows of one durable subscriber of a client: its topic, selector,
 * noLocal and transformation, and whether a consumer of it is open.
 */
class AQjmsCliSubMapEntry
{
  Topic m_topic;
  String m_selector;
  boolean m_noLocal;
  String m_transformation;
  boolean m_active;

  AQjmsCliSubMapEntry(Topic topic, String selector, boolean noLocal, String transformation,
                      boolean active)
  {
    m_topic = topic;
    m_selector = selector;
    m_noLocal = noLocal;
    m_transformation = transformation;
    m_active = active;
  }
}
