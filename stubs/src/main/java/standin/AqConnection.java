// Stands in for one database session: its transaction and the queuing procedure calls it runs.
package standin;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import oracle.AQ.AQOracleAgent;
import oracle.sql.STRUCT;
import standin.AqDatabase.Msg;
import standin.AqDatabase.Queue;
import standin.AqDatabase.Sub;

import static standin.AqDatabase.err;
import static standin.AqDatabase.upper;

public final class AqConnection
{
  private static final String[] PAYLOADS = { "text_message", "bytes_message", "map_message", "stream_message",
                                             "object_message", "object_user_data" };
  private static final Set<String> AGENT_CALLS = new HashSet<String>(Arrays.asList(
    "dbms_aqadm.create_aq_agent", "dbms_aqadm.alter_aq_agent", "dbms_aqadm.drop_aq_agent",
    "dbms_aqadm.enable_db_access", "dbms_aqadm.disable_db_access", "dbms_aq.bind_agent", "dbms_aq.unbind_agent"));
  private final AqDatabase db;
  private final String user;
  private volatile boolean auto = true, closed;
  // work of the open transaction: {'E' enqueue | 'D' removal | 'L' lock, message, consumer, attempts}
  private final List<Object[]> tx = new ArrayList<Object[]>();
  private final Map<String, Msg> last = new HashMap<String, Msg>();  // QUEUE:CONSUMER + browsing -> last returned
  private final List<String> notes = new ArrayList<String>();        // sent once the lock is left

  AqConnection(AqDatabase db, String user)
  {
    this.db = db;
    this.user = user;
  }

  public String getUser() { return user; }
  public AqDatabase getDatabase() { return db; }
  public void setAutoCommit(boolean b) { auto = b; }
  public boolean getAutoCommit() { return auto; }
  public boolean isClosed() { return closed; }

  public void commit() throws SQLException
  {
    open();
    end(true);
  }

  public void rollback() throws SQLException
  {
    open();
    end(false);
  }

  public void close()
  {
    if (!closed)
      end(false);
    closed = true;
  }

  // ends a wait of that statement with vendor code 1013
  public void cancel(Object stmtKey)
  {
    synchronized (db)
    {
      if (db.waiting.contains(stmtKey))
      {
        db.cancelled.add(stmtKey);
        db.notifyAll();
      }
    }
  }

  private void open() throws SQLException
  {
    if (closed)
      throw new SQLException("Closed Connection", "08003");
  }

  private void end(boolean commit)
  {
    List<String> send;
    synchronized (db)
    {
      // backwards, so a message enqueued and dequeued in one transaction is rolled back right
      for (int i = tx.size() - 1; i >= 0; i--)
      {
        Object[] e = tx.get(i);
        Msg m = (Msg) e[1];
        String ck = (String) e[2];
        char kind = (Character) e[0];
        if (kind == 'E')
        {
          if (commit)
          {
            m.enqTx = null;
            db.notesFor(m, notes);
          }
          else
            m.q.msgs.remove(m);
        }
        else if (kind == 'L')
          m.locks.remove(ck, this);
        else if (!commit)
        {
          // a rolled-back removal returns the message with one more attempt
          m.rcpt.put(ck, (Integer) e[3] + 1);
          // The attempt count rises on every rolled-back removal with no limit, and the retry
          // delay is not applied. The database moves a message to its exception queue once its
          // retries exceed the queue's max_retries.
          if (!m.q.msgs.contains(m))
            m.q.msgs.add(m);
        }
      }
      tx.clear();
      db.notifyAll();
      send = takeNotes();
    }
    AqDatabase.send(send);
  }

  private List<String> takeNotes()
  {
    List<String> l = new ArrayList<String>(notes);
    notes.clear();
    return l;
  }

  // runs "begin pkg.proc(...); end;" and answers the out values by 1-based bind position
  public Map<Integer, Object> call(Object stmtKey, String sql, Map<Integer, Object> binds) throws SQLException
  {
    open();
    Call c = new Call(sql, binds);
    Map<Integer, Object> out = new HashMap<Integer, Object>();
    List<String> send;
    synchronized (db)
    {
      run(stmtKey, c, out);
      send = takeNotes();
    }
    AqDatabase.send(send);
    if (auto)
      end(true);
    return out;
  }

