/*
 * Wraps either a JMS queue sender or a topic publisher behind one send interface, and leaves
 * message building to subclasses through buildMessage. setMsgProducer must be called before send,
 * otherwise send does nothing; setSession stores the session that doBuildMessage passes on to
 * buildMessage. When both producers have been set, the topic publisher wins in send and toString.
 */
package ch.ralleren.jms.tool.testkit.adapter;

import ch.ralleren.jms.IBusJMSCommunicationsException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.QueueSender;
import javax.jms.TopicPublisher;

public abstract class ProducerAdapter implements TestProducer {
	/**
	 * Receives whatever session setSession stored, or null if setSession was never called.
	 */
	public abstract void buildMessage(TestSession ts) throws InterruptedException;
	
	public void doBuildMessage() throws InterruptedException {
		buildMessage(session_);
	}
	
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}
	
	/**
	 * Sends to the producer's own destination; with no producer set the message is silently
	 * dropped. A communications failure is printed to standard error and rethrown unchanged.
	 */
	public void send(Message msg) throws JMSException {
		try {
			if (topicPublisher_ != null) {
				this.topicPublisher_.publish(topicPublisher_.getTopic(), msg);
			} else if (queueSender_ != null) {
				this.queueSender_.send(queueSender_.getQueue(), msg);
			}
		} catch (IBusJMSCommunicationsException e) {
			System.err.println("publish failed: " + e.getMessage());
			throw e;
		}
	}
	
	public void send(Message msg, int deliveryMode, int priority, long timeToLive) throws JMSException {
		try {
			if (topicPublisher_ != null) {
				this.topicPublisher_.publish(topicPublisher_.getTopic(), msg, deliveryMode, priority, timeToLive);
			} else if (queueSender_ != null) {
				this.queueSender_.send(queueSender_.getQueue(), msg, deliveryMode, priority, timeToLive);
			}
		} catch (IBusJMSCommunicationsException e) {
			System.err.println("publish failed: " + e.getMessage());
			throw e;
		}
	}
	
	public String toString() {
		try {
			if (topicPublisher_ != null) {
				return topicPublisher_.getTopic().toString();
			} else if (queueSender_ != null) {
				return queueSender_.getQueue().toString();
			}
		} catch (JMSException e) {
			System.err.println("Exception: " + e.toString());
		}
		// Reached when no producer is set or the destination lookup failed, so callers get an
		// empty name rather than an exception.
		return "";
	}
	
	public String getDestinationName() {
		return toString();
	}
	
	/**
	 * Stores the producer in the field matching its type and rejects anything that is neither a
	 * queue sender nor a topic publisher; the other field is left as it was.
	 */
	public void setMsgProducer(MessageProducer p) throws JMSException {
		if (p instanceof QueueSender) {
			queueSender_ = (QueueSender)p;
		} else if (p instanceof TopicPublisher) {
			topicPublisher_ = (TopicPublisher)p;
		} else {
			throw new JMSException("Can not handle this producer!");
		}
	}
	
	public void setSession(TestSession session) throws JMSException {
		session_ = session;
	}
	
	public abstract void close();

	
	private TestSession session_ = null;
	private QueueSender queueSender_ = null;
	private TopicPublisher topicPublisher_ = null;
}
