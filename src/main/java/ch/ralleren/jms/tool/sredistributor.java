/*
 * Receives messages from one or more JMS destinations on a first connection and resends a clone of
 * each to a destination of the same name with ".redist" appended on a second connection. main
 * parses the shared argument groups and then its own flags, builds a JNDI context, attaches one
 * shared listener to a consumer per destination on connection1, creates a producer per destination
 * on connection2, starts connection1 and blocks. onMessage then handles each message: it counts
 * it, optionally checks message-ID order, prints it, forwards a copy through the producer picked
 * by producerIndex, and acknowledges or commits. When the message limit is reached, onMessage
 * commits if transacted, closes both sessions and resumes the blocked main thread. The two sides
 * share state only through static fields: the sessions, producers_, count_ and statistics_.
 */
package ch.ralleren.jms.tool;

import ch.ralleren.ibus.config.Config;
import ch.ralleren.jms.IBusDestination;
import ch.ralleren.jms.IBusMessage;
import ch.ralleren.jms.IBusMessageProducer;
import ch.ralleren.jms.IBusQueueConnectionFactory;
import ch.ralleren.jms.IBusTopicConnectionFactory;
import ch.ralleren.util.log.Log;
import ch.ralleren.util.thread.ThreadHelper;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * The sredistributor class implements an example JMS subscriber/redistributor and is used to
 * subscribe to a destination and receive messages which are then immediately
 * sent to another destination with the same name, but with ".redist"
 * appended.
 */
public class sredistributor implements MessageListener {
	public static final Log log_ =
		Log.getLog("sredistributor");

	/**
	 * Provider choice for the receiving (1) and sending (2) connection: true selects "msrv", false
	 * "mbus". A side uses queues only when not in pub/sub mode and its flag is true, otherwise
	 * topics.
	 */
	private static boolean connection1msrv = true;
	private static boolean connection2msrv = true;
	private static int intervalSize = 1000;
	private static EventStatistics statistics_ = null;
	/**
	 * quiet_ turns off per-message printing; veryQuiet_ only matters when quiet_ is set, where it
	 * also suppresses the every-100 progress line.
	 */
	private static boolean quiet_ = false;
	private static boolean veryQuiet_ = false;
	private static boolean rlookup_   = true;
	private static boolean dumpprop_  = false;
	private static boolean printHeader_ = false;
	/**
	 * Each argument group consumes its own options in main and returns what is left for the next
	 * parser.
	 */
	private static JMSArguments jargs_ = new JMSArguments();
	private static JMSConsumerArguments cargs_ = new JMSConsumerArguments();
	private static JMSProducerArguments pargs_  = new JMSProducerArguments();

	/**
	 * Incremented once per received message; the acknowledgement interval, the commit interval and
	 * the stop condition are all computed from it.
	 */
	private static int count_ = 0;
	/**
	 * session1 receives and session2 sends; onMessage commits, rolls back and closes them, so both
	 * must be set before connection1 starts delivery.
	 */
	private static Session session1;
	private static Session session2;
	
    /**
     * Maps "JMSXAppID/destination" to the last message ID seen for that pair, stored without its
     * first three characters.
     */
    private final Hashtable lastMessageId_ = new Hashtable ();
    /**
     * One producer per distinct URL, each bound to that URL plus ".redist"; producerIndex finds
     * the entry by destination name, not by position.
     */
    private static MessageProducer[] producers_ = null;
    /**
     * Ordering failures seen so far; in pub/sub mode the first one panics, in point-to-point mode
     * only the eleventh and later do (limit 10).
     */
    private static int nIDErrors_ = 0;
    private static final int maxIDErrors_ = 10;

