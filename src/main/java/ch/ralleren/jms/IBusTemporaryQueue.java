package ch.ralleren.jms;

import ch.ralleren.util.log.Log;

import javax.jms.JMSException;
import javax.jms.TemporaryQueue;

public class IBusTemporaryQueue extends IBusQueue implements TemporaryQueue {
	public static final Log log_ = Log.getLog("IBusTemporaryQueue");

	/**
	 * Generated names join this class-load time and a counter; the counter is separate from the
	 * one in IBusTemporaryTopic.
	 */
	private static long startTime_ = System.currentTimeMillis();
	private static long counter_ = 1;

	/**
	 * creates a TemporaryQueue
	 * 
	 * @param t
	 *            Queue whose settings are taken (parent)
	 * @param connection
	 *            connection on which the queue will be used
	 */
	public IBusTemporaryQueue(IBusQueue t, IBusQueueConnection connection) throws JMSException {
		super(generateQueueName());
		// The first failing setter skips the remaining ones; the queue is still created, with
		// defaults for whatever was not copied.
		try {
			setDisableMessageID(t.getDisableMessageID());
			setDisableMessageTimestamp(t.getDisableMessageTimestamp());
			setDeliveryMode(t.getDeliveryMode());
			setPriority(t.getPriority());
			setTimeToLive(t.getTimeToLive());
		} catch (JMSException e) {
			log_.warn("Error copying topic attributes in ctor: " + e);
		}
		// QOS values are copied only when the parent's provider is known and supports QOS (this
		// queue has no session yet), and a failure is only logged.
		if (t.getImpl() != null && t.getImpl().providerHasQOSSupport()) {
			try {
				setQOS(1, t.getQOS(1));
				setQOS(2, t.getQOS(2));
			} catch (JMSException e) {
				log_.warn("Error copying QOS in ctor: " + e);
			}
		}
	}

	/**
	 * creates a TemporaryQueue with standard settings
	 */
	public IBusTemporaryQueue() throws JMSException {
		super(generateQueueName());
	}

	/**
	 * Example: with startTime_ 1000 the names are "/jms.tmp/1000.1", then "/jms.tmp/1000.2", and
	 * so on.
	 */
	private static synchronized String generateQueueName() {
		return "/jms.tmp/" + Long.toString(startTime_) + "." + (counter_++);
	}

	/**
	 * Deletes this TemporaryQueue by resetting its destination name.
	 * 
	 * @exception JMSException
	 *                if internal error occured
	 */
	public void delete() throws JMSException {
		resetDestinationName();
	}

}
