package oracle.jms;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Topic;

/**
 * The JVM-wide map of durable subscribers per client id, used in J2EE-compliant mode: a client may
 * have only one open consumer per subscriber name, and may not unsubscribe a name while its consumer
 * is open. Keyed by client id, then subscriber name; a null client id is not tracked (its consumers
 * never deactivate an entry).
 */
@SuppressWarnings("unchecked")
class AQjmsClientSubscriberMap
{
  private static final Object map_lock = new Object();
  private static final Hashtable clients = new Hashtable(); // client id -> (name -> entry)

  static Object getMapLock()
  {
    return map_lock;
  }

  private static Hashtable subscribers(String client_id)
  {
    Hashtable subs = (Hashtable) clients.get(client_id);
    if (subs == null)
    {
      subs = new Hashtable();
      clients.put(client_id, subs);
    }
    return subs;
  }

  /**
   * Puts an active entry for a subscriber being created and answers the entry it replaced (null
   * when there was none). Refused while the name has an open consumer for this client.
   */
  static AQjmsCliSubMapEntry createClientSubscriber(String client_id, String name, Topic topic,
      String selector, boolean noLocal, String conn_id, String transformation) throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsClientSubscriberMap.createClientSubscriber", "entry");
    if (client_id == null)
      return null;
    synchronized (map_lock)
    {
      Hashtable subs = subscribers(client_id);
      AQjmsCliSubMapEntry old = (AQjmsCliSubMapEntry) subs.get(name);
      if (old != null && old.m_active)
        AQjmsError.throwEx(240, name);
      subs.put(name, new AQjmsCliSubMapEntry(topic, selector, noLocal, transformation, true));
      AQjmsOracleDebug.trace(5, "AQjmsClientSubscriberMap.createClientSubscriber",
                             client_id + "/" + name + " by connection " + conn_id);
      AQjmsOracleDebug.trace(4, "AQjmsClientSubscriberMap.createClientSubscriber", "exit");
      return old;
    }
  }

  /**
   * For a subscriber found in the database: answers its entry, now active, when the map knows it
   * on this topic; otherwise records the topic in an inactive entry (its consumer, having no
   * details, never deactivates) and answers null. Refused while the name has an open consumer.
   */
  static AQjmsCliSubMapEntry addClientSubscriber(String client_id, String name, Topic topic)
    throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsClientSubscriberMap.addClientSubscriber", "entry");
    if (client_id == null)
      return null;
    synchronized (map_lock)
    {
      Hashtable subs = subscribers(client_id);
      AQjmsCliSubMapEntry entry = (AQjmsCliSubMapEntry) subs.get(name);
      if (entry != null && entry.m_active)
        AQjmsError.throwEx(240, name);
      if (entry != null
          && AQjmsUtil.topicEquals((AQjmsDestination) topic, (AQjmsDestination) entry.m_topic))
      {
        entry.m_active = true;
        AQjmsOracleDebug.trace(4, "AQjmsClientSubscriberMap.addClientSubscriber", "exit");
        return entry;
      }
      subs.put(name, new AQjmsCliSubMapEntry(topic, null, false, null, false));
      AQjmsOracleDebug.trace(4, "AQjmsClientSubscriberMap.addClientSubscriber", "exit");
      return null;
    }
  }

  static void removeClientSubscriber(String client_id, String name)
  {
    if (client_id == null)
      return;
    synchronized (map_lock)
    {
      Hashtable subs = (Hashtable) clients.get(client_id);
      if (subs != null)
      {
        subs.remove(name);
        if (subs.isEmpty())
          clients.remove(client_id);
      }
    }
  }

  // puts back the entry that createClientSubscriber replaced
  static void recoverClientSubscriber(String client_id, String name, AQjmsCliSubMapEntry entry)
  {
    if (client_id == null)
      return;
    if (entry == null)
    {
      removeClientSubscriber(client_id, name);
      return;
    }
    synchronized (map_lock)
    {
      subscribers(client_id).put(name, entry);
    }
  }

  // a consumer of the subscriber was closed; answers whether the map knew it
  static boolean deactivateClientSubscriber(String client_id, String name)
  {
    if (client_id == null)
      return false;
    synchronized (map_lock)
    {
      Hashtable subs = (Hashtable) clients.get(client_id);
      AQjmsCliSubMapEntry entry = (subs == null) ? null : (AQjmsCliSubMapEntry) subs.get(name);
      if (entry == null)
        return false;
      entry.m_active = false;
      return true;
    }
  }

  // forgets the subscriber; refused while a consumer of it is open
  static void unsubscribeClientSubscriber(String client_id, String name) throws JMSException
  {
    if (client_id == null)
      return;
    synchronized (map_lock)
    {
      Hashtable subs = (Hashtable) clients.get(client_id);
      AQjmsCliSubMapEntry entry = (subs == null) ? null : (AQjmsCliSubMapEntry) subs.get(name);
      if (entry == null)
        return;
      if (entry.m_active)
        AQjmsError.throwEx(241, name);
      removeClientSubscriber(client_id, name);
    }
  }
}
