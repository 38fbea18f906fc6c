/*
 * Parses the producer's command-line options into public fields and returns the arguments it does
 * not recognise, so other parsers can take them. Options that take a value read it from the next
 * entry and step the index past it. The same object later builds messages: createMessage fills in
 * the default text if none was given. On its first call it also creates the MessageFactory for the
 * chosen type with that session, then applies any object factory class name.
 */
package ch.ralleren.jms.tool;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

public class JMSProducerArguments extends Arguments {
	public JMSProducerArguments() {
		super("JMS producer arguments");
	}

	public String[] parseArgs(String[] args)
		throws ArgErrorException {
		boolean[] keep = createArgsUsedVector(args);
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			// Each recognised option is dropped from the result; only the final else branch marks
			// an unrecognised entry to be returned.
			keep[i] = false; // most arguments are never passed on
			if (arg.equals("-persistent"))
				deliveryMode_ = DeliveryMode.PERSISTENT;
			else if (args[i].equals("-priority")) {
				if (args.length == i + 1)
					throw new ArgErrorException(
						"No arg for " + args[i]);
				// For "-priority 7", ++i moves to "7" and the loop's i++ then steps past it, so
				// the value is never read as an option; a non-numeric value throws
				// NumberFormatException.
				priority_ = new Integer(args[++i]).intValue();
			} else if (args[i].equals("-ttl")) {
				if (args.length == i + 1)
					throw new ArgErrorException(
						"No arg for " + args[i]);
				timeToLive_ = new Long(args[++i]).longValue();
			} else if (
				arg.equals("-numMessagesToProduce")
					|| arg.equals("-nm")) {
				numMessagesToProduce_ =
					Integer.valueOf(args[++i]).intValue();
			} else if (arg.equals("-messageType")) {
				messageType_ = args[++i];
				// an unknown type is a usage error, found by the factory that chooses by type
				try {
					// This probe factory, built with a null session, is discarded; the factory
					// used for sending is only created by createMessage.
					MessageFactory.createMessageFactory(messageType_, null);
				} catch (IllegalArgumentException e) {
					throw new ArgErrorException(e.getMessage());
				}
			}
			else if (arg.equals("-objectFactory"))
				setObjectFactory(args[++i]);
			else if (arg.equals("-m") || arg.equals("-messageText"))
				messageText_ = args[++i];
			else if (arg.equals("-ms") || arg.equals("-messageSize")) {
				if (args.length == i + 1)
					throw new ArgErrorException(
						"No value for " + arg);
				++i;
				messageSize_ = Integer.parseInt(args[i]);
				// Zero passes and behaves like the default size.
				if (messageSize_ < 0)
					throw new ArgErrorException(
						"Negative value for -m");
			} else if (args[i].equals("-initialDelay")) {
				if (args.length == i + 1)
					throw new ArgErrorException(
						"No arg for " + args[i]);
				initialDelay_ = new Integer(args[++i]).intValue();
			} else {
				keep[i] = true;
			}
		}
		return copyArgs(keep, args);
	}

	public void printSynopsis() {
		printSynopsis(
			"[-persistent] [-priority int] [-ttl long] [-messageType string] [-ms size] [-m messageText]");
		printSynopsis("[-initialDelay delay-ms]");
	}

	public void printUsage() {
		printOption("-persistent", "publish persistent messages");
		printOption("-priority int", "with this priority");
		printOption("-ttl long", "life of messages in ms");
		printOption("-nm #", "number of messages to produce");
		printOption(
			"-messageType string",
			"type of message to produce, default=TextMessage");
		printOption(
			"-objectFactory className",
			"Factory class to produce the object in an ObjectMessage.");
		printOption(
			"-ms #",
			"length of message to produce, default=size of text message");
		printOption("-messageSize #", "alias for -ms");
		printOption("-m message", "string message");
		printOption("-messageText message", "alias for -m");
		printOption(
			"-initialDelay",
			"initial delay (ms) before sending first message");
		System.err.println("");
		System.err.println(
			"Note: -initialDelay can serve to wait for a stable view to be reached.");
	}

	private void createMessageFactory(Session session) {
		// If objectFactoryClass_ cannot be loaded or instantiated, setObjectFactory prints an
		// error and the factory keeps its default StringObjectFactory.
		messageFactory_ =
			MessageFactory.createMessageFactory(
				messageType_,
				session);

		if (objectFactoryClass_ != null)
			messageFactory_.setObjectFactory(
				objectFactoryClass_);
	}

	public void setObjectFactory(String objectFactoryClass) {
		objectFactoryClass_ = objectFactoryClass;
	}
	/**
	 * Creates a message of length len, regardless of what messageSize_ says.
	 * Synchronized because it sets messageText_ to the default text if it is null
	 * and creates the message factory on first use.
	 */
	public synchronized Message createMessage(Session session, int len)
		throws JMSException {
		if (messageText_ == null)
			messageText_ = defaultMessageText_;

		if (messageFactory_ == null)
			createMessageFactory(session);
		// The factory stays bound to the session passed on the first call; later calls with
		// another session reuse it.
		return messageFactory_.createMessage(messageText_, len);
	}
	
	/**
	 * Creates a message of the size requested on the command line using -ms
	 */
	public synchronized Message createMessage(Session session)
		throws JMSException {
		// Calling the other synchronized method from here works because Java monitors are
		// reentrant.
		return createMessage(session, messageSize_);
	}

	/**
	 * Shared by all instances; it is read only the first time createMessage finds messageText_
	 * null.
	 */
	static public String defaultMessageText_ =
		"this is a test message";
	public int deliveryMode_ = DeliveryMode.NON_PERSISTENT;
	public int priority_ = 4;
	public long timeToLive_ = 0;
	public int numMessagesToProduce_ = Integer.MAX_VALUE;
	public String messageType_ = "TextMessage";
	public MessageFactory messageFactory_;
	public String objectFactoryClass_ = null;
	public String messageText_ = null;
	/**
	 * Zero means no padding, so factories that use createStringBufferWithLength send the text
	 * unchanged.
	 */
	public int messageSize_ = 0;
	public int initialDelay_ = 0;

	public static final int NO_ACKS_FOR_PRODUCER = 1;
}
