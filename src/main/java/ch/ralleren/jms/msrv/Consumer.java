/*
 * Consumer for the msrv message-server provider. The constructor takes an ID from the connection,
 * derives high and low water marks for entry count and byte size to build a flow controller, and
 * adds itself to the connection. establishConnection registers it with the server through a
 * command carrying the destination, selector, flow credits and the IDs of messages still being
 * processed. initialStart retries that registration while the server dies during setup, and
 * restoreConnectionState repeats it after a reconnect. Incoming messages arrive through onMessage,
 * have their JMSDestination set to the destination they really came from and are passed to the
 * message consumer. The channel listener methods only log warnings.
 */
package ch.ralleren.jms.msrv;

import ch.ralleren.ibus.ChannelLostMessageListener;
import ch.ralleren.ibus.ChannelViewChangeListener;
import ch.ralleren.jms.IBusDestination;
import ch.ralleren.jms.IBusMessage;
import ch.ralleren.jms.IBusMessageConsumer;
import ch.ralleren.jms.IBusQueue;
import ch.ralleren.jms.IBusTopic;
import ch.ralleren.jms.ReconnectException;
import ch.ralleren.jms.internal.ConsumedMessage;
import ch.ralleren.jms.strategy.CreditBasedFlowController;
import ch.ralleren.util.SizedFlowController;
import ch.ralleren.util.jmscommand.Command;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;

