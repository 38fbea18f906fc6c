package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.AlreadyRegisteredException;
import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.ChannelViewMember;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.NotRegisteredException;
import ch.ralleren.ibus.protocol.event.AcknowledgementEvent;
import ch.ralleren.ibus.protocol.event.BootEvent;
import ch.ralleren.ibus.protocol.event.HeartbeatEvent;
import ch.ralleren.ibus.protocol.event.LostMessageEvent;
import ch.ralleren.ibus.protocol.event.MessageEvent;
import ch.ralleren.ibus.protocol.event.ProtocolEvent;
import ch.ralleren.ibus.protocol.event.RetransmitRequestEvent;
import ch.ralleren.ibus.protocol.event.ViewEvent;
import ch.ralleren.ibus.protocol.nak.ChannelInfo;
import ch.ralleren.ibus.protocol.nak.IncomingChecker;
import ch.ralleren.ibus.protocol.nak.ReceiverInfo;
import ch.ralleren.ibus.protocol.nak.SenderInfo;
import ch.ralleren.util.log.Log;
import ch.ralleren.util.thread.SafeThread;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * NAK Protocol Object This protocol implements a Negative
 * AcKnowledgement reliability protocol. Missing messages are requested from
 * the sender by IncomingChecker instances, one per ChannelURL. Heartbeat
 * messages indicate the last message sent and allow the incoming checkers to
 * determine how many messages constitute an epoch.
 */

public class NAK extends ProtocolObject implements Runnable {
    // configurable properties:
    /*
     * how many messages constitute an epoch; defaults to 200 if epochsz is not
     * specified. Values < 1 are rejected.
     */
    private int epochSize_ = 200;

    /*
     * housekeeping interval in msec.
     */
    private int hbInterval_ = 5000;

    /*
     * threshold in msec after which an inactive receiver is considered a zombie.
     */
    private long receiverZombieThreshold_ = 300000L;

    /*
     * how long retransmission request can be outstanding before being
     * retransmitted, in msec. Represents round trip time.
     */
    private int retrInterval_ = 10000;

    /*
     * whether the Stack should collect some simple statistics about the
     * stream..
     */
    private boolean statistics_ = false;

    /*
     * whether to do flow control on sender.
     */
    private boolean doFlowControl_ = true;

    /**
     * Name of the strategy used when flow control is on; the flowcontrolstrategy property replaces
     * it without any check.
     */
    private String flowControlStrategy_ = "RAMP_Flowctl";

    /*
     * expiration timeout in milliseconds. If -1, then no expiration occurs.
     */
    private int expiry_ = -1;

    /*
     * whether to expect initial messages, i.e., messages that are sent over a
     * stream before a subscription took place.
     */
    private boolean expectInitialMessages_ = false;

    /*
     * for each channel, keep track of senders and receivers
     */
    private Hashtable channelInfos_ = new Hashtable<>(10); // key=ChannelURL, value=ChannelInfo objects

    /**
     * One IncomingChecker per subscribed channel, keyed by ChannelURL; the receiving side is kept
     * apart from channelInfos_, which holds only channels this instance talks on.
     */
    private Hashtable incomingCheckers_ = new Hashtable<>(10);

    // rank in MHURL listeners
    int myListenerRank_ = 0;

    /**
     * Shared by all NAK instances; the second argument to Log.getLog is passed as given.
     */
    public static final Log log_ = Log.getLog("NAK", true);

    /*
     * whether to keep running this protocol instance
     */
    private volatile boolean keepRunning_ = true;

    /*
     * whether sending is currently throttled.
     */
    private boolean throttle_ = false;

    /**
     * Create new NAK instance.
     */
    public NAK() {
        super("NAK");
    }

    /* ================== downward ================== */

