package oracle.jms;

/**
 * Trace output of the provider on System.err. The level comes from the system property
 * oracle.jms.traceLevel (default 0: silent); a trace call prints when its level is at most that.
 */
public class AQjmsOracleDebug
{
  private static final int trace_level = Integer.getInteger("oracle.jms.traceLevel", 0).intValue();

  public static int getTraceLevel()
  {
    return trace_level;
  }

  static boolean on(int level)
  {
    return trace_level > 0 && level <= trace_level;
  }

  public static void trace(int level, String where, String text)
  {
    if (on(level))
      System.err.println("[" + Thread.currentThread().getName() + "] " + where + ": " + text);
  }

  public static void traceEx(int level, String where, Exception e)
  {
    if (!on(level))
      return;
    trace(level, where, String.valueOf(e));
    e.printStackTrace(System.err);
    // a JMS error may carry the error that caused it as linked exception only
    if (e instanceof javax.jms.JMSException)
    {
      Exception linked = ((javax.jms.JMSException) e).getLinkedException();
      if (linked != null && linked != e.getCause())
        trace(level, where, "linked: " + linked);
    }
  }

  public static void traceErr(int level, String where, Error e)
  {
    if (!on(level))
      return;
    trace(level, where, String.valueOf(e));
    e.printStackTrace(System.err);
  }

  // untagged debug line: printed whenever tracing is on
  public static void println(String text)
  {
    if (trace_level > 0)
      System.err.println("[" + Thread.currentThread().getName() + "] " + text);
  }
}