  private void run(Object key, Call c, Map<Integer, Object> out) throws SQLException
  {
    String p = c.proc;
    if (p.equals("dbms_aqin.aq$_dequeue_in"))
      dequeue(key, c, out);
    else if (p.startsWith("dbms_aqin.aq$_jms_enqueue_") || p.startsWith("dbms_aqin.aq$_enqueue_obj"))
      enqueue(c, out);
    else if (p.equals("dbms_aqjms.aq$_add_subscriber") || p.equals("dbms_aqjms.aq$_alter_subscriber")
             || p.equals("dbms_aqjms.aq$_remove_subscriber") || p.equals("dbms_aqjms.subscriber_exists"))
      subscriber(p.substring(p.indexOf('.') + 1), c, out);
    else if (p.equals("dbms_aqjms.aq$_register") || p.equals("dbms_aqjms.aq$_unregister"))
    {
      String name = upper(str(c.val(2)));
      Set<Integer> ports = db.regs.get(name);
      if (p.endsWith("_register"))
      {
        if (ports == null)
          db.regs.put(name, ports = new HashSet<Integer>());
        ports.add((int) num(c.val(5), 0));
      }
      else if (ports != null && ports.remove((int) num(c.val(5), 0)) && ports.isEmpty())
        db.regs.remove(name);
    }
    else if (p.equals("dbms_aqjms.aq$_get_trans_type"))
      // no transformation engine here: none is ever found
      throw err(24185, "transformation " + str(c.val(1)) + "." + str(c.val(2)) + " not found");
    else if (AGENT_CALLS.contains(p))
      agent(p.substring(p.indexOf('.') + 1), c);
    else
      throw err(6550, "unknown procedure " + c.proc);
  }

  // ---- dequeue: 1 queue, 2 consumer, 3 msgid, 4 correlation, 5 mode, 6 navigation, 7 visibility,
  // 8 wait seconds, 26 condition; outs 9-22 and 25 (the payload)
  private void dequeue(Object key, Call c, Map<Integer, Object> out) throws SQLException
  {
    String qn = str(c.val(1)), ck = upper(str(c.val(2))), corr = str(c.val(4)), cond = str(c.val(26));
    byte[] mid = (byte[]) c.val(3);
    int mode = (int) num(c.val(5), 3), nav = (int) num(c.val(6), 1), vis = (int) num(c.val(7), 2);
    long wait = num(c.val(8), 0);
    Queue q = db.queue(qn, user);
    if (single(q))
      ck = "";
    else if (ck == null)
      throw err(25231, "cannot dequeue because CONSUMER_NAME not specified");
    if (cond != null)
      db.checkRule(cond);
    long end = wait < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + wait * 1000;
    db.waiting.add(key);
    try
    {
      while (true)
      {
        q = db.queue(qn, user);              // it may be dropped meanwhile
        if (!q.deq)
          throw err(25226, "dequeue failed, queue " + q.key() + " is not enabled for dequeue");
        Msg m = find(q, ck, mid, corr, cond, nav, mode);
        if (m != null)
        {
          take(m, ck, mode, vis, out);
          return;
        }
        if (mid != null && !hasId(q, ck, mid))
          throw err(25263, "no message in queue " + q.key() + " with message ID " + AqDatabase.hex(mid));
        if (db.cancelled.remove(key))
          throw err(1013, "user requested cancel of current operation");
        long left = end - System.currentTimeMillis();
        if (left <= 0)
          throw err(25228, "timeout or end-of-fetch during message dequeue from " + q.key());
        try
        {
          // woken by commits; the short slice lets delayed messages become ready
          db.wait(Math.min(left, 200));
        }
        catch (InterruptedException e)
        {
          Thread.currentThread().interrupt();
          throw err(1013, "user requested cancel of current operation");
        }
      }
    }
    finally
    {
      db.waiting.remove(key);
      db.cancelled.remove(key);
    }
  }

