package ch.ralleren.jms.tool;

import ch.ralleren.jms.IBusTopic;
import ch.ralleren.jms.IBusTopicReplyer;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TopicSession;

/**
 * Answers the requests on a topic through a ListenerReceiver (perfconsumer's pull mode).
 */
class ReplyerAdaptor extends IBusTopicReplyer {

	private ListenerReceiver receiver_;

	public ReplyerAdaptor(IBusTopic topic, TopicSession session, ListenerReceiver receiver)
		throws JMSException {
		super(topic, session);
		receiver_ = receiver;
		// the receiver stops the requests through this subscriber when it has enough
		receiver.setConsumer(subscriber_);
	}

	public void onRequest(Message msg) throws JMSException {
		receiver_.onRequest(msg, this);
	}
}
