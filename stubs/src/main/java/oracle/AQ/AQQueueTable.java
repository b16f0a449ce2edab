// Stands in for the queue admin API's queue table handle.
package oracle.AQ;

public interface AQQueueTable
{
  String getOwner() throws AQException;
  String getName() throws AQException;
  boolean isSecure() throws AQException;
}
