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

import javax.jms.JMSException;

/**
 * this class provides access to different flavours of string producers.
 */
public class StringProducerFactory implements TestClientFactory {
    /**
     * this method returns an instance of a factory for string producer.
     */
    public static TestClientFactory getStringProducerFactory() {
        // The instance is created on the first call; after close() the next call builds a fresh
        // one.
        if (theSingleStringProducerFactory_ == null)
            theSingleStringProducerFactory_ = new StringProducerFactory();
        return theSingleStringProducerFactory_;
    }
    private static TestClientFactory theSingleStringProducerFactory_ = null;

    public void close() {
        // This only drops the shared reference, so factories already handed out keep working.
        theSingleStringProducerFactory_ = null;
    }

    /**
     * Private so that instances come only from getStringProducerFactory().
     */
    private StringProducerFactory() {
    }

    /**
     * this method registers all arguments needed from the test client.
     */
    public void registerArguments() {
        // Cleared first so that configurators from an earlier registration do not remain; the
        // three configurators are then added in this order.
        ArgFacade.clear();
        ArgFacade.addArgConfigurator(new SessionArgs());    // some common arguments
        ArgFacade.addArgConfigurator(new ConnectionArgs()); // more common arguments
        ArgFacade.addArgConfigurator(new StringProducerArgs()); // and again more
    }
    /**
     * this method creates a connection to the message server.
     */
    public TestConnection createConnection() {
        TestConnection connection = null;
        //try to use the jndi connection
        try {
            // The JNDI adapter is loaded by name, so a missing or failing class only leaves
            // connection null and the plain connection below is used instead.
            Class jndiConnClass =
                Class.forName("ch.ralleren.jms.tool.testkit.adapter.JndiConnAdapter");
            // newInstance uses the no-argument constructor, which takes its settings from the
            // parsed arguments.
            connection = (TestConnection)jndiConnClass.newInstance();
            System.err.println("Use JNDI for creating the initial context factory!");
        }catch(NoClassDefFoundError ex) { //nothing to do, use jms connection
        }catch (Exception e) { // nothing to do, use jms connection
        }catch (Throwable e) { // nothing to do, use jms connection
        }
        try {
            //ok, it seems we are not in a jndi environment, use jms instead.
            if (connection == null) {
                // Reached only when the JNDI adapter could not be created.
                connection = new ConnectionAdapter();
                System.err.println("Use IBusJMSContext for creating the initial context factory!");
            }
        } catch (ArgumentException e) {
            System.err.println("Exception: " + e);
            e.printStackTrace();
            // Any failure ends the process, so a return from this method always carries a non-null
            // connection.
            System.exit(1);
        }
        catch (JMSException e) {
            System.err.println("Exception: " + e);
            e.printStackTrace();
            System.exit(1);
        }
        
        return (connection);
    }
    /**
     * this method creates a JMS Sessison.
     */
    public TestSession createSession(TestConnection connection) throws JMSException {
        TestSession session = null;
        try {
            session = new SessionAdapter(connection);
        } catch (ArgumentException e) {
            System.err.println(e);
            e.printStackTrace();
            // Failure ends the process, so the caller never gets a null session back.
            System.exit(1);
        }
        catch (JMSException e) {
            System.err.println("Exception: " + e);
            e.printStackTrace();
            System.exit(1);
        }
        return (session);
    }
    /**
     * this method creates a TestClient.
     */
    public TestClient createClient() throws JMSException {
        return (new StringProducer());
    }
    /**
     * this method creates a producer.
     */
    public TestProducer createProducer() throws JMSException {
        return (new StringSender());
    }
    /**
     * this method creates a consumer.
     * Do not call this method ! This method is not implemented yet.
     */
    public TestConsumer createConsumer() throws JMSException {
        // Always throws; callers must not rely on a consumer from this factory.
        throw (new JMSException("createConsumer() not implemented."));
    }
    
    public TestMessageListener createListener() throws JMSException {
        return (new StringMessageListener());
    }
    /**
     * this method creates the enumeration class needed from the producer
     * to enumerate the topic.
     */
    public Enumeration createTopicArgAdapter() throws JMSException {
        return (new TopicArgAdapter());
    }
    
    
    
}
