/*
 * Stamps JMS header fields on a message and passes it to a transport-level Producer. A producer
 * built with a destination gets its own impl_ and takes its defaults from that destination. One
 * built without a destination has a null impl_ and sends to explicit destinations through child
 * producers. The subclass's createMessageProducer creates these children, and they are cached by
 * destination name. The send methods forward to produce, and every produce path ends in
 * internalProduce on a producer that has a destination.
 */
package ch.ralleren.jms;

import ch.ralleren.ibus.ChannelViewChangeListener;
import ch.ralleren.jms.strategy.Producer;
import ch.ralleren.util.log.Log;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageProducer;

public abstract class IBusMessageProducer implements MessageProducer {
    private static final Log log_ = Log.getLog("IBusMessageProducer");

    private final String PUBLISHING_NON_PERSISTENT = "Administered topic disables use of message server, but publish(message, PERSISTENT, ...) called: sending non-persistent";

    final static String JMSMessageID = "JMSMessageID";
    final static String JMSTimeStamp = "JMSTimeStamp";

    Producer impl_;

    protected boolean disableMessageID_;
    protected boolean disableMessageTimestamp_;
    protected int deliveryMode_;
    protected int priority_;
    protected long timeToLive_;


    private IBusDestination destination_;
    private IBusConnection connection_;
    /**
     * Created lazily by getProducerForDestination. Maps destination name to the child producer for
     * that destination, and close closes each child.
     */
    private Hashtable dynamicProducers_;
    private boolean transacted_;
    private Vector messageQueue_ = null;
    private boolean disableMessageClone_ = false;
    private boolean closed_ = false;
    protected IBusSession session_;

    /**
     * Runs the no-argument constructor for defaults first, so a producer without a destination
     * keeps PERSISTENT, priority 4 and no expiry. A destination replaces those defaults with its
     * own settings.
     */
    IBusMessageProducer(IBusDestination destination, IBusSession session, boolean transacted) throws JMSException {
        this();
        /* any destination used for producers must not have the wildcard property,
         *  so we don't have to prepare for that case below. */
        if (destination != null && destination.isWildcard()) {
            throw new JMSException("Producers are not allowed to produce on destinations with wildcards.");
        }

        this.destination_ = destination;
        this.session_ = session;
        this.connection_ = session_.getConnection();
        this.transacted_ = transacted;

        if (destination_ == null) {
             impl_ = null;
             dynamicProducers_ = null;
        }
        else {
            impl_ = session.getImpl().createProducer(destination);

            disableMessageID_ = destination_.getDisableMessageID();
            disableMessageTimestamp_ = destination_.getDisableMessageTimestamp();
            deliveryMode_ = destination_.getDeliveryMode();
            priority_ = destination_.getPriority();
            timeToLive_ = destination_.getTimeToLive();
        }
    }

    IBusMessageProducer() {
        disableMessageID_ = false;
        disableMessageTimestamp_ = false;
        deliveryMode_ = DeliveryMode.PERSISTENT;
        priority_ = 4;
        timeToLive_ = 0;

        impl_ = null;
    }

    public Producer getImpl() {
        return impl_;
    }

    /**
     * Throws IllegalStateException after close. Most callers test closed_ first, so this only runs
     * once the producer is closed.
     */
    private void operationWhenClosed() throws JMSException {
        if (closed_) {
            throw new javax.jms.IllegalStateException("Operation on Publisher/Sender after close.");

        }
    }

    // *** Implementation of MessageProducer Interface ***
    public IBusDestination getDestination() {
        return destination_;
    }

    public void setDisableMessageID(boolean value) throws JMSException {
        if (closed_) {
            operationWhenClosed();
        }
        disableMessageID_ = value;
    }

    public boolean getDisableMessageID() throws JMSException {
        if (closed_) {
            operationWhenClosed();
        }

        return disableMessageID_;
    }

    public void setDisableMessageTimestamp(boolean value) throws JMSException {
        if (closed_) {
            operationWhenClosed();
        }

        disableMessageTimestamp_ = value;
    }

    public boolean getDisableMessageTimestamp() throws JMSException {
        if (closed_) {
            operationWhenClosed();
        }

        return disableMessageTimestamp_;
    }

    public void setDeliveryMode(int deliveryMode) throws JMSException {
        if (closed_) {
            operationWhenClosed();
        }
        IBusMessage.checkValidDeliveryMode(deliveryMode);

        deliveryMode_ = deliveryMode;
    }

