/*
 * Holds a bytes-message body in two modes chosen by access_mode. While it is writable, w() checks
 * that the body may be written and appends to a DataOutputStream over a growing buffer. reset()
 * copies that buffer into body and sets access_mode to 0, after which r() builds a DataInputStream
 * over body and marks the position before each read. A failed read goes through rex, which rewinds
 * to that mark and maps end of data to error 263 and other I/O errors to 264. The constructors
 * that take a payload object fill the header and body from it.
 */
package oracle.jms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

/**
 * A message whose body is a stream of bytes in the java.io.DataOutput format: write-only until
 * reset(), read-only after reset() or receive.
 */
public class AQjmsBytesMessage extends AQjmsMessage implements BytesMessage
{
  byte[] body;                      // the body once read-only
  /**
   * Every write appends here; clearBody replaces both streams, so earlier bytes are dropped.
   */
  ByteArrayOutputStream bout = new ByteArrayOutputStream();
  DataOutputStream out = new DataOutputStream(bout);
  /**
   * The ByteArrayInputStream is kept beside the DataInputStream because rex needs its mark and
   * reset.
   */
  ByteArrayInputStream bin;         // reader, made on the first read
  DataInputStream in;

  public AQjmsBytesMessage(AQjmsSession session)
  {
    super(session);
  }

  public AQjmsBytesMessage(AQjmsSession session, AQjmsGenMessage_C m)
  {
    super(session);
    // A null m gives a null body, which reads as empty with length 0.
    readHeader(m == null ? null : m.header);
    body = m == null ? null : m.bytes;
  }

  public AQjmsBytesMessage(AQjmsSession session, AQjmsBytesMessage_C m)
  {
    super(session);
    readHeader(m == null ? null : m.header);
    // The payload keeps its body as an Object, so it is cast back to the byte array its
    // constructor stored.
    body = m == null ? null : (byte[]) m.body;
  }

  int getMessageKind()
  {
    return 1;
  }

  byte[] bodyBytes()
  {
    // Mode 0 answers the stored body; otherwise it answers a copy of the bytes written so far.
    return access_mode == 0 ? body : bout.toByteArray();
  }

  DataOutputStream w() throws JMSException
  {
    // Every write method goes through here, so the inherited write check covers all of them.
    checkBodyWrite();
    return out;
  }

  // The reader, marked so that a failed read leaves the position where it was
  DataInputStream r() throws JMSException
  {
    // A nonzero mode means the body is still being written, so any read, including getBodyLength,
    // fails with error 262.
    if (access_mode != 0)
      throw ex(262);
    if (in == null)
    {
      // The reader is built once per read-only phase. reset sets in to null so that the next read
      // starts at position 0.
      bin = new ByteArrayInputStream(body == null ? new byte[0] : body);
      in = new DataInputStream(bin);
    }
    // ByteArrayInputStream ignores the read limit, so this mark stays valid however many bytes the
    // read then consumes.
    bin.mark(0);
    return in;
  }

  JMSException rex(IOException e)
  {
    // Rewinds to the mark taken just before the read. For example, readInt with 2 bytes left
    // throws EOFException, and those 2 bytes can still be read afterwards.
    bin.reset();
    return e instanceof EOFException ? ex(263, e) : ex(264, e);
  }

  public long getBodyLength() throws JMSException
  {
    // r() is called only for its mode check; the length is that of the whole body, not what
    // remains of it.
    r();
    return body == null ? 0 : body.length;
  }

  public boolean readBoolean() throws JMSException
  { try { return r().readBoolean(); } catch (IOException e) { throw rex(e); } }

  public byte readByte() throws JMSException
  { try { return r().readByte(); } catch (IOException e) { throw rex(e); } }

  public int readUnsignedByte() throws JMSException
  { try { return r().readUnsignedByte(); } catch (IOException e) { throw rex(e); } }

  public short readShort() throws JMSException
  { try { return r().readShort(); } catch (IOException e) { throw rex(e); } }

  public int readUnsignedShort() throws JMSException
  { try { return r().readUnsignedShort(); } catch (IOException e) { throw rex(e); } }

  public char readChar() throws JMSException
  { try { return r().readChar(); } catch (IOException e) { throw rex(e); } }

  public int readInt() throws JMSException
  { try { return r().readInt(); } catch (IOException e) { throw rex(e); } }

