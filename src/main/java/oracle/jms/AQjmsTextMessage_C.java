/*
 * Maps a text message to the database type SYS.AQ$_JMS_TEXT_MESSAGE: the header plus the text,
 * held in body. make returns blank instances.
 */
package oracle.jms;

/**
 * SYS.AQ$_JMS_TEXT_MESSAGE: [header, text].
 */
public class AQjmsTextMessage_C extends AQjmsPayload_C
{
  public static final String _SQL_NAME = "SYS.AQ$_JMS_TEXT_MESSAGE";
  public static final AQjmsTextMessage_C _AQjmsTextMessage_CFactory = new AQjmsTextMessage_C();

  public AQjmsTextMessage_C()
  {
  }

  AQjmsTextMessage_C(AQjmsMessageHeaderExt header, String text)
  {
    this.header = header;
    this.body = text;
  }

  String sqlName()
  {
    return _SQL_NAME;
  }

  AQjmsPayload_C make()
  {
    return new AQjmsTextMessage_C();
  }
}
