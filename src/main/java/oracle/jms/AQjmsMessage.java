/*
 * Carries a message's JMS header fields, its properties and the provider's queue attributes, and
 * converts the message to and from the database payload structs. On receipt, readHeader copies a
 * header struct into the fields and makes the body read-only. On send, toOwnStruct or toGenStruct
 * asks the subclass for its body kind and contents and pairs them with the header that buildHeader
 * makes. Properties go through setProp and propValue, where the four JMSX names map to their own
 * fields instead of the property table. Every typed getter uses the shared conversion rules at the
 * end.
 */
package oracle.jms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;
import javax.jms.Session;

import oracle.jdbc.util.RepConversion;
import oracle.sql.ORAData;

/**
 * Header fields and typed properties of a message; the subclasses add the bodies. A plain
 * AQjmsMessage is the header-only message that createMessage() sends and a receive gives back.
 */
public class AQjmsMessage implements Message
{
  // Properties the provider carries in the header's property list besides the user's own
  static final String[] SPECIAL = { "JMS_OracleDeliveryMode", "JMS_OracleConnectionID",
                                    "JMS_OracleHeaderOnly" };

  /**
   * The session that made or received the message: getJMSReplyTo looks names up through it, and
   * acknowledge commits its connection.
   */
  AQjmsSession jms_sess;
  /**
   * Only one of msgid and msgid_str is set at a time, because each setter clears the other.
   */
  byte[] msgid;
  String msgid_str;
  String corrid;
  /**
   * Defaults until a producer or a received message sets them: priority 4 (DEFAULT_PRIORITY) and
   * persistent delivery.
   */
  int priority = Message.DEFAULT_PRIORITY;
  long timestamp;
  long expiration;
  int delivery_mode = DeliveryMode.PERSISTENT;
  boolean redelivered;
  String jms_type;
  Destination reply_to;
  // reply-to as received in the header's agent struct, looked up when first asked for
  String rt_name;
  String rt_address;
  int rt_protocol;
  Destination destination;
  // JMSX properties live in the header struct, not in the property list
  String userid;
  String appid;
  String groupid;
  Integer groupseq;
  /**
   * User properties only. No value here is ever null: setProp removes a name when given null, and
   * conversion from a property list skips null values.
   */
  Hashtable properties = new Hashtable();
  /**
   * Set from outside through setPropReadOnly; clearProperties turns it back to false.
   */
  boolean prop_read_only;
  int access_mode = 1;   // 0: body read-only (received or reset), 1: body writable
  /**
   * When set, the sent header gets JMS_OracleHeaderOnly = "1".
   */
  boolean header_only;
  /**
   * The header as received; getMessageHeaderExt returns it in preference to building a new one.
   */
  AQjmsMessageHeaderExt header_ext;
  int delay;
  int attempts;
  int message_state;
  String exception_queue;
  AQjmsAgent sender_id;
  byte[] orig_msgid;
  AQjmsSignature signature;
  long receive_time;

  AQjmsMessage()
  {
  }

  AQjmsMessage(AQjmsSession session)
  {
    jms_sess = session;
  }

  public AQjmsMessage(AQjmsMessage m)
  {
    // Field-by-field copy. The property table is a new Hashtable with the same entries, while
    // arrays and objects such as msgid, header_ext and sender_id are shared with m.
    jms_sess = m.jms_sess; msgid = m.msgid; msgid_str = m.msgid_str; corrid = m.corrid;
    priority = m.priority; timestamp = m.timestamp; expiration = m.expiration;
    delivery_mode = m.delivery_mode; redelivered = m.redelivered; jms_type = m.jms_type;
    reply_to = m.reply_to; rt_name = m.rt_name; rt_address = m.rt_address;
    rt_protocol = m.rt_protocol; destination = m.destination; userid = m.userid;
    appid = m.appid; groupid = m.groupid; groupseq = m.groupseq;
    properties = new Hashtable(m.properties); prop_read_only = m.prop_read_only;
    access_mode = m.access_mode; header_only = m.header_only; header_ext = m.header_ext;
    delay = m.delay; attempts = m.attempts; message_state = m.message_state;
    exception_queue = m.exception_queue; sender_id = m.sender_id; orig_msgid = m.orig_msgid;
    signature = m.signature; receive_time = m.receive_time;
  }

