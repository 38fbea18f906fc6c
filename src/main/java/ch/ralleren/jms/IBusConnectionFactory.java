package ch.ralleren.jms;

import ch.ralleren.jms.config.ConnectionParameters;
import ch.ralleren.jms.config.IBusConnectionConfig;
import ch.ralleren.jms.config.InitJMSClientConfig;
import ch.ralleren.util.log.Log;

import java.io.Serializable;
import java.util.Properties;

import javax.jms.JMSException;

/**
 *  IBusConnectionFactory configures the connection parameters.
 *
 * <P>Candidates for setting parameters are these set functions:
 * <UL>
 * <LI><code>setClientID( String clientID )</code>
 * <BR>Sets JMS ClientID for identification of durable topic subscriptions, and for other implementation-specific tasks.
 *
 * <LI><code>setDupsOKBunchSize( int dupsOKBunchSize )</code>
 * <BR>Sets the number of DUPS_OK messages that can be processed at
 * one time, for each DUPS_OK session in this connection without sending
 * an "Ack" message to the router.
 *
 * <LI><code>setMaxListenerThreadsPerConnection( int max )</code>
 * <BR>Sets maximum MessageListener threads per connection.
 *
 * <LI><code>setNumMessagesPerListenerTimeSlice( int numMessagesPerListenerTimeSlice )</code>
 * <BR>Sets number of messages from a message listener upon which the length of the time slice will be based for the initial run of the listener, or after timing out and waiting to be restarted.
 *
 * <LI><code>setEnableReconnect( boolean val )</code>
 * <BR>Enables reconnects.
 *
 * <LI><code>setConnectTryInterval( String interval )</code>
 * <BR>Sets the interval between connect tries.
 *
 * <LI><code>setMaxConnectTries( String num )</code>
 * <BR>Sets the maximum number of connect tries.
 * </UL>
 */
public class IBusConnectionFactory implements javax.jms.ConnectionFactory, Serializable
{

  /**
   * Runs once when the class loads, before any factory exists. Any failure setting the property is
   * ignored. The setting has an effect only if made before host-name lookups begin.
   */
  static
  {
    // disable host address caching in java.
    try {
        Properties p = System.getProperties();
        p.put("sun.net.inetaddr.ttl", "0");
        System.setProperties(p);
    } catch (Exception e) {
        // ignore
    }
    // Client configuration is initialized after the DNS property is set.
    InitJMSClientConfig.initConfig();
  }


	private static final Log log_ = Log.getLog("IBusConnectionFactory");

    /**
     * Created lazily by getImpl and cleared by setProvider.
     */
    private ch.ralleren.jms.strategy.ConnectionFactory impl_;
	private int domain_;
    private ConnectionParameters params_;

    /**
     * Parameters come from the domain configuration. The provider factory is deferred so the
     * provider can still be changed first.
     */
    public IBusConnectionFactory( int domain) throws javax.jms.JMSException
	{
		domain_ = domain;
		IBusConnectionConfig config = IBusConnectionConfig.lookup(domain);
		params_ = config.getParameters();
		impl_ = null;
    }

	/**
	 *  Use to set all of connection parameters collectively
	 */
	public void setParameters(ConnectionParameters params)
	{
		// Stores the caller's object itself, so later changes to it affect this factory and
		// connections created afterwards.
		params_ = params;
	}
	/**
	 *  @see #setParameters
	 */
	public ConnectionParameters getParameters()
	{
		try {
	    	// The caller gets a copy; changing it does not affect this factory. Returns null if
	    	// cloning fails.
	    	return ( ConnectionParameters) params_.clone();
		} catch( CloneNotSupportedException e) {
		    log_.panic("clone error should never happen.");
		    return null;
		}
	}

    /**
     * Copies the connection's parameters. domain_ keeps its default of 0, and the provider factory
     * is created on first use.
     */
    public IBusConnectionFactory( IBusConnection connection)
	{
		params_ = connection.getParameters();
   	}


	ch.ralleren.jms.strategy.ConnectionFactory getImpl() throws ch.ralleren.jms.IBusJMSException
	{
        // The provider factory is built once per provider. On failure the message is wrapped in
        // IBusJMSException and impl_ stays null, so the next call tries again.
        if (  impl_ == null) {
            try {
                impl_ = ch.ralleren.jms.strategy.ConnectionFactory.create(
                    params_.provider_, domain_);
            }
            catch( Exception e) {
                throw new IBusJMSException(
                    "Error in TopicConnectionFactory provider: " + e.getMessage());
            }
        }

        return impl_;
	}


	/**
	 *  Gets the provider-specific implementation of the JMS specification.
	 *
	 *  @return Provider-specific implementation of the JMS specification.
	 */
	public synchronized String getProvider()
	{
		return params_.provider_;
	}


	/**
	 *  Sets the provider-specific implementation of the JMS specification.
	 *
	 *  @param val  Provider-specific implementation of the JMS specification.
	 *  @see #getProvider
	 */
	public synchronized void setProvider(String val)
	{
        // Drops the cached provider factory so the next getImpl builds one for the new provider.
        // Connections already created keep theirs.
        impl_ = null;
		params_.provider_ = val;
	}


