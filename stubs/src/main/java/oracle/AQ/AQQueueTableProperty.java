// Stands in for the queue admin API's queue table properties: payload type, sort order, multi-consumer.
package oracle.AQ;

public class AQQueueTableProperty
{
  private final String payloadType;
  private String sortOrder = "enq_time";
  private boolean multi;

  public AQQueueTableProperty(String payloadType)
  {
    this.payloadType = payloadType;
  }

  // "enq_time" or "priority,enq_time"
  public void setSortOrder(String s) throws AQException { sortOrder = s; }
  public void setMultiConsumer(boolean b) throws AQException { multi = b; }
  public String getPayloadType() throws AQException { return payloadType; }
  public String getSortOrder() throws AQException { return sortOrder; }
  public boolean isMulticonsumerEnabled() throws AQException { return multi; }
}
