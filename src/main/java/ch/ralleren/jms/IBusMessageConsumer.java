/*
 * Buffers messages arriving from a transport-level Consumer in a SizedFIFOQueue and hands them to
 * the application, either through synchronous receive calls or through a scheduled listener task.
 * The transport calls onMessage, which enqueues under the session's queue lock and asks the
 * connection to reschedule this task. The scheduler then polls hasWork and calls run, which drains
 * a bounded batch through dispatchMessages under the session's synch object. init must run after
 * construction, because it creates impl_ and messageQueue_, which most other methods dereference.
 * rollbackOrRecover puts this consumer's consumed messages back as redelivered, and close disposes
 * the queue and notifies the session and impl_.
 */
package ch.ralleren.jms;

import ch.ralleren.ibus.ChannelLostMessageEvent;
import ch.ralleren.ibus.ChannelLostMessageListener;
import ch.ralleren.ibus.ChannelViewChangeListener;
import ch.ralleren.jms.internal.ConsumedMessage;
import ch.ralleren.jms.strategy.Consumer;
import ch.ralleren.jms.strategy.CreditBasedFlowController;
import ch.ralleren.util.SizedFIFOQueue;
import ch.ralleren.util.SizedFlowController;
import ch.ralleren.util.SizedObject;
import ch.ralleren.util.SizedObjectException;
import ch.ralleren.util.StacktraceHelper;
import ch.ralleren.util.log.Log;
import ch.ralleren.util.thread.Task;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

public abstract class IBusMessageConsumer extends Task implements MessageConsumer, ChannelLostMessageListener {
    /**
     * Static and created lazily by the first constructor call, then shared by every consumer
     * instance.
     */
    private static Log log_;
    /**
     * Replaces the caller's acknowledge mode whenever the consumer is transacted, so
     * getAcknowledgeMode reports 0 and the AUTO/DUPS_OK warning branch in dispatchMessages never
     * matches.
     */
    private static final int TRANSACTED_ACKNOWLEDGE_MODE = 0;

    protected Consumer impl_ = null;
    private static boolean firstQueuedMessage_ = true;

    private IBusDestination destination_;
    private IBusConnection connection_;
    private boolean started_ = false;
    private String messageSelectorString_;
    private MessageListener messageListener_;
    private boolean closed_ = false;
    private boolean transacted_ = false;
    private int acknowledgeMode_ = 1;  /* Session.AUTO_ACKNOWLEDGE */
    protected IBusSession session_;
    private boolean disableMessageClone_ = false;
    /**
     * Null until init runs; created there with limits taken either from the destination or from
     * the impl's flow controller.
     */
    protected SizedFIFOQueue messageQueue_ = null;
    /**
     * Set only while dispatchMessages is delivering, so a same-thread re-entry can be refused and
     * close can acknowledge the message a listener is handling.
     */
    private boolean inDispatchMessage_ = false;
    private IBusMessage messageInDispatch_ = null;


    IBusMessageConsumer(Destination destination, IBusSession session, boolean transacted, int acknowledgeMode) throws JMSException {
        // Delegates with an empty selector string.
        this(destination, session, "", transacted, acknowledgeMode);
    }

    IBusMessageConsumer(Destination destination, IBusSession session, String messageSelector, boolean transacted, int acknowledgeMode) throws
            InvalidSelectorException, JMSException {
        if (log_ == null) {
            log_ = Log.getLog("IBusMessageConsumer");
        }

        if (destination == null) {
            throw new InvalidDestinationException("Null destination in subscriber");
        }

        // The cast throws ClassCastException for any destination that is not an IBusDestination.
        this.destination_ = (IBusDestination) destination;
        this.transacted_ = transacted;
        this.acknowledgeMode_ = acknowledgeMode;
        // Transacted wins over the acknowledge mode passed in.
        if (transacted_) {
            acknowledgeMode_ = TRANSACTED_ACKNOWLEDGE_MODE;
        }
        this.session_ = session;
        this.connection_ = session_.getConnection();
        messageSelectorString_ = messageSelector;
    }

