// Stands in for the driver's oracle.sql.CustomDatumFactory: builds a CustomDatum from a database value.
package oracle.sql;

import java.sql.SQLException;

public interface CustomDatumFactory
{
  CustomDatum create(Datum d, int sqlType) throws SQLException;
}
