/*
 * Runs a command-line producer that sends to a topic from several ExtraThread workers, or to a
 * queue from the main thread, choosing by jargs_.pubSub_. Options pass through jargs_ and then
 * pargs_, each removing what it recognises, and main's loop handles the rest. Message content,
 * count, size, delivery mode, priority and time-to-live come from pargs_. In the topic case one
 * message is built and shared by every thread, and main then blocks until exit. In the queue case
 * a new message is built for each send and transactions are committed in batches of
 * jargs_.txSize_.
 */
package ch.ralleren.jms.tool;

import ch.ralleren.ibus.config.Config;
import ch.ralleren.jms.IBusTopic;
import ch.ralleren.util.log.Log;
import ch.ralleren.util.thread.ThreadHelper;

import java.util.Random;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

/**
 * Publishes messages for perfconsumer
 *
 * <p>
 * Sends messages using a topic or a queue 
 * (depending on the JMS arguments).
 * </P>
 *
 * @see perfconsumer
 */
public
class perfproducer 
{
    public static final Log log_ = Log.getLog("perfproducer");
    
    /**
     * The arguments from JMS (static!).
     */
    static JMSArguments jargs_ = new JMSArguments();
    
    /**
     * The producer arguments (static!)
     */
    static JMSProducerArguments pargs_ = new JMSProducerArguments();

    /**
     * @see #usage(String)
     */

    static int numThreads_ = 1;

    static int numThreadsDone_ = 0;

    public static
    void
    usage(String reason) {
	// Prints the reason, the synopsis and the help of both argument objects.
	System.err.println(Config.getAppName() + ": " + reason);
	System.err.print("usage: " + Config.getAppName() + " [-xqrwvp] [-topic topic] ");
	System.err.print(" [-m size] [-d msec] [-o msec] [-n num]");
	jargs_.printSynopsis();
	pargs_.printSynopsis();
	System.err.println();
	jargs_.usage();
	pargs_.usage();
	System.err.println("Other options:");
	System.err.println("   -topic topic : the topic to post to");
	System.err.println("   -d msec    : interval(msec) inbetween pushes or pulls (not valid with -s!)");
	System.err.println("   -m size    : publish a random message of size m bytes");
	System.err.println("   -q         : quiet");
	System.err.println("   -n num     : print performance statistics every num operations");
	System.err.println("   -r         : re-register after each push or pull");
	System.err.println("   -o msec    : failure timeout interval");
	System.err.println("   -w         : wait before first push or pull");
	System.err.println("   -v         : track view changes");
	System.err.println("   -t n       : create n extra threads");
	System.err.println("   -p         : do pull communication");
	System.err.println("   -T msec    : pull timeout");
	System.err.println("   -A         : return all pull replies");
	System.err.println("   -B         : print only best performance so far");
	// Always exits with status 1, so the parse loop never continues after a call.
	System.exit(1);
    }

    private static
    Message
    createMessage(Session session) throws JMSException 
    {
	// Delegating to pargs_ makes the message text, size and type follow the producer options; it
	// is called once for topics and once per send for queues.
	return pargs_.createMessage(session);
    }

