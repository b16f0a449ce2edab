// Stands in for the driver's oracle.sql.CustomDatum: the older form of ORAData, given the driver's connection.
package oracle.sql;

import java.sql.SQLException;
import oracle.jdbc.OracleConnection;

public interface CustomDatum
{
  Datum toDatum(OracleConnection c) throws SQLException;
}
