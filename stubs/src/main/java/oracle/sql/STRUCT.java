// Stands in for the driver's oracle.sql.STRUCT: a database object value, its SQL type name and attributes.
package oracle.sql;

public class STRUCT extends Datum
{
  private final String sqlTypeName;
  private final Object[] attributes;

  public STRUCT(String sqlTypeName, Object[] attributes)
  {
    this.sqlTypeName = sqlTypeName;
    this.attributes = attributes;
  }

  public String getSQLTypeName()
  {
    return sqlTypeName;
  }

  public Object[] getAttributes()
  {
    return attributes;
  }
}
