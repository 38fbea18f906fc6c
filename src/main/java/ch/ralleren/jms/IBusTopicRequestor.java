package ch.ralleren.jms;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.ChannelViewChangeEvent;
import ch.ralleren.ibus.ChannelViewChangeListener;
import ch.ralleren.util.FIFOQueue;
import ch.ralleren.util.log.Log;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

/**
 *  <B>Synchronous request/reply on a topic.</B>
 * <P>
 * The <CODE>IBusTopicRequestor</CODE> adds a JMS correlation ID
 * and a JMS reply-to topic to each request message, and then it publishes the
 * message and waits for replies.  The repliers must use IBusTopicReplyer.
 * <P>
 * The requestor filters out replies without a correlation ID and replies
 * to earlier requests.
 * <P>
 * The requestor is not compatible with transacted sessions.
 * <P>
 * By default, the priority and delivery mode are set to the defaults of the
 * topic on which the requestor is created.
 */

public class IBusTopicRequestor implements ChannelViewChangeListener {
    static final Log log_ = Log.getLog ("IBusTopicRequestor");

    public final static long ALL_SERVERS = 0;

    private static long WAIT_FOREVER_POLL = 10000;
    private static long FIRST_REQUEST_TIMEOUT = 5;
    private static long FIRST_REQUEST_RETRIES = 3;

    static final int MAX_REQUEST_SEQ = 0x3FFF;      // 14 bits

    private ReplyDispatcher dispatcher_;
    private IBusTopicSession session_;
    private IBusTopic topic_;
    private TopicPublisher publisher_;
    private FIFOQueue incoming_;

    private Integer requestSeq_;
    private int priority_;
    private int deliveryMode_;
    private boolean closed_;
    private boolean firstReply_;

    private boolean doResend_;
    private boolean canIdentifySender_;
    private boolean knowNumServers_;
    private int numServers_;
    private int numViewChanges_;
    private Vector viewMembers_;

    private long numTimeouts_;
    private long numLateReplies_;
    private long numMissingCorrelationIDs_;


    //------------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------------

    /**
     * Create an <CODE>IBusTopicRequestor</CODE> for the specified session and topic.
     * @param session the session that this requestor should use.
     * @param topic the topic on which the requests are published.
     * @exception javax.jms.JMSException if the call is otherwise unsuccessful.
     */
    public IBusTopicRequestor (TopicSession session, Topic topic) throws JMSException
    {
        incoming_ = new FIFOQueue (-1);
        session_ = (IBusTopicSession) session;
        if (session_.getTransacted ()) {
            log_.warn ("IBusTopicRequestor incompatible with transacted sessions.");
        }
        topic_ = (IBusTopic) topic;
        dispatcher_ = ReplyDispatcher.getDispatcher (session_, topic_);
        publisher_ = session.createPublisher (topic);
        priority_ = topic_.getPriority ();
        deliveryMode_ = topic_.getDeliveryMode ();
        closed_ = false;
        firstReply_ = true;

        if (((IBusTopicPublisher) publisher_).getImpl ().providerHasViewChangeSupport ()) {
            // IBus transport
            knowNumServers_ = true;
            doResend_ = true;
            canIdentifySender_ = true;
        }
        else {
            // Non-IBus transport
            knowNumServers_ = false;
            doResend_ = false;
            canIdentifySender_ = false;
        }
        numServers_ = 0;
        if (knowNumServers_) {
            ((IBusTopicPublisher) publisher_).addChannelViewChangeListener (this);
        }
    }

    /**
     * Set the priority for subsequent messages sent by this requestor.
     */
    public void setPriority (int priority)
    {
        priority_ = priority;
    }

    /**
     * Get the current priority for messages sent by this requestor.
     */
    public int getPriority ()
    {
        return priority_;
    }

    /**
     * Set the delivery mode for subsequent messages sent by this requestor.
     */
    public void setDeliveryMode (int deliveryMode)
    {
        deliveryMode_ = deliveryMode;
    }

