/*
 * Keeps a stream message body as a Vector of boxed values. The write methods append to it through
 * add. After reset the read methods walk it with the index pos, converting each value to the
 * requested type. readBytes may take one byte-array value over several calls, tracked by
 * bytes_pos, and while that is under way every other read is refused. bodyBytes serializes the
 * whole Vector and readBody swaps in a deserialized one.
 */
package oracle.jms;

import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

/**
 * A message whose body is a sequence of typed values, written in order and read back in order
 * after reset() or receive.
 */
public class AQjmsStreamMessage extends AQjmsMessage implements StreamMessage
{
  /**
   * In write order; byte arrays are held as copies made on write, so they cannot change after the
   * write call returns.
   */
  Vector values = new Vector();
  int pos;              // next value to read
  /**
   * While bytes_pos is 0 or more, next() throws 264, so a byte array begun with readBytes must be
   * read to its end before any other read.
   */
  int bytes_pos = -1;   // bytes of values[pos] read so far, -1 outside a byte array

  public AQjmsStreamMessage(AQjmsSession session)
  {
    super(session);
  }

  public AQjmsStreamMessage(AQjmsSession session, AQjmsGenMessage_C m) throws JMSException
  {
    super(session);
    readHeader(m == null ? null : m.header);
    // With a null payload the header is read from null and readBody leaves values as the empty
    // Vector.
    readBody(m == null ? null : m.bytes);
  }

  public AQjmsStreamMessage(AQjmsSession session, AQjmsStreamMessage_C m) throws JMSException
  {
    super(session);
    readHeader(m == null ? null : m.header);
    readBody(m == null ? null : (byte[]) m.body);
  }

  void readBody(byte[] b) throws JMSException
  {
    // A null body keeps the current Vector instead of replacing it with null.
    if (b != null)
      values = (Vector) deserialize(b);
  }

  int getMessageKind()
  {
    return 2;
  }

  byte[] bodyBytes() throws JMSException
  {
    return serialize(values);
  }

  // The value at the read position; a read moves on only when its conversion succeeds.
  Object next() throws JMSException
  {
    // Reading needs access_mode 0, which reset sets, so a body still being written cannot be read.
    if (access_mode != 0)
      throw ex(262);
    if (bytes_pos >= 0)
      throw ex(264);
    // Past the last value the read throws 263 and pos stays where it is.
    if (pos >= values.size())
      throw ex(263);
    return values.elementAt(pos);
  }

  public boolean readBoolean() throws JMSException { boolean v = toBoolean(next()); pos++; return v; }

  public byte readByte() throws JMSException { byte v = toByte(next()); pos++; return v; }

  public short readShort() throws JMSException { short v = toShort(next()); pos++; return v; }

  public char readChar() throws JMSException { char v = toChar(next()); pos++; return v; }

  public int readInt() throws JMSException { int v = toInt(next()); pos++; return v; }

  public long readLong() throws JMSException { long v = toLong(next()); pos++; return v; }

  public float readFloat() throws JMSException { float v = toFloat(next()); pos++; return v; }

  public double readDouble() throws JMSException { double v = toDouble(next()); pos++; return v; }

  public String readString() throws JMSException { String v = toStr(next()); pos++; return v; }

  public Object readObject() throws JMSException
  {
    Object v = next();
    pos++;
    // A byte array comes back as a copy, so changing it leaves the stored value as it was; other
    // values are returned as stored.
    return v instanceof byte[] ? ((byte[]) v).clone() : v;
  }

  // A byte array value is read in pieces; -1 tells that it is done (or was null).
  public int readBytes(byte[] buf) throws JMSException
  {
    byte[] v;
    if (bytes_pos < 0)
    {
      v = toBytes(next());
      // A null value counts as one whole field: it returns -1 at once and moves pos to the next
      // value.
      if (v == null)
      {
        pos++;
        return -1;
      }
      bytes_pos = 0;
    }
    else
    {
      v = (byte[]) values.elementAt(pos);
      // The array was used up exactly on an earlier call. For example, an 8-byte value read into a
      // 4-byte buffer returns 4, then 4, and only this third call gives -1 and moves on.
      if (bytes_pos >= v.length)
      {
        bytes_pos = -1;
        pos++;
        return -1;
      }
    }
    // For a 10-byte value and a 4-byte buffer, successive calls copy 4, 4 and then 2. Because 2 is
    // less than 4, the third call also ends the field.
    int n = Math.min(buf.length, v.length - bytes_pos);
    System.arraycopy(v, bytes_pos, buf, 0, n);
    bytes_pos += n;
    // a read shorter than the buffer ends the field (JMS: read until less than the buffer comes back)
    if (n < buf.length)
    {
      bytes_pos = -1;
      pos++;
    }
    return n;
  }

  void add(Object v) throws JMSException
  {
    // Every write goes through here, so the body-write check runs before anything is appended.
    checkBodyWrite();
    values.addElement(v);
  }

  public void writeBoolean(boolean v) throws JMSException { add(Boolean.valueOf(v)); }

  public void writeByte(byte v) throws JMSException { add(Byte.valueOf(v)); }

  public void writeShort(short v) throws JMSException { add(Short.valueOf(v)); }

  public void writeChar(char v) throws JMSException { add(Character.valueOf(v)); }

  public void writeInt(int v) throws JMSException { add(Integer.valueOf(v)); }

  public void writeLong(long v) throws JMSException { add(Long.valueOf(v)); }

  public void writeFloat(float v) throws JMSException { add(Float.valueOf(v)); }

  public void writeDouble(double v) throws JMSException { add(Double.valueOf(v)); }

  public void writeString(String v) throws JMSException { add(v); }

  /**
   * The copy keeps later changes to the caller's array out of the message; null is stored as a
   * null value.
   */
  public void writeBytes(byte[] v) throws JMSException { add(v == null ? null : v.clone()); }

  public void writeBytes(byte[] v, int off, int len) throws JMSException
  {
    // Bad off or len values throw from the array allocation or from arraycopy, before anything is
    // added.
    byte[] b = new byte[len];
    System.arraycopy(v, off, b, 0, len);
    add(b);
  }

  public void writeObject(Object v) throws JMSException
  {
    // A value that isValue refuses throws 266 and is not stored.
    if (!isValue(v, true))
      throw ex(266);
    add(v instanceof byte[] ? ((byte[]) v).clone() : v);
  }

  public void reset() throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsStreamMessage.reset", "entry");
    // The values are kept; only the read state goes back to the first value.
    access_mode = 0;
    pos = 0;
    bytes_pos = -1;
    AQjmsOracleDebug.trace(4, "AQjmsStreamMessage.reset", "exit");
  }

  public void clearBody() throws JMSException
  {
    super.clearBody();
    // Both positions are reset too, so no half-read byte-array state carries over to the new body.
    values = new Vector();
    pos = 0;
    bytes_pos = -1;
  }
}
