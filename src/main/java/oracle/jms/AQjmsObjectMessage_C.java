/*
 * Binds the object-message payload struct. The shared factory instance creates empty copies
 * through make(), and the package constructor fills in the header and serialized bytes for an
 * enqueue.
 */
package oracle.jms;

/**
 * SYS.AQ$_JMS_OBJECT_MESSAGE: [header, bytes].
 */
public class AQjmsObjectMessage_C extends AQjmsPayload_C
{
  public static final String _SQL_NAME = "SYS.AQ$_JMS_OBJECT_MESSAGE";
  public static final AQjmsObjectMessage_C _AQjmsObjectMessage_CFactory = new AQjmsObjectMessage_C();

  public AQjmsObjectMessage_C()
  {
  }

  AQjmsObjectMessage_C(AQjmsMessageHeaderExt header, byte[] bytes)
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
    return new AQjmsObjectMessage_C();
  }
}
