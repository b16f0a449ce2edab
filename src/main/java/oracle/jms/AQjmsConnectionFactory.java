/*
 * Creates JMS connections over a JDBC URL with a property set, or over a DataSource. Every create
 * method goes to open: the no-argument forms pass given as false and the (user, password) forms
 * pass true. In URL form open builds a fresh property copy, so per-call credentials never change
 * the factory's own set. In DataSource form with credentials, it wraps the DataSource in a proxy,
 * so each connection a session later takes comes from getConnection(user, password).
 */
package oracle.jms;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.sql.DataSource;

/**
 * Makes connections over a JDBC URL with its properties (user, password), or over a DataSource.
 * The (user, password) forms override the user and password of the properties (URL form), or ask
 * the DataSource for connections of that user.
 */
public class AQjmsConnectionFactory implements QueueConnectionFactory, TopicConnectionFactory
{
  private String url;
  private Properties info;
  private DataSource ds;

  public AQjmsConnectionFactory(String jdbcUrl, Properties info)
  {
    this.url = jdbcUrl;
    // A null set becomes an empty one, so open can always iterate it.
    this.info = (info == null) ? new Properties() : info;
  }

  public AQjmsConnectionFactory(DataSource ds)
  {
    this.ds = ds;
  }

  private AQjmsConnection open(boolean given, final String user, final String password)
    throws JMSException
  {
    AQjmsOracleDebug.trace(3, "AQjmsConnectionFactory.createConnection", "entry");
    AQjmsConnection conn;
    if (ds == null)
    {
      Properties p = new Properties();
      // stringPropertyNames also covers default properties, so defaults reach the connection as
      // plain entries of the copy.
      for (String k : info.stringPropertyNames())
        p.setProperty(k, info.getProperty(k));
      if (given)
      {
        // Both entries are removed first, so a null argument drops that property instead of
        // keeping the stored one. For example, createConnection("a", null) sends user a and no
        // password.
        p.remove("user");
        p.remove("password");
        if (user != null) p.setProperty("user", user);
        if (password != null) p.setProperty("password", password);
      }
      conn = new AQjmsConnection(url, p);
    }
    else if (!given)
      conn = new AQjmsConnection(ds);
    else
      // getConnection() of this DataSource answers getConnection(user, password) of the given one
      conn = new AQjmsConnection((DataSource) Proxy.newProxyInstance(
        DataSource.class.getClassLoader(), new Class[] { DataSource.class },
        (proxy, m, args) -> {
          try {
            if (m.getName().equals("getConnection") && m.getParameterCount() == 0)
              return ds.getConnection(user, password);
            // Every other method, including getConnection(user, password), goes straight to the
            // wrapped DataSource.
            return m.invoke(ds, args);
          } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so callers see the DataSource's own exception, such
            // as an SQLException.
            throw e.getCause();
          }
        }));
    AQjmsOracleDebug.trace(3, "AQjmsConnectionFactory.createConnection", "exit");
    return conn;
  }

  public Connection createConnection() throws JMSException
  {
    return open(false, null, null);
  }

  public Connection createConnection(String user, String password) throws JMSException
  {
    return open(true, user, password);
  }

  public QueueConnection createQueueConnection() throws JMSException
  {
    return open(false, null, null);
  }

  public QueueConnection createQueueConnection(String user, String password) throws JMSException
  {
    return open(true, user, password);
  }

  public TopicConnection createTopicConnection() throws JMSException
  {
    return open(false, null, null);
  }

  public TopicConnection createTopicConnection(String user, String password) throws JMSException
  {
    return open(true, user, password);
  }
}
