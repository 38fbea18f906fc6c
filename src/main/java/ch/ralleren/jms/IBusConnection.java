/*
 * Wraps a provider-specific connection (impl_) and adds the JMS connection rules on top of it.
 * These rules are a JVM-wide registry of client IDs, a closed flag checked before most operations,
 * start and stop passed on to registered sessions, and a record of the durable subscription names
 * open on this connection. The constructor copies the factory's parameters and reserves the
 * configured client ID. It then asks the factory's strategy implementation to build impl_ around
 * this wrapper. Message listener tasks run on a thread pool that is created on first use and
 * stopped on close. The JMS 1.1 generic methods hand on to the topic or queue variant, chosen by
 * the runtime subtype.
 */
package ch.ralleren.jms;

import ch.ralleren.ibus.config.Config;
import ch.ralleren.jms.config.ConnectionParameters;
import ch.ralleren.jms.strategy.ConnectionFactory;
import ch.ralleren.util.log.Log;
import ch.ralleren.util.thread.Task;
import ch.ralleren.util.thread.ThreadPool;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.ConnectionMetaData;
import javax.jms.ExceptionListener;
import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;

public class IBusConnection implements javax.jms.Connection
{	
    private static final Log log_ = Log.getLog("IBusConnection");
    /**
     * Client IDs held by open connections in this JVM, each mapped to itself. Entries are added
     * by the constructor for a factory-configured ID and by setClientID, and close removes
     * whatever ID the connection holds.
     */
    private static final Hashtable clientIDs_ = new Hashtable();

    /**
     * Stays null until addMessageListener first creates it; close stops it only if it was created.
     */
    private ThreadPool listenerPool_ = null;
    /**
     * Provider connection that receives the calls; close closes it and then sets it to null.
     */
    private ch.ralleren.jms.strategy.Connection impl_;

    private ExceptionListener exceptionListener_ = null;

    /**
     * Set by the first getServerTransportQOS call; after that setServerTransportType throws.
     */
    private boolean serverTransportQOSGotten_ = false;
    /**
     * Read by onNewSession, so a session created while started is started at once.
     */
    boolean started_ = false;
    private boolean closed_ = false;

    /**
     * Sessions in registration order; start, stop and close each walk this list.
     */
    private Vector sessions_ = new Vector();
    /**
     * Names of durable subscriptions open on this connection, each mapped to itself.
     */
    private final Hashtable durableSubscriptions_ = new Hashtable();
    
    protected ConnectionFactory factoryImpl_;
    private ConnectionParameters params_;

    IBusConnection(IBusConnectionFactory factory, int domain)	
	throws InvalidClientIDException, IBusJMSException
    {
	// The factory hands back a clone, so later changes to the factory do not reach this
	// connection.
	params_ = factory.getParameters();
	// Reserves the ID JVM-wide and throws InvalidClientIDException if another open connection
	// holds it; a null ID is not reserved, so it can still be set later through setClientID.
	checkClientID(params_.clientID_);
        factoryImpl_ = factory.getImpl();
        // Passes this wrapper together with the client ID and parameters to the provider side.
        impl_ = factoryImpl_.createConnection(this, params_.clientID_, params_);
    }


	public ch.ralleren.jms.strategy.Connection getImpl()
	{
	 return impl_;
	}
    /**
     * Connects through the provider-specific implementation.
     *
     * @exception JMSException Could not connect.
     */
    void connect() throws JMSException
    {
        impl_.connect();
    }


    /**
     * Connects through the provider-specific implementation.
     *
     * @param userName user name used to connect
     * @param password password used to connect
     *
     * @exception JMSException Could not connect.
     */
    void connect(String userName, String password) throws JMSException
    {
        impl_.connect(userName, password);
    }


    /**
     *  @see IBusConnectionFactory#setParameters
     */
    public ConnectionParameters getParameters()
    {
	try {
	    // Returns a copy, so callers that change it leave this connection's settings untouched.
	    return (ConnectionParameters) params_.clone();
	} catch (CloneNotSupportedException e) {
	    log_.panic("clone error should never happen.");
	    return null;
	}
    }


