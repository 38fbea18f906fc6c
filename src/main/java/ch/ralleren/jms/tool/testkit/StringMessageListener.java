/*
 * Handles each JMS message for a test consumer. It first waits a fixed or random time, then
 * optionally checks that numeric message IDs keep their order per sender and destination, and
 * prints the body, headers and properties unless quiet. It then acknowledges or commits in batches
 * and, once the configured count is reached, commits, acknowledges, closes the session and resumes
 * ThreadHelper.WAIT_UNTIL_EXIT. The constructor calls updateConfig once to copy the command-line
 * settings into the fields that onJMSMessage reads, and getMsgCount is inherited from
 * MessageListenerAdapter.
 */
package ch.ralleren.jms.tool.testkit;

import ch.ralleren.jms.tool.testkit.adapter.MessageListenerAdapter;
import ch.ralleren.jms.tool.testkit.adapter.SessionArgs;
import ch.ralleren.jms.tool.testkit.arg.ArgFacade;
import ch.ralleren.jms.tool.testkit.arg.ArgumentException;
import ch.ralleren.util.log.Log;
import ch.ralleren.util.thread.ThreadHelper;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

public class StringMessageListener extends MessageListenerAdapter {

	public StringMessageListener() {
		updateConfig();
	}
	
	public void onJMSMessage(Message msg, Session jmsSession)
		throws InterruptedException {
		
		if (sleepTime_ > 0) {
			Thread.sleep(sleepTime_);
		}
		
		if (randomSleep_) {
			Random rand = new Random();
			// The random wait is low plus a truncated fraction of (high - low), so low 100 and
			// high 200 give a value from 100 to 199 ms.
			double randDelay = rand.nextDouble() * randomSleepOffset_;
			int randSleepTime = (int) randDelay  + delayA_;
			Thread.sleep(randSleepTime);
		}

		if (checkIDs_) {
			try {
				// The sender is identified by JMSXAppID, and messages without it are not
				// order-checked.
				String client = msg.getStringProperty("JMSXAppID");
				if (client == null) {
					log_.warn("No JMSXAppID set");
				}
				else {
					// strip the "ID:" prefix
					String msgIdStr = msg.getJMSMessageID().substring(3);
					// The rest of the ID must parse as a decimal long, which may be negative. A
					// NumberFormatException is not caught here and leaves the method.
					long msgId = Long.parseLong(msgIdStr);
					String dest = msg.getJMSDestination().toString();
					// Keying on client and destination keeps a separate ID sequence for each
					// sender on each destination.
					String key = client+"/"+dest;

					String lastMsgIdStr = (String) lastMessageId_.get(key);
					if (lastMsgIdStr != null) {
						long lastMsgId = Long.parseLong(lastMsgIdStr);
						if (!messageOrderOK(msgId, lastMsgId)) {
							nIDErrors_++;
							// In p2p mode the first ordering error logs a panic. Otherwise errors
							// are tolerated until the count passes maxIDErrors_, so the 11th error
							// logs a panic.
							if (p2p_ || nIDErrors_ > maxIDErrors_) {
								log_.panic("onMessage: message ordering error.");
							}
						}
					}
					// The current ID is stored even when it was out of order, so the next message
					// is compared with the most recent one.
					lastMessageId_.put(key, msgIdStr);
				}
			}
			catch (javax.jms.JMSException e) {
				log_.panic("onMessage: ", e);
			}
		}
	
		if (!quiet_) {
			String object = msg.toString();
			try {
				if (msg instanceof TextMessage) {
					object = "\"" + ((TextMessage) msg).getText() + "\"";
				}
				else if (msg instanceof MapMessage) {
					// A MapMessage is shown only by its "text" entry.
					object = "\"" + ((MapMessage) msg).getString("text") + "\"";
				}
				System.out.println("Got message (" + msg.getJMSMessageID() +
						   ") on topic " + msg.getJMSDestination() + ": " + object);
				if (printHeader_) {
					System.out.println("   Deliv Mode : " + (msg.getJMSDeliveryMode() == DeliveryMode.PERSISTENT ? "PERSISTENT" : "NON_PERSISTENT"));
					System.out.println("   Timestamp  : " + msg.getJMSTimestamp());
					System.out.println("   Expiration : " + msg.getJMSExpiration());
					System.out.println("   Priority   : " + msg.getJMSPriority());
					System.out.println("   Redelivered: " + msg.getJMSRedelivered());
					System.out.println("   ReplyTo    : " + msg.getJMSReplyTo());
					System.out.println("   Type       : " + msg.getJMSType());
					System.out.println("   Correl. ID : " + msg.getJMSCorrelationID());
				}
			}
			catch (JMSException e) {
			}
			if (printProperties_) {
				try {
					for (Enumeration keys = msg.getPropertyNames(); keys.hasMoreElements();) {
						String k = (String) keys.nextElement();
						Object v = msg.getObjectProperty(k);
						System.out.println(k.toString() + ": " + v.toString());
					}
				} catch (JMSException e) {
					System.err.println("Error getting property names: " +e);				
				}
			}		
		}
		else if ((getMsgCount() % 100) == 0) {
			System.err.println("received "+getMsgCount() +" events");
		}
	
	
		// A client acknowledge covers every message the session has consumed so far, so with
		// nrMsgsToAck_ 2 the calls at counts 2, 4, 6 each acknowledge a pair. nrMsgsToAck_ must be
		// non-zero or the modulo throws.
		if (ackMode_ == Session.CLIENT_ACKNOWLEDGE && (getMsgCount() % nrMsgsToAck_) == 0){
			try {
				msg.acknowledge();
			} catch (JMSException e) {
				log_.panic("Error in acknowledge: " +e);
				System.exit(1);
			}
		}

		// Completion is only checked when -nm was given, so without it the listener keeps
		// consuming.
		if ((getMsgCount() >= nrOfMsgs_) && nrOfMsgsSet_) {
			log_.warn("Got all "+nrOfMsgs_+" messages, exiting");

			if (transacted_) {
				try {
					jmsSession.commit();
				}
				catch (JMSException e) {
					System.err.println("Error during commit: "+e);
				}
			}

			// Acknowledges the last partial batch, which would otherwise be redelivered.
			if (ackMode_ == Session.CLIENT_ACKNOWLEDGE) {
				try {
					msg.acknowledge();
				} catch (JMSException e) {
					log_.warn("Error in acknowledge: " +e);
				}
			}

			try {
				jmsSession.close();
			} catch (JMSException e) {
				log_.warn("exception in jmsSession.close(): " +e);
			}
			
			// This is resumed only after the final commit, acknowledge and session close have been
			// attempted.
			ThreadHelper.WAIT_UNTIL_EXIT.resume();
		}
		else {
			// With nrOfMsgsToCommit_ 3, commits happen at counts 3, 6, 9, and the messages in
			// between stay uncommitted until then. The final partial batch is committed by the
			// branch above.
			if (transacted_ && (getMsgCount() % nrOfMsgsToCommit_) == 0) {
				try {
					jmsSession.commit();
				}
				catch (JMSException e) {
					System.err.println("Error during commit: "+e);
				}
			}
		}
	}

