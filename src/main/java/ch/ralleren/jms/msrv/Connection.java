package ch.ralleren.jms.msrv;

import ch.ralleren.ibus.Channel;
import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.ConnectionRestoredException;
import ch.ralleren.ibus.NotRegisteredException;
import ch.ralleren.ibus.ProtocolStackManager;
import ch.ralleren.ibus.PublishEvent;
import ch.ralleren.ibus.PublishListener;
import ch.ralleren.ibus.Publisher;
import ch.ralleren.ibus.Requester;
import ch.ralleren.ibus.Response;
import ch.ralleren.ibus.SignalEvent;
import ch.ralleren.ibus.SignalListener;
import ch.ralleren.ibus.Subscriber;
import ch.ralleren.ibus.protocol.ProtocolStack;
import ch.ralleren.ibus.protocol.event.ConnectionEvent;
import ch.ralleren.ibus.util.InetHelper;
import ch.ralleren.jms.DisconnectedException;
import ch.ralleren.jms.IBusConnection;
import ch.ralleren.jms.IBusJMSException;
import ch.ralleren.jms.IBusJMSIOException;
import ch.ralleren.jms.IBusMessage;
import ch.ralleren.jms.ReconnectException;
import ch.ralleren.jms.ServerDiedException;
import ch.ralleren.jms.config.ConnectionParameters;
import ch.ralleren.jms.config.IBusConnectionConfig;
import ch.ralleren.util.id.GlobalId;
import ch.ralleren.util.jmscommand.Command;
import ch.ralleren.util.log.Log;

import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.TooManyListenersException;
import java.util.Vector;

import javax.jms.JMSException;

/**
 * Connection to the message server. It first sends commands over a bootstrap requester on
 * COMMAND_TOPIC. It then switches to the to-server and to-client channels named in the connect
 * reply. It listens for channel signals, which trigger restore or loss handling, and for publish
 * events, which carry incoming commands. connected_ and serverDied_ are waited on through this
 * object's monitor, and notifyAll wakes the waiters.
 */
public class Connection extends ch.ralleren.jms.strategy.Connection implements SignalListener, PublishListener {
    private static Log                   log_;

    static {
    	log_ = Log.getLog("msrv.Connection");
    }

    private boolean              firstConnect_ = true; // true = waiting for first connect. 

    private static final byte[]  emptyObj_     = new byte[0];

    private GlobalId             guid_ = null;

    public static final boolean  FAIL_ON_DISCONNECT  = true;
    public static final boolean  BLOCK_ON_DISCONNECT = false;

    public static final String   COMMAND_TOPIC = "/MSRV/tomsrv/connect";
    private String               QOS_UPPER = "DISPATCH(throttling=0):ROAMC";

	private static final String CONNECT_PROTOCOL_OBJECT_NAME = "ROAMC";

	private static int connectionIdCnt_ = 0;
	private static final Object connectionIdSyncObj_ = new Object();

    private String               userName_ = null;
    private String               password_ = null;
    private String               qos_ = null;
    
    protected Channel            commandChannel_  = null;
    protected Channel            receiveChannel_  = null;
    protected Publisher          commandPublisher_ = null;
    protected Requester          commandRequester_ = null;
    protected Requester          connectionRequester_ = null;
    protected Subscriber         messageSubscriber_ = null;
    protected ChannelURL         consumerChannel_;
    
    ConnectionParameters         config_;

    private int                  nextConsumerID_ = 1;
    private Hashtable 			 sessions_ = new Hashtable();
    private Hashtable            consumers_ = new Hashtable();
    private Hashtable            producers_ = new Hashtable();
    private int                  lastServerSignal_ = 0;
    private boolean              connected_ = false;
    private Thread               connectThread_ = null;
    private boolean              serverDied_ = false;
    private transient long       messageServerIncarnation_ = 0;
    
    // Statistic fields.
    private int                  producerStopFlowSeen_  = 0;
    private int                  producerStartFlowSeen_ = 0;
    
    public static final String   PRODUCER_STOP_FLOW_SEEN   = "producerStopFlowSeen";
    public static final String   PRODUCER_START_FLOW_SEEN  = "producerStartFlowSeen";

    //-----------------------------------------------------------------------------
    
    public Connection(IBusConnection iBusConnection,
    				  String clientID,
                      int domain,
                      ConnectionParameters config) {
        super(iBusConnection, clientID, domain);
        
        try {
        	// A clone is kept. If cloning is refused, the caller's instance is shared instead.
        	config_ = (ConnectionParameters) config.clone();
        } catch (CloneNotSupportedException e) {
        	log_.warn("Can't clone ConnectionParameters");
        	config_ = config;
        }
    }

