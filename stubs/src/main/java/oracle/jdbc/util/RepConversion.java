// Stands in for the driver's oracle.jdbc.util.RepConversion: bytes shown as upper-case hex.
package oracle.jdbc.util;

public class RepConversion
{
  public static String bArray2String(byte[] b)
  {
    StringBuilder s = new StringBuilder(b.length * 2);
    for (byte x : b)
      s.append(String.format("%02X", x & 0xFF));
    return s.toString();
  }
}
