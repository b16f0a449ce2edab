// Stands in for the queue API's agent (the database type SYS.AQ$_AGENT): name, address and protocol.
package oracle.AQ;

public class AQOracleAgent
{
  private String name, address;
  private int protocol;

  public AQOracleAgent()
  {
  }

  public AQOracleAgent(String name, String address, int protocol)
  {
    this.name = name;
    this.address = address;
    this.protocol = protocol;
  }

  public String getName() { return name; }
  public String getAddress() { return address; }
  public int getProtocol() { return protocol; }
}