    public String getProductName() { 
    	return "iBus//MessageServer"; 
    }

    /**
     * Process a single request to the message server.
     */
    Command request(Command command) throws JMSException {
        if (serverDied_) throw new ServerDiedException("Server Died, aborting request");
        synchronized (this) {
            // connectThread_ is the thread running internalConnect, and it must pass here while
            // connected_ is false, because the connect command itself goes through request()
            // before finishConnect sets connected_. Any other thread waits until reconnect
            // completes or the server is marked dead.
            if (!connected_ && Thread.currentThread() != connectThread_) {
            	log_.info("request: ", "Calling waitForReconnect before request ", command);
                waitForReconnect();
            }
        }
        log_.info("request: ", "request: ", command);
        command.selfCheck();
        try {
        	Vector replyVector = commandRequester_.request(command);
            Command reply = null;
      	
            // An empty reply vector is raised as CommunicationException and leaves as
            // IBusJMSIOException. With more than one reply, only the first is used after the panic
            // log.
            if (replyVector.size() == 0) {
                throw new CommunicationException("Zero length reply = server crashed.");
            } else if (replyVector.size() != 1) {
                // should never happen
            	log_.panic("request: ", "Reply not length 1 for ", command.getName(), "; actual length=" + replyVector.size());
            }
            Response response = (Response) replyVector.elementAt(0);
            reply = (Command) response.getObject();
            log_.info("request: ", "reply: ", reply);
            reply.selfCheck();
            // A type 2 reply is only logged here. requestSuccess is the path that turns
            // non-success replies into exceptions.
            if (reply.getType() == Command.CMD_FAILURE) {
                // In theory, many of these errors should be 
                // locked against concurrent access from multiple
                // threads, but it'd be easiest to first see if there's
                // any problem in real-life, rather than make everything thread
                // safe and get the overhead as well.
            	log_.warn("request: ", "request failed: ", reply);
            }
            return reply;
        } catch (ClassCastException e) {
            throw new IBusJMSException("Reply from server wasn't a Command?", e);
        } catch (ConnectionRestoredException e) {
        	log_.info("Connection lost and restored while processing ", command.getName(), " command.");
            throw new ReconnectException(e.getMessage());
        } catch (CommunicationException e) {
            throw new IBusJMSIOException(e.getMessage());
        } catch (NotRegisteredException e) {
            // Should not happen as long as the closed flag is set.
            throw new IBusJMSIOException(e.getMessage());
        }
    }

    /**
     * As request(), but de-marshals a FAILURE return and throws
     * as a JMSException, or returns the result if success.
     */
    Command requestSuccess(Command command) throws JMSException {
        Command reply = request(command);
        // Any reply type other than 1 goes to ServerUtils.throwServerException.
        if (reply.getType() != Command.CMD_SUCCESS) {
            ServerUtils.throwServerException(reply);
        }
        return reply;
    }

    /**
     * Process a request and don't wait for response of any kind.
     * If the connection is closed or closing an exception is thrown,
     * The request will be ignored.
     * Marshals a single outgoing message. 
     * This method doesn't throw on a disconnect condition.
     */
    void push(Command command) throws JMSException {
        push(command, BLOCK_ON_DISCONNECT);
    }

