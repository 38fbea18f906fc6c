/*
 * Receives messages from a queue or a topic and sleeps for a configurable delay after each one.
 * main lets the shared JMSArguments and JMSConsumerArguments parsers take their options first,
 * parses the rest itself, opens the connection, registers one burstconsumer instance as the
 * message listener and starts delivery. The main thread then blocks on
 * ThreadHelper.WAIT_UNTIL_EXIT until onMessage resumes it at the configured message count, and the
 * time bomb report is printed. The counters, delay settings and acknowledge batching live in the
 * listener instance, while the two static argument holders are read by both main and onMessage.
 */
package ch.ralleren.jms.tool;

import ch.ralleren.ibus.config.Config;
import ch.ralleren.jms.IBusQueue;
import ch.ralleren.jms.IBusQueueConnection;
import ch.ralleren.jms.IBusQueueSession;
import ch.ralleren.jms.IBusTopic;
import ch.ralleren.jms.IBusTopicConnection;
import ch.ralleren.jms.IBusTopicSession;
import ch.ralleren.util.thread.ThreadHelper;
import ch.ralleren.util.time.NanoSleeper;

import java.util.Random;
import java.util.StringTokenizer;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

/** Receives messages from a queue or topic in various ways.
 */
public class burstconsumer implements MessageListener
{
    /**
     * Delay-mode codes kept in delaymode_; onMessage only sleeps for FIX and RANDOM, and any other
     * value means no pause after a message.
     */
    public static final int DELAYMODE_UNSET = 0;
    public static final int DELAYMODE_FIX = 1;
    public static final int DELAYMODE_RANDOM = 2;
    public static final int DELAYMODE_STEP = 3;

    /**
     * Static so that usage and onMessage can reach the parsed options; cargs_ also supplies the
     * ack mode, the acknowledge batch size and the message limit.
     */
    private static JMSArguments jargs_ = new JMSArguments();
    private static JMSConsumerArguments cargs_ = new JMSConsumerArguments();

    private NanoSleeper sleeper_ = NanoSleeper.createSleeper();

    int delaymode_;    // 1: fix, 2: random between, 3: step random/fix
    int delayA_;       // fix:      delay between messages
                          // random:   min. delay
    int delayB_;
    /**
     * For example "-random 50,250" stores delayA_ 50 and delayDouble_ 200, so onMessage draws
     * sleeps from 50 up to just under 250.
     */
    double delayDouble_;   // random: max. delay - delayA

    Random random_;

    /**
     * cnt_ counts every message received and drives the progress output, the gc calls and the stop
     * check.
     */
    int cnt_;
    /**
     * Messages since the last explicit acknowledge; reset to zero after each acknowledge.
     */
    int tmpcnt_;

    boolean quiet_;
    private int ackmode_;
    private int clientAckN_;
    
    /** print usage to stderr, then exit(1) */

    public static void usage (String errorMsg) {
	// usage never returns because it exits with status 1, so every caller relies on it to stop at
	// the first bad argument.
	if (errorMsg != null && !errorMsg.equals("")) {
	    System.err.println(Config.getAppName() + ": " + errorMsg);
	}
	System.err.println("usage: ");
	System.err.println();

	jargs_.usage();
	cargs_.usage();

	System.err.println("General JMS Arguments:");
	System.err.println("  -u url           : set the url to use");
	System.err.println();
	System.err.println("JMS Burst Arguments:");
	System.err.println("  -random low,high : use random sleep mode for message consumation [default: 100-200]");
	System.err.println();
	System.err.println("Other Arguments: ");
	System.err.println("  -q               : be quiet [default:false]");
	System.exit(1);
    }

