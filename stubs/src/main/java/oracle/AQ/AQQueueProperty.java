// Stands in for the queue admin API's queue properties (the queue type).
package oracle.AQ;

public class AQQueueProperty
{
  public static final int NORMAL_QUEUE = 0, EXCEPTION_QUEUE = 1;
  private int type = NORMAL_QUEUE;

  public AQQueueProperty()
  {
  }

  public int getQueueType() throws AQException { return type; }
  public void setQueueType(int t) throws AQException { type = t; }
}