  // in sort order; "next" continues after the last message returned here for that queue and
  // consumer, apart for the browse modes (1, 2) and the remove modes (3, 4, 5); a remove by
  // message id addresses its message wherever it stands
  private Msg find(Queue q, String ck, byte[] mid, String corr, String cond, int nav, int mode)
  {
    List<Msg> l = new ArrayList<Msg>(q.msgs);
    l.sort(AqDatabase::compare);
    Msg after = (nav == 1 || (mid != null && mode >= 3)) ? null : last.get(q.key() + ":" + ck + (mode <= 2));
    long now = System.currentTimeMillis();
    for (Msg m : l)
    {
      if (after != null && AqDatabase.compare(m, after) <= 0)
        continue;
      if (!m.rcpt.containsKey(ck) || (m.enqTx != null && m.enqTx != this))
        continue;
      AqConnection lock = m.locks.get(ck);
      long ready = m.enqTime + m.delay * 1000L;
      // An expired message is only skipped here and stays in the queue's msgs. The database moves
      // expired messages to the exception queue, where they can then be dequeued.
      if ((lock != null && lock != this) || now < ready || (m.exp >= 0 && now >= ready + m.exp * 1000L))
        continue;
      if ((mid != null && !Arrays.equals(mid, m.id)) || (corr != null && !corr.equals(m.corr)))
        continue;
      if (cond == null || db.holdsFor(cond, m))
        return m;
    }
    return null;
  }

  private boolean hasId(Queue q, String ck, byte[] mid)
  {
    for (Msg m : q.msgs)
      if (Arrays.equals(mid, m.id) && m.rcpt.containsKey(ck))
        return true;
    return false;
  }

  private void take(Msg m, String ck, int mode, int vis, Map<Integer, Object> out)
  {
    last.put(m.q.key() + ":" + ck + (mode <= 2), m);
    int attempts = m.rcpt.get(ck);
    if (mode == 2)
    {
      m.locks.put(ck, this);
      tx.add(new Object[] { 'L', m, ck, attempts });
    }
    else if (mode >= 3)
    {
      // taken out now; visibility 2 puts it back on rollback
      m.rcpt.remove(ck);
      if (m.rcpt.isEmpty())
        m.q.msgs.remove(m);
      if (vis != 1)
        tx.add(new Object[] { 'D', m, ck, attempts });
    }
    out.put(9, new Timestamp(m.enqTime));
    out.put(10, 0);
    out.put(11, m.id);
    out.put(12, m.corr);
    out.put(13, m.prio);
    out.put(14, m.delay);
    out.put(15, m.exp);
    out.put(16, attempts);
    out.put(17, m.excq);
    out.put(19, m.sName);
    out.put(20, m.sAddr);
    out.put(21, m.sProt);
    out.put(22, m.orig);
    out.put(25, mode == 4 ? null : m.payload);
  }

