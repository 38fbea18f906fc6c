/*
 * Parses the command-line options shared by JMS consumers, strips those it recognizes and returns
 * the rest for the next parser. Callers then read the public fields, build subscribers or
 * receivers with the chosen selector, noLocal and durable settings, and call startTimeBomb once
 * consumers exist. startTimeBomb turns an explicit timeout, or one derived from the message count,
 * into a TimeBomb. printTimeBombAndStop ends it before exit.
 */
package ch.ralleren.jms.tool;

import ch.ralleren.jms.IBusQueueReceiver;
import ch.ralleren.jms.IBusTopicSubscriber;
import ch.ralleren.util.time.TimeBomb;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicSession;

/** Arguments common to all JMS consumers; i.e. performance and stress consumers. */
public class JMSConsumerArguments extends Arguments {
	
	//------------------------------------------------------------
	// INTERFACE
	//------------------------------------------------------------

	private static int DEFAULT_MSGS_PER_ACK = 10;
	
	public int ackMode_ = Session.AUTO_ACKNOWLEDGE;
	public int msgsPerClientAck_ = DEFAULT_MSGS_PER_ACK;
	public boolean durable_ = false;
	public String messageSelector_ = null;
	public boolean noLocal_ = false;
	public boolean checkGaps_ = false; // check for sequence number gaps
	/**
	 * Integer.MAX_VALUE means no count was given; startTimeBomb tests for it.
	 */
	public int numMessagesToProcess_ = Integer.MAX_VALUE;
	/**
	 * Equal to the default timeout_, so a timeout_ still at this value means -timeout was not
	 * given.
	 */
	public static final long DYNAMIC_TIMEOUT = Long.MAX_VALUE;
	public long timeout_ = Long.MAX_VALUE;
	public long startUpMillis_ = 20 * 1000;
	public long millisPerMessage_ = 2 * 1000;
	
	public TimeBomb timeBomb_ = null;
	
	public JMSConsumerArguments() { super("JMS consumer arguments"); }

	public String[] parseArgs(String[] args) throws ArgErrorException  {
		boolean[] keep = createArgsUsedVector(args);
	
		for (int i = 0; i < args.length; i++) { String arg = args[i];
			// Every argument is marked consumed first; only the final else keeps unrecognized
			// ones.
			keep[i] = false;
			if (arg.equals("-durable")) {
				durable_ = true;
			} else if (arg.equals("-clientAck")) {
				ackMode_ = Session.CLIENT_ACKNOWLEDGE;
				// The count is optional: "-clientAck 5" sets 5, while "-clientAck -durable" leaves
				// the next argument unparsed and msgsPerClientAck_ at 10.
				if (i+1 < args.length) {
					try {
						msgsPerClientAck_ = Integer.parseInt(args[i+1]);
						i++;
						keep[i] = false;
					} catch (NumberFormatException e) { }
				}
			} else if (arg.equals("-autoAck")) {
				ackMode_ = Session.AUTO_ACKNOWLEDGE;
			} else if (arg.equals("-dupsOKAck")) {
				ackMode_ = Session.DUPS_OK_ACKNOWLEDGE;
			} else if (arg.equals("-messageSelector")) {
				if (i+1 >= args.length) {
					throw new ArgErrorException("No value for " + arg);
				}
				i++;
				keep[i] = false;
				messageSelector_ = args[i];
			} else if (arg.equals("-noLocal")) {
				noLocal_ = true;
			} else if (arg.equalsIgnoreCase("-checkGaps")) {
				checkGaps_ = true;
			} else if (arg.equals("-numMessagesToProcess") ||
					arg.equals("-nm")) {
				// The value is taken without a bounds check, so a missing value throws
				// ArrayIndexOutOfBoundsException and a non-numeric one NumberFormatException, not
				// ArgErrorException; its keep flag stays false from array creation.
				numMessagesToProcess_ = Integer.valueOf(args[++i]);
			} else if (arg.equals("-startUpMillis")) {
				startUpMillis_ = Long.valueOf(args[++i]);
			} else if (arg.equals("-millisPerMessage")) {
				millisPerMessage_ = Long.valueOf(args[++i]);
			} else if (arg.equals("-timeout")) {
				if (i+1 >= args.length) {
					throw new ArgErrorException("No value for " + arg);
				}
				// Unlike the optional -clientAck count, a non-numeric timeout is reported as an
				// argument error.
				try {
					timeout_ = Long.parseLong(args[i + 1]);
					i++;
					keep[i] = false;
				} catch (NumberFormatException e) {
					throw new ArgErrorException("Non-numeric value for " + arg + ": "+ args[i+1]);
				}
			} else {
				keep[i] = true;
			}
		}
		// Returns only the unrecognized arguments, in their original order.
		return copyArgs(keep, args);
	}