    /**
     * Get the current delivery mode for messages sent by this requestor.
     */
    public int getDeliveryMode ()
    {
        return deliveryMode_;
    }

    //------------------------------------------------------------------------------
    // IBusTopicRequestor methods
    //------------------------------------------------------------------------------

    // Private helper for both blocking and non-blocking.
    // Assign the correlation-ID and reply-to fields.
    private void primeRequest (Message m)
    {
        try {
            requestSeq_ = dispatcher_.getNextRequestSequence (this);
            byte [] correlationID = new byte [2];
            int s = requestSeq_;
            correlationID [0] = (byte) (s / 128);
            correlationID [1] = (byte) (s % 128);
            log_.junk ("Request correlation ID = " +
                correlationID [0] + ", " + correlationID [1]);
            m.setJMSCorrelationIDAsBytes (correlationID);
            m.setJMSReplyTo (dispatcher_.getReplyToTopic ());
        }
        catch (JMSException e) {
            log_.warn ("Exception in request(): " + e);
        }
    }

    // Private helper for both blocking and non-blocking.
    // Set the correlation-ID and reply-to fields, and publish the message.
    private void publish (Message message, long timeout) throws JMSException
    {
        primeRequest (message);
        try {
            publisher_.publish (message, deliveryMode_, priority_, timeout);
        }
        catch (JMSException e) {
            log_.warn ("Exception in request(): " + e);
            throw e;
        }
    }

    private boolean checkSequenceNumber (Message m)
    {
        if (m == null) {
            return false;
        }
        firstReply_ = false;  // Skip timeout
        byte [] correlationID = ((IBusMessage) m).getJMSCorrelationIDAsBytes ();
        if (correlationID == null) {
            // Incoming message was not sent by an IBusTopicReplyer.
            numMissingCorrelationIDs_++;
            log_.warn ("Repliers not using sequence numbers: " +
                "you must use IBusTopicReplyer with IBusTopicRequestor");
            return false;
        }
        int replySeq = correlationID [0] * 128 + correlationID [1];
        log_.junk ("Correlation ID = ", new Integer (replySeq));
        if (replySeq != requestSeq_.intValue ()) {
            // this is a reply from a previous request, which can occur
            // if an earlier request timed out or if there were multiple replies.
            numLateReplies_++;
            log_.info ("Ignoring reply with sequence number " + replySeq +
                " instead of expected " + requestSeq_);
            return false;
        }
        return true;
    }

   /**
     * Send a request, and wait for one reply.
     * The request is published again whenever no matching reply arrives
     * within the poll interval.
     * IBusTopicRequestor does not support transacted sessions.
     * @param message the message to send.
     * @return the first reply that matches the expected sequence number.
     * @exception javax.jms.JMSException if the requestor is closed while waiting, or the request cannot be published.
     **/
    public Message request (Message message) throws javax.jms.JMSException
    {
        long lastPublish = System.currentTimeMillis ();
        publish (message, 0);

        try {
            message.getJMSDeliveryMode ();  // check fields
        }
        catch (JMSException e) {
            log_.warn ("Exception in getJMSDeliveryMode(): " + e);
        }

        // Wait for the appropriate reply, resending the request after each poll interval.
        long timeout = WAIT_FOREVER_POLL;
        while (true) {
            Message reply = receive (timeout);
            if (reply != null && checkSequenceNumber (reply)) {
                return reply;
            }

            if (closed_) {
                throw new javax.jms.IllegalStateException ("IBusTopicRequester closed while in request()");
            }

            long now = System.currentTimeMillis ();
            if (now >= lastPublish + timeout) {
                lastPublish = now;
                numTimeouts_++;
                log_.info ("No reply, resending request.");
                publish (message, 0);
            }
        }
    }