  // A received struct's header gives the JMS type, reply-to, JMSX values and properties; the
  // received body is read-only.
  void readHeader(AQjmsMessageHeaderExt h)
  {
    // access_mode becomes 0 even for a null header, so every received body starts read-only.
    header_ext = h;
    access_mode = 0;
    if (h == null)
      return;
    jms_type = h.type; userid = h.userid; appid = h.appid; groupid = h.groupid;
    groupseq = h.groupseq; rt_name = h.replyto_name; rt_address = h.replyto_address;
    rt_protocol = h.replyto_protocol;
    // When the header has no property list, the existing properties are kept.
    if (h.properties != null)
      properties = convertPropertyListToHashtable(h.properties);
  }

  // The header struct of this message; with a connection id it is the one to send, carrying
  // the provider's special properties in place of any received ones.
  AQjmsMessageHeaderExt buildHeader(String connection_id) throws JMSException
  {
    AQjmsMessageHeaderExt h = new AQjmsMessageHeaderExt();
    h.type = jms_type; h.userid = userid; h.appid = appid; h.groupid = groupid;
    h.groupseq = groupseq;
    // These received agent fields are sent unchanged unless reply_to is one of this provider's
    // destinations.
    h.replyto_name = rt_name; h.replyto_address = rt_address; h.replyto_protocol = rt_protocol;
    // a reply-to destination travels as an agent named by its complete name
    if (reply_to instanceof AQjmsDestination)
    {
      h.replyto_name = ((AQjmsDestination) reply_to).getCompleteName();
      h.replyto_address = null;
      h.replyto_protocol = 0;
    }
    AQjmsPropertyList pl = new AQjmsPropertyList();
    for (Enumeration e = properties.keys(); e.hasMoreElements(); )
    {
      String n = (String) e.nextElement();
      // With a connection id, special names already present, such as from a received message, are
      // dropped here and added back below with this send's values. Without one, every property is
      // copied as it is.
      if (connection_id == null || !isSpecial(n))
        pl.add(n, properties.get(n));
    }
    if (connection_id != null)
    {
      // The delivery mode travels as decimal text: PERSISTENT (2) becomes "2".
      pl.add(SPECIAL[0], String.valueOf(delivery_mode));
      pl.add(SPECIAL[1], connection_id);
      if (header_only)
        pl.add(SPECIAL[2], "1");
    }
    h.properties = pl;
    return h;
  }

  static boolean isSpecial(String name)
  {
    // Exact, case-sensitive match against the three names.
    for (int i = 0; i < SPECIAL.length; i++)
      if (SPECIAL[i].equals(name))
        return true;
    return false;
  }

  /* Kind of body for the producer: 0 text, 1 bytes, 2 stream, 3 map, 4 object, -1 ADT.
     A header-only message travels as a text message. */
  int getMessageKind()
  {
    return 0;
  }

  // Body of the text struct (none for a header-only message)
  String bodyText() throws JMSException
  {
    return null;
  }

  // Body of the bytes-carrying structs (none for a header-only message)
  byte[] bodyBytes() throws JMSException
  {
    return null;
  }

  ORAData toOwnStruct(String connection_id) throws JMSException
  {
    // Kinds 0-4 each pick their own struct type. Kind -1 or any other value raises JMS-269, and
    // because throwEx always throws, the later return never runs.
    switch (getMessageKind())
    {
    case 0: return new AQjmsTextMessage_C(buildHeader(connection_id), bodyText());
    case 1: return new AQjmsBytesMessage_C(buildHeader(connection_id), bodyBytes());
    case 2: return new AQjmsStreamMessage_C(buildHeader(connection_id), bodyBytes());
    case 3: return new AQjmsMapMessage_C(buildHeader(connection_id), bodyBytes());
    case 4: return new AQjmsObjectMessage_C(buildHeader(connection_id), bodyBytes());
    }
    AQjmsError.throwEx(269);
    return null;
  }