	/**
	 * Prints the error, the synopsis of every argument group and the option help, then exits with
	 * status 1, so no caller continues past a call to it.
	 */
	private static void usage(String error) {
		System.err.println(Config.getAppName() + ": " + error);
		Arguments.printSynopsis("usage: " + Config.getAppName()
			+ " [-q] [-n] [-d] [-s] [-b] [-u url] [-bus2srv | -srv2bus] "
			+ "[-i #messages-per-statistics-print");
		jargs_.printSynopsis();
		cargs_.printSynopsis();
		pargs_.printSynopsis();
		Arguments.printEndOfSynopsis();

		System.err.println();
		System.err.println("Receives on the destinations listed with -u,");
		System.err.println("and redistributes to a destination with the same name");
		System.err.println("with '.redist' appended.");

		jargs_.usage();
		cargs_.usage();
		pargs_.usage();

		System.err.println();
		System.err.println("Other options:");
		System.err.println("  -bus2srv: redistribute MessageBus data to MessageServer");
		System.err.println("  -srv2bus: redistribute MessageServer data to MessageBus");
		System.err.println("  -i #    : print throughput statistics ever # messages");
		System.err.println("  -q      : quiet");
		System.err.println("  -n      : do not perform DNS reverse lookup");
		System.err.println("  -d      : dump properties found in received messages");
		System.err.println("  -u url  : subscribe to that iBus topic");
		System.err.println("  -header : print JMS header");
		System.err.println("");
		System.exit(1);
	}

