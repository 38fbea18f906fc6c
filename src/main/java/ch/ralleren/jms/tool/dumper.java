package ch.ralleren.jms.tool;

import ch.ralleren.ibus.config.Config;
import ch.ralleren.util.log.Log;
import ch.ralleren.util.thread.ThreadHelper;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Stack;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * Simple JMS consumer for Topics. This class creates a JMS QueueBrowser or
 * TopicSubscriber for each given Queue or Topic, then reads all events in that
 * Queue (in the case of a Queue) or all events received until the program is
 * killed or the -s timeout expires (in the case of Topics).
 */
public class dumper implements MessageListener {

	/**
	 * Our Log for this class.
	 */
	public static final Log log_ = Log.getLog("dumper");

	private static JMSArguments jargs_ = new JMSArguments();

	private static JMSConsumerArguments cargs_ = new JMSConsumerArguments();

	/**
	 * List of names (Strings) of classes which should be reflected upon.
	 */
	protected static final Hashtable reflectObjects_ = new Hashtable();

	/**
	 * Levels below which objects should be pruned. When parsing nested objects,
	 * we'll stop at this level.
	 */
	protected static int pruneLevel_ = Integer.MAX_VALUE;

	/**
	 * Used for skipping output via the skip method.
	 */
	private static final String IND = ">>";

	/**
	 * Keep the Session object for easy access.
	 */
	static Session session_ = null;

	/**
	 * The TopicSession object to ease cast. (Also set only if it Pub/Sub.)
	 */
	static TopicSession ts_ = null;

	/**
	 * The QueueSession to ease cast (only if P2P).
	 */
	static QueueSession qs_ = null;

	/**
	 * Total number of messages received.
	 */
	private int numReceived_ = 0;

	/**
	 * List of objects we have visited (so far, in this message).
	 */
	private Stack visited_ = new Stack();

	/**
	 * If true, then dump properties of a message when it arrives.
	 */
	protected static boolean dumpProps_ = false;

	/**
	 * If > 0, then die after that many seconds.
	 */
	private static long seconds_ = 0;

	/**
	 * Print usage message and exit.
	 * 
	 * @param msg A string giving a more helpful error than simply "usage"
	 */
	private static void usage(String msg) {
		System.err.println(Config.getAppName() + ": " + msg);

		Arguments.printSynopsis("usage: " + Config.getAppName() + " [-r type]* [-p level] {-t topic}+ {-s seconds}");
		jargs_.printSynopsis();
		cargs_.printSynopsis();
		System.err.println();
		jargs_.usage();
		cargs_.usage();
		System.err.println();
		System.err.println("Other options:");

		System.err.println("  -r type            : reflect on objects of given type");
		System.err.println("  -p level           : prune dumping of nested classes");
		System.err.println("  -d                 : Dumps all properties of a received event");
		System.err.println("  -t topic           : subscribe to that JMS topic");
		System.err.println("  -s seconds         : quit after s seconds");

		System.err.println("  -topic topic       : synonym for -t");
		System.err.println("  -u topic           : synonym for -t");

		System.exit(1);
	}

