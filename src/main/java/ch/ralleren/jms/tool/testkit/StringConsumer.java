/*
 * Consumes JMS messages from one or more URLs given on the command line and hands each one to a
 * shared message listener. start() reads options via updateConfig() and may create a time bomb. It
 * then builds the connection, session and consumers through the client factory and starts the
 * connection. In polling mode it loops on receive() on the single consumer; otherwise it registers
 * the listener on every consumer and calls ThreadHelper.WAIT_UNTIL_EXIT.suspend(). stop() tears
 * everything down in reverse order unless -noClose was given. The fields written by updateConfig()
 * drive every later step, so it must run first.
 */
package ch.ralleren.jms.tool.testkit;

import ch.ralleren.jms.tool.testkit.adapter.ClientFactory;
import ch.ralleren.jms.tool.testkit.adapter.TestClient;
import ch.ralleren.jms.tool.testkit.adapter.TestClientFactory;
import ch.ralleren.jms.tool.testkit.adapter.TestConnection;
import ch.ralleren.jms.tool.testkit.adapter.TestConsumer;
import ch.ralleren.jms.tool.testkit.adapter.TestMessageListener;
import ch.ralleren.jms.tool.testkit.adapter.TestSession;
import ch.ralleren.jms.tool.testkit.arg.ArgFacade;
import ch.ralleren.jms.tool.testkit.arg.ArgumentException;
import ch.ralleren.util.thread.ThreadHelper;
import ch.ralleren.util.time.TimeBomb;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class implements a test application. It consumes Strings with a JMS 
 * consumer.
 */
public class StringConsumer implements TestClient {

    /**
     * Constructs a command line arguments container.
     */
    public StringConsumer() {
        // This ArgFacade instance is used to read the parsed options in updateConfig() and to
        // print help in usage().
        arguments_ = new ArgFacade ();
    }

    /**
     * Print a usage message and exit.
     */
    public void usage (String error)  {
        System.err.println(ch.ralleren.ibus.config.Config.getAppName() + ": " + error);
        System.err.print("\nUsage:\n" + ch.ralleren.ibus.config.Config.getAppName() + " ");
        arguments_.printSynopsis(System.err, 60);
        System.err.println("\n\nDesctription:");
        arguments_.printUsage(System.err);
        System.err.println("\n");
        // Every call exits the VM with status 1, including the -? help request from start().
        System.exit(1);
    }
    
    /**
     * Set timebomb according to parameters
     */
    public void startTimeBomb() {
        // -timeout 0 disables the time bomb: no TimeBomb is created, and printTimeBombAndStop()
        // then does nothing.
        if (expirationTime_ == 0L) {
            return;
        }

        // With -nm given but no -timeout, the limit is computed from the count; for example, -nm
        // 10 gives 10 * 2000 + 20000 = 40000 ms. The product is computed as long because
        // millisPerMessage_ is long, so large counts do not overflow int.
        if (nrOfMsgsSet_ && !timeoutSet_) {
            expirationTime_ = (nrOfMsgs_ * millisPerMessage_ +
                               startUpMillis_);
            System.err.println("Allowing " + startUpMillis_ +
                               " ms for startup");
            System.err.println(" + " + millisPerMessage_+
                               " ms per message for " + nrOfMsgs_ +
                               " messages");
            System.err.println(" = " + expirationTime_ + " ms total");
        }
    
        // In the other cases the configured -timeout value is used as it stands.
        timeBomb_ = new TimeBomb (expirationTime_);
    }
    

    /**
     * Print the status information of the timebomb
     */
    public void printTimeBombAndStop() {
        if (timeBomb_!=null) {
            timeBomb_.printAndStop();
        }
    }
    

