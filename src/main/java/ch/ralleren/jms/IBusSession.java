package ch.ralleren.jms;

import ch.ralleren.jms.internal.ConsumedMessage;
import ch.ralleren.jms.internal.IBusMessageAcknowledgeHandler;
import ch.ralleren.util.log.Log;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

/**
 * Base class implementing a point-to-point or Publish/Subscribe Session.
 * <p>
 * This class contains all the behaviour common to both domains.
 * <p>
 * Applications should see this only through the JMS 
 * javax.jms.Session and javax.jms.QueueSession or 
 * javax.jms.TopicSession interface.
 *
 * @see javax.jms.Session
 */
public abstract class IBusSession implements Session,
		IBusMessageAcknowledgeHandler {

	// our logger for logging debug messages etc
	public static final Log log_ = Log.getLog("IBusSession");

	// all our current sessions
	private static final java.util.Vector sessions_ = new Vector();

	private static final String sessionClosed = "Session was closed";

	// the strategy layer representation of this session
	ch.ralleren.jms.strategy.Session impl_;

	// flag for transaction mode
	protected boolean transacted_;

	// list of sequentially consumed messages since last commit
	// to support acknowledging multiple messages at once.
	private Vector consumedMessages_ = null;

	// is this session started or stopped?
	private boolean started_ = false;

	// have we been closed?
	private boolean closed_ = false;

	// the underlying connection to the bus
	private IBusConnection connection_ = null;

	// acknowledge mode of this session
	protected int acknowledgeMode_;

	// all message producers of this session
	private Hashtable producers_;

	// all message consumers of this session
	private Hashtable consumers_;

	// synchronized access objects
	private final Object queueSynchObject_ = new Object();

	/**
	 * Create a new IBusXXXSession without a connection,
	 * non-transacted and in AUTO_ACKNOWLEDGE mode.
	 * <p>
	 * This method is only invoked by subclass constructors.
	 * It may not be invoked by applications.
	 */
	IBusSession() throws JMSException {
		this(null, false, Session.AUTO_ACKNOWLEDGE);
	}

	/**
	 * Create a new IBusSession.
	 * <p>
	 * This method is only invoked by subclass constructors.
	 * It may not be invoked by applications.
	 *
	 * @param connection the IBusConnection this session will get
	 *					 all messages to be sent through.
	 * @param transacted indicate whether messages are sent and received
	 *                   as a single transaction.
	 * @param acknowledgeMode indicate the type of acknowledgement
	 *                   that will be performed upon delivery.
	 * @see javax.jms.Session#AUTO_ACKNOWLEDGE
	 * @see javax.jms.Session#CLIENT_ACKNOWLEDGE
	 * @see javax.jms.Session#DUPS_OK_ACKNOWLEDGE
	 *
	 */
	IBusSession(IBusConnection connection,
		    boolean transacted,
		    int acknowledgeMode)
			throws JMSException {
		if (!transacted) {
			checkValidAcknowledgeMode(acknowledgeMode);
		}
		transacted_ = transacted;
		acknowledgeMode_ = acknowledgeMode;
		consumedMessages_ = new Vector();
		connection_ = connection;
		producers_ = new Hashtable();
		consumers_ = new Hashtable();
		if (connection != null) {
			impl_ = connection.getImpl().createSession(transacted);
		}
		IBusSession.sessions_.addElement(this);
	}

	/**
	 * Get the strategy layer object representation of this IBusSession.
	 */
	public ch.ralleren.jms.strategy.Session getImpl() {
		return impl_;
	}

	/**
	 * Get the IBusConnection this session belongs to.
	 *
	 * @return the IBusConnection this session belongs to
	 */
	IBusConnection getConnection() {
		return connection_;
	}

	/*
	 * Get the object used to synchronize the session.
	 *
	 * @return the object to synchronize the session on with a 
	 * synchronized(syncObject) {}.
	 */
	Object getSynchObject() {
		return this;
	}

	/*
	 * Get the object used to synchronize queue access.
	 *
	 * @return the queue synchronization object.
	 */
	Object getQueueSynchObject() {
		return queueSynchObject_;
	}

	/**
	 * Check whether an integer is a valid acknowledge mode.
	 */
	static public boolean isValidAcknowledgeMode(int acknowledgeMode) {
		return acknowledgeMode == Session.AUTO_ACKNOWLEDGE ||
				acknowledgeMode == Session.CLIENT_ACKNOWLEDGE ||
				acknowledgeMode == Session.DUPS_OK_ACKNOWLEDGE;
	}

	/**
	 * Check whether an integer is a valid acknowledge mode.
	 *
	 * @throws IBusJMSIllegalArgumentException if it is not a valid acknowledge mode.
	 */
	static public void checkValidAcknowledgeMode(int acknowledgeMode)
		throws JMSException {
		if (!isValidAcknowledgeMode(acknowledgeMode)) {
			Integer i = new Integer(acknowledgeMode);
			throw new IBusJMSIllegalArgumentException("Invalid acknowledgeMode: "
					+ i.toString());
		}
	}

	/**
	 * Record a message producer as created from this session.
	 */
	protected void noteProducer(MessageProducer producer) {
		producers_.put(producer, producer);
	}

	/**
	 * Record a message consumer as created from this session.
	 */
	protected void noteConsumer(MessageConsumer consumer) {
		consumers_.put(consumer, consumer);
	}

	/**
	 * Close this IBusSession.
	 * <p>
	 * Note, a closed IBusSession can never be restarted.
	 */
	public void close() throws JMSException {
		synchronized (this) {
			if (closed_) {
				return;   // closing twice does no harm.
			}

			// acknowledge all consumed messages.
			if (!transacted_ &&
					acknowledgeMode_ == Session.DUPS_OK_ACKNOWLEDGE &&
					!consumedMessages_.isEmpty()) {
				try {
					ConsumedMessage cm = (ConsumedMessage) consumedMessages_
							.lastElement();
					doMessageAcknowledge(cm.getMessage());
				} catch (Exception e) {
					log_.warn("Exception while acknowledging queued messages in close: " + e);
				}
			}

			closed_ = true;
		}

		domainClose();

		// Close all open message consumers and remove them
		// from the list of consumers
		Enumeration e = consumers_.elements();
		while (e.hasMoreElements()) {
			IBusMessageConsumer sub = (IBusMessageConsumer) e.nextElement();

			sub.close();
		}
		consumers_.clear();

		// Close all open message producers and remove them
		// from the list of producers
		Enumeration e1 = producers_.elements();
		while (e1.hasMoreElements()) {
			IBusMessageProducer pub = (IBusMessageProducer) e1.nextElement();
			pub.close();
		}
		producers_.clear();
		impl_.close();
		impl_ = null;
		sessions_.removeElement(this);
		consumedMessages_ = null;
	}

	/** Domain specific closing code */
	protected void domainClose() {

	}

	/**
	 * Commit all acknowledged messages.
	 * <p>
	 * To be used in transactional sessions.
	 *
	 * @exception JMSException if the JMS provider fails to commit (or rollback)
	 *                         due to an internal bus server error
	 * @exception javax.jms.IllegalStateException if this method is called in a non-transacted
	 *                         session
	 */
	public void commit() throws JMSException {
		if (!closed_) {
			log_.junk("commit()");
			if (transacted_) {
				synchronized (this) {
					impl_.commit(consumedMessages_, consumers_);
					consumedMessages_.removeAllElements();
				}
			} else {
				throw new javax.jms.IllegalStateException("call commit() on a non-transacted session (see also Message.acknowledge)");
			}
		} else {
			throw new javax.jms.IllegalStateException(sessionClosed);
		}
	}

	/**
	 * Create a JMS-conformant bytes message.
	 *
	 * @return the JMS-conformant bytes message created
	 */
	public BytesMessage createBytesMessage() throws JMSException {
		if (!closed_) {
			return new IBusBytesMessage();
		} else {
			throw new javax.jms.IllegalStateException(sessionClosed);
		}
	}

	/**
	 * Create a JMS-conformant Map message.
	 *
	 * @return the JMS-conformant Map message created
	 */
	public MapMessage createMapMessage() throws JMSException {
		if (!closed_) {
			return new IBusMapMessage();
		} else {
			throw new javax.jms.IllegalStateException(sessionClosed);
		}
	}

	/**
	 * Create a JMS-conformant generic message.
	 *
	 * @return the JMS-conformant generic message created
	 */
	public Message createMessage() throws JMSException {
		if (!closed_) {
			return new IBusMessage();
		} else {
			throw new javax.jms.IllegalStateException(sessionClosed);
		}
	}

	/**
	 * Create a JMS-conformant messageobject.
	 *
	 * @return the JMS-conformant messageobject created
	 */
	public ObjectMessage createObjectMessage() throws JMSException {
		if (!closed_) {
			return new IBusObjectMessage();
		} else {
			throw new javax.jms.IllegalStateException(sessionClosed);
		}
	}

	/**
	 * Create a JMS-conformant object message holding the given object.
	 *
	 * @param object the object to be included into the message.
	 */
	public ObjectMessage createObjectMessage(Serializable object) throws
			JMSException {
		if (!closed_) {
			return new IBusObjectMessage(object);
		} else {
			throw new javax.jms.IllegalStateException(sessionClosed);
		}
	}

	/**
	 * Create a JMS-conformant stream message.
	 *
	 * @return the JMS-conformant stream message created
	 */
	public StreamMessage createStreamMessage() throws JMSException {
		if (!closed_) {
			return new IBusStreamMessage();
		} else {
			throw new javax.jms.IllegalStateException(sessionClosed);
		}
	}

	/**
	 * Create a JMS-conformant text message.
	 *
	 * @return the JMS-conformant text message created
	 */
	public TextMessage createTextMessage() throws JMSException {
		if (!closed_) {
			return new IBusTextMessage();
		} else {
			throw new javax.jms.IllegalStateException(sessionClosed);
		}
	}

	/**
	 * create a JMS conformant text message with the specified string as body.
	 *
	 * @param string the string to be included as body into the message.
	 */
	public TextMessage createTextMessage(String string) throws JMSException {
		if (!closed_) {
			return new IBusTextMessage(string);
		} else {
			throw new javax.jms.IllegalStateException(sessionClosed);
		}
	}

	/**
	 * Create an XML Message. Note that this is using
	 * reflection to avoid a compile-time dependency on
	 * the XML message class.
	 */
	public IBusXmlMessage createXmlMessage() throws JMSException {
		if (closed_) {
			throw new javax.jms.IllegalStateException(sessionClosed);
		}
		try {
			return (IBusXmlMessage) Class
					.forName("ch.ralleren.jms.IBusXmlMessage").newInstance();
		} catch (Exception e) {
			JMSException exception = new JMSException("Unable to create IBusXMLMessage.");
			exception.setLinkedException(e);
			throw exception;
		}
	}

	/**
	 * Get the Application Server message handler for this session.
	 * <p>
	 * Not supported, always throws.
	 *
	 * @exception JMSException since application server support is not available.
	 */
	public MessageListener getMessageListener() throws JMSException {
		UnsupportedJMSFeatureException.throwOne("Application server support");
		return null;
	}

	/**
	 * Get transaction state, to be used in transacted sessions.
	 *
	 * @return whether this session is transacted.
	 */
	public boolean getTransacted() {
		return transacted_;
	}

	/**
	 * Recover message delivery of all consumed but not yet
	 * acknowledged messages.
	 * <p>
	 * Does nothing for AUTO_ACKNOWLEDGE sessions.
	 *
	 * @exception JMSException if the session is closed or transacted
	 */
	public void recover() throws JMSException {
		if (closed_) {
			throw new javax.jms.IllegalStateException(sessionClosed);
		}

		if (transacted_) {
			throw new javax.jms.IllegalStateException("call recover() on a transacted session (see also TopicConnection.createTopicSession())");
		}

		// nothing to do for auto-ack
		if (acknowledgeMode_ == Session.AUTO_ACKNOWLEDGE) {
			return;
		}

		rollbackOrRecover();
	}

	/**
	 * Rollback all non-acknowledged messages.
	 * <p>
	 * To be used in transactional sessions.
	 *
	 * @exception JMSException if the JMS provider fails to commit (or rollback)
	 *                         due to an internal bus server error
	 * @exception javax.jms.IllegalStateException if this method is called in a non-transacted
	 *                         session
	 */
	public void rollback() throws JMSException {
		if (closed_) {
			throw new javax.jms.IllegalStateException(sessionClosed);
		}
		if (transacted_) {
			impl_.rollback();
			rollbackOrRecover();
		} else {
			throw new javax.jms.IllegalStateException("call rollback() on a non-transacted session (see also Message.acknowledge)");
		}
	}

	/**
	 * Rollback/recover all collected messages without acknowledge.
	 * Both transactional rollback and nontransacted recover use this method.
	 *
	 * @exception JMSException passed from IBusMessageConsumer
	 */
	private void rollbackOrRecover()
			throws JMSException {
		synchronized (this) {
			if (consumedMessages_ != null) {
				Enumeration e = consumers_.elements();
				while (e.hasMoreElements()) {
					IBusMessageConsumer sub = (IBusMessageConsumer) e.nextElement();
					sub.rollbackOrRecover(consumedMessages_);
				}
				consumedMessages_.removeAllElements();
			}
		}
	}

	/**
	 * Get a copy of our list of unacknowledged messages.
	 *
	 * @return our list of unacknowledged messages, or null if closed
	 */
	Vector getMessagesInProcess() {
		if (consumedMessages_ == null) return null;
		return (Vector) consumedMessages_.clone();
	}

	/**
	 * Set the Application Server message handler for this session.
	 * <p>
	 * Not supported, always throws.
	 *
	 * @exception JMSException since application server support is not available
	 */
	public void setMessageListener(MessageListener listener) throws JMSException {
		UnsupportedJMSFeatureException.throwOne("Application server support");
	}

	/**
	 * Run the Application Server message handler for this session.
	 * <p>
	 * Not supported, only logs a warning.
	 */
	public void run() {
		log_.warn("No application server support in " + connection_.getImpl().getProductName());
	}

	/**
	 * Start the message delivery from this session.
	 */
	void start() {
		started_ = true;

		// Start all consumers
		Enumeration e = consumers_.elements();
		while (e.hasMoreElements()) {
			IBusMessageConsumer sub = (IBusMessageConsumer) e.nextElement();
			sub.start();
		}
	}

	/**
	 * Stop the message delivery from this session.
	 */
	void stop() {
		started_ = false;
		// Stop all consumers
		Enumeration e = consumers_.elements();
		while (e.hasMoreElements()) {
			IBusMessageConsumer sub = (IBusMessageConsumer) e.nextElement();
			sub.stop();
		}
	}

	/**
	 * Is this session started?
	 *
	 * @return Boolean indicating whether this session is started.
	 */
	public boolean getStarted() {
		return started_;
	}

	/**
	 * Is this session closed?
	 */
	public boolean getClosed() {
		return closed_;
	}

	/*
	 * Tell the session a message has been consumed by
	 * one of its message consumers.
	 */
	void markConsumed(IBusMessage m,
			  IBusMessageConsumer s) {
		synchronized (getSynchObject()) {
			consumedMessages_.addElement(new ConsumedMessage(m, s));
		}
	}

	void doAutoAndDupsAcknowledge(IBusMessage m,
				      IBusMessageConsumer s) {
		if (transacted_) {
			return; // nothing to do, transacted messages acknowledged by commit()
		}

		// Get into acknowledge handler to do the acknowledging.
		try {
			if (acknowledgeMode_ == Session.AUTO_ACKNOWLEDGE) {
				autoAcknowledge(m, s);
			} else if (acknowledgeMode_ == Session.DUPS_OK_ACKNOWLEDGE) {
				dupsOKAcknowledge(m);
			}
		} catch (JMSException e) {
			JMSException je = new JMSException(
					"Error in AUTO or DUPS_OK acknowledge, giving up.  Exception is: " + e);
			je.setLinkedException(e);
			connection_.onException(je);
		}
	}

	/**
	 * Acknowledge this message and all preceding messages to the bus.
	 * <p>
	 * In DUPS_OK mode, acknowledging is deferred until the connection's
	 * bunch size of consumed messages is reached.
	 */
	public void onMessageAcknowledge(IBusMessage message)
			throws JMSException {
		if (closed_) {
			return; // nothing to ack if the session is closed
		}
		if (transacted_) {
			log_.warn("Can't use acknowledge() with transacted sessions.");
			return;
		}
		if (acknowledgeMode_ == Session.AUTO_ACKNOWLEDGE) {
			return; // nothing to do, session says Auto-ACK
		}
		if ((acknowledgeMode_ == Session.DUPS_OK_ACKNOWLEDGE) &&
				(consumedMessages_.size() < connection_.getDupsOKBunchSize())) {
			return; // nothing to do. Session says batch acknowledge
		}
		doMessageAcknowledge(message);
	}

	/**
	 * Do DUPS_OK Acknowledge.
	 */
	void dupsOKAcknowledge(IBusMessage message)
			throws JMSException {
		onMessageAcknowledge(message);
	}

	/**
	 * Do Auto Acknowledge.
	 */
	void autoAcknowledge(IBusMessage message, IBusMessageConsumer sub)
			throws JMSException {
		if (consumedMessages_.size() != 1) {
			log_.warn(consumedMessages_.size() + " messages in consumedMessages_");
			int i = 0;
			Enumeration e = consumedMessages_.elements();
			while (e.hasMoreElements()) {
				ConsumedMessage cm = (ConsumedMessage) e.nextElement();
				IBusMessage m = cm.getMessage();
				log_.junk("autoAcknowledge: ID " + i + "=" + m.getJMSMessageIDAsLong());
				i++;
			}
			log_.panic("autoAcknowledge: ", "consumedMessages_ must have 1 entry, has " + consumedMessages_
					.size());
		}
		try {
			impl_.acknowledge(consumedMessages_, 1, consumers_);
		} finally {
			// Once we have tried acknowledge we can't
			// go back and retry sending messages
			// even in the case of bus server exceptions
			if (consumedMessages_.size() > 0) {
				consumedMessages_.removeElementAt(0);
			}
		}
	}

	/**
	 * private method for test assertions.
	 */
	void assert_(boolean condition, String message) {
		if (!condition) {
			log_.panic("assertion failed: " + message);
			throw new RuntimeException("assertion failed: " + message);
		}
	}

	/**
	 * Do acknowledge up to the message given as the argument.
	 * <p>
	 * All consumed messages up to and including the given one are
	 * acknowledged and removed from the list of consumed messages.
	 *
	 * @throws javax.jms.IllegalStateException
	 * @throws JMSException by strategy
	 */
	void doMessageAcknowledge(IBusMessage message)
			throws javax.jms.IllegalStateException, JMSException {
		synchronized (this) {
			int n = consumedMessages_.size();
			int i;

			for (i = 0; i < n; i++) {
				ConsumedMessage c = (ConsumedMessage) consumedMessages_.elementAt(i);
				if (c.getMessage() == message) {
					i++;
					break; // i now stores N
				}
			}

			// Acknowledge consumed messages to the bus.
			impl_.acknowledge(consumedMessages_, i, consumers_);

			// remove acknowledged messages they can't get rolled back ever
			for (int j = 0; j < i; j++) {
				consumedMessages_.removeElementAt(0);
			}
		}
	}

	void handlePostDispatch() {
		if (!closed_) {
			impl_.handlePostDispatch(consumers_);
		}
	}

	/** Our core's log */
	Log getLog() {
		return log_;
	}

	/**
	 * Notify abstract container that one of our consumers has closed.
	 *
	 * @param sub the subscription that was closed
	 */
	void noteConsumerClose(IBusMessageConsumer sub) {
		removeConsumer(sub);
	}

	/**
	 * Notify abstract container that one of our producers has closed.
	 *
	 * @param prod the producer that was closed
	 */
	void noteProducerClose(IBusMessageProducer prod) {
		producers_.remove(prod);
	}

	/**
	 * Remove a consumer from the container.
	 */
	private void removeConsumer(IBusMessageConsumer sub) {
		consumers_.remove(sub);
	}

	/**
	 * Notify abstract container that one of our consumers produced an
	 * exception. The exception is passed on to the connection.
	 *
	 * @param exception the exception that was produced
	 */
	void onException(JMSException exception) {
		connection_.onException(exception);
	}

	// --- JMS 1.1: the topic and queue sessions hand on to their own methods ---

	public int getAcknowledgeMode() throws JMSException {
		return acknowledgeMode_;
	}

	public MessageProducer createProducer(javax.jms.Destination destination) throws JMSException {
		if (this instanceof javax.jms.TopicSession)
			return ((javax.jms.TopicSession) this).createPublisher((javax.jms.Topic) destination);
		return ((javax.jms.QueueSession) this).createSender((javax.jms.Queue) destination);
	}

	public MessageConsumer createConsumer(javax.jms.Destination destination) throws JMSException {
		return createConsumer(destination, null, false);
	}

	public MessageConsumer createConsumer(javax.jms.Destination destination, String messageSelector)
			throws JMSException {
		return createConsumer(destination, messageSelector, false);
	}

	public MessageConsumer createConsumer(javax.jms.Destination destination, String messageSelector,
			boolean noLocal) throws JMSException {
		if (this instanceof javax.jms.TopicSession)
			return ((javax.jms.TopicSession) this).createSubscriber((javax.jms.Topic) destination,
					messageSelector, noLocal);
		return ((javax.jms.QueueSession) this).createReceiver((javax.jms.Queue) destination, messageSelector);
	}
}
