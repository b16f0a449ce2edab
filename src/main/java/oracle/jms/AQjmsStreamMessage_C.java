/*
 * Maps a stream message to the database type SYS.AQ$_JMS_STREAM_MESSAGE as a header and a
 * serialized body. sqlName gives the type name, and make returns new blank instances.
 */
package oracle.jms;

/**
 * SYS.AQ$_JMS_STREAM_MESSAGE: [header, bytes].
 */
public class AQjmsStreamMessage_C extends AQjmsPayload_C
{
  public static final String _SQL_NAME = "SYS.AQ$_JMS_STREAM_MESSAGE";
  public static final AQjmsStreamMessage_C _AQjmsStreamMessage_CFactory = new AQjmsStreamMessage_C();

  public AQjmsStreamMessage_C()
  {
  }

  AQjmsStreamMessage_C(AQjmsMessageHeaderExt header, byte[] bytes)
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
    return new AQjmsStreamMessage_C();
  }
}
