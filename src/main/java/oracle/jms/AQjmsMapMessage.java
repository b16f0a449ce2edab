/*
 * Holds a map message body in a HashMap and stores it as the Java serialization of that map. A
 * received message can be built from either the general struct or the map struct: readHeader takes
 * the header and makes the body read-only, and readBody replaces the map with the deserialized
 * one. For sending, getMessageKind and bodyBytes tell the base class which struct to build and
 * which bytes to put in it. Getters and setters go through the base's conversion and write rules.
 */
package oracle.jms;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * A message whose body maps names to primitive values, Strings and byte arrays. A HashMap holds
 * them because a map item may be null.
 */
public class AQjmsMapMessage extends AQjmsMessage implements MapMessage
{
  HashMap map = new HashMap();

  public AQjmsMapMessage(AQjmsSession session)
  {
    super(session);
  }

  public AQjmsMapMessage(AQjmsSession session, AQjmsGenMessage_C m) throws JMSException
  {
    super(session);
    // With a null struct there is no header and the map stays empty, but the body is still
    // read-only.
    readHeader(m == null ? null : m.header);
    readBody(m == null ? null : m.bytes);
  }

  public AQjmsMapMessage(AQjmsSession session, AQjmsMapMessage_C m) throws JMSException
  {
    super(session);
    readHeader(m == null ? null : m.header);
    readBody(m == null ? null : (byte[]) m.body);
  }

  void readBody(byte[] b) throws JMSException
  {
    // A null body keeps the current map. A non-null one must deserialize to a Map, or the cast
    // throws ClassCastException. The result is copied into a fresh HashMap.
    if (b != null)
      map = new HashMap((Map) deserialize(b));
  }

  int getMessageKind()
  {
    // Kind 3 makes the base build an AQjmsMapMessage_C, or mark the general struct as a map.
    return 3;
  }

  byte[] bodyBytes() throws JMSException
  {
    return serialize(map);
  }

  void put(String name, Object v) throws JMSException
  {
    // The name check runs before the write check, so an empty name raises IllegalArgumentException
    // even on a read-only body. Otherwise a read-only body raises MessageNotWriteableException
    // (JMS-261).
    if (name == null || name.length() == 0)
      throw new IllegalArgumentException(AQjmsError.getMessage(265));
    checkBodyWrite();
    map.put(name, v);
  }

  /**
   * A missing name reads as null and converts like a null String: getBoolean gives false, while
   * getInt throws NumberFormatException.
   */
  public boolean getBoolean(String n) throws JMSException { return toBoolean(map.get(n)); }

  public byte getByte(String n) throws JMSException { return toByte(map.get(n)); }

  public short getShort(String n) throws JMSException { return toShort(map.get(n)); }

  public char getChar(String n) throws JMSException { return toChar(map.get(n)); }

  public int getInt(String n) throws JMSException { return toInt(map.get(n)); }

  public long getLong(String n) throws JMSException { return toLong(map.get(n)); }

  public float getFloat(String n) throws JMSException { return toFloat(map.get(n)); }

  public double getDouble(String n) throws JMSException { return toDouble(map.get(n)); }

  public String getString(String n) throws JMSException { return toStr(map.get(n)); }

  public byte[] getBytes(String n) throws JMSException { return toBytes(map.get(n)); }

  public Object getObject(String n) { return map.get(n); }

  /**
   * Returns a snapshot of the names, so later changes to the map do not show in the enumeration.
   */
  public Enumeration getMapNames() { return new Vector(map.keySet()).elements(); }

  public boolean itemExists(String n) { return map.containsKey(n); }

  public void setBoolean(String n, boolean v) throws JMSException { put(n, Boolean.valueOf(v)); }

  public void setByte(String n, byte v) throws JMSException { put(n, Byte.valueOf(v)); }

  public void setShort(String n, short v) throws JMSException { put(n, Short.valueOf(v)); }

  public void setChar(String n, char v) throws JMSException { put(n, Character.valueOf(v)); }

  public void setInt(String n, int v) throws JMSException { put(n, Integer.valueOf(v)); }

  public void setLong(String n, long v) throws JMSException { put(n, Long.valueOf(v)); }

  public void setFloat(String n, float v) throws JMSException { put(n, Float.valueOf(v)); }

  public void setDouble(String n, double v) throws JMSException { put(n, Double.valueOf(v)); }

  public void setString(String n, String v) throws JMSException { put(n, v); }

  // the array is copied, so later changes by the caller do not reach the message
  public void setBytes(String n, byte[] v) throws JMSException
  {
    put(n, v == null ? null : v.clone());
  }

  public void setBytes(String n, byte[] v, int off, int len) throws JMSException
  {
    // Copies exactly len bytes starting at off; a negative len or a range outside v throws from
    // the array code.
    byte[] b = new byte[len];
    System.arraycopy(v, off, b, 0, len);
    put(n, b);
  }

  public void setObject(String n, Object v) throws JMSException
  {
    // Body items may also be Character and byte[]; any other type, such as a List, raises
    // MessageFormatException (JMS-266).
    if (!isValue(v, true))
      throw ex(266);
    put(n, v instanceof byte[] ? ((byte[]) v).clone() : v);
  }

  public void clearBody() throws JMSException
  {
    super.clearBody();
    // The super call makes the body writable again before the map is emptied.
    map = new HashMap();
  }
}
