package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.AlreadyRegisteredException;
import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.NotRegisteredException;
import ch.ralleren.ibus.internal.PullContext;
import ch.ralleren.ibus.protocol.event.ConnectionEvent;
import ch.ralleren.ibus.protocol.event.MessageEvent;
import ch.ralleren.ibus.protocol.event.ProtocolEvent;
import ch.ralleren.ibus.protocol.event.ProtocolSignalEvent;
import ch.ralleren.ibus.protocol.mux.Connection;
import ch.ralleren.ibus.protocol.mux.Outstanding;
import ch.ralleren.ibus.protocol.mux.ServerConnectionPool;
import ch.ralleren.ibus.util.ChannelURLHelper;
import ch.ralleren.ibus.util.InetHelper;
import ch.ralleren.util.config.Config;
import ch.ralleren.util.log.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/** A protocol stack object that multiplexes several iBus clients over the same connection.
 *
 * PROPERTIES:
 * <dl>
 * <dt>MUX.connection</dt> <dd> if set, a connection is opened to the
 * machine specified in the channel URL. Should always be done for
 * subscribing, but if not, can also be done in publishing. A maximum of
 * one client connection is permitted. (A client may register as publisher
 * and subscriber.)</dd>
 * <dt>MUX.JAVA_MX</dt> <dd> Maximum percentage of -mx java
 * configuration parameter
 * for iBus to throttle message production for this stack object (optional)</dd>
 * <dt>MUX.MAX_MESSAGE_SIZE</dt> <dd> Maximum iBus message size allowed over this
 * stack object.
 *</dd>
 * <dt>MUX.MEMORY_THRESHOLD</dt><dd>Percentage used to scale bytes to
 * be sent over all connections of a stack object before sleeping in case of a publisher</dd>
 * <dt>MUX.SLEEP_INTERVAL</dt><dd>The number of milliseconds iBus shall sleep if 
 * more than MEMORY_THRESHOLD percentage of bytes are in use by its connections</dd>
 * <dt>MUX.SLEEP_COUNT</dt><dd>The number of times iBus shall sleep while waiting for free memory</dd>
 *</dl>
 *
 * @see Connection
 * @see ClientSocketFactory
 * @see ServerSocketFactory
 *
*/
public class MUX extends ProtocolObject {

    /**
      * This property is for internal purposes and is set or unset automatically.
      * It has no specific value attached.
      */
    public static final String PROP_CONNECTION = "MUX.connection";

    /** This property is used to percent of -mx java configuration parameter (optional). */
    public static final String PROP_STACK_MAX_PERCENT_JAVA_MX = "MUX.JAVA_MX";

    /** This property is used to set max message size. 
     * PROP_STACK_MAX_MESSAGE_SIZE not used to get max message size, but only to set
     */
    public static final String PROP_STACK_MAX_MESSAGE_SIZE = "MUX.MAX_MESSAGE_SIZE";

    /** This property is used to set percentage used to scale bytes to be sent over all 
     * connections of a stack object before sleeping.
     */
    public static final String PROP_STACK_MEMORY_THRESHOLD = "MUX.MEMORY_THRESHOLD"; 

    /** This property is used to set the number of millisecond to sleep if more than
     * PROP_STACK_MEMORY_THRESHOLD percentage of bytes are in use by its connections
     */
    public static final String PROP_STACK_SLEEP_INTERVAL = "MUX.SLEEP_INTERVAL";

    /** This property is used to set the number of times iBus shall sleep while waiting for free memory */
    public static final String PROP_STACK_SLEEP_COUNT = "MUX.SLEEP_COUNT";


    public static final Log log_ = Log.getLog("MUX", false);
 


    // The maximum message size for clients is 1GB.
    private static final int MAX_CLIENT_MESSAGE_SIZE = (1024 * 1024 * 1024);


    public MUX() {
	super("MUX");
    }


