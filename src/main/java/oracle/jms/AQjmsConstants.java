package oracle.jms;

public class AQjmsConstants
{
  // the native dequeue path is allowed; the session also needs the oci driver and
  // AQDriverManager.isOciAQEnabled() before it takes it
  public static final boolean OCI_NATIVE_PATH = true;

  // J2EE-compliant mode (client subscriber map, JMS priorities) is read on each call
  public static boolean isJ2eeCompliant()
  {
    return Boolean.valueOf(System.getProperty("oracle.jms.j2eeCompliant", "false")).booleanValue();
  }
}