    public static void main (String[] argv) throws Exception {
	
	Config.setAppName("burstconsumer");

	String url = null;
	int delaymode = DELAYMODE_UNSET;
	int delayA = 200;
	int delayB = 0;
	double delayDouble = 400.0;
	boolean quiet = false;

	// Each shared parser removes its own options and returns the remainder; every argument left
	// over must be recognised by the loop below or usage ends the program.
	argv = jargs_.parseArgs(argv);
	argv = cargs_.parseArgs(argv);

	for (int i = 0; i < argv.length; i++) {
	    String arg = argv[i];

	    if (arg.equals("-q")) {
		quiet = true;
	    } else if (arg.equals("-u")) {
		if (url != null) {
		    usage("-u: already set");
		}
		// Step onto the option's value; the bound check keeps a trailing -u from indexing past the
		// array.
		i++;
		if (i >= argv.length) {
		    usage("-u: too few parameters");
		}
		url = argv[i];
		
	    } else if (arg.equals("-random")) {
		if (delaymode != DELAYMODE_UNSET) {
		    usage("-random: already set");
		}
		delaymode = DELAYMODE_RANDOM;
		i++;
		if (i >= argv.length) {
		    usage("-random: too few parameters");
		}

		String ranStr = argv[i];
		// The value must be exactly two comma-separated tokens, lower and upper bound.
		StringTokenizer st = new StringTokenizer(ranStr, ",");
		String lowerStr = st.nextToken();
		if (!st.hasMoreElements()) {
		    usage("-random: too few parameters");
		}
		String upperStr = st.nextToken();
		if (st.hasMoreElements()) {
		    usage("-random: too many parameters");
		}
		try {
		    delayA = Integer.parseInt(lowerStr);
		    if (delayA < 0) {
			usage("-random: lowerbound must be >= zero");
		    }
		} catch (NumberFormatException nfe) {
		    usage("-random: lowerbound not a number");
		}
		try {
		    int j = Integer.parseInt(upperStr);
		    if (j < delayA) {
			usage("-random: upperbound must be >= lowerbound");
		    }
		    // Only the span above the lower bound is kept; onMessage adds delayA back when it
		    // draws a sleep.
		    delayDouble = (double) j - delayA;
		} catch (NumberFormatException nfe) {
		    usage("-random: upperbound not a number");
		}
		
	    } else {
		usage("unknown command: " + arg);
	    }
	    
	}


	// ---------------- post-process args --------------------

	// [durable <=> PubSub] implies that a client ID must be set
	if (cargs_.durable_ && jargs_.clientID_ == null) {
	    // A durable subscription needs a client ID; the same string is passed below as the
	    // subscription name.
	    jargs_.clientID_ = "durable";
	    System.out.println("Setting durable subscription ID to: " + jargs_.clientID_);
	}

	// Without -random the delay is random with lower bound 100 and span 100, i.e. 100 to 200.
	if (delaymode == DELAYMODE_UNSET) {
	    delaymode = DELAYMODE_RANDOM;
	    delayA = 100;
	    delayDouble = 100.0;
	    System.out.println(Config.getAppName() + ": " +
			       "[default] using random delay-mode 100-200ms");
	} else if (delaymode == DELAYMODE_RANDOM) {
	    System.out.println(Config.getAppName() + ": " +
			       "using random-delay-mode between "+delayA+" and " +
			       ((int) (delayA + delayDouble)) + "ms");
	}
	
	if (url == null) {
	    url = "/test/burst";
	}

	// ---------------- prepare brokers --------------------

	if (jargs_.pubSub_) {
	    System.out.println(Config.getAppName() +
			       ": consuming from topic " + url);
	} else {
	    System.out.println(Config.getAppName() +
			       ": consuming from queue " + url);
	}

	Connection connection = jargs_.getConnection();

	// The client ID is set right after the connection is obtained, before any session exists, as
	// JMS requires.
	if (jargs_.clientID_ != null) {
	    connection.setClientID(jargs_.clientID_);
	}

	// Started before listening and stopped by printTimeBombAndStop after the main thread resumes.
	cargs_.startTimeBomb();

	burstconsumer c = new burstconsumer(cargs_.ackMode_,
	                                    cargs_.msgsPerClientAck_,
					    delaymode,
					    delayA,
					    delayB,
					    delayDouble,
					    quiet);

	// ---------------- setup consumer: queue/topic ----------------

	if (jargs_.pubSub_) {

	    IBusTopicConnection topicconnection = (IBusTopicConnection) connection;
	    IBusTopicSession session = (IBusTopicSession) topicconnection.
	    	createTopicSession(jargs_.transacted_, cargs_.ackMode_);

	    // create consumer
	    IBusTopic topic = (IBusTopic) session.createTopic(url);
	    MessageConsumer consumer;

	    if (cargs_.durable_) {
		// A durable subscriber keeps messages published while no subscriber is active for the next
		// run that uses the same client ID and name.
		consumer = session.createDurableSubscriber(topic, jargs_.clientID_); 
	    } else {
		consumer = session.createSubscriber(topic);	    // create subscriber
	    }
	    consumer.setMessageListener(c);
			       
	} else {

	    IBusQueueConnection queueconnection = (IBusQueueConnection) connection;
	    IBusQueueSession session = (IBusQueueSession) queueconnection.
	        createQueueSession(jargs_.transacted_, cargs_.ackMode_);

	    // create consumer
	    IBusQueue queue = (IBusQueue) session.createQueue(url);
	    MessageConsumer consumer = session.createReceiver(queue);
	    consumer.setMessageListener(c);
	}

	System.err.println(Config.getAppName() + ": starting JMS connection");
	// Delivery begins only here, after the listener is registered, so no message can arrive
	// without a handler.
	connection.start();

	System.err.println(Config.getAppName() + ": waiting for events");

	// wait until resumed by onMessage:
	ThreadHelper.WAIT_UNTIL_EXIT.suspend();

	// Reached only once onMessage has resumed the main thread.
	cargs_.printTimeBombAndStop();
    }	

