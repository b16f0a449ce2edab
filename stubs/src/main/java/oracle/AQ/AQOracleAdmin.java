// Stands in for the queue admin API's system privilege grants (ENQUEUE_ANY, DEQUEUE_ANY, MANAGE_ANY).
package oracle.AQ;

import java.sql.SQLException;

public class AQOracleAdmin
{
  public static void grantSystemPrivilege(AQOracleSession s, String priv, String grantee, boolean adminOption)
    throws AQException
  {
    try
    {
      s.db().grant(priv, grantee, adminOption);
    }
    catch (SQLException e)
    {
      throw AQException.of(e);
    }
  }

  public static void revokeSystemPrivilege(AQOracleSession s, String priv, String revokee) throws AQException
  {
    try
    {
      s.db().revoke(priv, revokee);
    }
    catch (SQLException e)
    {
      throw AQException.of(e);
    }
  }
}