    /**
     * Internal message polling loop.
     */
    private void poll() {
        javax.jms.Message msg = null;

        try {
            // Thread.interrupted() clears the flag as it tests it. An interrupt from the applet
            // runner ends the loop before the next receive().
            while (! Thread.interrupted()) { 
                // receive() with no timeout blocks until a message arrives or the consumer is
                // closed.
                msg = pollConsumer_.getJMSConsumer().receive();
                // The listener is created in createConsumers() before poll() runs, so the return
                // branch is reached only if it was never set.
                if (sconsumerListener_ != null) {
                    sconsumerListener_.onMessage (msg);
                } else {
                    return;
                }
            }
        } catch (javax.jms.IllegalStateException ies) {
            // for stop a polling consumer by closing the connection
        } catch (NullPointerException e) {
            // for stop a polling consumer by closing the connection
        } catch (javax.jms.JMSException je) {
            System.err.println("Exception: " + je);
            je.printStackTrace();
            // Any other JMS error ends the process with status 1.
            System.exit(1);
        } catch (Exception je) {
            // internal exception: nothing to do
        }
    }
    
    /**
     * Internal subscribe method: create JMS consumers for the destinations
     * obtained via command line arguments.
     */
    private void createConsumers()
        throws javax.jms.JMSException, ch.ralleren.jms.tool.testkit.arg.ArgumentException {
        String              url = null;
        int                 idCount = 0;
        String              subID = "init";
        TestConsumer        consumer = null;
        Enumeration         urlEnum = null;

        // A single listener instance is shared by all consumers and bound to the current session,
        // so its message count spans every URL.
        sconsumerListener_ = factory_.createListener();
        sconsumerListener_.setSession (jmsSession_.getJMSSession());
        // The topic argument adapter enumerates the -u URLs, and each element is turned into its
        // string form.
        urlEnum = factory_.createTopicArgAdapter();
        while(urlEnum.hasMoreElements()) {
            url = urlEnum.nextElement().toString();
            // Each consumer gets a subscription id durable0, durable1, and so on, in URL order.
            // The counter advances only in listener mode.
            subID = "durable" + idCount;
            consumer = jmsSession_.createConsumer (url, subID);
            // StringConsumerArgs.checkArg() rejects more than one URL with -polling, so breaking
            // after the first URL loses nothing.
            if (polling_) {
                // polling implies only at most one url!!!
                pollConsumer_ = consumer;
                break;
            } else {
                // In listener mode the listener is attached before start() starts the connection,
                // so delivery begins only once every consumer is set up.
                consumer.setMessageListener (sconsumerListener_);
                consumers_.addElement (consumer);
                idCount++;
            }
        }
    }
    
    
    /**
     * Internal unsubscribe: close all current consumers
     */
    private void closeConsumers() throws javax.jms.JMSException {
        TestConsumer cons = null;
        // Only the collection that createConsumers() filled for the current mode is closed.
        if (! polling_) {
            Enumeration enumeration = consumers_.elements();
            while (enumeration.hasMoreElements()) {
                cons = (TestConsumer)enumeration.nextElement();
                cons.close();
            }
            // Emptying the vector keeps a repeated call from closing the same consumers twice.
            consumers_.removeAllElements();
        } else {
            if (pollConsumer_ != null) {
                pollConsumer_.close();
            }
        }
    }

    /**
     * Close all JMS connections, session or/and consumers.
     */
    private void close() throws javax.jms.JMSException {
        // Teardown runs consumers, then session, then connection, which is the reverse of their
        // creation in start().
        closeConsumers();
        if (jmsSession_ != null) {
            jmsSession_.close();
        }
        // The references are cleared so a second close() skips the session and connection.
        jmsSession_ = null;
        if (jmsConnection_ != null) {
            jmsConnection_.close();
        }
        jmsConnection_ = null;
    }
    