  // ---- enqueue, by named arguments; msgid is the out
  private void enqueue(Call c, Map<Integer, Object> out) throws SQLException
  {
    // Neither enqueue nor dequeue checks the privileges held in the database's privs map, so any
    // user reaches any queue named as OWNER.NAME. The database itself refuses enqueue or dequeue
    // on another schema's queue to a user without the matching privilege.
    Queue q = db.queue(str(c.arg(0, "queue_name")), user);
    if (!q.enq)
      throw err(25207, "enqueue failed, queue " + q.key() + " is disabled from enqueueing");
    Object p = c.arg(0, "gen_payload");
    for (String n : PAYLOADS)
      if (p == null)
        p = c.arg(0, n);
    String pt = q.table.payloadType;
    if (p instanceof STRUCT && !"SYS.ANYDATA".equalsIgnoreCase(pt)
        && !pt.equalsIgnoreCase(((STRUCT) p).getSQLTypeName()))
      throw err(25215, "user_data type and queue type do not match");
    Msg m = new Msg();
    m.q = q;
    UUID u = UUID.randomUUID();
    m.id = java.nio.ByteBuffer.allocate(16).putLong(u.getMostSignificantBits())
      .putLong(u.getLeastSignificantBits()).array();
    m.sName = str(c.arg(0, "sender_name"));
    m.sAddr = str(c.arg(0, "sender_addr"));
    m.sProt = (Number) c.arg(0, "sender_protocol");
    m.orig = (byte[]) c.arg(0, "original_msgid");
    m.corr = str(c.arg(0, "correlation"));
    m.prio = (int) num(c.arg(0, "priority"), 1);
    m.delay = (int) num(c.arg(0, "delay"), 0);
    m.exp = (int) num(c.arg(0, "expiration"), -1);
    m.excq = str(c.arg(0, "exception_queue"));
    m.payload = p;
    m.enqTime = System.currentTimeMillis();
    m.seq = db.nextSeq();
    if (single(q))
      m.rcpt.put("", 0);
    else if (c.arg(0, "recipients") instanceof Object[])
    {
      // explicit recipients; remote ones (with an address) get no local delivery
      for (Object o : (Object[]) c.arg(0, "recipients"))
      {
        AQOracleAgent a = (AQOracleAgent) o;
        if (empty(a.getAddress()))
          m.rcpt.put(upper(a.getName()), 0);
      }
    }
    else
      for (Sub s : q.subs.values())
        if (empty(s.address) && (s.rule == null || db.holdsFor(s.rule, m)))
          m.rcpt.put(s.name, 0);
    // With no recipient the message is silently dropped and still gets a message ID. The database
    // instead raises ORA-24033 (no recipients for message) when an enqueue to a multi-consumer
    // queue finds no recipient.
    if (!m.rcpt.isEmpty())                 // with no recipient it goes to nobody
      q.msgs.add(m);
    if (num(c.arg(0, "visibility"), 2) == 1)
    {
      db.notesFor(m, notes);
      db.notifyAll();
    }
    else
    {
      m.enqTx = this;
      tx.add(new Object[] { 'E', m, null, 0 });
    }
    c.out(out, 0, "msgid", m.id);
  }

  // ---- subscribers: (queue, agent, rule, transformation, secure); remove also by names queue, subscriber
  private void subscriber(String op, Call c, Map<Integer, Object> out) throws SQLException
  {
    Queue q = db.queue(str(c.arg(1, "queue")), user);
    AQOracleAgent a = (AQOracleAgent) c.arg(2, "subscriber");
    String name = upper(a.getName()), k = empty(a.getAddress()) ? name : name + "@" + a.getAddress();
    Sub s = q.subs.get(k);
    String rule = str(c.val(3));
    if (op.equals("subscriber_exists"))
    {
      c.out(out, 4, null, s == null ? null : s.protocol);
      c.out(out, 5, null, s == null ? null : s.address);
      c.out(out, 6, null, s == null ? null : s.rule);
      c.out(out, 7, null, s == null ? null : s.trans);
      c.out(out, 8, null, s == null ? 0 : 1);
      return;
    }
    if (op.equals("aq$_add_subscriber") && s != null)
      throw err(24034, "application " + k + " is already a subscriber for queue " + q.key());
    if (!op.equals("aq$_add_subscriber") && s == null)
      throw err(24035, "application " + k + " is not a subscriber for queue " + q.key());
    if (op.equals("aq$_remove_subscriber"))
    {
      q.subs.remove(k);
      // its messages still to dequeue go with it
      for (Msg m : new ArrayList<Msg>(q.msgs))
        if (m.rcpt.remove(k) != null && m.rcpt.isEmpty())
          q.msgs.remove(m);
      return;
    }
    if (rule != null)
      db.checkRule(rule);
    if (s == null)
      q.subs.put(k, s = new Sub(name, a.getAddress(), a.getProtocol()));
    s.rule = rule;
    s.trans = str(c.val(4));
  }