    public Consumer getImpl() {
        return impl_;
    }

    void init() throws JMSException {

        // A durable consumer passes its subscription name, and a non-durable one passes
        // Consumer.NON_DURABLE.
        impl_ = session_.getImpl().createConsumer(this, destination_, isDurable() ? getDurableSubscriptionName() : Consumer.NON_DURABLE, messageSelectorString_,
                getNoLocal());

        SizedFlowController sfc = impl_.getSizedFlowController();

        // Without a sized flow controller, the queue is bounded by the destination's entry and
        // byte limits. Otherwise the controller governs, and both limits are set to
        // Integer.MAX_VALUE.
        if (sfc == null) {
            log_.info("getConsumerQueueEntriesSize() = " + destination_.getConsumerQueueEntriesSize());
            messageQueue_ = new SizedFIFOQueue(destination_.getConsumerQueueEntriesSize(), 10, destination_.getConsumerQueueBytesSize());
        } else {
            messageQueue_ = new SizedFIFOQueue(sfc, Integer.MAX_VALUE, 10, Integer.MAX_VALUE);
        }

        // Called last, once messageQueue_ exists, because onMessage stores into that queue.
        impl_.initialStart();
    }

    protected IBusConnection getConnection() {
        return connection_;
    }

    public abstract boolean getNoLocal();


    public abstract boolean isDurable();

    public abstract boolean isNonDurable();

    public abstract String getDurableSubscriptionName();

    public void setDisableMessageClone(boolean value) {
        disableMessageClone_ = value;
    }

    /**
     * Delivers at most nMessages queued messages to the listener, taking the next one only while
     * the consumer is still open and started.
     */
    public void dispatchMessages(int nMessages) {
        int nMessagesProcessed = 0;
        // Held for the whole batch, so close and lost-message handling on other threads wait until
        // the batch ends.
        synchronized (session_.getSynchObject()) {
            if (closed_ || !started_) {
                return;
            }
            // Java monitors are reentrant, so only a call from the same thread, such as a listener
            // that triggers dispatch, gets past the lock and reaches this guard.
            if (inDispatchMessage_) {
                log_.panic("recursive dispatchMessages in thread " + Thread.currentThread());
                return;
            }
            inDispatchMessage_ = true;
            IBusMessage message = (IBusMessage) messageQueue_.tryGet();
            // A non-positive batch size still dispatches one message, e.g. a time slice of 0
            // delivers exactly one.
            if (nMessages <= 0) {
                nMessages = 1;
            }
            try {
                while (message != null) {
                    nMessagesProcessed++;
                    try {
                        // The listener gets its own copy when cloning is enabled. If clone is
                        // unsupported, the queued object itself is delivered.
                        if (!disableMessageClone_) {
                            try {
                                message = (IBusMessage) message.clone();
                            } catch (CloneNotSupportedException e) {
                                /* keep the original message */
                            }
                        }
                        // The message is marked consumed and recorded as in dispatch before the
                        // upcall, so a rollback or a close issued from inside onMessage can see
                        // it.
                        session_.markConsumed(message, this);
                        messageInDispatch_ = message;
                        messageListener_.onMessage(message);
                    } catch (Exception e) {
                        log_.warn("Error in onMessage upcall: ", e);
                        // A listener exception does not stop the batch. In non-transacted AUTO or
                        // DUPS_OK mode the message is still acknowledged below, so the warning is
                        // logged only on a first delivery.
                        if (!transacted_
                                &&
                                (acknowledgeMode_ == Session.AUTO_ACKNOWLEDGE
                                || acknowledgeMode_ == Session.DUPS_OK_ACKNOWLEDGE)) {
                            int deliveryCount = message.getJMSXDeliveryCount();
                            if (deliveryCount < 2) {
                                log_.warn("MessageConsumer: messages are not re-dispatched after errors in onMessage()");
                            }
                        }
                    } finally {
                        messageInDispatch_ = null;
                    }

                    // If the listener closed the consumer, close has already acknowledged
                    // messageInDispatch_, so no second acknowledge happens here.
                    if (closed_) {
                        /* no acknowledge after close */
                    } else {
                        session_.doAutoAndDupsAcknowledge(message, this);
                    }
                    // With nMessages 3 and a full queue, the loop stops after the third message. A
                    // stop or close ends it after the current message.
                    if (!closed_ && started_ && nMessagesProcessed < nMessages) {
                        message = (IBusMessage) messageQueue_.tryGet();
                        if (message != null) {
                            log_.junk("New input available after onMessage()");
                        }
                    } else {
                        message = null;
                    }
                }
            } catch (Exception e) {
                // Exceptions from acknowledgement or the queue end the whole batch, and any
                // remaining messages stay queued.
                log_.warn("Error in onMessage or ",
                        getConnection().getImpl().getProductName(), ": ", StacktraceHelper.printStacktrace(e));
            } finally {
                inDispatchMessage_ = false;
            }

            // Post-dispatch handling runs only when a credit-based controller exists and has entry
            // or byte credits.
            CreditBasedFlowController flow = impl_.getCreditBasedFlowController();
            if (flow != null && (flow.getEntryCredits() > 0 || flow.getByteCredits() > 0)) {
                session_.handlePostDispatch();
            }
        }
        log_.info("Processed " + nMessagesProcessed + ", " + messageQueue_.size() + " messages in queue after dispatchMessages.");
    }

