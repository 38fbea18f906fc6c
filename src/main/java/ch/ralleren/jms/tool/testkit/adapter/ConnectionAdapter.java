/*
 * Opens a JMS queue or topic connection through the static connection factories of IBusJMSContext,
 * the path StringProducerFactory.createConnection takes when the JNDI adapter cannot be created.
 * Each constructor first loads settings from the command-line options in updateConfig, then lets
 * its own parameters override them, and init creates the connection at once. The kind of
 * connection follows p2p_, credentials are used only when -login is set, and a requested client ID
 * is applied and checked before the connection is handed out. start, stop and close need a
 * connection and throw JMSException without one.
 */
package ch.ralleren.jms.tool.testkit.adapter;

import ch.ralleren.jms.IBusConnection;
import ch.ralleren.jms.IBusJMSContext;
import ch.ralleren.jms.tool.testkit.arg.ArgFacade;
import ch.ralleren.jms.tool.testkit.arg.ArgumentException;

import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;

/**
 * This class gets a Connection from the supporting JMS provider.
 */
public class ConnectionAdapter  implements TestConnection {
    /**
     * Create a Connection to the message server.
     */
    public ConnectionAdapter(boolean p2p, String username,
                             String password) throws JMSException, ArgumentException {
        // The parameters are assigned after updateConfig, so they take precedence over the
        // options. login_ still comes from -login, so the username and password given here are
        // used only when that flag is set.
        updateConfig();
        p2p_=p2p;
        username_=username;
        password_=password;
        init();
    }
    public ConnectionAdapter(boolean p2p) throws JMSException, ArgumentException {
        updateConfig();
        p2p_=p2p;
        init();
    }
    public ConnectionAdapter() throws JMSException, ArgumentException {
        updateConfig();
        init();
    }
    /**
     * do the jms inits.
     */
    private void init() throws JMSException, ArgumentException {
        // ctx_ is released in close, while createConnection calls the static factory getters
        // rather than this instance.
        ctx_ = new IBusJMSContext();
        createConnection();
    }
    /**
     * return the JMS connection that was created by this class.
     */
    public Connection getJMSConnection() throws JMSException, ArgumentException {
        // Builds the connection again with the current settings whenever the field is null.
        if (jmsConnection_ == null) createConnection();
        return(jmsConnection_);
    }
    /**
     * Start (or restart) delivery of incoming messages for all subscriptions.
     */
    public void start() throws JMSException {
        if (jmsConnection_ == null) {
            throw new JMSException("ConnectionAdapter: no connection!");
        }
        jmsConnection_.start();
    }
    /**
     * Temporary stop of delivery of incoming messages for all subscriptions.
     */
    public void stop() throws JMSException {
        if (jmsConnection_ == null) {
            throw new JMSException("ConnectionAdapter: no connection!");
        }
        jmsConnection_.stop();
    }
    /**
     * Release the connection.
     */
    public void close() throws JMSException {
        // The connection field is not cleared, so getJMSConnection will not rebuild it after
        // close; the context is dropped and env_ is emptied.
        if (jmsConnection_ == null) {
            throw new JMSException("ConnectionAdapter: no connection!");
        }
        jmsConnection_.close();
        if (ctx_!=null) {
            ctx_=null;
        }
        env_.clear();            
    }
    /**
     * Create a broker session (within this connection) for a producer or consumer.
     */
    public TestSession createSession() throws JMSException, ArgumentException {
        // Session creation is delegated to the shared client factory, which receives this adapter
        // as the connection.
        return factory_.createSession(this);
    }

    /**
     * create a queue or topic connection.
     */
    private void createConnection() throws JMSException, ArgumentException {
        // Point-to-point selects a queue connection, otherwise a topic connection, and -login
        // switches to the variant with username and password.
        if (p2p_) {
            qcf_   = IBusJMSContext.getQueueConnectionFactory();
            if (login_) {
                jmsConnection_ = qcf_.createQueueConnection(username_, password_);
            } else {
                jmsConnection_ = qcf_.createQueueConnection();
            }
        } else {
            tcf_ = IBusJMSContext.getTopicConnectionFactory();
            if (login_) {
                jmsConnection_ = tcf_.createTopicConnection(username_, password_);
            } else {
                jmsConnection_ = tcf_.createTopicConnection();
            }		
        }
        // Set your client identifier
        if (clientIDSet_) {
            // idAccepted becomes true only after setClientID and, for an IBusConnection,
            // checkClientID have succeeded. Otherwise the finally block closes the half-configured
            // connection, swallows close errors so the original exception propagates, and leaves
            // jmsConnection_ null.
            boolean idAccepted = false;
            try {
                // set the client ID on the Connection
                jmsConnection_.setClientID(clientID_);
                if (jmsConnection_ instanceof IBusConnection) {
                    ((IBusConnection)jmsConnection_).checkClientID();
                }
                idAccepted = true;
            } finally {
                if (!idAccepted) {
                    try {
                        jmsConnection_.close();
                    } catch (JMSException ignored) {
                    }
                    jmsConnection_ = null;
                }
            }
        }
    }
    /**
     * Set the client ID on the Connection
     */
    public void setClientID(String clientID) {
        // Only records the ID: an existing connection is left as it is, and the ID is applied the
        // next time createConnection runs.
        clientIDSet_ = true;
        clientID_    = clientID;
    }
    
    protected void finalize() throws Throwable {
        // If stop throws, close is skipped, and the JVM ignores exceptions thrown from finalize.
        stop();
        close();
        super.finalize();
    }
    
    public void updateConfig() {
        // Reads the option values through a new facade; an argument error ends the process with
        // status 1.
        ArgFacade args = new ArgFacade();
        try {
            p2p_             = args.isFlag("-p2p");
            clientIDSet_     = args.isFlag("-clientID");
            clientID_        = args.getStringArg("-clientID/id").getValue();
            login_           = args.isFlag("-login");
            username_        = args.getStringArg("-login/username").getValue();
            password_        = args.getStringArg("-login/password").getValue();            
            initContextFactory_  = args.getStringArg("-initctx/factory").getValue();
        } catch (ArgumentException e) {
            System.err.println(e);
            e.printStackTrace();
            System.exit(1);
        }
    }
    
    private boolean login_                    = false;
    private String username_                  = "";
    private String password_                  = "";
    private boolean p2p_                      = false;
    private boolean clientIDSet_              = false;
    private String clientID_                  = "";
    private String initContextFactory_        = "ch.ralleren.jms.naming.IBusContextFactory";
    private TestClientFactory  factory_       = ClientFactory.getClientFactory();
    Hashtable env_                            = new Hashtable();
    private IBusJMSContext ctx_                     = null;
    private TopicConnectionFactory tcf_       = null;
    private QueueConnectionFactory qcf_       = null;
    private Connection jmsConnection_         = null;
}