    public int getDeliveryMode() throws JMSException {
        if (closed_) {
            operationWhenClosed();
        }

        return deliveryMode_;
    }

    public void setPriority(int value) throws JMSException {
        if (closed_) {
            operationWhenClosed();
        }
        if (closed_) {
            operationWhenClosed();
        }
        IBusMessage.checkValidPriority(value);

        priority_ = value;
    }

    public int getPriority() throws JMSException {
        if (closed_) {
            operationWhenClosed();
        }

        return priority_;
    }

    public void setTimeToLive(long timeToLive) throws JMSException {
        if (closed_) {
            operationWhenClosed();
        }

        timeToLive_ = timeToLive;
    }

    public long getTimeToLive() throws JMSException {
        if (closed_) {
            operationWhenClosed();
        }

        return timeToLive_;
    }



    /**
     * Idempotent. Closes cached child producers first, so each child detaches its own impl_ and
     * notifies the session before this producer does.
     */
    public void close() {
        if (closed_) {
            return;
        }

        if (dynamicProducers_ != null) {
            Enumeration e = dynamicProducers_.elements();
            while (e.hasMoreElements()) {
                IBusMessageProducer pub = (IBusMessageProducer) e.nextElement();
                pub.close();
            }
        }

        if (impl_ != null) {            
            impl_.close();
        }
        impl_ = null;

        session_.noteProducerClose(this);
        
        closed_ = true;
    }
 
    public void setDisableMessageClone(boolean value) throws JMSException {
        if (closed_) {
            operationWhenClosed();
        }
        disableMessageClone_ = value;
    }

    /**
     * Returns the cached child for the destination's name or creates one. Two destination objects
     * with the same name share one child, whose defaults come from whichever was seen first.
     */
    protected IBusMessageProducer getProducerForDestination(IBusDestination dest) throws JMSException {
        if (dest == null) {
            throw new InvalidDestinationException("Null Destination passed to publish() or send()");
        }

        IBusDestination iDest = dest;

        if (dynamicProducers_ == null) {
            dynamicProducers_ = new Hashtable();
        }

        IBusMessageProducer p =(IBusMessageProducer) dynamicProducers_.get(iDest.getName());
        if (p == null) {
            log_.junk("getProducerForDestination: Creating new iBus publisher object for destination ", dest);
            // The child shares this session and transaction flag, and its own constructor rejects
            // wildcard destinations.
            p = createMessageProducer(dest, session_, transacted_);
            dynamicProducers_.put(iDest.getName(), p);
        }
        return p;
    }

    abstract IBusMessageProducer createMessageProducer(IBusDestination destination, IBusSession session, boolean transacted) throws JMSException;

    /**
     * Sends with this producer's current defaults, and needs a producer that was constructed with
     * a destination.
     */
    public void produce(Message message) throws JMSException {
        if (closed_) {
            operationWhenClosed();
        }
        if (destination_ == null) {
            throw new InvalidDestinationException("No destination specified for publish");
        }

        internalProduce(message, deliveryMode_, priority_, timeToLive_, disableMessageID_, disableMessageTimestamp_);

    }

    public void produce(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
        if (closed_) {
            operationWhenClosed();
        }

        // Only delivery mode is checked here. The destination overload checks priority before
        // delegating.
        IBusMessage.checkValidDeliveryMode(deliveryMode);
        if (destination_ == null) {
            throw new InvalidDestinationException("No destination specified for publish");
        }

        internalProduce(message, deliveryMode, priority, timeToLive, disableMessageID_, disableMessageTimestamp_);

    }

