/*
 * Sends a configurable number of synthetic JMS messages to one or more topics or queues, with an
 * optional initial delay and a pause between rounds. main parses arguments first with the shared
 * jargs_ and pargs_ parsers and then with its own flags, and creates one destination and producer
 * per URL. Each round then sends one message through every producer, applying the user properties,
 * the delivery mode and commit batching. main and doCommit both add to the static error count,
 * which decides the exit status once the run ends.
 */
package ch.ralleren.jms.tool;

import ch.ralleren.ibus.config.Config;
import ch.ralleren.jms.IBusConnection;
import ch.ralleren.jms.IBusJMSCommunicationsException;
import ch.ralleren.util.log.Log;
import ch.ralleren.util.thread.ThreadHelper;
import ch.ralleren.util.time.NanoSleeper;

import java.applet.Applet;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TransactionRolledBackException;

/**
 * Synthetic producer that publishes (after optional
 * initial delay) < <code>numMessagesToProduce_</code> > messages
 * on each of the given topics or queues, with a delay
 * in between.
 */
public class sproducer extends Applet {
    protected static final Log log_ = Log.getLog("sproducer");

    /**
     * Shared by usage, which prints their synopses, and by main, which reads their parsed
     * settings.
     */
    static JMSArguments jargs_ = new JMSArguments();
    static JMSProducerArguments pargs_ = new JMSProducerArguments();

    /**
     * Static so that doCommit can count commit failures into the same total that main checks
     * before exiting.
     */
    static long startTime = 0;
    static long endTime = 0;
    static int nErrors = 0;

    /**
     * Prints the synopsis and options, then exits with status 1, so it never returns. Callers rely
     * on that, for example by reading argv[++i] right after the missing-argument check.
     */
    private static void usage(String msg) {
        System.err.println(msg);
	Arguments.printSynopsis("usage: " + Config.getAppName() +
							" [-d delay-ms] [-q] [-ids] [-u url]");
	Arguments.printSynopsis("[-prop name=val]");
	Arguments.printSynopsis("[-booleanProp name=val]");
	Arguments.printSynopsis("[-byteProp name=val]");
	Arguments.printSynopsis("[-shortProp name=val]");
	Arguments.printSynopsis("[-intProp name=val]");
	Arguments.printSynopsis("[-longProp name=val]");
	Arguments.printSynopsis("[-floatProp name=val]");
	Arguments.printSynopsis("[-doubleProp name=val]");
	Arguments.printSynopsis("[-stringProp name=val]");
	Arguments.printSynopsis("[-StringProp name=val]");
	jargs_.printSynopsis();
	pargs_.printSynopsis();
	Arguments.printEndOfSynopsis();
        jargs_.usage();
        pargs_.usage();
        System.err.println();
        System.err.println("Options:");
	Arguments.printOption("-mixedPers", "send mixed persistent and non-persistent messages");
	Arguments.printOption("-d delay", "delay (msc) in between send");
	Arguments.printOption("-q", "quiet");
	Arguments.printOption("-ids", "Print message IDs only = half-quiet");
	Arguments.printOption("-u url", "produce to that JMS topic");
	Arguments.printOption("-prop name=val", "set a string property on the message");
        System.exit(1);
    }

    /**
     * Runs main with a fixed argument array instead of command-line input.
     */
    public void start() {
		String[] args = {"-nm", "10"};
		System.err.println("Applet start");
		System.err.println("Calling main with args ");
		main(args);
		System.err.println("Applet start");
    }
    