    protected void checkClosed() throws JMSException
    {
	if ( closed_) {
	    // javax.jms.IllegalStateException is a JMSException subtype, so callers declaring
	    // JMSException cover it.
	    throw new javax.jms.IllegalStateException(
				"Operation on Connection attempted after close.");
	}
    }


    protected void onNewSession(IBusSession session)
    {
	sessions_.addElement(session);
	// Keeps a new session in line with the connection's running state, with no extra start call.
	if ( started_ ){
	    session.start();
	}
    }

    public synchronized void close() throws JMSException
    {
	// A second close returns at once, so close can be called again safely, including from
	// finalize.
	if ( closed_)
	    return;

	try {
	Enumeration e = sessions_.elements();
	while( e.hasMoreElements() ) {
	    IBusSession session = (IBusSession) e.nextElement();
	    session.close();
	}
	sessions_.removeAllElements();
	} finally {

	if ( null != listenerPool_) listenerPool_.stop();

	releaseClientID(params_.clientID_);

	// closed_ is set before impl_.close, so if the provider close throws, the connection still
	// counts as closed.
	closed_ = true;
	impl_.close();
	impl_ = null;
	}

	System.gc();
	System.gc();
	System.runFinalization();
    }

    public void finalize()
    {
	// A connection that is collected while still open closes itself here; a JMSException is
	// dropped because there is no caller to report it to.
	if ( ! closed_) {
	    try {
		close();
	    } catch (javax.jms.JMSException e) {
	    }
	}
    }


    /**
     * Creates and returns a clientID built from the application name,
     * the user name and the current time.
     */
    static String generateClientID()
    {
	// Example: an app named "svc", run by user "u1" at time 1000, yields "svc.u1.1000".
	String clientID = Config.getAppName();
	if (clientID == null) {
	    clientID = "UNKNOWN_CLIENT";
	}

	String user = null;
	// The property read can be denied by a security manager; in that case the user part is left
	// out.
	try {
	    user = System.getProperty("user.name");
	} catch (SecurityException e) {
	    // do nothing;
	}
	if (user != null) {
	    clientID += ("." + user);
	}

	// now make it unique
	long now = System.currentTimeMillis();
	clientID += "." + now;

	log_.warn("Client ID must be configured or set explicitly.");
	log_.warn("Setting it to " + clientID);

	return clientID;
    }

    public void checkClientID() throws JMSException
    {
	// Needs impl_ to exist, because the generated ID is passed on to the provider connection.
	if (!isValidClientID(params_.clientID_)) {
	    // no valid client ID set: generate one
	    params_.clientID_ = generateClientID();
	    impl_.setClientID(params_.clientID_);
	}
    }

    static boolean isValidClientID(String clientID)
    {
	// Null and "" are invalid; a whitespace-only ID counts as valid.
	return ( clientID != null) && ( ! clientID.equals("")) ;
    }


    public synchronized String getProvider()
    {
	return params_.provider_;
    }
    public synchronized String getClientID()
    {
	return params_.clientID_;
    }
    public ExceptionListener getExceptionListener()
    {
	return exceptionListener_;
    }

    public synchronized String getServerName()
    {
	return params_.serverName_;
    }
    public synchronized String getServerPort()
    {
	return params_.serverPort_;
    }
    public synchronized String getConnectTryInterval()
    {
	return params_.connectTryInterval_;
    }
    public synchronized String getMaxConnectTries()
    {
	return params_.maxConnectTries_;
    }
    public synchronized boolean getEnableReconnect()
    {
	return params_.enableReconnect_;
    }

    public synchronized void setServerTransportType(String val)
	throws javax.jms.IllegalStateException
    {
	// The transport type can change only until its QOS has been read once.
	if ( serverTransportQOSGotten_) {
	    throw new javax.jms.IllegalStateException(
				"setServerTransportType: Can't be called after getServerTransportQOS.");
	}
	params_.serverTransportType_ = val;
    }
    public synchronized String getServerTransportQOS()
    {
	serverTransportQOSGotten_ = true;
	return params_.serverTransportType_;
    }
    public synchronized void setHubTransportType(String val)
	throws javax.jms.IllegalStateException
    {
	// Another name for setServerTransportType, with the same freeze rule.
	setServerTransportType(val);
    }

