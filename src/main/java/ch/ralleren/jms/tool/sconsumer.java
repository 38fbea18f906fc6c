package ch.ralleren.jms.tool;

import ch.ralleren.ibus.config.Config;
import ch.ralleren.util.log.Log;
import ch.ralleren.util.thread.ThreadHelper;
import ch.ralleren.util.time.NanoSleeper;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

/**
 * Consume messages on some topics.
 * <p> This program takes the command line parameters described by
 * <b>JMSArguments</b> and <b>JMSConsumerArguments</b>.
 * Use <code>-u url ....</code> to specify the iBus topics 
 * you want to subscribe too. <code>perfproducer</code> numbers the
 * messages it sends. This program exercises checkids to determine
 * that all messages have been received in the correct order and
 * without any message loss.
 *
 *
 * @see perfproducer
 */
public class sconsumer implements MessageListener
{
	public final static Log log_ = Log.getLog("sconsumer");
	/**
	 * True if we are quiet. This means we print the number of events received over time.
	 */
	private static boolean quiet_ = false;
	/**
	 * True if we print event IDs only. This means we print a line per event but no details.
	 * This is a 'half quiet' mode. This is also referred to as the 'ids' mode.
	 */
	private static boolean printIDsOnly = false;
	/**
	 * True if we should perform a reverse lookup. See <code>-n</code> argument.
	 */
	private static boolean rlookup_ = true;
	private static boolean dumpprop_ = false;
	private static boolean printHeader_ = false;
	private static JMSArguments	jargs_ = new JMSArguments();
	private static JMSConsumerArguments	cargs_ = new JMSConsumerArguments();
	private static int count_ = 0;
	private static long sleep_ = 0; // milliseconds to sleep on each message receipt
	private static NanoSleeper sleeper_ = NanoSleeper.createSleeper();
	private static Session session; // need this to commit changes if in transacted mode
	private final Hashtable lastMessageId_ = new Hashtable();
	private static int nIDErrors_ = 0;
	private static final int maxIDErrors_ = 10;

	/**
	 * Creates a new <code>sconsumer</code> instance.
	 *
	 *
	 */
	public sconsumer() {
	}

	private static void usage(String error) {
		System.err.println(Config.getAppName() + ": " + error);
		Arguments.printSynopsis("usage: " + Config.getAppName() + " [-q] [-ids] [-n] [-d] " + 
			"[-u url] [-s #] [-header]");
		jargs_.printSynopsis();
		cargs_.printSynopsis();
		Arguments.printEndOfSynopsis();
		jargs_.usage();
		cargs_.usage();
		System.err.println();
		System.err.println("Other options:");
		System.err.println("  -q      : quiet");
		Arguments.printOption("-ids", "Print message IDs only = half-quiet");
		System.err.println("  -n      : do not perform DNS reverse lookup");
		System.err.println("  -printProperties : print JMS properties found in received messages");
		System.err.println("  -d      : short for -printProperties");
		System.err.println("  -u url  : subscribe to that iBus topic");
		System.err.println("  -s N    : sleep N many milliseconds on message receipt");
		System.err.println("  -header : print JMS header");
		System.err.println("");
		System.exit(1);
	}

