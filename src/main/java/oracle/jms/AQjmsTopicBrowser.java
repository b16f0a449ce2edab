/*
 * Browses what one subscriber of a topic would receive, through a consumer of its own for that
 * subscriber; it works like AQjmsQueueBrowser and shares its enumeration.
 */
package oracle.jms;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Topic;

@SuppressWarnings("unchecked")
public class AQjmsTopicBrowser implements TopicBrowser {
    AQjmsSession jms_sess;
    Topic topic;
    AQjmsSelector selector;
    AQjmsConsumer consumer;
    int mode; // 1 browse, 2 browse and lock
    int sel_kind;
    Hashtable seen = new Hashtable(); // JMSMessageID -> JMSMessageID of the messages handed out
    volatile boolean closed = false;

    AQjmsTopicBrowser(AQjmsSession session, Topic topic, int destType, int mode, String name,
                      AQjmsSelector selector, Object adtType)
        throws JMSException {
        AQjmsOracleDebug.trace(4, "AQjmsTopicBrowser-constructor", "entry");
        this.jms_sess = session;
        this.topic = topic;
        this.selector = selector;
        this.mode = mode;
        this.sel_kind = AQjmsQueueBrowser.selKind((AQjmsDestination) topic, adtType);
        // the subscriber name is required; the consumer refuses a null one. The session makes the
        // selector a subscriber rule (topic type), but a browse filters by a dequeue condition.
        this.consumer = new AQjmsConsumer(session, topic, destType, mode, name, adtType,
            selector == null ? null : new AQjmsSelector(selector.getSelectorString(), 10,
                                                        sel_kind, session.is82compatible()), null);
        AQjmsOracleDebug.trace(4, "AQjmsTopicBrowser-constructor", "exit");
    }

    void checkClosed() throws JMSException {
        if (closed)
            AQjmsError.throwIllegalStateEx(300, null);
    }

    public Topic getTopic() throws JMSException {
        AQjmsOracleDebug.trace(4, "AQjmsTopicBrowser.getTopic", "entry");
        checkClosed();
        AQjmsOracleDebug.trace(4, "AQjmsTopicBrowser.getTopic", "exit");
        return topic;
    }

    public String getMessageSelector() throws JMSException {
        AQjmsOracleDebug.trace(4, "AQjmsTopicBrowser.getMessageSelector", "entry");
        checkClosed();
        AQjmsOracleDebug.trace(4, "AQjmsTopicBrowser.getMessageSelector", "exit");
        return selector == null ? null : selector.getSelectorString();
    }

    public Enumeration getEnumeration() throws JMSException {
        AQjmsOracleDebug.trace(4, "AQjmsTopicBrowser.getEnumeration", "entry");
        checkClosed();
        Enumeration en = new AQjmsQueueBrowser.BrowseEnumeration(consumer, mode == 2, seen);
        AQjmsOracleDebug.trace(4, "AQjmsTopicBrowser.getEnumeration", "exit");
        return en;
    }

    // Removes the messages handed out so far for this subscriber, then forgets them
    public synchronized void purgeSeen() throws JMSException {
        AQjmsOracleDebug.trace(4, "AQjmsTopicBrowser.purgeSeen", "entry");
        checkClosed();
        consumer.purgeSeen(seen, sel_kind);
        seen.clear();
        AQjmsOracleDebug.trace(4, "AQjmsTopicBrowser.purgeSeen", "exit");
    }

    public synchronized void close() throws JMSException {
        AQjmsOracleDebug.trace(4, "AQjmsTopicBrowser.close", "entry");
        if (!closed) {
            closed = true;
            try {
                consumer.close();
            } finally {
                jms_sess.closeTopicBrowser(this);
            }
        }
        AQjmsOracleDebug.trace(4, "AQjmsTopicBrowser.close", "exit");
    }
}