    /**
     * Fills the JMS header fields and hands the message to impl_. Delivery mode first passes
     * through the destination, which may replace the requested mode.
     */
    private void internalProduce(Message message, int deliveryMode, int priority, long timeToLive, boolean disableMessageID, boolean disableMessageTimestamp) throws JMSException {
        deliveryMode = destination_.validatedDeliveryMode(deliveryMode);
        if (message == null) {
            throw new MessageFormatException("null message passed to publish");
        }

        Hashtable properties = null;

        // For native messages, the header is made writable and preparePublish runs before any
        // header setter is called.
        if (message instanceof IBusMessage) {
            ((IBusMessage) message).setHeaderSettable(true);

            ((IBusMessage) message).preparePublish();
        }

        message.setJMSDestination(destination_);
        message.setJMSDeliveryMode(deliveryMode);
        message.setJMSPriority(priority);

        long now = System.currentTimeMillis();

        // A disabled timestamp is stored as 0 rather than left unchanged.
        if (!disableMessageTimestamp) {
            message.setJMSTimestamp(now);
        } else {
            message.setJMSTimestamp(0);
        }

        // A time-to-live of 0 means no expiration. Otherwise expiration is now plus TTL, e.g.
        // 1,000,000 + 5,000 gives 1,005,000.
        if (timeToLive == 0) {
            message.setJMSExpiration(0);
        } else {
            message.setJMSExpiration(now + timeToLive);
        }

        IBusMessage imsg = null;
        boolean messageCopied = false;
        // Foreign messages are copied after their header fields are set on the caller's object,
        // and the copy is what impl_ sends.
        if (message instanceof IBusMessage) {
            imsg = (IBusMessage)message;
        } else {
            imsg = IBusMessage.copy(message);
            messageCopied = true;
        }
        impl_.produce(imsg);

        // The header is locked again after sending.
        imsg.setHeaderSettable(false);

    }

    /**
     * Uses the target destination's own delivery mode, priority and time-to-live, not this
     * producer's settings.
     */
    public void produce(Destination dest, Message message) throws JMSException {
        if (closed_) {
            operationWhenClosed();
        }

        IBusDestination iDest = (IBusDestination) dest;
        IBusMessageProducer p = getProducerForDestination(iDest);
        p.produce(message, iDest.getDeliveryMode(), iDest.getPriority(), iDest.getTimeToLive());

    }

    /**
     * Validates the explicit mode and priority, then sends through the cached child for that
     * destination.
     */
    public void produce(Destination dest, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
        if (closed_) {
            operationWhenClosed();
        }
        IBusMessage.checkValidDeliveryMode(deliveryMode);

        IBusDestination iDest = (IBusDestination) dest;
        IBusMessage.checkValidPriority(priority);

        IBusMessageProducer p = getProducerForDestination(iDest);
        p.produce(message, deliveryMode, priority, timeToLive);
    }

    // *** IBus Extensions ***
    public void addChannelViewChangeListener(ChannelViewChangeListener listener) throws JMSException {
        if (closed_) {
            operationWhenClosed();
        }
        // A producer without a destination has no impl_ and so cannot track channel views.
        if (impl_ == null) {
            throw new IBusJMSIllegalArgumentException("No destination specified for publisher, so no view change support.");
        }

        impl_.addChannelViewChangeListener(listener);

    }

    public void removeChannelViewChangeListener(ChannelViewChangeListener listener) throws JMSException {
        if (closed_) {
            operationWhenClosed();
        }
        if (impl_ == null) {
            throw new IBusJMSIllegalArgumentException("No destination specified for publisher, so no view change support.");
        }

        impl_.removeChannelViewChangeListener(listener);

    }

    /**
     * Registers the listener on the child producer for dest, creating and caching that child if
     * needed.
     */
    public void addChannelViewChangeListener(Destination dest, ChannelViewChangeListener listener) throws JMSException {
        if (closed_) {
            operationWhenClosed();
        }

        IBusDestination iDest = (IBusDestination) dest;
        IBusMessageProducer p = getProducerForDestination(iDest);
        p.impl_.addChannelViewChangeListener(listener);
    }

    public void removeChannelViewChangeListener(Destination dest, ChannelViewChangeListener listener) throws JMSException {
        if (closed_) {
            operationWhenClosed();
        }

        IBusDestination iDest = (IBusDestination) dest;


        IBusMessageProducer p = getProducerForDestination(iDest);
        p.impl_.removeChannelViewChangeListener(listener);

    }

    /**
     * Returns the impl's view URL. It needs a producer constructed with a destination.
     */
    public String getURL() throws JMSException {
        if (closed_) {
            operationWhenClosed();
        }
        if (impl_ == null) {
            throw new IBusJMSIllegalArgumentException("No destination specified for publisher, so no view URL.");
        }
        return impl_.getViewURL();
    }



    // *** JMS 1.1: send hands on to produce ***

    public void send(Message message) throws JMSException {
        produce(message);
    }

    public void send(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
        produce(message, deliveryMode, priority, timeToLive);
    }

    public void send(Destination destination, Message message) throws JMSException {
        produce(destination, message);
    }

    public void send(Destination destination, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
        produce(destination, message, deliveryMode, priority, timeToLive);
    }
}