    /**
     * Process a request and don't wait for response of any kind.
     * If the connection is closed or closing an exception is thrown,
     * The request will be ignored.
     * Marshals a single outgoing message. 
     * This method can be used with either BLOCK_ON_DISCONNECT or 
     * FAIL_ON_DISCONNECT.
     */
    void push(Command command, boolean disconnectHandling) throws JMSException {
    	log_.info("push: ", command);
        if (serverDied_) throw new ServerDiedException("Server Died, aborting request");
        command.selfCheck();
        synchronized (this) {
            // With BLOCK_ON_DISCONNECT the caller waits for reconnect. With FAIL_ON_DISCONNECT it
            // gets a ReconnectException at once.
            if (!connected_) {
                if (disconnectHandling == FAIL_ON_DISCONNECT) {
                    throw new ReconnectException("push: FAIL_ON_DISCONNECT requested");
                } else {
                    waitForReconnect();
                }
            }
        }
        
        // Message is now sent as ByteArray dataObject, with JMS headers
        // in Properties. So the two should not be found together and it's probably
        // better to remove the message body from the Command.  This is used 
        // during reconnect to resend the original message.
        
        byte[] msg = command.getBytes(Command.FIELD_MESSAGE);
        // The body bytes are read once, before the loop, because the first pass replaces the
        // command's message field with emptyObj_. A retry after ConnectionRestoredException
        // rebuilds the properties from the saved msg, so the resent command still carries the
        // original body.
        while (true) {
            try {
                // Create a Publication object
                Properties props = null;
                // A command without a body is published with null properties and left unchanged.
                if (msg != null) {
                    props = new Properties();
                    props.put("PROP_JMS_MESSAGE", (Object) msg);
                    command.setObject(Command.FIELD_MESSAGE, emptyObj_);
                }
                commandPublisher_.publish(command, props);
                return;
            } catch (ConnectionRestoredException e) {
                // Wait until we've reconnected and redo command.
                waitForReconnect();
                log_.info("push: ", "Retrying send of command ", command);
            } catch (CommunicationException e) {
                throw new IBusJMSIOException(e.getMessage());
            } catch (NotRegisteredException e) {
                // Should not happen as long as the closed flag is set.
                throw new IBusJMSIOException(e.getMessage());
            }
        }
    }

    /**
     * Tell server we have revised our client id.
     */
    public void setClientID(String clientID) throws JMSException {
        super.setClientID(clientID);
        Command req = Command.create(Command.CMD_SET_CLIENT_ID);
        req.setString(Command.FIELD_CLIENT_ID, clientID);
        // A ReconnectException is swallowed because internalConnect sends getClientID() with every
        // connect, including the one made by restoreConnectionState.
        try {
            requestSuccess(req);
        } catch (ReconnectException e) {
            // clientID will be set during restore connection state.
        	log_.junk("Set of client ID failed, should be done in reconnect.");
        }
    }

    // Get next consumer ID
    int assignConsumerID() {
        // IDs start at 1 and rise by one per call.
        return nextConsumerID_++;
    }

    /** internal routine, but also used for testing connections */
    public ch.ralleren.jms.strategy.Session createSession(boolean transacted) throws JMSException {
		ch.ralleren.jms.strategy.Session s = new Session(this, transacted);
		// The session is both key and value. restoreConnectionState walks the values, and
		// removeSession removes by the same key.
		sessions_.put(s,s);
		return s;
    }

    public void doConnect() throws JMSException {
        doConnect(null, null);
    }
    
    private String getServerQOS() throws JMSException {
    	IBusConnectionConfig connectionConfig = IBusConnectionConfig.lookup(getDomain());
    	String transportQOS = connectionConfig.getServerTransportQOS(config_.serverTransportType_);
	    log_.info("Transport QOS for type " 
	    		+ config_.serverTransportType_ + "=" + transportQOS);
	    // We want the connectionID set in ROAMC protocol options.
        int connId = 0;
        // The counter is static, so every QOS built in this JVM gets a distinct connectionid
        // starting at 0, whichever Connection builds it.
        synchronized (connectionIdSyncObj_) {
      	  connId = connectionIdCnt_++;
        }
        // With id 0 and a transport QOS T, this gives
        // "DISPATCH(throttling=0):ROAMC(connectionid=0):T" before aliases are expanded.
        String qos = QOS_UPPER + "(connectionid=" + connId + ")" + ":" + transportQOS;
	    log_.info("getServerQOS: ", "server qos=", qos);
	    try {
    	    qos = ProtocolStackManager.expandAliases(qos);
        } catch (MalformedURLException e) {
           String message = "Bad QOS configured = " + qos;
           log_.warn(message, ": ", e);
           throw new IBusJMSException(message, e);
        }
        String s;
		// tryinterval and maxtry are set only when configured. reconnect is always set, to 1 or 0.
		if ((s = config_.connectTryInterval_) != null)
        	qos = ProtocolStackManager.setProtocolOption(qos, "ROAMC", "tryinterval=" + s);
		if ((s = config_.maxConnectTries_) != null)
        	qos = ProtocolStackManager.setProtocolOption(qos, "ROAMC", "maxtry=" + s);
    	qos = ProtocolStackManager.setProtocolOption(qos, "ROAMC", "reconnect=" + (config_.enableReconnect_ ? "1" : "0"));
        
        // resetChannels parses this layout back to find the protocol stack key, so a change to the
        // prefix or separators must be mirrored there.
        qos = "ibus:" + qos + "://"
        	+ config_.serverName_ + ":" + InetHelper.getPort(config_.serverPort_);
        
        log_.info("getServerQOS: ", "qos: ", qos);
        return qos;
    }