    /**
     * downward call from Stack for initialization
     */
    synchronized public void dnInit() {
        Integer i;
        String s;

        // Declares the property names this protocol accepts; only the ones read below change a
        // field, and absent properties keep the defaults above.
        checkNameValueList(
                "epochsz hbinterval idleinterval senddelay retrinterval statistics flowcontrol expiry flowcontrolstrategy zombiethresh");

        // process properties
        if ((i = getValueAsInt("epochsz")) != null) {
            log_.info("dnInit: setting epochsz to ", i, " messages");
            epochSize_ = i.intValue();
            if (epochSize_ < 1) {
                // The value is stored before it is checked, so a rejected value still reaches
                // epochSize_ unless panic stops initialization.
                log_.panic("dnInit: epochsz must be > 0");
            }
        }

        if ((i = getValueAsInt("hbinterval")) != null) {
            log_.info("dnInit: setting hbinterval to ", i, " msec");
            hbInterval_ = i.intValue();
            if (hbInterval_ < 1) {
                log_.panic("dnInit: hbinterval must be > 0");
            }
        }

        if ((i = getValueAsInt("expiry")) != null) {
            log_.info("dnInit: setting expiry to ", i, " msec");
            expiry_ = i.intValue();
            // Only -1 turns expiry off; 0 and other negative values are rejected.
            if (expiry_ <= 0 && expiry_ != -1) {
                log_.panic("dnInit: expiry must be > 0 or == -1");
            }
        }

        if ((i = getValueAsInt("retrinterval")) != null) {
            log_.info("dnInit: setting retrinterval to ", i, " msec");
            retrInterval_ = i.intValue();
            if (retrInterval_ < 1) {
                log_.panic("dnInit: retrinterval must be > 0");
            }
        }

        if ((i = getValueAsInt("statistics")) != null) {
            log_.info("dnInit: setting statistics to ", i);
            // Only 0 and 1 are accepted; anything else panics, and statistics_ is then set to
            // false.
            if (i.intValue() != 1 && i.intValue() != 0) {
                log_.panic("dnInit: statistics must 1 or 0");
            }
            statistics_ = i.intValue() == 1;
        }

        if ((i = getValueAsInt("flowcontrol")) != null) {
            log_.info("dnInit: setting flowcontrol to ", i);
            if (i.intValue() != 1 && i.intValue() != 0) {
                log_.panic("dnInit: flowcontrol must 1 or 0");
            }
            doFlowControl_ = i.intValue() == 1;
        }

        if ((s = getValueAsString("flowcontrolstrategy")) != null) {
            flowControlStrategy_ = s;
            log_.info("dnInit: setting flowcontrolstrategy to ", flowControlStrategy_);
        }

        if ((i = getValueAsInt("zombiethresh")) != null) {
            log_.info("dnInit: setting zombiethresh to ", i);
            if (i.intValue() <= 0) {
                log_.panic("dnInit: zombiethresh must > 0");
            }
            receiverZombieThreshold_ = i.intValue();
        }
        // Own properties are applied before the protocol below is initialized.
        if (below() != null) {
            below().dnInit();
        }
        Thread housekeeping = new SafeThread(this, "NAK housekeeping");
        housekeeping.setDaemon(true);
        housekeeping.start();
    }

    /**
     * Downward call to terminate this protocol instance.
     */
    public void dnTerminate() {
        log_.info("dnTerminate called");
        keepRunning_ = false;
        super.dnTerminate();
    }

    /**
     * Downward call from Stack to subscribe this stack instance to a channel.
     *
     * @param channel the channel URL to subscribe to
     * @param prop    properties passed on to the protocol below.
     * @exception AlreadyRegisteredException if already subscribed to the channel
     * @exception CommunicationException     if the protocol below fails
     */
    synchronized public void dnSubscribe(ChannelURL channel, Dictionary prop)
            throws AlreadyRegisteredException, CommunicationException {
        log_.junk("dnSubscribe: ", channel);

        // A second subscription to the same channel is rejected, so each channel has exactly one
        // checker.
        if (incomingCheckers_.containsKey(channel)) {
            throw new AlreadyRegisteredException(channel.toString());
        }

        incomingCheckers_.put(channel, new IncomingChecker(channel, this));
        if (below() != null) {
            below().dnSubscribe(channel, prop);
        }
    }

