// Stands in for the driver's oracle.jdbc.OracleTypes: the type codes the JMS code binds and registers.
package oracle.jdbc;

public class OracleTypes
{
  public static final int STRUCT = 2002;
  public static final int ARRAY = 2003;
  public static final int OPAQUE = 2007;
}