    long getMessageServerIncarnation() {
        return messageServerIncarnation_;
    }

    void setMessageServerIncarnation(long value) {
    	log_.info("setMessageServerIncarnation(" + value + ")");
        messageServerIncarnation_ = value;
    }

    private synchronized void restoreConnectionState() throws JMSException {
        // Detaching this listener first stops the old subscriber from feeding events into
        // dispatchCommand while state is rebuilt. internalConnect creates a new subscriber with
        // this as its listener.
        messageSubscriber_.setChannel(null);
        messageSubscriber_.removePublishListener(this);
        commandPublisher_.dispose();
        commandChannel_ = null;
        // The bootstrap requester is kept so setupInitialConnection can reuse it. Only a requester
        // made by setupFinalConnection is disposed here.
        if (commandRequester_ != connectionRequester_)
        	commandRequester_.dispose();
        commandRequester_  = null;
        receiveChannel_  = null;
        
        internalConnect(userName_, password_);
        Enumeration e;
        for (e = sessions_.elements(); e.hasMoreElements();) {
            Session s = (Session) e.nextElement();
            s.restoreConnectionState();
        }
        for (e = producers_.elements(); e.hasMoreElements();) {
            Producer p = (Producer) e.nextElement();
            p.restoreConnectionState();
        }
        for (e = consumers_.elements(); e.hasMoreElements();) {
            IBusMessageListener l = (IBusMessageListener) e.nextElement();
            l.restoreConnectionState();
        }
        // connected_ becomes true only after every session, producer and consumer is restored, so
        // threads held in waitForReconnect resume against a rebuilt connection. notifyAll wakes
        // them.
        finishConnect();
        notifyAll();
    }
    
    public synchronized void doConnect(String userName, String password) throws JMSException {
    // when connecting for the first time the client ID must already be set
       
    	internalConnect(userName, password);
        finishConnect();
    }

    public void finishConnect() {
    	log_.info("finishConnect: thread=" + Thread.currentThread() + " connected_ = true");
        connectThread_ = null;
        connected_ = true;
    }

    private void internalConnect(String userName, String password) throws JMSException {
        if (connected_) 
        	log_.warn("doConnect: ", "already connected?");
        // connected_ is cleared and this thread recorded so request() lets the connect command
        // through while other callers block.
        connected_ = false;
        connectThread_ = Thread.currentThread();

        userName_ = userName;
        password_ = password;
        try {
            setupInitialConnection();
            
            Command reply = null;
            // Only a ReconnectException repeats the connect command. Any other JMSException resets
            // the channels and is rethrown, and the outer catch then wraps it, like every other
            // failure here, in IBusJMSException.
            while (reply == null) {
                Command req = Command.create(isPubSub() ? 4 : 32);
                if (userName != null) {
                    req.setString(Command.FIELD_LOGIN,	userName);
                    req.setString(Command.FIELD_PASSWORD, password);
                }
                if (getClientID() != null) {
                    req.setString(Command.FIELD_CLIENT_ID, getClientID());
                }
                // After setupFinalConnection has run once, every connect carries the retry flag
                // and the guid_ taken from the last connect reply.
                if (!firstConnect_) {
                	// TODO - for all restores, which is cleanest way to signal that
                	// connect is a retry?
                	req.setBoolean(Command.FIELD_RETRY, true);
                	req.setObject(Command.FIELD_GU_CONNECTION_ID, guid_); 
                }
                try {
                    reply = requestSuccess(req);
                    try {
                        // When the reply has no incarnation, the previous value stays, which is 0
                        // until one is received.
                        setMessageServerIncarnation(reply.getLong(Command.FIELD_MESSAGE_SERVER_INCARNATION));
                    } catch (NullPointerException e) {
                        // This means we are connected to an "old" MSRV that
                        // does not support the messageServerIncarnation...
                        log_.info("doConnect: ", "No incarnation from server.");
                    }
                } catch (ReconnectException e) {
                    // Occurs because in first connect there no way to register
                    // for SessionLifetime with message server - we must build
                	// session again from scratch and retry command.
                	log_.junk("Initial connect failed, need to retry?");
                    reply = null;
                } catch (JMSException e) {
					log_.warn("doConnect: ", "Error setting up connection, doing disconnect.");
                    try {
                        resetChannels();
                    } catch (JMSException de) {
                    	log_.junk("Error in disconnect, proceeding: " + de);
                    }
                    throw e;
                }
            }

            // Once connected, there's a single pair of bi-directional channels we use

            setupFinalConnection(reply);
            
        } catch (Exception e) {
            throw new IBusJMSException("Error connecting to server", e);
        }
    }
    
