package oracle.jms;

import oracle.AQ.AQException;
import oracle.AQ.AQQueueProperty;

/** Queue properties of a JMS destination (queue type 0 normal, 1 exception). */
public class AQjmsDestinationProperty extends AQQueueProperty
{
  public AQjmsDestinationProperty()
  {
    super();
  }

  // Copy of the properties the database reports for a queue
  public AQjmsDestinationProperty(AQQueueProperty prop) throws AQException
  {
    super();
    setQueueType(prop.getQueueType());
  }
}
