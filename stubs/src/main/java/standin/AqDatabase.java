// Stands in for the database and its queuing packages: queue tables, queues, messages, subscribers, registrations, agents and privileges, in memory.
package standin;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import oracle.sql.STRUCT;

// One lock for everything: the instance itself; waits use its wait/notifyAll.
public final class AqDatabase
{
  private static final Map<String, AqDatabase> all = new HashMap<String, AqDatabase>();
  private static final Set<String> PRIVILEGES =
    new HashSet<String>(Arrays.asList("ENQUEUE_ANY", "DEQUEUE_ANY", "MANAGE_ANY"));
  private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList(
    "AND", "OR", "NOT", "BETWEEN", "LIKE", "ESCAPE", "IN", "IS", "NULL", "TRUE", "FALSE"));

  final Map<String, Table> tables = new HashMap<String, Table>();     // by OWNER.NAME
  final Map<String, Queue> queues = new HashMap<String, Queue>();     // by OWNER.NAME
  final Map<String, Set<Integer>> regs = new HashMap<String, Set<Integer>>(); // QUEUE[:CONSUMER] -> ports
  final Map<String, Object[]> agents = new HashMap<String, Object[]>(); // {certificate, http, smtp, users}
  final Set<String> bound = new HashSet<String>();                    // bound agents NAME|ADDRESS|PROTOCOL
  /**
   * The grant and revoke methods are the only code here that writes or reads this map; no enqueue
   * or dequeue consults it. This is unlike the database, which enforces these privileges.
   */
  final Map<String, Map<String, Boolean>> privs = new HashMap<String, Map<String, Boolean>>();
  final Set<Object> waiting = new HashSet<Object>(), cancelled = new HashSet<Object>();
  private long seq;
  private Connection h2;

  public static synchronized AqDatabase get(String name)
  {
    AqDatabase d = all.get(name);
    if (d == null)
      all.put(name, d = new AqDatabase());
    return d;
  }

  public AqConnection connect(String user)
  {
    return new AqConnection(this, user);
  }

  public static final class Table
  {
    public final String owner, name, payloadType, sortOrder;
    public final boolean multi, byPriority;
    final List<Queue> queues = new ArrayList<Queue>();

    Table(String owner, String name, String payloadType, String sortOrder, boolean multi)
    {
      this.owner = owner; this.name = name; this.payloadType = payloadType; this.multi = multi;
      this.sortOrder = sortOrder == null ? "enq_time" : sortOrder;
      byPriority = this.sortOrder.trim().toLowerCase().startsWith("priority");
    }
  }

  public static final class Queue
  {
    public final String owner, name;
    public final Table table;
    public final int type;                 // 0 normal, 1 exception
    boolean enq, deq;                      // off until started
    final List<Msg> msgs = new ArrayList<Msg>();
    final Map<String, Sub> subs = new LinkedHashMap<String, Sub>();

    Queue(Table table, String name, int type)
    {
      this.owner = table.owner; this.name = name; this.table = table; this.type = type;
    }

    public String key() { return owner + "." + name; }
  }

  static final class Sub
  {
    final String name, address;
    final int protocol;
    String rule, trans;

    Sub(String name, String address, int protocol)
    {
      this.name = name; this.address = address; this.protocol = protocol;
    }
  }

  static final class Msg
  {
    Queue q;
    byte[] id, orig;
    String corr, excq, sName, sAddr;
    Number sProt;
    int prio, delay, exp;                  // exp in seconds, -1 none
    long enqTime, seq;
    Object payload;
    final Map<String, Integer> rcpt = new LinkedHashMap<String, Integer>(); // still to dequeue -> attempts
    final Map<String, AqConnection> locks = new HashMap<String, AqConnection>();
    AqConnection enqTx;                    // the enqueuing connection until its commit
    Map<String, Object> vals;              // rule values, built once

    long prioKey() { return q.table.byPriority ? prio : 0; }
  }

  static int compare(Msg a, Msg b)
  {
    int c = Long.compare(a.prioKey(), b.prioKey());
    return c != 0 ? c : Long.compare(a.seq, b.seq);
  }

  static SQLException err(int code, String text)
  {
    return new SQLException(String.format("ORA-%05d: %s", code, text), code == 1013 ? "72000" : "99999", code);
  }

  static String upper(String s) { return s == null ? null : s.trim().toUpperCase(); }

  long nextSeq() { return ++seq; }

  // OWNER.NAME, or NAME in the caller's schema
  Queue queue(String full, String user) throws SQLException
  {
    String k = upper(full);
    if (k != null && k.indexOf('.') < 0)
      k = user + "." + k;
    Queue q = queues.get(k);
    if (q == null)
      throw err(24010, "QUEUE " + k + " does not exist");
    return q;
  }

  // ---- admin (the oracle.AQ stand-ins call these)

  public synchronized Table createTable(String owner, String name, String payload, String sort, boolean multi)
    throws SQLException
  {
    String k = upper(owner) + "." + upper(name);
    if (tables.containsKey(k))
      throw err(24001, "cannot create QUEUE_TABLE, " + k + " already exists");
    Table t = new Table(upper(owner), upper(name), payload, sort, multi);
    tables.put(k, t);
    return t;
  }

  public synchronized Table getTable(String owner, String name) throws SQLException
  {
    Table t = tables.get(upper(owner) + "." + upper(name));
    if (t == null)
      throw err(24002, "QUEUE_TABLE " + upper(owner) + "." + upper(name) + " does not exist");
    return t;
  }

  public synchronized void dropTable(Table t, boolean force) throws SQLException
  {
    if (!t.queues.isEmpty() && !force)
      throw err(24005, "queue table " + t.owner + "." + t.name + " has queues, drop it with force");
    for (Queue q : new ArrayList<Queue>(t.queues))
      dropQueue(q);
    tables.remove(t.owner + "." + t.name, t);
  }

  public synchronized Queue createQueue(Table t, String name, int type) throws SQLException
  {
    Queue q = new Queue(t, upper(name), type);
    if (queues.containsKey(q.key()))
      throw err(24006, "cannot create QUEUE, " + q.key() + " already exists");
    queues.put(q.key(), q);
    t.queues.add(q);
    return q;
  }

  public synchronized Queue getQueue(String owner, String name) throws SQLException
  {
    return queue(upper(owner) + "." + upper(name), null);
  }

  // start (on) or stop (off) enqueue and/or dequeue
  public synchronized void enable(Queue q, boolean enqueue, boolean dequeue, boolean on)
  {
    if (enqueue)
      q.enq = on;
    if (dequeue)
      q.deq = on;
    notifyAll();
  }

  /**
   * A queue is dropped here even while enqueue or dequeue is still started. DBMS_AQADM.DROP_QUEUE
   * refuses a queue that has not been stopped first.
   */
  public synchronized void dropQueue(Queue q)
  {
    queues.remove(q.key(), q);
    q.table.queues.remove(q);
    q.msgs.clear();
    notifyAll();
  }

  public synchronized void grant(String priv, String grantee, boolean admin) throws SQLException
  {
    String p = privilege(priv);
    Map<String, Boolean> g = privs.get(upper(grantee));
    if (g == null)
      privs.put(upper(grantee), g = new HashMap<String, Boolean>());
    g.put(p, admin);
  }

  public synchronized void revoke(String priv, String grantee) throws SQLException
  {
    String p = privilege(priv);
    Map<String, Boolean> g = privs.get(upper(grantee));
    if (g != null)
      g.remove(p);
  }

  private static String privilege(String priv) throws SQLException
  {
    String p = upper(priv);
    if (!PRIVILEGES.contains(p))
      throw err(24100, "invalid system privilege " + priv);
    return p;
  }

  // ---- rules and conditions: JMS selector text evaluated by H2 over the message's values

  // raises 24101 when the rule cannot be evaluated even with every value NULL
  void checkRule(String rule) throws SQLException
  {
    try
    {
      holds(rule, new HashMap<String, Object>());
    }
    catch (SQLException e)
    {
      throw err(24101, "invalid rule or condition: " + rule + " (" + e.getMessage() + ")");
    }
  }

  // a value that does not fit the rule (e.g. a string compared with a number) makes it false
  boolean holdsFor(String rule, Msg m)
  {
    if (m.vals == null)
      m.vals = values(m);
    try
    {
      return holds(rule, m.vals);
    }
    catch (SQLException e)
    {
      return false;
    }
  }

  private boolean holds(String rule, Map<String, Object> vals) throws SQLException
  {
    List<String> ids = identifiers(rule);
    StringBuilder sb = new StringBuilder("SELECT 1 FROM (SELECT ");
    if (ids.isEmpty())
      sb.append("1 AS \"_\"");
    // a missing value is an untyped NULL, so it compares with any type
    for (int i = 0; i < ids.size(); i++)
      sb.append(i > 0 ? ", " : "").append(vals.get(ids.get(i)) == null ? "NULL"
          : "CAST(? AS " + sqlType(vals.get(ids.get(i))) + ")")
        .append(" AS \"").append(ids.get(i).replace("\"", "\"\"")).append('"');
    sb.append(") t WHERE ").append(rule);
    if (h2 == null)
      h2 = DriverManager.getConnection("jdbc:h2:mem:;DATABASE_TO_UPPER=FALSE");
    PreparedStatement ps = h2.prepareStatement(sb.toString());
    try
    {
      int k = 0;
      for (int i = 0; i < ids.size(); i++)
        if (vals.get(ids.get(i)) != null)
          ps.setObject(++k, vals.get(ids.get(i)));
      ResultSet rs = ps.executeQuery();
      return rs.next();
    }
    finally
    {
      ps.close();
    }
  }

  private static String sqlType(Object v)
  {
    if (v instanceof Boolean)
      return "BOOLEAN";
    if (v instanceof Long || v instanceof Integer)
      return "BIGINT";
    if (v instanceof Number)
      return "DOUBLE PRECISION";
    return "VARCHAR";
  }

  // identifiers of a selector, outside string literals, without keywords and numbers
  static List<String> identifiers(String rule)
  {
    Set<String> ids = new LinkedHashSet<String>();
    int i = 0, n = rule.length();
    while (i < n)
    {
      char c = rule.charAt(i);
      if (c == '\'')
      {
        for (i++; i < n; i++)
        {
          if (rule.charAt(i) != '\'')
            continue;
          if (i + 1 < n && rule.charAt(i + 1) == '\'')
            i++;                           // '' inside a literal
          else
            break;
        }
        i++;
      }
      else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(rule.charAt(i + 1))))
      {
        for (i++; i < n; i++)
        {
          char d = rule.charAt(i), p = rule.charAt(i - 1);
          if (!(Character.isLetterOrDigit(d) || d == '.' || ((d == '+' || d == '-') && (p == 'e' || p == 'E'))))
            break;
        }
      }
      else if (Character.isJavaIdentifierStart(c))
      {
        int s = i;
        for (i++; i < n && Character.isJavaIdentifierPart(rule.charAt(i)); i++)
          ;
        String w = rule.substring(s, i);
        if (!KEYWORDS.contains(w.toUpperCase()))
          ids.add(w);
      }
      else
        i++;
    }
    return new ArrayList<String>(ids);
  }

  // header fields, AQ names and user properties of a message, by selector name
  private static Map<String, Object> values(Msg m)
  {
    Map<String, Object> v = new HashMap<String, Object>();
    v.put("JMSMessageID", "ID:" + hex(m.id));
    v.put("JMSCorrelationID", m.corr);
    v.put("corrid", m.corr);
    v.put("JMSPriority", (long) m.prio);
    v.put("priority", (long) m.prio);
    v.put("JMSTimestamp", m.enqTime);
    Object[] h = null;
    if (m.payload instanceof STRUCT)
    {
      STRUCT p = (STRUCT) m.payload;
      if (p.getSQLTypeName() != null && p.getSQLTypeName().toUpperCase().startsWith("SYS.AQ$_JMS_")
          && p.getAttributes() != null && p.getAttributes().length > 0 && p.getAttributes()[0] instanceof STRUCT)
        h = ((STRUCT) p.getAttributes()[0]).getAttributes();
    }
    if (h == null || h.length < 7)
      return v;
    v.put("JMSType", h[1]);
    v.put("JMSXUserID", h[2]);
    v.put("JMSXAppID", h[3]);
    v.put("JMSXGroupID", h[4]);
    v.put("JMSXGroupSeq", h[5] == null ? null : (Object) ((Number) h[5]).longValue());
    if (h[6] instanceof Object[])
      for (Object o : (Object[]) h[6])
      {
        Object[] a = ((STRUCT) o).getAttributes();
        String name = (String) a[0];
        Number code = (Number) a[1], num = (Number) a[3], jt = (Number) a[4];
        Object val = a[2];
        if (code == null || code.intValue() != 100)
        {
          int t = jt == null ? 7 : jt.intValue();
          val = num == null ? null : t == 1 ? (Object) (num.intValue() != 0)
            : (t >= 2 && t <= 5) ? (Object) num.longValue() : (Object) num.doubleValue();
        }
        if (!v.containsKey(name))
          v.put(name, val);
      }
    Object dm = v.get("JMS_OracleDeliveryMode");
    v.put("JMSDeliveryMode", "2".equals(dm) ? "PERSISTENT" : "1".equals(dm) ? "NON_PERSISTENT" : null);
    return v;
  }

  static String hex(byte[] b)
  {
    StringBuilder sb = new StringBuilder();
    for (byte x : b)
      sb.append(String.format("%02X", x & 0xff));
    return sb.toString();
  }

  // ---- notifications

  // lines "port<TAB>OWNER.QUEUE<TAB>CONSUMER" for the registrations a committed message concerns
  void notesFor(Msg m, Collection<String> out)
  {
    String qk = m.q.key();
    for (Map.Entry<String, Set<Integer>> r : regs.entrySet())
    {
      String n = r.getKey(), cons = null;
      if (n.equals(qk))
        cons = "";
      else if (n.startsWith(qk + ":") && m.rcpt.containsKey(n.substring(qk.length() + 1)))
        cons = n.substring(qk.length() + 1);
      if (cons != null)
        for (Integer port : r.getValue())
          out.add(port + "\t" + qk + "\t" + cons);
    }
  }

  // the listener runs in this JVM, so each registered port is reached on the loopback; called outside the lock
  static void send(Collection<String> notes)
  {
    for (String note : notes)
    {
      int tab = note.indexOf('\t');
      try
      {
        Socket s = new Socket(InetAddress.getLoopbackAddress(),
                              Integer.parseInt(note.substring(0, tab)));
        try
        {
          OutputStream os = s.getOutputStream();
          os.write((note.substring(tab + 1) + "\n").getBytes(StandardCharsets.UTF_8));
          os.flush();
        }
        finally
        {
          s.close();
        }
      }
      catch (Exception e)
      {
        // a listener that is gone misses the notification, as a closed client would
      }
    }
  }
}
