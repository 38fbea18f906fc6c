/*
 * Sends a set number of messages to a queue or topic, pausing between sends either by a random
 * delay or by a step function that alternates slow and fast gaps. main lets the shared
 * JMSProducerArguments and JMSArguments parsers take their options, parses the pacing options
 * itself, opens an AUTO_ACKNOWLEDGE session and builds a publisher or a sender. One of two loops
 * then creates each message through pargs_, sends it via produce, commits every txSize_ messages
 * when transacted, logs, and sleeps. Step mode switches its gap after elapsed wall-clock time
 * (-step1) or after a count of messages (-step2); a final commit and an optional close follow the
 * loop.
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
import javax.jms.MessageProducer;
import javax.jms.QueueSender;
import javax.jms.Session;
import javax.jms.TopicPublisher;

/** Sends messages to a queue or topic.
 *  The delay between two subsequent messages can be controlled by switching slow
 *  and fast producing intervals in various modes
 */
public class burstproducer
{
  /**
   * Interval-mode codes; later only UNSET is tested, to apply the random default, while the choice
   * of loop is made by the separate random flag.
   */
  public final static int INTMODE_UNSET = 0;
  public final static int INTMODE_RANDOM = 1;
  public final static int INTMODE_STEP = 2;

  private static JMSArguments jargs_ = new JMSArguments();
  private static JMSProducerArguments pargs_ = new JMSProducerArguments();


    /** print usage to stderr, then exit(1) */

    public static void usage (String errorMsg) 
    {
	if (errorMsg != null && !errorMsg.equals("")) {
	    System.err.println(Config.getAppName() + ": " + errorMsg);
	}
	System.err.println("usage: ");
	System.err.println();
	jargs_.usage();
	pargs_.usage();
	System.err.println("burstproducer Arguments:");
	System.err.println("  -random lowerbound,upperbound : use random sleep between publishes ");
	System.err.println("                                  with lower/upper bound ms [default: 100-1000ms]");
	System.err.println("  -step1 interval,slow,fast     : use step function between publishes");
	System.err.println("                                  with 'slow'/'fast' intervals switched");
	System.err.println("                                  between every 'interval' ms");
	System.err.println("  -step2 num1,slow,num2,fast    : use step function between publishes");
	System.err.println("                                  with 'slow'/'fast' intervals switched");
	System.err.println("                                  between num1*slow messages and num2*fast messages");
	System.err.println();
	System.err.println("Other Arguments:");
	System.err.println("  -q          : be quiet [default:false]");
	System.exit(1);
    }
    
    /* the MessageProducer-interface has no publish- or send method,
     * therefore, we have to check the type and execute the right method.
     */
    public static void produce (final MessageProducer mp, final Message m, final int deliveryMode, final int priority, long ttl) throws JMSException {
	if (mp instanceof TopicPublisher) {
	    ((TopicPublisher) mp).publish(m, deliveryMode, priority, ttl);
	} else {
	    ((QueueSender) mp).send(m, deliveryMode, priority, ttl);
	}
    }

