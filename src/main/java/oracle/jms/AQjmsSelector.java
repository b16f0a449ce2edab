package oracle.jms;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A message selector as the consumer binds it: type 30 message id, 20 correlation id, 50 dequeue
 * condition (queue consumers), 10 rule (topics, JMS and SYS.ANYDATA payloads) or 40 rule (ADT
 * payloads). Conditions and rules keep the selector text; the database evaluates it.
 */
public class AQjmsSelector
{
  private static final Pattern MSGID_SEL =
    Pattern.compile("\\s*JMSMessageID\\s*=\\s*'ID:((?:[0-9A-Fa-f]{2})+)'\\s*");
  private static final Pattern CORRID_SEL =
    Pattern.compile("\\s*JMSCorrelationID\\s*=\\s*'((?:[^']|'')*)'\\s*");

  private String sel_string;
  private int    sel_type;
  private byte[] sel_msgid;
  private String sel_corrid;

  // destType 10 queue consumer, 20 topic; kind 1 JMS payload, 2 ADT payload, 3 SYS.ANYDATA.
  // is82 needs no handling here: the consumer binds the condition only on 8.2 databases.
  public AQjmsSelector(String selector, int destType, int kind, boolean is82)
  {
    AQjmsOracleDebug.trace(4, "AQjmsSelector-constructor", "entry");
    sel_string = selector;
    Matcher m;
    if ((m = MSGID_SEL.matcher(selector)).matches())
    {
      // Only the message id: the hex after ID: is the 16-byte id itself
      String hex = m.group(1);
      sel_msgid = new byte[hex.length() / 2];
      for (int i = 0; i < sel_msgid.length; i++)
        sel_msgid[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
      sel_type = 30;
    }
    else if ((m = CORRID_SEL.matcher(selector)).matches())
    {
      // Only the correlation id; a doubled quote stands for one quote
      sel_corrid = m.group(1).replace("''", "'");
      sel_type = 20;
    }
    else if (destType == 10)
      sel_type = 50;
    else
      sel_type = (kind == 2) ? 40 : 10;
    AQjmsOracleDebug.trace(4, "AQjmsSelector-constructor", "exit");
  }

  public String getSelectorString()
  {
    return sel_string;
  }

  public int getSelectorType()
  {
    return sel_type;
  }

  // null unless the type is 30
  public byte[] getSelectorMessageId()
  {
    return sel_msgid;
  }

  // null unless the type is 20
  public String getSelectorCorrelationId()
  {
    return sel_corrid;
  }

  // Dequeue condition (50) or subscriber rule (10): the selector text
  public String getRule()
  {
    return sel_string;
  }

  // Subscriber rule for ADT payloads (40): the selector text
  public String getAdtRule()
  {
    return sel_string;
  }

  public String toString()
  {
    return sel_string;
  }
}
