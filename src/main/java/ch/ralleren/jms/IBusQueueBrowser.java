package ch.ralleren.jms;

import ch.ralleren.util.log.Log;

import java.util.Enumeration;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;

/** IBusQueueBrowser implements the QueueBrowser interface. */

public class IBusQueueBrowser implements javax.jms.QueueBrowser {

	private static final Log log_ = Log.getLog("IBusQueueBrowser");

	/**
	 * A QueueBrowser depends on a <code>strategy.QueueBrowser</code> to 
	 * compute its results.
	 */
	ch.ralleren.jms.strategy.QueueBrowser impl_;
	private IBusQueueSession session_;
	private IBusQueueConnection connection_;
	private IBusQueue queue_;
	private String  messageSelectorString_;

	/**
	 * true when this QueueBrowser has been closed either by the client or at 
	 *   Session close.
	 */
	private boolean closed_ = false;


	/**
	* Create a QueueBrowser which accesses the given Queue with the given message
	* selector. IBusQueueBrowsers are created through the IBusQueueSession.
	* .
	* @param session The session this QueueBrowser's messages are visible in.
	* @param messageSelector the message selector which filters messages to
   *    be particular to this browser.
   * @exception javax.jms.InvalidSelectorException if the message selector
   *    is not syntactically valid.
   * @exception javax.jms.JMSException if the implementation of this method
   *    is unable to create the QueueBrowser for some reason.
	 */
	public IBusQueueBrowser(	IBusQueueSession session, IBusQueue queue, String messageSelector) 
		throws javax.jms.InvalidSelectorException, javax.jms.JMSException
	{
		session_				 = session;
    connection_    = session_.getQueueConnection();
		queue_                   = queue;
		messageSelectorString_     = messageSelector;
		impl_ = session_.getImpl().createQueueBrowser(queue, messageSelector);
	}


	/**
	 * Get this QueueBrowser's Queue.
	 * @return the Queue queue this QueueBrowser is accessing.
	 */
	public javax.jms.Queue getQueue() throws javax.jms.JMSException {
		checkClosed();
		return queue_;
	}

	/**
	 * Get this queue browser's message selector.
	 * @return the String messageSelector this QueueBrowser is using to filter 
	 *   its messages.
	 */
	public String getMessageSelector() throws javax.jms.JMSException {
		checkClosed();
		return messageSelectorString_;
	}

  /**
   * Gets an enumeration for browsing the current queue (or subset of
   * queue as determined by the message selector) 
   * 
   * @return an enumeration of messages in this queue that match the
   * selector.
   */
	public java.util.Enumeration getEnumeration() throws javax.jms.JMSException {
		checkClosed();
		return impl_.getEnumeration ();
	}

	/**
	 * Close this QueueBrowser. This method is called by the 
	 *   IBusQueueSession when it is closed.
	 */
	public void close() throws javax.jms.JMSException {
		if (closed_ ) return;
		closed_ = true;
		session_.noteBrowserClose(this);
		impl_.close();
		impl_ = null;
	}
	
	public void checkClosed() throws javax.jms.JMSException{
		if (closed_) {
			throw new javax.jms.IllegalStateException ("Operation attempted after QueueBrowser closed.");
		}
	}
}