    /**
     * Downward call from Stack to unsubscribe this stack instance from a channel.
     *
     * @param channel the channel URL to unsubscribe from
     * @param prop    properties passed on to the protocol below.
     * @exception NotRegisteredException if not subscribed to the channel
     * @exception CommunicationException if the protocol below fails
     */

    synchronized public void dnUnsubscribe(ChannelURL channel, Dictionary prop)
            throws NotRegisteredException, CommunicationException {
        log_.info("dnUnsubscribe: ", channel);

        if (incomingCheckers_.remove(channel) == null) {
            throw new NotRegisteredException(channel.toString());
        }
        if (below() != null) {
            below().dnUnsubscribe(channel, prop);
        }
    }

    /**
     * registerpublisher
     * 
     * @param channel the channel to talk on.
     * @param prop    properties passed on to the protocol below.
     * @throws AlreadyRegisteredException if we're already talking on this URL.
     * @throws CommunicationException     if there were communication errors while
     *                                    joining new protocol entity.
     */
    synchronized public void dnRegisterTalker(ChannelURL channel, Dictionary prop)
            throws AlreadyRegisteredException, CommunicationException {
        ChannelInfo ci;

        log_.info("dnRegisterTalker: ", channel);
        if ((ci = (ChannelInfo) channelInfos_.get(channel)) == null) {
            // The ChannelInfo keeps the epoch size in force at registration; a later epoch size
            // change does not reach channels already registered.
            channelInfos_.put(channel, new ChannelInfo(channel, epochSize_, this));

            if (below() != null) {
                below().dnRegisterTalker(channel, prop);
            }
        } else {
            throw new AlreadyRegisteredException(channel.toString());
        }
    }

    /**
     * unregisterpublisher
     * 
     * @param channel the channel to stop talking on.
     * @param prop    not used.
     * @throws NotRegisteredException if we're not talking on this URL.
     * @throws CommunicationException if the protocol below fails.
     */
    public void dnUnregisterTalker(ChannelURL channel, Dictionary prop)
            throws NotRegisteredException, CommunicationException {
        ChannelInfo ci;

        log_.info("dnUnregisterTalker: ", channel);

        // if nothing is pending or nobody listens, the talker is removed at once;
        // otherwise the current epoch is terminated first.
        synchronized (this) {
            if ((ci = (ChannelInfo) channelInfos_.get(channel)) == null) {
                throw new NotRegisteredException(channel.toString());
            }

            // The channel is marked closed in both branches, before deciding whether the talker
            // can go at once.
            ci.setClosed(true);

            // With nothing outgoing or no receivers there is no epoch to finish, so the talker is
            // dropped while still holding the lock.
            if (ci.outgoingEmpty() || ci.getNumReceivers() == 0) {
                log_.junk("dnUnregisterTalker: outgoingEmpty");
                channelInfos_.remove(channel);
                if (below() != null) {
                    below().dnUnregisterTalker(channel, null);
                }
                return;
            }
        } // synchronized block

        // Runs without this instance's lock, so upHandleEvent can still take the lock for data and
        // retransmit requests while the epoch is being finished.
        ci.forceEpochTermination();

        channelInfos_.remove(channel);

        IncomingChecker in = (IncomingChecker) incomingCheckers_.get(channel);
        if (in != null) {
            // Drops the record of this stack as a sender on its own channel, if it also listens
            // there.
            in.removeSenderInfo(getStack().getStackURL());
        }

        if (below() != null) {
            below().dnUnregisterTalker(channel, null);
        }
    }