    public static
    void
    main(String argv[]) 
    {
	try {
	    // Set before parsing because usage reads Config.getAppName().
	    Config.setAppName("perfproducer");

	    Connection conn       = null;
	    String    url           = "/test/perftest";
	    boolean   quiet         = false;
	    int       intervalMsecs = 0;
	    boolean reregister    = false;        
	    boolean statistics    = false;
	    int     timeout       = -1;
	    boolean doPull         = false;  
	    boolean verbose  = false;  
	    boolean tcp = false;
	    Message message;

	    Random random = new Random();

	    int statsInterval = 1000;
	    boolean allReplies = false;
	    // Default pull timeout in msec, replaced by -T and passed to each thread.
	    int pullTimeout = 20000;
	    boolean bestPerf = false;


	    /*
	     * Default text message content if no -ms flag given.
	     */
	    JMSProducerArguments.defaultMessageText_ = 
		"message from perfproducer";

	    /*
	     * parse command line arguments
	     */
	    try {
		// pargs_ sees only what jargs_ left, and the loop sees only what both left.
		argv = jargs_.parseArgs(argv);
		argv = pargs_.parseArgs(argv);

		for (int i=0; i<argv.length; ++i) {

		    String arg = argv[i];

		    if (arg.equals("-topic") || arg.equals("-u")) {
			if (argv.length==i+1)
			    usage("No value for -topic");
			url = argv[++i];
		    } else if (arg.equals("-m")) {
			// -m always ends in usage, with a message pointing to -ms.
			usage("-m replaced by -ms");
		    } else if (arg.equals("-q")) {
			quiet = true;
		    } else if (arg.equals("-d")) {
			if (argv.length==i+1)
			    usage("No value for -d");
			// A non-numeric value throws NumberFormatException, which reaches the outer catch and
			// exits with status 1 without usage.
			intervalMsecs = new Integer(argv[++i]).intValue();				
		    } else if (arg.equals("-tcp")) {
			tcp = true;
		    } else if (arg.equals("-r")) {
			reregister = true;
		    } else if (arg.equals("-n")) {
			if (argv.length==i+1)
			    usage("No value for -n");
			statsInterval = Integer.parseInt(argv[++i]);
		    } else if (arg.equals("-o")) {
			if (argv.length==i+1)
			    usage("No value for -o");
			timeout = Integer.parseInt(argv[++i]);
		    } else if (arg.equals("-w")) {
			// Because pargs_ parses first, -w overrides any delay it set, fixing the delay at
			// 10000 msec.
			pargs_.initialDelay_ = 10000;
		    } 
		    else if (arg.equals("-x")) {
			statistics = true;
		    } 

		    else if (arg.equals("-p") || arg.equals("-pull"))
			{
			    doPull = true;
			}
		    else if (arg.equals("-v"))
			{
			    verbose = true;
			}
		    else if (arg.equals("-t"))
			{
			    if (argv.length==i+1) 
				usage("No value for -t");
			    ++i; numThreads_ = (new Integer(argv[i])).intValue();
			    // A count below 1, such as "-t 0", goes to log_.panic instead of usage.
			    if (numThreads_ < 1) 		
				log_.panic("numThreads must be > 0");					    
			}
		    else if (arg.equals("-T")) {
			if (argv.length==i+1) {
			    usage("No value for -T");        
			}
			pullTimeout = Integer.parseInt(argv[++i]);
		    }
		    else if (arg.equals("-A")) {
			allReplies = true;
		    }
		    else if (arg.equals("-B")) {
			bestPerf = true;
		    }
		    else {
			usage("Unexpected argument: " + argv[i]);
		    }
		}
	    } catch (ArgErrorException e) {
		usage(e.getMessage());
	    }

	    conn = jargs_.getConnection();

	    if (jargs_.clientID_ != null) {
                conn.setClientID(jargs_.clientID_);
	    }

	    if (jargs_.pubSub_) {
		// Unlike the queue branch, this session comes straight from the connection cast to
		// TopicConnection, transacted according to jargs_.transacted_ and auto-acknowledged.
		TopicSession session = ((TopicConnection)conn).createTopicSession(jargs_.transacted_, Session.AUTO_ACKNOWLEDGE);

		// create topic...
		IBusTopic topic = (IBusTopic)session.createTopic(url);
		if (tcp) {
		    // The producer uses QOS level 1 for -tcp, while perfconsumer uses level 2.
		    topic.setQOS(1 , "alias(streaming)");
		}

		// create message
		message = createMessage(session);
			    
		// The client ID is stored once on the shared message, so every thread sends the same
		// JMSXAppID.
		if (jargs_.checkids_ ) {
		    message.setStringProperty("JMSXAppID", conn.getClientID());
		}		 
	
		TopicPublisher p = null;
		
		if (doPull) {
		    System.err.println("Measuring PULL performance");
		
		} else {
		    System.err.println("Measuring PUSH performance");
		}
		

		// The delay runs once, before any thread starts; with -w that is 10000 msec.
		if (pargs_.initialDelay_ > 0) {
		    System.err.println("Waiting to start...");
		    ThreadHelper.sleep(pargs_.initialDelay_);
		    System.err.println("Now starting...");
		}


		// Each pass starts one ExtraThread with the same session, topic and message; only thread 0
		// gets verbose, so with "-t 3 -v" only the first of three threads tracks view changes.
		for (int i=0; i<numThreads_; ++i)
		{
					
		    ExtraThread t = new ExtraThread(session, 
						    statsInterval, 
						    pargs_.numMessagesToProduce_,
						    pargs_.messageSize_, 
						    message, 
						    reregister, 
						    verbose&&(i==0), 
						    topic, 
						    intervalMsecs, 
						    quiet,
						    doPull,
						    pullTimeout,
						    allReplies, 
						    bestPerf,
						    jargs_.topicNoun());
                           
		    t.start();
		    if (!quiet) 
		    {
			System.err.println("created thread " + t.getName());
		    }
		}
	    }
	    else
	    {
		System.err.println(Config.getAppName() + ": using Point-to-Point");
		{
		    // The queue branch accepts exactly one thread, so "-t 2" panics here.
		    if (numThreads_ != 1) 
		    {
			log_.panic("Point to point supports only 1 thread.");
		    }
		    // Unlike the topic branch, the session comes from jargs_.createSession with
		    // auto-acknowledge.
		    QueueSession qs = (QueueSession)jargs_.createSession(Session.AUTO_ACKNOWLEDGE);

		    // create queue...
		    Queue[] topics = new Queue[1];
		    topics[0] = qs.createQueue(url);
			
		    // create producers for all the queue destinations
		    QueueSender[] producers = new QueueSender[1];
		    producers[0] =qs.createSender(topics[0]);

		    System.err.println(Config.getAppName() + ": producing to "
                             + jargs_.topicNoun() + " " + url);

		    // Started before the send loop; the topic branch does not start the connection in
		    // main.
		    conn.start();

		    int numProduced = 0;
		    EventStatistics stats =
			new EventStatistics("messages produced",
					    statsInterval);
		    Message msg;

		
		    // Sends numMessagesToProduce_ messages, building a new message for each.
		    for (int n=0; n < pargs_.numMessagesToProduce_; ++n)
		    {
			msg = createMessage(qs);       
			if (jargs_.checkids_ ) {
			    msg.setStringProperty("JMSXAppID", conn.getClientID());
			}
			// Delivery mode, priority and time-to-live all come from pargs_.
			producers[0].send(msg, pargs_.deliveryMode_,
					  pargs_.priority_, pargs_.timeToLive_);
			stats.handleEvent();
			
			numProduced++;
			// When transacted, commits after every txSize_ sends; for example, with txSize_ 10 and
			// 25 messages, commits follow sends 10 and 20.
			if (jargs_.transacted_ && numProduced % jargs_.txSize_ == 0) 
			{
			    qs.commit();
			}
			if (!quiet) {
			    System.err.println(jargs_.publishedVerb()
					       + " \"" + msg + "\""
					       + " on queue " + url
					       + ", message ID = " + msg.getJMSMessageID());
			} else {
			    // Quiet mode reports progress every 100 messages instead of each message.
			    if (numProduced % 100 == 0) {
				System.err.println("published "
						   + numProduced + " events");
			    }
			}
		    }
		    // Commits the remainder, such as the last 5 of 25; it is skipped when the count is an
		    // exact multiple, including zero, because nothing is left uncommitted.
		    if (jargs_.transacted_ && numProduced % jargs_.txSize_ != 0)
		    {
			qs.commit();
		    }
		    stats.printTotals();

		}
 
	    }
	    // Only the topic case waits, because its sending happens in the worker threads; the queue
	    // loop has already finished in this thread.
	    if (jargs_.pubSub_) 
	    {
		ThreadHelper.WAIT_UNTIL_EXIT.suspend();
	    }
	    if (! jargs_.noClose_) 
	    {
		conn.close();
	    }

	} catch (Exception e) {
	    // Any failure prints only the exception text and exits with status 1.
	    System.err.println("Unexpected exception: " + e);
	    System.exit(1);
	}
    }
}
