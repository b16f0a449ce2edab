/*
 * Converts a message header between its Java fields and a database struct in both directions.
 * toStruct packs the fields in attribute order and fromStruct reads them back from the same
 * positions, so the two methods must change together.
 */
package oracle.jms;

import oracle.sql.STRUCT;

/**
 * The header struct SYS.AQ$_JMS_HEADER of the JMS payloads: [replyto (SYS.AQ$_AGENT [name,
 * address, protocol] or null), type, userid, appid, groupid, groupseq, properties].
 */
public class AQjmsMessageHeaderExt
{
  String replyto_name;
  String replyto_address;
  int replyto_protocol;
  String type;
  String userid;
  String appid;
  String groupid;
  Integer groupseq;
  AQjmsPropertyList properties;

  public AQjmsPropertyList getProperties()
  {
    return properties;
  }

  static STRUCT toStruct(AQjmsMessageHeaderExt h)
  {
    if (h == null)
      return null;
    // The reply-to agent is written only when its name is set, so an address or protocol without a
    // name is dropped, and fromStruct then leaves the protocol at 0.
    STRUCT rt = h.replyto_name == null ? null : new STRUCT("SYS.AQ$_AGENT",
      new Object[] { h.replyto_name, h.replyto_address, Integer.valueOf(h.replyto_protocol) });
    return new STRUCT("SYS.AQ$_JMS_HEADER", new Object[] { rt, h.type, h.userid, h.appid,
      h.groupid, h.groupseq, h.properties == null ? null : h.properties.toArray() });
  }

  static AQjmsMessageHeaderExt fromStruct(Object o)
  {
    if (!(o instanceof STRUCT))
      return null;
    Object[] a = ((STRUCT) o).getAttributes();
    AQjmsMessageHeaderExt h = new AQjmsMessageHeaderExt();
    if (a[0] instanceof STRUCT)
    {
      Object[] r = ((STRUCT) a[0]).getAttributes();
      h.replyto_name = (String) r[0];
      h.replyto_address = (String) r[1];
      // A null protocol reads as 0 because the field is a primitive int.
      h.replyto_protocol = r[2] == null ? 0 : ((Number) r[2]).intValue();
    }
    h.type = (String) a[1];
    h.userid = (String) a[2];
    h.appid = (String) a[3];
    h.groupid = (String) a[4];
    // Any numeric attribute type is accepted, and null is kept apart from 0 because the field is
    // an Integer.
    h.groupseq = a[5] == null ? null : Integer.valueOf(((Number) a[5]).intValue());
    h.properties = a[6] == null ? null : new AQjmsPropertyList((Object[]) a[6]);
    return h;
  }
}
