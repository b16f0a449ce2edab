// Stands in for the driver's oracle.jdbc.OracleCallableStatement: object-typed binds and outputs.
package oracle.jdbc;

import java.sql.CallableStatement;
import java.sql.SQLException;
import oracle.sql.CustomDatum;
import oracle.sql.CustomDatumFactory;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;

/**
 * Declares only four of the driver interface's many added methods.
 */
public interface OracleCallableStatement extends CallableStatement
{
  ORAData getORAData(int i, ORADataFactory f) throws SQLException;

  void setORAData(int i, ORAData d) throws SQLException;

  CustomDatum getCustomDatum(int i, CustomDatumFactory f) throws SQLException;

  Object getAnyDataEmbeddedObject(int i) throws SQLException;
}