    /**
     * The bootstrap connection is used to create the final connection.
     * Creates a virtual connection, assumes we are either unconnected
     * initially, or calling inside connection restore.
     */
    protected void setupInitialConnection() throws JMSException, MalformedURLException {
        // connectionRequester_ is null only on the first connect and after resetChannels, so only
        // then is a new QOS with a new connection id built. A restore finds it still set and
        // reuses the same qos_ and connection id.
        if (connectionRequester_ == null) {
            qos_ = getServerQOS();
            ChannelURL url = new ChannelURL(qos_ + COMMAND_TOPIC);
            commandChannel_ = new Channel(url);
            log_.info("setupInitialConnection: ", "bootstrap commandChannel: ", url);
            commandRequester_ = new Requester(commandChannel_);
            connectionRequester_ = commandRequester_;
        } else {
            commandRequester_ = connectionRequester_;
        }
    }        

    /**
     * Create final connection for all future commands.
     * For restore, creates a bare-bones client and makes sure it
     * has selected publisher, reply subscriber, and message subscriber.
     * 
     * @throws MalformedURLException 
     * @throws TooManyListenersException
     */
    protected void setupFinalConnection(Command reply) throws MalformedURLException, TooManyListenersException {
        String toServerTopic = reply.getString(Command.FIELD_CONNECTION_TOPIC_TOSERVER);
        ChannelURL toServerUrl = new ChannelURL(qos_ + toServerTopic);
        String toClientTopic = reply.getString(Command.FIELD_CONNECTION_TOPIC_TOCLIENT);
        ChannelURL toClientUrl = new ChannelURL(qos_ + toClientTopic);

        commandChannel_ = new Channel(toServerUrl);
        receiveChannel_ = new Channel(toClientUrl);
        log_.info("setupFinalConnection: ", "real commandChannel: ", toServerUrl);
        log_.info("setupFinalConnection: ", "toClient URL: ", toClientUrl);
       
        commandRequester_ = new Requester(commandChannel_);
        commandPublisher_ = new Publisher(commandChannel_);
       
        messageSubscriber_ = new Subscriber(receiveChannel_);
        messageSubscriber_.addPublishListener(this);
        // guid_ is taken from each connect reply and sent back on the next retry connect.
        guid_ = (GlobalId) reply.getObject(Command.FIELD_GU_CONNECTION_ID);
        
        // The signal listener shouldn't change even across failovers
        if (firstConnect_)
    	   commandChannel_.getProtocolStack().registerSignalListener(this);
        // Clearing this makes every later internalConnect send the retry fields and skip signal
        // listener registration.
        firstConnect_ = false;		
    }

    //-----------------------------------------------------------------------------
    
    void addConsumer(IBusMessageListener c) {
        // A duplicate ID replaces the earlier listener and is logged as a panic.
        Object old = consumers_.put(new Integer(c.getID()), c);
        if (old != null) {
        	log_.panic("Consumer ID " + c.getID() + " already in hash table.");
        }
    }
    
    void removeConsumer(IBusMessageListener c) {
        Integer id = new Integer(c.getID());
        log_.info("removeConsumer: ID=", id);
        Object old = consumers_.remove(id);
        if (old == null) {
        	log_.warn("Consumer wasn't in hash table. ID=", id, ", Hash table size=" + consumers_.size());
        }
    }

    //-----------------------------------------------------------------------------
    
    void addProducer(Producer p) {
        // A duplicate producer ID silently replaces the earlier entry.
        producers_.put(new Integer(p.getID()), p);
    }
    
    void removeProducer(Producer p) {
        Integer id = new Integer(p.getID());
        Object old = producers_.remove(id);
        if (old == null) {
        	log_.warn("Producer wasn't in hash table. ID=", id, ", Hash table size=" + producers_.size());
        }
    }

    //-----------------------------------------------------------------------------
    
    void removeSession(Session s) {
    	Object old = sessions_.remove(s);
        if (old == null) {
        	log_.panic("Session wasn't in hash table."); 
    	}
    }

    //-----------------------------------------------------------------------------
    