    /**
     * Stores the settings chosen by main; the counters start at zero so the first message logs
     * localID 1.
     */
    public burstconsumer (int ackmode, 
                          int clientAckN,
			  int delaymode,
			  int delayA, int delayB, double delayDouble,
			  boolean quiet)
    {
        ackmode_ = ackmode;
        clientAckN_ = clientAckN;
	delaymode_ = delaymode;
	random_ = new Random();
	delayA_ = delayA;
	delayB_ = delayB;
	delayDouble_ = delayDouble;
	quiet_ = quiet;
	cnt_ = 0;
        tmpcnt_ = 0;
    }

    /**
     * Invoked by the provider for each delivered message: it counts and logs the message,
     * acknowledges in batches, sleeps, and finally checks the stop condition.
     */
    public void onMessage(Message m)
    {
	cnt_++;
	tmpcnt_++;
	try {
	    if (!quiet_) {
		System.out.print("Message received (localID=" + cnt_ +
				 " msgID=" + m.getJMSMessageID() + ")");
		System.out.flush();
	    }
	} catch (JMSException jmse) {
	    System.err.println("JMSException");
	    jmse.printStackTrace();
	    System.exit(1);
	}
	
        // Under CLIENT_ACKNOWLEDGE one acknowledge confirms every message the session has
        // delivered so far, so with clientAckN_ 5 acknowledges happen at messages 5, 10 and 15 and
        // each covers its batch.
        if (ackmode_ == Session.CLIENT_ACKNOWLEDGE &&
            tmpcnt_ == clientAckN_) {
            try {
                m.acknowledge();
            } catch (JMSException jmse) {
                System.err.println("JMSException: " + jmse);
                System.exit(1);
            }
            tmpcnt_ = 0;
        }

	// The delay value is multiplied by 1000 before it is handed to sleepNanos.
	if (delaymode_ == DELAYMODE_FIX) {
	    sleeper_.sleepNanos(delayA_*1000);
        } else if (delaymode_ == DELAYMODE_RANDOM) {
	    // Example: delayA_ 100, delayDouble_ 100 and nextDouble 0.37 give ran 37.0 and sleeptime
	    // 137, passed as 137000.
	    double ran = random_.nextDouble()*delayDouble_;
	    int sleeptime = (int)ran + delayA_;
	    sleeper_.sleepNanos(sleeptime*1000);
	}
	if (!quiet_) System.out.println(".");

	// Every 100th message triggers the progress line and the two gc requests.
	if (cnt_%100 == 0) {
	    System.out.println(cnt_ + " Messages received (doing gc())");
	    System.gc();
	    System.gc();
	}

	// Uses >= so the main thread is resumed on the message that reaches the limit and again on any
	// message delivered after it.
	if (cnt_ >= cargs_.numMessagesToProcess_) {
	    ThreadHelper.WAIT_UNTIL_EXIT.resume();
	}
    }
    
}
