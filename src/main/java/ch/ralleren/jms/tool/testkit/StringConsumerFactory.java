/*
 * Supplies the consumer side of the test kit. A lazily created shared instance registers the
 * argument configurators and builds what StringConsumer uses: the connection, session, client,
 * consumer wrapper, listener and URL enumeration. Connections come from a JNDI-based adapter
 * loaded by reflection when it is available, and otherwise from ConnectionAdapter. A failure while
 * building a connection or session ends the process with status 1. Producers are not offered.
 */
package ch.ralleren.jms.tool.testkit;

import ch.ralleren.jms.tool.testkit.adapter.ConnectionAdapter;
import ch.ralleren.jms.tool.testkit.adapter.ConnectionArgs;
import ch.ralleren.jms.tool.testkit.adapter.SessionAdapter;
import ch.ralleren.jms.tool.testkit.adapter.SessionArgs;
import ch.ralleren.jms.tool.testkit.adapter.TestClient;
import ch.ralleren.jms.tool.testkit.adapter.TestClientFactory;
import ch.ralleren.jms.tool.testkit.adapter.TestConnection;
import ch.ralleren.jms.tool.testkit.adapter.TestConsumer;
import ch.ralleren.jms.tool.testkit.adapter.TestMessageListener;
import ch.ralleren.jms.tool.testkit.adapter.TestProducer;
import ch.ralleren.jms.tool.testkit.adapter.TestSession;
import ch.ralleren.jms.tool.testkit.adapter.TopicArgAdapter;
import ch.ralleren.jms.tool.testkit.arg.ArgFacade;
import ch.ralleren.jms.tool.testkit.arg.ArgumentException;

import java.util.Enumeration;

public class StringConsumerFactory implements TestClientFactory {

    private static TestClientFactory theSingleStringConsumerFactory_ = null;

    public static TestClientFactory getStringConsumerFactory () {
    // The instance is created on first request. close() resets the field, so the next request
    // builds a fresh instance.
    if (theSingleStringConsumerFactory_ == null) {
        theSingleStringConsumerFactory_ = new StringConsumerFactory ();
    }
    return theSingleStringConsumerFactory_;
    }

    public void close () {
        // Only the shared reference is dropped; callers that still hold this object keep using it.
        theSingleStringConsumerFactory_ = null;
    }

    /**
     * The constructor is private, so instances come only from getStringConsumerFactory().
     */
    private StringConsumerFactory() {
    }
  
    public void registerArguments () {
        // Starts from ArgFacade.clear() and then adds the session, consumer, connection and
        // listener configurators, StringConsumerArgs among them.
        ArgFacade.clear ();
        ArgFacade.addArgConfigurator (new SessionArgs ());
    ArgFacade.addArgConfigurator (new StringConsumerArgs ());
        ArgFacade.addArgConfigurator (new ConnectionArgs ());
	ArgFacade.addArgConfigurator (new StringMessageListenerArgs ());
    }
    
    public TestConnection createConnection () {
        TestConnection connection = null;
        
        try {
            Class jndiConnClass = null;

            try {
                // The class is loaded by name, so it and its dependencies are needed only at run
                // time. Class.newInstance() requires a public no-argument constructor.
                jndiConnClass = Class.forName("ch.ralleren.jms.tool.testkit.adapter.JndiConnAdapter");
                connection = (TestConnection)jndiConnClass.newInstance();
                System.err.println("Use JNDI for creating the initial context factory!");
            } catch (java.lang.NoClassDefFoundError e) {
                // fall back to ConnectionAdapter below
            } catch (java.lang.Exception te) {
                // fall back to ConnectionAdapter below
            } catch (java.lang.Throwable te) {
                // fall back to ConnectionAdapter below
            }

            // Any failure above, including a missing class (NoClassDefFoundError) or a failing
            // constructor, leaves connection null and selects ConnectionAdapter.
            if (connection == null) {
                connection = new ConnectionAdapter ();
                System.err.println("Use IBusJMSContext for creating the initial context factory!");
            } 
        } catch (ArgumentException ae) {
            System.err.println("Exception: " + ae);
            ae.printStackTrace();
            // These handlers cover the ConnectionAdapter constructor. On failure the VM exits, so
            // a null connection is never returned.
            System.exit(1);
        } catch (javax.jms.JMSException e) {
            System.err.println("Exception: " + e);
            e.printStackTrace();
            System.exit(1);
        }
        return connection;
    }
    
    public TestSession createSession (TestConnection connection) 
        throws javax.jms.JMSException {
        TestSession session = null;

        try {
            // The session adapter wraps the given connection; an argument or JMS error during
            // construction exits the process.
            session = new SessionAdapter (connection);
        } catch (ArgumentException ae) {
            System.err.println (ae);
            ae.printStackTrace();
            System.exit(1);
        } catch (javax.jms.JMSException e) {
            System.err.println("Exception: " + e);
            e.printStackTrace();
            System.exit(1);
        }
        return session;
    }
    
    public TestClient createClient() throws javax.jms.JMSException {
        return new StringConsumer();
    }
    
    public TestProducer createProducer () throws javax.jms.JMSException {
        // This always fails, because the factory yields consumer-side objects only.
        throw new javax.jms.JMSException ("createProducer() not implemented.");
    }
    
    public TestConsumer createConsumer () throws javax.jms.JMSException {
        // Returns an empty wrapper, so setJMSConsumer() must be called before a listener can be
        // set.
        return new JMSConsumer();
    }
    
    public TestMessageListener createListener () throws javax.jms.JMSException {
        return new StringMessageListener ();
    }
    
    public Enumeration createTopicArgAdapter() throws javax.jms.JMSException {
        // Enumerates the topic URLs; StringConsumer.createConsumers() turns each element into a
        // URL string.
        return new TopicArgAdapter ();
    }

}
