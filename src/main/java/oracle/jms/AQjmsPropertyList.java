package oracle.jms;

import java.math.BigDecimal;
import java.util.Vector;

import oracle.sql.STRUCT;

/**
 * The user properties of a header: SYS.AQ$_JMS_USERPROPERTY entries [name, type code (100: value
 * in the string, 200: in the number), string value, number value, java type (1 boolean, 2 byte,
 * 3 short, 4 int, 5 long, 6 float, 7 double, 8 String)].
 */
public class AQjmsPropertyList
{
  Vector entries = new Vector();   // the entries' attribute arrays

  public AQjmsPropertyList()
  {
  }

  AQjmsPropertyList(Object[] structs)
  {
    for (int i = 0; i < structs.length; i++)
      entries.addElement(((STRUCT) structs[i]).getAttributes());
  }

  public int size()
  {
    return entries.size();
  }

  public String getName(int i)
  {
    return (String) ((Object[]) entries.elementAt(i))[0];
  }

  // The value as the JMS type it was set with
  public Object getValue(int i)
  {
    Object[] e = (Object[]) entries.elementAt(i);
    String s = (String) e[2];
    Number n = (Number) e[3];
    int jt = e[4] == null ? 8 : ((Number) e[4]).intValue();
    if (s == null && n == null)
      return null;
    switch (jt)
    {
    case 1: return Boolean.valueOf(n != null ? n.intValue() != 0 : Boolean.valueOf(s).booleanValue());
    case 2: return n != null ? Byte.valueOf(n.byteValue()) : Byte.valueOf(s);
    case 3: return n != null ? Short.valueOf(n.shortValue()) : Short.valueOf(s);
    case 4: return n != null ? Integer.valueOf(n.intValue()) : Integer.valueOf(s);
    case 5: return n != null ? Long.valueOf(n.longValue()) : Long.valueOf(s);
    case 6: return n != null ? Float.valueOf(n.floatValue()) : Float.valueOf(s);
    case 7: return n != null ? Double.valueOf(n.doubleValue()) : Double.valueOf(s);
    default: return s != null ? (Object) s : Double.valueOf(n.doubleValue());
    }
  }

  // Numbers go to the number attribute (so rules compare them as numbers), except a float or
  // double that BigDecimal cannot hold (NaN, infinities), which goes as text.
  void add(String name, Object v)
  {
    String s = null;
    BigDecimal n = null;
    int jt = 8;
    if (v instanceof Boolean)
    {
      jt = 1;
      n = BigDecimal.valueOf(((Boolean) v).booleanValue() ? 1 : 0);
    }
    else if (v instanceof Float || v instanceof Double)
    {
      jt = v instanceof Float ? 6 : 7;
      double d = ((Number) v).doubleValue();
      if (Double.isNaN(d) || Double.isInfinite(d))
        s = v.toString();
      else
        n = new BigDecimal(v.toString());
    }
    else if (v instanceof Number)
    {
      jt = v instanceof Byte ? 2 : v instanceof Short ? 3 : v instanceof Integer ? 4 : 5;
      n = BigDecimal.valueOf(((Number) v).longValue());
    }
    else
      s = (String) v;
    entries.addElement(new Object[] { name, Integer.valueOf(s != null || n == null ? 100 : 200),
                                      s, n, Integer.valueOf(jt) });
  }

  Object[] toArray()
  {
    Object[] a = new Object[entries.size()];
    for (int i = 0; i < a.length; i++)
      a[i] = new STRUCT("SYS.AQ$_JMS_USERPROPERTY", (Object[]) entries.elementAt(i));
    return a;
  }
}
