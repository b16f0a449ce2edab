package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

/**
 * SYS.AQ$_JMS_MAP_MESSAGE: [header, bytes].
 */
public class AQjmsMapMessage_C implements ORAData, ORADataFactory
{
  public static final String _SQL_NAME = "SYS.AQ$_JMS_MAP_MESSAGE";
  public static final AQjmsMapMessage_C _AQjmsMapMessage_CFactory = new AQjmsMapMessage_C();

  AQjmsMessageHeaderExt header;
  byte[] bytes;

  public AQjmsMapMessage_C()
  {
  }

  AQjmsMapMessage_C(AQjmsMessageHeaderExt header, byte[] bytes)
  {
    this.header = header;
    this.bytes = bytes;
  }

  public Datum toDatum(Connection c) throws SQLException
  {
    return new STRUCT(_SQL_NAME, new Object[] { AQjmsMessageHeaderExt.toStruct(header), bytes });
  }

  public ORAData create(Datum d, int sqlType) throws SQLException
  {
    if (d == null)
      return null;
    Object[] a = ((STRUCT) d).getAttributes();
    return new AQjmsMapMessage_C(AQjmsMessageHeaderExt.fromStruct(a[0]), (byte[]) a[1]);
  }
}