    /**
     * Downward call from Stack to send a message
     * 
     * @param channel the channel to send on
     * @param msg     The message to send
     * @exception NotRegisteredException if not talking on the channel
     * @exception CommunicationException if sending fails
     */
    public void dnPush(ChannelURL channel, MessageEvent msg) throws CommunicationException, NotRegisteredException {
        ChannelInfo ci;

        if ((ci = (ChannelInfo) channelInfos_.get(channel)) == null) {
            throw new NotRegisteredException(channel.toString());
        }

        ci.send(channel, msg);
    }

    /**
     * Stops or restarts the message flow. On restart all known senders of the
     * subscribed channels are unthrottled. The call is passed on to the protocol
     * below.
     * 
     * @param stop whether true | false
     */
    public void dnThrottle(boolean stop) {
        // Stopping only sets the flag; restarting also unthrottles every sender known to any
        // subscribed channel.
        if (!stop) {
            throttle_ = false;
            Enumeration e1 = incomingCheckers_.elements();
            while (e1.hasMoreElements()) {
                IncomingChecker incoming = (IncomingChecker) e1.nextElement();
                Enumeration e2 = incoming.getSenders();
                while (e2.hasMoreElements()) {
                    SenderInfo si = (SenderInfo) e2.nextElement();
                    if (si != null) {
                        si.unthrottle();
                    } else {
                        log_.warn("Unthrottle but no sender info...was publisher closed?");
                    }
                }
            }
        } else {
            throttle_ = true;
        }

        // The protocol below is told in both directions.
        if (below() != null) {
            below().dnThrottle(stop);
        }
    }

    /**
     * Housekeeping loop: runs expiry processing while this instance is running
     * and sleeps between rounds.
     */

    public void run() {
        // the hbInterval_ just indicates the polling interval for housekeeping
        // tasks like Expiry processing etc.
        int interval;
        // With expiry 3000 and hbinterval 5000 the loop sleeps 3000 ms, so expiry is checked at
        // least once per expiry period.
        if (expiry_ == -1) {
            interval = hbInterval_;
        } else {
            // wake up at least every expiry milliseconds...
            interval = Math.min(hbInterval_, expiry_);
        }
        // keepRunning_ is cleared by dnTerminate; the loop notices only after the current sleep
        // ends.
        while (keepRunning_) {
            if (expiry_ != -1) {
                expiryThread();
            }
            try {
                Thread.currentThread();
                // whilst we are sleeping, upHandleEvent can be called by events
                // coming up from below at any time.
                Thread.sleep(interval);
            } catch (Exception e) {
                log_.warn("run: sleep failed: ", e);
            }
        }
    }

    /**
     * Runs expiry processing on every channel this instance talks on.
     */
    protected synchronized void expiryThread() {

        // Holds this instance's lock for the whole pass, so synchronized registration calls cannot
        // change channelInfos_ during it.
        Enumeration e = channelInfos_.elements();
        while (e.hasMoreElements()) {
            ((ChannelInfo) e.nextElement()).expiryThread(expiry_);
        }
    }

    public int expectedInitialMsgs() {
        // At most 20: with the default epoch size of 200 this gives 20, with epochsz 5 it gives 5.
        return Math.min(epochSize_, 20);
    }

