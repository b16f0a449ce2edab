package oracle.jms;

import java.sql.SQLException;

/**
 * An AQ agent: a subscriber or sender name, with an address and protocol for remote ones.
 */
public class AQjmsAgent
{
  private String name;
  private String address;
  private int protocol;

  public String getName() throws SQLException
  {
    return name;
  }

  public void setName(String name) throws SQLException
  {
    this.name = name;
  }

  public String getAddress() throws SQLException
  {
    return address;
  }

  public void setAddress(String address) throws SQLException
  {
    this.address = address;
  }

  public int getProtocol() throws SQLException
  {
    return protocol;
  }

  public void setProtocol(int protocol) throws SQLException
  {
    this.protocol = protocol;
  }

  public String toString()
  {
    return name + (address == null ? "" : "@" + address) + ":" + protocol;
  }
}
