/*
 * Sends JMS text messages built from command-line options through the send method it inherits from
 * ProducerAdapter. The constructor reads every option once, in updateConfig, into private fields,
 * and typed message properties go into props_. buildMessage is the per-message callback: given a
 * session, it puts the text and each stored property on a new TextMessage, picks the delivery
 * mode, sends the message and counts it. In transacted mode every txSize_-th message triggers
 * doCommit on that same session. Option or JMS errors print a stack trace and end the process with
 * status 1, while commit errors are only counted.
 */
package ch.ralleren.jms.tool.testkit;

import ch.ralleren.jms.tool.testkit.adapter.ProducerAdapter;
import ch.ralleren.jms.tool.testkit.adapter.TestSession;
import ch.ralleren.jms.tool.testkit.arg.ArgFacade;
import ch.ralleren.jms.tool.testkit.arg.ArgumentException;
import ch.ralleren.jms.tool.testkit.arg.StringArg;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TransactionRolledBackException;

/**
 * this class sends simple messages with the configured properties.
 * it is just an extension to the ProducerAdapter
 */
public class StringSender extends ProducerAdapter {

    /**
     * Creates an object that sends a message to the server.
     * By default, the Sender class is for publish-subscribe communication.
     */
    public StringSender() {
        // updateConfig reads options through this facade, so it must be assigned first. The field
        // initialisers, props_ among them, have already run before this body even though they are
        // declared at the end of the class.
        arguments_ = new ArgFacade();
        updateConfig();
    }

    /**
     * Implementation of a callback method from the underlying infrastructure.
     * Build up the JMS message that should be sent.
     * sends a JMS TextMessage with the configured message text
     */
    public void buildMessage(TestSession jmsSession) throws InterruptedException {
        /*
         *  Create a JMS message.
         */
        Message msg=null;
        try {
            // The session is kept in a field so that doCommit and the reporting below use the
            // session the message was created on.
            session_=jmsSession;
            msg = session_.getJMSSession().createTextMessage(messageText_);

            // Add any message properties that were specified
            Enumeration propsEnum = props_.keys();
            String propName = null;
            // Every property gathered by updateConfig is set with its boxed type, so a name given
            // with -intProp arrives as an int property. With no property options the table is
            // empty and the loop does nothing.
            while (propsEnum.hasMoreElements()) {
                propName = (String)propsEnum.nextElement();
                // set the value
                msg.setObjectProperty(propName, props_.get(propName));
            }

            // Determine which delivery mode to use
            if (mixedPers_) {
                // With -mixedPers the mode alternates on the count taken before the increment: the
                // first message (count 0) is non-persistent, the second (count 1) persistent, and
                // so on. This overrides the -persistent choice.
                deliveryMode_ = (msgCount_%2 == 1) ? DeliveryMode.PERSISTENT
                        : DeliveryMode.NON_PERSISTENT;
            }

            // With -checkids, the client ID of the session's connection is copied into the
            // JMSXAppID property of each message.
            if (checkids_) {
                msg.setStringProperty("JMSXAppID",
                                      session_.getConnection().getJMSConnection().getClientID());
            }
            /*
             * Publish a sample event message.
             */
            send(msg, deliveryMode_, priority_, timeToLive_);
            // The count is raised only after send returns, so a message whose send failed is not
            // counted.
            msgCount_++;


            // Commits once per txSize_ messages: with the default 2, commits follow the 2nd, 4th
            // and 6th message. Messages after the last full batch are not committed by this
            // method.
            if (transacted_ && ((msgCount_ % txSize_) == 0)) {
                doCommit();
            }

            /*
             * Report the sent message, or in quiet mode a progress line
             * every 100 messages.
             */
            if (!quiet_) {
                // In point-to-point mode the verb is "sent", but the line still says "topic".
                String verb = (p2p_ ? "sent" : "published");
                String topicName=null;
                topicName=getDestinationName();
                System.err.println(verb + " \"" + messageText_ +
                                   "\" on topic " + topicName +
                                   ", message ID = " + msg.getJMSMessageID());
            } else if ((msgCount_ % 100) == 0) {
                // Quiet mode prints only when the count reaches a multiple of 100, for example
                // after 100, 200 and 300 messages.
                System.err.println("published " + msgCount_ + " events");
            }
        } catch (JMSException e) {
            // Handle the exception appropriately
            System.err.println("Exception: " + e);
            e.printStackTrace();
            // Any JMS or argument failure while building, sending or reporting ends the whole
            // process with status 1, and the caller never sees the exception.
            System.exit(1);
        }
        catch (ArgumentException e) {
            System.err.println(e);
            e.printStackTrace();
            System.exit(1);
        }

    }

    /**
     * Commits the current transaction of session_, so buildMessage must have run at least once.
     * Both kinds of failed commit are counted in nCommitErrors_ and printed but not rethrown, so
     * sending goes on with the next batch.
     */
    public void doCommit() {
        try {
            session_.getJMSSession().commit();
        } catch (TransactionRolledBackException rb) {
            // Action is optional; commit has already rolled back
            nCommitErrors_++;
            System.err.println("Transaction rolled back: "
                               + rb);
            rb.printStackTrace();
        } catch (JMSException e) {
            // Handle the unexpected exception appropriately
            nCommitErrors_++;
            System.err.println("Unexpected error in commit: "
                               + e);
            e.printStackTrace();
        }
    }