    public int getAcknowledgeMode() {
        return acknowledgeMode_;
    }

    protected Destination getDestination() throws JMSException {
        return destination_;
    }

    public String getMessageSelector() throws JMSException {
        return messageSelectorString_;
    }

    public MessageListener getMessageListener() throws JMSException {
        return messageListener_;
    }

    /**
     * Unregisters the old listener from the connection before registering the new one. Passing
     * null leaves the consumer unregistered and enables the receive methods.
     */
    public void setMessageListener(MessageListener listener) throws JMSException {
        if (messageListener_ != null) {
            getConnection().removeMessageListener(this);
        }

        messageListener_ = listener;

        if (messageListener_ != null) {
            getConnection().addMessageListener(this);
        }
    }

    /**
     * Blocks on the queue and returns null if get yields null. All three receive variants run the
     * same order: post-dispatch, optional clone, markConsumed, then auto/dups acknowledge.
     */
    public Message receive() throws JMSException {
        if (closed_) {
            throw new javax.jms.IllegalStateException("receive() not allowed after close()");
        }

        if (messageListener_ != null) {
            throw new javax.jms.IllegalStateException("receive() not allowed after setMessageListener()");
        }
        IBusMessage message = (IBusMessage) messageQueue_.get();
        if (message == null) {
            return null;
        }
        session_.handlePostDispatch();
        if (!disableMessageClone_) {
            try {
                message = (IBusMessage) message.clone();
            } catch (CloneNotSupportedException e) {
                    /* keep the original message */
            }
        }
        session_.markConsumed(message, this);
        session_.doAutoAndDupsAcknowledge(message, this);

        return message;
    }

    /**
     * Same as receive(), but waits at most timeOut milliseconds as interpreted by the queue's
     * get(long).
     */
    public Message receive(long timeOut) throws JMSException {
        if (closed_) {
            throw new javax.jms.IllegalStateException("receive() not allowed after close()");
        }

        if (messageListener_ != null) {
            throw new javax.jms.IllegalStateException("receive() not allowed after setMessageListener");
        }

        IBusMessage message = (IBusMessage) messageQueue_.get(timeOut);
        if (message != null) {
            session_.handlePostDispatch();
            if (!disableMessageClone_) {
                try {
                    message = (IBusMessage) message.clone();
                } catch (CloneNotSupportedException e) {
                    /* keep the original message */
                }
            }
            session_.markConsumed(message, this);
            session_.doAutoAndDupsAcknowledge(message, this);
        }
        return message;
    }

