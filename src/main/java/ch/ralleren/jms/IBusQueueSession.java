/*
 * Creates and tracks the queue-side JMS objects of one session: senders, receivers, browsers,
 * queues and temporary queues. Each public creation method first throws IllegalStateException once
 * the inherited closed flag is set. Senders and receivers are registered with the parent through
 * noteProducer and noteConsumer. Browsers are kept in a local table; each browser removes itself
 * on close, and domainClose closes and empties the table when the session closes. Topic-only
 * operations always throw IllegalStateException.
 */
package ch.ralleren.jms;

import ch.ralleren.jms.internal.IBusMessageAcknowledgeHandler;
import ch.ralleren.util.log.Log;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TemporaryQueue;

/**
 * IBusQueueSession implements the JMS QueueSession interface.  It is
 * a helper class for IBusQueueConnection, and is not instantiated
 * directly by the application.
 * @see ch.ralleren.jms.IBusSession
 * @see ch.ralleren.jms.IBusQueueConnection
 */

public class IBusQueueSession extends IBusSession 
	implements javax.jms.QueueSession, IBusMessageAcknowledgeHandler
{

  public static final Log log_ = Log.getLog("IBusQueueSession");

	/** List of all browsers that have been created on this session.  These
	  * are enumerated at close and closed.
	  */
	private java.util.Hashtable browsers_ = new java.util.Hashtable();

	/**
	 * No connection, not transacted, AUTO_ACKNOWLEDGE.
	 */
	protected IBusQueueSession() throws JMSException {
    this((IBusQueueConnection)null, false, QueueSession.AUTO_ACKNOWLEDGE);
	};
	
	protected IBusQueueSession(IBusQueueConnection connection, boolean transacted, int acknowledgeMode) 
		throws JMSException
	{
		super(connection, transacted, acknowledgeMode);
	}
	
	IBusQueueConnection getQueueConnection() {
		return (IBusQueueConnection)getConnection();
	}
	
	public javax.jms.QueueSender createSender(Queue queue) 
		throws javax.jms.JMSException 	
	{
	    if (getClosed()) {
  	       throw new javax.jms.IllegalStateException ("Session was closed");
        }
		// Unchecked cast, so a Queue that is not an IBusQueue fails with ClassCastException.
		IBusQueue iQueue = (IBusQueue)queue;
		IBusQueueSender pub = new IBusQueueSender(iQueue, this, transacted_);
		noteProducer(pub);
		return pub;
	}

	public javax.jms.QueueReceiver createReceiver(javax.jms.Queue queue) 
		throws javax.jms.JMSException
	{
	    if (getClosed()) {
  	       throw new javax.jms.IllegalStateException ("Session was closed");
        }
		IBusQueueReceiver sub = new IBusQueueReceiver(queue, this, transacted_, acknowledgeMode_);
		log_.junk("Done creating sub");
		// init runs before the receiver is registered. start is called only if the session is
		// already started, so a receiver created on a stopped session stays unstarted here.
		sub.init();
		noteConsumer(sub);
		if (getStarted()) sub.start();
		return sub;
	}
	

	public javax.jms.QueueReceiver createReceiver(javax.jms.Queue queue, String messageSelector) 
		throws javax.jms.JMSException
	{
	    if (getClosed()) {
  	       throw new javax.jms.IllegalStateException ("Session was closed");
        }
		IBusQueueReceiver sub = new IBusQueueReceiver(queue, this, messageSelector, transacted_, acknowledgeMode_);
		sub.init();
		noteConsumer(sub);
		if (getStarted()) sub.start();
		return sub;
	}

	public javax.jms.TemporaryQueue createTemporaryQueue()
		throws JMSException 
	{ 
	    if (getClosed()) {
  	       throw new javax.jms.IllegalStateException ("Session was closed");
        }
		// This overload takes no arguments. The one below ties the temporary queue to the given
		// queue and this session's connection.
		return new IBusTemporaryQueue();
	}

	public javax.jms.TemporaryQueue createTemporaryQueue(IBusQueue q) 
		throws JMSException 
	{
	    if (getClosed()) {
  	       throw new javax.jms.IllegalStateException ("Session was closed");
        }
		return new IBusTemporaryQueue(q, getQueueConnection());
	}

	public javax.jms.Queue createQueue(String queueName) throws javax.jms.JMSException 
	{
	    if (getClosed()) {
  	       throw new javax.jms.IllegalStateException ("Session was closed");
        }
		return doCreateQueue(queueName);
	}
	
	/**
	 * Subclasses can override this to return another Queue type, while the closed check stays in
	 * createQueue. IBusQueue rejects names with wildcard characters by throwing JMSException.
	 */
	protected javax.jms.Queue doCreateQueue(String queueName) 
		throws javax.jms.JMSException 
	{
		return new IBusQueue(queueName);
	}

	public javax.jms.QueueBrowser createBrowser 
			(javax.jms.Queue queue) 
			throws javax.jms.JMSException
	{
		if (getClosed()) {
			throw new javax.jms.IllegalStateException ("Session was closed");
		}
		// A null selector means no filtering. The browser is both key and value, so
		// noteBrowserClose and removeBrowser can remove it using itself as the key.
		QueueBrowser qb = new IBusQueueBrowser (this, (IBusQueue)queue, null);
		browsers_.put(qb, qb);
		return qb;
	}

	/**
	 * Called from IBusQueueBrowser.close. A browser missing from the table is logged as a panic
	 * but nothing is thrown.
	 */
	void noteBrowserClose (IBusQueueBrowser browser) {
		IBusQueueBrowser old = (IBusQueueBrowser)browsers_.remove(browser);
		if (old == null) {
			log_.panic("noteBrowserClose: browser wasn't in hash.");
		}
	}				

 
	public javax.jms.QueueBrowser createBrowser 
			(javax.jms.Queue queue, String messageSelector) 
			throws javax.jms.JMSException 
	{
		if (getClosed()) {
			throw new javax.jms.IllegalStateException ("Session was closed");
		}
		QueueBrowser qb = new IBusQueueBrowser (this, (IBusQueue)queue, messageSelector);
		browsers_.put(qb, qb);		
		return qb;
	}

	/**
	 * Same removal as noteBrowserClose, but public and accepting any QueueBrowser.
	 */
	public void removeBrowser (javax.jms.QueueBrowser qb) {
		QueueBrowser old = (QueueBrowser)browsers_.remove(qb);
		if (old == null) { 
			log_.panic("removeBrowser: QueueBrowser not found.");
		}
	}

    /** 
      * Closes all browsers created on this session when the session
      * is closed.
     */ 
	protected void domainClose() {
		Enumeration e = browsers_.elements();
		while (e.hasMoreElements()) {
			QueueBrowser qb = (QueueBrowser)e.nextElement();
			// A failure on one browser is logged so that the remaining browsers are still closed.
			// Each close calls back noteBrowserClose, and clear below drops whatever entries
			// remain.
			try {
				qb.close();
			} catch (JMSException je) {
				log_.warn("Error closing QueueBrowser at Session close: ", je);
			}
		}
		/* clear the hash table */
		browsers_.clear();
	}

	// --- JMS 1.1: topic methods do not fit a queue session ---

	public javax.jms.Topic createTopic(String topicName) throws JMSException
	{
		// Throwing IllegalStateException here matches how JMS 1.1 requires a QueueSession to
		// reject topic calls.
		throw new javax.jms.IllegalStateException("createTopic on a QueueSession");
	}

	public javax.jms.TemporaryTopic createTemporaryTopic() throws JMSException
	{
		throw new javax.jms.IllegalStateException("createTemporaryTopic on a QueueSession");
	}

	public javax.jms.TopicSubscriber createDurableSubscriber(javax.jms.Topic topic, String name)
			throws JMSException
	{
		throw new javax.jms.IllegalStateException("createDurableSubscriber on a QueueSession");
	}

	public javax.jms.TopicSubscriber createDurableSubscriber(javax.jms.Topic topic, String name,
			String messageSelector, boolean noLocal) throws JMSException
	{
		throw new javax.jms.IllegalStateException("createDurableSubscriber on a QueueSession");
	}

	public void unsubscribe(String name) throws JMSException
	{
		throw new javax.jms.IllegalStateException("unsubscribe on a QueueSession");
	}
}
