// Stands in for the queue API's message signature (the database type SYS.AQ$_SIG_PROP) and its factory.
package oracle.AQ;

import java.sql.Connection;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;

public class AQSignature implements ORAData
{
  private static final ORADataFactory FACTORY = new ORADataFactory()
  {
    public ORAData create(Datum d, int sqlType)
    {
      return d == null ? null : new AQSignature(d);
    }
  };
  private final Datum datum;

  AQSignature(Datum d)
  {
    datum = d;
  }

  public Datum toDatum(Connection c)
  {
    return datum;
  }

  public static ORADataFactory getFactory()
  {
    return FACTORY;
  }
}