  public long readLong() throws JMSException
  { try { return r().readLong(); } catch (IOException e) { throw rex(e); } }

  public float readFloat() throws JMSException
  { try { return r().readFloat(); } catch (IOException e) { throw rex(e); } }

  public double readDouble() throws JMSException
  { try { return r().readDouble(); } catch (IOException e) { throw rex(e); } }

  public String readUTF() throws JMSException
  { try { return r().readUTF(); } catch (IOException e) { throw rex(e); } }

  public int readBytes(byte[] buf) throws JMSException
  {
    return readBytes(buf, buf.length);
  }

  // -1 once the body is used up
  public int readBytes(byte[] buf, int len) throws JMSException
  {
    // len may be 0, and read then answers 0. A len above buf.length is refused before anything is
    // read.
    if (len < 0 || len > buf.length)
      throw new IndexOutOfBoundsException();
    // Answers fewer bytes than len when fewer remain, then -1. For example, with 3 bytes left and
    // len 4 it answers 3, and the next call answers -1.
    try { return r().read(buf, 0, len); } catch (IOException e) { throw rex(e); }
  }

  public void writeBoolean(boolean v) throws JMSException
  { try { w().writeBoolean(v); } catch (IOException e) { throw ex(264, e); } }

  public void writeByte(byte v) throws JMSException
  { try { w().writeByte(v); } catch (IOException e) { throw ex(264, e); } }

  public void writeShort(short v) throws JMSException
  { try { w().writeShort(v); } catch (IOException e) { throw ex(264, e); } }

  public void writeChar(char v) throws JMSException
  { try { w().writeChar(v); } catch (IOException e) { throw ex(264, e); } }

  public void writeInt(int v) throws JMSException
  { try { w().writeInt(v); } catch (IOException e) { throw ex(264, e); } }

  public void writeLong(long v) throws JMSException
  { try { w().writeLong(v); } catch (IOException e) { throw ex(264, e); } }

  public void writeFloat(float v) throws JMSException
  { try { w().writeFloat(v); } catch (IOException e) { throw ex(264, e); } }

  public void writeDouble(double v) throws JMSException
  { try { w().writeDouble(v); } catch (IOException e) { throw ex(264, e); } }

  /**
   * writeUTF throws UTFDataFormatException when the encoded string is longer than 65535 bytes;
   * that surfaces here as error 264.
   */
  public void writeUTF(String v) throws JMSException
  { try { w().writeUTF(v); } catch (IOException e) { throw ex(264, e); } }

  public void writeBytes(byte[] v) throws JMSException
  { try { w().write(v); } catch (IOException e) { throw ex(264, e); } }

  public void writeBytes(byte[] v, int off, int len) throws JMSException
  { try { w().write(v, off, len); } catch (IOException e) { throw ex(264, e); } }

  // the wrapper types and byte[]; null is refused as JMS says
  public void writeObject(Object v) throws JMSException
  {
    if (v == null) throw new NullPointerException();
    if (v instanceof Boolean) writeBoolean(((Boolean) v).booleanValue());
    else if (v instanceof Byte) writeByte(((Byte) v).byteValue());
    else if (v instanceof Short) writeShort(((Short) v).shortValue());
    else if (v instanceof Character) writeChar(((Character) v).charValue());
    else if (v instanceof Integer) writeInt(((Integer) v).intValue());
    else if (v instanceof Long) writeLong(((Long) v).longValue());
    else if (v instanceof Float) writeFloat(((Float) v).floatValue());
    else if (v instanceof Double) writeDouble(((Double) v).doubleValue());
    else if (v instanceof String) writeUTF((String) v);
    else if (v instanceof byte[]) writeBytes((byte[]) v);
    else throw ex(266);
  }

  public void reset() throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsBytesMessage.reset", "entry");
    // body must be taken before the mode changes, because bodyBytes chooses its answer by mode. A
    // second reset keeps body and rewinds to position 0.
    body = bodyBytes();
    access_mode = 0;
    in = null;
    AQjmsOracleDebug.trace(4, "AQjmsBytesMessage.reset", "exit");
  }

  public void clearBody() throws JMSException
  {
    super.clearBody();
    // New streams drop the written bytes, and a null in makes the next read build a fresh reader.
    body = null;
    bout = new ByteArrayOutputStream();
    out = new DataOutputStream(bout);
    in = null;
  }
}