    /**
     * Up handler for received messages.
     * 
     * @param event the event received from the protocol below (or from the
     *              socket!).
     * @see ProtocolObject#upHandleEvent ProtocolObject.upHandleEvent
     */
    public void upHandleEvent(ProtocolEvent event) {
        ChannelURL sender = event.getSender();
        SenderInfo si;

        // Cases that return consume the event; the others fall through to the code that passes the
        // event up.
        switch (event.id()) {
        case ProtocolEvent.evMessage:
            // data message: a missing sender info is created on the fly
            MessageEvent msg = (MessageEvent) event;
            ChannelURL channel = msg.getDestination();
            IncomingChecker in;

            synchronized (this) {
                if ((in = (IncomingChecker) incomingCheckers_.get(channel)) == null) {
                    log_.info("upHandleEvent: no IncomingChecker for ", channel);
                    return;
                }

                // A message from a sender without a SenderInfo still creates one and is processed.
                if ((si = in.getSenderInfo(sender)) == null) {
                    log_.info("upHandleEvent: no view change for ", sender, " yet. Discarding message");
                    in.putSenderInfo(si = new SenderInfo(sender, channel, this));
                }
            }
            si.processMessage(msg);
            return;
        case ProtocolEvent.evHeartbeat:
        case ProtocolEvent.evReachHeartbeat: {
            HeartbeatEvent hb = (HeartbeatEvent) event;
            channel = hb.getDestination();
            log_.junk("upHandleEvent: got heartbeat on channel ", channel, " from " + hb.getCreator(), ": " + sender);

            // Heartbeats created by REACH also trigger boot zombie reaping, which limits itself to
            // once every 30 seconds.
            if (hb.getCreator().equals("REACH")) {
                reapBootZombies();
            }
            if ((in = (IncomingChecker) incomingCheckers_.get(channel)) == null) {
                log_.info("upHandleEvent: no IncomingChecker for ", channel);
                return;
            }
            if ((si = in.getSenderInfo(sender)) == null) {
                log_.info("upHandleEvent: no view change for ", sender, " yet. Discarding message");
                return;
            }
            // A heartbeat created by this protocol marks the end of an epoch; heartbeats from
            // other creators are plain heartbeats.
            if (hb.getCreator().equals(this.getName())) {
                si.processEpochEnd(hb);
            } else {
                si.processHeartbeat(hb);
            }
            return;
        }
        case ProtocolEvent.evRetransmitReq:
            RetransmitRequestEvent rr = (RetransmitRequestEvent) event;
            channel = rr.getChannel();
            log_.info("upHandleEvent: got RetransmitReq for channel ", channel, " from ", sender);

            synchronized (this) {
                ChannelInfo ci;

                if ((ci = (ChannelInfo) channelInfos_.get(channel)) == null) {
                    log_.info("upHandleEvent: no ChannelInfo for ", channel);
                    return;
                }

                ci.processRetransmitReq(rr);
            }
            return;
        case ProtocolEvent.evLostMessage:
            LostMessageEvent lm = (LostMessageEvent) event;
            channel = lm.getChannel();
            log_.info("upHandleEvent: got a LostMessage event for ", "channel ", channel, " from " + sender
                    + " for msgs " + lm.getFromSeq() + " to " + lm.getToSeq());

            if ((in = (IncomingChecker) incomingCheckers_.get(channel)) == null) {
                log_.warn("upHandleEvent: no IncomingChecker for ", channel, ". Internal error");
                return;
            }

            if ((si = in.getSenderInfo(sender)) == null) {
                log_.info("upHandleEvent: no view change for ", sender, " yet. Discarding evLostMessage");
                return;
            }

            // do not process lost messages that lie before the current epoch
            if (lm.getToSeq() < si.getEpochStart()) {
                log_.info("upHandleEvent: got lost message event for ", "duplicate retransmit request");
                return;
            } else {
                // The event goes up only when processLostMessage returns false.
                if (si.processLostMessage(lm)) {
                    return;
                }
            }

            break;
        case ProtocolEvent.evView:
            ViewEvent v = (ViewEvent) event;
            channel = v.getChannel();
            log_.info("upHandleEvent: got View change for channel ", channel,
                    ". Num listeners: " + v.numListeners() + ", num talkers: " + v.numTalkers());
            ChannelInfo ci;
            if ((ci = (ChannelInfo) channelInfos_.get(channel)) != null) {
                ci.processView(v);
            } else {
                log_.junk("upHandleEvent: no channel info for ", channel);
            }

            if ((in = (IncomingChecker) incomingCheckers_.get(channel)) != null) {
                {
                    // find my index in MHURL of listeners.
                    ChannelViewMember members[] = v.getMembers();
                    // This stack's own URL is taken from the member at its rank; myListenerRank_
                    // becomes the first index in the full member array whose member is a listener
                    // with that URL, and keeps its old value if none matches.
                    ChannelURL myURL = members[v.getMyRank()].getURL();
                    for (int i = 0; i < members.length; i++) {
                        ChannelViewMember cvm = members[i];
                        if (cvm.isListener() && cvm.getURL().equals(myURL)) {
                            myListenerRank_ = i;
                            log_.info("upHandleEvent: myListenerRank_ = " + i);
                            break;
                        }
                    }

                    // The listener rank is set before the checker processes the view.
                    in.processView(v);
                }
            } else {
                log_.junk("upHandleEvent: no incoming checker for ", channel);
            }
            break;
        case ProtocolEvent.evAck:
            AcknowledgementEvent a = (AcknowledgementEvent) event;
            ReceiverInfo ri;
            channel = a.getChannel();

            log_.info("upHandleEvent: got Ack for channel ", channel + " from " + sender,
                    " for epoch starting " + a.getSeqNum());

            if ((ci = (ChannelInfo) channelInfos_.get(channel)) == null) {
                log_.info("upHandleEvent: no ChannelInfo for ", channel);
                return;
            }

            if ((ri = ci.getReceiverInfo(a.getSender())) == null) {
                log_.info("upHandleEvent: no ReceiveInfo for ", a.getSender());
                return;
            }
            // The first acknowledgement from a receiver ends its boot phase.
            if (ri.isInBoot()) {
                log_.info("upHandleEvent: *** receiver ", a.getSender(), " no longer in boot phase");
                ri.setInBoot(false);
            }
            ri.setAckedEpoch(a.getSeqNum());
            // Acknowledgements are recorded first, so checkAcks sees this receiver's new epoch.
            ci.checkAcks();
            return;

        case ProtocolEvent.evBoot: {
            BootEvent be = (BootEvent) event;
            log_.info("upHandleEvent: ", be);
            // Only boot events of type 1 register a new subscriber, and only on channels this
            // instance talks on; every boot event is still passed up.
            if (be.getType() == 1) {
                ChannelURL subscription = be.getSubscription();
                if ((ci = (ChannelInfo) channelInfos_.get(subscription)) == null) {
                    log_.info("upHandleEvent: no channel info = not talking on this channel? ", be);
                    break;
                }
                ci.noteNewSubscriber(sender, true);
            }
            break;
        }

        default:
            // otherwise, just let the event propagate up...
            break;
        }

        // pass the event up.
        if (above() != null) {
            above().upHandleEvent(event);
        }
    }

