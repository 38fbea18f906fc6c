/*
 * Sends a fixed number of copies of one prepared message to a topic on its own thread, either by
 * publishing or, with doPull_, by request/reply through an IBusTopicRequestor. Each pass pauses
 * via the sleeper, sends, feeds EventStatistics, and commits the session every txSize_ messages
 * when transacted. At the end the thread increments the shared done-counter on perfproducer under
 * its class lock. When the counter reaches numThreads_, that thread resumes the main thread
 * waiting on ThreadHelper.WAIT_UNTIL_EXIT.
 */
package ch.ralleren.jms.tool;

import ch.ralleren.ibus.config.Config;
import ch.ralleren.jms.IBusTopicPublisher;
import ch.ralleren.jms.IBusTopicRequestor;
import ch.ralleren.util.log.Log;
import ch.ralleren.util.thread.ThreadHelper;
import ch.ralleren.util.time.NanoSleeper;

import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

class ExtraThread extends Thread {

	ExtraThread(
		TopicSession session,
		int count, int totalMessages, int size,
		Message message,
		boolean reregister, boolean trackViewChanges,
		Topic topic, int intervalMsecs, boolean quiet,
		boolean doPull, int pullTimeout,
		boolean allReplies, boolean bestPerf,
		String destNoun) {
		session_ = session;
		count_ = count;
		// count_ is both the statistics interval and the print interval, so one rate line is
		// printed every count_ messages.
		stats = new EventStatistics("messages produced", count_);
		totalMessages_ = totalMessages;
		message_ = message;
		msgSize_ = size;
		reregister_ = reregister;
		trackViewChanges_ = trackViewChanges;
		topic_ = topic;
		intervalMsecs_ = intervalMsecs;
		doPull_ = doPull;
		quiet_ = quiet;
		allReplies_ = allReplies;
		pullTimeout_ = pullTimeout;
		bestPerf_ = bestPerf;
		destNoun_ = destNoun;
	}

	public void run() {
		long threadStart = System.currentTimeMillis();
		float averageOps = 0;
		float averageThrp = 0;
		try {
			TopicPublisher p = session_.createPublisher(topic_);
			
			if (trackViewChanges_) {
				// The cast requires the session to hand out IBusTopicPublisher instances whenever
				// view tracking is on.
				IBusTopicPublisher iPub = (IBusTopicPublisher)p;
				iPub.addChannelViewChangeListener(
						new PrintingViewChangeListener());
			}
			
			System.err.println(Config.getAppName()+
					": producing to "+destNoun_+" "+topic_.getTopicName());

			IBusTopicRequestor r = null;
			double bestSoFar = 0;

			if (doPull_) {
				r = new IBusTopicRequestor(session_, topic_);
			}

			// numProduced is advanced only inside the body, after a completed send, so a failed or
			// skipped pass is repeated rather than counted.
			for (int numProduced = 0; numProduced < totalMessages_;) {

				try {
					sleeper.sleepNanos(1000*intervalMsecs_);

					if (!quiet_) System.err.println("sending to " + topic_ + " seq " + numProduced);

					Vector replies;
					if (doPull_) {
						if (allReplies_)
							replies = r.requestMultiple(
								message_, pullTimeout_);
						else {
							replies = new Vector(1);
							// A single request yields one reply; wrapping it in a Vector lets both
							// pull branches share the reply handling below.
							replies.addElement(r.request(message_));
						}
						if (!quiet_) {
							if (replies.size() == 0) {
								log_.warn(
									"Got zero replies");
								// With zero replies, continue skips handleEvent and the count, so
								// this attempt does not count toward totalMessages_; this check
								// only runs when not quiet.
								continue;
							}
							ObjectMessage resp =
							(ObjectMessage) replies.elementAt(0);
							System.err.println("Got reply");
						}
					} else {
						p.publish(
							message_,
							perfproducer.pargs_.deliveryMode_,
							Message.DEFAULT_PRIORITY,
							perfproducer
								.pargs_
								.timeToLive_);
					}
					stats.handleEvent();

					// update counts
					numProduced++;
					if (numProduced % 100 == 0)
						System.err.println(numProduced + " messages sent");

					// With txSize_ 2, commits happen after messages 2, 4, 6 and so on; a trailing
					// partial batch is not committed here.
					if (perfproducer.jargs_.transacted_
						&& numProduced
							% perfproducer
								.jargs_
								.txSize_
							== 0)
						session_.commit();
				} catch (Exception e) {
					// Any exception in one pass is logged and the loop goes on with the same
					// numProduced.
					e.printStackTrace();
					log_.panic(
						(doPull_
							? "pull failed: "
							: "push failed: ") + e);
				}
			}
			stats.printTotals();

			// Locking on the class keeps concurrent threads from losing increments and ensures
			// exactly one sees the count reach numThreads_.
			synchronized (perfproducer.class) {
			perfproducer.numThreadsDone_++;
			System.err.println(
				perfproducer
					.numThreadsDone_
					+ " threads done.");
			if (perfproducer.numThreadsDone_
				>= perfproducer.numThreads_) {
				System.err.println("Resuming main");
				ThreadHelper.WAIT_UNTIL_EXIT.resume();
			}
			}

		}
		catch (JMSException e) {
			System.err.println("Unexpected JMS exception in run(): "+e);
			// A setup failure still counts this thread as done, so the main thread is resumed even
			// when a producer never starts.
			synchronized (perfproducer.class) {
				perfproducer.numThreadsDone_++;
				if (perfproducer.numThreadsDone_
					>= perfproducer.numThreads_) {
					System.err.println("Resuming main");
					ThreadHelper.WAIT_UNTIL_EXIT.resume();
				}
			}
		}
	}
	
	EventStatistics stats;
	int totalMessages_;
	int msgSize_;
	TopicSession session_;
	Message message_;
	boolean reregister_;
	boolean trackViewChanges_;
	Topic topic_;
	int intervalMsecs_;
	boolean quiet_;
	boolean doPull_;
	boolean allReplies_;
	int pullTimeout_;
	boolean bestPerf_ = false;
	String destNoun_;
	
	NanoSleeper sleeper = NanoSleeper.createSleeper();

	public static final Log log_ = Log.getLog("ExtraThread");
	
	int count_;
}