	/**
	 * Main body -- see javadoc in class header. Parses the arguments, subscribes
	 * to or browses each given destination, then dumps the messages.
	 */
	public static void main(String argv[]) throws Exception {
		Config.setAppName("dumper");
		Hashtable topics = new Hashtable();

		// Each parser takes the options it recognises; the array it returns is what the loop below
		// reads.
		argv = jargs_.parseArgs(argv);
		argv = cargs_.parseArgs(argv);

		for (int i = 0; i < argv.length; i++) {
			if (argv[i].equals("-t") || argv[i].equals("-topic") || argv[i].equals("-u")) {
				if (argv.length == i + 1) {
					// usage never returns because it exits with status 1, so argv[i + 1] is read
					// only when it exists.
					usage("Missing value for " + argv[i]);
				}
				String topic = argv[i + 1];
				// Keyed by name, so giving the same topic twice subscribes once. The enumeration
				// order below is the Hashtable's order, not the order on the command line.
				topics.put(topic, topic);
				i++;
			} else if (argv[i].equals("-r")) {
				if (argv.length == i + 1) {
					usage("Missing value for -r");
				}
				log_.info("main: reflecting on ", argv[i + 1]);
				reflectObjects_.put(argv[i + 1], argv[i + 1]);
				i++;
			} else if (argv[i].equals("-p")) {
				if (argv.length == i + 1) {
					usage("Missing value for -p");
				}
				pruneLevel_ = new Integer(argv[i + 1]).intValue();
				log_.info("main: pruning at level " + pruneLevel_);
				i++;
			} else if (argv[i].equals("-s")) {
				if (argv.length == i + 1) {
					usage("Missing value for -s");
				}
				// The value is in seconds and only applies to topics; zero or a negative value
				// means wait with no time limit.
				seconds_ = new Long(argv[++i]).longValue();
			} else if (argv[i].equals("-d")) {
				dumpProps_ = true;
			} else
				usage("Unexpected arg " + argv[i]);
		}

		if (topics.size() == 0) {
			usage("No topics specified");
		}

		Enumeration e = topics.keys();

		javax.jms.Connection conn = jargs_.getConnection();
		if (jargs_.clientID_ != null) {
			conn.setClientID(jargs_.clientID_);
		}
		// This session is also the one committed in onMessage and cast for creating subscribers
		// and browsers.
		session_ = jargs_.getSession(cargs_.ackMode_);
		if (jargs_.pubSub_) {
			ts_ = (TopicSession) session_;
		} else {
			qs_ = (QueueSession) session_;
		}
		Vector subscribers = new Vector();

		// Establish the consumer.
		dumper consumer = new dumper();

		while (e.hasMoreElements()) {
			String topicName = (String) e.nextElement();
			log_.junk("main: subscribing to topic ", topicName);
			Session session = jargs_.createSession(cargs_.ackMode_);
			if (jargs_.pubSub_) {
				log_.warn("main: pubsub");
				Topic topic = ((TopicSession) session).createTopic(topicName);
				TopicSubscriber s = cargs_.createSubscriber(ts_, topic, "dumper");
				s.setMessageListener(consumer);
				subscribers.addElement(s);
			} else {
				log_.warn("main: p2p");
				Queue queue = qs_.createQueue(topicName);
				QueueBrowser b = qs_.createBrowser(queue);
				subscribers.addElement((b));
			}
		}

		if (!jargs_.pubSub_) {
			// Started only after every browser exists. The browsers are then read one queue at a
			// time, in the same order as the destinations.
			conn.start();

			// Enumerate each queue browser.
			for (int i = 0; i < subscribers.size(); i++) {
				QueueBrowser b = (QueueBrowser) subscribers.elementAt(i);
				Enumeration enumeration = b.getEnumeration();
				while (enumeration.hasMoreElements()) {
					// Browsed messages go through the same onMessage path as topic deliveries,
					// including the periodic commit.
					consumer.onMessage((Message) enumeration.nextElement());
				}
			}
		} else {
			// Started after every listener is attached, so no message is delivered before its
			// listener is set.
			conn.start();
			// Wait until we're done.
			if (seconds_ > 0) {
				// For example, -s 30 sleeps 30000 ms, then falls through to the close below.
				Thread.sleep(seconds_ * 1000);
			} else {
				ThreadHelper.WAIT_UNTIL_EXIT.suspend();
			}
		}

		if (!jargs_.noClose_) {
			// Close connection
			conn.close();
		}
	}

	/**
	 * Called when each message is delivered.
	 */
	public synchronized void onMessage(Message msg) {
		println("========================================================");
		try {
			println("Got event on topic " + msg.getJMSDestination() + ": " + this.toString());
		} catch (JMSException e) {
			System.out.println("dumpProperties: " + e);
		}
		dumpProperties(msg);
		dumpObject(msg, 1);
		// Emptied so each message starts its cycle check from nothing.
		visited_.removeAllElements();
		// If we're in transactions mode, do the commit.
		numReceived_++;
		// The session is committed after every txSize_ messages, e.g. after the 10th, 20th and so
		// on when txSize_ is 10. txSize_ must be nonzero while transacted_ is set.
		if (jargs_.transacted_ && numReceived_ % jargs_.txSize_ == 0) {
			try {
				session_.commit();
			} catch (JMSException e) {
				System.err.println("Error commiting message: " + e);
			}
		}
	}