    public static void main (String[] argv) throws Exception
    {
	
	Config.setAppName("burstproducer");

	String url = null;
	// Used only for the optional initial delay; the send loops pause through ThreadHelper.sleep.
	NanoSleeper sleeper_ = NanoSleeper.createSleeper();
	int intervalmode = INTMODE_UNSET;
	// Chooses the send loop; whichever of -random, -step1 or -step2 comes last decides it.
	boolean random = true;
	boolean quiet = false;
	// The -1 values mark unset options: randomminimum detects a repeated -random, stepinterval a
	// repeated -step1 or -step2, and stepnum1 tells step2 from step1 inside the loop.
	int randomminimum = -1;
	double randomwidth = 0.0;
	long slowinterval = 200L;
	long fastinterval = 1L;
	long stepinterval = -1L;
	int stepnum1 = -1;
	int stepnum2 = -1;

	JMSProducerArguments.defaultMessageText_ = "message from burstproducer";

	// Each shared parser removes its own options; every argument left must match a case below or
	// usage exits.
	argv = pargs_.parseArgs(argv);
	argv = jargs_.parseArgs(argv);

	for (int i = 0; i < argv.length; i++) {
	    
	    String arg = argv[i];
	    
	    if (arg.equals("-u")) {
		if (url != null) {
		    usage("-u: already set");
		}
		i++;
		if (i >= argv.length) {
		    usage("-u: too few parameters");
		}
		url = argv[i];
		
	    } else if (arg.equals("-q")) {
		quiet = true;
		
	    } else if (arg.equals("-random")) {
		if (randomminimum != -1) {
		    usage("-random: already set");
		}

		i++;
		if (i >= argv.length) {
		    usage("-random: too few parameters");
		}

		// For example "100,1000" gives randomminimum 100 and randomwidth 900.
		String ranStr = argv[i];
		StringTokenizer st = new StringTokenizer(ranStr, ",");
		String lowerStr = st.nextToken();
		if (!st.hasMoreElements()) {
		    usage("-random: too few parameters ('lower,upper')");
		}
		String upperStr = st.nextToken();
		if (st.hasMoreElements()) {
		    usage("-random: too many parameters");
		}
		try {
		    randomminimum = Integer.parseInt(lowerStr);
		    if (randomminimum < 0) {
			usage("-random: lowerbound must be >= zero");
		    }
		} catch (NumberFormatException nfe) {
		    usage("-random: lowerbound not a number");
		}
		try {
		    int j = Integer.parseInt(upperStr);
		    if (j < randomminimum) {
			usage("-random: upperbound must be >= lowerbound");
		    }
		    randomwidth = (double) j - randomminimum;
		} catch (NumberFormatException nfe) {
		    usage("-random: upperbound not a number");
		}
		intervalmode = INTMODE_RANDOM;
		random = true;

	    } else if (arg.equals("-step1")) {
		// stepinterval is shared with -step2, so either step option after the other is rejected
		// here.
		if (stepinterval != -1) {
		    usage("-step1: already set");
		}
		i++;
		if (i >= argv.length) {
		    usage("-step1: too few parameters");
		}

		String stStr = argv[i];
		StringTokenizer st = new StringTokenizer(stStr, ",");
		
		// Expects "interval,slow,fast", e.g. "1000,200,1": switch every 1000 between gaps of 200
		// and 1.
		String stepIntStr = st.nextToken();
		if (!st.hasMoreElements()) {
		    usage("-step1: too few parameters");
		}
		String slowIntStr = st.nextToken();
		if (!st.hasMoreElements()) {
		    usage("-step1: too few parameters");
		}
		String fastIntStr = st.nextToken();
		if (st.hasMoreElements()) {
		    usage("-step1: too many parameters");
		}

		try {
		    stepinterval = Integer.parseInt(stepIntStr);
		    if (stepinterval <= 0) {
			usage("-step1: stepinterval must be > zero");
		    }
		} catch (NumberFormatException nfe) {
		    usage("-step1: stepinterval not a number");
		}
		try {
		    slowinterval = Integer.parseInt(slowIntStr);
		    if (slowinterval <= 0) {
			usage("-step1: slowinterval must be > zero");
		    }
		} catch (NumberFormatException nfe) {
		    usage("-step1: slowinterval not a number");
		}
		try {
		    fastinterval = Integer.parseInt(fastIntStr);
		    if (fastinterval <= 0) {
			usage("-step1: fastinterval must be > zero");
		    }
		} catch (NumberFormatException nfe) {
		    usage("-step1: fastinterval not a number");
		}
		intervalmode = INTMODE_STEP;
		random = false;

	    } else if (arg.equals("-step2")) {
		if (stepinterval != -1) {
		    usage("-step2: already set");
		}
		// Marks a step option as chosen so that a later -step1 or -step2 is rejected; step2 itself
		// never reads stepinterval.
		stepinterval = 0;
		i++;
		if (i >= argv.length) {
		    usage("-step2: too few parameters");
		}

		String stStr = argv[i];
		StringTokenizer st = new StringTokenizer(stStr, ",");
		
		// Expects "num1,slow,num2,fast", e.g. "3,500,10,1": phases of 3 messages at gap 500
		// alternating with 10 messages at gap 1.
		String stepInt1Str = st.nextToken();
		if (!st.hasMoreElements()) {
		    usage("-step2: too few parameters");
		}
		String slowIntStr = st.nextToken();
		if (!st.hasMoreElements()) {
		    usage("-step2: too few parameters");
		}
		String stepInt2Str = st.nextToken();

		if (!st.hasMoreElements()) {
		    usage("-step2: too few parameters");
		}
		String fastIntStr = st.nextToken();
		if (st.hasMoreElements()) {
		    usage("-step2: too many parameters");
		}

		try {
		    stepnum1 = Integer.parseInt(stepInt1Str);
		    if (stepnum1 <= 0) {
			usage("-step2: stepnum1 must be > zero");
		    }
		} catch (NumberFormatException nfe) {
		    usage("-step2: stepnum1 not a number");
		}
		try {
		    slowinterval = Integer.parseInt(slowIntStr);
		    if (slowinterval <= 0) {
			usage("-step2: slowinterval must be > zero");
		    }
		} catch (NumberFormatException nfe) {
		    usage("-step2: slowinterval not a number");
		}
		try {
		    stepnum2 = Integer.parseInt(stepInt2Str);
		    if (stepnum2 <= 0) {
			usage("-step2: stepnum2 must be > zero");
		    }
		} catch (NumberFormatException nfe) {
		    usage("-step2: stepnum2 not a number");
		}
		try {
		    fastinterval = Integer.parseInt(fastIntStr);
		    if (fastinterval <= 0) {
			usage("-step2: fastinterval must be > zero");
		    }
		} catch (NumberFormatException nfe) {
		    usage("-step2: fastinterval not a number");
		}
		intervalmode = INTMODE_STEP;
		random = false;

	    } else {
		usage("unknown command: " + arg);
	    }
	    
	}

	// The default draws sleeps as (int)(nextDouble()*400)+100, i.e. from 100 up to 499.
	if (intervalmode == INTMODE_UNSET) {
	    System.err.println(Config.getAppName() + ": using random mode (sleeps between 100ms and 400ms)");
	    randomminimum = 100;
	    randomwidth = 400;
	    random = true;
	}

	if (url == null) {
	    url = "/test/burst";
	}

	// ---------------- prepare brokers --------------------

	if (jargs_.pubSub_) {
	    System.err.println(Config.getAppName() + ": producing on topic " + url);
	} else {
	    System.err.println(Config.getAppName() + ": producing on queue " + url);
	}


	MessageProducer producer = null;
	Session session = null;
	Connection conn = jargs_.getConnection();
	
	// Set before any session is created, as JMS requires for a client ID.
	if (jargs_.clientID_ != null) {
	    conn.setClientID(jargs_.clientID_);
	}

	if (pargs_.initialDelay_ > 0) {
	    System.err.print("Sleeping " + pargs_.initialDelay_ + " ms initially...");
	    // The initial delay is multiplied by 1000 before it is handed to sleepNanos.
	    sleeper_.sleepNanos(pargs_.initialDelay_ * 1000);
	    System.err.println("done.");
	}

	if (jargs_.pubSub_) {

	    IBusTopicConnection connection = (IBusTopicConnection) conn;
	    session = connection.
	    	createTopicSession(jargs_.transacted_, Session.AUTO_ACKNOWLEDGE);

	    // create producer:
	    IBusTopicSession topicsession = (IBusTopicSession) session;
	    IBusTopic topic = (IBusTopic) topicsession.createTopic(url);
	    // The time to live is set on the destination and also passed to every send through
	    // produce.
	    topic.setTimeToLive(pargs_.timeToLive_);
	    producer = topicsession.createPublisher(topic);
	    
	} else {

	    IBusQueueConnection connection = (IBusQueueConnection) conn;
	    session = connection.
		createQueueSession(jargs_.transacted_, Session.AUTO_ACKNOWLEDGE);

	    // create producer, sender:
	    IBusQueueSession queuesession = (IBusQueueSession) session;
	    IBusQueue queue = (IBusQueue) queuesession.createQueue(url);
	    queue.setTimeToLive(pargs_.timeToLive_);
	    producer = queuesession.createSender(queue);
	    
	}


	if (random) {
	    int cnt = 0;
	    int tcnt = 0;
	    Random rand = new Random();
	    System.out.println(Config.getAppName() +
			       ": using random produce mode with low=" + randomminimum +
			       " high=" + ((long) (randomminimum + randomwidth)));

	    // cnt counts messages sent and tcnt counts messages since the last commit.
	    while (cnt < pargs_.numMessagesToProduce_) {

		Message m = pargs_.createMessage(session);
		produce(producer, m, pargs_.deliveryMode_, pargs_.priority_, pargs_.timeToLive_);
		cnt++;
		// Example: txSize_ 10 and 25 messages commit after 10 and 20, and the final commit after
		// the loop covers 21 to 25.
		if (jargs_.transacted_) {
		    tcnt++;
		    if (tcnt == jargs_.txSize_) {
			tcnt = 0;
			session.commit();
		    }
		}
		if (!quiet) {
		    if (jargs_.pubSub_) {
			System.out.println(Config.getAppName() +
					   ": just published message (localID=" + cnt +
					   " msgID=" + m.getJMSMessageID() + ")");
		    } else {
			System.out.println(Config.getAppName() +
					   ": just sent message (localID=" + cnt +
					   " msgID=" + m.getJMSMessageID() + ")");
		    }
		}

		// A progress line on every 100th message.
		if (cnt%100 == 0) {
		    if (jargs_.pubSub_) {
			System.out.println(Config.getAppName() + ": " + cnt + 
					   " messages published");
		    } else {
			System.out.println(Config.getAppName() + ": " + cnt + 
					   " messages sent");
		    }
		}


		double ran = rand.nextDouble();
		// Example: randomminimum 100, randomwidth 900 and ran 0.25 give a sleep of 325.
		int sleeptime = (int)(ran*randomwidth) + randomminimum;
		ThreadHelper.sleep(sleeptime);
	    }
	} else {

	    // Wall-clock start of the current -step1 phase; phases always begin slow.
	    long start = System.currentTimeMillis();
	    long sleepinterval = slowinterval;

	    // Length of the current -step2 phase in messages, starting with the slow phase of
	    // stepnum1.
	    int stepnum = stepnum1;
	    boolean slow = true;

	    int totalcnt = 0;

	    // stepnum1 stays -1 unless -step2 was given, so it selects which step rule runs.
	    if (stepnum1 == -1) {
		System.out.println(Config.getAppName() +
				   ": using step1-produce-mode with interval=" + stepinterval +
				   " slow=" + slowinterval +
				   " fast=" + fastinterval);
	    } else {
		System.out.println(Config.getAppName() +
				   ": using step2-produce-mode with #1=" + stepnum1 +
				   " slow=" + slowinterval +
				   " #2=" + stepnum2 +
				   " fast=" + fastinterval);
	    }
	    
	    
	    // Here cnt counts messages since the last commit, and totalcnt counts all messages.
	    int cnt = 0;
	    int stepcnt = 0;
	    while (totalcnt < pargs_.numMessagesToProduce_) {
		Message m = pargs_.createMessage(session);
		produce(producer, m, pargs_.deliveryMode_, pargs_.priority_, pargs_.timeToLive_);
		totalcnt++;

		if (jargs_.transacted_) {
		    cnt++;
		    if (cnt == jargs_.txSize_) {
			cnt = 0;
			session.commit();
		    }
		}
		if (!quiet) {
		    if (jargs_.pubSub_) {
			System.out.println(Config.getAppName() +
					   ": just published message (localID=" + totalcnt +
					   " msgID=" + m.getJMSMessageID() + ")");
		    } else {
			System.out.println(Config.getAppName() +
					   ": just sent message (localID=" + totalcnt +
					   " msgID=" + m.getJMSMessageID() + ")");
		    }
		}

		if (totalcnt%100 == 0) {
		    if (jargs_.pubSub_) {
			System.out.println(Config.getAppName() + ": " + totalcnt + 
					   " messages published");
		    } else {
			System.out.println(Config.getAppName() + ": " + totalcnt + 
					   " messages sent");
		    }
		}

		long now = System.currentTimeMillis();

		if (stepnum1 == -1) {
		    // Checked after each send: with interval 1000, the first message sent at least 1000
		    // after start switches the gap and restarts the phase clock from now.
		    if ((now - start) >= stepinterval) {
			if (slow) {
			    sleepinterval = fastinterval;
			} else {
			    sleepinterval = slowinterval;
			}
			slow = !slow;
			start = now;
		    }
		} else {		    
		    stepcnt++;
		    // Trace for "3,500,10,1": messages 1 and 2 are followed by 500, message 3 resets
		    // stepcnt, switches to stepnum 10 and gap 1, so the gap after the phase's last message
		    // already uses the new interval.
		    if (stepcnt >= stepnum) {
			stepcnt = 0;
			if (slow) {
			    stepnum = stepnum2;
			    sleepinterval = fastinterval;
			} else {
			    stepnum = stepnum1;
			    sleepinterval = slowinterval;
			}
			slow = !slow;
		    }
		}

		// The sleep follows the switch check, so a new interval applies straight after the message
		// that triggered it.
		ThreadHelper.sleep(sleepinterval);
	    }
	}

	System.err.println("burstproducer: done producing");
	if (jargs_.transacted_) {
	    System.err.println("burstproducer: doing final commit");
	    // Commits the messages sent since the last batch commit in either loop.
	    session.commit();
	}
	// The connection stays open when noClose_ is set.
	if (!jargs_.noClose_) {
	    conn.close();
	    System.err.println("burstproducer: done");
	}
	System.err.println("burstproducer: done");
    }
    
}
