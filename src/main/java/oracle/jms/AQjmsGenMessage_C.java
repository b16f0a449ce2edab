/*
 * Converts a whole JMS message of any body kind to and from the one database object type named by
 * _SQL_NAME. toDatum writes the attributes in the fixed order header, kind, text, bytes, and
 * create reads them back by the same positions, so the two must change together.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

/**
 * SYS.AQ$_JMS_MESSAGE, the general JMS payload: [header, message_type (0 text, 1 bytes,
 * 2 stream, 3 map, 4 object), text, bytes].
 */
public class AQjmsGenMessage_C implements ORAData, ORADataFactory
{
  public static final String _SQL_NAME = "SYS.AQ$_JMS_MESSAGE";
  /**
   * Shared instance used as the factory: create ignores this object's fields and returns a new
   * one.
   */
  public static final AQjmsGenMessage_C _AQjmsGenMessage_CFactory = new AQjmsGenMessage_C();

  AQjmsMessageHeaderExt header;
  int message_type;
  String text;
  byte[] bytes;

  public AQjmsGenMessage_C()
  {
  }

  AQjmsGenMessage_C(AQjmsMessageHeaderExt header, int message_type, String text, byte[] bytes)
  {
    this.header = header;
    this.message_type = message_type;
    this.text = text;
    this.bytes = bytes;
  }

  public int getMessageType()
  {
    return message_type;
  }

  public Datum toDatum(Connection c) throws SQLException
  {
    return new STRUCT(_SQL_NAME, new Object[] { AQjmsMessageHeaderExt.toStruct(header),
                                                Integer.valueOf(message_type), text, bytes });
  }

  public ORAData create(Datum d, int sqlType) throws SQLException
  {
    // A SQL NULL object gives a null payload, not an empty message.
    if (d == null)
      return null;
    Object[] a = ((STRUCT) d).getAttributes();
    // The kind arrives as a Number; a null kind reads as 0, the text kind.
    return new AQjmsGenMessage_C(AQjmsMessageHeaderExt.fromStruct(a[0]),
                                 a[1] == null ? 0 : ((Number) a[1]).intValue(),
                                 (String) a[2], (byte[]) a[3]);
  }
}
