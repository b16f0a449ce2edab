// Stands in for the queue admin API's error: a message with the database's error code.
package oracle.AQ;

import java.sql.SQLException;

public class AQException extends Exception
{
  private final int code;

  public AQException(String msg, int code)
  {
    super(msg);
    this.code = code;
  }

  public int getErrorCode()
  {
    return code;
  }

  static AQException of(SQLException e)
  {
    AQException x = new AQException(e.getMessage(), e.getErrorCode());
    x.initCause(e);
    return x;
  }
}