  AQjmsGenMessage_C toGenStruct(String connection_id) throws JMSException
  {
    if (getMessageKind() < 0)
      AQjmsError.throwEx(269);
    // The general struct takes both body forms; for a map message bodyText is null and bodyBytes
    // gives the serialized map.
    return new AQjmsGenMessage_C(buildHeader(connection_id), getMessageKind(), bodyText(),
                                 bodyBytes());
  }

  public String getJMSMessageID()
  {
    // A byte id gets the "ID:" prefix in front of RepConversion's string form of the bytes; a
    // string id is returned as it was set.
    return msgid != null ? "ID:" + RepConversion.bArray2String(msgid) : msgid_str;
  }

  public void setJMSMessageID(String id)
  {
    msgid_str = id;
    msgid = null;
  }

  public void setJMSMessageID(byte[] id)
  {
    msgid = id;
    msgid_str = null;
  }

  public long getJMSTimestamp() { return timestamp; }

  public void setJMSTimestamp(long t) { timestamp = t; }

  public byte[] getJMSCorrelationIDAsBytes()
  {
    // ISO-8859-1 maps each byte 0-255 to the char of the same value, so bytes survive the round
    // trip: {0x41, 0xE9} becomes "Aé" and back.
    return corrid == null ? null : corrid.getBytes(StandardCharsets.ISO_8859_1);
  }

  public void setJMSCorrelationIDAsBytes(byte[] id)
  {
    corrid = id == null ? null : new String(id, StandardCharsets.ISO_8859_1);
  }

  public String getJMSCorrelationID() { return corrid; }

  public void setJMSCorrelationID(String id) { corrid = id; }

  public Destination getJMSReplyTo() throws JMSException
  {
    // A received reply-to names a queue or topic ("OWNER.NAME"), looked up through the session
    // when first asked for; a name that is neither gives null.
    if (reply_to == null && rt_name != null && jms_sess != null)
    {
      try
      {
        // If createQueue throws, createTopic is not tried; reply_to stays null and the lookup is
        // tried again on the next call.
        reply_to = jms_sess.createQueue(rt_name);
        if (reply_to == null)
          reply_to = jms_sess.createTopic(rt_name);
        // one that names a temporary destination of an open connection is temporary too
        if (reply_to != null && AQjmsConnection.getJmsConnection((AQjmsDestination) reply_to) != null)
          ((AQjmsDestination) reply_to).setTemp(true);
      } catch (JMSException e) {
        AQjmsOracleDebug.traceEx(5, "AQjmsMessage.getJMSReplyTo", e);
      }
    }
    return reply_to;
  }

  public void setJMSReplyTo(Destination d)
  {
    // Clearing the received agent fields stops buildHeader from sending the old reply-to when d is
    // null or is not this provider's destination.
    reply_to = d;
    rt_name = null;
    rt_address = null;
    rt_protocol = 0;
  }

  public Destination getJMSDestination() { return destination; }

  public void setJMSDestination(Destination d) { destination = d; }

  public int getJMSDeliveryMode() { return delivery_mode; }

  public void setJMSDeliveryMode(int mode) { delivery_mode = mode; }

  public boolean getJMSRedelivered() { return redelivered; }

  public void setJMSRedelivered(boolean r) { redelivered = r; }

  public String getJMSType() { return jms_type; }

  public void setJMSType(String t) { jms_type = t; }

  public long getJMSExpiration() { return expiration; }

  public void setJMSExpiration(long e) { expiration = e; }

  /**
   * The int value widens to long unchanged.
   */
  public void setJMSExpiration(int e) { expiration = e; }

  public int getJMSPriority() { return priority; }

  public void setJMSPriority(int p) { priority = p; }

