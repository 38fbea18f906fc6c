/*
 * JMS exception for communication failures that carries the producer, the consumer and the
 * channel-lost event involved, or wraps a lower-level iBus exception. Each value is fixed at
 * construction and read back through getters.
 */
package ch.ralleren.jms;

import ch.ralleren.ibus.BaseException;
import ch.ralleren.ibus.ChannelLostMessageEvent;

/**
 * Signals a communication problem.  Carries the producer, the consumer
 * and the lost-channel event involved, where known.
 */
public class IBusJMSCommunicationsException extends IBusJMSException {
    public IBusMessageProducer publisher_;
    private IBusMessageConsumer subscriber_;
    private ChannelLostMessageEvent event_;

    public IBusJMSCommunicationsException (String message,
                                           IBusMessageProducer publisher,
                                           IBusMessageConsumer subscriber,
                                           ChannelLostMessageEvent event) {
	    super (message);
	    publisher_   = publisher;
	    subscriber_  = subscriber;
	    event_       = event;
    }

    /**
     * Producer, consumer and event stay null on this path; the iBus exception is attached as the
     * JMS linked exception, so getLinkedException returns it, not getEvent.
     */
    public IBusJMSCommunicationsException (String message, BaseException e) {
	    super(message);
        publisher_   = null;
        subscriber_  = null;
	    event_       = null;
	    setLinkedException(e);
    }

    public IBusMessageProducer getPublisher() {
        return publisher_;
    }

    public IBusMessageConsumer getSubscriber() {
        return subscriber_;
    }

    public ChannelLostMessageEvent getEvent() {
        return event_;
    }
}