	public static void main(String[] argv) throws Exception {
		Config.setAppName("sredistributor");

		// Key and value are the same URL string, so giving the same -u twice yields only one
		// destination.
		Hashtable urls= new Hashtable();

		/*************************************
		 * Parse command-line arguments.
		 *************************************/

		try {
			// The order matters: whatever the three groups leave must be one of the flags below,
			// or usage exits.
			argv = jargs_.parseArgs(argv);
		    argv = cargs_.parseArgs(argv);
			argv = pargs_.parseArgs(argv);

			/*
			 * Parse our own arguments now.
			 */

			for (int i = 0; i < argv.length; i++) {
				String arg = argv[i];
				if (arg.equals("-u")) {
					if (argv.length == i + 1)
						usage("Missing argument for " + arg);
					i++;
					String url  = argv[i];
					urls.put(url, url);
				} else if(arg.equals("-bus")) { 
					connection1msrv = false; 
					connection2msrv = false;
				}else if(arg.equals("-i")) {
					if (argv.length  == i + 1) usage("No arg for " + arg);
					// The value is taken from the next argument and skipped by the extra i++; a
					// non-numeric value throws NumberFormatException, which the ArgErrorException
					// handler does not catch.
					intervalSize = new Integer(argv[i + 1]).intValue();
					i++;
				} else if (arg.equals("-srv")) {
					// Provider flags are plain assignments, so the last one wins: "-bus -srv2bus"
					// ends with msrv receiving and mbus sending.
					connection1msrv = true;
					connection2msrv = true;
					
				} else if (arg.equals("-srv2bus")) {
					connection1msrv = true;
					connection2msrv = false;

				} else if (arg.equals("-bus2srv")) {
					connection1msrv = false;
					connection2msrv = true;

				} else if (arg.equals("-q")) {
					quiet_ = true;
				} else if (arg.equals("-Q")) {
					veryQuiet_ = true;
				} else if (arg.equals("-header")) {
					printHeader_ = true;
				} else if(arg.equals("-d")) {
					dumpprop_ = true;
				} else if(arg.equals("-n")) {
					rlookup_ = false;
				} else {
					usage("Unexpected argument: " + arg);
				}
			}
		} catch (ArgErrorException e) {
			usage(e.getMessage());
		}

		// Without -u the default "/tmp/sproducer" is used, with ".queue" added in point-to-point
		// mode.
		if (urls.size() == 0) {
			/*
			 * No destinations specified, use the default.
			 */

			String u = "/tmp/sproducer";
			if (!jargs_.pubSub_)
				u += ".queue";
			urls.put(u, u);
		}
		
		// Integer.MAX_VALUE stands for "no limit", so the announcement is printed only when a real
		// limit was given.
		if (cargs_.numMessagesToProcess_ != Integer.MAX_VALUE) {
			System.out.println(
				"Will process "
					+ cargs_.numMessagesToProcess_
					+ " messages");
		}

		cargs_.startTimeBomb();

		try {
			/*
			 * Create consumers of the JMS subscription and
			 * producers for the redistribution destinations.
			 */

			MessageConsumer[] subscribers = new MessageConsumer[urls.size()];
			producers_ = new MessageProducer[urls.size()];
			Connection connection1 = null;
			Connection connection2 = null;
			
			// create JNDI Context
			Context ctx = null;

			
			try {
					// A naming failure here ends the program with status 1 before any connection
					// exists.
					java.util.Hashtable env = new java.util.Hashtable();
					env.put(
						Context.INITIAL_CONTEXT_FACTORY,
						"ch.ralleren.jms.naming.IBusContextFactory");
					ctx = new InitialContext(env);
				
			}
			catch (NamingException e) {
				System.out.println(
					"Exception during setUp: " + e);
				System.exit(1);
			}
 
			
			// One listener instance serves every consumer, so lastMessageId_ and the counters
			// cover all destinations together.
			sredistributor consumer = new sredistributor();

			System.out.println("Connection 1 = "+(connection1msrv?"msrv":"mbus"));
			
			// The queue path needs both point-to-point mode and msrv; with -bus or -bus2srv the
			// receiving side uses topic subscribers even when pubSub_ is false.
			if (jargs_.pubSub_ == false&&connection1msrv) {

				// get a QueueConnectionFactory
				IBusQueueConnectionFactory qcf =
					(IBusQueueConnectionFactory) ctx.lookup(
						"QueueConnectionFactory");

				// Inside this branch connection1msrv is true, so the provider set here is always
				// "msrv".
				qcf.setProvider(connection1msrv?"msrv":"mbus");
				
 				// get a QueueConnection to the MessageServer
				connection1 = qcf.createQueueConnection();
				

				if (jargs_.clientID_ != null)
					connection1.setClientID(jargs_.clientID_);
					
 				// create a QueueSession
				QueueSession qs1 =
					((QueueConnection)connection1).createQueueSession(jargs_.transacted_, cargs_.ackMode_);
					session1=qs1;


				int i= 0;
				for(Enumeration e = urls.keys();e.hasMoreElements();){
					String u = (String)e.nextElement();
					// create a Queue to receive messages from
					Queue q 	= qs1.createQueue(u);
					subscribers[i] = cargs_.createReceiver(qs1, q);
					
					subscribers[i].setMessageListener(consumer);
					System.out.println("Set QueueReceiver #" + i + " listener to " + consumer);
					i++;

				}
			} else {

				// get a TopicConnectionFactory
				IBusTopicConnectionFactory tcf =
					(IBusTopicConnectionFactory) ctx.lookup("TopicConnectionFactory");

				tcf.setProvider(connection1msrv?"msrv":"mbus");


				// create a JMS-connection
				connection1 = tcf.createTopicConnection();

				if (jargs_.clientID_ != null)
					connection1.setClientID(jargs_.clientID_);

				// create a topic-session
				TopicSession ts1 =
						((TopicConnection)connection1).createTopicSession(jargs_.transacted_, cargs_.ackMode_);

					session1=ts1;	
				/*
				 * Create a topic subscriber for each destination.
				 */
				int i=0;
				for(Enumeration e = urls.keys();e.hasMoreElements();){
					String u = (String)e.nextElement();
					// create a topic
					Topic t = ts1.createTopic(u);

						// Subscription names are "durable0", "durable1", ... in the Hashtable's
						// enumeration order, so they follow that order, not the order of the -u
						// arguments.
						String subID =
						"durable" + i;
					subscribers[i] = cargs_.createSubscriber(ts1, t,subID);
					subscribers[i].setMessageListener(consumer);
					i++;
				}

			}
			System.out.println("Connection 2 = "+(connection2msrv?"msrv":"mbus"));
			// Same rule as for the receiving side, applied with connection2msrv; onMessage repeats
			// this exact test to cast the producers correctly.
			if (jargs_.pubSub_ == false&&connection2msrv) {

				// get a QueueConnectionFactory
				IBusQueueConnectionFactory qcf =
					(IBusQueueConnectionFactory) ctx.lookup(
						"QueueConnectionFactory");

				qcf.setProvider(connection2msrv?"msrv":"mbus");
				
 				// get a QueueConnection to the MessageServer
				connection2 = qcf.createQueueConnection();

				// The ".redist" suffix gives connection2 a client ID distinct from connection1's.
				if (jargs_.clientID_ != null)
					connection2.setClientID(jargs_.clientID_+".redist");
					
 				// create a QueueSession for the redistributor.
				QueueSession qs2 = ((QueueConnection)connection2).createQueueSession(jargs_.transacted_, cargs_.ackMode_);
					
				session2=qs2;

				int i= 0;
				for(Enumeration e = urls.keys();e.hasMoreElements();){
					String u = (String)e.nextElement();
					// create a Queue to send messages to
					String redist =  u + ".redist";
					Queue dest 	= qs2.createQueue(redist);

					System.out.println("Redistributing to Queue "+redist);
					/*
					 * Create producer.
					 */

					producers_[i] = qs2.createSender(dest);
					i++;
				}
			} else {
				System.out.println("Creating TCF for Connection 2");
				// get a TopicConnectionFactory

				IBusTopicConnectionFactory tcf =
					(IBusTopicConnectionFactory) ctx.lookup("TopicConnectionFactory");

				tcf.setProvider(connection2msrv?"msrv":"mbus");

				// create a JMS-connection
				connection2 = tcf.createTopicConnection();

				if (jargs_.clientID_ != null)
					connection2.setClientID(jargs_.clientID_+".redist");
					
 				// create a topic-session for the redistributor.
				TopicSession ts2 =
						((TopicConnection)connection2).createTopicSession(jargs_.transacted_, cargs_.ackMode_);

					session2=ts2;
				/*
				 * Create a topic publisher for each destination.
				 */
				int i =0;
				for(Enumeration e2 = urls.keys();e2.hasMoreElements();){
					String u2 = (String)e2.nextElement();
					// create a topic
					String redist =  u2 + ".redist";
					Topic dest 	= ts2.createTopic(redist);
					System.out.println("Redistributing to Topic "+redist);
					
					/*
					 * Create producer.
					 */

					producers_[i] = ts2.createPublisher(dest);
					System.out.println("Created TopicPublisher for Connection 2");
					i++;
								}
			}

			// Created before connection1.start() because delivery begins there and onMessage calls
			// handleEvent at once.
			statistics_ = new EventStatistics("messages redistributed", intervalSize);

			System.err.println(Config.getAppName() + ": starting JMS connection");
			// Only connection1 is started: it is the one that delivers messages, while sending on
			// connection2 needs no start.
			connection1.start();

			System.err.println(Config.getAppName() + ": waiting for events");

			// With a limit of zero or less, count_ (still 0) already meets it and main skips the
			// wait; otherwise it blocks until onMessage calls resume().
			if (count_ >= cargs_.numMessagesToProcess_) {
				System.err.println("Ahh, already done.");
			} else {
				ThreadHelper.WAIT_UNTIL_EXIT.suspend();
			}

			statistics_.printTotals();

			cargs_.printTimeBombAndStop();

			// With noClose_ set, both connections are left open when main returns.
			if (jargs_.noClose_ == false) {
				
				connection1.close();
				connection2.close();
			}
		} catch (JMSException e) {
			System.err.println("Exception: " + e);
			e.printStackTrace();
		}

	}

