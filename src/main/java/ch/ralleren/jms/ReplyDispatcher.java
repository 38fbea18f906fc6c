package ch.ralleren.jms;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.TemporaryTopic;
import javax.jms.TopicSubscriber;

/**
 * Single daemon thread shared by all requestors: receives replies on one temporary topic and hands
 * each reply to the requestor registered under the sequence number in its correlation ID.
 */
class ReplyDispatcher extends Thread {

    // flags for shutdown

    private volatile boolean closed_ = false;

    // singleton instance of dispatcher

    private static ReplyDispatcher singleton_ = null;

    // temporary topic used for replies

    private TemporaryTopic tempTopic_;

    // topic subscriber for replies

    private TopicSubscriber subscriber_;

    // topic message sequence value for requests (gets incremented for each request)

    private int topicRequestSeq_;

    // hashlist with requests values as key and IBusTopicRequestor as value

    private Hashtable requestors_ = new Hashtable();

    // hashlist with IBusTopicRequestor as key and request values as value

    private Hashtable requestorToSeq_ = new Hashtable();

    // counts received replies without requestor id

    private long numMissingCorrelationIDs_ = 0;

    // --------------------------------------------------------------------------------
    // static method to get the singleton instance
    // --------------------------------------------------------------------------------

    public synchronized static ReplyDispatcher getDispatcher(IBusTopicSession session, IBusTopic topic) throws JMSException {
        // Synchronized on the class, so concurrent callers share one instance. Once it exists, the
        // session and topic passed by later callers are ignored.
        if (singleton_ == null) {
            singleton_ = new ReplyDispatcher(session, topic);
            singleton_.start();
        }
        return singleton_;
    }

    // --------------------------------------------------------------------------------
    // constructor, use getDispatcher() to get the shared instance
    // --------------------------------------------------------------------------------

    ReplyDispatcher(IBusTopicSession session, IBusTopic topic) throws JMSException
    {
        // The subscriber exists before run() starts, because getDispatcher calls start() only
        // after construction.
        tempTopic_ = session.createTemporaryTopic(topic);
        subscriber_ = session.createSubscriber(tempTopic_);

        // Daemon, so the thread blocked in receive() does not keep the JVM alive.
        setDaemon(true);
        setName("IBusTopicRequestor.ReplyDispatcher");
    }

    // --------------------------------------------------------------------------------
    // return temporary reply topic
    // --------------------------------------------------------------------------------

    public TemporaryTopic getReplyToTopic() {
        return tempTopic_;
    }

    // --------------------------------------------------------------------------------
    // used by requestor to get a request sequence number. This simple number
    // is used by repliers and send back with reply messages using
    // the JMSCorrelationID field. This is necessary to dispatch replies
    // to the correct requestors.
    // --------------------------------------------------------------------------------

    synchronized Integer getNextRequestSequence(IBusTopicRequestor req) {
        int i;
        // Wraps around by handing out 0 and continuing from 1, so every number fits the 14 bits of
        // the two-byte correlation ID and MAX_REQUEST_SEQ itself is never handed out.
        if (topicRequestSeq_==IBusTopicRequestor.MAX_REQUEST_SEQ) {
            // wrap around
            i=0;
            topicRequestSeq_=1;
        } else
            i=topicRequestSeq_++;
        Integer seq = new Integer(i);
        requestors_.put(seq, req);

        // Each requestor holds at most one live number. A late reply to the previous number finds
        // no requestor and is discarded.
        Integer oldSeq = (Integer) requestorToSeq_.remove(req);
        if (oldSeq!=null) {
            // the requestor already had a sequence number, remove the old one
            requestors_.remove(oldSeq);
        }

        requestorToSeq_.put(req, seq);

        return seq;
    }

    // --------------------------------------------------------------------------------
    // used by requestor to release a request sequence number
    // --------------------------------------------------------------------------------

    public void releaseRequestSequence(IBusTopicRequestor req) {
        Integer seq = (Integer) requestorToSeq_.get(req);
        // Only the number-to-requestor entry is removed. requestorToSeq_ keeps the requestor, so
        // unregisterRequestor can still find and drop it.
        IBusTopicRequestor r = seq == null ? null : (IBusTopicRequestor) requestors_.remove(seq);
        // Logs a panic both when the requestor has no number and when its number now maps to
        // another requestor.
        if (r == null || r != req) {
            IBusTopicRequestor.log_.panic("Requestor not found or doesn't match: ", req, " != ", r);
        }
    }

