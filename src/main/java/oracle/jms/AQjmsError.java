/*
 * Maps each numeric error code to a message text and builds the provider's exceptions from that
 * table. getMessage looks the code up, puts the call's argument into the text's "%s" slot and adds
 * the code prefix. Each throw helper hands that text and the code to the exception type it raises,
 * so the code also becomes the JMS error code string. A code missing from the table still gets a
 * message, with a generic text.
 */
package oracle.jms;

import java.util.Hashtable;

import javax.jms.InvalidDestinationException;

/**
 * Texts of the provider's error codes and the throw helpers. A "%s" in a text takes the String
 * argument of the call. Messages read "JMS-<code>: <text>"; the code is also the error code.
 */
@SuppressWarnings("unchecked")
public class AQjmsError
{
  /**
   * Filled only through put inside the static block below, with Integer keys and String values.
   * Class initialization finishes before any getMessage call, so every lookup sees the full table.
   */
  private static final Hashtable texts = new Hashtable();

  /**
   * A second put for the same code would replace the earlier text.
   */
  private static void put(int code, String text)
  {
    texts.put(Integer.valueOf(code), text);
  }

  /**
   * A text with "%s" expects the String argument; without one the slot stays empty, so
   * getMessage(296) gives "JMS-296: Invalid priority  (must be 0-9)" with two spaces.
   */
  static
  {
    put(102, "No durable subscriber of this name was created in this session");
    put(105, "Agent must be specified");
    put(107, "Operation not allowed: %s");
    put(108, "Invalid message: %s");
    put(112, "The session's database connection is not usable");
    put(113, "Connection is stopped");
    put(115, "Consumer is closed");
    put(116, "Subscriber name must be specified");
    put(120, "Dequeue failed");
    put(121, "Destination property must be specified");
    put(122, "Internal error: %s");
    put(123, "Interval must be at least %s second(s)");
    put(124, "Invalid dequeue mode");
    put(125, "Invalid queue: not a queue of this provider");
    put(126, "Invalid topic: not a topic of this provider");
    put(128, "Invalid navigation mode");
    put(129, "No payload factory for payload type %s");
    put(130, "Destination lies in a multi-consumer queue table: use it as a topic");
    put(131, "Session is closed");
    put(136, "A payload factory may be given only for destinations with an ADT payload");
    put(137, "A payload factory is required for destinations with an ADT payload");
    put(142, "A topic needs a multi-consumer queue table");
    put(143, "Queue must be specified");
    put(144, "A queue cannot be created in a multi-consumer queue table");
    put(146, "Could not map the agent type in the connection's type map");
    put(151, "A topic cannot be an exception queue");
    put(166, "Topic must be specified");
    put(187, "Queue table must be specified");
    put(197, "A remote subscriber must have an address");
    put(198, "Not allowed while a message listener is set on the session");
    put(199, "Registration for message notification failed");
    put(200, "Destination must be specified");
    put(202, "Unregistration from message notification failed");
    put(222, "Payload factory must be a CustomDatumFactory or an ORADataFactory");
    put(223, "No payload factory may be given for SYS.ANYDATA destinations: map the types in the connection's type map");
    put(224, "SYS.ANYDATA payload is not of a type mapped to an ORADataFactory in the connection's type map");
    put(225, "SYS.ANYDATA destinations need the oci8 driver");
    put(227, "Commit is not allowed on a session that is not transacted");
    put(228, "Rollback is not allowed on a session that is not transacted");
    put(229, "%s must be specified");
    put(231, "A temporary destination can be consumed only through the connection that created it");
    put(233, "Selector and noLocal of this subscriber are not known");
    put(240, "Durable subscriber %s is already active for this client");
    put(241, "Durable subscriber %s has an active consumer and cannot be unsubscribed");
    put(250, "Not a temporary destination of an open connection");
    put(251, "Temporary destination is in use by a consumer and cannot be deleted");
    put(260, "Message properties are read-only");
    put(261, "Message body is read-only");
    put(262, "Message body is write-only");
    put(263, "End of message body reached");
    put(264, "Invalid type conversion");
    put(265, "Invalid property or item name");
    put(266, "Invalid property, map or stream value type");
    put(267, "Cannot serialize the message body");
    put(268, "Cannot deserialize the message body");
    put(269, "Message has no JMS body");
    put(280, "Connection is closed");
    put(281, "Client ID already set, or the connection was already used");
    put(282, "Connection consumers are not supported");
    put(283, "Cannot open the event listener's socket");
    put(290, "Producer is closed");
    put(292, "Message must be specified");
    put(293, "Message is not a message of this provider: %s");
    put(294, "Message body does not fit the destination payload type %s");
    put(295, "Invalid delivery mode %s");
    put(296, "Invalid priority %s (must be 0-9)");
    put(297, "Enqueue failed");
    put(298, "This producer has a destination: it cannot send to another one");
    put(300, "Browser is closed");
  }

  public static String getMessage(int code)
  {
    // Same as passing a null argument, so any "%s" slot becomes empty.
    return getMessage(code, null);
  }

  static String getMessage(int code, String arg)
  {
    // An unknown code falls back to a generic text that keeps the argument: getMessage(999, "x")
    // gives "JMS-999: Error: x", and getMessage(999) gives "JMS-999: Error".
    String text = (String) texts.get(Integer.valueOf(code));
    if (text == null)
      text = (arg == null) ? "Error" : "Error: %s";
    // Only the first "%s" is filled. The argument goes in as is, so a "%s" inside it is not
    // expanded again; (107, "commit") gives "JMS-107: Operation not allowed: commit".
    int i = text.indexOf("%s");
    if (i >= 0)
      text = text.substring(0, i) + (arg == null ? "" : arg) + text.substring(i + 2);
    return "JMS-" + code + ": " + text;
  }

  /**
   * These overloads all end in throwEx(code, arg, cause), passing null for whichever part is left
   * out.
   */
  public static void throwEx(int code) throws AQjmsException
  {
    throwEx(code, null, null);
  }

  public static void throwEx(int code, String arg) throws AQjmsException
  {
    throwEx(code, arg, null);
  }

  public static void throwEx(int code, Exception cause) throws AQjmsException
  {
    throwEx(code, null, cause);
  }

  public static void throwEx(int code, String arg, Exception cause) throws AQjmsException
  {
    // The exception's error code string is the code in decimal, and getErrorNumber returns the
    // same number.
    AQjmsException ex = new AQjmsException(code, getMessage(code, arg));
    // The cause is attached both as the JMS linked exception and as the Throwable cause, so either
    // API can reach it.
    if (cause != null)
    {
      ex.setLinkedException(cause);
      ex.initCause(cause);
    }
    throw ex;
  }

  public static void throwIllegalStateEx(int code, String arg) throws javax.jms.IllegalStateException
  {
    // Raises the JMS IllegalStateException type instead of AQjmsException, with the same text and
    // the code as its error code string; no cause is linked.
    throw new javax.jms.IllegalStateException(getMessage(code, arg), Integer.toString(code));
  }

  public static void throwInvalidDestEx(int code) throws InvalidDestinationException
  {
    // Raises the JMS type for bad destinations; the text has no argument, so any "%s" slot is left
    // empty.
    throw new InvalidDestinationException(getMessage(code), Integer.toString(code));
  }
}
