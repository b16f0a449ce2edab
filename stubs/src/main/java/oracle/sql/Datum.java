// Stands in for the driver's oracle.sql.Datum: the base of values read from or written to the database.
package oracle.sql;

public abstract class Datum
{
}
