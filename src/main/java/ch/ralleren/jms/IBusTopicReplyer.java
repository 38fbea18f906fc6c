package ch.ralleren.jms;

import ch.ralleren.util.log.Log;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * The complement for TopicRequestor or IBusTopicRequestor - although you can
 * answer a TopicRequest even without this class. A JMSException thrown by
 * onRequest is logged and the request is dropped.
 */
public abstract class IBusTopicReplyer implements MessageListener {
    /** topic the requests are received on */
    private Topic topic_;

    private TopicSession session_;

    protected TopicSubscriber subscriber_;

    /**
     * maximum number of cached publishers; set in ctor and won't ever change
     */
    private int maxPublishers_;

    /**
     * key is Topic, value is TopicPublisher
     */
    private Hashtable publishers_;

    /**
     * request being handled; set in onMessage and null when it ends
     */
    private Message currRequest_;

    /**
     * tells if we are in the callback; if we are not then it's illegal to
     * reply()
     */
    private boolean inReply_;

    /**
     * whether the handler already replied to the current request
     */
    private boolean didReply_;

    /**
     * For internal logging purpose.
     */
    private static Log log_ = Log.getLog("IBusTopicReplyer");

    /**
     * publishes reply to the replyTo topic of request, copying the
     * correlation ID of request into reply
     */
    public static void reply(TopicPublisher pub, Message request, Message reply) throws JMSException {
        // Unlike reply(Message), this does not check for a missing replyTo.
        Topic replyTo = (Topic) request.getJMSReplyTo();
        // A request without a correlation ID raises NullPointerException here. That failure, and a
        // JMSException, are only logged, and the reply is still published without the ID.
        try {
            reply.setJMSCorrelationIDAsBytes(request
                    .getJMSCorrelationIDAsBytes());
        } catch (NullPointerException e) {
            log_
                    .warn("No correlation ID in request: is it from TopicRequestor and not IBusTopicRequestor?");
        } catch (JMSException e) {
            log_
                    .warn(
                            "Error while copying correlation ID from request to reply: ",
                            e);
        }
        pub.publish(replyTo, reply);
    }

    /**
     * Implement this callback; it is called for each request. Use
     * reply(Message) to answer it.
     * 
     * @param msg
     *            Message the client has sent to you
     */
    public abstract void onRequest(Message msg) throws JMSException;

    /**
     * replies to the current request; may only be called once from within
     * onRequest
     */
    public void reply(Message answer) throws JMSException {
        if (!inReply_)
            throw new javax.jms.IllegalStateException("IBusTopicReplyer.reply(): called outside of message handler");

        if (didReply_) {
            throw new javax.jms.IllegalStateException("IBusTopicReplyer.reply(): called twice in message handler");
        }
        // The flag is set before the replyTo check and the publish, so even a failed reply blocks
        // a second call for this request.
        didReply_ = true;

        Topic replyTo = (Topic) currRequest_.getJMSReplyTo();
        if (replyTo == null) {
            throw new javax.jms.IllegalStateException("IBusTopicReplyer.reply(): no replyTo set in message header");
        }

        reply(getPublisherForTopic(replyTo), currRequest_, answer);
    } // reply

    TopicPublisher getPublisherForTopic(Topic topic) throws JMSException {
        // The lookup relies on the Topic's equals and hashCode.
        TopicPublisher pub = (TopicPublisher) publishers_.get(topic);

        if (pub != null) {
            return pub;
        }

        // pub not yet in cache (any more)
        if (publishers_.size() >= maxPublishers_) {
            // make space for a new entry
            reduceCache(1);
        }

        // insert the new publisher into the cache
        pub = session_.createPublisher(topic);
        publishers_.put(topic, pub);

        return pub;
    }

    /**
     * removes numToRemove publishers from the cache and closes them; the
     * whole cache is cleared if numToRemove is negative or not less than the
     * cache size
     */
    public void reduceCache(int numToRemove) {
        if (numToRemove < 0 || numToRemove >= publishers_.size()) {
            // we've to free the entire cache
            numToRemove = publishers_.size();
        }

        // normal handling
        Enumeration e = publishers_.keys();

        // numToRemove is at most the cache size here, so the enumeration never runs out. Which
        // keys go depends on Hashtable order.
        while (numToRemove-- > 0) {
            // we have to remove an item
            try {
                ((TopicPublisher) publishers_.remove(e.nextElement())).close();
            } catch (JMSException je) {
                log_.warn("Error in IBusTopicReplyer.reduceCache: ", je);
            }
        }

    } // reduceCache

    /**
     * onMessage() is implemented because we are MessageListener; it is final,
     * requests are to be handled in the callback onRequest
     */
    public final void onMessage(Message request) {
        // The flags must be set before onRequest so that reply() called inside the handler passes
        // its checks.
        inReply_ = true;
        didReply_ = false;
        currRequest_ = request;

        try {
            onRequest(request);
        } catch (JMSException e) {
            log_.warn("Exception within onMessage: ", e);
        } finally {
            // Cleared in finally, so reply() is rejected again even if onRequest throws.
            inReply_ = false;
        }

        currRequest_ = null;
    }

    /**
     * closes this object, all cached publishers and the subscriber; you must
     * make sure other threads are no longer using this
     */
    public void close() {
        // After close, getSession returns null.
        topic_ = null;
        session_ = null;
        Enumeration e = publishers_.elements();
        while (e.hasMoreElements()) {
            TopicPublisher pub = (TopicPublisher) e.nextElement();
            try {
                pub.close();
            } catch (JMSException je) {
                log_.warn("Error in IBusTopicReplyer.close: ", je);
            }
        }
        publishers_.clear();
        publishers_ = null;

        try {
            // The subscriber is closed only after all cached publishers.
            subscriber_.close();
        } catch (JMSException je) {
            log_.warn("Error in IBusTopicReplyer.close: ", je);
        }
    } // close

    /**
     * creates a replyer that subscribes to topic on session
     */
    protected IBusTopicReplyer(Topic topic, TopicSession session)
            throws JMSException {
        topic_ = topic;
        session_ = session;
        subscriber_ = session.createSubscriber(topic);
        subscriber_.setMessageListener(this);
        inReply_ = false;
        didReply_ = false;
        maxPublishers_ = 10;
        // The initial capacity matches the eviction limit.
        publishers_ = new Hashtable(maxPublishers_);
    }

    public TopicSession getSession() {
        return session_;
    }

}