    public static void main(String argv[]) {
        try {
            Config.setAppName("sproducer");

            boolean												useMapMessage = false;
			NanoSleeper sleeper_ = NanoSleeper.createSleeper();
			int													delay = 1000;
            Hashtable<String, String>							urls = new Hashtable<String, String>();
            Hashtable<String, Object>							props = new Hashtable<String, Object>();
			boolean												quiet = false;
			boolean												printIDsOnly = false;
			boolean												mixedPers = false;
			
            try {
				// Assigned before pargs_ parses argv, so any value that parsing assigns to it
				// replaces this default.
				pargs_.defaultMessageText_ = "message from sproducer";
				// The loop below treats what each parseArgs returns as the arguments still to
				// handle, and rejects anything it does not recognise.
				argv = jargs_.parseArgs(argv);
				argv = pargs_.parseArgs(argv);
				for (int i = 0; i < argv.length; ++i) {
					if (argv[i].equals("-u")) {
						if (argv.length == i+1) {
							usage("No arg for -u");
						}
						String url = argv[++i];
						// Each URL is both key and value, so passing the same -u twice still
						// yields one destination.
						urls.put(url, url);
					} else if (argv[i].equals("-map")) {
						usage("-map replaced by -messageType MapMessage");
					} else if (argv[i].equals("-d")) {
						if (argv.length == i+1) {
							usage("No arg for " + argv[i]);
						}
						// A non-numeric value throws NumberFormatException, which the outer catch
						// counts as an error and which ends the run.
						delay = new Integer(argv[++i]).intValue();
					} else if (argv[i].equals("-prop") || argv[i].equals("-booleanProp") ||
							   argv[i].equals("-byteProp") || argv[i].equals("-shortProp") ||
							   argv[i].equals("-intProp") || argv[i].equals("-longProp") ||
							   argv[i].equals("-floatProp") || argv[i].equals("-doubleProp") ||
							   argv[i].equals("-stringProp") || argv[i].equals("-StringProp") ) {
						String propTypeFlag = argv[i];
						if (argv.length == i+1) {
							usage("No arg for -prop");
						}
						String nameVal = argv[++i];
						// Splits at the first '=', so "a=b=c" gives name "a" and value "b=c", and
						// "x=" gives an empty value.
						int equals = nameVal.indexOf('=');
						if (equals == -1) {
							usage("Arg for -prop must have syntax name=val");
						}
						String name = nameVal.substring(0, equals);
						String value = nameVal.substring(equals+1);

						// Parses the value into the wrapper type named by the flag. "-booleanProp
						// f=yes" stores false, because only "true" in any case parses as true.
						// -prop, -stringProp and -StringProp keep the raw string.
						if (propTypeFlag.equals("-booleanProp")) {
							props.put(name,  new Boolean(value));
						} else if (propTypeFlag.equals("-byteProp")) {
							props.put(name,  new Byte(value));
						} else if (propTypeFlag.equals("-shortProp")) {
							props.put(name,  new Short(value));
						} else if (propTypeFlag.equals("-intProp")) {
							props.put(name,  new Integer(value));
						} else if (propTypeFlag.equals("-longProp")) {
							props.put(name,  new Long(value));
						} else if (propTypeFlag.equals("-floatProp")) {
							props.put(name,  new Float(value));
						} else if (propTypeFlag.equals("-doubleProp")) {
							props.put(name,  new Double(value));
						} else  {
							props.put(name,  value);
						}
					} else if (argv[i].equals("-q")) {
						quiet = true;
					} else if (argv[i].equals("-ids")) {
						printIDsOnly = true;
					} else if (argv[i].equals("-mixedPers")) {
						mixedPers = true;
					} else {
						usage("Unexpected argument: " + argv[i]);
					}
				}
			} catch (ArgErrorException e) {
				// Either parser's ArgErrorException ends in usage, and so in exit status 1.
				usage(e.getMessage());
			}

            // Without -u, one default destination is used: "/tmp/sproducer" for pub/sub and
            // "/tmp/sproducer.queue" for queues.
            if (urls.size() == 0) {
				String u = "/tmp/sproducer";
				if (!jargs_.pubSub_) {
					u += ".queue";
				}
                urls.put(u, u);
            }
			// topics and publishers are parallel arrays, filled in the Hashtable's key enumeration
			// order, so the send order across destinations follows that order.
			Destination[] topics = new Destination[urls.size()];
			MessageProducer[] publishers = new MessageProducer[urls.size()];
			
			Connection conn = null;
			Session session = null;
            // Taken before connecting, so the reported total time includes connection setup, the
            // initial delay and all sleeps.
            startTime = System.currentTimeMillis();

			// The casts below require the connection to be an IBusConnection, and a
			// TopicConnection or QueueConnection to match pubSub_. Otherwise a ClassCastException
			// reaches the outer catch.
			conn = jargs_.getConnection();
			if (jargs_.clientID_ != null) {
				conn.setClientID(jargs_.clientID_);
			}
			((IBusConnection)conn).checkClientID();
			if (jargs_.pubSub_) {
				((IBusConnection)conn).checkClientID();
                session = ((TopicConnection)conn).createTopicSession(jargs_.transacted_, 
																	Session.AUTO_ACKNOWLEDGE);
				TopicSession ts = (TopicSession)session;
				Enumeration e = urls.keys();
				int i = 0; 
				while (e.hasMoreElements()) {
					String u = (String)e.nextElement();
					topics[i] = ts.createTopic(u);
					publishers[i] = ts.createPublisher((Topic)topics[i]);
					++i;
				}
			} else {
				session = ((QueueConnection)conn).createQueueSession(jargs_.transacted_, 
																	Session.AUTO_ACKNOWLEDGE);
				QueueSession qs = (QueueSession)session;
				Enumeration e = urls.keys();
				int i = 0;
                while (e.hasMoreElements()) {
                    String u = (String)e.nextElement();
					log_.info("registering to queue ", u);
                    topics[i] = qs.createQueue(u);
                    publishers[i] = qs.createSender((Queue)topics[i]);
                    System.err.println(Config.getAppName() + ": registered to " + jargs_.topicNoun() + " " + u);
					++i;
                }
            }
            if (pargs_.initialDelay_ > 0) {
                System.err.print("Sleeping " + pargs_.initialDelay_+ " ms initially...");
                ThreadHelper.sleep(pargs_.initialDelay_);
                System.err.println("done.");
            }

			// Counts sends across all destinations and rounds. It drives the persistence
			// alternation, commit batching and the quiet-mode progress lines.
			int count = 0;

            // Total sends equal rounds times destinations; for example, 10 rounds to 3
            // destinations gives 30 messages.
            for (int n = 0; n < pargs_.numMessagesToProduce_; ++n) {
				for (int i = 0; i < publishers.length; ++i) { // loop over all topics
					// A new message is built for each send, so properties and message IDs are
					// never shared between sends.
					Message msg = pargs_.createMessage(session);
					Enumeration e2 = props.keys();
					while (e2.hasMoreElements()) {
						String name = (String)e2.nextElement();
						Object value = props.get(name);
						Class clazz = value.getClass();
						// setObjectProperty keeps each wrapper's JMS type, so an -intProp value
						// arrives as an int property.
						msg.setObjectProperty(name,  props.get(name));
					}

					int deliveryMode = pargs_.deliveryMode_;
					if (mixedPers) {
						// count is checked before it is incremented, so the first send (count 0)
						// is NON_PERSISTENT, the second PERSISTENT, and so on alternately.
						deliveryMode = count%2 == 1 ? DeliveryMode.PERSISTENT : DeliveryMode.NON_PERSISTENT;
					}

					if (jargs_.checkids_) {
						msg.setStringProperty("JMSXAppID", conn.getClientID());
					}
					publish(publishers[i], msg, deliveryMode, pargs_.priority_, pargs_.timeToLive_);
					++count;
					// Commits every txSize_ sends. With txSize_ 5 and 12 sends, commits follow
					// sends 5 and 10, and the last 2 are committed at shutdown unless noClose_ is
					// set.
					if (jargs_.transacted_ && (count % jargs_.txSize_ == 0)) {
						doCommit(session);
					}
					if (!quiet) {
						if (printIDsOnly) {
							System.err.println(jargs_.publishedVerb() + " message " + msg.getJMSMessageID()
											   + " on topic " + topics[i].toString());
						} else {
							System.err.println(jargs_.publishedVerb() + " \"" + pargs_.messageText_ + "\" on topic " + topics[i].toString()
											   + ", message ID = " + msg.getJMSMessageID());
						}
					} else if (count % 100 == 0) {
						System.err.println("published " + count + " events");
					}

				}
                log_.info("main: sleeping for " + delay, " msec...");
				// The pause follows every round, including the last one.
				sleeper_.sleepNanos(delay * 1000);
			}
			// With noClose_ set, the final commit and all closes are skipped, so in transacted
			// mode sends after the last batch commit are not committed here.
			if (!jargs_.noClose_) {
				if (jargs_.transacted_) {
					doCommit(session);
				}
				for (int i = 0; i < publishers.length; ++i) {
					publishers[i].close();
				}
				session.close();
				conn.close();
			}
        } catch (Exception e) {
            System.err.println("Unexpected exception: " + e);
            e.printStackTrace();
			++nErrors;
        }
        endTime = System.currentTimeMillis();
        System.err.println(Config.getAppName() + ": Total processing time was " + (endTime-startTime) + "ms");
		// Status 1 only when an error was counted; otherwise main returns normally.
		if (nErrors > 0) {
			System.err.println("There were " + nErrors + " errors.");
			System.exit(1);
		}
    }