    /**
     * Consumes an incoming iBus event, from the runtime's asynchronous mechanism.
     * The event is unpackaged and then a series of dispatch methods is
     * called, one for each message or command type we expect to receive
     */
    public void handlePublishEvent(PublishEvent event) {
        // Events arriving after close are dropped before unpacking.
        if (isClosed()) {
        	log_.info("Ignoring late message.");
        	return;
        }
        Command command = MessageUtils.unpackPublishEvent(event);
        dispatchCommand(command, event);
    }    
    
    // This seperate dispatch of the argument unpack allows
    // easier testing with unknown Command types
    public void dispatchCommand(Command command, PublishEvent event) {
        if (isClosed()) return;
        
        log_.info("dispatchCommand: ", command);
        if (command.getType() == Command.CMD_CONSUME_MESSAGE) {
            // regular message - need to decide who gets it.
            dispatchMessage(event, command);
        } else if (command.getType() == Command.CMD_CONSUME_ERROR) {
            // Not necessarily fatal - - stop message delivery?
            dispatchError(command);
        } else if (command.getType() == Command.CMD_STOP_PRODUCE
          || command.getType() == Command.CMD_START_PRODUCE) {
              // Vector of producer ID's is marked 
            dispatchFlowControl(command);
        } else if (command.getType() == Command.CMD_END_OF_QUEUE) {
        	// Queue browser events sent to single consumer
            dispatchEndOfQueue(command);
        } else {
        	log_.warn("Didn't expect to receive Command of type " + command.getName());
        }
    }
    
    //-----------------------------------------------------------------------------
    
    private void dispatchMessage(PublishEvent event, Command command) {
        IBusMessage msg;

        try {
            msg = MessageUtils.unpackMessage(command, event.getProperties(), getDomain());
            // the server flags a message it delivers again
            if (Boolean.TRUE.equals(command.getObjectProperty("JMSRedelivered")))
                msg.setJMSRedelivered(true);
        } catch (JMSException e) {
        	log_.warn("Error unpacking incoming message: ", e);
            return;
        }
        msg.setIBusEvent(event);
        // Queue messages can be received more than once
        msg.setJMSXDeliveryCount(1);
        msg.setMessageServerIncarnation(getMessageServerIncarnation());

        int[] consumerIDs = command.getIntegers(Command.FIELD_CONSUMER_IDS);

        // The level check skips building the id list when it would not be logged.
        if (log_.isLogging(10)) {
        	StringBuffer ids = new StringBuffer();
        	for (int i = 0; i < consumerIDs.length; i++) {
        		Integer j = new Integer(consumerIDs[i]);
        		ids.append(" ");
        		ids.append(j.toString());
        	}
            log_.info("destination ", msg.getJMSDestination(), ", consumer IDs=", ids);
        }

        // Checked again after unpacking, since the connection may have closed in the meantime.
        if (isClosed()) {
        	log_.info("Ignoring late command.");
        	return;
        }
        
        // The same msg instance goes to every listed consumer. An exception from one consumer is
        // logged so the others still receive the message.
        for (int i = 0; i < consumerIDs.length; i++) {
            Integer j = new Integer(consumerIDs[i]);
            IBusMessageListener l = (IBusMessageListener) consumers_.get(j);
            if (l != null) {
               String realDestination = (String) command.getObjectProperty("JMSDestination");
               try {
                   l.onMessage(msg, realDestination);
               } catch (Exception e) {
                  // This should never happen since the
                  // connection should be handling all anticipated exceptions.
            	  log_.warn("dispatchMessage", "Error handling incoming message: ", e);
               }
            } else {
                // This message was for a consumer that just unregistered, ignore it.
                // It is also in this section of code to trap any messages from
                // old connections.  As soon as another doReconnect() was done after
                // that, the old ID's would be flushed.
                log_.info("Consumer ", j, " not found (late message)");
            }
        }
    }
    
    private void dispatchError(Command command) {
        command.getString(Command.FIELD_EXCEPTION_CLASS);

        /** Do we need to do anything here.  At this time we probably should log
         * the error if it has not already been done.
         */

        getIBusConnection().onException(
            new IBusJMSException(
               "Error in MessageServer: " + command.getString(Command.FIELD_TEXT)));
    }
    
    //-----------------------------------------------------------------------------
    
