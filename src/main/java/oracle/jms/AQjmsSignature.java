package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.STRUCT;

/**
 * A message signature passed to a dequeue, bound as the SQL type SYS.AQ$_SIG_PROP.
 */
public class AQjmsSignature implements ORAData
{
  private byte[] signature;
  private String can_algo;
  private byte[] digest;

  public AQjmsSignature(byte[] signature, String can_algo, byte[] digest)
  {
    this.signature = signature;
    this.can_algo = can_algo;
    this.digest = digest;
  }

  public Datum toDatum(Connection c) throws SQLException
  {
    return new STRUCT("SYS.AQ$_SIG_PROP", new Object[] { signature, can_algo, digest });
  }
}