    /**
     * Chooses client or server mode from "server" (0 = client, 1 = server; default is client). It
     * then loads the factory class named in config and initializes the layer below last. Exactly
     * one of clientFactory_ and serverFactory_ is created, matching the mode.
     */
    public synchronized void dnInit() {
	client_ = true;  // default

        // has parameter been set to zero or one?
        checkNameValueList("server factory");
        Integer intVal;
        if ( (intVal = getValueAsInt("server")) != null) {
            log_.info("dnInit", ": setting server to " + intVal.intValue());

            if ( (intVal.intValue() < 0) || (intVal.intValue() > 1) ) {
                log_.panic("dnInit", ": server must be 0 or 1");
            }

            // Only client mode raises iMaxMessageSize_ here. Server mode keeps -1 unless
            // MUX.MAX_MESSAGE_SIZE is supplied at subscribe time.
            client_ = (intVal.intValue() == 0);
            if ( client_ ) {
              // clients default to the large maximum message size
              iMaxMessageSize_ = MAX_CLIENT_MESSAGE_SIZE;
            }
        }  // else default value already set

	String stringVal = getValueAsString("factory");
	if (stringVal == null) {
	    // The factory name selects a config key in the next step. For example, "plain" leads to
	    // the class named by "ibus.qos.tcp.plain.factory".
	    stringVal = Config.getConfig().getString("ibus.qos.tcp.factory", "plain");
	}

	if((stringVal == null) || (stringVal.equals(""))) {
	    log_.panic("TCP: Factory name is null or empty.");
	}

	String className = 
	    Config.getConfig().getString("ibus.qos.tcp." + stringVal + ".factory");

	if((className == null) || (className.equals(""))) {
	    log_.panic("TCP: Property \"", "ibus.qos.tcp." + stringVal+ ".factory", "\" is null or empty.");
	}

	try {
	    Class cl = Class.forName(className);
	    if(client_) {
		// stringVal.getClass() is String.class, so the factory class needs a static method taking
		// a single String. It is invoked with a null target, which works only for static methods.
		// The factory name itself is the argument.
		Method create = 
		    cl.getMethod("createClientSocketFactory", stringVal.getClass());
		clientFactory_ = (ClientSocketFactory)
		   create.invoke(null, new Object[] { stringVal } );
    	    }
	    else {
		Method create =
		    cl.getMethod("createServerSocketFactory", stringVal.getClass());
		serverFactory_ = (ServerSocketFactory)
		    create.invoke(null, new Object[] { stringVal} );
	    }
	    if (clientFactory_ == null && serverFactory_ == null) {
		log_.panic("No factory created.");
	    }

	} catch(ClassNotFoundException e) {
	    log_.panic("Cannot load factory. CLASS=", className, "; EXCEPTION=", e);
	} catch(NoSuchMethodException e) {
	    log_.panic("Cannot create factory. EXCEPTION=", e);
	} catch(InvocationTargetException e) {
	    log_.panic("Factory failed. EXCEPTION=", e);
	} catch(IllegalAccessException e) {
	    log_.panic("Factory failed. EXCEPTION=", e);
	}

	if (below() != null) {
            below().dnInit();
        }
    }


    // --- void dnPush(ChannelURL channel, MessageEvent msg) ---

    public void dnPush(ChannelURL channel, MessageEvent msg)
	throws CommunicationException, NotRegisteredException {
	log_.junk("dnPush", ": ", channel);
	Connection con;
	// In client mode every channel shares the single clientConnection_. In server mode the pool
	// picks the connection by channel.
	if ((con = getConnection(channel)) != null) {
	    con.send(msg);
	    // After the send over the connection, the same message is also passed to the layer below.
	    if (below() != null) {
		below().dnPush(channel, msg);
	    }
	} else {
	    throw new CommunicationException("No connection for " + channel);
	}
    }



    // --- MessageEvent[] dnPull(ChannelURL channel, MessageEvent msg) ---