    private long lastReapTime_ = 0;

    private void reapBootZombies() {

        long now = System.currentTimeMillis();
        // lastReapTime_ of 0 means never reaped, so the first call always runs; later calls run at
        // most once per 30 seconds.
        if (lastReapTime_ != 0 && (now - lastReapTime_) < (30 * 1000)) {
            return;
        }
        lastReapTime_ = now;

        log_.info("****reapBootZombies");
        Enumeration e = channelInfos_.elements();
        while (e.hasMoreElements()) {
            ChannelInfo ci = (ChannelInfo) e.nextElement();
            ci.reapBootZombies();
        }
    }

    /* ================report accessor methods================== */

    /**
     * Get the number of messages per epoch.
     */
    public int getEpochSize() {
        return epochSize_;
    }

    /**
     * Get the housekeeping interval in msec.
     */
    public int getHBInterval() {
        return hbInterval_;
    }

    public void setHBInterval(int hi) {
        hbInterval_ = hi;
    }

    /**
     * Get configured expiration timeout in msec.
     */
    public int getExpiry() {
        return expiry_;
    }

    /**
     * Get the time after which listeners are considered zombies.
     */
    public long getReceiverZombieThreshold() {
        return receiverZombieThreshold_;
    }

    /**
     * Set the time after which listeners are considered zombies.
     */
    public void setReceiverZombieThreshold(int threshold) {
        // No range check here, unlike the zombiethresh property, which must be > 0.
        receiverZombieThreshold_ = threshold;
    }