	/**
	 * IDs may not change sign between messages. Non-negative IDs must strictly increase and
	 * negative IDs must strictly decrease. For example, 5 then 6 passes, -5 then -6 passes, -5
	 * then -4 fails, and any repeated ID fails.
	 */
	private boolean messageOrderOK(long currMsgId, long prevMsgId) {
		if ((currMsgId < 0) && (prevMsgId >= 0)
			|| (currMsgId >= 0) && (prevMsgId < 0)) {
			log_.warn("Mixed positive and negative message IDs");
			return false;
		}
		else if (currMsgId < 0) {
			if (currMsgId >= prevMsgId) {
				log_.warn("onMessage: Message out of order?: current ID: "+currMsgId,
						". Previous ID: "+prevMsgId);
				return false;
			}
		}
		else {
			if (currMsgId <= prevMsgId) {
				log_.warn("onMessage: Message out of order?: current ID: "+currMsgId,
						  ". Previous ID: "+prevMsgId);
				return false;
			}
		}
		return true;
	}

	/**
	 * Value arguments are read whether or not their flag was given, so their registered defaults
	 * apply. Any ArgumentException ends the process with status 1.
	 */
	public void updateConfig() {
		try {
			ArgFacade args_ = new ArgFacade();
			
			sleepTime_ = args_.getLongArg("-s/time").getValue();
			checkIDs_ = args_.isFlag("-checkids");
			p2p_ = args_.isFlag("-p2p");
			quiet_ = args_.isFlag("-q");
                        printHeader_ = args_.isFlag("-header");
                        printProperties_ = args_.isFlag("-printProperties");
			nrOfMsgs_ = args_.getIntArg("-nm/msgnr").getValue();
			nrOfMsgsSet_ = args_.isFlag("-nm");
			transacted_ = args_.isFlag("-transacted");
			nrOfMsgsToCommit_ = args_.getIntArg("-transacted/msgnr").getValue();

			ackMode_ = SessionArgs.getAcknowledgeMode();
			nrMsgsToAck_ = SessionArgs.nrMessagesToAck();
			
			randomSleep_ = args_.isFlag("-random");

			delayA_ = args_.getIntArg("-random/low").getValue();
			delayB_ = args_.getIntArg("-random/high").getValue();
			// The range width is taken from high - low, which StringMessageListenerArgs.checkArg
			// rejects when low >= high.
			randomSleepOffset_ = (double) (delayB_ - delayA_);
		}
		catch (ArgumentException e) {
			System.err.println("Exception: " + e);
			e.printStackTrace();
			System.exit(1);
		}
	}

	private long sleepTime_ = 0;
	private boolean checkIDs_ = false;
	private boolean p2p_ = false;
	private boolean quiet_ = false;
	private boolean printHeader_ = false;
	private boolean printProperties_ = false;
	private int nrOfMsgs_ = 0;
	private boolean nrOfMsgsSet_ = false;

	// just in transacted receiver mode
	private boolean transacted_ = false;
	/**
	 * This and the other initial values are replaced by updateConfig during construction.
	 */
	private int nrOfMsgsToCommit_ = 2;

	private int ackMode_ = Session.AUTO_ACKNOWLEDGE;
	private int nrMsgsToAck_ = 2;

	private boolean randomSleep_ = false;
	private int delayA_ = 200;
	private int delayB_ = 0;
	private double randomSleepOffset_ = 400.0;

	private int nIDErrors_ = 0;
	private final int maxIDErrors_ = 10;
	/**
	 * Maps each "client/destination" key to the last message ID seen, stored as the stripped ID
	 * string.
	 */
	private final Hashtable lastMessageId_ = new Hashtable();
	private static final Log log_ = Log.getLog("StringConsumer");
}
