package ch.ralleren.jms.tool;

import ch.ralleren.jms.IBusJMSContext;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.naming.NamingException;

/**
 * Arguments used for all JMS consumers and publishers.
 * 
 * <p>This class only uses R1.0 API.
 */
public class JMSArguments extends Arguments {

	public String clientID_ = null;
	public boolean pubSub_ = true;
	public boolean transacted_ = false;
	public int txSize_ = 2;
	public boolean checkids_ = false;
	public boolean noClose_ = false;
	
	private Connection conn_;
	private Session session_;
	
	public JMSArguments() { super("General JMS arguments"); }
	public JMSArguments(String msg) { super(msg); }
	
	/**
	 * Removes the options it recognises and returns the rest, in their original order, for the
	 * next parser.
	 */
	public String[] parseArgs(String[] args) throws ArgErrorException {

		boolean[] keep = createArgsUsedVector(args);

		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			keep[i] = false;
			if (arg.equals("-clientID")) {
				// Requires a following value; as the last argument, args[i] throws.
				i++;
				clientID_ = args[i];
			} else if (arg.equals("-p2p")) {
				pubSub_ = false;
			} else if (arg.equals("-transacted") || arg.equals("-tx")) {
				transacted_ = true;
				// N is optional and is taken only if it parses as an int. "-tx 5" sets txSize_ to
				// 5. In "-tx -p2p", txSize_ stays 2 and -p2p is parsed next.
				if (i+1 < args.length) {
					try {
						txSize_ = Integer.parseInt(args[i+1]);
						i++;
						keep[i] = false;
					} catch (NumberFormatException e) { }
				}
			} else if (arg.equals("-checkids")) {
				checkids_ = true;
			} else if (arg.equals("-noClose")) {
				noClose_ = true;
			} else {
				keep[i] = true;
			}
		}
		return copyArgs(keep, args);
	}
	
	public void printSynopsis() {
		printSynopsis("[-clientID name] [-transacted [N]] [-p2p] [-checkids] [-noClose]");
	}

	public void printUsage() {
		printOption(
				"-p2p",
				"use point to point domain (MessageServer only)");
		printOption(
				"-clientID string",
				"identity for message server");
		printOption("-transacted [N]",
				"use transactions, commit every N messages");
		printOption("-tx [N]", "short for -transacted");
		printOption("-checkids",
				"check message IDs (set in producer AND consumer)");
		printOption("-noClose",
				"don't explicitly close the connection on exit (for testing)");
	}
	
	public void printDomain() {
		System.out.println("Using JMS "
				+ (pubSub_ ? "publish-subscribe" : "point to point") + " domain");
	}
	
	/**
	 * A noun describing a JMS destination, for printing.
	 * @return "topic" or "queue"
	 */
	public String topicNoun() {
		return pubSub_ ? "topic" : "queue";
	}

		/**
	 * A verb describing how a JMS destination is to be sent to,
	 * for printing, in appropriate tense.
	 * @return "publish" or "send"
	 */
	public String publishVerb() {
		return pubSub_ ? "publish" : "send";
	}
	
	public String publishedVerb() {
		return pubSub_ ? "published" : "sent";
	}

	/**
	 * Gets the connection for the chosen domain, creating it on first use.
	 */
	public Connection getConnection()
		throws JMSException, NamingException {
			// Created once, so pubSub_ and clientID_ are read only on the first call, and
			// parseArgs must run before it. The client ID is set right after creation, before any
			// session exists, as JMS requires.
			if (conn_ == null) {
				conn_ = pubSub_
			? IBusJMSContext.getTopicConnection()
			: IBusJMSContext.getQueueConnection();
			if (clientID_ != null)
				conn_.setClientID(clientID_);
		}
		return conn_;
	}
	
	/** Gets the one and only Session */
	public Session getSession(int ackMode)
		throws JMSException, NamingException {
		getConnection();
		// Only the first call's ackMode takes effect. Later calls return the cached session
		// whatever ackMode they pass.
		if (session_ == null)
			session_ = createSession(ackMode);
		return session_;
	}

	
	/** Creates a session, but caches only the first one via getSession method. */
	public Session createSession(int ackMode)
		throws JMSException, NamingException {
		Connection conn = getConnection();
		// When transacted_ is true, JMS ignores ackMode for the new session.
		if (pubSub_)
			return ((TopicConnection) conn).createTopicSession(
				transacted_,
				ackMode);
		else
			return ((QueueConnection) conn).createQueueSession(
				transacted_,
				ackMode);
	}
	

}