    /**
     * Runs the test client. 
     * Consumes messages according to the programs command line arguments<br>
     * <b>Basic Usage:</b>
     * <pre> 
     *      
     *   StringConsumer -?                 display usage information
     *   StringConsumer -u URL             subscribe to JMS url.
     * </pre>
     */
    public void start() {
        try {
            updateConfig();
            if (showHelp_) {
                // -? prints help and exits here, before any connection is made.
                usage("Help");
            }
            if (nrOfMsgsSet_) {
                System.out.println ("Will process " + nrOfMsgs_ +
                                    " messages.");
            }
            
            // The time bomb is created before the connection is opened; startUpMillis_ in its
            // computed limit allows for that setup.
            startTimeBomb();
            
            try {    	        
                jmsConnection_ = factory_.createConnection();
                jmsSession_ = jmsConnection_.createSession();
                createConsumers();
                System.err.println (ch.ralleren.ibus.config.Config.getAppName() + ": starting JMS connection");
                jmsConnection_.start();
                System.err.println (ch.ralleren.ibus.config.Config.getAppName() + ": waiting for events");
                if (polling_) {
                    poll ();
                } else {
                    // Listeners may already have taken the -nm messages between the connection
                    // start and this check; in that case there is nothing to wait for.
                    if (sconsumerListener_.getMsgCount() >= nrOfMsgs_ && nrOfMsgsSet_) {
                        System.err.println ("Ahh, already done.");
                    } else {
                        // Otherwise the thread calls suspend() on ThreadHelper.WAIT_UNTIL_EXIT.
                        // Only after it returns is the time bomb printed and stopped.
                        ThreadHelper.WAIT_UNTIL_EXIT.suspend();
                    }
                }
                printTimeBombAndStop();
            } catch (javax.jms.JMSException e) {
                System.err.println("Exception: " + e);
                e.printStackTrace();
                System.exit(1);
            }
        } catch (Exception e) {
            System.err.println(e);
            e.printStackTrace();
            // Any other exception ends the process with status 1.
            System.exit(1);
        }
    }
    
    public void stop () {
        try {
            // -noClose skips teardown and leaves the connection, session and consumers open on
            // exit.
            if (!noClose_) {
                close();
            }
        } catch (javax.jms.JMSException e) {
            System.err.println("Exception: " + e);
            e.printStackTrace();
            System.exit(1);
        }
    }
    
    public void updateConfig() {
        try {
            showHelp_ = arguments_.isFlag("-?");
            // -nm/msgnr names the IntArg inside the -nm container from StringConsumerArgs. Its
            // value is read even when -nm is absent, and nrOfMsgsSet_ records whether the count
            // actually applies.
            nrOfMsgs_ = arguments_.getIntArg("-nm/msgnr").getValue();
            nrOfMsgsSet_ = arguments_.isFlag("-nm");
            noClose_ = arguments_.isFlag ("-noClose");
            // -timeout/time reads the LongArg inside the -timeout container. timeoutSet_ tells
            // startTimeBomb() whether a timeout was given explicitly.
            expirationTime_ = arguments_.getLongArg("-timeout/time").getValue();
            timeoutSet_ = arguments_.isFlag("-timeout");
            polling_ = arguments_.isFlag("-polling");
        } catch (ArgumentException e) {
            System.err.println(e);
            e.printStackTrace();
            System.exit(1);
        }
    }

    private boolean showHelp_ = false;
    private int nrOfMsgs_ = 0;
    private boolean polling_ = false;
    private boolean nrOfMsgsSet_ = false;
    private boolean noClose_ = false;

    /** timebomb args: maximum number of milliseconds for the complete runtime */
    private long expirationTime_ = Long.MAX_VALUE;
    private boolean timeoutSet_ = false;

    /** timebomb args: overhead for starting VM and initializing */
    private long startUpMillis_ = 20000;
    /** timebomb args: time allowed per message */
    private long millisPerMessage_ = 2000;

    /** timebomb: print */
    private TimeBomb timeBomb_ = null;
    

    /**
     * Fixed at construction from ClientFactory.getClientFactory(). A later change of the selected
     * factory does not affect this instance.
     */
    private TestClientFactory factory_ = ClientFactory.getClientFactory();
    
    /** command line arguments */
    private ArgFacade arguments_ = null;
    
    /** This vector contains the JMS consumers. */
    Vector              consumers_ = new Vector(1, 2);
    /**
     * Set only in polling mode; in listener mode the consumers live in consumers_.
     */
    TestConsumer        pollConsumer_ = null;

    /** listener */
    TestMessageListener sconsumerListener_ = null;  

    /** JMS connection and session */
    TestConnection      jmsConnection_ = null;
    /**
     * The connection and session are null before start() and again after close().
     */
    TestSession           jmsSession_ = null;

}