  public void clearProperties() throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsMessage.clearProperties", "entry");
    // The JMSX fields live outside the table, so they are cleared separately, and the properties
    // become writable again.
    properties = new Hashtable();
    userid = appid = groupid = null;
    groupseq = null;
    prop_read_only = false;
    AQjmsOracleDebug.trace(4, "AQjmsMessage.clearProperties", "exit");
  }

  Object propValue(String name)
  {
    if ("JMSXUserID".equals(name)) return userid;
    if ("JMSXAppID".equals(name)) return appid;
    if ("JMSXGroupID".equals(name)) return groupid;
    if ("JMSXGroupSeq".equals(name)) return groupseq;
    // Hashtable rejects null keys, so a null name is answered with null here instead.
    return name == null ? null : properties.get(name);
  }

  void setProp(String name, Object v) throws JMSException
  {
    // Checks run in this order: empty name (IllegalArgumentException), read-only properties
    // (JMS-260), then identifier syntax (JMS-265). For example, "order-id" fails at the '-'.
    if (name == null || name.length() == 0)
      throw new IllegalArgumentException(AQjmsError.getMessage(265));
    if (prop_read_only)
      throw ex(260);
    // a property name is a selector identifier
    boolean ok = Character.isJavaIdentifierStart(name.charAt(0));
    for (int i = 1; ok && i < name.length(); i++)
      ok = Character.isJavaIdentifierPart(name.charAt(i));
    if (!ok)
      throw ex(265);
    // JMSXGroupSeq takes anything toInt accepts: "7" and Short 7 both store 7, while a Long raises
    // JMS-264.
    if ("JMSXUserID".equals(name)) userid = toStr(v);
    else if ("JMSXAppID".equals(name)) appid = toStr(v);
    else if ("JMSXGroupID".equals(name)) groupid = toStr(v);
    else if ("JMSXGroupSeq".equals(name)) groupseq = v == null ? null : Integer.valueOf(toInt(v));
    else if (v == null) properties.remove(name);
    else properties.put(name, v);
  }

  /**
   * Because no stored value is null, a null result means the name is absent.
   */
  public boolean propertyExists(String name) { return propValue(name) != null; }

  /**
   * An absent property converts like a null String: false for boolean, NumberFormatException for
   * the numeric getters, null for String.
   */
  public boolean getBooleanProperty(String n) throws JMSException { return toBoolean(propValue(n)); }

  public byte getByteProperty(String n) throws JMSException { return toByte(propValue(n)); }

  public short getShortProperty(String n) throws JMSException { return toShort(propValue(n)); }

  public int getIntProperty(String n) throws JMSException { return toInt(propValue(n)); }

  public long getLongProperty(String n) throws JMSException { return toLong(propValue(n)); }

  public float getFloatProperty(String n) throws JMSException { return toFloat(propValue(n)); }

  public double getDoubleProperty(String n) throws JMSException { return toDouble(propValue(n)); }

  public String getStringProperty(String n) throws JMSException { return toStr(propValue(n)); }

  public Object getObjectProperty(String n) { return propValue(n); }

  public Enumeration getPropertyNames()
  {
    // Returns a snapshot of the names; each JMSX name appears only when its field is set.
    Vector v = new Vector(properties.keySet());
    if (userid != null) v.addElement("JMSXUserID");
    if (appid != null) v.addElement("JMSXAppID");
    if (groupid != null) v.addElement("JMSXGroupID");
    if (groupseq != null) v.addElement("JMSXGroupSeq");
    return v.elements();
  }

  public void setBooleanProperty(String n, boolean v) throws JMSException { setProp(n, Boolean.valueOf(v)); }

  public void setByteProperty(String n, byte v) throws JMSException { setProp(n, Byte.valueOf(v)); }

  public void setShortProperty(String n, short v) throws JMSException { setProp(n, Short.valueOf(v)); }

  public void setIntProperty(String n, int v) throws JMSException { setProp(n, Integer.valueOf(v)); }

  public void setLongProperty(String n, long v) throws JMSException { setProp(n, Long.valueOf(v)); }

  public void setFloatProperty(String n, float v) throws JMSException { setProp(n, Float.valueOf(v)); }

  public void setDoubleProperty(String n, double v) throws JMSException { setProp(n, Double.valueOf(v)); }

  public void setStringProperty(String n, String v) throws JMSException { setProp(n, v); }

  public void setObjectProperty(String n, Object v) throws JMSException
  {
    // Unlike map bodies, properties reject Character and byte[] (JMS-266).
    if (!isValue(v, false))
      throw ex(266);
    setProp(n, v);
  }

  /**
   * Commits the session's database connection, which takes every message dequeued on it so far,
   * when the session is CLIENT_ACKNOWLEDGE; otherwise the session acknowledges by itself.
   */
  public void acknowledge() throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsMessage.acknowledge", "entry");
    if (jms_sess != null && jms_sess.getAckMode() == Session.CLIENT_ACKNOWLEDGE)
    {
      try
      {
        jms_sess.getDBConnection().commit();
      } catch (SQLException e) {
        AQjmsOracleDebug.traceEx(3, "AQjmsMessage.acknowledge", e);
        // The AQjmsException keeps the SQL vendor code and links the SQLException.
        throw new AQjmsException(e);
      }
    }
    AQjmsOracleDebug.trace(4, "AQjmsMessage.acknowledge", "exit");
  }

  public void clearBody() throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsMessage.clearBody", "entry");
    // Only the access mode is reset here; each subclass empties its own body after calling this.
    access_mode = 1;
    AQjmsOracleDebug.trace(4, "AQjmsMessage.clearBody", "exit");
  }

  // Members of the queue API and of the consumer

  public int getDelay() { return delay; }

  public void setDelay(int d) { delay = d; }

  public int getAttempts() { return attempts; }

  public void setAttempts(int a) { attempts = a; }

  public String getExceptionQueue() { return exception_queue; }

  public void setExceptionQueue(String q) { exception_queue = q; }

  public AQjmsAgent getSenderID() { return sender_id; }

  public void setSenderID(AQjmsAgent a) { sender_id = a; }

  public byte[] getOriginalMessageId() { return orig_msgid; }

  public void setOriginalMessageId(byte[] id) { orig_msgid = id; }

  public AQjmsSignature getSignature() { return signature; }

  public void setSignature(AQjmsSignature s) { signature = s; }

  public int getMessageState() { return message_state; }

  public void setMessageState(int s) { message_state = s; }

  public long getReceiveTime() { return receive_time; }

  public void setReceiveTime(long t) { receive_time = t; }

  public void setHeaderOnly() { header_only = true; }

  public void setPropReadOnly(boolean r) { prop_read_only = r; }

  public void setAccessMode(int mode) { access_mode = mode; }

  public boolean isJMSBody() { return true; }

  /**
   * Stores the given table itself, so later changes through either reference are shared.
   */
  public void setPropertiesHashtable(Hashtable h) { properties = h; }

  public AQjmsMessageHeaderExt getMessageHeaderExt() throws JMSException
  {
    // Without a received header, one is built with no connection id, so every property is kept,
    // special names included.
    return header_ext != null ? header_ext : buildHeader(null);
  }

  public static Hashtable convertPropertyListToHashtable(AQjmsPropertyList pl)
  {
    // Null values are skipped because Hashtable cannot hold them; a name listed twice keeps its
    // later value.
    Hashtable h = new Hashtable();
    for (int i = 0; i < pl.size(); i++)
    {
      Object v = pl.getValue(i);
      if (v != null)
        h.put(pl.getName(i), v);
    }
    return h;
  }

  // Rules shared by the bodies

  void checkBodyWrite() throws JMSException
  {
    // access_mode 0 means the body was received or reset; clearBody sets it back to 1.
    if (access_mode == 0)
      throw ex(261);
  }

  // JMS names its own exception type for each message rule; the text comes from AQjmsError
  static JMSException ex(int code)
  {
    String t = AQjmsError.getMessage(code);
    switch (code)
    {
    case 260: case 261: return new MessageNotWriteableException(t);
    case 262: return new MessageNotReadableException(t);
    case 263: return new MessageEOFException(t);
    // Every other code, such as 264 to 268, becomes a MessageFormatException.
    default: return new MessageFormatException(t);
    }
  }

  static JMSException ex(int code, Exception cause)
  {
    // Only the JMS linked exception is set here, not the Throwable cause.
    JMSException e = ex(code);
    e.setLinkedException(cause);
    return e;
  }

  // Values allowed as properties; map and stream bodies also take Character and byte[]
  static boolean isValue(Object v, boolean body)
  {
    // null counts as valid, so a null property or item may be set.
    return v == null || v instanceof Boolean || v instanceof Byte || v instanceof Short
      || v instanceof Integer || v instanceof Long || v instanceof Float || v instanceof Double
      || v instanceof String || body && (v instanceof Character || v instanceof byte[]);
  }

  // The JMS conversion table: a null or String value converts as valueOf(String) would
  static boolean toBoolean(Object v) throws JMSException
  {
    if (v instanceof Boolean) return ((Boolean) v).booleanValue();
    // Boolean.valueOf gives true only for "true" in any letter case, so null or "yes" give false.
    if (v == null || v instanceof String) return Boolean.valueOf((String) v).booleanValue();
    throw ex(264);
  }

  static byte toByte(Object v) throws JMSException
  {
    if (v instanceof Byte) return ((Byte) v).byteValue();
    // A null or unparsable String throws NumberFormatException, not a JMSException; "300" fails
    // because it is outside the byte range.
    if (v == null || v instanceof String) return Byte.parseByte((String) v);
    throw ex(264);
  }

  static short toShort(Object v) throws JMSException
  {
    // Only widening conversions are allowed: a Byte is accepted, while an Integer raises JMS-264.
    if (v instanceof Byte || v instanceof Short) return ((Number) v).shortValue();
    if (v == null || v instanceof String) return Short.parseShort((String) v);
    throw ex(264);
  }

  static int toInt(Object v) throws JMSException
  {
    if (v instanceof Byte || v instanceof Short || v instanceof Integer)
      return ((Number) v).intValue();
    if (v == null || v instanceof String) return Integer.parseInt((String) v);
    throw ex(264);
  }

  static long toLong(Object v) throws JMSException
  {
    if (v instanceof Byte || v instanceof Short || v instanceof Integer || v instanceof Long)
      return ((Number) v).longValue();
    if (v == null || v instanceof String) return Long.parseLong((String) v);
    throw ex(264);
  }

  static float toFloat(Object v) throws JMSException
  {
    // A Double is not narrowed to float; it raises JMS-264.
    if (v instanceof Float) return ((Float) v).floatValue();
    if (v == null || v instanceof String) return Float.parseFloat((String) v);
    throw ex(264);
  }

  static double toDouble(Object v) throws JMSException
  {
    if (v instanceof Float || v instanceof Double) return ((Number) v).doubleValue();
    if (v == null || v instanceof String) return Double.parseDouble((String) v);
    throw ex(264);
  }

  static String toStr(Object v) throws JMSException
  {
    // Every other value, Character and numbers included, converts by toString: Integer 42 gives
    // "42".
    if (v instanceof byte[]) throw ex(264);
    return v == null ? null : v.toString();
  }

  static char toChar(Object v) throws JMSException
  {
    if (v instanceof Character) return ((Character) v).charValue();
    // A null value throws NullPointerException rather than a JMS error.
    if (v == null) throw new NullPointerException();
    throw ex(264);
  }

  static byte[] toBytes(Object v) throws JMSException
  {
    // A byte[] is returned as the stored array itself, not as a copy.
    if (v == null || v instanceof byte[]) return (byte[]) v;
    throw ex(264);
  }

  // Map, stream and object bodies travel as the Java serialization of their values
  static byte[] serialize(Object o) throws JMSException
  {
    try
    {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(b);
      // An unserializable object anywhere in the graph makes writeObject fail, which is reported
      // as JMS-267 with the cause linked.
      out.writeObject(o);
      out.close();
      return b.toByteArray();
    } catch (Exception e) {
      throw ex(267, e);
    }
  }

  static Object deserialize(byte[] b) throws JMSException
  {
    try
    {
      ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b));
      // Reads one object of whatever class the bytes name; a corrupt stream or an unknown class is
      // reported as JMS-268.
      return in.readObject();
    } catch (Exception e) {
      throw ex(268, e);
    }
  }
}