    public MessageEvent[] dnPull(ChannelURL channel, MessageEvent msg)
        throws CommunicationException, NotRegisteredException {

	String hostport = 
	    channel.getAddress() + (InetHelper.getPort(channel.getAddressParam()));

	// timeout not yet supported
	int timeout = -1;
	boolean sendFailed = false;

	Connection con;
	if ((con = getConnection(channel)) == null) {
	    log_.info("dnPull", ": no Connection for ", channel);
	    throw new CommunicationException("Connection down.");
	}

	PullContext pctx;
	// The counter is incremented under the lock, so concurrent pulls get distinct ids. The thread
	// name is appended: counter 7 on thread "main" gives "7:main".
	synchronized(this) {
	    pctx = new PullContext
		((new Integer(pullSeqNum_++)).toString()
		+":"+Thread.currentThread().getName());
	}

	try {
	    // The PullContext is written into the request body so the responder can echo it.
	    // dnPullReply writes it into the reply, and the requester matches that reply to its
	    // Outstanding entry by sender id.
	    pctx.writeExternal(msg.outDataStream());
	} catch(IOException e) {
	    log_.warn("dnPull", ": writeObject(PullContext) failed: ", e);
	    throw new CommunicationException("Connection down.");
	}

	Outstanding outst;
	// The entry is registered before the send, so a reply that arrives at once can still be found
	// through getOutstanding.
	if (outstanding_.put
	    (pctx.getSenderID(),
	    outst = new Outstanding(pctx, channel, timeout)) != null) {
	    log_.panic("dnPull", ": PULL_Outstanding already exists. ",
		"Internal error 1");
	}

	msg.setMsgType(2);  // pull request

        // A send failure is not thrown here. The wait and the removal of the outstanding entry
        // still run first, so the table keeps no stale entry. The exception is raised afterwards.
        try {
	    con.send(msg);
	} catch (Exception e) {
	    sendFailed = true;
	}	

	log_.info("dnPull", ": waiting for reply");
	MessageEvent[] replies	= outst.waitForReplies(sendFailed);
	log_.info("dnPull", ": got reply");
        if (outstanding_.remove(pctx.getSenderID()) == null) {
 	    log_.warn("dnPull", ": cannot remove outstanding object for ", channel,
		". Internal error 2");
	}

	// throw an exception if send op failed
	if( sendFailed ) {
	    throw new CommunicationException("send operation failed");
	}

	// An empty reply list is reported as a failure rather than returned to the caller.
	if( replies.length == 0) {
	    // no answers --> Connection must have gone down
	    throw new CommunicationException("Empty reply signals peer failure?");
	}

	return replies;
    }



    // --- void dnPullReply(MessageEvent reply, PullContext pctx, MessageEvent request) ---

    public void dnPullReply(MessageEvent reply, PullContext pctx, MessageEvent request)
	throws CommunicationException {
	// Type 4 marks a pull reply, pairing with the type 2 request in dnPull. request.getParam()
	// must hold the Connection the request arrived on.
	reply.setMsgType(4);  // pull reply
	try {
	    pctx.writeExternal(reply.outDataStream());
	    reply.packHub();
	    ((Connection)(request.getParam())).sendPullReply(reply);
	} catch (Exception e) {
	    log_.info("dnPullReply", ": cannot send reply: ", e.getMessage());
	    throw new CommunicationException(e.getMessage());
	}
    }

    /**
     * Every property is optional, but if present it must be an Integer (it is cast) and not
     * negative. Fields that are never supplied stay at -1. A null dictionary changes nothing.
     */
    private synchronized void initFromStackProperties(Dictionary prop) {
	if (prop != null) {
	    String strFunc = "MUX.initFromStackProperties";
	    Object o = null;
	    int iValue;
	    if ( (o = prop.get(PROP_STACK_MAX_PERCENT_JAVA_MX)) != null) { 
		iValue = ((Integer)o).intValue();
		if (iValue < 0) {
		    log_.panic(strFunc, " -mx java parameter cannot be negative.");
		}
		iMaxPercentJava_MX_ = iValue;
	    }; 
	    if ( (o = prop.get(PROP_STACK_MAX_MESSAGE_SIZE)) != null) { 
		iValue = ((Integer)o).intValue();
		if (iValue < 0) {
		    log_.panic(strFunc, " maximum message size cannot be negative.");
		}
		iMaxMessageSize_ = iValue;
	    }; 
	    if ( (o = prop.get(PROP_STACK_MEMORY_THRESHOLD)) != null) { 
		iValue = ((Integer)o).intValue();
		if (iValue < 0) {
		    log_.panic(strFunc, " memory threshold cannot be negative.");
		}
		iMemoryThreshold_ = iValue;
	    }; 

	    if ( (o = prop.get(PROP_STACK_SLEEP_INTERVAL)) != null) { 
		iValue = ((Integer)o).intValue();
		if (iValue < 0) {
		    log_.panic(strFunc, " sleep interval cannot be negative.");
		}
		iSleepInterval_ = iValue;
	    }; 

	    if ( (o = prop.get(PROP_STACK_SLEEP_COUNT)) != null) { 
		iValue = ((Integer)o).intValue();
		if (iValue < 0) {
		    log_.panic(strFunc, " sleep count cannot be negative.");
		}
		iSleepCount_ = iValue;
	    }; 
	    log_.junk("Printing MUX stack properties");
	    log_.junk( "java -mx "+ iMaxPercentJava_MX_ + 
		     " max message "+ iMaxMessageSize_ + 
		     " mem threshold "+ iMemoryThreshold_ + 
		     " sleep interval "+ iSleepInterval_ +
		     " sleep count " + iSleepCount_); 
	}
    }