	/**
	 * Called by the JMS provider for each message on any of the consumers; the steps below run in
	 * order: count, ID check, print, forward, acknowledge, then stop or commit.
	 */
	public void onMessage(Message msg) {
		// Counting first lets the modulo tests below include this message, e.g. with
		// msgsPerClientAck_ = 10 the 10th, 20th, ... calls acknowledge.
		count_++;

		statistics_.handleEvent();


		if(jargs_.checkids_) {
				try {
					String client = msg.getStringProperty("JMSXAppID");
					if (client == null) {
						log_.warn("No JMSXAppID set");
					} else {
						// JMS message IDs start with "ID:", so dropping three characters leaves
						// the numeric part; a non-numeric remainder throws NumberFormatException,
						// which the JMSException handler does not catch.
						String msgIdStr = msg.getJMSMessageID().substring(3);
						long msgId = Long.parseLong(msgIdStr);
						String dest = msg.getJMSDestination().toString();
						// Keying by sender and destination checks each stream on its own, so
						// interleaved senders do not look out of order.
						String key = client + "/" + dest;
						
						String lastMsgIdStr = 
						  (String)lastMessageId_.get(key);
						if (lastMsgIdStr != null) {
							long lastMsgId = Long.parseLong(lastMsgIdStr);
                            if (! messageOrderOK(msgId, lastMsgId, cargs_.checkGaps_)) {
                                nIDErrors_++;
                                if ( jargs_.pubSub_ || 
                                     (nIDErrors_ > maxIDErrors_) ){
                                    log_.panic(
                                               "onMessage: message ordering error." );
                                }
                            }
						}                 
						// The current ID is stored even after a failed check, so the next message
						// is compared with this one.
						lastMessageId_.put(key, msgIdStr);
					}
				} catch (JMSException e) {
					log_.panic("onMessage: " , e);
				}
		}


		if (quiet_ == false) {
			String object = msg.toString();
			try {
				if(msg instanceof TextMessage)	{
                    object = "\"" + ((TextMessage)msg).getText() + "\"";
                }else if (msg instanceof MapMessage) {
                    // A MapMessage is shown by its "text" entry.
                    object = "\"" + ((MapMessage)msg).getString("text") + "\"";
                }
				System.out.println("Got message (" + msg.getJMSMessageID() +
								   ") on topic " + msg.getJMSDestination() + ": " + object);
				if (printHeader_) {
					System.out.println("   Deliv Mode : " + (msg.getJMSDeliveryMode()
														  == DeliveryMode.PERSISTENT ? "PERSISTENT" : "NON_PERSISTENT"));
					System.out.println("   Timestamp  : " + msg.getJMSTimestamp());
					System.out.println("   Expiration : " + msg.getJMSExpiration());
					System.out.println("   Priority   : " + msg.getJMSPriority() );
					System.out.println("   Redelivered: " + msg.getJMSRedelivered());
					System.out.println("   ReplyTo    : " + msg.getJMSReplyTo());
					System.out.println("   Type       : " + msg.getJMSType());
					System.out.println("   Correl. ID : " + msg.getJMSCorrelationID());
				}
			} catch (JMSException e) { }

			if(dumpprop_) {
				try {
					Enumeration keys = msg.getPropertyNames();
					while(keys.hasMoreElements()){
						String k = (String)keys.nextElement();
						Object v = msg.getObjectProperty(k);
						System.out.println(k.toString() + ": " + v.toString());
					}
				}catch(JMSException e) {
					System.err.println("Error getting property names: " + e);
				}
			}
		} else if ((count_ % 100) == 0) {
			if ( ! veryQuiet_)
				System.err.println("received " + count_ + " events");
		}

		try {
            Message copy;
            try {
                // A clone is sent rather than msg itself; if cloning is refused the original is
                // forwarded.
                copy = (Message) ((IBusMessage) msg).clone();
            } catch (CloneNotSupportedException e) {
                log_.warn("Couldn't clone message?");
                copy = msg;
            }

			/*
			 * See if we're publishing or sending..
			 */

			if (jargs_.pubSub_ == false&&connection2msrv) {
				// Queue path: same condition that created QueueSenders in main, so the cast
				// matches the producer type.
				int i=producerIndex(msg);
		  	    ((QueueSender)producers_[i]).send(copy,pargs_.deliveryMode_, pargs_.priority_,
											pargs_.timeToLive_);
				// Sending sets JMSDestination on the copy, so this line shows the ".redist"
				// destination the copy went to.
				if (quiet_ == false) {System.out.println("Redistributed message (" + msg.getJMSMessageID() +
								   ") on topic " + copy.getJMSDestination() );
				}

			} else {
				int i=producerIndex(msg);
		  	    ((TopicPublisher)producers_[i]).publish(copy,pargs_.deliveryMode_, pargs_.priority_,
										  pargs_.timeToLive_);
				if (quiet_ == false) {System.out.println("Redistributed message (" + msg.getJMSMessageID() +
								   ") on topic " + copy.getJMSDestination() );
				}

			}
		} catch (JMSException e) {
			log_.warn("Error redistributing message: " , e);

		}

		/*
		 * Client asked to handle acknowledgement of messages?
		 */

		if (cargs_.ackMode_ == Session.CLIENT_ACKNOWLEDGE &&
			(count_% cargs_.msgsPerClientAck_) == 0) {
			// In CLIENT_ACKNOWLEDGE mode acknowledgement happens every msgsPerClientAck_ messages;
			// a JMS acknowledge covers every message the session has consumed so far, and a
			// failure ends the program.
			try {
				msg.acknowledge();
			} catch (JMSException e) {
				log_.panic("Error in acknowledge: " + e);
				System.exit(1);
			}
		}

		/*
		 * Did we reach the limit of messages to process?
		 * If yes, stop here, otherwise, maybe handle
		 * commit of outstanding messages in transacted
		 * mode.
		 */

		if (count_ >= cargs_.numMessagesToProcess_) {
			// Limit reached: commit both sessions if transacted, close both, then resume the main
			// thread, which prints totals and closes the connections.
			log_.warn("Got all "
				+ cargs_.numMessagesToProcess_
				+ " messages, exiting");

			if (jargs_.transacted_) {
				try {
					session1.commit();
					session2.commit();


				} catch (JMSException e) {
					System.err.println("Error during commit: " + e);
				}
			}

			try {
				session1.close();
				session2.close();
							} catch (JMSException e) {
				log_.warn("exception in session.close(): " + e);
			}

			ThreadHelper.WAIT_UNTIL_EXIT.resume();
		} else if (jargs_.transacted_
			&& (count_ % jargs_.txSize_) == 0) {
			// Periodic commit every txSize_ messages, e.g. with 50 at messages 50, 100, ...: the
			// sending session commits first, then the receiving one; on a failure only session1 is
			// rolled back.
			try {
				session2.commit();
				session1.commit();

			} catch (JMSException e) {
				System.err.println("Error during commit: " + e);
				try {
					session1.rollback();
				} catch (JMSException e2) {
					System.err.println("Error during rollback: " + e2);
				}
			}
		}
	}