	public static void main(String argv[]) {
		try {
			Config.setAppName("sconsumer");
			Hashtable urls = new Hashtable();

            // PARSE ARGUMENTS

			try {
				argv = jargs_.parseArgs(argv);
				argv = cargs_.parseArgs(argv);
				for (int i  = 0; i < argv.length; i++) {
					String arg = argv[i];
					if (arg.equals("-u")) {
						if (argv.length == i + 1) {
							usage("Missing argument for " + arg);
						}
						i++;
						String url = argv[i];
						// URLs are keyed by themselves, so a repeated -u collapses into one
						// destination.
						urls.put(url, url);
					} else if (arg.equals("-s")) {
						if (argv.length == i + 1) {
							usage("Missing argument for " + arg);
						}
						i++;
						sleep_ = Integer.parseInt(argv[i]);
					} else if (arg.equals("-q")) {
						quiet_ = true;
					} else if (argv[i].equals("-ids")) {
						printIDsOnly = true;
					} else if (arg.equals("-header")) {
						printHeader_ = true;
					} else if (arg.equals("-d") ||
					           arg.equals("-printProperties")) {
						dumpprop_ = true;
					} else if (arg.equals("-n")) {
						rlookup_ = false;
					} else {
						usage("Unexpected argument: " + arg);
					}
				}
			} catch(ArgErrorException e) {
				usage(e.getMessage());
			}

			// With no -u given, a single default destination is used. Queue mode appends ".queue"
			// to it.
			if (urls.size() == 0) {
				String u = "/tmp/sproducer";
				if (!jargs_.pubSub_) {
					u = u + ".queue";
				}
				urls.put(u, u);
			}
			
			// Integer.MAX_VALUE means no message limit.
			if (cargs_.numMessagesToProcess_ != Integer.MAX_VALUE) {
				System.out.println("Will process " + cargs_.numMessagesToProcess_ + " messages");
			}

			try {
				Destination[] topics = new Destination[urls.size()];
				MessageConsumer[] subscribers = new MessageConsumer[urls.size()];
				Enumeration e = urls.keys();
				Connection connection = jargs_.getConnection();
				cargs_.startTimeBomb();
				// The client ID has to be set before any session is created on the connection.
				if (jargs_.clientID_ != null) {
					connection.setClientID(jargs_.clientID_);
				}
				// One listener instance serves every consumer, so lastMessageId_ and count_ cover
				// all destinations together.
				sconsumer consumer = new sconsumer();
				int i = 0;
				if (jargs_.pubSub_) {
					TopicSession ts = 
						((TopicConnection)connection).createTopicSession(jargs_.transacted_, 
						                                                 cargs_.ackMode_);
					// Kept in a static field so onMessage can commit or close it. All consumers
					// share this single session.
					session = ts;
					while (e.hasMoreElements()) {
						String u = (String)e.nextElement();
						topics[i] = ts.createTopic(u);
						// Durable names follow the Hashtable's enumeration order. Their mapping to
						// topics is therefore not fixed across runs with different URL sets.
						String subID = "durable" + i;
						subscribers[i] = cargs_.createSubscriber(ts, (Topic)topics[i], subID);
						subscribers[i].setMessageListener(consumer);
						i++;
					}
				} else {
					QueueSession qs =
						((QueueConnection)connection).createQueueSession(jargs_.transacted_, 
						                                                 cargs_.ackMode_);
					session = qs;
					while (e.hasMoreElements()) {
						String u = (String)e.nextElement();
						topics[i] = qs.createQueue(u);
						subscribers[i] = cargs_.createReceiver(qs, (Queue)topics[i]);
						subscribers[i].setMessageListener(consumer);
						i++;
					}
				}
				System.err.println(Config.getAppName() + ": starting JMS connection");
				connection.start();
				System.err.println(Config.getAppName() + ": waiting for events");
				// Listeners may receive messages as soon as the connection starts, so the target
				// count can already be reached here. In that case the wait is skipped.
				if (count_ >= cargs_.numMessagesToProcess_) {
					System.err.println("Ahh, already done.");
				} else {
					ThreadHelper.WAIT_UNTIL_EXIT.suspend();
				}
				cargs_.printTimeBombAndStop();
				if (!jargs_.noClose_) {
					connection.close();
				}
			} catch(JMSException e) {
				System.err.println("Exception: " + e);
				e.printStackTrace();
				System.exit(1);
			}
		} catch(Exception e) {
			System.err.println("Exception: " + e);
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * A message was received.
	 *
	 */
	public void onMessage(Message msg) {
		count_++;
		if (sleep_ > 0) {
			// sleep_ is in milliseconds; the sleeper sleeps 1 ms per 1000 units.
			sleeper_.sleepNanos(sleep_ * 1000);
		}
		String client = "unknown";
		if (jargs_.checkids_) {
			try {
				client = msg.getStringProperty("JMSXAppID");
				if (client == null) {
					log_.warn("No JMSXAppID set");
				} else {
					// skip "ID:"
					String msgIdStr = msg.getJMSMessageID().substring(3); 
					long msgId = Long.parseLong(msgIdStr);
					String dest = msg.getJMSDestination().toString();
					// Order is tracked per sender and destination, so each producer/destination
					// pair keeps its own independent sequence.
					String key = client + "/" + dest;
					String lastMsgIdStr = (String)lastMessageId_.get(key);
					if (lastMsgIdStr == null) {
						// A first message with a negative ID means the producer counts down from
						// -1. Any IDs above it were missed. For example, a first ID of -4 means
						// -1, -2 and -3 were lost, so lost = 3. count_ is raised by that amount so
						// the stop condition still matches the producer's total.
						if (msgId < 0 && msgId != -1 && 
							msgId >= -cargs_.numMessagesToProcess_) {
							long lost = -1 - msgId;
							System.out.println("Lost first " + lost + " bus messages.");
							count_ += lost;
						}
					} else {
						long lastMsgId = Long.parseLong(lastMsgIdStr);
						if (!messageOrderOK(msgId, lastMsgId, cargs_.checkGaps_, client)) {
							nIDErrors_++;
							// In pub/sub mode an ordering error is fatal at once. With queues, up
							// to maxIDErrors_ (10) errors are tolerated and the 11th panics.
							if (jargs_.pubSub_ || nIDErrors_ > maxIDErrors_) {
								log_.panic("onMessage: message ordering error.");
							}
						}
					}
					// The current ID is stored even after an ordering error, so the next message
					// is compared against this one.
					lastMessageId_.put(key, msgIdStr);
				}
			} catch(JMSException e) {
				log_.panic("onMessage: ", e);
			}
		}
		if (!quiet_) {
			try {
				if (printIDsOnly) {
					System.out.println("Got message (" + msg.getJMSMessageID() +
					                   ") on topic " + 
					                   msg.getJMSDestination() +
					                   (jargs_.checkids_ ? (" from app " + client) : ""));
				} else {
					String object = msg.toString();
					if (msg instanceof TextMessage) {
						object = "\"" + ((TextMessage)msg).getText() + "\""; 
					} else if (msg instanceof MapMessage) {
						object = "\"" + ((MapMessage)msg).getString("text") + "\""; 
					}
					
					System.out.println("Got message (" + msg.getJMSMessageID() +
					                   ") on topic " +
					                   msg.getJMSDestination() + ": " +
					                   object);
				}
				if (printHeader_) {
					System.out.println("   Deliv Mode : " + 
					                   (msg.getJMSDeliveryMode() == DeliveryMode.PERSISTENT ?
					                   "PERSISTENT" : "NON_PERSISTENT"));
					System.out.println("   Timestamp  : " + msg.getJMSTimestamp());
					System.out.println("   Expiration : " + msg.getJMSExpiration());
					System.out.println("   Priority   : " + msg.getJMSPriority());
					System.out.println("   Redelivered: " + msg.getJMSRedelivered());
					System.out.println("   ReplyTo    : " + msg.getJMSReplyTo());
					System.out.println("   Type       : " + msg.getJMSType());
					System.out.println("   Correl. ID : " + msg.getJMSCorrelationID());
				}
				if (dumpprop_) {
					try {
						Enumeration keys = msg.getPropertyNames();
						while (keys.hasMoreElements()) {
							String k = (String)keys.nextElement();
							Object v = msg.getObjectProperty(k);
							// Property values are printed with toString, so each one must be
							// non-null.
							System.out.println(k.toString() + ": " + v.toString());
						}
					} catch(JMSException e) {
						System.err.println("Error getting property names: " + e);
					}
				}
			} catch(JMSException e) {
				System.err.println("Error printing message: " + e);
			}
		} else {
			// Quiet mode prints progress every 100 messages only.
			if ((count_ % 100) == 0) {
				System.err.println("received " + count_ + " events");
			}
		}
		// Acknowledges every msgsPerClientAck_ messages. In client-acknowledge mode this
		// acknowledges everything the session has consumed so far. msgsPerClientAck_ must be
		// non-zero.
		if (cargs_.ackMode_ == Session.CLIENT_ACKNOWLEDGE &&
		   (count_ % cargs_.msgsPerClientAck_) == 0) {
			try {
				msg.acknowledge();
			} catch(JMSException e) {
				log_.panic("Error in acknowledge: " + e);
				System.exit(1);
			}
		}
		// Uses >= because count_ can jump past the target when lost messages are added.
		if (count_ >= cargs_.numMessagesToProcess_) {
			log_.note("Got all " + cargs_.numMessagesToProcess_ + " messages, exiting");
			// Commits the remainder that did not fill a complete txSize_ batch before the session
			// is closed.
			if (jargs_.transacted_) {
				try { session.commit(); } catch(JMSException e) {
					System.err.println("Error during commit: " + e);
				}
			}
			try { session.close(); } catch(JMSException e) {
				log_.warn("exception in session.close(): " + e);
			}
			ThreadHelper.WAIT_UNTIL_EXIT.resume();
		} else {
			// Commits every txSize_ messages. txSize_ must be non-zero when transacted.
			if (jargs_.transacted_ && count_ % jargs_.txSize_ == 0) {
				try { session.commit(); } catch(JMSException e) {
					System.err.println("Error during commit: " + e);
				}
			}
		}
	}

	/**
	 * Check whether the IDs of the current and the previous message are consistent. It is
	 * not if the sign differs. Or if the ID of the the current message is less than the ID
	 * of the previous one if we are numbering down to <code>-numMessagesToProcess_</code>.
	 * If we are counting from <code>0</code> up and we check for gaps, a gap is only
	 * logged and does not make the check fail.
	 *
	 * @param currMsgId a <code>long</code> value
	 * @param prevMsgId a <code>long</code> value
	 * @param checkGaps a <code>boolean</code> value
	 * @return a <code>boolean</code> value
	 */
	private boolean messageOrderOK(long currMsgId, long prevMsgId, 
	                             boolean checkGaps, String client) {
		// A sign change between consecutive IDs means two differently numbered runs are mixed, so
		// the order cannot be judged.
		if ((currMsgId < 0 && prevMsgId >= 0) || (currMsgId >= 0 && prevMsgId < 0)) {
			log_.warn("Mixed positive and negative message IDs from client ", client);
			return false;
		} 
		if (currMsgId < 0) {
			// we are numbering with negative numbers
			if (currMsgId >= prevMsgId) {
				log_.note("onMessage: Message out of order from " + client + "?: " +
				          "current ID: " + currMsgId, 
				          ". Previous ID: " + prevMsgId);
				return false;
			}
			// When counting down, a gap fails the check. For example, a previous ID of -5 accepts
			// only -6.
			if (checkGaps && currMsgId != prevMsgId - 1) {
				log_.note("onMessage: Gap in message IDs from " + client + ": " +
				          "current ID: " + currMsgId, 
				          ". Previous ID: " + prevMsgId);
				return false;
			}
		} else {
			if (currMsgId <= prevMsgId) {
				log_.note("onMessage: Message out of order from " + client + "?: " + 
				          "current ID: " + currMsgId, 
				          ". Previous ID: " + prevMsgId);
				return false;
			}
			// When counting up, a gap is only logged and the check still succeeds.
			if (checkGaps) {
				long diff = (currMsgId - prevMsgId + 1);
				if (currMsgId != prevMsgId + 1 && diff != 0) {
					log_.note("onMessage: Gap in message IDs from " + client + ": " +
					          "current ID: " + currMsgId, 
					          ". Previous ID: " + prevMsgId);
				}
			}
		}
		return true;
	}
}