    private void dispatchFlowControl(Command command) {
        int[] producerIDs = command.getIntegers(Command.FIELD_PRODUCER_IDS);
        if (log_.isLogging(10)) {
        	StringBuffer ids = new StringBuffer();
        	for (int i = 0; i < producerIDs.length; i++) {
        		Integer j = new Integer(producerIDs[i]);
        		ids.append(" ");
        		ids.append(j.toString());
        	}
           	log_.info("dispatchFlowControl: ", "producer IDs=", ids);
        }
        
        if (isClosed()) {
        	log_.info("Ignoring late command.");
        	return;
        }
        
        // Counters count producer updates, not commands. A command naming three known producers
        // adds three, and unknown IDs add nothing.
        for (int i = 0; i < producerIDs.length; i++) {
            Integer j = new Integer(producerIDs[i]);
            Producer p = (Producer) producers_.get(j);
            if (p == null) {
            	log_.info("Flow control received for non-existent publisher.");
            } else if (command.getType() == Command.CMD_START_PRODUCE) {
            	producerStartFlowSeen_++;
                p.startFlow();
            } else {
            	producerStopFlowSeen_++;
                p.stopFlow();
            }
        }
    }
    
    //-----------------------------------------------------------------------------
    
    private void dispatchEndOfQueue(Command command) {
        Integer id = new Integer(command.getInteger(Command.FIELD_CONSUMER_ID));
        QueueBrowserListener l = (QueueBrowserListener) consumers_.get(id);
        // An unknown consumer ID is ignored without logging.
        if (l != null) {
            l.onEndOfQueue();
        }
    }

    //-----------------------------------------------------------------------------
    
    /**
     * doDisconnect is called after notify to critical threads handlePublishEvent
     * and doReconnect performed, so we know no further processing is occuring.  
     * Note that the closed_ flag is always changed while we have this connection
     * object locked (and we do too).  This means we never set the closed_ flag 
     * while some other thread is executing a critical method.
     */
    public void doDisconnect() throws JMSException {
        Command req = Command.create(isPubSub() ? 3 : 31);
        // A failed disconnect command is ignored so resetChannels always runs.
        try {
            requestSuccess(req);
        } catch (JMSException e) {
        	log_.junk("Ignoring error in close.");
        }
        resetChannels();
    }

    // Delete channels and protocol stack.
    private void resetChannels() throws JMSException {
        if (commandChannel_ != null) {
        	// This undoes the signal listener registration made on the first connect.
        	ProtocolStack stack = commandChannel_.getProtocolStack();
        	if (stack != null
        	 && stack.isRegisteredSignalListener(this))
        	  stack.unregisterSignalListener(this);
        	commandChannel_ = null;
        }
        if (commandPublisher_ != null) {
        	commandPublisher_.dispose();
        	commandPublisher_ = null;
        }
        if (commandRequester_ != null) {
        	commandRequester_.dispose();
        	commandRequester_ = null;
        }
        if (connectionRequester_ != null) {
        	connectionRequester_.dispose();
        	connectionRequester_ = null;
        }
        if (messageSubscriber_ != null) {
        	messageSubscriber_.removePublishListener(this);
        	messageSubscriber_.setChannel(null);
        }
        consumerChannel_  = null;

        // Remove the protocol stack so that the next connect
        // recreates the transport connection.
        Object result = ProtocolStackManager.removeProtocolStack(qos_.substring(5,qos_.indexOf("//") - 1));
        log_.info("resetChannels: ", "ProtocolStack removed: ", result);
    }

    public void doStart() throws JMSException {
    }
    public void doStop() throws JMSException {
    }
    public void doClose() {
        synchronized (this) {
            // Wakes threads in waitForReconnect so they re-check connected_ and serverDied_.
            notifyAll();
        }
    }

    //-----------------------------------------------------------------------------
      