    // --------------------------------------------------------------------------------
    // used by requestor to unregister from reply dispatcher; shuts down the
    // dispatcher when no more sequence numbers are registered
    // --------------------------------------------------------------------------------

    public void unregisterRequestor(IBusTopicRequestor req) {
        Integer seq = (Integer) requestorToSeq_.remove(req);
        IBusTopicRequestor.log_.info(requestorToSeq_.size() + " more IBusTopicRequestor registered.");

        if (seq!=null)
            requestors_.remove(seq);
        // remove both directions
        IBusTopicRequestor.log_.junk(requestors_.size() + " more seq numbers registered.");

        // Same class lock as getDispatcher, so clearing singleton_ cannot interleave with another
        // caller creating or returning it. Shutdown depends on requestors_ being empty, not on
        // requestorToSeq_.
        synchronized (getClass()) {
            if (requestors_.size()==0) {
                IBusTopicRequestor.log_.info("No more IBusTopicRequestors, shutting down ReplyDispatcher");
                close();
                singleton_ = null;
            }
        }
    }

    // --------------------------------------------------------------------------------
    // receiver thread: receive replies from the temporary reply topic and dispatch
    // them to the requestors. The IBusTopicReplyer implementation is supposed to
    // send back a sequence number as JMSCorrelationID value: this number is used
    // to get the correct requestor to handle the reply. If there's no JMSCorrelationID
    // set on a reply message, this reply is discarded and a warning is logged.
    // --------------------------------------------------------------------------------

    public void run() {
        // Ends only after close() sets closed_. A receive error is logged and the loop carries on.
        while (!closed_) {
            IBusMessage message = null;
            try {
                message = (IBusMessage) subscriber_.receive();
            } catch (JMSException e) {
                IBusTopicRequestor.log_.warn("Error while receiving message: ", e);
            }
            if (message != null) {
                // Only the first two bytes are read, as signed Java bytes: bytes 1 and 5 give
                // 1*128+5 = 133.
                byte[] correlationID = message.getJMSCorrelationIDAsBytes();
                if (correlationID==null) {
                    // no correlation ID set, this message can't be dispatched
                    numMissingCorrelationIDs_++;
                    IBusTopicRequestor.log_.warn("Repliers not using sequence numbers: you must use IBusTopicReplyer with IBusTopicRequestor");
                } else if (correlationID.length < 2) {
                    // correlation ID too short to hold a sequence number, reply is discarded
                    IBusTopicRequestor.log_.warn("Invalid sequence number length in reply: ", new Integer(correlationID.length));
                } else {
                    // deserialize integer
                    Integer replySeq = new Integer(correlationID[0]*128+correlationID[1]);
                    IBusTopicRequestor req = (IBusTopicRequestor) requestors_.get(replySeq);
                    if (req==null) {
                        // we don't have a requestor, reply is discarded
                        IBusTopicRequestor.log_.info("No requestor found for sequence number ", replySeq);
                    } else {
                        IBusTopicRequestor.log_.junk("Requestor ", req, " found for sequence number ", replySeq);
                        // Runs on this dispatcher thread, so a slow handler delays every other
                        // reply.
                        req.handleIncomingMessage(message);
                    }
                }
            }
        }
    }

    // --------------------------------------------------------------------------------
    // close dispatcher
    // --------------------------------------------------------------------------------

    public void close() {
        // A second call returns at once, so the finalizer can call close() again without harm.
        if (closed_) {
            return;
        }

        closed_ = true;

        // The subscriber is closed first. If close() throws, tempTopic_.delete() is skipped and
        // only a warning is logged.
        try {
            subscriber_.close();
            tempTopic_.delete();
        } catch (JMSException e) {
            IBusTopicRequestor.log_.warn("Exception in close: ", e);
        }
    }

    // --------------------------------------------------------------------------------
    // finalizer
    // --------------------------------------------------------------------------------

    public void finalize() {
        // Closes a dispatcher reclaimed without unregisterRequestor. Does nothing if it is already
        // closed.
        close();
    }
}
