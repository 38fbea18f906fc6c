/*
 * Opens a JMS queue or topic connection by looking up its connection factory in a JNDI
 * InitialContext. StringProducerFactory.createConnection tries this class first, by reflection
 * through its no-arg constructor, and falls back to ConnectionAdapter when that throws. A naming
 * failure does not fall back but ends the process here. Each constructor loads settings from the
 * command-line options in updateConfig and overrides them with its parameters; init then builds
 * the context from the -initctx factory class and creates the connection. The context and the
 * connection both stay open until close.
 */
package ch.ralleren.jms.tool.testkit.adapter;

import ch.ralleren.jms.tool.testkit.arg.ArgFacade;
import ch.ralleren.jms.tool.testkit.arg.ArgumentException;

import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * This class gets a Connection from the supporting JMS provider via a JNDI lookup.
 */
public class JndiConnAdapter  implements TestConnection {
    /**
     * Create a Connection to the message server.
     */
    public JndiConnAdapter(boolean p2p, String username,
                           String password) throws JMSException, ArgumentException {
        // As in ConnectionAdapter, the parameters override the options, but credentials are used
        // only when -login is set.
        updateConfig();
        p2p_=p2p;
        username_=username;
        password_=password;
        init();
    }
    public JndiConnAdapter(boolean p2p) throws JMSException, ArgumentException {
        updateConfig();
        p2p_=p2p;
        init();
    }
    public JndiConnAdapter() throws JMSException, ArgumentException {
        updateConfig();
        init();
    }
    /**
     * do the jndi/jms inits.
     */
    private void init() throws JMSException, ArgumentException {
        try {
            // The only environment entry set here is the context factory class taken from
            // -initctx/factory.
            env_.put(Context.INITIAL_CONTEXT_FACTORY, initContextFactory_);
            ctx_ = new InitialContext(env_);
        } catch (NamingException e) {
            System.err.println("Exception: " + e);
            e.printStackTrace();
            System.exit(1);
        }
        try {
            // If the connection cannot be created, the context is closed before the JMSException
            // is rethrown, so a reflective caller such as StringProducerFactory receives the
            // original error. An ArgumentException passes through without closing the context.
            createConnection();
        } catch (JMSException e) {
            try {
                ctx_.close();
            } catch (NamingException ne) {
                System.err.println("Exception: " + ne);
            }
            throw e;
        }
    }
    /**
     * return the JMS connection that was created by this class.
     */
    public Connection getJMSConnection() throws JMSException, ArgumentException {
        // Builds the connection again, with fresh lookups on ctx_, whenever the field is null.
        if (jmsConnection_ == null) createConnection();
        return(jmsConnection_);
    }
    /**
     * Start (or restart) delivery of incoming messages for all subscriptions.
     */
    public void start() throws JMSException {
        if (jmsConnection_ == null) {
            throw new JMSException("JndiConnAdapter: no connection!");
        }
        jmsConnection_.start();
    }
    /**
     * Temporary stop of delivery of incoming messages for all subscriptions.
     */
    public void stop() throws JMSException {
        if (jmsConnection_ == null) {
            throw new JMSException("JndiConnAdapter: no connection!");
        }
        jmsConnection_.stop();
    }
    /**
     * Release the connection.
     */
    public void close() throws JMSException {
        if (jmsConnection_ == null) {
            throw new JMSException("JndiConnAdapter: no connection!");
        }
        try {
            // Closes the connection before the naming context. A NamingException ends the process,
            // while a JMSException from the connection propagates and leaves the context open.
            jmsConnection_.close();
            if (ctx_!=null) {
                ctx_.close();
            }
            env_.clear();            
        } catch (NamingException e) {
            System.err.println("Exception: " + e);
            e.printStackTrace();
            System.exit(1);
        }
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
        try {
            if (p2p_) {
                // The fixed JNDI names QueueConnectionFactory and TopicConnectionFactory must be
                // bound to objects of those types; any other type raises ClassCastException at the
                // cast.
                qcf_   = (QueueConnectionFactory)ctx_.lookup("QueueConnectionFactory");
                // lookup for queue
                if (login_) {
                    jmsConnection_ = qcf_.createQueueConnection(username_, password_);
                } else {
                    jmsConnection_ = qcf_.createQueueConnection();
                }
            } else {
                tcf_ = (TopicConnectionFactory)ctx_.lookup("TopicConnectionFactory");
                // lookup for topic
                if (login_) {
                    jmsConnection_ = tcf_.createTopicConnection(username_, password_);
                } else {
                    jmsConnection_ = tcf_.createTopicConnection();
                }		
            }
        } catch (NamingException e) {
            System.err.println("Exception: " + e);
            e.printStackTrace();
            // A failed lookup ends the process, so the client ID step below is reached only after
            // a connection has been created.
            System.exit(1);
        }
        // Set your client identifier
        if (clientIDSet_) {
            // set the client ID on the Connection
            jmsConnection_.setClientID(clientID_);
        }
    }
    /**
     * Set the client ID on the Connection
     */
    public void setClientID(String clientID) {
        // Only records the ID. It is applied when createConnection next runs, and unlike
        // ConnectionAdapter no provider check follows.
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
        // Reads the same options as ConnectionAdapter, and here -initctx/factory selects the JNDI
        // context factory class. An argument error ends the process with status 1.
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
    /**
     * Environment passed to InitialContext; close empties it.
     */
    Hashtable env_                            = new Hashtable();
    /**
     * JNDI context used for the factory lookups; opened in init and closed by close, or by init
     * when connection creation fails.
     */
    private Context ctx_                      = null;
    private TopicConnectionFactory tcf_       = null;
    private QueueConnectionFactory qcf_       = null;
    private Connection jmsConnection_         = null;
}