    /**
     * Empties the property table and drops it. buildMessage and updateConfig both use props_, so
     * close is meant to be the last call on this sender.
     */
    public void close() {
        if (props_ != null) {
            props_.clear();
        }
        props_ = null;
    }
    /**
     * Releases the property table when the object is collected.
     */
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }
    /**
     * returns the property name out of the name/value parameter.
     */
    private String getName(String nameVal) throws ArgumentException {
        // The name is the text before the first '=': "color=red" gives "color", while "red" (no
        // '=') and "=red" (empty name) are rejected.
        int equals = nameVal.indexOf('=');
        if (equals < 0) {
            throw new ArgumentException("Invalid Argument: "+nameVal);
        }
        String ret = nameVal.substring(0, equals);
        if (ret.length()==0) {
            throw new ArgumentException("Invalid Argument: "+nameVal);
        }
        return(ret);
    }
    /**
     * returns the property value out of the name/value parameter.
     */
    private String getValue(String nameVal) throws ArgumentException {
        // The value is everything after the first '=': "a=b=c" gives "b=c", and "a=" is rejected.
        // updateConfig always calls getName first, so a missing '=' has already been rejected
        // before indexOf could return -1 here.
        int equals = nameVal.indexOf('=');
        String ret = nameVal.substring(equals+1);
        if (ret.length()==0) {
            throw new ArgumentException("Invalid Argument: "+nameVal);
        }
        return(ret);
    }
    public void updateConfig() {
        String nameVal=null;
        StringArg strArg = null;
        try {
            strArg =
                arguments_.getStringArg("-doubleProp/nameval");
            // Each typed option adds one entry, converted by the wrapper's String constructor. A
            // value that does not parse, such as "n=abc" for -intProp, throws
            // NumberFormatException, which the ArgumentException handler does not catch. If two
            // options use the same name, the later one in this order replaces the earlier, so the
            // string option wins.
            if (strArg.isParsed()) {
                nameVal = strArg.getValue();
                props_.put(getName(nameVal),new Double(getValue(nameVal)));
            }
            strArg =
                arguments_.getStringArg("-floatProp/nameval");
            if (strArg.isParsed()) {
                nameVal = strArg.getValue();
                props_.put(getName(nameVal),new Float(getValue(nameVal)));
            }
            strArg =
                arguments_.getStringArg("-longProp/nameval");
            if (strArg.isParsed()) {
                nameVal = strArg.getValue();
                props_.put(getName(nameVal),new Long(getValue(nameVal)));
            }
            strArg =
                arguments_.getStringArg("-intProp/nameval");
            if (strArg.isParsed()) {
                nameVal = strArg.getValue();
                props_.put(getName(nameVal),new Integer(getValue(nameVal)));
            }
            strArg =
                arguments_.getStringArg("-shortProp/nameval");
            if (strArg.isParsed()) {
                nameVal = strArg.getValue();
                props_.put(getName(nameVal),new Short(getValue(nameVal)));
            }
            strArg =
                arguments_.getStringArg("-byteProp/nameval");
            if (strArg.isParsed()) {
                nameVal = strArg.getValue();
                props_.put(getName(nameVal),new Byte(getValue(nameVal)));
            }
            strArg =
                arguments_.getStringArg("-booleanProp/nameval");
            if (strArg.isParsed()) {
                nameVal = strArg.getValue();
                // Boolean(String) gives true only for "true" in any letter case; any other text,
                // such as "yes", stores false.
                props_.put(getName(nameVal),new Boolean(getValue(nameVal)));
            }
            strArg =
                arguments_.getStringArg("-stringProp/nameval");
            if (strArg.isParsed()) {
                nameVal = strArg.getValue();
                props_.put(getName(nameVal),String.valueOf(getValue(nameVal)));
            }

            // Without -persistent, messages are non-persistent unless -mixedPers alternates them
            // in buildMessage.
            if (arguments_.isFlag("-persistent")) {
                deliveryMode_ = DeliveryMode.PERSISTENT;
            } else {
                deliveryMode_ = DeliveryMode.NON_PERSISTENT;
            }
            mixedPers_          = arguments_.isFlag("-mixedPers");
            checkids_           = arguments_.isFlag("-checkids");
            transacted_         = arguments_.isFlag("-transacted");
            // The batch size is read whether or not -transacted is given, but buildMessage uses it
            // only when transacted_ is true.
            txSize_             = arguments_.getIntArg("-transacted/msgnr").getValue();
            priority_           = arguments_.getIntArg("-priority/value").getValue();
            timeToLive_         = arguments_.getLongArg("-ttl/value").getValue();
            quiet_              = arguments_.isFlag("-q");
            p2p_                = arguments_.isFlag("-p2p");
            messageText_        = arguments_.getStringArg("-messageText/text").getValue();
        } catch (ArgumentException e) {
            System.err.println(e);
            e.printStackTrace();
            System.exit(1);
        }
    }
    /**
     * Maps each property name to its boxed value; filled by updateConfig, read by buildMessage and
     * cleared by close.
     */
    private Hashtable props_ = new Hashtable(4);
    private int deliveryMode_    = DeliveryMode.NON_PERSISTENT;
    private boolean mixedPers_   = false;
    private boolean checkids_    = false;
    private int priority_        = Message.DEFAULT_PRIORITY;
    private long timeToLive_     = 0L; // Messages don't expire.
    private boolean transacted_  = false;
    private int txSize_          = 2;
    private boolean quiet_       = false;
    private boolean p2p_         = false; // publish-subscribe is the default.
    private String messageText_  = "";
    /**
     * Messages sent so far; it decides the mixed-persistence choice, the commit points and the
     * progress lines.
     */
    private int msgCount_        = 0;
    private int nCommitErrors_   = 0;
    private TestSession session_ = null;
    private ArgFacade arguments_ = null;
    
}