    /**
     * For non-negative IDs each new ID must be larger than the last, for negative IDs smaller;
     * mixed signs fail. With checkGaps, prev -5 and curr -7 returns false, while prev 5 and curr 7
     * only logs the gap and still returns true.
     */
    private boolean messageOrderOK(
            long currMsgId, long prevMsgId, boolean checkGaps) {
            if ( (currMsgId < 0 && prevMsgId >= 0) ||
                 (currMsgId >= 0 && prevMsgId < 0) ) {
                    log_.warn("Mixed positive and negative message IDs");
                    return false;
            }
            if (currMsgId < 0) {
                if (currMsgId >= prevMsgId) {
                        log_.warn(
                            "onMessage: Message out of order?: " + "current ID: " + currMsgId,
                            ". Previous ID: " + prevMsgId
                        );
                        return false;
                }            
                if (checkGaps && (currMsgId != prevMsgId - 1)) {
                        log_.warn(
                            "onMessage: Gap in message IDs: " + "current ID: " + currMsgId,
                            ". Previous ID: " + prevMsgId
                        );
                        return false;
                }
            } else {
                if (currMsgId <= prevMsgId) {
                        log_.warn(
                            "onMessage: Message out of order?: " + "current ID: " + currMsgId,
                            ". Previous ID: " + prevMsgId
                        );
                        return false;
                }            
                if (checkGaps && (currMsgId != prevMsgId + 1)) {
                        if ( (currMsgId - prevMsgId + 1) != 0 )
                                log_.warn(
                                    "onMessage: Gap in message IDs: " + "current ID: " + currMsgId,
                                    ". Previous ID: " + prevMsgId
                                );
                }
            }
            return true;	
    }

	/**
	 * The index of the producer for the destination the message came from: the one whose
	 * destination is that name with ".redist" appended.
	 */
	private static int producerIndex(Message msg) throws JMSException {
		// Returns 0 when no producer matches the ".redist" name.
		String redist = ((IBusDestination) msg.getJMSDestination()).getName() + ".redist";
		for (int i = 0; i < producers_.length; i++) {
			if (((IBusMessageProducer) producers_[i]).getDestination().getName().equals(redist))
				return i;
		}
		return 0;
	}
}
