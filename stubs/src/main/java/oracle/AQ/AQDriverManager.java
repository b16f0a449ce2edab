// Stands in for the queue API's driver manager: tells whether the native client queue library is in use.
package oracle.AQ;

public class AQDriverManager
{
  // the native client library is a host part that is not here, so the native path is never taken
  public static boolean isOciAQEnabled()
  {
    return false;
  }
}