    /**
     * This listener is called when a signal occurs from the iBus channel.
     * Here we check if it means the connection state has to be restored
     * or the connection is lost.
     */
    public void handleSignalEvent(SignalEvent event) {
    	if (event.getObject() == null
    	 || ! (event.getObject() instanceof ConnectionEvent)) return;
    	
        ConnectionEvent ce = (ConnectionEvent) event.getObject();
        int signal = ce.getSignal();
        // A repeated signal value is dropped, so each change is handled once. lastServerSignal_
        // starts at 0, so the first signal of any other value is handled.
        if (signal == lastServerSignal_) {
        	return;
        }
        lastServerSignal_ = signal;
        
        JMSException e = null;
        log_.info("handleSignalEvent: signal = " + signal);
        
        // Name and port are only used in error reporting.
        String name = (config_.serverName_ == null) ? "localhost" : config_.serverName_;
        // These defaults only feed the exception texts.
        String strServerPort = (config_.serverPort_ == null) ? "8733" : config_.serverPort_;
        
        // On success the ReconnectException is only reported to the exception listener. A
        // ReconnectException during restore leaves the connection disconnected and reports
        // nothing. Any other failure marks the server dead.
        if (signal == 2) {
            e = new ReconnectException("Connection to server " + name + " on port " + strServerPort + " reestablished.");
        	try {
        		restoreConnectionState();
			} catch (ReconnectException re) {
				// Something awful such as socket closed occurred -
				// treat this as a disconnect.
				log_.info("handleSignalEvent: ", "CommunicationException on restoring connection state: ", re);
	            connected_ = false; 
		        e = null;
			} catch (JMSException je) {
				log_.warn("handleSignalEvent: ", "error while restoring connection state: ", je);
	             e = new ServerDiedException("Fatal error while restoring connection state: " + je);
	        	log_.info("handleSignalEvent: ", "thread=" + Thread.currentThread() + " connected_ = false");
	            connected_ = false;
	            serverDied_ = true;
			}
        } else if (signal == 3) {
            e = new DisconnectedException("Connection to server " + name + " on port " + strServerPort + " lost, attempting to reconnect.");
        	log_.info("handleSignalEvent: ", "thread=" + Thread.currentThread() + " connected_ = false");
            connected_ = false; 
        } else if (signal == 4) {
            e = new ServerDiedException("Connection to server " + name + " on port " + strServerPort + " permanently lost, giving up.");
        	log_.info("handleSignalEvent: ", "thread=" + Thread.currentThread() + " connected_ = false");
        	connected_ = false;
            serverDied_ = true;
        } else if (signal == 1) {
        	// Nothing to do
        } else {
        	log_.warn("Unexpected signal code " + signal);
        }        
        
        // check if one of a group of inconsistencies have been detected and the 
        // server in now in an unrecoverable condition
        if (e instanceof ServerDiedException) {
           // The connection is closed before the ServerDiedException is reported below.
           try {
           	   getIBusConnection().close();
           } catch (JMSException je) {
           	   je.printStackTrace();
           }
        }

        if (e != null) getIBusConnection().onException(e);
    }

    /**
     * Make threads wait until reconnect() happens.  Protected here
     * is that the client can have Synchronous calls like send() and
     * receive() which will return positively, or throw a reconnect
     * exception.  Asynchronous calls like onMessage() are fine, or can
     * be handled another way.
    */
    private synchronized void waitForReconnect() throws JMSException {
        // Interrupts are swallowed, so a waiting thread leaves only once connected_ or serverDied_
        // is set and a notifyAll arrives. restoreConnectionState and doClose issue notifyAll.
        while (!connected_ && !serverDied_) {
            try {
            	log_.info("waitForReconnect: ", "waiting for reconnect to server.");
                wait();
            } catch (InterruptedException e) {
                continue;
            }
        }
        if (serverDied_) {
            throw new JMSException("MessageServer died, connection could not be reestablished.");
        }
    	log_.junk("waitForReconnect: ", "reconnected to server.");
    }

    /**
     * Retrieves the named statistic from this connection.
     * @param name the name of the statistic (see class static variables)
     * @return the type depends on the statistic.
    */
    public int getIntStatistic(String name) throws IllegalArgumentException {
       Object val = getStatistic(name);
       // Both statistics are returned as Integer, so the cast holds. Unknown names throw
       // IllegalArgumentException from getStatistic.
       return ((Integer) val).intValue();
    }

    /**
     * Retrieves the named statistic from this connection.
     * @param name the name of the statistic (class defined)
     * @return an Object representing the value of the stat
    */
    public Object getStatistic(String name) throws IllegalArgumentException {
        if (name.equals(PRODUCER_STOP_FLOW_SEEN)) {
           return new Integer(producerStopFlowSeen_);
        } else if (name.equals(PRODUCER_START_FLOW_SEEN)) {
           return new Integer(producerStartFlowSeen_);
        } else {
           throw new IllegalArgumentException("getStatistic: Unknown statistic: " + name);
        }
    }

    /**
     * Returns a hashtable of all statistics in the system.
     * Key is class-defined string, value is an object of the 
     * appropriate type.
     */
    public Hashtable getStatistics() {
        Hashtable stats = new Hashtable(10);
        stats.put(PRODUCER_STOP_FLOW_SEEN, new Integer(producerStopFlowSeen_));
        stats.put(PRODUCER_START_FLOW_SEEN, new Integer(producerStartFlowSeen_));
        return stats;
    }
}
