package oracle.jms;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

/**
 * Delivers messages to the message listeners of one connection. The database announces each
 * enqueue on a registered queue by one line "OWNER.QUEUE<TAB>CONSUMER" on this listener's loopback
 * port; between notifications every registered consumer is polled. Idle while the connection is
 * stopped.
 */
public class AQjmsEventListener implements Runnable
{
  private final AQjmsConnection jms_conn;
  private ServerSocket server;
  private Thread thread;
  private volatile boolean closed = false;
  private final Hashtable sess_list = new Hashtable(); // session -> its consumer list
  private final Hashtable cons_list = new Hashtable(); // consumer -> its session
  final Object deliver_lock = new Object();            // held during each round of deliveries

  AQjmsEventListener(AQjmsConnection jms_conn) throws JMSException
  {
    this.jms_conn = jms_conn;
    try {
      server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
      server.setSoTimeout(1000); // between notifications the consumers are polled once a second
    } catch (IOException e) {
      AQjmsError.throwEx(283, e);
    }
  }

  public int getPort()
  {
    return server.getLocalPort();
  }

  /** Starts the thread on the first call; later calls resume it after a connection stop. */
  public synchronized void startAQjmsEventListener()
  {
    AQjmsOracleDebug.trace(4, "AQjmsEventListener.startAQjmsEventListener", "entry");
    if (thread == null && !closed)
    {
      thread = new Thread(this, "AQjmsEventListener-" + getPort());
      thread.setDaemon(true);
      thread.start();
    }
    notifyAll();
    AQjmsOracleDebug.trace(4, "AQjmsEventListener.startAQjmsEventListener", "exit");
  }

  public synchronized void addConsumer(AQjmsSession sess, AQjmsConsumer cons)
  {
    cons_list.put(cons, sess);
  }

  public synchronized void removeConsumer(AQjmsConsumer cons)
  {
    cons_list.remove(cons);
  }

  public synchronized void addSession(AQjmsSession sess, Hashtable consumers)
  {
    sess_list.put(sess, consumers);
  }

  public synchronized void removeSession(AQjmsSession sess)
  {
    sess_list.remove(sess);
  }

  /** Wakes the thread for a poll at once: an empty connection to its own port. */
  void pollNow()
  {
    try {
      new Socket(InetAddress.getLoopbackAddress(), getPort()).close();
    } catch (IOException e) {
      AQjmsOracleDebug.traceEx(4, "AQjmsEventListener.pollNow", e);
    }
  }

  public void close()
  {
    AQjmsOracleDebug.trace(4, "AQjmsEventListener.close", "entry");
    synchronized (this)
    {
      closed = true;
      notifyAll();
    }
    try {
      server.close();
    } catch (IOException e) {}
    AQjmsOracleDebug.trace(4, "AQjmsEventListener.close", "exit");
  }

  public void run()
  {
    while (!closed)
    {
      try
      {
        synchronized (this)
        {
          while (!closed && !jms_conn.isConnectionStarted())
            wait();
        }
        if (closed)
          break;
        String line = null;
        try (Socket s = server.accept())
        {
          s.setSoTimeout(1000);
          line = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine();
        }
        catch (SocketTimeoutException e) {}
        int tab = (line == null) ? -1 : line.indexOf('\t');
        if (tab >= 0)
        {
          Hashtable msg = new Hashtable();
          msg.put("QueueName", line.substring(0, tab));
          msg.put("Consumer", line.substring(tab + 1));
          deliver(msg);
        }
        else
          deliver(null); // accept timeout or poll request
      }
      catch (Exception e)
      {
        if (!closed)
          AQjmsOracleDebug.traceEx(3, "AQjmsEventListener.run", e);
      }
    }
  }

  /** One round: hands a notification on (msg non-null), or else polls every consumer. */
  private void deliver(Hashtable msg)
  {
    Hashtable sessions, consumers;
    synchronized (this)
    {
      sessions = (Hashtable) sess_list.clone();
      consumers = (Hashtable) cons_list.clone();
    }
    synchronized (deliver_lock)
    {
      for (Enumeration e = sessions.keys(); e.hasMoreElements(); )
      {
        AQjmsSession sess = (AQjmsSession) e.nextElement();
        Hashtable sess_cons = (Hashtable) sessions.get(sess);
        if (msg != null)
        {
          if (running())
            try { sess.notifySession(msg, sess_cons); } catch (Exception ex) { failed(ex); }
        }
        else
          for (Enumeration c = sess_cons.elements(); c.hasMoreElements(); )
          {
            AQjmsConsumer cons = (AQjmsConsumer) c.nextElement();
            // keep polling a consumer while it delivers
            try { while (running() && sess.pollMessage(cons)); } catch (Exception ex) { failed(ex); }
          }
      }
      for (Enumeration e = consumers.keys(); e.hasMoreElements(); )
      {
        AQjmsConsumer cons = (AQjmsConsumer) e.nextElement();
        try
        {
          if (msg != null)
          {
            if (running())
              cons.notifyConsumer(msg, null);
          }
          else
            while (running() && cons.pollMessage(null));
        }
        catch (Exception ex) { failed(ex); }
      }
    }
  }

  private boolean running()
  {
    return !closed && jms_conn.isConnectionStarted();
  }

  // JMS errors go to the connection's exception listener if one is set; anything else is traced
  private void failed(Exception e)
  {
    ExceptionListener el = jms_conn.exc_listener;
    if (el != null && e instanceof JMSException && !closed)
      el.onException((JMSException) e);
    else
      AQjmsOracleDebug.traceEx(3, "AQjmsEventListener.deliver", e);
  }
}