     /**
     * Send a request, and wait for one reply.
     * <P>
     * IBusTopicRequestor does not support transacted sessions.
     * <P>
     * While no reply has been received yet by this requestor, the timeout is
     * split into shorter waits, and the request is resent after each of them.
     * @param message the message to send.
     * @param timeout the time to wait for a reply, in milliseconds; it is also
     * used as the time to live of the request.
     * @return the reply message, or null if the timeout was reached or
     * this instance has been closed.
     * @exception javax.jms.JMSException if called after close(), or if the request cannot be published.
     */
    public Message request (Message message, long timeout) throws javax.jms.JMSException
    {
        if (closed_) {
            throw new javax.jms.IllegalStateException ("request() called after close()");
        }
        publish (message, timeout);

        if (firstReply_) {
            if (timeout < (FIRST_REQUEST_TIMEOUT * FIRST_REQUEST_RETRIES)) {
                timeout = FIRST_REQUEST_TIMEOUT;
            }
            else {
                timeout = (timeout + FIRST_REQUEST_RETRIES - 1) / FIRST_REQUEST_RETRIES;
            }
        }
        long retries = 0;
        long wait = timeout;
        long deadline = System.currentTimeMillis () + timeout;
        if (deadline < timeout) {
            // numeric overflow
            deadline = Long.MAX_VALUE;
        }
        while (true) {
            Message reply = receive (wait);
            if (reply == null) {
                if (closed_) {
                    break;
                }
                if (firstReply_ && retries < FIRST_REQUEST_RETRIES) {
                    // The first request of a new requestor is resent in rapid
                    // succession, to reduce the chances of a timeout merely
                    // due to channel initialization.
                    log_.info ("No reply to first request, try it again.");
                    retries++;
                    numTimeouts_++;
                    publish (message, timeout);
                    wait = timeout;
                    deadline = System.currentTimeMillis () + timeout;
                }
                else {
                    break;
                }
            }
            else if (checkSequenceNumber (reply)) {
                return reply;
            }
            else if (timeout > 0) {
                wait = deadline - System.currentTimeMillis ();
                if (wait <= 0) {
                    break;
                }
            }
        }
        return null;
    }

    /**
     * Send a request, and collect the replies.
     * With {@link #ALL_SERVERS} as timeout the requestor waits until the
     * known number of servers has replied.
     * @param message the message to send.
     * @param timeout the time to wait for replies, in milliseconds, or {@link #ALL_SERVERS}.
     * @return the replies received.
     * @exception javax.jms.JMSException if called after close(), or if the request cannot be published.
     */
    public Vector requestMultiple (Message message, long timeout) throws javax.jms.JMSException
    {
        if (closed_) {
            throw new javax.jms.IllegalStateException ("requestMultiple() called after close()");
        }

        long remainingTimeout = timeout;  // milliseconds remaining to wait
        if (remainingTimeout <= 0) {
            remainingTimeout = Long.MAX_VALUE;
        }
        long startTime = System.currentTimeMillis ();
        long endTime = startTime + timeout;
        if (endTime < startTime) {
            // numeric overflow
            endTime = Long.MAX_VALUE;
        }

        // Initial capacity: the known number of servers plus some slack, or 10.
        Hashtable repliers = new Hashtable (numServers_ == 0 ? 10 : numServers_ + 2);
        publish (message, timeout);

        if (timeout == ALL_SERVERS) {
            if (! ((IBusTopicPublisher) publisher_).getImpl ().providerHasViewChangeSupport ()) {
                timeout = 60000;  // hard code for non-IBus transport (one minute)
                remainingTimeout = timeout;
                log_.junk ("requestMultiple: ALL_SERVERS specified, " +
                    "but no view changes, will wait " + timeout/1000L + " seconds");
                endTime = startTime + remainingTimeout;
            } else {
                // IBus transport
                log_.junk ("ALL_SERVERS ");
                endTime = Long.MAX_VALUE;
                remainingTimeout = WAIT_FOREVER_POLL;
            }
        }

        // Work is done in remainingTimeout milliseconds chunks at the end of the loop.
        int i = 0;
        while ((remainingTimeout > 0) || (timeout == ALL_SERVERS)) {
            i=i+1;
            System.out.println("remainingTimeout="+remainingTimeout+" , iteration="+i);
            Message reply = receive (remainingTimeout);
            if (reply == null) {
                if (doResend_ && repliers.size () < numServers_ && (! closed_)) {
                    log_.info ("Timeout, resending request.");
                    numTimeouts_++;
                    publish (message, timeout);  // time for this message
                }
                else {
                    // That's all the replies there will be
                    break;
                }
            }
            else if (checkSequenceNumber (reply)) {
                ChannelURL sender = ((IBusMessage) reply).getIBusSender ();
                if (canIdentifySender_) {
                    if (repliers.put (sender, reply) != null) {
                        log_.info ("Duplicate reply from ", sender, " = ", reply);
                    }
                }
                else {
                    // Cannot identify duplicate sender: weigh all replies equally
                    repliers.put (reply, reply);
                }
                if (knowNumServers_ && repliers.size () >= numServers_) {
                    // Looks like we got everything.
                    log_.junk ("Got " + repliers.size () + " replies, there are " +
                        numServers_ + " servers.");
                    allServersReplied (repliers);  // logs the repliers if the counts differ
                    break;
                }
            }

            // recompute remainingTimeout
            remainingTimeout = (timeout == ALL_SERVERS) ? WAIT_FOREVER_POLL : (endTime - System.currentTimeMillis ());
        }

        // Repliers have each put themselves in the hash so as to eliminate duplicate replies.
        // Now we have to put each of them into a vector for return.
        Vector replies = new Vector (repliers.size ());
        for (Enumeration e = repliers.elements (); e.hasMoreElements ();) {
            replies.addElement ((Message) e.nextElement ());
        }
        return replies;
    }

