package ch.ralleren.jms.tool;

import ch.ralleren.ibus.ChannelLostMessageEvent;
import ch.ralleren.ibus.ChannelLostMessageListener;
import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.ChannelViewChangeListener;
import ch.ralleren.jms.IBusMessage;
import ch.ralleren.jms.IBusTopicReplyer;
import ch.ralleren.jms.ServerDiedException;
import ch.ralleren.util.thread.ThreadHelper;
import ch.ralleren.util.time.NanoSleeper;

import java.util.Hashtable;
import java.util.Random;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;

/**
 * Consumer-side listener for perfconsumer. It counts messages and requests, commits or
 * acknowledges in batches, and wakes the waiting main thread once cargs_.numMessagesToProcess_ is
 * reached. View changes are printed by the parent class.
 */
class ListenerReceiver
	extends PrintingViewChangeListener
    implements
		MessageListener,
		ChannelViewChangeListener,
		ChannelLostMessageListener,
		ExceptionListener {
    
	protected ListenerReceiver(
		boolean quiet,
		int sleepMsec,
		Session session) {

		session_ = session;
		quiet_ = quiet;
		sleepMsec_ = sleepMsec;
		consumer_ = null;
		sleeper_ = NanoSleeper.createSleeper();
	}
	
	public void setConsumer(MessageConsumer consumer) {
		consumer_ = consumer;
	}
	
	public void onException(JMSException exception) {
		System.err.println("onException: " + exception);
		if (exception instanceof ServerDiedException)
			System.exit(1);
	}

	/**
	 * Message listener.
	 * Counts the messages received in numReceived_. If the session is transacted, it is
	 * committed every txSize_ messages; with client acknowledge, every msgsPerClientAck_-th
	 * message is acknowledged. Once numMessagesToProcess_ messages have been received,
	 * the session is closed.
	 */
	public void onMessage(Message message) {
		try {
			// Strips the "ID:" prefix. The rest must parse as a long; a NumberFormatException, or
			// a ClassCastException for a non-IBusMessage, is not caught here.
			String msgIdStr = message.getJMSMessageID().substring(3);
			// result of getJMSMessageID includes 'ID:'
			long msgId = Long.parseLong(msgIdStr);
			IBusMessage im = (IBusMessage) message;
			ChannelURL sender = im.getIBusSender();
			// A negative ID from -2 down to -numMessagesToProcess_ encodes the number of earlier
			// messages lost as -1 - id (for example, -4 means 3 lost). The loss is added to
			// numReceived_ so that the stop count still matches.
			if (senders_.get(sender) == null) {
				// have not seen that sender -- check whether any messages were lost
				if ((msgId < 0)
					&& (msgId != (-1))
					&& (msgId >= (-perfconsumer.cargs_.numMessagesToProcess_))) {
					long lost = -1 - msgId; // ID of -1 means 0 were lost, ID of -2 means one lost, etc.
					System.out.println(
						"Lost first "
							+ lost
							+ " bus messages from sender "
							+ sender);
					numReceived_ += lost;
				}
				senders_.put(sender, sender);
			}

			// If the sender branch above already added a loss, numReceived_ is no longer 0, so the
			// same loss is not counted twice.
			if (numReceived_ == 0) {
				if ((msgId < 0)
					&& (msgId != (-1))
					&& (msgId >= (-perfconsumer.cargs_.numMessagesToProcess_))) {
					long lost = -1 - msgId; // ID of -1 means 0 were lost, ID of -2 means one lost, etc.
					System.out.println("Lost first " + lost + " bus messages.");
					numReceived_ += lost;
				}
			}
		}
		catch (JMSException e) { // couldn't get message's ID
			System.err.println("onMessage: Can't get message ID");
		}
		// Counted even when the message ID could not be read.
		numReceived_++;

		if (!quiet_) {
			System.err.println(
				"got a message: : total = "
					+ numReceived_
					+ ": "
					+ message);
			System.err.flush();
		}

		perfconsumer.statistics_.handleEvent();
		if (numReceived_ % 100 == 0) {
			System.err.println(
				"perfconsumer: got "
					+ numReceived_
					+ " postings");
		}

		// Transacted sessions commit every txSize_ messages. Client acknowledgement is used only
		// when the session is not transacted; acknowledge() covers all messages the session has
		// consumed so far.
		if (perfconsumer.jargs_.transacted_
			&& ((numReceived_ % perfconsumer.jargs_.txSize_) == 0)) {
			try {
				session_.commit();
			} catch (JMSException je) {
				perfconsumer.log_.panic("onMessage: ", je);
			}
		} else if (
			(perfconsumer.cargs_.ackMode_
				== Session.CLIENT_ACKNOWLEDGE)
				&& ((numReceived_ % perfconsumer.cargs_.msgsPerClientAck_)
					== 0)) {
			try {
				message.acknowledge();
			} catch (JMSException je) {
				perfconsumer.log_.panic("onMessage: ", je);
			}
		}

		if (sleepMsec_ > 0) {
			System.err.println(
				"onMessage: sleep(" + sleepMsec_ + ")");
			sleeper_.sleepNanos(sleepMsec_ * 1000);
		}

		// Uses >= because a lost-message adjustment can jump past the target.
		if (numReceived_
			>= perfconsumer.cargs_.numMessagesToProcess_) {
			try {
				session_.close();
			} catch (JMSException je) {
				je.printStackTrace(); // good enough
			}
			// done_ is set before the waiting thread is resumed.
			perfconsumer.done_ = true;
			ThreadHelper.WAIT_UNTIL_EXIT.resume();
		}
	}

	/**
	 * Any lost-message event reported by the bus is treated as fatal.
	 */
	public void handleChannelLostMessageEvent(ChannelLostMessageEvent event) {
		perfconsumer.log_.panic(
			"handleChannelLostMessageEvent: " + event);
	}
	
	/**
	 * If request/reply, reply with replySize_ random bytes in an ObjectMessage
	 */
	public void onRequest(Message request, IBusTopicReplyer replyer) {
		// Requests share the counter and the statistics with onMessage but get no lost-message
		// accounting.
		numReceived_++;
		if (!quiet_) {
			try {
				System.err.println(
					"got a request on "
						+ request.getJMSDestination()
						+ ": total = "
						+ numReceived_);
				System.err.flush();
			} catch (JMSException e) {
			}
		}

		perfconsumer.statistics_.handleEvent();
		if (numReceived_ % 100 == 0) {
			System.err.println(
				"perfconsumer: got "
					+ numReceived_
					+ " postings.");
		}

		if (sleepMsec_ > 0) {
			try {
				Thread.currentThread();
				Thread.sleep(sleepMsec_);
			} catch (Exception e) {
				System.err.println(
					"got interrupted on sleeping");
			}
		}

		// A replySize_ of 0 sends an empty byte array.
		byte[] reply = new byte[perfconsumer.replySize_];
		if (perfconsumer.replySize_ > 0) {
			Random r = new Random();
			r.nextBytes(reply);
		}
		try {
			ObjectMessage replyMessage =
				replyer.getSession().createObjectMessage(reply);
			replyer.reply(replyMessage);

		} catch (JMSException e) {
			System.err.println(e);
			System.exit(1);
		}

		if (numReceived_
			>= perfconsumer.cargs_.numMessagesToProcess_) {
			try {
				// Stops further onRequest calls; unlike onMessage, the session is left open.
				consumer_.setMessageListener(null); // allow us to get out of here
			}
			catch (JMSException e) {
				System.err.println("Couldn't clear message listener: " + e);
			}
	
			ThreadHelper.WAIT_UNTIL_EXIT.resume();
		}
	}

	private int numReceived_ = 0;
	private MessageConsumer consumer_;
	private Session session_;
	private Hashtable senders_ = new Hashtable();
		// keys: ChannelURLs of senders, used as set of all senders we've seen
		// so far when looking for gaps (lost messages) in sender ID sequence.
		// For now, just use value same as all keys -- can join info about
		// sender with another set for sender status if necessary.
	private boolean quiet_;
	private int sleepMsec_;
	private NanoSleeper sleeper_;

	private static final int count_ = 100;
}