	public void printSynopsis() {
		// Each call continues the shared synopsis line and wraps past 80 columns.
		printSynopsis("[-durable] [-autoAck|-clientAck [N]|-dupsOKAck]");
		printSynopsis("[-messageSelector message-selector]");
		printSynopsis("[-noLocal] [-nm #]");
		printSynopsis("[-checkGaps]");
		printSynopsis("[-numMessagesToProcess #]");
		printSynopsis("[-timeout #]");
		printSynopsis("[-startUpMillis #]");
		printSynopsis("[-millisPerMessage #]");
	}

	public void printUsage() {
		printOption("-durable", "for replay via message server");
		printOption("-autoAck", "do automatic msg ack [default]");
		printOption("-clientAck [N]", "explicit msg ack [every N messages, default "+DEFAULT_MSGS_PER_ACK+"]");
		printOption("-dupsOKAck", "do optimized msg ack");
		printOption(
				"-messageSelector string",
		"specify message selector");
		printOption("-noLocal",
				"ignoring postings you send (producer+consumer apps only)");
		printOption("-checkGaps",
				"check for gaps in ids (sconsumer only: see -checkids)");
		printOption("-nm #", "number of messages to consume");
		printOption("-numMessagesToProcess #", "same as -nm");
		printOption("-timeout #",
				"timeout in milliseconds, overrides value computed from -nm");
		printOption("-startUpMillis #",
				"used in computing deault timeout=startUp + numMessagesToProcess  * millisPerMessage");
		printOption("-millisPerMessage #",
				"used in computing deault timeout=startUp + numMessagesToProcess  * millisPerMessage");
	}
	
	//------------------------------------------------------------
	// METHODS
	//------------------------------------------------------------

	/**
	 * Construct the appropriate subscriber depending on the
	 * durable parameter.
	 */
	public IBusTopicSubscriber createSubscriber(
		TopicSession session,
		Topic topic,
		String subID)
		throws JMSException {
		// The casts require the session to produce IBus implementations; subID is used only for
		// durable subscriptions.
		IBusTopicSubscriber sub;
		if (durable_) {
			sub = (IBusTopicSubscriber) session.createDurableSubscriber(
				topic,
				subID,
				messageSelector_,
				noLocal_);
		} else {
			sub = (IBusTopicSubscriber) session.createSubscriber(topic, messageSelector_, noLocal_);
		}
		return sub;
	}

	/**
	 * Construct the appropriate receiver.
	 */
	public IBusQueueReceiver createReceiver(QueueSession session, Queue queue)
		throws JMSException {
		IBusQueueReceiver rcv =
			(IBusQueueReceiver) session.createReceiver(queue, messageSelector_);
		return rcv;
	}
	
	/**
	 * Call this after you create your consumer(s)
	 */
	public void startTimeBomb() {
		// Zero disables the bomb; timeBomb_ stays null and printTimeBombAndStop does nothing.
		if (0 == timeout_) {
			return; // no timeout stated
		}
		
		// With -nm 100 and defaults, timeout_ = 100 * 2000 + 20000 = 220000 ms; the int count is
		// promoted to long, so the product does not overflow int.
		if (numMessagesToProcess_ < Integer.MAX_VALUE
			&& timeout_ == Long.MAX_VALUE) {
		// only if some number specified and time not specified
		// by default, set time at the number
		timeout_ = numMessagesToProcess_ * millisPerMessage_ + startUpMillis_;
		System.err.println("Allowing "+startUpMillis_+" ms for startup");
		System.err.println(" + "+millisPerMessage_+" ms per message for "+numMessagesToProcess_+" messages");
		System.err.println(" = "+timeout_+" ms total");
		}
		// If neither -nm nor -timeout was given, the bomb receives Long.MAX_VALUE.
		timeBomb_ = new TimeBomb(timeout_);
	}

	/**
	 * Call this before we exit
	 */
	public void printTimeBombAndStop() {
		// The null check covers startTimeBomb not having been called or having returned early for
		// a zero timeout.
		if (timeBomb_ != null) {
			timeBomb_.printAndStop();
		}
	}


}
