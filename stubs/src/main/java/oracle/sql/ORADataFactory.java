// Stands in for the driver's oracle.sql.ORADataFactory: builds an ORAData from a database value.
package oracle.sql;

import java.sql.SQLException;

public interface ORADataFactory
{
  ORAData create(Datum d, int sqlType) throws SQLException;
}