    public synchronized ConnectionMetaData getMetaData()
    {
	// Builds a new metadata object on each call.
	return new IBusConnectionMetaData();
    }

    public synchronized void setClientID(String clientID) throws JMSException
    {
	checkClosed();

	// Setting the ID that is already held is a no-op, so reapplying a factory-configured ID does
	// not throw.
	if (  ( null != params_.clientID_) && params_.clientID_.equals(clientID)) {
	    return;
	}

	// Any different ID already held, whether configured or set earlier, cannot be replaced.
	if ( null != params_.clientID_) {
	    throw new javax.jms.IllegalStateException(
				"Client ID set twice: setClientID called twice, " +
				"or ID configured by ConnectionFactory.  " +
				"Old ID = " + params_.clientID_ + ", " +
				"new ID = " + clientID);
	}

	// Reserves the ID JVM-wide before storing it; if it is taken, the exception leaves params_
	// unchanged.
	checkClientID(clientID);
	params_.clientID_ = clientID;
        impl_.setClientID(clientID);
    }


    private static void releaseClientID(String clientID)
    {
	if ( null == clientID) return;
	synchronized( clientIDs_) {
	    clientIDs_.remove(clientID);
	}
    }


    private static void checkClientID(String clientID) throws InvalidClientIDException
    {
	if ( null == clientID) return;
	// Locking the table makes the containsKey-then-put pair atomic, so two connections cannot
	// reserve the same ID at the same time.
	synchronized( clientIDs_) {
	    if ( clientIDs_.containsKey(clientID)) {
		throw new InvalidClientIDException("Two Connections have " +
					       "client ID " + clientID + ", must be unique");
	    }
	    clientIDs_.put(clientID, clientID);
	}
    }

    public synchronized void setExceptionListener(ExceptionListener listener) throws JMSException
    {
	checkClosed();
	exceptionListener_ = listener;
    }

    public synchronized void start() throws JMSException
    {
	// started_ is updated before checkClosed, so on a closed connection the flag changes even
	// though the call then throws.
	started_ = true;

	checkClosed();

	// The provider connection is started before any session.
	impl_.start();

	Enumeration e = sessions_.elements();
        while( e.hasMoreElements() ) {
            IBusSession session = (IBusSession) e.nextElement();

            session.start();
	}
    }

    public boolean getStarted()
    {
	return started_;
    }

    public synchronized void stop() throws JMSException
    {
	// Like start, the flag is cleared before the closed check runs.
	started_ = false;

	checkClosed();
	impl_.stop();

	Enumeration e = sessions_.elements();
        while( e.hasMoreElements() ) {
            IBusSession session = (IBusSession) e.nextElement();

            session.stop();
	}
    }


    void checkForUniqueDurableSubscription(IBusTopicSubscriber s) throws javax.jms.IllegalStateException
    {
	String name = s.getDurableSubscriptionName();

	// The lock makes the check and the insert one step; a second open subscriber with the same
	// name gets IllegalStateException.
	synchronized( durableSubscriptions_) {
	if (  durableSubscriptions_.get(name) != null) {
            log_.warn("Durable subscription '" + name + "' created twice");
	    throw new javax.jms.IllegalStateException("Two durable subscriptions " +
					       "for " + name +" in same TopicConnection");
	}

	durableSubscriptions_.put(name, name);
	}
    }


    void noteDurableSubscriptionClose(IBusMessageConsumer s)
    {
	String name = s.getDurableSubscriptionName();

	// Removes the name; if the name was never recorded, this is reported through log_.panic.
	if (  durableSubscriptions_.remove(name) == null) {
            log_.panic("noteDurableSubscriptionClose: ",
                       "Durable subscription '" + name + "' wasn't recorded.");
	}
    }


    void checkUnsubscribeOK(String name) throws JMSException
    {
	// Unsubscribing is refused while a subscriber with that name is still open on this connection.
	if (  durableSubscriptions_.get(name) != null) {
	    throw new JMSException("Attempt to unsubscribe durable subscription " +
				 "for ID '" + name + "' in client '" + 
				params_.clientID_ + "' while a subscription is still open.");
	}
    }