    /**
     * Takes a message only if one is already queued.
     */
    public Message receiveNoWait() throws JMSException {
        if (closed_) {
            throw new javax.jms.IllegalStateException("receive() not allowed after close()");
        }

        if (messageListener_ != null) {
            throw new javax.jms.IllegalStateException("receive() not allowed after setMessageListener");
        }

        IBusMessage message = (IBusMessage) messageQueue_.tryGet();
        if (message != null) {
            session_.handlePostDispatch();
            if (!disableMessageClone_) {
                try {
                    message = (IBusMessage) message.clone();
                } catch (CloneNotSupportedException e) {
                    /* just use the message ... */
                }
            }
            session_.markConsumed(message, this);
            session_.doAutoAndDupsAcknowledge(message, this);
        }
        return message;
    }

    /**
     * Sets only the flag, without disposing the queue or notifying the session and impl_, unlike
     * close.
     */
    protected void setClosed() {
        closed_ = true;
    }


    /**
     * Empties the queue without delivering anything, logging each dropped message ID.
     */
    public void discardQueuedMessages() {
        IBusMessage message;
        while ((message = (IBusMessage) messageQueue_.tryGet()) != null) {

            log_.info("Discarding message #"
                    + message.getJMSMessageIDAsLong());

        }
    }

    /**
     * Idempotent. The first call acknowledges any in-flight message, marks the consumer closed,
     * ends a durable subscription's registration and disposes the queue, then detaches from the
     * session and impl_ outside the lock.
     */
    public void close() throws JMSException {
        synchronized (session_.getSynchObject()) {
            if (closed_) {
                return;
            }

            // Because dispatchMessages skips acknowledgement once closed_ is set, this is the only
            // acknowledgement the in-flight message gets when close is called from its listener.
            if (inDispatchMessage_) {
                log_.info("Checking if need auto-ack of message in dispatch at close.");
                session_.doAutoAndDupsAcknowledge(messageInDispatch_, this);
            }

            closed_ = true;
            // Cleared here, so a later lost-message event reports a null destination.
            destination_ = null;
            if (isDurable()) {
                getConnection().noteDurableSubscriptionClose(this);
            }

            messageQueue_.dispose();

        }

        session_.noteConsumerClose(this);
        impl_.close();

    }

    /**
     * Closes on garbage collection and ignores any JMSException.
     */
    public void finalize() {
        try {
            close();
        } catch (JMSException e) {
        }
    }

