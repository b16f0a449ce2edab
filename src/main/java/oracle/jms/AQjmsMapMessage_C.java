/*
 * Gives the shared payload base the SQL type name of the map message object, and a way to make an
 * empty instance of it. The header and the serialized map bytes sit in the base's header and body
 * fields.
 */
package oracle.jms;

/**
 * SYS.AQ$_JMS_MAP_MESSAGE: [header, bytes].
 */
public class AQjmsMapMessage_C extends AQjmsPayload_C
{
  public static final String _SQL_NAME = "SYS.AQ$_JMS_MAP_MESSAGE";
  public static final AQjmsMapMessage_C _AQjmsMapMessage_CFactory = new AQjmsMapMessage_C();

  public AQjmsMapMessage_C()
  {
  }

  AQjmsMapMessage_C(AQjmsMessageHeaderExt header, byte[] bytes)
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
    return new AQjmsMapMessage_C();
  }
}