    /**
     * Record the number of listeners and the members of the new channel view.
     */
    public void handleChannelViewChangeEvent (ChannelViewChangeEvent event)
    {
        numServers_ = event.getNumListener ();
        numViewChanges_++;
        log_.junk ("Now " + numServers_ + " listeners");
        viewMembers_ = event.getAllMembers ();
    }

    private boolean allServersReplied (Hashtable replied)
    {
        // Without view change support the number of servers is unknown.
        if (!knowNumServers_) {
            return false;
        }
        if (replied.size () == numServers_) {
            return true;
        }
        log_.junk ("There are " + numServers_ + " listeners, but only " + replied.size () + " replies");
        for (Enumeration e = replied.keys (); e.hasMoreElements ();) {
            ChannelURL url = (ChannelURL) e.nextElement ();
            log_.junk ("Got reply from ", url);
        }
        return false;
    }

    /**
     * Print statistics.
     */
    public void printStatistics (PrintStream s)
    {
        s.println ("Number of timeouts: " + numTimeouts_);
        s.println ("Number of late replies: " + numLateReplies_);
        s.println ("Number of replies with no correlation ID: " + numMissingCorrelationIDs_);
    }

    private IBusMessage receive (long timeout)
    {
        if (incoming_.isDisposed ()) {
            return null;
        }
        return (IBusMessage) incoming_.get (timeout);
    }

    void handleIncomingMessage (javax.jms.Message m)
    {
        incoming_.put (m);
    }

    /**
     * Determines if the requestor is closed.
     * @return {@code true} if the requestor is closed.
     */
    public boolean getClosed ()
    {
        return closed_;
    }

    /**
    * Closes this requestor and its publisher.
    */
    public void close ()
    {
        if (closed_) {
            return;
        }
        closed_ = true;
        dispatcher_.unregisterRequestor (this);
        incoming_.dispose ();
        try {
            publisher_.close ();
        }
        catch (JMSException e) {
            log_.warn ("Error in close: ", e);
        }
    }

    // Finalize should call close().
    public void finalize () throws Throwable
    {
        if (((IBusTopicPublisher) publisher_).getImpl ().providerHasViewChangeSupport ()) {
            ((IBusTopicPublisher) publisher_).removeChannelViewChangeListener (this);
        }
        if (!closed_) {
            close ();
        }
        super.finalize ();
    }
}
