/*
 * Runs a command-line consumer that takes the messages perfproducer sends, from a topic or a queue
 * depending on jargs_.pubSub_. Options pass through jargs_ first and then cargs_, and each removes
 * the options it recognises; main's loop handles what is left, and any unknown option ends in
 * usage. In topic push mode and in queue mode, a ListenerReceiver becomes the consumer's message
 * listener; in topic pull mode the receiver goes to a ReplyerAdaptor instead. Static fields hold
 * values parsed on the command line for later use, so statsInterval_ must be parsed before
 * statistics_ is built. After the connection starts, main blocks until exit, then prints totals.
 */
package ch.ralleren.jms.tool;

import ch.ralleren.ibus.config.Config;
import ch.ralleren.jms.IBusQueueReceiver;
import ch.ralleren.jms.IBusTopic;
import ch.ralleren.jms.IBusTopicSubscriber;
import ch.ralleren.util.log.Log;
import ch.ralleren.util.thread.ThreadHelper;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.QueueSession;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * Waits for messages sent by ch.ralleren.jms.tool.perfproducer.
 *
 * <p>
 * Blocks until the application is told to exit.
 * </P>
 *
 *  @see perfproducer
 */
public
class perfconsumer 
{
  public static final Log log_ = Log.getLog("perfconsumer");
    
  /**
   * The arguments from JMS (static!).
   */
  static JMSArguments jargs_ = new JMSArguments();
    
  /**
   * The consumer arguments (static!)
   */
  static JMSConsumerArguments cargs_ = new JMSConsumerArguments();

  /**
   * The number of messages in an interval.
   */
  static int statsInterval_ = 1000;

  /**
   * For collecting statistics.
   */
  static EventStatistics statistics_ = null;

  /**
   * set to true if we want to be done with the application
   */ 
  static boolean done_ = false;

  /**
   * Write out a usage message and exit (value 1).
   */
  public static 
  void
  usage(String message) {
    // The caller's reason comes first, then the synopsis and option help of both argument objects,
    // so the text matches what jargs_ and cargs_ parse.
    System.err.println(Config.getAppName() + ": " + message);
    Arguments.printSynopsis("usage: " + Config.getAppName() + " [-qvx] [-topic String] [-o msec] [-md msec]");

    jargs_.printSynopsis();
    cargs_.printSynopsis();
    System.err.println();
    jargs_.usage();
    cargs_.usage();
	
    System.err.println();
    System.err.println("Other options:");
    System.err.println("  -topic String     : the JMS topic to subscribe to");
    System.err.println("  -q                : quiet, show only statistics");
    System.err.println("  -i #                : compute statistics every # messages");
    System.err.println("  -v                : track view changes");
    System.err.println("  -md msec          : msec to sleep in upcall");
    System.err.println("  -m size           : size of pull reply");
    System.err.println("  -p                : test pull instead of push");
    System.err.println("  -o msec           : failure timeout interval");
    System.err.println("  -u String         : alias for -topic");
    // Every call exits with status 1, so the parse loop never resumes after it; for example, a
    // trailing "-i" stops here instead of reading past argv.
    System.exit(1);
  }