    /**
     * Transport entry point. It uses the queue synch object rather than the dispatch one, so
     * enqueueing does not wait for a running listener batch.
     */
    public void onMessage(IBusMessage message) throws JMSException {

        try {
            synchronized (session_.getQueueSynchObject())
            {
                if (closed_) {
                    log_.junk("Received message after close");
                    return;
                }
                // Acknowledgements on this message are routed to the owning session.
                message.setMessageAcknowledger(session_);
                // The queue priority is 10 minus the JMS priority, so JMS priority 9 becomes 1 and
                // priority 0 becomes 10.
                messageQueue_.put(message, 10 - message.getJMSPriority());
                // The listener task is rescheduled only on the empty-to-one transition. Later
                // arrivals rely on the task already being scheduled and on hasWork.
                if (messageListener_ != null && messageQueue_.size() == 1 && started_) {
                    connection_.rescheduleMessageListener(this);
                }
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, so the message is dropped.
            log_.warn("Exception while queueing incoming message: ", e);
        }
    }

    /**
     * Removes this consumer's entries from the session's consumed list and puts their messages
     * back at the front of the queue as redelivered. With entries [A(this), B(other), C(this)],
     * messages [A, C] are put back and the list becomes [B].
     */
    void rollbackOrRecover(Vector consumedMessages) throws JMSException {

        synchronized (session_.getQueueSynchObject()) {
            int nMessages = 0;
            IBusMessage[] messages = new IBusMessage[consumedMessages.size()];
            int[] priorities = new int[messages.length];
            CreditBasedFlowController flow = impl_.getCreditBasedFlowController();
            int numRevoked = 0, bytesRevoked = 0;
            int i = 0;

            while (i < consumedMessages.size()) {
                ConsumedMessage consumed = (ConsumedMessage) consumedMessages.elementAt(i);
                if (consumed.getConsumer() != this) {
                    i++;
                    continue;
                }
                IBusMessage message = consumed.getMessage();
                // The index is not advanced after a removal, because the next element shifts into
                // slot i.
                consumedMessages.removeElementAt(i);

                messages[nMessages] = message;
                priorities[nMessages] = 10 - message.getJMSPriority();
                nMessages++;

                // The header is made writable only long enough to set JMSRedelivered, then
                // restored to its previous state.
                boolean wasSettable = message.getHeaderSettable();
                message.setHeaderSettable(true);
                message.setJMSRedelivered(true);
                message.setHeaderSettable(wasSettable);

                // Each returned message gives back one entry credit and its size in byte credits.
                if (flow != null && message instanceof SizedObject) {
                    try {
                        flow.revokeCredits(1, message.getObjectSize());
                    }
                    catch (SizedObjectException e) {
                        log_.panic("put: cannot get Object size " + e.toString());
                    }
                }
            }

            messageQueue_.putBack(messages, priorities, nMessages);
        }

        // Done outside the queue lock so the listener picks up the restored messages.
        if (messageListener_ != null && started_) {
            connection_.rescheduleMessageListener(this);
        }
    }

    /**
     * Rescheduling here makes messages that queued up while stopped get dispatched.
     */
    void start() {
        started_ = true;
        if (messageListener_ != null) {
            connection_.rescheduleMessageListener(this);
        }
    }

    /**
     * Only clears the flag. A running batch finishes its current message and then stops.
     */
    void stop() {
        started_ = false;

    }

    public boolean getStarted() {
        return started_;
    }

    // *** IBus Extensions ***
    public void addChannelViewChangeListener(ChannelViewChangeListener listener) throws JMSException {
        impl_.addChannelViewChangeListener(listener);
    }

    public void removeChannelViewChangeListener(ChannelViewChangeListener listener) throws JMSException {
        impl_.removeChannelViewChangeListener(listener);
    }

    public String getURL() throws JMSException {
        return impl_.getViewURL();
    }

    public void addChannelLostMessageListener(ChannelLostMessageListener listener) throws JMSException {
        impl_.addChannelLostMessageListener(listener);
    }

    public void removeChannelLostMessageListener(ChannelLostMessageListener listener) throws JMSException {
        impl_.removeChannelLostMessageListener(listener);
    }

    /**
     * Turns a gap in received sequence numbers into a communications exception that names the
     * range and destination, and delivers it through the session's exception path under the synch
     * object.
     */
    public void handleChannelLostMessageEvent(ChannelLostMessageEvent event) {
        IBusJMSCommunicationsException e = new IBusJMSCommunicationsException("Lost messages " +
                event.getFirstSequence() + " to " + event.getLastSequence() +
                " on destination " + destination_, null, this, event);
        synchronized (session_.getSynchObject()) {
            session_.onException(e);
        }
    }

    /**
     * Filters the session's in-process messages down to those consumed by this consumer. Returns
     * null when the session has none.
     */
    public Vector getMessagesInProcess() {
        Vector consumedMessages = session_.getMessagesInProcess();
        if (consumedMessages == null) {
            return null;
        }
        Vector myConsumedMessages = new Vector(consumedMessages.size());
        Enumeration e = consumedMessages.elements();
        while (e.hasMoreElements()) {
            ConsumedMessage cm = (ConsumedMessage) e.nextElement();
            if (cm.getConsumer() == this) {
                myConsumedMessages.addElement(cm);
            }
        }

        return myConsumedMessages;
    }

    /* TaskScheduler Support */
    public int getPriority() {
        return messageQueue_.size();
    }

    /**
     * The scheduler runs this task only while it is started and open and has queued messages.
     */
    public boolean hasWork() {
        return started_ && !closed_ && messageQueue_.size() > 0;
    }

    public boolean isReadyToExit() {
        return closed_;
    }

    /**
     * Each scheduled run dispatches one batch sized by the connection.
     */
    public void run() {
        dispatchMessages(connection_.getNumMessagesPerListenerTimeSlice());
    }


}
