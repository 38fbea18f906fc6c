/*
 * Adapts a server-side queue browser to a java.util.Enumeration. The constructor registers this
 * object with the connection and sends a create request that carries the initial flow-control
 * credits. After that, the connection pushes messages into onMessage and reports exhaustion
 * through onEndOfQueue. hasMoreElements moves one message at a time from incoming_ into a
 * one-element lookahead, and after each take it sends new credits if the flow controller asks for
 * them. Disposing incoming_ marks the enumeration as finished.
 */
package ch.ralleren.jms.msrv;

import ch.ralleren.jms.IBusJMSException;
import ch.ralleren.jms.IBusMessage;
import ch.ralleren.jms.ReconnectException;
import ch.ralleren.util.FIFOQueue;
import ch.ralleren.util.SizedFIFOQueue;
import ch.ralleren.util.jmscommand.Command;
import ch.ralleren.util.log.Log;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.jms.JMSException;

public class QueueBrowserEnumeration implements Enumeration, QueueBrowserListener {

  private static Log log_ = Log.getLog("msrv.QueueBrowserEnumeration");
  private QueueBrowser browser_;

  // The unique ID of this Consumer.
  private int id_ = 0;

  /**
   * Set by the first close, so a second call, including the one from finalize, returns at once.
   */
  private boolean closed_ = false;

  /**
   * Set when the server reports the queue empty or exhausted, or when sending credits meets a
   * reconnect. Once it is set and incoming_ is empty, hasMoreElements disposes incoming_ and
   * returns false, and close sends no close request.
   */
  private boolean endOfQueue_ = false;

  // The flow controller for this Consumer
  private MsrvSizedFlowController sizedFlowController_;

  // The incoming message queue
  private SizedFIFOQueue incoming_;

  /**
   * One-message lookahead: hasMoreElements fills it and nextElement hands it out and clears it, so
   * repeated hasMoreElements calls consume no extra messages.
   */
  private Object nextElement_;

  /**
   * High and low marks for MsrvSizedFlowController; the two high marks are also passed to
   * incoming_.
   */
  private static final int HIGH_ENTRIES = 10;
  private static final int LOW_ENTRIES = 1;
  private static final int HIGH_BYTES = 10*1000;
  private static final int LOW_BYTES = 1000;


  public QueueBrowserEnumeration(QueueBrowser browser) throws JMSException {

    nextElement_ = null;
    browser_ = browser;
    
    // The ID is assigned before any request, so that the create, credit and close commands can all
    // name this consumer.
    id_ = browser_.getMsrvConnection().assignConsumerID();
    
    sizedFlowController_ = new MsrvSizedFlowController(HIGH_ENTRIES,
						       LOW_ENTRIES,
						       HIGH_BYTES,
						       LOW_BYTES);
    // The queue has no entry limit but shares the flow controller with this enumeration.
    incoming_ = new SizedFIFOQueue(sizedFlowController_,
				   FIFOQueue.UNLIMITED_CAPACITY,
				   HIGH_ENTRIES,
				   HIGH_BYTES);

    // Have the connection call us when it has messages for us.
    browser_.getMsrvConnection().addConsumer(this);
    
    Session session = (Session)browser_.getSession();

    boolean created = false;
    // A ReconnectException just resends the create request. Any other JMSException first
    // unregisters this listener, so the connection does not keep a consumer whose creation failed.
    while (!created) {
      try {
	establishConnection();
	created = true;
      } catch (ReconnectException e) {
	// Just try again
	log_.warn("Server died while creating consumer, retrying.");
      } catch (JMSException e) {
	browser_.getMsrvConnection().removeConsumer(this);
	throw e;
      }
    }
  }



  /**
   * Reads the session ID at call time, adds this consumer's ID, the queue name and the selector if
   * one is set, and sends the command synchronously.
   */
  private void establishConnection() throws JMSException {
    // Find out the ID of the session (can be different if a reconnect
    // occurred).
    Session session = (Session)browser_.getSession();
    Command req = Command.create(Command.CMD_CREATE_QUEUE_BROWSER);
    req.setInteger(Command.FIELD_SESSION_ID,       session.getID());
    req.setInteger(Command.FIELD_CONSUMER_ID,      id_);
    req.setString(Command.FIELD_QUEUE,	        browser_.getQueue().toString());

    String messageSelector = browser_.getMessageSelector();
    if (messageSelector != null) {
      req.setString(Command.FIELD_MESSAGE_SELECTOR, messageSelector);
    }

    // Piggy back initial receive credits.
    req.setInteger(Command.FIELD_NEW_CREDIT_NUMBER_OF_MESSAGES,
		   sizedFlowController_.getAndResetEntryCredits());
    req.setInteger(Command.FIELD_NEW_CREDIT_NUMBER_OF_BYTES,
		   sizedFlowController_.getAndResetByteCredits());
    
    Command result =
      browser_.getMsrvConnection().request(req);
    // An end-of-queue reply disposes incoming_ at once, so the first hasMoreElements returns
    // false. Any reply other than this or success becomes an exception.
    if (result.getType() == Command.CMD_END_OF_QUEUE) {
      // The queue is empty
      endOfQueue_ = true;
      incoming_.dispose();
    } else if (result.getType() != Command.CMD_SUCCESS) {
      ServerUtils.throwServerException(result);
    }
    
  }

  /**
   * Runs after a reconnect and ends the enumeration instead of recreating the browser. Messages
   * already buffered can still be read.
   */
  public void restoreConnectionState() throws JMSException {
    // Unilaterally end enumeration.
    onEndOfQueue();
  }