public class Consumer extends ch.ralleren.jms.strategy.Consumer implements
        IBusMessageListener {

    /**
     * Durable subscription name; null for a non-durable consumer, in which case no name is sent to
     * the server.
     */
    private String durSubName_;

    private String messageSelector_;

    private boolean noLocal_;

    /**
     * Assigned by the connection and sent in every register and close command to identify this
     * consumer.
     */
    private int id_;

    private MsrvSizedFlowController sizedFlowController_;

    Consumer(IBusMessageConsumer messageConsumer, Session session,
            IBusDestination dest, String durSubName, String messageSelector,
            boolean noLocal) throws JMSException {
        super(messageConsumer, session, dest);
        durSubName_ = durSubName;
        messageSelector_ = messageSelector;
        noLocal_ = noLocal;

        id_ = getMsrvConnection().assignConsumerID();

        int hiEntries = dest.getConsumerQueueEntriesSize();
        // The low water mark starts at 90% of the high mark with integer division; for example,
        // 100 entries gives 90.
        int loEntries = 9 * hiEntries / 10;

        // Cap differential at 5

        if (hiEntries - loEntries < 5)
            if (hiEntries > 5)
                loEntries = hiEntries - 5;

        log_.info( "ctor: entries high, low water marks = " + hiEntries + ", " + loEntries );

        int hiBytes = dest.getConsumerQueueBytesSize();
        // Byte marks follow the same 90% rule; for example, 1000 bytes gives a low mark of 900,
        // whose gap of 100 is kept.
        int loBytes = 9 * hiBytes / 10;

        // Cap differential at 5

        if (hiBytes - loBytes < 5)
            if (hiBytes > 5)
                loBytes = hiBytes - 5;

        log_.info( "ctor: bytes high, low water marks = " + hiBytes + ", " + loBytes );

        sizedFlowController_ = new MsrvSizedFlowController(hiEntries, loEntries,
                hiBytes, loBytes);

        // The consumer joins the connection's list before the server knows it; initialStart takes
        // it off again if the server refuses it.
        getMsrvConnection().addConsumer(this);
    }

    /**
     * Retries for as long as the server dies during setup; any other JMSException ends the loop
     * and takes the consumer off the connection's list.
     */
    public void initialStart() throws JMSException {
        boolean established = false;

        while (!established) {
            try {
                establishConnection();
                established = true;
            } catch (ReconnectException e) {
                // server died while we were busy starting up,
                // so we have to start again.
                log_
                        .warn("Server died while creating consumer, retrying.");
            } catch (JMSException e) {
                // refused by the server: it must not be restored on a reconnect
                getMsrvConnection().removeConsumer(this);
                throw e;
            }
        }
    }

    private void establishConnection() throws JMSException {
        // A closed consumer sends nothing and returns normally, so a reconnect does not
        // re-register it.
        if (isClosed())
            return;

        boolean isPubSub = getConnection().isPubSub();

        // The command type depends on whether the connection is publish/subscribe, and the
        // destination name is sent under the matching topic or queue field.
        Command req = Command.create(isPubSub ? 14 : 18);
        req.setInteger(Command.FIELD_CONSUMER_ID, id_);
        req.setInteger(Command.FIELD_SESSION_ID, getMsrvSession().getID());
        req.setString(isPubSub ? Command.FIELD_TOPIC : Command.FIELD_QUEUE,
                getIBusDestination().toString());

        if (durSubName_ != null)
            req.setString(Command.FIELD_DURABLE_SUBSCRIBER_NAME, durSubName_);

        if (messageSelector_ != null)
            req.setString(Command.FIELD_MESSAGE_SELECTOR, messageSelector_);

        if (isPubSub) req.setBoolean(Command.FIELD_NO_LOCAL, noLocal_);

        // The entry and byte credits offered to the server with this registration are taken from
        // the flow controller.
        req.setInteger(Command.FIELD_NEW_CREDIT_NUMBER_OF_MESSAGES,
                sizedFlowController_.getAndResetEntryCredits());

        req.setInteger(Command.FIELD_NEW_CREDIT_NUMBER_OF_BYTES,
                sizedFlowController_.getAndResetByteCredits());

        MessagesInProcess msgs = getMessagesInProcess();

        // if there are messages in process, report their persistent and
        // non-persistent IDs
        if (msgs != null) {
            // Only durable subscriptions and queues report the IDs of messages still in process; a
            // non-durable topic subscriber sends none.
            if (durSubName_ != null || !isPubSub) // durable subscriber or
                                                  // queue
            {
                if (msgs.persistentIDs_ != null)
                    req.setLongs(Command.FIELD_CONSUMED_MESSAGE_IDS,
                            msgs.persistentIDs_);
                // Priorities are sent only together with the non-persistent IDs, and both arrays
                // have the same length, one priority per ID.
                if (msgs.nonPersistentIDs_ != null) {
                    req.setLongs(
                            Command.FIELD_CONSUMED_NON_PERSISTENT_MESSAGE_IDS,
                            msgs.nonPersistentIDs_);
                    req
                            .setBytes(
                                    Command.FIELD_CONSUMED_NON_PERSISTENT_MESSAGE_PRIORITIES,
                                    msgs.nonPersistentPriorities_);
                }
            }
        }

        log_.info("establishConnection: ", req);

        Command result = getMsrvConnection().request(req);

        // Any reply other than success is turned into an exception by ServerUtils.
        if (result.getType() != Command.CMD_SUCCESS)
            ServerUtils.throwServerException(result);
    }

    /**
     * Works in two passes over the same vector: the first counts the messages so the arrays can be
     * sized, the second fills them. Persistent messages are always listed, but non-persistent ones
     * only when they came from the server incarnation this connection talks to now. For example,
     * two persistent messages, one current non-persistent message and one older non-persistent
     * message give arrays of length 2 and 1. The result is null when there is nothing to report.
     */
    private MessagesInProcess getMessagesInProcess() {
        MessagesInProcess msgs = new MessagesInProcess();

        Vector consumedMessages = messageConsumer_.getMessagesInProcess();

        if (consumedMessages.size() == 0) return null;

        int numPersistent = 0;
        int numNonPersistent = 0;

        for (Enumeration e = consumedMessages.elements(); e.hasMoreElements();) {
            ConsumedMessage cm = (ConsumedMessage) e.nextElement();
            IBusMessage m = cm.getMessage();

            if (m.getJMSDeliveryMode() == DeliveryMode.PERSISTENT) {
                ++numPersistent;
            } else {
                // This test must match the one in the filling pass below, or np could run past the
                // end of the array.
                if (m.getMessageServerIncarnation() == getMsrvConnection()
                        .getMessageServerIncarnation()) ++numNonPersistent;
            }
        }

        // if there are no consumed messages waiting at all send no
        // persistent or non-persistent IDs

        log_.info("getMessagesInProcess: ",
                "numPersistent=" + numPersistent + ", numNonPersistent="
                        + numNonPersistent);

        if (numPersistent == 0 && numNonPersistent == 0) return null;

        msgs.persistentIDs_ = new long[numPersistent];
        msgs.nonPersistentIDs_ = new long[numNonPersistent];
        msgs.nonPersistentPriorities_ = new byte[numNonPersistent];

        int p = 0;
        int np = 0;

        for (Enumeration e = consumedMessages.elements(); e.hasMoreElements();) {
            ConsumedMessage cm = (ConsumedMessage) e.nextElement();
            IBusMessage m = cm.getMessage();
            int deliveryMode = m.getJMSDeliveryMode();

            if (deliveryMode == DeliveryMode.PERSISTENT) {
                msgs.persistentIDs_[p++] = m.getJMSMessageIDAsLong();
            } else {
                if (m.getMessageServerIncarnation() == getMsrvConnection()
                        .getMessageServerIncarnation()) {
                    msgs.nonPersistentIDs_[np] = m.getJMSMessageIDAsLong();
                    msgs.nonPersistentPriorities_[np++] = (byte) m
                            .getJMSPriority();
                } else {
                    // Non-persistent messages from an earlier server incarnation are left out of
                    // the report and only logged.
                    log_
                            .info(
                                    "getMessagesInProcess: ",
                                    "Non-persistent message was sent by server incarnation "
                                            + m.getMessageServerIncarnation());
                    log_.info("getMessagesInProcess: ",
                            "Current connection is to server incarnation "
                                    + getMsrvConnection().getMessageServerIncarnation());
                }
            }
        }

        return msgs;
    }

    public int getID() {
        return id_;
    }

    private Connection getMsrvConnection() {
        return (Connection) getConnection();
    }

    private Session getMsrvSession() {
        return (Session) getSession();
    }

    /**
     * The order matters: mark the controller disconnected, drop the locally queued messages, reset
     * the credits, then register again. The controller is marked connected only if
     * establishConnection returns, so a failed attempt leaves it disconnected.
     */
    public void restoreConnectionState() throws JMSException {
        sizedFlowController_.setConnected(false);
        messageConsumer_.discardQueuedMessages();
        sizedFlowController_.setInitialCredits();

        establishConnection();
        sizedFlowController_.setConnected(true);
    }

    public SizedFlowController getSizedFlowController() {
        return sizedFlowController_;
    }

    public CreditBasedFlowController getCreditBasedFlowController() {
        // The same controller object serves as both the sized and the credit-based flow
        // controller.
        return sizedFlowController_;
    }

    public void doClose() throws JMSException {
        // The close command type, like the register command, depends on whether the connection is
        // publish/subscribe.
        Command req = Command.create(getConnection().isPubSub() ? 15 : 19);
        req.setInteger(Command.FIELD_CONSUMER_ID, id_);
        try {
            Command reply = getMsrvConnection().requestSuccess(req);

            // removed from consumer list only when closed successfully
            if (reply.getType() == Command.CMD_SUCCESS)
                getMsrvConnection().removeConsumer(this);

            // a server death while closing is not retried
        } catch (ReconnectException e) {
            // The exception is swallowed, so close returns normally while the consumer stays in
            // the connection's list; other JMSExceptions propagate to the caller.
            log_
                    .info("Server died while closing consumer, not retrying.");
        }
    }

    public void onMessage(IBusMessage msg, String realDestination) {

        // The header is made settable only while JMSDestination is rewritten and is switched back
        // before the message is delivered.
        msg.setHeaderSettable(true);

        // When the real destination's name equals the subscribed one, the consumer's own
        // destination object is reused; otherwise a new topic or queue carrying the real name is
        // set.
        if (getIBusDestination().getName().equals(realDestination)) {
            try {
                msg.setJMSDestination(getIBusDestination());
            } catch (JMSException e) {
                log_.warn(
                        "Error setting destination in incoming message: ",
                        e);
            }
        } else {
            IBusDestination tmpDest = getIBusDestination();

            if (tmpDest instanceof IBusTopic) {
                try {
                    IBusTopic newTopic = new IBusTopic(realDestination);
                    msg.setJMSDestination(newTopic);
                } catch (JMSException e) {
                    log_.warn(
                            "Error setting destination in incoming message: ",
                            e);
                }
            } else {
                // For a queue consumer a name mismatch is logged as a warning, but the message is
                // still delivered with a new queue under the received name.
                log_
                        .warn("Error in queue settings for incoming message. Destination set="
                                + getIBusDestination().getName()
                                + " Destination rcv=" + realDestination);

                try {
                    IBusQueue newQueue = new IBusQueue(realDestination);
                    msg.setJMSDestination(newQueue);
                } catch (JMSException e) {
                    log_.warn(
                            "Error setting destination in incoming message: ",
                            e);
                }
            }
        }

        // This runs even when setting the destination failed, so settability is always switched
        // off before delivery.
        msg.setHeaderSettable(false);

        try {
            messageConsumer_.onMessage(msg);
        } catch (JMSException e) {
            // A failure in the message consumer is only logged, so it never propagates back to
            // whatever calls onMessage.
            log_.warn( "Exception while processing incoming message: ", e);
        }
    }

    /* ---------- View change listener support ------------ */

    public boolean providerHasViewChangeSupport() {
        return false;
    }

    public void addChannelViewChangeListener(ChannelViewChangeListener listener)
    		throws JMSException {
        log_.warn(
            "addChannelViewChangeListener: not available in this product.");
    }

    public void removeChannelViewChangeListener(ChannelViewChangeListener listener)
		throws JMSException {
        log_.warn(
            "removeChannelViewChangeListener: not available in this product.");
    }

    public void addChannelLostMessageListener(ChannelLostMessageListener listener)
		throws JMSException {
        log_.warn(
            "addChannelLostMessageListener: not available in this product.");
    }

    public void removeChannelLostMessageListener(ChannelLostMessageListener listener)
		throws JMSException {
        log_.warn(
            "removeChannelLostMessageListener: not available in this product.");
    }

    public String getViewURL() {
        log_.warn(
            "getViewURL: not available in this product.");
	// An empty string is returned in place of a view URL.
	return "";
    }
}