	/**
	 *  Gets the JMS ClientID for identification of durable topic subscriptions,
	 *  and for other implementation-specific tasks.
	 *
	 *  @return JMS ClientID
	 */
    public synchronized String getClientID()
	{
		return params_.clientID_;
	}

	/**
	 *  @see #getClientID
	 */
	public synchronized void setClientID( String clientID) throws JMSException
	{
		// No uniqueness check happens here. Every connection from this factory starts with this
		// ID, and uniqueness is enforced only by IBusConnection.setClientID.
		params_.clientID_ = clientID;
	}

	public synchronized String getServerName()
	{
		return params_.serverName_;
	}
	public synchronized void setServerName(String val)
	{
		params_.serverName_ = val;
	}


    /**
     * @return Interval to sleep between connect tries
     */
    public synchronized String getConnectTryInterval()
	{
		return params_.connectTryInterval_;
	}
    /**
     * @return Maximum number of connect tries, each attempt separated
     * by ConnectTryInterval
     */
    public synchronized String getMaxConnectTries()
	{
		return params_.maxConnectTries_;
	}
    /**
     * @return true if reconnects are enabled.
     */
    public synchronized boolean getEnableReconnect()
	{
		return params_.enableReconnect_;
	}

    /**
     * @param val Interval to sleep between connect tries
     */
    public synchronized void setConnectTryInterval(String val)
	{
		params_.connectTryInterval_ = val;
	}
    /**
     * @param val Maximum number of connect tries, each attempt separated
     * by ConnectTryInterval
     */
    public synchronized void setMaxConnectTries(String val)
	{
		params_.maxConnectTries_ = val;
	}
    /**
     * @param val true to enable reconnects
     */
    public synchronized void setEnableReconnect(boolean val)
	{
		params_.enableReconnect_ = val;
	}

	/**
	 * @return TCP port number of a IBus server.
	 */
	public synchronized String getServerPort()
	{
		return params_.serverPort_;
	}
	/**
	 * @param val TCP port number of a IBus server.
	 */
	public synchronized void setServerPort(String val)
	{
		params_.serverPort_ = val;
	}

	/**
	 *  Gets the transport type of the connection to the servers.
	 *
	 * @return String containing the type of transport being used to connect.
	 */
    public synchronized String getServerTransportType()
	{
		return params_.serverTransportType_;
	}
	/**
	 *  Sets the transport type of the connection to the servers.
	 *
	 *  @param val Sets the transport type of the connection to the servers.
	 */
    public synchronized void setServerTransportType(String val)
	{
		params_.serverTransportType_ = val;
	}

	/**
	 *  Gets the quality of service configured for the given server transport type.
	 *
	 * @return String containing the quality of the transport.
	 */
    public synchronized String getServerTransportQOS(String transportType)
	{
	    // Reads the domain configuration on each call and ignores the transport type set on this
	    // factory.
	    IBusConnectionConfig config = IBusConnectionConfig.lookup(domain_);
	    return config.getServerTransportQOS(transportType);
	}


    /**
     * Gets the number of DUPS_OK messages that can be processed at
     * one time, for each DUPS_OK session in this connection without sending
     * an "Ack" message to the router.
     */
    public synchronized int getDupsOKBunchSize()
        { return params_.dupsOKBunchSize_; }
    /**
     * @param val Number of DUPS_OK messages that will be processed by
     * a session for this connection without sending an "Ack" message
     * to the router.
     */
    public synchronized void setDupsOKBunchSize(int val)
        { params_.dupsOKBunchSize_ = val; }

    /**
     * @return Maximum MessageListener threads per connection.
     */
    public synchronized int getMaxListenerThreadsPerConnection()
        { return params_.maxListenerThreadsPerConnection_; }
    /**
     * @param val  Maximum MessageListener threads per connection.
     */
    public synchronized void setMaxListenerThreadsPerConnection(int val)
        { params_.maxListenerThreadsPerConnection_ = val; }

    /**
     * Gets the number of messages from a message listener
     * upon which the length of the time slice will be
     * based for the initial run of the listener, or
     * after timing out and waiting to be restarted.
     */
    public synchronized int getNumMessagesPerListenerTimeSlice()
        { return params_.numMessagesPerListenerTimeSlice_; }
    public synchronized void setNumMessagesPerListenerTimeSlice(int val)
        { params_.numMessagesPerListenerTimeSlice_ = val; }

    // --- JMS 1.1: the topic and queue factories hand on to their own create...Connection ---

    public javax.jms.Connection createConnection() throws JMSException
	{
		if (this instanceof javax.jms.TopicConnectionFactory)
			return ((javax.jms.TopicConnectionFactory) this).createTopicConnection();
		if (this instanceof javax.jms.QueueConnectionFactory)
			return ((javax.jms.QueueConnectionFactory) this).createQueueConnection();
		throw new javax.jms.IllegalStateException("No domain: use a topic or queue connection factory");
	}

    public javax.jms.Connection createConnection(String userName, String password) throws JMSException
	{
		if (this instanceof javax.jms.TopicConnectionFactory)
			return ((javax.jms.TopicConnectionFactory) this).createTopicConnection(userName, password);
		if (this instanceof javax.jms.QueueConnectionFactory)
			return ((javax.jms.QueueConnectionFactory) this).createQueueConnection(userName, password);
		throw new javax.jms.IllegalStateException("No domain: use a topic or queue connection factory");
	}
}