	/**
	 * Dump data about an object.
	 */
	protected synchronized void dumpObject(Object o, int indent) {
		// With -p 1 only the message itself is printed; anything nested under it starts at indent
		// 2 or more and is cut.
		if (indent > pruneLevel_) {
			log_.info("dumpObject: pruning at level " + indent);
			return;
		}

		if (o == null) {
			println(skip(indent) + "null");
			return;
		}

		// visited_ holds only the current path from the message down, because each object is
		// popped when done. This stops cycles, but an object reachable by two branches is dumped
		// twice. search compares with equals(), so an equal but distinct ancestor also stops the
		// descent.
		if (visited_.search(o) != -1) {
			return;
		}
		visited_.push(o);

		// Pop before every return, so visited_ stays the path of ancestors.
		if (reflectObject(o, indent)) {
			visited_.pop();
			return;
		}
		// Arrays are special.
		if (o.getClass().isArray()) {
			println(skip(indent) + "Dumping an array:");
			for (int i = 0; i < Array.getLength(o); i++) {
				// Array.get boxes primitive elements, so they are dumped as wrapper objects.
				dumpObject(Array.get(o, i), indent + 1);
			}
			visited_.pop();
			return;
		}
		// Dictionaries are special.
		if (o instanceof Dictionary) {
			dumpDictionary((Dictionary) o, indent);
		}
		// Vectors are special.
		else if (o instanceof Vector) {
			dumpVector((Vector) o, indent + 1);
		}
		// Properties are special but don't dump default values.
		else if (o instanceof Properties) {
			dumpDictionary((Dictionary) o, indent);
		}
		// Stacks are special.
		else if (o instanceof Stack) {
			dumpVector((Vector) o, indent + 1);
		}
		// Enumerations -- very dangerous to dump.
		else if (o instanceof Enumeration) {
			// Dumping reads the enumeration to its end, so it cannot be read again afterwards.
			dumpEnumeration((Enumeration) o, indent);
		} else {
			println(skip(indent) + "Dumping a " + o.getClass().getName() + ": " + o.toString());
		}

		visited_.pop();
	}

	/**
	 * Dump properties of an incoming message, rather than the contents...
	 */
	public void dumpProperties(Message msg) {
		// The "Properties:" header is printed once, and only when the message has at least one
		// property. This goes to System.out, while the dump goes to System.err.
		if (dumpProps_) {
			boolean first = true;
			try {
				Enumeration keys = msg.getPropertyNames();
				while (keys.hasMoreElements()) {
					if (first) {
						first = false;
						System.out.println("Properties:");
					}
					String s = (String) keys.nextElement();
					System.out.print("  ");
					System.out.print(s);
					System.out.print(": ");
					System.out.println((msg.getObjectProperty(s)).toString());
				}
			} catch (JMSException e) {
				System.out.println("dumpProperties: " + e);
			}
		}
	}

	/**
	 * If o should be reflected upon, do so, then dump any Field objects.
	 * 
	 * @return True if o was reflected on
	 */
	protected boolean reflectObject(Object o, int indent) {
		// Matches the exact runtime class name given with -r; subclasses of that class do not
		// match.
		if (!reflectObjects_.containsKey(o.getClass().getName())) {
			return false;
		}

		println("reflecting on " + o.getClass().getName() + ": ");
		// getFields returns public fields only, including inherited ones.
		Field[] fields = o.getClass().getFields();
		int i = 0;
		try {
			for (i = 0; i < fields.length; i++) {
				println(skip(indent) + "Field \"" + fields[i].getName() + "\": ");
				dumpObject(fields[i].get(o), indent + 1);
			}
		} catch (IllegalAccessException e) {
			log_.warn("reflectObject: ", fields[i].getName(), ": ", e);
		}

		return true;
	}

	/**
	 * Dump a Dictionary.
	 */
	protected synchronized void dumpDictionary(Dictionary d, int indent) {
		int i = 0;
		println(skip(indent) + "Dumping a " + d.getClass().getName() + ":");
		Enumeration e;
		for (e = d.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			// Keys are numbered from 0 in the Dictionary's own key order.
			println(skip(indent + 1) + "key# " + i++ + " = " + key + ", value:");
			dumpObject(d.get(key), indent + 2);
		}
	}

	/**
	 * Dump a Vector.
	 */
	protected synchronized void dumpVector(Vector v, int indent) {
		println(skip(indent) + "Dumping a " + v.getClass().getName() + ":");
		for (int i = 0; i < v.size(); i++) {
			println(skip(indent + 1) + "element# " + i + ", value: ");
			dumpObject(v.elementAt(i), indent + 2);
		}
	}

	/**
	 * Dump an Enumeration
	 */
	protected synchronized void dumpEnumeration(Enumeration e, int indent) {
		int i = 0;
		println(skip(indent) + "Dumping a " + e.getClass().getName() + ":");
		for (; e.hasMoreElements();) {
			println(skip(indent + 1) + "element# " + i++ + ", value: ");
			dumpObject(e.nextElement(), indent + 2);
		}
	}

	/**
	 * Print a msg and a newline.
	 */
	protected void println(String msg) {
		System.err.println(msg);
	}

	/**
	 * Return a string which suffices to indent index levels according to
	 * indentation conventions.
	 */
	protected String skip(int index) {
		// For example, index 3 gives ">>>>>>"; zero or a negative index gives an empty string.
		StringBuffer sb = new StringBuffer();
		while (index-- > 0) {
			sb.append(IND);
		}

		return sb.toString();
	}
}
