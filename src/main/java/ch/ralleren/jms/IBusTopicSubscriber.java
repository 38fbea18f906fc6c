package ch.ralleren.jms;

import ch.ralleren.util.log.Log;
import ch.ralleren.util.msrv.Wildcard;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 *  <B>The IBus implementation of the <CODE>TopicSubscriber</CODE> interface.</B>
 * <P>
 * A client uses a <CODE>TopicSubscriber</CODE> to register interest in
 * a topic.  A subscriber can be created either using the method
 * "createSubscriber" of {@link ch.ralleren.jms.IBusTopicSession
 * IBusTopicSession} (<CODE>i.e.</CODE> "non-durable" subscriber) or using
 * the method
 * "createDurableSubscriber" (<CODE>i.e.</CODE> "durable" subscriber) defined
 * in {@link ch.ralleren.jms.IBusTopicSession IBusTopicSession}.
 * <P>
 * A non durable subscriber receives only messages published while it is active,
 * whereas a durable subscriber has a subscription which endures until it is deleted
 * and which identifies the subscriber.
 * <P>
 * @see ch.ralleren.jms.IBusTopic
 * @see ch.ralleren.jms.IBusMessageConsumer
 * @see ch.ralleren.jms.IBusSession
 */

public class IBusTopicSubscriber extends IBusMessageConsumer implements TopicSubscriber {
    private static Log log_ = Log.getLog ("IBusTopicSubscriber");
    private String name_;
    private int durSubID_;
    private boolean noLocal_;// NoLocal flag

    IBusTopicSubscriber (Topic topic, IBusTopicSession session, boolean transacted, int acknowledgeMode) throws JMSException
    {
        this (topic, null, session, "", false, transacted, acknowledgeMode);
    }

    IBusTopicSubscriber (Topic topic, String name, IBusSession session, boolean transacted, int acknowledgeMode) throws JMSException
        {
        this (topic, name, session, null, false, transacted, acknowledgeMode);
    }

    IBusTopicSubscriber (Topic topic, IBusSession session, String messageSelector, boolean noLocal, boolean transacted, int acknowledgeMode) throws InvalidSelectorException, JMSException
    {
        this (topic, null, session, messageSelector, noLocal, transacted, acknowledgeMode);
    }

    // A null name makes a nondurable subscriber.
    IBusTopicSubscriber (Topic topic, String name, IBusSession session, String messageSelector, boolean noLocal, boolean transacted, int acknowledgeMode) throws InvalidSelectorException, JMSException
    {
        super (topic, session, messageSelector, transacted, acknowledgeMode);
        if (!session.getImpl ().hasWildcardSupport ()) {
            Wildcard wc = new Wildcard (topic.getTopicName ());
            if (wc.isWildcard ()) {
                throw new JMSException ("Wildcards for mbus topic consumers are not supported.");
            }
        }

        name_ = name;
        durSubID_ = 0;
        log_.info ("IBusTopicSubscriber ctor: name=",
            name,
            " isDurable() = ",
            (isDurable () ? "true" : "false")
           );
        if (isDurable ()) {
            getConnection ().checkClientID ();
        }
        noLocal_ = noLocal;
        if (isDurable ()) {
            try {
                getConnection ().checkForUniqueDurableSubscription (this); // JMSException
            }
            catch (JMSException e) {
                setClosed ();
                throw e;
            }
        }
    }

    /**
     * @return true if durable subscriber, false if nondurable.
     */
    public boolean isDurable ()
    {
        return name_ != null;
    }

    /**
     * @return true if nondurable subscriber, false if durable.
     */
    public boolean isNonDurable ()
    {
        return name_ == null;
    }

    /**
     * @return the name used to describe this subscription, or an empty string if non-durable.
     */
    public String getDurableSubscriptionName ()
    {
        if (!isDurable ()) {
            return "";
        }
        return name_;
    }

    /**
     * @return the topic of this subscriber.
     */
    public Topic getTopic () throws JMSException
    {
        return (Topic) getDestination ();
    }

    /**
     * @return The {@code NoLocal} attribute for this {@code TopicSubscriber}.
     */
    public boolean getNoLocal ()
    {
        return noLocal_;
    }
}
