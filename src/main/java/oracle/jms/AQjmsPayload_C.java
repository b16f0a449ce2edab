package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

/**
 * The typed JMS payload structs: [header, body], the body a String for text and the serialized or
 * raw bytes for the other kinds.
 */
abstract class AQjmsPayload_C implements ORAData, ORADataFactory
{
  AQjmsMessageHeaderExt header;
  Object body;

  abstract String sqlName();

  abstract AQjmsPayload_C make();

  public Datum toDatum(Connection c) throws SQLException
  {
    return new STRUCT(sqlName(), new Object[] { AQjmsMessageHeaderExt.toStruct(header), body });
  }

  public ORAData create(Datum d, int sqlType) throws SQLException
  {
    if (d == null)
      return null;
    Object[] a = ((STRUCT) d).getAttributes();
    AQjmsPayload_C p = make();
    p.header = AQjmsMessageHeaderExt.fromStruct(a[0]);
    p.body = a[1];
    return p;
  }
}