    // --- void dnSubscribe(ChannelURL channel, Dictionary prop) ---

    public synchronized void dnSubscribe(ChannelURL channel, Dictionary prop)
	throws AlreadyRegisteredException, CommunicationException {

	log_.junk("dnSubscribe", ": ", channel);
	// With properties, this layer handles the subscription itself and nothing is forwarded below.
	// Only a null dictionary is passed down. Without PROP_CONNECTION, only the stack properties
	// are read.
	if (prop != null) {
	    initFromStackProperties(prop);
	    // A client connects at most once; a second clientConnect throws
	    // AlreadyRegisteredException. A repeated serverConnect returns quietly.
	    if (prop.get(PROP_CONNECTION) != null) {
		if (client_) {
		    clientConnect(channel);
		}
		if (!client_) {
		    serverConnect(channel);
		}
	    } 
	} else {
	    if (below() != null) {
		below().dnSubscribe(channel, prop);
	    }
	}
    }



    // --- void dnUnsubscribe(ChannelURL channel, Dictionary prop) ---

    public synchronized void dnUnsubscribe(ChannelURL channel, Dictionary prop)
	throws NotRegisteredException, CommunicationException {

	log_.junk("dnUnsubscribe", ": ", channel);
	if (prop != null && prop.get(PROP_CONNECTION) != null
	    && (client_ ? clientConnected_ : serverConnected_)) {
	    if (client_) {
		clientDisconnect(channel);
	    } else {
		serverDisconnect(channel);
	    }
	} else {
	    if (below() != null) {
		below().dnUnsubscribe(channel, prop);
	    }
	}
    }



    // --- void dnRegisterTalker(ChannelURL channel, Dictionary prop) ---

    public synchronized void dnRegisterTalker(ChannelURL channel, Dictionary prop)
	throws AlreadyRegisteredException, CommunicationException {

	log_.junk("dnRegisterTalker", ": ", channel);
	// Unlike dnSubscribe, registering a talker does not read the stack properties.
	if (prop != null && prop.get(PROP_CONNECTION) != null) {
	    if (client_) {
		clientConnect(channel);
	    } else {
		serverConnect(channel);
	    }
	} else {
	    if (below() != null) {
		below().dnRegisterTalker(channel, prop);
	    }
	}
    }



    // --- void dnUnregisterTalker(ChannelURL channel, Dictionary prop) ---

    public synchronized void dnUnregisterTalker(ChannelURL channel, Dictionary prop)
	throws NotRegisteredException, CommunicationException {

	log_.junk("dnUnregisterTalker", ": ", channel);
	if (prop != null && prop.get(PROP_CONNECTION) != null
	    && (client_ ? clientConnected_ : serverConnected_)) {
	    if (client_) {
		clientDisconnect(channel);
	    } else {
		serverDisconnect(channel);
	    }
	} else {
	    if (below() != null) {
		below().dnUnregisterTalker(channel, prop);
	    }
	}
    }



    // --- ChannelURL dnGetStackURL() ---

    public synchronized ChannelURL dnGetStackURL() {
	ChannelURL stackURL = null;
	try {
	    // Keeps URLs created back to back from carrying the same millisecond timestamp.
	    Thread.currentThread().sleep(10);  // Needed for short time separation!
	} catch (Exception e) {
	    log_.panic("dnGetStackURL", ": sleep: ", e);
	}
	try {
	    stackURL = 
		ChannelURLHelper.create
		(null, InetAddress.getLocalHost().getHostAddress(), 
		 null, "iBus.Stack", 
		 ch.ralleren.ibus.config.Config.getVersion(), "/ibus/MUX/" + 
		 System.currentTimeMillis());
	} catch (UnknownHostException e) {
	    log_.panic("dnGetStackURL", ": ", e);
	}
	return stackURL;
    }


    public final boolean isClient() {
	return client_;
    }


    private Connection getConnection(ChannelURL channel) {
	if (client_) {
	    return clientConnection_;
	} else {
	    return serverPool_.getConnection(channel);
	}
    }


