package oracle.jms;

import java.sql.SQLException;

import javax.jms.JMSException;

import oracle.AQ.AQException;

/**
 * A JMS error with a numeric code: the provider's own code (AQjmsError), or the vendor code of the
 * database or AQ error it wraps, which stays linked.
 */
public class AQjmsException extends JMSException
{
  private int error_number;

  public AQjmsException(int code, String text)
  {
    super(text, Integer.toString(code));
    error_number = code;
  }

  public AQjmsException(SQLException e)
  {
    this(e.getErrorCode(), e.getMessage());
    setLinkedException(e);
    initCause(e);
  }

  public AQjmsException(AQException e)
  {
    this(e.getErrorCode(), e.getMessage());
    setLinkedException(e);
    initCause(e);
  }

  public int getErrorNumber()
  {
    return error_number;
  }
}
