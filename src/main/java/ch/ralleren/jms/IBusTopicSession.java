package ch.ralleren.jms;

import ch.ralleren.jms.internal.IBusMessageAcknowledgeHandler;
import ch.ralleren.util.log.Log;

import javax.jms.JMSException;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * <B>The IBus implementation of the <CODE>TopicSession</CODE> interface.</B>
 * <P>
 * A session is a single threaded context for producing and consuming messages.
 * It creates the publishers, subscribers and topics of a topic connection.
 */

public class IBusTopicSession extends IBusSession implements TopicSession, IBusMessageAcknowledgeHandler {
    public final static Log log_ = Log.getLog ("IBusTopicSession");

    protected IBusTopicSession () throws JMSException
    {
        this (null, false, AUTO_ACKNOWLEDGE);
    }

    protected IBusTopicSession (IBusTopicConnection connection, boolean transacted, int acknowledgeMode) throws JMSException
    {
        super (connection, transacted, acknowledgeMode);
    }

    private IBusTopicConnection getTopicConnection ()
    {
        return (IBusTopicConnection) getConnection ();
    }

   /**
    * Creates a durable <CODE>TopicSubscriber</CODE> on the specified {@code Topic}.
    *
    * @exception JMSException if an internal error occurs or the connection dies.
    * @exception IllegalArgumentException if the name is null or an empty string.
    * @exception IllegalStateException if the session is closed.
    * @return a durable subscriber for the specified topic.
    */
    public TopicSubscriber createDurableSubscriber (Topic topic, String name) throws JMSException
    {
        if (getClosed ()) {
            throw new javax.jms.IllegalStateException ("Session was closed");
        }
        if (name == null || name.equals ("")) {
            throw new IllegalArgumentException ("Durable Subscription name must be set");
        }
        IBusTopicSubscriber sub = new IBusTopicSubscriber (topic, name, this, transacted_, acknowledgeMode_);
        sub.init ();
        noteConsumer (sub);
        if (getStarted ()) {
            sub.start ();
        }
        return sub;
    }

    /**
     * Creates a durable <CODE>TopicSubscriber</CODE> on the specified {@code Topic},
     * with a message selector and the NoLocal flag.
     *
     * @exception JMSException if an internal error occurs or the connection dies.
     * @exception InvalidSelectorException if the message selector is invalid.
     * @exception IllegalArgumentException if the name is null or an empty string.
     * @exception IllegalStateException if the session is closed.
     * @return a durable subscriber for the specified topic.
     */
    public TopicSubscriber createDurableSubscriber (Topic topic, String name, String messageSelector, boolean noLocal) throws JMSException
    {
        if (getClosed ()) {
            throw new javax.jms.IllegalStateException ("Session was closed");
        }
        if (name == null || name.equals ("")) {
            throw new IllegalArgumentException ("Durable Subscription name must be set");
        }
        IBusTopicSubscriber sub = new IBusTopicSubscriber (topic, name, this, messageSelector, noLocal, transacted_, acknowledgeMode_);
        sub.init ();
        noteConsumer (sub);
        if (getStarted ()) {
            sub.start ();
        }
        return sub;
    }

   /**
    * Creates a publisher for the specified topic.
    * @exception JMSException if an internal error occurs or the connection dies.
    * @exception IllegalStateException if the session is closed.
    * @return a publisher to this session for the specified topic.
    */
    public TopicPublisher createPublisher (Topic topic) throws JMSException
    {
        if (getClosed ()) {
            throw new javax.jms.IllegalStateException ("Session was closed");
        }
        IBusTopic iTopic = (IBusTopic) topic;
        IBusTopicPublisher pub = new IBusTopicPublisher (iTopic, this, transacted_);
        noteProducer (pub);
        return pub;
    }