    // This is needed for pull: The caller looks up the correct PULL_Outstanding
    // object. The reply event is key-ed by the PULL_Outstanding instance's key.
    // The reply receiver looks up the PULL_Outstanding instance and signals
    // the reply is there and makes it available. The caller waits for this reply.
    public Outstanding getOutstanding(String id) {
	return (Outstanding)outstanding_.get(id);
    }


    public void upHandleEvent(ProtocolEvent pe) {
	// Signal events (id 10) carrying ConnectionEvent signal 3 or 4 wake every thread blocked in
	// dnPull. The event is always passed on to super afterwards.
	if (pe.id() == ProtocolEvent.evSignal) {  // signal event
	    ProtocolSignalEvent sig = (ProtocolSignalEvent)pe;

            if (sig.getObject() != null && sig.getObject() instanceof ConnectionEvent) {
    		ConnectionEvent ce = (ConnectionEvent)sig.getObject();
    		if (ce.getSignal() == 4  || ce.getSignal() == 3) {
		    // Connection lost: a server drops it from its pool, and all threads waiting for a
		    // pull reply are woken up
		    if (!client_ && serverPool_ != null)
			serverPool_.removeConnection(ce.getFailedConnection());
	  	    Enumeration e = outstanding_.elements();
	  	    while(e.hasMoreElements()) {
	 		Outstanding o = (Outstanding)e.nextElement();
	 		log_.info("upHandleEvent: ", "terminating outstanding pull");
	 		o.signalReply();
		    }
	        }
	    }
	}
	super.upHandleEvent(pe);
    }


    private synchronized void clientConnect(ChannelURL channel)
	throws CommunicationException, AlreadyRegisteredException {

	log_.info("clientConnect", ": connecting to server MUX at ", channel);
	// Only one client connection may exist at a time. The flag is set before the receiving thread
	// starts.
	if (clientConnected_) {
	    throw new AlreadyRegisteredException(channel.toString());
	}
	clientConnection_ = new Connection(channel, clientFactory_, this);
	clientConnected_ = true;
	clientConnection_.startThread();
    }



    private synchronized void clientDisconnect(ChannelURL channel)
	throws CommunicationException, NotRegisteredException {

	log_.info("clientDisconnect", ": disconnecting from server MUX at ", channel);
	if (!clientConnected_) {
	    throw new NotRegisteredException(channel.toString());
	}
	clientConnection_.close();
	clientConnection_ = null;
	clientConnected_ = false;
    }



    private synchronized void serverConnect(ChannelURL channel)
	throws CommunicationException {

	// The server pool is created once and then shared by all later subscriptions and talkers.
	if (serverConnected_) {
	    return;
	}
	log_.info("serverConnect", ": opening server socket");
	serverPool_ = new ServerConnectionPool(channel, serverFactory_, this);
	serverConnected_ = true;
    }



    private synchronized void serverDisconnect(ChannelURL channel)
	throws CommunicationException, NotRegisteredException {

	log_.info("serverDisconnect", ": closing server socket for ", channel);
	if (!serverConnected_) { 
	    throw new NotRegisteredException(channel.toString());
	}
	serverPool_.close();	
	serverPool_ = null;
	serverConnected_ = false;
    }

    public int getMaxPercentJavaMX() {
	return iMaxPercentJava_MX_;
    }


    /**
     * Clients always report 1GB, whatever MUX.MAX_MESSAGE_SIZE says.
     */
    public int getMaxMessage() {
	if(client_) {
	    return MAX_CLIENT_MESSAGE_SIZE;
	}
	return iMaxMessageSize_;
    }


    public int getMemoryThreshold() {
	return iMemoryThreshold_; 
    }

    public int getSleepInterval() {
	return iSleepInterval_;
    }

    public int getSleepCount() {
	return iSleepCount_;
    }


    private boolean           client_ = true;
    private boolean           clientConnected_;
    private Connection        clientConnection_;
    private boolean	      serverConnected_;
    private ServerConnectionPool     serverPool_;

    private ClientSocketFactory clientFactory_;
    private ServerSocketFactory serverFactory_;

    /**
     * Maps PullContext sender id to the Outstanding waiting for that pull's replies.
     */
    private Hashtable         outstanding_	= new Hashtable();
    private int 	      pullSeqNum_	= 0;

    /**
     * -1 marks a value that was never configured.
     */
    private int iMaxPercentJava_MX_ = -1;
    // Default max message size
    private int iMaxMessageSize_    = -1;
    private int iMemoryThreshold_   = -1;
    private int iSleepInterval_     = -1;
    private int iSleepCount_        = -1;


};