  public int getID() {
    return id_;
  }



  /**
   * Called by the MessageServerConnection when an IBusMessage has arrived
   * for this Consumer.
   */
  public void onMessage(IBusMessage msg, String realDestination) {
    // Headers are made settable so that the browser's own destination can replace the one the
    // message carries.
    msg.setHeaderSettable(true);
    try {
      msg.setJMSDestination(browser_.getIBusDestination());
    } catch (JMSException e) {
      log_.warn("Error setting destination in incoming message: ", e);
    }
    // Put the message in the pending queue, to be dispatched later
    log_.info("onMessage: ", "received message: ", msg);
    // After disposal, caused by an exhausted queue or by close, arriving messages are dropped.
    synchronized (incoming_) {
      if (!incoming_.isDisposed()) {
	incoming_.put(msg);
      }
    }
  }


  /**
   * incoming_ is disposed here only if nothing is buffered. Otherwise hasMoreElements disposes it
   * once the last buffered message has been taken.
   */
  public void onEndOfQueue() {
    log_.info("onEndOfQueue");
    synchronized (incoming_) {
      endOfQueue_ = true;
      log_.info("onEndOfQueue: # remaining events in incoming_ = " + incoming_.size());
      if (incoming_.size() == 0) {
	incoming_.dispose();
      }
    }
  }


  /**
   * Returns the lookahead if it is already filled; otherwise it lets hasMoreElements fill it. It
   * throws NoSuchElementException when hasMoreElements reports false.
   */
  public Object nextElement() {

    if (nextElement_ != null) {
      Object ret = nextElement_;
      nextElement_ = null;
      return ret;
    } else if (hasMoreElements()) {
      Object ret = nextElement_;
      nextElement_ = null;
      return ret;
    } else {
      throw new NoSuchElementException("No more data in QueueBrowser.");
    }
  }


  /**
   * Checks run in this order: a filled lookahead, then a disposed queue, then end of queue with an
   * empty buffer, which disposes the queue. Only after these does it take a message.
   */
  public boolean hasMoreElements() {

    synchronized (incoming_) {
      if (nextElement_ != null) {
	return true;
      } else if (incoming_.isDisposed()) {
	return false;
      } else if (endOfQueue_ && incoming_.size() == 0) {
	incoming_.dispose();
	return false;
      }
      // If get yields null, the lookahead stays empty and false is returned without disposing the
      // queue.
      nextElement_ = incoming_.get();
      // Credits are checked after every take, while the lock on incoming_ is still held.
      handlePostDispatch();
      if (nextElement_ == null) {
	log_.info("hasMoreElements: incoming_.get() returned false.");
      }
      return nextElement_ != null;
    }
  }


  /**
   * Sends a new-credits command with one-element arrays, because only this browser is credited,
   * and waits for the server's confirmation.
   */
  private void handlePostDispatch() {
    // Check on flow control
    if (sizedFlowController_.needSendCredits()) {
      Session session = (Session)browser_.getSession();
      Command req =
	Command.create(Command.CMD_NEW_CREDITS);
      req.setInteger(Command.FIELD_SESSION_ID, session.getID());
      int nConsumers = 1;
      int[] consumerIDs = new int[nConsumers];
      int[] entryCredits = new int[nConsumers];
      int[] byteCredits = new int[nConsumers];     
      consumerIDs[0] = id_;
      entryCredits[0] = sizedFlowController_.getAndResetEntryCredits();
      byteCredits[0] = sizedFlowController_.getAndResetByteCredits();
      req.setIntegers(Command.FIELD_NEW_CREDIT_CONSUMER_IDS,
		      consumerIDs);
      req.setIntegers(Command.FIELD_NEW_CREDIT_NUMBER_OF_MESSAGES,
		      entryCredits);
      req.setIntegers(Command.FIELD_NEW_CREDIT_NUMBER_OF_BYTES,
		      byteCredits);
      try {
	browser_.getMsrvConnection().requestSuccess(req);
      } catch (ReconnectException e) {
	// The connection was lost, so we declare the end of queue to
	// have been reached.
	endOfQueue_ = true;
      } catch (JMSException e) {
	// Other failures are only logged, and the credits just taken from the controller are not sent.
	log_.warn("handlePostDispatch: error sending command: ", e);
      }
    }
  }

  /**
   * Closes this enumeration and, unless the end of queue was reached,
   * tells the server to close the browser.
   */
  void close() throws JMSException {
    if (closed_) {
      return;
    }
    closed_ = true;
    log_.info("QueueBrowserEnumeration.close!");
    // Unregistering and disposing come before the server request, so nothing more is buffered
    // while it runs.
    browser_.getMsrvConnection().removeConsumer(this);
    incoming_.dispose();
    // Only IBusJMSException is caught here; any other JMSException from the request propagates to
    // the caller.
    if (!endOfQueue_) {
      try {
	Command req = Command.create(Command.CMD_CLOSE_QUEUE_BROWSER);
	req.setInteger(Command.FIELD_CONSUMER_ID, id_);
	browser_.getMsrvConnection().requestSuccess(req);
      } catch (IBusJMSException e) {
	// The connection is probably already closed.
	log_.info("Error in close: ",e.getMessage());
      }
    }
  }

  /**
   * Closes the enumeration if its owner never did. Close errors are logged rather than thrown, so
   * the superclass finalizer still runs.
   */
  public void finalize() throws Throwable {
    log_.info("QueueBrowserEnumeration.finalize!");
    try {
      close();
    } catch (JMSException e) {
      log_.warn("Error in close() in finalize(): ", e);
    }
    super.finalize();
  }


}