    /**
     *
     * Creates a nondurable <CODE>TopicSubscriber</CODE> for the
     * specified <CODE>Topic</CODE>.
     * <P>The message selector is an empty string, and NoLocal is set to false.
     *
     * @exception JMSException if an internal error occurs or the connection dies.
     * @exception IllegalStateException if the session is closed.
     * @return a nondurable subscriber for the specified topic.
     */
    public TopicSubscriber createSubscriber (Topic topic) throws JMSException
    {
        if (getClosed ()) {
            throw new javax.jms.IllegalStateException ("Session was closed");
        }
        IBusTopicSubscriber sub = new IBusTopicSubscriber (topic, this, transacted_, acknowledgeMode_);
        sub.init ();   // may throw
        noteConsumer (sub);
        if (getStarted ()) {
            sub.start ();
        }
        return sub;
    }

    /**
     *
     * Creates a nondurable <CODE>TopicSubscriber</CODE> for the
     * specified <CODE>Topic</CODE>, with a message selector and the NoLocal flag.
     *
     * @exception JMSException if an internal error occurs or the connection dies.
     * @exception IllegalStateException if the session is closed.
     * @return a non durable subscriber to this session for the specified topic.
     */
    public TopicSubscriber createSubscriber (Topic topic, String messageSelector, boolean noLocal) throws JMSException
    {
        if (getClosed ()) {
            throw new javax.jms.IllegalStateException ("Session was closed");
        }
        IBusTopicSubscriber sub = new IBusTopicSubscriber (topic, this, messageSelector, noLocal, transacted_, acknowledgeMode_);
        sub.init ();   // may throw
        noteConsumer (sub);
        if (getStarted ()) {
            sub.start ();
        }
        return sub;
    }

    /**
     * Creates a <CODE>TemporaryTopic</CODE> object.
     *
     * @exception JMSException if an internal error occurs or the connection dies.
     */
    public TemporaryTopic createTemporaryTopic () throws JMSException
    {
        if (getClosed ()) {
            throw new javax.jms.IllegalStateException ("Session was closed");
        }
        return new IBusTemporaryTopic (this);
    }

    /**
     * Creates a <CODE>TemporaryTopic</CODE> object based on the given topic.
     *
     * @exception JMSException if an internal error occurs or the connection dies.
     */
    public TemporaryTopic createTemporaryTopic (IBusTopic t) throws JMSException
    {
        if (getClosed ()) {
            throw new javax.jms.IllegalStateException ("Session was closed");
        }
        return new IBusTemporaryTopic (this, t);
    }

    /**
     * Create a topic identity given a topic name.
     *
     * @exception JMSException if an internal error occurs or the connection dies.
     */
    public Topic createTopic (String topicName) throws JMSException
    {
        if (getClosed ()) {
            throw new javax.jms.IllegalStateException ("Session was closed");
        }
        return doCreateTopic (topicName);
    }

    protected Topic doCreateTopic (String topicName) throws JMSException
    {
        return new IBusTopic (this, topicName);      // may throw
    }

    /**
     * Removes the durable subscription with the given name.
     * @param name the name which identifies the durable subscription
     * @exception JMSException if the session is closed, the connection does not
     *            allow the unsubscribe, or an internal error occurs.
     */
    public void unsubscribe (String name) throws JMSException
    {
        try {
            if (getClosed ()) {
                throw new javax.jms.IllegalStateException ("Session was closed");
            }
            getTopicConnection ().checkUnsubscribeOK (name);
            getImpl ().topicUnsubscribe (name);
        }
        catch (Exception e) {
            throw new JMSException ("Error in unsubscribe: " + e);
        }
    }

    // --- JMS 1.1: queue methods do not fit a topic session ---

    public javax.jms.Queue createQueue (String queueName) throws JMSException
    {
        throw new javax.jms.IllegalStateException ("createQueue on a TopicSession");
    }

    public javax.jms.TemporaryQueue createTemporaryQueue () throws JMSException
    {
        throw new javax.jms.IllegalStateException ("createTemporaryQueue on a TopicSession");
    }

    public javax.jms.QueueBrowser createBrowser (javax.jms.Queue queue) throws JMSException
    {
        throw new javax.jms.IllegalStateException ("createBrowser on a TopicSession");
    }

    public javax.jms.QueueBrowser createBrowser (javax.jms.Queue queue, String messageSelector) throws JMSException
    {
        throw new javax.jms.IllegalStateException ("createBrowser on a TopicSession");
    }
}
