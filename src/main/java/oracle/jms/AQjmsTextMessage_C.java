package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

/**
 * SYS.AQ$_JMS_TEXT_MESSAGE: [header, text].
 */
public class AQjmsTextMessage_C implements ORAData, ORADataFactory
{
  public static final String _SQL_NAME = "SYS.AQ$_JMS_TEXT_MESSAGE";
  public static final AQjmsTextMessage_C _AQjmsTextMessage_CFactory = new AQjmsTextMessage_C();

  AQjmsMessageHeaderExt header;
  String text;

  public AQjmsTextMessage_C()
  {
  }

  AQjmsTextMessage_C(AQjmsMessageHeaderExt header, String text)
  {
    this.header = header;
    this.text = text;
  }

  public Datum toDatum(Connection c) throws SQLException
  {
    return new STRUCT(_SQL_NAME, new Object[] { AQjmsMessageHeaderExt.toStruct(header), text });
  }

  public ORAData create(Datum d, int sqlType) throws SQLException
  {
    if (d == null)
      return null;
    Object[] a = ((STRUCT) d).getAttributes();
    return new AQjmsTextMessage_C(AQjmsMessageHeaderExt.fromStruct(a[0]), (String) a[1]);
  }
}