    /**
     * Set whether statistics are collected.
     */
    public void setStatistics(boolean on) {
        statistics_ = on;
    }

    /**
     * Get configuration about whether statistics are stored
     */
    public boolean isStatistics() {
        return statistics_;
    }

    /**
     * Get behaviour regarding initial messages (messages that have been sent before
     * a subscription took place).
     */
    public boolean isExpectInitialMessages() {
        return expectInitialMessages_;
    }

    /**
     * Set behaviour regarding initial messages (messages that have been sent before
     * a subscription took place).
     */
    public void setExpectInitialMessages(boolean on) {
        expectInitialMessages_ = on;
    }

    /**
     * Get configurable property
     */
    public int getRetrInterval() {
        return retrInterval_;
    }

    /**
     * Despite its name, this sets the retransmission interval, without the > 0 check dnInit
     * applies.
     */
    public void getRetrInterval(int ri) {
        retrInterval_ = ri;
    }

    /**
     * Get whether the NAK performs flow control.
     */
    public boolean isFlowControl() {
        return doFlowControl_;
    }

    /**
     * Get the name of the configured flow control strategy.
     */
    public String getFlowControlStrategy() {
        return flowControlStrategy_;
    }

    protected Hashtable getChannelInfos() {
        return channelInfos_;
    }

    public boolean isThrottle() {
        return throttle_;
    }

    /**
     * Determine the start of an epoch given any sequence number in the epoch.
     * 
     * @param seqNum the sequence number to use to determine epoch start for. Note
     *               that epochs are closed left (i.e., first message of epoch has
     *               epoch's sequence number) and open right.
     */
    public long getEpochStart(long seqNum) {
        // Integer division rounds down to a multiple of the epoch size: with 200, seqNum 457 and
        // 400 give 400, 399 gives 200. A negative seqNum truncates toward zero, so -1 gives 0.
        return ((seqNum / epochSize_) * epochSize_);
    }

    /**
     * Determine the start of the current epoch for a given channel.
     * 
     * @param channel channel to operate on
     * @throws NotRegisteredException if client is not registered as talker on the
     *                                given channel.
     * @return the sequence number of the first message contained in the current
     *         epoch.
     */
    public long getEpochStart(ChannelURL channel) throws NotRegisteredException {
        ChannelInfo ci;
        if ((ci = (ChannelInfo) channelInfos_.get(channel)) == null) {
            throw new NotRegisteredException(channel.toString());
        }
        return ci.getEpochStart();

    }

    /**
     * Determine the last sequence number sent by the current host
     * 
     * @param channel channel to operate on
     * @throws NotRegisteredException if client is not registered as talker on the
     *                                given channel.
     * @return the sequence number of the last message sent by the current host.
     */
    public long getLastSeqNum(ChannelURL channel) throws NotRegisteredException {
        ChannelInfo ci;
        if ((ci = (ChannelInfo) channelInfos_.get(channel)) == null) {
            throw new NotRegisteredException(channel.toString());
        }
        return ci.getLastSeqNum();

    }

    /**
     * Determine whether desiredSeqNum lies between the start of the current epoch
     * and the last sequence number sent on the channel.
     */
    public boolean isSeqNumAvailable(ChannelURL channel, long desiredSeqNum) throws NotRegisteredException {

        ChannelInfo ci;
        if ((ci = (ChannelInfo) channelInfos_.get(channel)) == null) {
            throw new NotRegisteredException(channel.toString());
        }
        // Both ends are inclusive: with epoch start 400 and last sequence number 457, 400 and 457
        // are available, 399 and 458 are not.
        return desiredSeqNum >= ci.getEpochStart() && desiredSeqNum <= ci.getLastSeqNum();
    }
}
