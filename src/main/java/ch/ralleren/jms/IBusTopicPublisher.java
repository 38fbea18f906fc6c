/*
 * A topic publisher that passes each publish variant, with the same arguments, to the matching
 * produce method of IBusMessageProducer.
 */
package ch.ralleren.jms;

import ch.ralleren.util.log.Log;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

/**
 * publishes messages to a topic.<BR>
 * Subclass of IBusMessageProducer, which does the main work.
 */

public class IBusTopicPublisher extends IBusMessageProducer implements TopicPublisher {

	private static final Log log_ = Log.getLog("IBusTopicPublisher");
	private final String PUBLISHING_NON_PERSISTENT = "Administered topic disables use of message server, but publish(message, " + "PERSISTENT, ...) called: sending non-persistent";

	/**
	 * creates a producer without a topic
	 */
	IBusTopicPublisher(boolean transacted, IBusSession session) throws JMSException {
		// The cast on null selects the (IBusTopic, IBusSession, boolean) constructor; note the
		// swapped order of session and transacted.
		this((IBusTopic) null, session, transacted);
	}

	/**
	 * creates a producer for the given topic
	 */
	IBusTopicPublisher(IBusTopic topic, IBusSession session, boolean transacted) throws JMSException {
		super(topic, session, transacted);
	}

	/**
	 * Builds another publisher on dest; a dest that is not null and not an IBusTopic throws
	 * ClassCastException.
	 */
	IBusMessageProducer createMessageProducer(IBusDestination dest, IBusSession session, boolean transacted) throws JMSException {
		return new IBusTopicPublisher((IBusTopic) dest, session, transacted);
	}

	public Topic getTopic() throws JMSException {
		// A destination that is not a Topic throws ClassCastException; a null destination returns
		// null.
		return (Topic) getDestination();
	}

	/**
	 * Inherited from javax.jms.TopicPublisher
	 */

	public void publish(Message message) throws JMSException {
		produce(message);
	}

	public void publish(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
		produce(message, deliveryMode, priority, timeToLive);
	}

	public void publish(Topic topic, Message message) throws JMSException {
		// These variants name the target topic per call instead of using the publisher's own.
		produce(topic, message);
	}

	public void publish(Topic topic, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
		produce(topic, message, deliveryMode, priority, timeToLive);
	}

}
