/*
 * Browses a queue through a consumer of its own, which dequeues in browse mode (1) or locked
 * mode (2), so the messages stay in the queue. The ids of the messages handed out are kept for
 * purgeSeen.
 */
package oracle.jms;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueBrowser;

@SuppressWarnings("unchecked")
public class AQjmsQueueBrowser implements QueueBrowser {
    AQjmsSession jms_sess;
    Queue queue;
    AQjmsSelector selector;
    AQjmsConsumer consumer;
    int mode; // 1 browse, 2 browse and lock
    int sel_kind; // payload kind of the purge selectors, as the session picks it
    Hashtable seen = new Hashtable(); // JMSMessageID -> JMSMessageID of the messages handed out
    volatile boolean closed = false;

    AQjmsQueueBrowser(AQjmsSession session, Queue queue, int destType, int mode, String name,
                      AQjmsSelector selector, Object adtType)
        throws JMSException {
        AQjmsOracleDebug.trace(4, "AQjmsQueueBrowser-constructor", "entry");
        this.jms_sess = session;
        this.queue = queue;
        this.selector = selector;
        this.mode = mode;
        this.sel_kind = selKind((AQjmsDestination) queue, adtType);
        this.consumer = new AQjmsConsumer(session, queue, destType, mode, name, adtType,
                                          selector, null);
        AQjmsOracleDebug.trace(4, "AQjmsQueueBrowser-constructor", "exit");
    }

    // 2 for ADT payloads read with a factory, 3 for ANYDATA, 1 for the JMS types
    static int selKind(AQjmsDestination dest, Object adtType) {
        if (adtType != null)
            return 2;
        return "SYS.ANYDATA".equalsIgnoreCase(dest.getAdtType()) ? 3 : 1;
    }

    void checkClosed() throws JMSException {
        if (closed)
            AQjmsError.throwIllegalStateEx(300, null);
    }

    public Queue getQueue() throws JMSException {
        AQjmsOracleDebug.trace(4, "AQjmsQueueBrowser.getQueue", "entry");
        checkClosed();
        AQjmsOracleDebug.trace(4, "AQjmsQueueBrowser.getQueue", "exit");
        return queue;
    }

    public String getMessageSelector() throws JMSException {
        AQjmsOracleDebug.trace(4, "AQjmsQueueBrowser.getMessageSelector", "entry");
        checkClosed();
        AQjmsOracleDebug.trace(4, "AQjmsQueueBrowser.getMessageSelector", "exit");
        return selector == null ? null : selector.getSelectorString();
    }

    public Enumeration getEnumeration() throws JMSException {
        AQjmsOracleDebug.trace(4, "AQjmsQueueBrowser.getEnumeration", "entry");
        checkClosed();
        Enumeration en = new BrowseEnumeration(consumer, mode == 2, seen);
        AQjmsOracleDebug.trace(4, "AQjmsQueueBrowser.getEnumeration", "exit");
        return en;
    }

    // Removes the messages handed out so far, then forgets them
    public synchronized void purgeSeen() throws JMSException {
        AQjmsOracleDebug.trace(4, "AQjmsQueueBrowser.purgeSeen", "entry");
        checkClosed();
        consumer.purgeSeen(seen, sel_kind);
        seen.clear();
        AQjmsOracleDebug.trace(4, "AQjmsQueueBrowser.purgeSeen", "exit");
    }

    public synchronized void close() throws JMSException {
        AQjmsOracleDebug.trace(4, "AQjmsQueueBrowser.close", "entry");
        if (!closed) {
            closed = true;
            try {
                consumer.close();
            } finally {
                jms_sess.closeQueueBrowser(this);
            }
        }
        AQjmsOracleDebug.trace(4, "AQjmsQueueBrowser.close", "exit");
    }

    /*
     * Shared by the queue and topic browser. It starts again from the first message, fetches one
     * message ahead in hasMoreElements and records the id of each message nextElement hands out.
     * An error while fetching ends the enumeration (Enumeration cannot throw it) and is traced.
     */
    static class BrowseEnumeration implements Enumeration {
        private final AQjmsConsumer consumer;
        private final boolean lock;
        private final Hashtable seen;
        private Message next = null;
        private boolean started = false;
        private boolean done = false;

        BrowseEnumeration(AQjmsConsumer consumer, boolean lock, Hashtable seen) {
            this.consumer = consumer;
            this.lock = lock;
            this.seen = seen;
        }

        public synchronized boolean hasMoreElements() {
            if (next == null && !done) {
                try {
                    synchronized (consumer) {
                        if (!started) {
                            consumer.restart(); // first message again
                            started = true;
                        }
                        next = consumer.browseNoWait(lock);
                    }
                } catch (JMSException ex) {
                    AQjmsOracleDebug.traceEx(3, "AQjmsQueueBrowser.hasMoreElements", ex);
                    next = null;
                }
                done = (next == null);
            }
            return next != null;
        }

        public synchronized Object nextElement() {
            if (!hasMoreElements())
                throw new NoSuchElementException();
            Message msg = next;
            next = null;
            try {
                String id = msg.getJMSMessageID();
                if (id != null)
                    seen.put(id, id);
            } catch (JMSException ex) {
                AQjmsOracleDebug.traceEx(3, "AQjmsQueueBrowser.nextElement", ex);
            }
            return msg;
        }
    }
}
