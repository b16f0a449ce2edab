/*
 * Payload object for the database type named in _SQL_NAME. It pairs a message header with the raw
 * body bytes, and the static factory instance and make() give empty instances of it.
 */
package oracle.jms;

/**
 * SYS.AQ$_JMS_BYTES_MESSAGE: [header, bytes].
 */
public class AQjmsBytesMessage_C extends AQjmsPayload_C
{
  public static final String _SQL_NAME = "SYS.AQ$_JMS_BYTES_MESSAGE";
  public static final AQjmsBytesMessage_C _AQjmsBytesMessage_CFactory = new AQjmsBytesMessage_C();

  public AQjmsBytesMessage_C()
  {
  }

  AQjmsBytesMessage_C(AQjmsMessageHeaderExt header, byte[] bytes)
  {
    this.header = header;
    this.body = bytes;
  }

  String sqlName()
  {
    return _SQL_NAME;
  }

  AQjmsPayload_C make()
  {
    return new AQjmsBytesMessage_C();
  }
}
