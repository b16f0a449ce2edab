package oracle.jms;

import javax.jms.JMSException;

public class AQjmsUtil
{
  // same topic: same complete name (OWNER.NAME)
  public static boolean topicEquals(AQjmsDestination t1, AQjmsDestination t2) throws JMSException
  {
    if (t1 == null || t2 == null)
      return t1 == t2;
    return t1.getCompleteName().equalsIgnoreCase(t2.getCompleteName());
  }

  // null and the empty selector both mean "no selector"
  public static boolean selectorEquals(String s1, String s2)
  {
    if (s1 == null || s1.equals(""))
      return s2 == null || s2.equals("");
    return s1.equals(s2);
  }
}