    /**
     *  Passes the exception to the registered ExceptionListener, or logs
     *  it if none is registered.
     */
    public void onException(JMSException exception) 
    {
	if ( null != exceptionListener_) {
	    exceptionListener_.onException(exception);

	} else {
	    // With no listener registered, a ServerDiedException is logged and then reported through
	    // log_.panic; any other exception logs only its message.
	    if ( exception instanceof ServerDiedException) {
		log_.warn("Server died, no exceptionListener registered: ", exception);
		log_.panic("Application can no longer function correctly, exiting.");
	    } else {
		log_.warn(exception.getMessage());
	    }
	}
    }

    /**
     * Gets the number of DUPS_OK messages that can be processed at
     * one time, for each DUPS_OK session in this connection, without sending
     * an "Ack" message to the router.
     */
    public int getDupsOKBunchSize()
    {
        return params_.dupsOKBunchSize_;
    }
    public synchronized void setDupsOKBunchSize(int val)
    {
        // Changes only this connection's own copy of the parameters.
        params_.dupsOKBunchSize_ = val;
    }


    /**
     *  @return Enumeration of IBusSessions for this connection
     */
    public Enumeration getSessions()
    {
	// Returns the Vector's own enumeration, not a snapshot.
	return sessions_.elements();
    }


    /**
     * Gets the number of messages from a message listener
     * upon which the length of the time slice will be
     * based for the initial run of the listener, or
     * after timing out and waiting to be restarted.
     */
    int getNumMessagesPerListenerTimeSlice()
    {
        return params_.numMessagesPerListenerTimeSlice_;
    }
    public synchronized void setNumMessagesPerListenerTimeSlice(int val)
    {
        params_.numMessagesPerListenerTimeSlice_ = val;
    }


    /**
     * @return max threads available in the message listener pool
     */
    public synchronized int getMaxListenerThreadsPerConnection()
    {
	return params_.maxListenerThreadsPerConnection_;
    }

    synchronized void addMessageListener(Task t)
    {
	if (  listenerPool_ == null) {
	    // The pool size is read once, when the pool is created; later changes to the parameter do
	    // not resize it.
	    listenerPool_ = new ThreadPool("IBusConnection.listenerPool_",
					  getMaxListenerThreadsPerConnection() );
	}

	listenerPool_.addTask(t);
    }


    void removeMessageListener(Task t)
    {
	listenerPool_.removeTask(t);
    }


    void rescheduleMessageListener(Task t)
    {
	// A null pool is only logged, and the task is not rescheduled.
	if (  listenerPool_ == null) {
	    // should have been set for same subscriber
	    log_.warn("Race condition btwn subscribe and onMessage.");
	} else {
	    listenerPool_.reschedule(t);
	}
    }

    // --- JMS 1.1: the topic and queue connections hand on to their own methods ---

    public javax.jms.Session createSession(boolean transacted, int acknowledgeMode) throws JMSException
    {
        // A plain IBusConnection, which is neither a topic nor a queue connection, throws
        // IllegalStateException.
        if (this instanceof javax.jms.TopicConnection)
            return ((javax.jms.TopicConnection) this).createTopicSession(transacted, acknowledgeMode);
        if (this instanceof javax.jms.QueueConnection)
            return ((javax.jms.QueueConnection) this).createQueueSession(transacted, acknowledgeMode);
        throw new javax.jms.IllegalStateException("No domain: use a topic or queue connection");
    }

    public synchronized javax.jms.ConnectionConsumer createConnectionConsumer(javax.jms.Destination destination,
        String messageSelector, javax.jms.ServerSessionPool sessionPool, int maxMessages) throws JMSException
    {
        checkClosed();
        return new IBusConnectionConsumer(this);
    }

    /**
     * Durable subscriptions exist for topics only; IBusTopicConnection overrides this.
     */
    public javax.jms.ConnectionConsumer createDurableConnectionConsumer(javax.jms.Topic topic,
        String subscriptionName, String messageSelector, javax.jms.ServerSessionPool sessionPool,
        int maxMessages) throws JMSException
    {
        throw new javax.jms.IllegalStateException("Durable connection consumers exist for topic connections only");
    }
}