  // ---- agents: dbms_aqadm create/alter/drop_aq_agent, enable/disable_db_access; dbms_aq bind/unbind_agent
  private void agent(String op, Call c) throws SQLException
  {
    if (op.equals("bind_agent") || op.equals("unbind_agent"))
    {
      AQOracleAgent a = (AQOracleAgent) c.arg(1, "agent");
      String k = upper(a.getName()) + "|" + a.getAddress() + "|" + a.getProtocol();
      if (op.equals("bind_agent") && !db.bound.add(k))
        throw err(24089, "agent " + upper(a.getName()) + " already exists");
      if (op.equals("unbind_agent") && !db.bound.remove(k))
        throw err(24088, "agent " + upper(a.getName()) + " does not exist");
      return;
    }
    String name = upper(str(c.arg(1, "agent_name")));
    Object[] ag = db.agents.get(name);
    if (op.equals("create_aq_agent"))
    {
      if (ag != null)
        throw err(24089, "agent " + name + " already exists");
      db.agents.put(name, ag = new Object[] { null, null, null, new HashSet<String>() });
    }
    else if (ag == null)
      throw err(24088, "agent " + name + " does not exist");
    @SuppressWarnings("unchecked")
    Set<String> users = (Set<String>) ag[3];
    if (op.equals("create_aq_agent") || op.equals("alter_aq_agent"))
    {
      ag[0] = c.arg(2, "certificate_location");
      ag[1] = c.arg(3, "enable_http");
      ag[2] = c.arg(4, "enable_smtp");
    }
    else if (op.equals("drop_aq_agent"))
      db.agents.remove(name);
    else if (op.equals("enable_db_access"))
      users.add(upper(str(c.arg(2, "db_username"))));
    else if (op.equals("disable_db_access"))
      users.remove(upper(str(c.arg(2, "db_username"))));
  }

  // exception queues are dequeued without a consumer name, also in multi-consumer queue tables
  private static boolean single(Queue q) { return !q.table.multi || q.type == 1; }
  private static String str(Object o) { return o == null ? null : o.toString(); }
  private static boolean empty(String s) { return s == null || s.length() == 0; }
  private static long num(Object o, long def) { return o instanceof Number ? ((Number) o).longValue() : def; }

  // the call text: procedure name, then each argument `?` (next bind position), `name => ?`, or a
  // literal (null, true, false) that takes no position
  static final class Call
  {
    final String proc;
    final List<Object> vals = new ArrayList<Object>();
    final List<Integer> pos = new ArrayList<Integer>();
    final Map<String, Integer> names = new HashMap<String, Integer>();

    Call(String sql, Map<Integer, Object> binds) throws SQLException
    {
      int open = sql.indexOf('('), close = sql.lastIndexOf(')');
      if (open < 0 || close < open)
        throw err(6550, "cannot read call " + sql);
      proc = sql.substring(0, open).trim().replaceFirst("(?i)^(begin|\\{\\s*call)\\s+", "").trim().toLowerCase();
      String body = sql.substring(open + 1, close).trim();
      int n = 0;
      if (body.length() > 0)
        for (String a : body.split(","))
        {
          a = a.trim();
          int arrow = a.indexOf("=>");
          if (arrow >= 0)
          {
            names.put(a.substring(0, arrow).trim().toLowerCase(), vals.size() + 1);
            a = a.substring(arrow + 2).trim();
          }
          String l = a.toLowerCase();
          pos.add(a.equals("?") ? ++n : 0);
          vals.add(a.equals("?") ? binds.get(n) : l.equals("true") ? Boolean.TRUE
                   : l.equals("false") ? Boolean.FALSE : l.equals("null") ? null : a);
        }
    }

    // argument by its number (1-based)
    Object val(int no)
    {
      return no >= 1 && no <= vals.size() ? vals.get(no - 1) : null;
    }

    // by name where the call names its arguments, else by number
    Object arg(int no, String name)
    {
      return val(number(no, name));
    }

    void out(Map<Integer, Object> out, int no, String name, Object v)
    {
      int a = number(no, name);
      if (a >= 1 && a <= pos.size() && pos.get(a - 1) > 0)
        out.put(pos.get(a - 1), v);
    }

    private int number(int no, String name)
    {
      Integer i = name == null ? null : names.get(name);
      return i != null ? i : names.isEmpty() ? no : 0;
    }
  }
}