	/**
	 * Reports and counts a failed commit instead of throwing, so the send loop continues and the
	 * failure shows up in the final exit status.
	 */
	public static void doCommit(Session session) {
		try {
			session.commit();
		} catch (TransactionRolledBackException rb) {
			++nErrors;
			System.err.println("Transaction rolled back: " + rb);
			rb.printStackTrace();
		} catch (JMSException e) {
			++nErrors;
			System.err.println("Unexpected error in commit: " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Chooses the topic or queue send call by the producer's runtime type and passes mode,
	 * priority and time-to-live explicitly. An IBusJMSCommunicationsException is only logged as a
	 * warning, is not added to nErrors, and the caller still counts the message as sent. Other
	 * JMSExceptions propagate to main's catch.
	 */
	private static void publish(MessageProducer producer,
                                Message msg,
                                int deliveryMode,
                                int priority,
                                long timeToLive) 
        throws JMSException 
	{
        try {
            if (producer instanceof TopicPublisher) {
                ((TopicPublisher)producer).publish(msg, deliveryMode, priority, timeToLive);
            } else if (producer instanceof QueueSender) {
                ((QueueSender)producer).send(msg, deliveryMode, priority, timeToLive);
            } else {
                log_.panic("Can't figure out JMS domain");
            }
        } catch (IBusJMSCommunicationsException e) {
            log_.warn("publish failed: " + e.getMessage());
        }
	}
}
