package ch.ralleren.jms;

import ch.ralleren.util.log.Log;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.TemporaryTopic;

/**
 * IBusTopic with a generated name; it always uses non-persistent delivery.
 */
public class IBusTemporaryTopic extends IBusTopic implements TemporaryTopic {
	public static final Log log_ = Log.getLog("IBusTemporaryTopic");

	/**
	 * This counter is separate from IBusTemporaryQueue's, so if both classes load in the same
	 * millisecond they generate identical name strings.
	 */
	private static long startTime_ = System.currentTimeMillis();
	private static long counter_ = 1;

	/**
	 * creates a TemporaryTopic
	 * 
	 * @param session
	 *            session the topic belongs to
	 * @param t
	 *            Topic whose settings are taken (parent)
	 */
	public IBusTemporaryTopic(IBusTopicSession session, IBusTopic t) throws JMSException {
		super(session, generateTopicName());

		// The first failing setter skips all the later ones, including the consumer queue sizes;
		// the topic is still created.
		try {
			setDisableMessageID(t.getDisableMessageID());
			setDisableMessageTimestamp(t.getDisableMessageTimestamp());
			setDeliveryMode(t.getDeliveryMode());
			setPriority(t.getPriority());
			setTimeToLive(t.getTimeToLive());
			setConsumerQueueEntriesSize(t.getConsumerQueueEntriesSize());
			setConsumerQueueBytesSize(t.getConsumerQueueBytesSize());
		} catch (JMSException e) {
			log_.warn("Error copying topic attributes in ctor: " + e);
		}
		if (getImpl().providerHasQOSSupport()) {
			try {

				setQOS(1, t.getQOS(1));
				setQOS(2, t.getQOS(2));
			} catch (JMSException e) {
				log_.warn("Error copying QOS in ctor: " + e);
			}
		}
	}

	/**
	 * creates a TemporaryTopic with standard settings
	 */
	public IBusTemporaryTopic(IBusTopicSession session) throws JMSException {
		super(session, generateTopicName());
	}

	private static synchronized String generateTopicName() {
		return "/jms.tmp/" + Long.toString(startTime_) + "." + (counter_++);
	}

	/**
	 * Ignores the requested mode: every call returns NON_PERSISTENT, whatever mode the parent
	 * topic uses.
	 */
	protected int validatedDeliveryMode(int deliveryMode) {
		return DeliveryMode.NON_PERSISTENT;
	}

	/**
	 * Deletes this TemporaryTopic by resetting its topic name.
	 * 
	 * @exception JMSException
	 *                if internal error occured
	 */
	public void delete() throws JMSException {
		// After this, getTopicName throws IllegalStateException, because a null name marks the
		// topic as deleted.
		resetTopicName();
	}
}
