/*
 * Receives messages from an Oracle Streams AQ queue or topic subscription on behalf of one JMS
 * session, and acts as queue receiver, topic subscriber and browser in a single class. Every
 * synchronous receive, browse, purge and listener delivery ends in dequeue. That method either
 * binds the session's dequeue statement or calls the native OCI dequeue, waits in slices of the
 * session's close-check interval so a close is noticed, and turns the returned payload and header
 * values into an AQjmsMessage. Asynchronous delivery runs through an event listener:
 * setMessageListener registers a notification subscription, then pollMessage or notifyConsumer
 * dequeue one message, run the listener and commit. The consumer stays usable while jms_sess is
 * non-null and close_in_progress is false; closing releases the statement, the listener
 * registration and every reference.
 */
package oracle.jms;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;
import javax.naming.Reference;
import javax.naming.Referenceable;

import oracle.AQ.AQSignature;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleTypes;
import oracle.jdbc.util.RepConversion;
import oracle.sql.CustomDatum;
import oracle.sql.CustomDatumFactory;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;

/**
 * One object implements every receiver interface; dest_type decides at run time whether it works
 * on a queue (10) or a topic subscription (20), and getQueue and getTopic reject the other kind.
 */
@SuppressWarnings("unchecked")
public class AQjmsConsumer
    implements AQjmsQueueReceiver, AQjmsTopicSubscriber, AQjmsTopicReceiver, Referenceable {
    /**
     * Owning session, and the source of the database connection, statements and OCI handles.
     * closeConsumerResources sets it to null, and from then on isConsumerClosed reports true.
     */
    AQjmsSession jms_sess;
    /**
     * Selector fixed at construction. dequeue reads only its type and its message id, correlation
     * id or rule; purgeSeen swaps in a temporary one and then restores this one.
     */
    AQjmsSelector selector;
    /**
     * Listener used by pollMessage and notifyConsumer when they are called without an explicit
     * listener; setMessageListener sets it.
     */
    MessageListener listener;
    AQjmsDestination cons_dest;
    int dest_type; // 10 = queue, 20 = topic
    /**
     * Dequeue mode, validated to 1..5 by the constructor. browse and browseNoWait overwrite it
     * with 1 or 2, and that value stays in force for every later receive on this consumer.
     */
    int deq_mode;
    /**
     * Starts at 3 from the constructor; receives use it only after the first receive, which always
     * uses navigation 1.
     */
    int navig_mode; // [first message | next message | next tranaction]
    /**
     * Set to 2 by the constructor and passed unchanged as the visibility to both the JDBC and the
     * native dequeue.
     */
    int visibility; // [Immediate | On Commit]
    /**
     * Required for topics. It is the subscriber name in dequeue, part of the notification
     * subscription name in register and unregister, and the key for matching notifications.
     */
    String cons_name; // if destination is a topic
    /**
     * Volatile so that a restart from another thread is seen. While true, the next receive uses
     * navigation 1 and clears it.
     */
    volatile boolean first_receive;
    /**
     * Stored from the constructor and only returned by getNoLocal.
     */
    boolean nolocal;
    /**
     * Passed to the native dequeue and to AQjmsObjectMessage so object bodies can be read in XML
     * form.
     */
    boolean xml_receive;

    /**
     * Only set for non-JMS ADT destinations, and never together with od_factory. Both null means
     * the payload is a JMS type or ANYDATA.
     */
    CustomDatumFactory cd_factory;
    ORADataFactory od_factory;

    /**
     * Volatile and set by close before it waits for the object lock, so a dequeue blocked in one
     * of its wait slices sees it at the end of that slice and returns null.
     */
    volatile boolean close_in_progress;
    /**
     * Created on the first change from no listener to a listener; it carries the notification port
     * used by register and unregister.
     */
    private AQjmsEventListener evtListener = null;
    /**
     * Statement borrowed from the session for the current dequeue. It is a field so
     * closeConsumerResources can destroy it, and it is destroyed after each dequeue unless the
     * session caches dequeue statements.
     */
    private OracleCallableStatement deq_stmt = null;
    /**
     * Transformation name bound into the 82-compatible dequeue call. When set, the payload output
     * parameter takes the transformation's target type instead of the destination's type.
     */
    private String transfxm = null;
    /**
     * Client ID captured at construction. At close it identifies the client subscriber entry to
     * deactivate in J2EE-compliant mode.
     */
    private String client_id; 
    /**
     * When false, getMessageSelector and getNoLocal throw, and close skips the subscriber
     * deactivation.
     */
    private boolean hasInfo = true;

    /**
     * Short form with no selector and nolocal false; all validation happens in the nine-argument
     * constructor.
     */
    AQjmsConsumer(AQjmsSession session, 
                  Destination destination,
                  int destType,
                  int dmode,
                  String cons_name,
                  Object factory)
        throws JMSException {
        this(session, destination, destType, dmode, cons_name, factory, null, null, false);
    } // AQjmsConsumer constructor

    /**
     * Form with a selector; nolocal defaults to false.
     */
    AQjmsConsumer(AQjmsSession session, 
                  Destination destination,
                  int destType,
                  int dmode,
                  String cons_name,
                  Object factory,
                  AQjmsSelector selector, 
                  String p_data_type)
        throws JMSException {
        this(session, destination, destType, dmode, cons_name, factory, selector, p_data_type, false);
    } // AQjmsConsumer constructor

    /**
     * Validates every argument before it stores the selector, so a failed check leaves no
     * half-built consumer reachable. The destination must be an AQjmsDestination, because it is
     * cast before any type test.
     */
    AQjmsConsumer(AQjmsSession jms_sess, 
                  Destination topic,
                  int p_dest_type,
                  int dmode, 
                  String cons_name,
                  Object factory,
                  AQjmsSelector selector, 
                  String p_data_type,
                  boolean nolocal)
        throws JMSException {
        AQjmsOracleDebug.trace(4, "AQjmsConsumer-constructor",
                               "entry");

        //
        // Check for invalid argument
        //
        if (topic == null) 
            AQjmsError.throwEx(200);

        this.jms_sess = jms_sess;
        this.cons_dest = (AQjmsDestination) topic;
        this.dest_type = p_dest_type;
        this.listener = null;

        deq_stmt = null;
        // A temporary destination may only be consumed through the connection that created it; any
        // other connection is rejected.
        if (topic instanceof AQjmsDestination)
        {
            //Only Temp destinations can have this restriction
            if (((AQjmsDestination)topic).isTemp())
                if (this.jms_sess.getJmsConnection() != AQjmsConnection.getJmsConnection((AQjmsDestination)topic))
                    AQjmsError.throwEx(231);
                                
        }

        // Only the five dequeue modes that dequeue understands are accepted; for example 6 or 0 is
        // rejected here instead of failing later in the database call.
        if (dmode != 1 
            && dmode != 2
            && dmode != 3
            && dmode != 4
            && dmode != 5) 
           AQjmsError.throwEx(124);                
        else this.deq_mode = dmode;
           
        // Defaults: navigation 3 for later receives, and visibility 2 for every dequeue.
        this.navig_mode = 3;
        this.visibility = 2;

        // A topic subscription is identified by its subscriber name, so a topic consumer without
        // one cannot be built; for queues cons_name may stay null.
        if (dest_type == 20)
        {
            if (cons_name == null) 
                AQjmsError.throwEx(116);
        }
        this.cons_name = cons_name;
        AQjmsOracleDebug.trace(5, "AQjmsConsumer-constructor",
                               "dest_type: " + dest_type);
        AQjmsOracleDebug.trace(5, "AQjmsConsumer-constructor",
                               "cons_dest: " + cons_dest.getCompleteName());
        if (this.cons_name != null)
            AQjmsOracleDebug.trace(5, "AQjmsConsumer-constructor",
                                   "consumer_name: " + this.cons_name);
        // The argument is replaced by the destination's own ADT type, so the value a caller passes
        // has no effect on the checks below.
        p_data_type = cons_dest.getAdtType();
        AQjmsOracleDebug.trace(5, "AQjmsConsumer-constructor",
                               "p_type: " + p_data_type);    
        
        // JMS payload types are decoded with the library's own _C factories in dequeue, so a
        // caller-supplied factory is an error.
        if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE") 
            || p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE")
            || p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE")
            || p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE")
            || p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE")
            || p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE")) 
        {
            if (factory != null) 
                AQjmsError.throwEx(136);
            cd_factory = null;
            od_factory = null;
        } 
        else if (p_data_type.equalsIgnoreCase("SYS.ANYDATA"))
        {                  
            if (factory != null) 
                AQjmsError.throwEx(223);

            Dictionary typeMap = this.jms_sess.getTypeMap();
            try 
            {
                typeMap.put("SYS.AQ$_JMS_TEXT_MESSAGE",
                            Class.forName("oracle.jms.AQjmsTextMessage_C"));
                typeMap.put("SYS.AQ$_JMS_BYTES_MESSAGE",
                            Class.forName("oracle.jms.AQjmsBytesMessage_C"));
                typeMap.put("SYS.AQ$_JMS_STREAM_MESSAGE",
                            Class.forName("oracle.jms.AQjmsStreamMessage_C"));
                typeMap.put("SYS.AQ$_JMS_MAP_MESSAGE",
                            Class.forName("oracle.jms.AQjmsMapMessage_C"));
                typeMap.put("SYS.AQ$_JMS_OBJECT_MESSAGE",
                            Class.forName("oracle.jms.AQjmsObjectMessage_C"));
            } catch (Exception ex) {
                // A missing class is only traced; the consumer is still built, and such payloads
                // later fall into the ADT or invalid-object branches of dequeue.
                AQjmsOracleDebug.traceEx(5, "AQjmsConsumer-constructor-typemap-ex", ex);
            }

        }
        else 
        {
            // Any other ADT needs a factory to turn the STRUCT into a Java object; exactly one of
            // the two factory kinds is kept.
            if (factory == null) 
                AQjmsError.throwEx(137);

            cd_factory = null;
            od_factory = null;
            if (factory instanceof CustomDatumFactory)
                cd_factory = (CustomDatumFactory) factory;
            else if (factory instanceof ORADataFactory) 
                od_factory = (ORADataFactory) factory;
            else AQjmsError.throwEx(222);
        }
        this.selector = selector;
        if (selector != null)
             AQjmsOracleDebug.trace(5, "AQjmsConsumer-constructor",
                                    "selector: " + selector.getSelectorString());
        this.nolocal = nolocal;
        // The first receive after construction reads from the first message; close_in_progress
        // starts false so the consumer is usable.
        first_receive = true;
        close_in_progress = false;
        this.transfxm = null;           
        AQjmsOracleDebug.trace(4, "AQjmsConsumer-constructor",
                               "exit");
	// The client ID is read last; closeConsumerResources uses it for subscriber deactivation.
	client_id = this.jms_sess.jms_conn.getClientID();
    } // AQjmsConsumer constructor
    
    /**
     * Same as the nine-argument form, then records whether selector and nolocal details may be
     * reported.
     */
    AQjmsConsumer(AQjmsSession session, 
        Destination destination,
        int destType,
        int dmode,
        String cons_name,
        Object factory,
        AQjmsSelector selector,
        String p_data_type, 
        boolean nolocal, 
        boolean hasInfo)
        throws JMSException 
    {
        this(session, destination, destType, dmode, cons_name, factory, selector, p_data_type,
            nolocal);
        // Assigned after the delegated constructor, which leaves hasInfo at its initial true.
        this.hasInfo = hasInfo;
    }

    // Native dequeue through the OCI AQ library
    private native AQjmsMessage ocideq(
                       String         qName,
                       String         consumer_name,
                       int            payload,
                       boolean        jmstype, 
                       int            navigation,
                       int            deq_mode,
                       String         correlation,
                       String         deq_condition,
                       byte[]         msgid,
                       int            visibility,
                       long           wait,
                       boolean        useXmlTypeForJms,
                       long[]         oci_handles,
                       long           oci_aq_ctx,
                       String         type,
                       AQjmsSession jms_sess
                       ) throws Exception;

    /*
      *  javax.jms.TopicSubscriber interface
      */

    public synchronized String getMessageSelector()
        throws JMSException 
    { 
        // The closed check comes first, so a closed consumer throws the illegal-state error even
        // when hasInfo is false.
        checkConsumerClosed();
        if(hasInfo == false) AQjmsError.throwEx(233);
        // No selector gives null, not an empty string.
        if (selector != null)
            return selector.getSelectorString(); 
        else
            return null;
    } // getMessageSelector

   
    /**
     * Obtain a reference to me which can be bound in JNDI.
     */
    public Reference getReference()
    {
	// The reference names this class and the subscriber factory class; the null location makes
	// JNDI load the factory from the classpath.
	Reference newRef = new Reference(
		"oracle.jms.AQjmsConsumer",
                "oracle.jms.AQjmsSubscriberFactory",
		null); //factory Location - null means look on classpath
	return newRef;
    } // getReference

    //////////////////////////
    //	javax.jms.MessageConsumer interface
    /***********************/
    public synchronized MessageListener getMessageListener()
        throws JMSException 
    { 
        // Returns only this consumer's own listener, not one set on the session.
        checkConsumerClosed();
        return listener; 
    } 
    
    /**
     * Subscribes this host and event-listener port for AQ notifications on the destination,
     * through the session's register statement. It is called through jms_sess.register from
     * setMessageListener.
     */
    void register(int port) throws JMSException
    {
        OracleCallableStatement stmt=null;
        String subname;
        AQjmsOracleDebug.trace(4, "AQjmsConsumer.register", "enter");

        try {
            stmt = jms_sess.getRegisterStmt();
            stmt.setString(1, cons_dest.getQueueOwner().toUpperCase());
            // A topic subscription is named destination:consumer. For example, destination
            // OWNER.TOPIC1 with consumer SUB1 gives OWNER.TOPIC1:SUB1, which is uppercased before
            // binding; a queue uses only its complete name.
            if (dest_type == 20) 
                subname = cons_dest.getCompleteName() + ':' + cons_name;
            else subname = cons_dest.getCompleteName();

            AQjmsOracleDebug.trace(5, "AQjmsConsumer.register",
                                   "Subname "+subname);
            stmt.setString(2, subname.toUpperCase());
            AQjmsOracleDebug.println("protocol jmsc:");
            stmt.setString(3,"jmsc://");
            // The local host address and the port together tell the database where this client's
            // event listener receives notifications.
            String address = InetAddress.getLocalHost().getHostAddress();
            AQjmsOracleDebug.trace(5, "AQjmsConsumer.register",
                                   "address "+address);                                                                                                  
            stmt.setString(4,address );
            // Parameter 5 is the listener port; parameters 6 and 7 are both bound as 1.
            stmt.setObject(5, new Integer(port), java.sql.Types.INTEGER);
            stmt.setObject(6, new Integer(1), java.sql.Types.INTEGER);
            stmt.setObject(7, new Integer(1), java.sql.Types.INTEGER);
            stmt.executeQuery();
        } catch (Exception e) {
	  	    // The statement is destroyed only on failure, so a broken statement is not reused; the
	  	    // cause is kept on the thrown error.
	  	    jms_sess.destroyStmt(stmt);
            AQjmsOracleDebug.traceEx(3, "AQjmsConsumer.register-ex1", e);
            AQjmsError.throwEx(199, e);
        }
        AQjmsOracleDebug.trace(4, "AQjmsConsumer.register", "exit");
    } // register

    /**
     * Removes the subscription that register created, using the same owner, name, protocol,
     * address and port; conx is not used in the body.
     */
    void unregister(int port, AQjmsConnection conx) throws JMSException
    {
        OracleCallableStatement stmt=null;
        String subname;
        AQjmsOracleDebug.trace(4, "AQjmsConsumer.unregister", "enter");

        try {
            stmt = jms_sess.getUnregisterStmt();
            AQjmsOracleDebug.trace(5, "AQjmsConsumer.unregister","Schema "+ cons_dest.getQueueOwner());
            stmt.setString(1, cons_dest.getQueueOwner().toUpperCase());
            // Must build the name the same way as register, or the unregister will not match the
            // registered subscription.
            if (dest_type == 20) 
                subname = cons_dest.getCompleteName() + ':' + cons_name;
            else subname = cons_dest.getCompleteName();
            AQjmsOracleDebug.trace(5, "AQjmsConsumer.unregister","Subname "+subname);
            stmt.setString(2, subname.toUpperCase());
            AQjmsOracleDebug.println("protocol jmsc:");
            stmt.setString(3,"jmsc://");    
            String address = InetAddress.getLocalHost().getHostAddress();
            AQjmsOracleDebug.trace(5, "AQjmsConsumer.unregister","address "+address);	
            stmt.setString(4,address);
            stmt.setObject(5, new Integer(port), java.sql.Types.INTEGER);
            stmt.executeQuery();
        } catch (Exception e) {
	  	    // On failure the statement is destroyed and a JMS error is thrown without the cause;
	  	    // closeConsumerResources swallows it.
	  	    jms_sess.destroyStmt(stmt);
            AQjmsOracleDebug.traceEx(3, "AQjmsConsumer.unregister-ex1", e);
            AQjmsError.throwEx(202);
        }
        AQjmsOracleDebug.trace(4, "AQjmsConsumer.unregister", "exit");
    } // unregister
    

    //
    // callback to check for messages during the poll period
    //
    boolean pollMessage(MessageListener l) throws JMSException
    {
        // Polls once for the event listener. It returns true only if a message was dequeued and
        // handed to a listener.
        boolean received = false;
        Message aqjms_msg = null;

        AQjmsOracleDebug.trace(3,
                               "AQjmsConsumer.pollMessage", "entry");
        AQjmsOracleDebug.trace(3,
                               "AQjmsConsumer.pollMessage",
                               " cons_name:" + cons_name + "cons_length: " + 
                               cons_name);
        // An explicit listener wins over the stored one, so the event listener can deliver on
        // behalf of a session-level listener.
        MessageListener local_listener = l;

        if (l != null) 
            local_listener = l;
        else 
            local_listener = listener;

        // With no listener, nothing is dequeued, so no message is removed without someone to
        // receive it.
        if (local_listener == null) {
            AQjmsOracleDebug.trace(4,
                                   "AQjmsConsumer.pollMessage", "exit");
            return received;
        } // if

        // first message, remove mode; the commit follows the listener call
        aqjms_msg = dequeue(cons_dest, 0, cons_name, 1, 
                            3, null, true);

        // The dequeue above uses timeout 0, a single attempt with zero wait, so an empty
        // destination gives null here and the method returns false.
        if (aqjms_msg != null) {	// poll success
            AQjmsOracleDebug.trace(5,
                                   "AQjmsConsumer.pollMessage",
                                   "before onMessage");
            try {
                // startListener marks the session as inside a listener call, and the finally block
                // undoes it even if onMessage throws. A throwing listener skips the commit, so the
                // removal stays uncommitted.
                jms_sess.startListener();
                local_listener.onMessage(aqjms_msg);
                doCommit(this.jms_sess);
            } finally {
                jms_sess.stopListener(); // restore jms_sess state
            }
            AQjmsOracleDebug.trace(5,
                                   "AQjmsConsumer.pollMessage",
                                   "after onMessage");
            received = true;

        } // if
        AQjmsOracleDebug.trace(3,
                               "AQjmsConsumer.pollMessage", "exit");
        return received;
    } // pollMessage


    //    
    // callback for a notification received by the event listener
    //
    boolean notifyConsumer(Hashtable msg, MessageListener l) throws JMSException
    {
        // Handles one notification from the event listener. It dequeues only when the
        // notification's queue (and, for topics, consumer) matches this consumer, and returns true
        // when a message was delivered.
        Message aqjms_msg = null;

        AQjmsOracleDebug.trace(4, "AQjmsConsumer.notifyConsumer", "entry");

        MessageListener local_listener = l;

        if (l != null) 
            local_listener = l;
        else 
            local_listener = listener;

        // As in pollMessage, nothing is dequeued without a listener to hand it to.
        if (local_listener == null)
            return false;

        // The notification carries the queue name under QueueName and the consumer under Consumer.
        // A topic notification whose Consumer is null fails in the trace below, before any
        // matching.
        String qname = (String) msg.get("QueueName");
        String consumer = (String) msg.get("Consumer");
        String myqname = cons_dest.getCompleteName();
        AQjmsOracleDebug.trace(5,
                               "AQjmsConsumer.notifyConsumer",
                               " queue:" +qname + " queue length:" + 
                               qname.length() +  
                               " myqueue:" + myqname + " myQueueLength:" + 
                               myqname.length());
        if (dest_type == 20)
            AQjmsOracleDebug.trace(5,
                                   "AQjmsConsumer.notifyConsumer",
                                   " consumer:" + consumer + 
                                   "consumer length:" + consumer.length() + 
                                   " cons_name: " + cons_name + 
                                   " cons_name length:" + cons_name.length());

        // Topics must match both the queue and the subscriber, ignoring case, because several
        // subscribers share one queue; queues compare only the queue name.
        if (dest_type == 20) 
        {
            if (!(myqname.equalsIgnoreCase(qname)) || 
                !(consumer.equalsIgnoreCase(cons_name))) 
            {
                AQjmsOracleDebug.println("false1");
                return false;
            } 

        } 
        else 
        {
            if (!(myqname.equalsIgnoreCase(qname))) 
            {
                AQjmsOracleDebug.println("false2");
                return false;
            } 

        } 
        // Dequeues with the consumer name from the notification, in first-message navigation and
        // remove mode. The commit is deferred until after onMessage, exactly as in pollMessage.
        aqjms_msg = dequeue(cons_dest, 0, consumer, 1, 
                            3, null, true);


        if (aqjms_msg != null) 
        {
            AQjmsOracleDebug.println("there was a message");
            try {
                jms_sess.startListener();
                local_listener.onMessage(aqjms_msg);
                doCommit(this.jms_sess);
            } finally {
                jms_sess.stopListener(); // restore jms_sess state
            }
            AQjmsOracleDebug.trace(4,
                                   "AQjmsConsumer.notifyConsumer",
                                   "exit");
            return true;
        }

        // A notification that matched but found nothing to dequeue, for example because another
        // receiver got the message first, reports false.
        return false;
    } // notifyConsumer



    /**
     * Commits the removal only when the session is not in a transaction and does not use
     * CLIENT_ACKNOWLEDGE; otherwise the session commit or the acknowledge decides the outcome. A
     * commit failure becomes a JMS error with the cause attached.
     */
    private void doCommit(AQjmsSession jms_sess) throws JMSException 
    {
        try 
        {
            if (!jms_sess.isInTransaction(false) && 
                (jms_sess.getAckMode() != Session.CLIENT_ACKNOWLEDGE))
                jms_sess.getDBConnection().commit();
        } 
        catch (Exception e) 
        {
            AQjmsError.throwEx(120, e);
        }
    } // doCommit


    /**
     * Not synchronized, so it does not wait for a receive in progress.
     */
    public void setMessageListener(MessageListener l) throws JMSException
    {
        AQjmsOracleDebug.trace(4,
                               "AQjmsConsumer.setMessageListener", "entry");
        checkConsumerClosed();
        AQjmsConnection jmsConx = jms_sess.getJmsConnection();

        // A session-level listener excludes listeners on individual consumers.
        if (jms_sess.getMessageListener() != null) 
        {
            AQjmsError.throwEx(198);
        }
        // Only the first listener creates and registers the event listener. Replacing one listener
        // with another just swaps the reference, and setting null keeps the registration until
        // close, so a later listener reuses it.
        boolean hasListener = (this.evtListener != null);
        this.listener = l;
        if (!hasListener && this.listener != null) 
        {
            // Order matters: the listener port is registered with the database before the event
            // listener starts (only if the connection is already started) and before this consumer
            // is added, so notifications have somewhere to go.
            evtListener = jmsConx.createEventListener();
            jms_sess.register(evtListener.getPort(), this);
            if (jmsConx.isConnectionStarted()) {
                evtListener.startAQjmsEventListener();
            }
            evtListener.addConsumer(jms_sess,this);
        }

        AQjmsOracleDebug.trace(4,
                               "AQjmsConsumer.setMessageListener", "exit");
    }

    public Message receive()
        throws JMSException
    {
        // -1 is the internal code for waiting forever.
        return receiveFromAQ(-1); 
    } // receive

    public Message receiveNoWait()
        throws JMSException
    {
        // 0 becomes 0 seconds in dequeue: one attempt that returns null on an empty destination.
        return receiveFromAQ(0);
    } // receiveNoWait

    public Message receive(long timeOut)
        throws JMSException
    {
        // JMS treats 0 as no timeout, so it is mapped to -1 (wait forever) rather than passed
        // through, where it would mean no wait.
        if (timeOut == 0) 
            timeOut = -1;   // wait forever
        return receiveFromAQ(timeOut);
    } // receive

    public Message receive(AQjmsSignature signature) throws JMSException {
        // Same as receive() but passes a signature, which dequeue binds only on 82-compatible
        // sessions.
        return receiveFromAQ(-1, signature);
    }

    public Message receive(long timeOut, AQjmsSignature signature)
        throws JMSException {
        // Same zero-to-forever mapping as receive(long).
        if (timeOut == 0) 
            timeOut = -1;   // wait forever
        return receiveFromAQ(timeOut, signature);
    }

    public Message receiveFromAQ(long timeOut)
        throws JMSException
    {
        // No signature; the timeout is passed through unchanged, so 0 here means no wait.
        return receiveFromAQ(timeOut, null);
    } // receiveFromAQ

    /**
     * Common path for receive, receiveNoWait and browse. It checks state, picks the navigation and
     * calls dequeue with removal committed inside dequeue.
     */
    synchronized Message receiveFromAQ(long timeOut, AQjmsSignature signature)
        throws JMSException
    {
        Message aqjms_msg = null;

        AQjmsOracleDebug.trace(4,
                               "AQjmsConsumer.receive-2", "entry");
        checkConsumerClosed();
        AQjmsConnection jmsConx = jms_sess.getJmsConnection();

        // A stopped connection gives null right away without touching the database, which matches
        // JMS semantics for a receive on a stopped connection.
        if ( ! jmsConx.isConnectionStarted()) 
            return null;

        // Synchronous receive is not allowed while the session has a message listener.
        if (jms_sess.getMessageListener() != null)
        {
            // If a message listener has already been registered through a
            // call to setMessageListener, a JMSException is thrown
            AQjmsError.throwEx(198);
        }
        AQjmsOracleDebug.trace(5,
                               "AQjmsConsumer.receive-2",
                               "timeout(millisecs): " + timeOut);
        
        // Checked before first_receive is cleared, so a rejected call does not use up the
        // first-message navigation.
        jms_sess.checkForGlobalTxn();
        int local_navig_mode;
        // For example, the first call dequeues with navigation 1 and every later call uses
        // navig_mode, 3 unless setNavigationMode changed it.
        if (first_receive)
        {
            local_navig_mode = 1; // first message
            first_receive = false;
        }
        else local_navig_mode = navig_mode;

        // A queue is dequeued with no consumer name, a topic with the subscriber name. Any other
        // dest_type returns null.
        if (dest_type == 10)
            aqjms_msg = dequeue(cons_dest, timeOut, null, local_navig_mode, 
                                deq_mode, signature, false);
        else if (dest_type == 20) 
            aqjms_msg = dequeue(cons_dest,timeOut, cons_name, local_navig_mode, 
                                deq_mode, signature, false);
        AQjmsOracleDebug.trace(4,
                               "AQjmsConsumer.receive-2", "exit");
        return (aqjms_msg);

    } // receiveFromAQ


    // Purges the messages with the given ids. The data for each
    // message is not fetched for improved performance.
    // The selector and dequeue mode are reset to the saved values before returning.
    synchronized void purgeSeen(Hashtable purgeTable, int kind)
        throws JMSException
    {
        // Removes each listed message with a no-data dequeue. It stops at the first failure,
        // restores the state it changed and rethrows.
        AQjmsOracleDebug.trace(4, 
                               "AQjmsConsumer.purgeSeen", "entry");

        if (purgeTable != null)
        {
            // The selector and mode are fields read by dequeue, so they are replaced for the loop
            // and restored afterwards.
            AQjmsSelector saveSelector = this.selector;
            int           saveDeqMode  = this.deq_mode;
            this.deq_mode = 3; // remove

            Enumeration en = purgeTable.elements();
            JMSException excpBuf = null;

            while (en.hasMoreElements())
            {
                try
                {
                    String msgId = (String) en.nextElement();
                    // For example, an id value X gives the selector JMSMessageID = 'X', which
                    // becomes a message-id selector for this single dequeue.
                    String pre_selector = "JMSMessageID = '" + msgId + "'";

                    this.selector = new 
                        AQjmsSelector(pre_selector, 
                                      10, 
                                      kind, 
                                      this.jms_sess.is82compatible());
                    // Zero timeout: if the id is no longer present, the resulting timeout error is
                    // thrown in no-data mode, so one missing id ends the purge.
                    receiveNoData(0);
                }                
                catch (JMSException ex)
                {
                    AQjmsOracleDebug.traceEx(3, "AQjmsConsumer.purgeSeen", ex);

                    // Only the first error is kept; the remaining ids are not attempted.
                    excpBuf = ex;
                    break;
                }
            }

            // restore
            this.selector = saveSelector;
            // Restored before rethrowing, so a failed purge leaves the consumer's own selector in
            // place.
            this.deq_mode = saveDeqMode;

            if (excpBuf != null)
                throw excpBuf;
        }
        AQjmsOracleDebug.trace(4, 
                               "AQjmsConsumer.purgeSeen", "exit");
    }
    
    // The timeout is given in milliseconds and converted to seconds for the
    // dequeue call. If defer_commit is true the caller commits after
    // delivering the message.
    synchronized Message dequeue(
        AQjmsDestination destination,
        long timeOut,	//in milliseconds
        String consumer_name,
        int local_navig_mode,
        int deq_mode,
        AQjmsSignature signature,
        boolean defer_commit) throws JMSException 
    {
        // Core dequeue. It validates state, converts the timeout into wait slices, chooses the
        // native or JDBC path, waits, and then builds the message and its JMS header fields. A
        // timeout returns null, except in no-data mode, where it is thrown.
        Connection conn = null;
        ResultSet rs = null;
        Date enq_time = null;
        int pri = 0;
        int deli = 0;
        long expi = 0;
        int deq_attempts = 0;
        byte msgid_raw[] = null;
        String oracle_corrid = null;
        int msg_state = 0;
        String excp_q = null;
        AQjmsAgent sender = null;
        String rName = null;
        String rAddress = null;
        int rProtocol = 0;
        String queue_name = null;
        String p_data_type = null;
        String deq_condition = null;

        Object payload_factory = null; // factory used to read the payload
        CustomDatum cd_object = null;
        ORAData od_object = null;
        AQjmsMessage aqjms_msg = null;

        Hashtable props = null;
        Hashtable typeMap = null;
        byte[] enq_msgid = null;
        // Defaults that the timeout and slicing code below always overwrite.
        long sec_timeout = 1;
        int  close_check_interval = 0;
        long interval = 0;
        long iterations = 0;
        long last_interval = 0; 
        // for oci api
        boolean use_ociaq_lib = false;
        // -1 stays only when the native path is not used; the JMS types set 0 to 4 below.
        int payload = -1;
        boolean jmstype = false;
        long []oci_handles = null;
        long oci_aq_ctx = 0;
        // for anydata
        boolean anyDataMsg = false;
        Object anydata = null;

        AQjmsOracleDebug.trace(4, 
                               "AQjmsConsumer.dequeue", "entry");

        // Checked on entry; while waiting, close is noticed through isSessionClosed and
        // close_in_progress.
        checkConsumerClosed();

        //
        // Convert the timeout (in msecs), to seconds.
        // [Rounding up to the next second]
        //
        if (timeOut >= 0) // -1 signifies wait forever
            sec_timeout = (timeOut + 999)/1000; //Keep it a long because it is a timeout so could be LARGE!!
        else
            sec_timeout = -1;

        // By the rounding above, a timeout of 1500 ms becomes (1500+999)/1000 = 2 seconds; 0 ms
        // stays 0, a single immediate attempt; -1 means wait forever.
        close_check_interval = jms_sess.getCloseCheckInterval();

        AQjmsOracleDebug.trace(5, 
                               "AQjmsConsumer.dequeue", "sec_timeout: "+ sec_timeout + "  " + "close_check_interval: " + close_check_interval);

        // Wait in slices of close_check_interval so a closed session is noticed
        if (sec_timeout > close_check_interval)
        {
            // For example, 25 seconds with an interval of 10 gives iterations 2, interval 10 and
            // last_interval 5. The remainder adds a slice, so the waits are 10, 10, 5. With 20
            // seconds the remainder is 0 and last_interval becomes 10, so the waits are 10, 10.
            iterations = sec_timeout/close_check_interval;
            interval = close_check_interval; 
            last_interval = sec_timeout % close_check_interval; 

            if (last_interval > 0)
                iterations ++;
            else
                last_interval = interval;

        }
        else
        {
            // Timeouts not longer than the interval, including 0 and -1, use one slice of the
            // whole timeout; for -1 these values are unused because the wait-forever loop uses
            // close_check_interval directly.
            iterations = 1;
            interval = sec_timeout;
            last_interval = sec_timeout;
        }

        AQjmsOracleDebug.println("Timeout: "+ sec_timeout + " Iterations: " + 
                                 iterations + " Interval: "+ close_check_interval + " Last_interval: " + last_interval); 

        // A destination without a complete name cannot be dequeued.
        if ((destination == null) || (destination.getCompleteName() == null))
            AQjmsError.throwEx(200);

        p_data_type = destination.getAdtType();
        queue_name = destination.getCompleteName();

        AQjmsOracleDebug.trace(5,
                               "AQjmsConsumer.dequeue",
                               "q_name: " + queue_name + "  p_data_type: " + p_data_type);

        AQjmsConnection jmsConx = jms_sess.getJmsConnection();
        // ANYDATA dequeue needs the oci8 driver.
        if (p_data_type.equalsIgnoreCase("SYS.ANYDATA")) 
        {  
            if (!jmsConx.getDriver().equalsIgnoreCase("oci8"))
                AQjmsError.throwEx(225);
        }

        try 
        {
            // Any failure getting the connection or its type map is reported as one JMS error.
            conn =  jms_sess.getDBConnection();
            typeMap = (Hashtable) conn.getTypeMap();
        } catch (Exception e) {
            AQjmsError.throwEx(112);
        }
        AQjmsOracleDebug.trace(5, 
                               "AQjmsConsumer.dequeue", 
                               "After getDbConnection");

        try {
            // Registered on every dequeue, so agent values in the results map to AQOracleAgent.
            typeMap.put("SYS.AQ$_AGENT", Class.forName("oracle.AQ.AQOracleAgent"));
        } catch (Exception e) {
            AQjmsError.throwEx(146);
        }

        try 
        {
            // payload tells the native dequeue which JMS body to build. The general message and
            // text both use 0; jmstype tells them apart.
            if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE")) {
                jmstype = true;
                payload_factory = AQjmsGenMessage_C._AQjmsGenMessage_CFactory;
                payload = 0;
            }
            else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE")) {
                payload_factory = AQjmsTextMessage_C._AQjmsTextMessage_CFactory;
                payload = 0;
            }
            else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE"))
            {
                payload_factory = AQjmsBytesMessage_C._AQjmsBytesMessage_CFactory;
                payload = 1;
            }
            else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE")) 
            {
                payload_factory = AQjmsStreamMessage_C._AQjmsStreamMessage_CFactory;
                payload = 2;
            }
            else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE")) 
            {
                payload_factory = AQjmsMapMessage_C._AQjmsMapMessage_CFactory;
                payload = 3;
            }
            else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE")) 
            {
                payload_factory = AQjmsObjectMessage_C._AQjmsObjectMessage_CFactory;
                payload = 4;
            }
            else if (p_data_type.equalsIgnoreCase("SYS.ANYDATA")) 
            {
                payload_factory = null;
            } 
            else if (cd_factory == null && od_factory == null) 
            {
                AQjmsError.throwEx(129, p_data_type);
            }
            else 
            {
                // The constructor keeps only one factory, so this picks whichever is set.
                payload_factory = cd_factory != null ? 
                cd_factory : od_factory;
            }

            AQjmsOracleDebug.trace(5, 
                                   "AQjmsConsumer.dequeue", "Payload type" + payload);

            // The first selector pass fills the message id, correlation id or rule for the native
            // call; the JDBC branch re-reads the message id and reuses the other two values.
            if (selector != null)
            {
                AQjmsOracleDebug.println("AQjmsConsumer selector: " + selector);
                if (selector.getSelectorType() == 30) // message id
                {
                    msgid_raw = selector.getSelectorMessageId();
                    AQjmsOracleDebug.println("AQjmsConsumer selector-msgid: " + RepConversion.bArray2String(
                        selector.getSelectorMessageId()));
                }
                else if (selector.getSelectorType() == 20) // correlation id
                {
                    oracle_corrid = selector.getSelectorCorrelationId();
                    AQjmsOracleDebug.println(
                            "AQjmsConsumer selector corr_id: " + 
                                oracle_corrid);
                }
                else if (selector.getSelectorType() == 50) // rule
                {
                    deq_condition = selector.getRule();
                    AQjmsOracleDebug.println("AQjmsConsumer selector deq_cnd: "+ deq_condition);
                }

            }

            // The native library is used only when the session has an OCI AQ context and the
            // payload is one of the JMS types. ADT and ANYDATA payloads always go through the JDBC
            // statement.
            if (jms_sess.hasOciAQContext()
                && cd_factory == null && od_factory == null && !p_data_type.equalsIgnoreCase("SYS.ANYDATA"))
            {
                // Handle order is environment, error, service, as syncedOCIDeq passes them on to
                // ocideq.
                oci_handles = new long[3];
                oci_handles[0] = jms_sess.oci_env_handle;
                oci_handles[1] = jms_sess.oci_err_handle;
                oci_handles[2] = jms_sess.oci_svc_handle;
                oci_aq_ctx = jms_sess.oci_aq_cntxt;

                use_ociaq_lib = true;
                AQjmsOracleDebug.trace(5,
                                    "AQjmsConsumer.dequeue",
                                    "use_ociaq_lib = true");
            }
            else
            {
                use_ociaq_lib = false;
                AQjmsOracleDebug.trace(5,
                                    "AQjmsConsumer.dequeue",
                                    "use_ociaq_lib = false");
                // The statement comes from the session and is kept in deq_stmt so close and the
                // error paths can destroy it.
                deq_stmt = jms_sess.getDequeueStmt();
                deq_stmt.setString(1, queue_name);
                deq_stmt.setString(2, consumer_name);
                AQjmsOracleDebug.trace(5,
                                    "AQjmsConsumer.dequeue",
                                    "consumer_name: " + consumer_name);
                // Exactly one of message id (3), correlation id (4) or condition (26) gets a value
                // and the others are null; unknown selector types and no selector bind all three
                // as null.
                if (selector != null)
                {
                    AQjmsOracleDebug.println("AQjmsConsumer selector: " + selector);
                    if (selector.getSelectorType() == 30)
                    {
                        msgid_raw = selector.getSelectorMessageId();
                        deq_stmt.setBytes(3, msgid_raw);
                        deq_stmt.setString(4, null);
                        // Parameter 26 exists only in the 82-compatible call, so it is bound only
                        // then.
                        if (jms_sess.is82compatible())
                            deq_stmt.setString(26,null);
                        AQjmsOracleDebug.println(
                            "AQjmsConsumer selector-msgid: " +
                            RepConversion.bArray2String(
                                selector.getSelectorMessageId()));
                    }
                    else if (selector.getSelectorType() == 20)
                    {
                        deq_stmt.setNull(3,java.sql.Types.BINARY);
                        deq_stmt.setString(4,oracle_corrid);
                        if (jms_sess.is82compatible())
                            deq_stmt.setString(26,null);
                        AQjmsOracleDebug.println("AQjmsConsumer selector-corrid: " + oracle_corrid);
                    }
                    else if (selector.getSelectorType() == 50)
                    {
                    deq_stmt.setNull(3,java.sql.Types.BINARY);
                    deq_stmt.setString(4,null);
                    if (jms_sess.is82compatible())
                        deq_stmt.setString(26,deq_condition);
                    AQjmsOracleDebug.println("AQjmsConsumer selector-condition: " + deq_condition);
                    }
                    else
                    {
                    deq_stmt.setNull(3, java.sql.Types.BINARY);
                    deq_stmt.setString(4, null);
                    if (jms_sess.is82compatible())
                        deq_stmt.setString(26,null);
                    }
                }
                else
                {
                    deq_stmt.setNull(3, java.sql.Types.BINARY);
                    deq_stmt.setString(4, null);
                    if (jms_sess.is82compatible())
                        deq_stmt.setString(26,null);
                }

                // Mode, navigation and visibility are bound as INTEGER objects. The wait time (8)
                // is bound inside the wait loop because it changes per slice.
                Integer mde = new Integer(deq_mode);
                deq_stmt.setObject(5, mde, java.sql.Types.INTEGER);
                Integer navig = new Integer(local_navig_mode);
                deq_stmt.setObject(6, navig, java.sql.Types.INTEGER);
                Integer visibility_i = new Integer(visibility);
                deq_stmt.setObject(7, visibility_i, java.sql.Types.INTEGER);

                AQjmsOracleDebug.trace(5,
                                    "AQjmsConsumer.dequeue", 
                                    "dq_mode: " + mde +
                                    "navig: "+ navig + 
                                    "visibility: " + visibility_i);

                // Outputs read after a successful JDBC dequeue: 9 enqueue time, 10 state, 11
                // message id, 12 correlation, 13 priority, 14 delay, 15 expiration, 16 attempts,
                // 17 exception queue, 19 to 21 sender, 22 original message id.
                deq_stmt.registerOutParameter(9, java.sql.Types.DATE);
                deq_stmt.registerOutParameter(10, java.sql.Types.INTEGER);
                deq_stmt.registerOutParameter(11, java.sql.Types.BINARY);
                deq_stmt.registerOutParameter(12, java.sql.Types.VARCHAR);
                deq_stmt.registerOutParameter(13, java.sql.Types.INTEGER);
                deq_stmt.registerOutParameter(14, java.sql.Types.INTEGER);
                deq_stmt.registerOutParameter(15, java.sql.Types.INTEGER);
                deq_stmt.registerOutParameter(16, java.sql.Types.INTEGER);
                deq_stmt.registerOutParameter(17, java.sql.Types.VARCHAR);
                // Parameter 18 is registered as the AQ recipients array type but is never read in
                // this method.
                deq_stmt.registerOutParameter(18,OracleTypes.ARRAY,
                                            "SYS.AQ$_RECIPIENTS");
                deq_stmt.registerOutParameter(19, java.sql.Types.VARCHAR);
                deq_stmt.registerOutParameter(20, java.sql.Types.VARCHAR);
                deq_stmt.registerOutParameter(21, java.sql.Types.INTEGER);
                deq_stmt.registerOutParameter(22, java.sql.Types.BINARY);

                // Input 23 is always 1; output 24 is registered but not read here.
                Integer part_id = new Integer(1);
                deq_stmt.setObject(23, part_id, java.sql.Types.INTEGER);
                deq_stmt.registerOutParameter(24, java.sql.Types.BINARY);

                // The payload output must be registered with the type actually returned. With a
                // transformation that is its target type; XMLTYPE must be OPAQUE and every other
                // ADT STRUCT.
                if (transfxm != null)
                {
                    String p_dtype = getTransfxmDest(destination, transfxm); 
                    if (p_dtype.equalsIgnoreCase("SYS.XMLTYPE"))
                        deq_stmt.registerOutParameter(25, OracleTypes.OPAQUE, p_dtype); 
                    else
                        deq_stmt.registerOutParameter(25, OracleTypes.STRUCT, p_dtype); 
                }
                else if (p_data_type.equalsIgnoreCase("SYS.XMLTYPE"))
                    deq_stmt.registerOutParameter(25, OracleTypes.OPAQUE, p_data_type); 
                else
                    deq_stmt.registerOutParameter(25, OracleTypes.STRUCT, p_data_type); 

                // Signature in (27), signature out (28) and the transformation (29) exist only in
                // the 82-compatible call; a missing signature is bound as a typed null.
                if (jms_sess.is82compatible()) 
                {
                    if (signature != null) {
                        deq_stmt.setORAData(27, signature);
                    } else {
                        deq_stmt.setNull(27, OracleTypes.STRUCT, "SYS.AQ$_SIG_PROP");
                    }
                    deq_stmt.registerOutParameter(28, 
                        OracleTypes.STRUCT, "SYS.AQ$_SIG_PROP");

                    deq_stmt.setString(29, transfxm);
                }
            } //(!use_ociaq_lib)

            // Wait loop - till timeout expires or exception occurs
            if (sec_timeout == -1) //AQ_WAIT_FOREVER 
            {
                // Wait-forever loop. Each pass waits at most close_check_interval seconds, so a
                // closed session is noticed within one interval while the call as a whole never
                // times out.
                boolean retry_receive;
                
                while (true)
                { 
                   retry_receive = false;
                   try
                   {
                      long wt_time = close_check_interval;
                      AQjmsOracleDebug.println("AQjmsConsumer.dequeue: wt_time: "+ wt_time);
                      if (use_ociaq_lib)
                      {
                          AQjmsOracleDebug.trace(5,
                                              "AQjmsConsumer.dequeue", "Calling Native Deq-1");

                          // Uppercased for the native call only; the JDBC path binds the name as
                          // given.
                          if (consumer_name != null)
                              consumer_name = consumer_name.toUpperCase();
                          
                          aqjms_msg = syncedOCIDeq(queue_name, consumer_name, 
                                                   payload, jmstype, local_navig_mode, deq_mode, 
                                                   oracle_corrid, deq_condition, msgid_raw, visibility,
                                                   wt_time, xml_receive, oci_handles, oci_aq_ctx, transfxm, jms_sess);
                      }
                      else
                      {
                          // The JDBC wait is bound per pass, so the same prepared statement is
                          // reused for each retry.
                          deq_stmt.setLong(8, wt_time);
                          rs = deq_stmt.executeQuery();
                      }
                   }           
                   catch (SQLException exception1) 
                   {
                       AQjmsOracleDebug.println("SQL excpetion-1:" + exception1.getErrorCode());

                       // timeout expired: retry after checking for a closed session
                       if ((exception1.getErrorCode() == 25228) || (exception1.getErrorCode() == 25263))
                       {
                           // A timeout within a pass is expected here: the result set is closed
                           // and the loop retries after the close check.
                           retry_receive = true;
                           try{if(rs!= null) rs.close();}catch(Exception obj){}
                       } 
                       else 
                       {
                           AQjmsOracleDebug.traceEx(3, "AQjmsConsumer.dequeue-sqlex", exception1);

                           // Any other SQL error leaves the loop and reaches the outer catch,
                           // which destroys the statement and throws a JMS error.
                           throw exception1;
                       }
                   }
                   AQjmsOracleDebug.println("Checking if session is closed: retry: "+ retry_receive);

                   //Wake up and check if jms_sess has been closed !
                   if (jms_sess.isSessionClosed() || close_in_progress) 
                   {
                       AQjmsOracleDebug.println("Session closed: return");
                       // The check runs after every pass, successful or not. A closed session or
                       // consumer destroys the statement and returns null.
                       if (deq_stmt != null)
                           jms_sess.destroyStmt(deq_stmt);
                       return null;
                   }
                   // A timed-out pass yields the thread before retrying; a successful pass ends
                   // the loop.
                   if (retry_receive) 
                       Thread.yield(); //give up control to other thread?
                   else
                       break;
                }
            }
            else
            {
               // Bounded loop over the slices worked out above; a message in any slice ends it
               // early.
               for (long i = 0; i < iterations; i++)
               {
                   boolean retry_receive = false;
                   long wt_time = interval; 
                   try
                   { 
                       // The final slice waits last_interval, so the total wait equals
                       // sec_timeout, for example 10+10+5 for 25 seconds.
                       if(i==(iterations-1))
                           wt_time = last_interval; 

                       AQjmsOracleDebug.println("AQjmsConsumer.dequeue: wt_time: "+ wt_time);

                       if (use_ociaq_lib)
                       {
                           AQjmsOracleDebug.trace(5,
                                               "AQjmsConsumer.dequeue", "Calling Native Deq-2");
                           AQjmsOracleDebug.println("Context: "+ oci_aq_ctx);

                           if (consumer_name != null)
                              consumer_name = consumer_name.toUpperCase();

                           AQjmsOracleDebug.trace(5,
                                               "AQjmsConsumer.dequeue", 
                                               "msg_dequeue_mode: " + deq_mode);

                           AQjmsOracleDebug.trace(5,
                                               "AQjmsConsumer.dequeue",
                                               "consumer_name: " +
                                               consumer_name);
                           aqjms_msg = syncedOCIDeq(queue_name, consumer_name,
                                                   payload, jmstype, local_navig_mode, deq_mode, 
                                                   oracle_corrid, deq_condition, msgid_raw, visibility,
                                                   wt_time, xml_receive, oci_handles, oci_aq_ctx, transfxm, jms_sess);
                       }
                       else
                       {
                           deq_stmt.setLong(8, wt_time);
                           rs = deq_stmt.executeQuery();
                       }
                   }           
                   catch (SQLException exception1) 
                   {
                       AQjmsOracleDebug.println("SQL excpetion-2:" + exception1.getErrorCode());

                       // A timeout on a non-final slice is retried. On the final slice it is
                       // rethrown, and the outer catch then returns null, or throws in no-data
                       // mode.
                       if ( (i < (iterations -1)) && ((exception1.getErrorCode() == 25228) || (exception1.getErrorCode() == 25263)) )
                       {
                           retry_receive = true;
                           try{if(rs!= null) rs.close();}catch(Exception obj){}
                       } 
                       else 
                       {
                           throw exception1;
                       }
                   }
                   AQjmsOracleDebug.println("Checking if session is closed: retry: "+ retry_receive);

                   //Wake up and check if jms_sess has been closed !
                   if (jms_sess.isSessionClosed() || close_in_progress) 
                   {
                       AQjmsOracleDebug.println("Session closed: return");
                       if (deq_stmt != null)
                           jms_sess.destroyStmt(deq_stmt);
                       return null;
                   }
                   if (retry_receive) 
                       Thread.yield(); //give up control to other thread?
                   else
                       break;
               }
            }

            // No-data mode removes the message without reading any outputs, so the method ends
            // here with null, after the same commit as any other dequeue.
            if (deq_mode == 4) // remove, no data
            {
                if (!defer_commit) 
                    doCommit(this.jms_sess);
                AQjmsOracleDebug.trace(4,
                                       "AQjmsConsumer.dequeue", "exit-1");
                if (!jms_sess.isDeqStmtCachingEnabled())
                    if (deq_stmt != null)
                        jms_sess.destroyStmt(deq_stmt);
                return null;         
            }
          
            // On the JDBC path aqjms_msg is still null here and each payload branch below replaces
            // this empty bytes message; on the native path a null result from syncedOCIDeq, such
            // as after a closed physical connection, means no message.
            if (aqjms_msg == null && use_ociaq_lib)
                return null;
            if(aqjms_msg==null)  
            {
                AQjmsOracleDebug.trace(1, "AQjmsConsumer.dequeue", 
                    "faking empty bytes message");
                aqjms_msg = (AQjmsMessage) jms_sess.createBytesMessage();
            } 
            // The native dequeue returns a message with its header fields already set, so only the
            // attempt count is needed for the redelivered flag.
            if (use_ociaq_lib)
            {
                deq_attempts = aqjms_msg.getAttempts();
            }
            else
            {
                if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE")) 
                {
                    AQjmsGenMessage_C msg_obj = (AQjmsGenMessage_C) deq_stmt.getORAData(25, 
                                    (ORADataFactory) payload_factory);
                    int msg_type = msg_obj.getMessageType();
                    // The general JMS type carries its body kind in message_type: 0 text, 1 bytes,
                    // 2 stream, 3 map, 4 object. Any other value throws.
                    switch(msg_type)
                    {
                    case 0:
                        aqjms_msg = new AQjmsTextMessage(this.jms_sess, msg_obj);
                        break;
                    case 1:
                        aqjms_msg = new AQjmsBytesMessage(this.jms_sess, msg_obj);
                        break;
                    case 2:
                        aqjms_msg = new AQjmsStreamMessage(this.jms_sess, msg_obj);
                        break;
                    case 3: 
                        aqjms_msg = new AQjmsMapMessage(this.jms_sess, msg_obj);
                        break;
                    case 4:
                        aqjms_msg = new AQjmsObjectMessage(this.jms_sess, msg_obj);
                        break;
                    default:
                        AQjmsError.throwEx(108, 
                                           "The message_type within aq$_jms_message ADT "
                                           + msg_type + " is not valid JMS message type");
                    }
                    AQjmsOracleDebug.trace(5,
                                        "AQjmsConsumer.dequeue", 
                                        "general payload messaeg retrieved");
                }
                else if (p_data_type.
                            equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE"))
                {
                    AQjmsTextMessage_C tmess = (AQjmsTextMessage_C) 
                        deq_stmt.getORAData(25, (ORADataFactory) payload_factory); 
                    aqjms_msg = new AQjmsTextMessage(this.jms_sess, 
                                                tmess, (OracleConnection) conn);	    
                    AQjmsOracleDebug.trace(5,
                                        "AQjmsConsumer.dequeue",
                                        "text_message retrieved");
                }
                else if (p_data_type.
                            equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE")) 
                {
                    AQjmsBytesMessage_C bbmessage=(AQjmsBytesMessage_C)
                        deq_stmt.getORAData(25, (ORADataFactory) payload_factory);
                    aqjms_msg = new AQjmsBytesMessage(this.jms_sess, bbmessage);
                    AQjmsOracleDebug.trace(5,
                                            "AQjmsConsumer.dequeue", 
                                            "bytes_message retrieved");
                }
                else if (p_data_type.
                                equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE")) 
                {
                    AQjmsMapMessage_C mmessage=(AQjmsMapMessage_C)
                                deq_stmt.getORAData(25, (ORADataFactory) payload_factory);
                    aqjms_msg = new AQjmsMapMessage(this.jms_sess, mmessage);
                    AQjmsOracleDebug.trace(5,
                                            "AQjmsConsumer.dequeue", "map_message retrieved");
                }
                else if (p_data_type.
                            equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE"))
                {
                    AQjmsObjectMessage_C mess = (AQjmsObjectMessage_C)
                               deq_stmt.getORAData(25, (ORADataFactory) payload_factory);
                    aqjms_msg = new AQjmsObjectMessage(this.jms_sess, mess, xml_receive);	    
                    AQjmsOracleDebug.trace(5,
                                        "AQjmsConsumer.dequeue",
                                        "object_message retrieved");
                }  
                else if (p_data_type.
                            equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE"))
                {
                    AQjmsStreamMessage_C mess = (AQjmsStreamMessage_C)
                               deq_stmt.getORAData(25, (ORADataFactory) payload_factory);
                    aqjms_msg = new AQjmsStreamMessage(this.jms_sess, mess);	    
                    AQjmsOracleDebug.trace(5,
                                        "AQjmsConsumer.dequeue",
                                        "stream_message retrieved");
                    
                }
                else if (p_data_type.equalsIgnoreCase("SYS.ANYDATA"))
                { 
                    AQjmsOracleDebug.trace(5,
                                    "AQjmsConsumer.dequeue",
                                    "before receiving anydata message");

                    // The embedded value comes back typed through the session type map that the
                    // constructor filled.
                    anydata = deq_stmt.getAnyDataEmbeddedObject(25);
                    
                    if (anydata instanceof ORAData) 
                    {
                        // JMS _C objects become the matching JMS messages and set anyDataMsg, so
                        // their properties are unpacked below like plain JMS payloads.
                        if (anydata instanceof AQjmsTextMessage_C) 
                        {
                            AQjmsTextMessage_C tmess = (AQjmsTextMessage_C) anydata;
                        
                            AQjmsOracleDebug.trace(5,
                                                "AQjmsConsumer.dequeue",
                                                "text_message retrieved from anydata");
                            aqjms_msg = new AQjmsTextMessage(this.jms_sess, 
                                                             tmess, (OracleConnection) conn);	    
                            anyDataMsg = true;
                        }
                        else if (anydata instanceof AQjmsBytesMessage_C) {
                            AQjmsBytesMessage_C bbmessage=(AQjmsBytesMessage_C)anydata;
                            AQjmsOracleDebug.trace(5,
                                                "AQjmsConsumer.dequeue",
                                                "bytes_message retrieved from anydata");
                            aqjms_msg = new AQjmsBytesMessage(this.jms_sess, bbmessage);
                            anyDataMsg = true;
                        }
                        else if (anydata instanceof AQjmsMapMessage_C) {
                            AQjmsMapMessage_C mmessage=(AQjmsMapMessage_C)anydata;
                            AQjmsOracleDebug.trace(5,
                                                "AQjmsConsumer.dequeue",
                                                "map_message retrieved from anydata");
                            aqjms_msg = new AQjmsMapMessage(this.jms_sess, mmessage);
                            anyDataMsg = true;                        
                        }
                        else if (anydata instanceof AQjmsObjectMessage_C)
                        {
                            AQjmsObjectMessage_C mess = (AQjmsObjectMessage_C)anydata;
                            AQjmsOracleDebug.trace(5,
                                                "AQjmsConsumer.dequeue",
                                                "object_message retrieved from anydata");
                            aqjms_msg = new AQjmsObjectMessage(this.jms_sess, mess, xml_receive);
                            anyDataMsg = true;                        
                        }
                        else if (anydata instanceof AQjmsStreamMessage_C)
                        {
                            AQjmsStreamMessage_C mess = (AQjmsStreamMessage_C)anydata;
                            AQjmsOracleDebug.trace(5,
                                                "AQjmsConsumer.dequeue",
                                                "stream_message retrieved from anydata");
                            aqjms_msg = new AQjmsStreamMessage(this.jms_sess, mess);
                            anyDataMsg = true;                        
                        }
                        else 
                        {
                            // Any other ORAData becomes an ADT message. anyDataMsg stays false and
                            // anydata is non-null, so the property unpacking below is skipped.
                            aqjms_msg = new AQjmsAdtMessage((ORAData) anydata);               
                            anyDataMsg = false;
                        }
                    }
                    else
                    {                    
                        AQjmsOracleDebug.trace(3,
                                            "AQjmsConsumer.dequeue",
                                            "anydata-invalid obj");
                        // A value that is not ORAData, or null, is traced with its class when
                        // there is one and then rejected.
                        if (anydata != null)
                             AQjmsOracleDebug.trace(3,
                                                 "AQjmsConsumer.dequeue",
                                                 "anydata-invalid obj class:" + anydata.getClass().getName());
                        AQjmsError.throwEx(224);        
                    }
                    AQjmsOracleDebug.trace(5,
                                    "AQjmsConsumer.dequeue",
                                    "AnyData AdtMessage retrieved");                        
                }
                else 
                {
                    // The factory kind decides which getter turns the STRUCT into the caller's
                    // object.
                    if ( payload_factory instanceof CustomDatumFactory ) 
                    {
                        cd_object = deq_stmt.getCustomDatum(25, (CustomDatumFactory) payload_factory);
                        aqjms_msg = new AQjmsAdtMessage(cd_object);               
                    } 
                    else 
                    {
                        od_object = deq_stmt.getORAData(25, (ORADataFactory) payload_factory);
                        aqjms_msg = new AQjmsAdtMessage(od_object);               
                    }
                    AQjmsOracleDebug.trace(5,
                                    "AQjmsConsumer.dequeue",
                                    "adt_message retrieved");
                }  

                // Header fields come from the output parameters registered above.
                enq_time = deq_stmt.getTimestamp(9);
                aqjms_msg.setJMSTimestamp(enq_time.getTime());
                AQjmsOracleDebug.trace(5,
                                    "AQjmsConsumer.dequeue",
                                    "enq_time: " + enq_time);


                msg_state = deq_stmt.getInt(10);
                aqjms_msg.setMessageState(msg_state);

                enq_msgid = deq_stmt.getBytes(11);
                aqjms_msg.setJMSMessageID(enq_msgid);

                aqjms_msg.setJMSCorrelationID(deq_stmt.getString(12));

                pri = deq_stmt.getInt(13);
                aqjms_msg.setJMSPriority(pri);
                AQjmsOracleDebug.trace(5,
                                    "AQjmsConsumer.dequeue",
                                    "msg_id: " + 
                                    RepConversion.bArray2String(enq_msgid) +
                                    " corrid: "+ 
                                    deq_stmt.getString(12) +
                                    " priority: "+ pri);

                deli = deq_stmt.getInt(14);
                aqjms_msg.setDelay(deli);
                AQjmsOracleDebug.trace(5,
                                    "AQjmsConsumer.dequeue",
                                    "msg_delay(secs): "+ deli);

                // Kept in seconds for now; after the branches it is converted to an absolute time
                // in milliseconds.
                expi = deq_stmt.getLong(15);
                aqjms_msg.setJMSExpiration(expi); //in secs - converted to millisecs below
                AQjmsOracleDebug.trace(5,
                                    "AQjmsConsumer.dequeue",
                                    "exptime(secs): " + expi);

                deq_attempts = deq_stmt.getInt(16);
                aqjms_msg.setAttempts(deq_attempts);
                AQjmsOracleDebug.trace(5,
                                    "AQjmsConsumer.dequeue",
                                    "attempts: " + deq_attempts);

                excp_q = deq_stmt.getString(17);
                aqjms_msg.setExceptionQueue(excp_q);
                AQjmsOracleDebug.trace(5,
                                    "AQjmsConsumer.dequeue",
                                    "excp_q: "+ deq_stmt.getString(17));
                // A sender agent is set only when the name is non-null and non-empty; address and
                // protocol are read only in that case.
                rName = deq_stmt.getString(19);
                if (rName != null && !rName.equals(""))
                {
                    sender = new AQjmsAgent();
                    sender.setName(rName);
                    rAddress = deq_stmt.getString(20);
                    sender.setAddress(rAddress);
                    rProtocol = deq_stmt.getInt(21);
                    sender.setProtocol(rProtocol);
                    aqjms_msg.setSenderID(sender);
                    AQjmsOracleDebug.trace(5,
                                        "AQjmsConsumer.dequeue",
                                        "Sender"+ sender);
                }

                // Parameter 22 gives the original message id, which is kept apart from the message
                // id in parameter 11.
                enq_msgid = deq_stmt.getBytes(22);
                aqjms_msg.setOriginalMessageId(enq_msgid);
                
                // Only 82-compatible calls have the signature output, decoded with the AQ
                // signature factory.
                if (jms_sess.is82compatible()) 
                {
                    aqjms_msg.setSignature(
                    (AQjmsSignature) deq_stmt.getORAData(28, 
                        AQSignature.getFactory())); 
                }
             } // End of using non-OCIAQ Library path

             // In J2EE-compliant mode priorities of JMS-bodied messages are flipped as 9 minus the
             // value; for example 1 becomes 8 and 9 becomes 0.
             if (aqjms_msg.isJMSBody() && AQjmsConstants.isJ2eeCompliant())
                 aqjms_msg.setJMSPriority(9 - aqjms_msg.getJMSPriority()); 
                
            AQjmsOracleDebug.trace(5,
                                "AQjmsConsumer.dequeue", "after receive- anyd_jms "+anyDataMsg);
            // Applies to JMS payloads and to JMS objects embedded in ANYDATA: the property list
            // from the extended header becomes the message's property table, and a missing list
            // becomes an empty table.
            if ((cd_factory ==  null && od_factory == null && anydata==null) || anyDataMsg)
            {
                AQjmsOracleDebug.trace(5,
                                    "AQjmsConsumer.dequeue", "after receive-0 " + aqjms_msg);

                AQjmsMessageHeaderExt msg_hdr = aqjms_msg.getMessageHeaderExt();
                  
                AQjmsOracleDebug.trace(5,
                                    "AQjmsConsumer.dequeue", "after receive-1");
                
                AQjmsPropertyList ptl = msg_hdr.getProperties();

                AQjmsOracleDebug.trace(5,
                                    "AQjmsConsumer.dequeue", "after receive-2");
                
                if (ptl == null )
                    props = new Hashtable();
                else				
                    props = AQjmsMessage.convertPropertyListToHashtable( ptl );

                aqjms_msg.setPropertiesHashtable( props );
            }

            // A message flagged header-only in its properties is copied into a plain AQjmsMessage
            // marked header-only, so it is not handled as the typed body.
            if (props != null &&
                props.get("JMS_OracleHeaderOnly") != null)
            {
                AQjmsOracleDebug.trace(5,
                                    "AQjmsConsumer.dequeue",
                                    " Header only, Copying to generic msg" );
                aqjms_msg = new AQjmsMessage(aqjms_msg);
                aqjms_msg.setHeaderOnly();                          
            }

            // A delivery mode stored as a property overrides the message's delivery mode.
            if (props != null && 
                props.get("JMS_OracleDeliveryMode") != null)
                aqjms_msg.setJMSDeliveryMode(Integer.parseInt(aqjms_msg.
                                                  getStringProperty(
                                                      "JMS_OracleDeliveryMode")));
            
            // A non-positive expiration becomes 0; otherwise the seconds become milliseconds added
            // to the timestamp, so 60 seconds on a message enqueued at T expires at T plus 60000.
            if (aqjms_msg.getJMSExpiration() <= 0)
                aqjms_msg.setJMSExpiration(0);
            else
                aqjms_msg.setJMSExpiration(aqjms_msg.getJMSExpiration()*1000 +
                                           aqjms_msg.getJMSTimestamp() ); 

            Date recv_time = new Date();

            aqjms_msg.setReceiveTime(recv_time.getTime()); 
            // Any earlier dequeue attempt marks the message as redelivered.
            if (deq_attempts > 0)
                aqjms_msg.setJMSRedelivered(true);
            else
                aqjms_msg.setJMSRedelivered(false);

            AQjmsOracleDebug.trace(5,
                                    "AQjmsConsumer.dequeue",
                                    "recv_time: "+ recv_time);


            AQjmsOracleDebug.trace(5,
                                "AQjmsConsumer.dequeue",
                                "enq_time: " + aqjms_msg.getJMSTimestamp() + 
                                "  " + new java.sql.Date(aqjms_msg.getJMSTimestamp()));
            

            // reset the readOnly property to true so that the body 
            // which is dequeued can be read only
            aqjms_msg.setPropReadOnly(true);
            // The received message is made read-only before it is returned, and its destination is
            // set to the one dequeued from.
            aqjms_msg.setAccessMode(0);
            aqjms_msg.setJMSDestination(destination);

            
            // Listener deliveries pass defer_commit true and commit only after onMessage; direct
            // receives commit here, subject to the rules in doCommit.
            if (!defer_commit) 
                doCommit(this.jms_sess);

            // Without statement caching the statement is released after each dequeue; with caching
            // it stays for the session to reuse.
            if (!jms_sess.isDeqStmtCachingEnabled())
                if (deq_stmt != null)
                    jms_sess.destroyStmt(deq_stmt);
        } // try
        catch (SQLException exception) 
        {
            // A timeout that reaches here, such as the last slice or a zero timeout, is a normal
            // empty result, except in no-data mode, where callers such as purgeSeen see it as an
            // error.
            jms_sess.destroyStmt(deq_stmt);
            if ((exception.getErrorCode() == 25228) || (exception.getErrorCode() == 25263))
            {
                if (deq_mode != 4)
                    aqjms_msg = null; //just in case
                else
                    AQjmsError.throwEx(120, exception);          
            }
            else AQjmsError.throwEx(120, exception);          
        } // catch
        catch (Exception e) 
        {
            // Any other failure, including class-cast or payload-decoding errors, destroys the
            // statement and is wrapped as a JMS error.
            jms_sess.destroyStmt(deq_stmt);
            AQjmsOracleDebug.traceEx(3, "AQjmsConsumer.dequeue-ex3", e);
            AQjmsError.throwEx(120, e);
        }

        AQjmsOracleDebug.trace(4,
                            "AQjmsConsumer.dequeue", "exit-2");
        return aqjms_msg;
    } // dequeue

    /**
     * Not synchronized, so close_in_progress is set at once even while a receive holds the lock;
     * closeConsumerResources then waits for that receive to leave.
     */
    public void close()
        throws JMSException
    {
        AQjmsOracleDebug.trace(4, 
                               "AQjmsConsumer.close", "entry");

        if (!isConsumerClosed()) 
        {
            close_in_progress = true; // guard against further receives
            closeConsumerResources(jms_sess.getJmsConnection());
        }
        
        AQjmsOracleDebug.trace(4, 
                               "AQjmsConsumer.close", "exit");        
    } // close

    /**
     * Called by the session during its own close. There is no closed check here, but
     * closeConsumerResources returns early once jms_sess is null, so a repeated close does
     * nothing.
     */
    void closeFromSession(AQjmsConnection aqjmsconx)
    {
        AQjmsOracleDebug.trace(4, 
                               "AQjmsConsumer.closeFromSession", "entry");
        close_in_progress = true; // guard against further receives
        closeConsumerResources(aqjmsconx);
        AQjmsOracleDebug.trace(4, 
                               "AQjmsConsumer.closeFromSession", "exit");
    } // closeFromSession

    /**
     * Releases everything in order: the statement, the notification registration, the J2EE
     * subscriber, the session's consumer entry, and finally the references.
     */
    synchronized void closeConsumerResources(AQjmsConnection jmsConx)
    {
        AQjmsOracleDebug.trace(4, 
                               "AQjmsConsumer.closeConsumerResources", "entry");
        // jms_sess is cleared at the end, so this early return makes a second close a no-op.
        if (jms_sess == null) 
        {
            AQjmsOracleDebug.trace(4, 
                                   "AQjmsConsumer.close", "exit-1");
            return;
        }
        // Destroyed before removal from the session, so a dequeue statement left by an interrupted
        // receive is also released.
        jms_sess.destroyStmt(deq_stmt); // close stmts created by consumer
        AQjmsOracleDebug.trace(5,
                               "AQjmsConsumer.close", "deq_stmt closed");
        try 
        {
            AQjmsOracleDebug.trace(5,
                                   "AQjmsConsumer.close", "deleting listener info");
            // unregister runs if a listener was ever registered, even one set back to null; the
            // consumer is then removed from the event listener. Errors here are ignored so close
            // always completes.
            if (evtListener != null) 
            {
                AQjmsOracleDebug.println("there was a listener");
                unregister(evtListener.getPort(), jmsConx);
                evtListener.removeConsumer(this);
            } // if

        } 
        catch (Exception e) 
        {
        } 
		// In J2EE-compliant mode a named subscriber with info and a client ID is marked inactive
		// in the client subscriber map; whether it was found is only traced.
		if (AQjmsConstants.isJ2eeCompliant() &&
			this.hasInfo && cons_name != null && !cons_name.equals("") && client_id != null)
		{
			if (AQjmsClientSubscriberMap.deactivateClientSubscriber(client_id, cons_name))
			{
				AQjmsOracleDebug.trace(5,
				    "AQjmsConsumer.close", "deactivate subscriber " + cons_name + " success.");
			}
			else
			{
				AQjmsOracleDebug.trace(5,
				    "AQjmsConsumer.close", "deactivate subscriber, " + cons_name + " not found.");
			}
					
		}
        // After the deactivation, so the session can unsubscribe a non-durable subscriber.
        jms_sess.removeConsumer(this);
        // Clearing jms_sess makes isConsumerClosed true for good, and every later call then fails
        // with the closed-consumer error.
        evtListener = null;
        listener = null;
        selector = null;
        cons_dest = null;
        cd_factory = null;
        od_factory = null;
        jms_sess = null;
        AQjmsOracleDebug.trace(4, 
                               "AQjmsConsumer.close", "exit-2");
    } // closeConsumerResources

    //
    // QueueReceiver or TopicSubscriber interface
    //
    public synchronized Queue getQueue() throws JMSException 
    {
        // The return after throwEx satisfies the compiler, which cannot know the call always
        // throws.
        checkConsumerClosed();

        if (dest_type == 10) 
            return (Queue) cons_dest;
        else AQjmsError.throwEx(107, 
                                      "TopicSubscriber");
        return null;
    } // getQueue    


    //
    // TopicReceiver or TopicSubscriber interface
    //
    public synchronized Topic getTopic() throws JMSException 
    {
        // Same pattern as getQueue: a queue consumer asking for a topic throws.
        checkConsumerClosed();

        if (dest_type == 20) 
            return (Topic) cons_dest;
        else 
            AQjmsError.throwEx(107, 
                               "QueueReceiver");
        return null;
    } // getTopic


    //
    // TopicSubscriber interface
    //
    public synchronized boolean getNoLocal() throws JMSException 
    {
        // Closed check first, then the hasInfo check, as in getMessageSelector.
        checkConsumerClosed();
        if(hasInfo == false) AQjmsError.throwEx(233);
        return nolocal;
    } // getNoLocal
 
    //
    // AQjms specific functions to change navigation mode
    //

    public synchronized int getNavigationMode() throws JMSException 
    {
        // Reports the navigation for later receives, even while the first receive still uses
        // navigation 1.
        checkConsumerClosed();
        return this.navig_mode;
    } // getNavigationMode


    /**
     * Modes 1, 2 and 3 are accepted; the new mode applies from the next receive after the first.
     */
    public synchronized void setNavigationMode(int mode) throws JMSException 
    {
        checkConsumerClosed();
        if (mode == 1 ||
            mode == 3 ||
            mode == 2) 
            this.navig_mode = mode;
        else 
            AQjmsError.throwEx(128);
        AQjmsOracleDebug.trace(5,
                               "AQjmsConsumer.setNavigationMode",
                               "navig_mode: " + mode);
    } // setNavigationMode

    /**
     * Unchecked here; the name is resolved during a later JDBC dequeue through getTransfxmDest.
     */
    public synchronized void setTransformation(String transf)
    {
        this.transfxm = transf;
    }

    public synchronized String getTransformation()
    {
        return this.transfxm;
    }

    public synchronized void receiveNoData() throws JMSException 
    {
        AQjmsOracleDebug.trace(4,
                               "AQjmsConsumer.receiveNoData-1", "entry");
        // -1 waits forever.
        receiveNoData(-1);
        AQjmsOracleDebug.trace(4,
                               "AQjmsConsumer.receiveNoData-1", "exit");
    } 

    /**
     * Removes the next message without fetching its payload (dequeue mode 4). Nothing is returned,
     * and a timeout is thrown instead of giving an empty result.
     */
    public synchronized void receiveNoData(long timeout) throws JMSException 
    {
        AQjmsOracleDebug.trace(4,
                               "AQjmsConsumer.receiveNoData-2", "entry");
        AQjmsOracleDebug.trace(5,
                               "AQjmsConsumer.receiveNoData",
                               "timeout: " + timeout);
        checkConsumerClosed();
        AQjmsConnection jmsConx = jms_sess.getJmsConnection();
        // Unlike receiveFromAQ, a stopped connection throws here instead of returning null.
        if ( ! jmsConx.isConnectionStarted())
            AQjmsError.throwEx(113);
        jms_sess.checkForGlobalTxn();

        // Uses the same first-receive rule as receiveFromAQ, so a purge or no-data receive also
        // uses up the first-message navigation.
        int local_navig_mode;
        if (first_receive)
        {
            local_navig_mode = 1;
            first_receive = false;
        }
        else local_navig_mode = navig_mode;

        // dequeue mode 4: remove without fetching the payload
        if (dest_type == 10)
            dequeue(cons_dest, timeout, null, local_navig_mode, 
                                4, null, 
                                false);
        else if (dest_type == 20) 
            dequeue(cons_dest,timeout, cons_name, 
                                local_navig_mode, 
                                4, null, 
                                false);

        AQjmsOracleDebug.trace(4,
                               "AQjmsConsumer.receiveNoData-2", "exit");
    } // receiveNoData

    public Message receiveSignature() throws JMSException
    {
        AQjmsOracleDebug.trace(4,
                               "AQjmsConsumer.receiveSignature-1", "entry");
        // -1 waits forever.
        return receiveSignature(-1);
    } // receiveSignature


    /**
     * Dequeues in mode 5. Unlike receive, no caller signature is passed and a stopped connection
     * throws.
     */
    public synchronized Message receiveSignature(long timeout)
        throws JMSException
    {
        Message aqjms_msg = null;

        AQjmsOracleDebug.trace(4,
                               "AQjmsConsumer.receiveSignature-2", "entry");
        AQjmsOracleDebug.trace(5,
                               "AQjmsConsumer.receiveSignature-2", 
                               "timeout: " + timeout);
        checkConsumerClosed();
        AQjmsConnection jmsConx = jms_sess.getJmsConnection();
        if ( ! jmsConx.isConnectionStarted())
            AQjmsError.throwEx(113);
        jms_sess.checkForGlobalTxn();

        int local_navig_mode;
        if (first_receive)
        {
            local_navig_mode = 1;
            first_receive = false;
        }
        else local_navig_mode = navig_mode;

        if (dest_type == 10)
            aqjms_msg = dequeue(cons_dest, timeout, null, local_navig_mode,
                                5, null, 
                                false);
        else if (dest_type == 20) 
            aqjms_msg = dequeue(cons_dest, timeout, cons_name, 
                                local_navig_mode,
                                5, null, 
                                false);

        AQjmsOracleDebug.trace(4,
                               "AQjmsConsumer.receiveSignature-2", "exit");
        return (aqjms_msg);

    } // receiveSignature


    /**
     * Closed either once close has started or once the resources are gone; checking both covers
     * the time in which close waits for a running receive.
     */
    boolean isConsumerClosed() {
        if (!close_in_progress && jms_sess != null) 
            return false;
        else 
            return true;
    } // isConsumerClosed
    
    /**
     * Every public operation except close starts with this check, so use after close fails with an
     * illegal-state error.
     */
    void checkConsumerClosed()
        throws JMSException 
    {
        if (isConsumerClosed()) 
            AQjmsError.throwIllegalStateEx(115, 
                                           null);
    } // checkConsumerClosed


    /**
     * Takes effect from the next dequeue.
     */
    public void setXmlReceive(boolean xmlReceive) 
    {
        xml_receive = xmlReceive;
    } // setXmlReceive
    
    /**
     * Browsing reuses receiveFromAQ with deq_mode 1, or 2 when count is true. The mode is left
     * set, so later plain receives also browse unless the mode is changed.
     */
    public Message browse(long timeout, boolean count)
        throws JMSException 
    {
        if (timeout == 0)
          	 timeout = -1;   // wait forever
        if(count)
        	   this.deq_mode = 2;
        else
        	   this.deq_mode = 1;
        return receiveFromAQ(timeout);
   } // browse
   
  
   /**
    * Same as browse but with a zero timeout, one immediate attempt.
    */
   public Message browseNoWait(boolean count)
        throws JMSException 
   {
       	 if(count)
        	   this.deq_mode = 2;
        else
        	   this.deq_mode = 1;
        return receiveFromAQ(0);
   } // browseNoWait
   

    // Looks up the destination type of a transformation, caching it per destination
    String getTransfxmDest(AQjmsDestination destination, String trans) 
    throws JMSException
    {
        // Resolves the target type of a transformation, cached in the destination's transformation
        // table under schema.name; a failed lookup throws with the database error and is not cached.
        String p_dtype = null;
        Connection conn = null;
        String schemaName, transName;
        OracleCallableStatement cstmt = null;
        Hashtable trans_table = destination.getTransTable();

        String    transName_dot = null;
        int        dot = -1;

        // The search starts at index 1, so a dot in the first position is not treated as the
        // schema separator.
        dot = trans.indexOf(".",1);
        AQjmsOracleDebug.trace(3, "AQjmsSession.getTransfxmDest", "enter:" + trans);

        try 
        {
            conn = jms_sess.getDBConnection();
        } catch (Exception e) {
            AQjmsError.throwEx(112);
        }         

        try {
            // With no dot the connection user is the schema, so XF becomes USER.XF; with one,
            // HR.XF splits into schema HR and name XF.
            if (dot == -1) 
            {
                schemaName =((OracleConnection) conn).getUserName();
                transName = trans;
            }
            else
            {
                // look for "."
                schemaName = trans.substring(0, dot);
                transName = trans.substring(dot+1);
            }       

            AQjmsOracleDebug.trace(3, "AQjmsSession.getTransfxmDest", 
                                            "schema" + schemaName + " name: " + transName);
            // The same cache key is used for lookup and storage, so a qualified and an unqualified
            // name for the same transformation share one entry.
            transName_dot = schemaName + "." + transName;
            p_dtype = (String) trans_table.get(transName_dot);
            if (p_dtype != null)
            {
                AQjmsOracleDebug.trace(3, "AQjmsSession.getTransfxmDest", 
                                                "dest_type cached:" + p_dtype);
                return p_dtype;
            }

           // A fresh call is prepared on each cache miss and closed below.
           cstmt =((OracleCallableStatement)conn.prepareCall("begin dbms_aqjms.aq$_get_trans_type(?, ?, ?, ?);end;"));
           cstmt.setString(1, schemaName);
           cstmt.setString(2, transName);

           cstmt.registerOutParameter(3, java.sql.Types.VARCHAR);
           cstmt.registerOutParameter(4, java.sql.Types.VARCHAR);

           cstmt.executeQuery();
           // Output 3 is fetched but not used; only output 4, the type name, is kept.
           cstmt.getString(3);
           p_dtype = cstmt.getString(4);
           AQjmsOracleDebug.trace(3, "AQjmsSession.getTransfxmDest", 
                                            "dest_type:" + p_dtype);
        } catch (SQLException sqle) {
            AQjmsOracleDebug.traceEx(3, "AQjmsSession.getTransfxmDest ex", sqle);
            try { cstmt.close();} catch (Exception exp){}
            AQjmsError.throwEx(120, sqle);
        }       
        // Closing after a successful lookup, with any failure ignored.
        try { cstmt.close();} catch (Exception exp){}

        // Only successful lookups are cached, so a failed one is retried on the next dequeue.
        if (p_dtype != null)
            trans_table.put(transName_dot, p_dtype);

        return p_dtype;
    }

    /**
     * The next receive again starts from the first message.
     */
    public void restart()
    {
        first_receive = true;
    }

    /**
     * Only traces; it releases nothing, so resources are freed only by close.
     */
    public void finalize()
    {
        AQjmsOracleDebug.println("AQjmsConsumer.finalize");
    }

    /**
     * Wraps the native dequeue. When an OCI pooled connection exposes a physical connection, the
     * call is serialized on that connection object, so two logical connections over it never
     * dequeue natively at the same time.
     */
    private AQjmsMessage syncedOCIDeq(String q_name, String consumer_name,
                                  int payload, boolean jmstype, int navig_mode, int deq_mode,
                                  String corrid, String deq_condition, byte[]msgid, int visibility, 
                                  long wait, boolean useXmlTypeForJms, long[] oci_handles, 
                                  long oci_aq_ctx, String transfxm, AQjmsSession the_jms_sess)
                                  throws Exception
    {       
        // The connection comes from this consumer's session field; the the_jms_sess argument is
        // only handed on to ocideq.
        AQjmsMessage m = null;
        AQjmsOracleDebug.trace(5, "AQjmsConsumer.syncedOCIDeq", "ENTRY");
        // synchronize on the physical connection while doing native dequeue if oci pool conn

        try {
            try {
                Connection myconn = jms_sess.getDBConnection();
                // A null physical connection means there is nothing shared to lock, so the native
                // call runs unsynchronized.
                Connection pcc = ((OracleConnection) myconn)._getPC();
                if (pcc == null) 
                {
                    // there is no physical connection, so no need to synchronize
                    m = ocideq(q_name, consumer_name, payload, jmstype, navig_mode, deq_mode, corrid,
                                deq_condition, msgid, visibility, wait, useXmlTypeForJms, oci_handles,
                                oci_aq_ctx,transfxm,the_jms_sess);
                    
                }
                else
                {
                    // sync on physical connection object if pcc exists
                    synchronized(pcc)
                    {
                        // Inside the lock, a closed physical connection skips the call and leaves
                        // m null.
                        AQjmsOracleDebug.trace(5, "AQjmsConsumer.syncedOCIDeq", 
                                                   "in connection sync block, conn= "+myconn+", pc-conn="+pcc);
                        // a closed physical connection yields no message
                        if (!pcc.isClosed()) 
                        {
                            m = ocideq(q_name, consumer_name, payload, jmstype, navig_mode, deq_mode, corrid,
                                        deq_condition, msgid, visibility, wait, useXmlTypeForJms, oci_handles,
                                        oci_aq_ctx,transfxm, the_jms_sess);
                        }
                    }
                }
            }
            catch (javax.jms.IllegalStateException ex)
            {
                // the connection is no longer usable: the caller gets the error
                throw ex;
            }                                
        }
        finally
        {
            AQjmsOracleDebug.trace(5, "AQjmsConsumer.syncedOCIDeq", "EXIT: retmsg="+m);
        }
        return m;
    }
} // AQjmsConsumer