  public static
  void
  main(String argv[]) {
    try {
      // The name is set before parsing because usage builds its messages from Config.getAppName().
      Config.setAppName("perfconsumer");  

      MessageConsumer    cons = null;
      ListenerReceiver   rcv = null;
      TopicSubscriber    s = null;
      Connection         conn           = null;
      // Used as the topic or queue name when neither -topic nor -u is given.
      String             url             = "/test/perftest";
      boolean            quiet          = false;
      boolean            verbose        = false;
      boolean            statistics     = false;
      boolean            doPull         = false;

      boolean tcp = false;
      int sleepMsec = 0;
      int timeout = -1;

      /*
       * parse command line
       */
      try {
	// Order matters: cargs_ sees only what jargs_ left, and the loop below sees only what both
	// left.
	argv = jargs_.parseArgs(argv);		
	argv = cargs_.parseArgs(argv);

	for (int i=0; i<argv.length; ++i)
	  {
	    if (argv[i].equals("-topic") || argv[i].equals("-u")) {
	      if (argv.length==i+1) usage("No arg for " + argv[i]);
	      url = argv[++i];
	    } else if (argv[i].equals("-q")) {
	      quiet = true;
	    } else if (argv[i].equals("-v")) {
	      verbose = true;
	    } else if (argv[i].equals("-tcp")) {
	      tcp = true;
	    } else if (argv[i].equals("-p") || argv[i].equals("-pull"))
	      {
		doPull = true;
	      }
	    else if (argv[i].equals("-i"))
	      {
		if (argv.length==i+1) usage("No arg for " + argv[i]);
		// A non-numeric value throws NumberFormatException, which is not an ArgErrorException, so
		// it reaches the outer catch and exits with status 1 instead of showing usage.
		statsInterval_ = new Integer(argv[++i]).intValue();
	      }
	    else if (argv[i].equals("-md"))
	      {
		if (argv.length==i+1) usage("No arg for " + argv[i]);
		sleepMsec = new Integer(argv[++i]).intValue();
	      }
	    else if (argv[i].equals("-o"))
	      {
		if (argv.length==i+1) usage("No arg for " + argv[i]);
		timeout = new Integer(argv[++i]).intValue();
	      }
	    else if (argv[i].equals("-m"))
	      {
		if (argv.length==i+1) usage("No arg for " + argv[i]);
		// Zero or negative values such as "-m 0" end in usage.
		replySize_ = Integer.parseInt(argv[++i]);
		if(replySize_ <= 0) {
		  usage("Arg to -m must be > 0");
		}
	      }
	    else if (argv[i].equals("-x"))
	      {
		statistics = true;
	      } 
	    else {
	      usage("Unknown arg: " + argv[i]);
	    }  
	  }

      } catch (ArgErrorException e) {
	// Errors from either argument parser are shown with the full usage text.
	usage(e.getMessage());
      }

      // Built after parsing so that -i takes effect; without it the interval is 1000 messages.
      statistics_ = new EventStatistics("messages received", statsInterval_);

      conn = jargs_.getConnection();

      // JMS requires the client ID to be set before any other use of the connection, so this runs
      // before any session is created.
      if (jargs_.clientID_ != null) {
	conn.setClientID(jargs_.clientID_);
      }
	    
      if (jargs_.pubSub_) {	    
	System.err.println("perfconsumer: using Pub-Sub domain");
	TopicSession session =
	  (TopicSession) jargs_.createSession(cargs_.ackMode_);
	// The cast requires the provider to return IBusTopic; otherwise a ClassCastException reaches
	// the outer catch.
	IBusTopic topic =  (IBusTopic)session.createTopic(url);
	if (tcp) {
	  // With -tcp the consumer's topic uses QOS level 2, while perfproducer uses level 1 for the
	  // same flag.
	  topic.setQOS(2 , "alias(streaming)");
	}

	// Built before the pull/push choice because both branches use it.
	rcv = new ListenerReceiver(quiet, sleepMsec, session);

	ReplyerAdaptor r = null;
	if (doPull)
	  {
	    System.out.println("Testing PULL communication");

	    // Pull mode creates no subscriber, so s stays null.
	    r = new ReplyerAdaptor(topic, session, rcv);
	  }	
	else
	  {
	    System.out.println("Testing PUSH communication");
	    s = cargs_.createSubscriber(session, topic, "perfconsumer");
			
	    // take the designated MessageListener rcv as subscriber s's
	    // default listener
	    s.setMessageListener(rcv);
			
	    // hook the MessageRecevier rcv to the MessageConsumer s
	    rcv.setConsumer(s);
	  }

	// Because pull mode leaves s null, view-change tracking works only in push mode.
	if (verbose && s != null) {
	  IBusTopicSubscriber iSub = (IBusTopicSubscriber)s;
	  iSub.addChannelViewChangeListener(rcv);
	}
	
      }else {
	System.err.println("perfconsumer: using Point-to-Point domain");
	QueueSession qSession = (QueueSession)jargs_.createSession(cargs_.ackMode_);
	// create queue...
	Queue queue = qSession.createQueue(url);
	// The receiver and its options come from cargs_, with the session's acknowledge mode taken
	// from cargs_.ackMode_.
	cons = cargs_.createReceiver(qSession, queue);
	   
	rcv = new ListenerReceiver(quiet, sleepMsec, qSession);

	// take the designated MessageListener rcv as cons's default listener
	cons.setMessageListener(rcv);

	// hook the MessageRecevier rcv to the MessageConsumer cons
	rcv.setConsumer(cons);

	if (verbose) {

	  // RALLEREN SPECIFIC...
	  IBusQueueReceiver iRec = (IBusQueueReceiver)cons;
	  // The cast requires the provider's queue receiver to be an IBusQueueReceiver.
	  iRec.addChannelViewChangeListener(rcv);
	}	 
      }

      // Registered before start so that connection failures after delivery begins reach the
      // receiver.
      conn.setExceptionListener(rcv);
      // No messages are delivered until start, so all listeners are wired first.
      conn.start();

      System.err.println("perfconsumer: waiting for messages");
      // If done_ is already true the wait is skipped; otherwise the main thread stays suspended
      // until the application is told to exit.
      if (done_)
	System.err.println("Ahh, already done.");
      else
	ThreadHelper.WAIT_UNTIL_EXIT.suspend();
           
      System.err.println("perfconsumer: got all messages");

      // Totals are printed only once the wait returns.
      statistics_.printTotals();
	
      // With noClose_ set, the connection is left open at exit.
      if (! jargs_.noClose_) {
	conn.close();
      }

    } catch (Exception e) {
      // Any failure, including bad numbers and JMS errors, prints a stack trace and exits with
      // status 1.
      System.err.println("Unexpected exception: " + e);
      e.printStackTrace();
      System.exit(1);
    }
    
  }


  /**
   * Set only by -m, and parsing rejects values of 0 or below.
   */
  static int replySize_ = 0;
}
