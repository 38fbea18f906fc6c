/*
 * Runs a subscription handshake inside a protocol stack and checks its position relative to REACH
 * and NAK. Subscribing stores an IncomingChecker for the channel and sends a new-subscription boot
 * event on the heartbeat channel. A node registered as talker on that channel answers with an ACK
 * that carries NAK's epoch start and last sequence number. Incoming data messages for checked
 * channels go to their IncomingChecker, and an ACK marks the sender as acknowledged and calls
 * sendQueuedMessages. REACH heartbeats are rewritten so that publishers that are not yet
 * acknowledged lose their publisher role, and dnInit must run first because it resolves REACH, NAK
 * and the heartbeat channel.
 */
package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.AlreadyRegisteredException;
import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.NotRegisteredException;
import ch.ralleren.ibus.protocol.boot.IncomingChecker;
import ch.ralleren.ibus.protocol.boot.SenderInfo;
import ch.ralleren.ibus.protocol.event.BootEvent;
import ch.ralleren.ibus.protocol.event.MessageEvent;
import ch.ralleren.ibus.protocol.event.ProtocolEvent;
import ch.ralleren.ibus.protocol.reach.HbeatParam;
import ch.ralleren.ibus.protocol.reach.ReachHeartbeatEvent;
import ch.ralleren.ibus.protocol.reach.SubscriptionInfo;
import ch.ralleren.ibus.util.InetHelper;
import ch.ralleren.util.log.Log;

import java.net.MalformedURLException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Handshake between subscribers and talkers. On subscription a "new subscription" boot event is sent;
 * a registered talker answers it with an ACK event carrying its sequence number state. Messages and
 * heartbeats of senders that have not yet acknowledged are held back or censored until the ACK arrives.
 */
public class BOOT extends ProtocolObject {
    public static final Log log_ = Log.getLog("BOOT", true);

    /**
     * Set from the "timeout" configuration value in dnInit, which rejects values below 1; it can
     * also be read and written through getTimeout and setTimeout.
     */
    private int timeout_ = 30000;
    /**
     * Maps each channel subscribed with a handshake to its IncomingChecker; data messages for a
     * channel with no entry are passed straight up.
     */
    private Hashtable incomingCheckers_ = new Hashtable(10); // channels to senders info
    /**
     * Used as a set of the channels this node is registered as talker on, with each key mapped to
     * itself; only these channels get an ACK in reply to a new-subscription event.
     */
    private Hashtable channelInfos_ = new Hashtable(10);
    /**
     * Both are resolved in dnInit; reach_ may stay null, and then no synthetic heartbeat is made
     * for new subscribers.
     */
    private REACH reach_;
    private NAK nak_;

    /**
     * Where dnSubscribe sends new-subscription events: REACH's heartbeat channel, or a multicast
     * channel derived from the REACH name when the stack has no REACH.
     */
    private ChannelURL hbURL_;

    public BOOT() 
    { 
        super("BOOT"); 
    }

    /**
     * Configures this layer and only then initialises the layer below, so the lower layers start
     * after timeout, REACH, NAK and the heartbeat channel are resolved here.
     */
    public synchronized void dnInit() {
        if (isBelow("REACH"))
            log_.warn("BOOT should be below REACH, not above: ",
                        dnGetStackURL());
        if (!isAbove("NAK"))
            log_.warn("NAK should reside above BOOT in "
                        + "the protocol stack: ", dnGetStackURL());

        // Only the "timeout" key is expected; a value below 1 aborts with
        // IllegalArgumentException, and an absent value keeps 30000.
        checkNameValueList("timeout");
        Integer intVal;
        if ((intVal = getValueAsInt("timeout")) != null) {
            log_.info("dnInit: setting timeout to ", intVal, " messages");
            timeout_ = intVal.intValue();
            if (timeout_ < 1)
                throw new IllegalArgumentException("dnInit: " +
                            "timeout must be > 0");
        }

        // If no REACH is found, hbURL_ falls back to the multicast channel built below.
        reach_ = (REACH)getStack().getProtocolObject("REACH");
        nak_ = (NAK)getStack().getProtocolObject("NAK");

        log_.info("Found REACH protocol object = ", reach_);
        
        if (reach_ != null)
        {
            hbURL_ = reach_.getHBChannelURL();
        } else {
            // The channel uses a private multicast address made from the REACH name and port 8733;
            // if the URL is malformed there is nowhere to send boot events, so initialisation
            // fails with RuntimeException.
            try {
                hbURL_ = new ChannelURL(
                            "ibus://" + 
                                InetHelper.createPrivateMcast(
                                                "ibus.protocol.REACH")
                                        + ":" + 
                                        8733 
                                        + "/ibus/protocol/REACH");
            } catch (MalformedURLException e) {
                throw new RuntimeException(
                        "No shared channel possible.");
            }
        }

        if (below() != null)  
            below().dnInit();
    }

    public synchronized void dnSubscribe(ChannelURL channel, Dictionary prop)
    throws AlreadyRegisteredException, CommunicationException {
        log_.junk("dnSubscribe: ", channel);
        // A true BOOT.NO_HANDSHAKE property skips both the checker and the boot event, so data
        // messages for this channel later reach upHandleEvent with no checker and go straight up.
        Boolean noBootMessage = prop == null 
                                    ? null
                                    : (Boolean)prop.get("BOOT.NO_HANDSHAKE");

        if (noBootMessage != null && noBootMessage.booleanValue())
            log_.info("No handshake for URL " , channel);
        else
        {
            // A channel gets only one checker; a second handshake subscription fails before
            // anything is sent or passed down.
            if (incomingCheckers_.containsKey(channel)) {
                throw new AlreadyRegisteredException(channel.toString());
            }
            // The checker is stored before the boot event leaves, so an ACK answering that event
            // finds the channel subscribed.
            incomingCheckers_.put(channel, new IncomingChecker(
                                    channel, this));
            if (below() != null)
                sendNewSubscription(hbURL_, channel);
        }

        // The subscription is passed down in both branches.
        if (below() != null) 
            below().dnSubscribe(channel, prop);

    }
    
    public synchronized void dnUnsubscribe(ChannelURL channel, Dictionary prop) 
    throws NotRegisteredException, CommunicationException {
        log_.info("dnUnsubscribe: ", channel);

        // Removing a channel that is absent is not an error here; ACKs that arrive for it later
        // find no checker and are passed up.
        incomingCheckers_.remove(channel);
        if (below() != null)
            below().dnUnsubscribe(channel, prop);

    }
    
    public synchronized void dnRegisterTalker(ChannelURL channel, Dictionary prop)
    throws AlreadyRegisteredException, CommunicationException {
        log_.info("dnRegisterTalker: ", channel);
        // A second registration for the same channel throws AlreadyRegisteredException and is not
        // passed down.
        if (channelInfos_.get(channel) == null)
        {
            channelInfos_.put(channel, channel);
            if (below() != null)
                below().dnRegisterTalker(channel, prop);
        } else
            throw new AlreadyRegisteredException(channel.toString());

    }

    public synchronized void dnUnregisterTalker(ChannelURL channel, Dictionary prop)
    throws NotRegisteredException, CommunicationException {
        log_.info("dnUnregisterTalker: ", channel);
        // The local table changes and the unregistration is passed below.
        if (channelInfos_.remove(channel) == null)
            throw new NotRegisteredException(channel.toString());
        if (below() != null)
            below().dnUnregisterTalker(channel, prop);
    }

    /**
     * Routes each incoming event by its id. Data messages for handshake channels go to their
     * IncomingChecker, heartbeats are censored before going up, and boot events drive the
     * handshake. Every other event goes up unchanged.
     */
    public void upHandleEvent(ProtocolEvent event) {
        ChannelURL sender = event.getSender();
        log_.junk("upHandleEvent: got event ", event);
        switch (event.id()) {
            case ProtocolEvent.evMessage: // data message
                ChannelURL channel = event.getDestination();
                IncomingChecker in = (IncomingChecker)
                                        incomingCheckers_.get(channel);
                if (in != null) {
                    in.processMessage((MessageEvent) event);
                    return; // message was sent to the IncomingChecker
                }
                log_.junk("Not subscribed to channel for ", event);
                break;

            case ProtocolEvent.evReachHeartbeat: // REACH heartbeat
                log_.info("upHandleEvent: got heartbeat event: ", event);
                // The censored event replaces the original and leaves the switch so that it is
                // passed up.
                event = censorHeartBeat((ReachHeartbeatEvent)event);
                break;
            case ProtocolEvent.evBoot: // boot event
                BootEvent be = (BootEvent)event;
                log_.info("upHandleEvent: got ", be);
                if (be.getType() == 1) { // new subscription
                    // only answer if we are a registered talker on this subscription
                    if (below() != null && channelInfos_.get(be.getSubscription()) != null)
                    {
                        ChannelURL sendTo = be.getSender();
                        MessageEvent msg = new MessageEvent(sendTo, getStack());
                        // The boot event and, with REACH, a synthetic heartbeat go up before the ACK is pushed
                        // down. Layers above thus learn of the new subscriber first.
                        if (above() != null)
                            above().upHandleEvent(be);

                        // new subscriber -> need to send heartbeats
                        if (reach_ != null) {
                            // The synthetic heartbeat names the subscriber as its sender and is
                            // passed up directly, so it never goes through censorHeartBeat.
                            ReachHeartbeatEvent hb = 
                                generateHeartbeatForNewSubscriber(be);
                            if (above() != null)
                                above().upHandleEvent(hb);
                        }

                        // A failed push is only logged and not retried; the new-subscription event
                        // has already gone up and is not passed up again.
                        try {
                            // The ACK reports NAK's last sequence number unless the subscriber
                            // asked for one that NAK still holds. For example, if desiredSeqNum 42
                            // is available, lastSeqNum becomes 41, and the receiver, which sets
                            // its oldest available number to lastSeqNum + 1, starts at 42.
                            long lastSeqNum
                                 = nak_.getLastSeqNum(be.getSubscription());
                            if (be.getDesiredSeqNum() != -1
                                    && nak_.isSeqNumAvailable(
                                                    be.getSubscription(), 
                                                    be.getDesiredSeqNum()))
                                lastSeqNum = be.getDesiredSeqNum() - 1;

                            BootEvent ack = BootEvent.createAckEvent(getStack(), 
                                    sendTo, be.getSubscription(),
                                    nak_.getEpochStart(be.getSubscription()),
                                    lastSeqNum);
                            msg.setEvent(ack);
                log_.info("Epoch start = " + ack.getOldestSeqNumAvailable(),
                            ", lastSeqNum=" + ack.getLastSeqNum());
                log_.info("desiredSeqNum=" + be.getDesiredSeqNum() + 
                            ", lastSeqNum in ACK = " + lastSeqNum);
                            log_.info("upHandleEvent: sending boot ack event ",
                                        ack, " to ", sendTo);
                            if (below() != null)
                                below().dnPush(sendTo, msg);
                        } catch (CommunicationException ce) {
                            log_.warn("Can't send BootEvent, error=.",
                                                ce.getMessage());
                        } catch (NotRegisteredException ce) {
                            log_.warn(
                                "Can't send BootEvent, not registered.");
                        }


                        return; // don't send up further
                    }
                } else { // ACK
                    log_.info("Got ACK from ", be.getSender(),
                                ", epoch start = " + be.getOldestSeqNumAvailable(),
                                ", lastSeqNum=" + be.getLastSeqNum());

                    // status of sender: record ACK, deliver messages from
                    // queue and allow further events to go up.
                    SenderInfo si = getOrCreateSenderInfo(be.getSubscription(),
                                                    sender);
                    if (si != null)
                    {
                        // A second ACK from a sender that is already acknowledged leaves the
                        // switch and is passed up like any other event; the sender's state stays
                        // as it is.
                        if (si.getAcknowledged()) {
                            log_.info("Duplicate ACK received.");
                            break;
                        }
                        // The ACK goes up before the sender is marked acknowledged and its queued
                        // messages are released, so the layers above see the ACK first.
                        if (above() != null)
                            above().upHandleEvent(be);
                        si.setAcknowledged(true);
                        // For example, an ACK with lastSeqNum 41 sets the oldest available
                        // sequence number to 42, the first message expected from this sender.
                        si.setOldestSeqNumAvailable(be.getLastSeqNum() + 1);
                        si.sendQueuedMessages();
                        return; // already sent up
                    } else
                        log_.info("No longer subscribed to channel for ACK ", be);
                }

            // Also reached by a new-subscription event on a channel this node is not talker for,
            // and by an ACK for a channel with no checker; both are passed up below.
            default: break;
        }
                                        // all other events go up
        if (above() != null)
            above().upHandleEvent(event);
    }

    /**
     * Delegates to NAK, so it relies on dnInit having found a NAK.
     */
    public long getEpochStart(long seqNum) {
        return nak_.getEpochStart(seqNum);
    }

    /**
     * Builds the heartbeat passed up for a new subscriber. Its parameter lists the subscription
     * with role 2, whose publisher bit is clear, and the event is marked as sent by the
     * subscriber.
     */
    private ReachHeartbeatEvent generateHeartbeatForNewSubscriber(BootEvent be)
    {
        HbeatParam param = new HbeatParam(100000, (byte)0, reach_, be.getSender());
        SubscriptionInfo si = new SubscriptionInfo(be.getSubscription(), -1, -1, (byte)2, null);
        param.addSubscription(si);
        param.setOnlyOneHbeat(false);

        ReachHeartbeatEvent hbeat = new ReachHeartbeatEvent(getStack(), reach_.getName(), be.getSubscription(), -1L);
        hbeat.setSender(be.getSender());
        hbeat.setParam(param);

        log_.info("generateHeartbeatForNewSubscriber: beat=", hbeat,
            ", param=", param);

        return hbeat;
    }

    // replace hb according to our own info and the information about 
    // remote subscriber states
    private ReachHeartbeatEvent censorHeartBeat(ReachHeartbeatEvent hb)
    {
        log_.junk("censorHeartBeat: hb=", hb);

        if (hb.getParam() == null)
        {
            log_.junk("censorHeartBeat: null param = nothing to censor.");
            return hb;
        }
        log_.junk("censorHeartBeat: hb.getParam()=", hb.getParam());
        
        // Returns the same event object, with its parameter replaced by a copy that is rebuilt
        // entry by entry from the remote subscriptions.
        ReachHeartbeatEvent result = hb;
        HbeatParam remoteParam = (HbeatParam)hb.getParam();
        HbeatParam param = remoteParam.copy(reach_);
        ch.ralleren.ibus.protocol.reach.SenderInfo remoteSi = remoteParam.getSenderInfo();
        boolean wasChanged = false;

        for (Enumeration e = remoteSi.getSubscriptions().elements(); 
                                            e.hasMoreElements(); )
        {
            SubscriptionInfo remoteSub = (SubscriptionInfo) e.nextElement();
            ChannelURL subscription = remoteSub.getChannel();
            SenderInfo si = getSenderInfo(subscription, hb.getSender());

            if ((remoteSub.getRole() & 1)==0) // not a publisher
            {
                // never censorize heart beats if they don't send to us
                param.addSubscription(remoteSub);
                continue; 
            }

            // A publisher entry is kept as sent only when the sender has a SenderInfo that is
            // acknowledged.
            if (si != null && si.getAcknowledged()) {
                param.addSubscription(remoteSub);
            } else {
                // For a known sender that is not acknowledged, the new-subscription event is sent
                // again straight to the heartbeat's sender, and the entry keeps only its
                // non-publisher roles until the ACK arrives.
                if (si != null)
                {
                    log_.info("censorHeartBeat: ***filtering out REACH heartbeat: ",
                                hb, " for unacknowledged sender");
                    sendNewSubscription(hb.getSender(), subscription);
            
                    SubscriptionInfo localSub = copySubWithoutPublisherRole(remoteSub);
                    if (localSub != null)
                        param.addSubscription(localSub);
                    wasChanged = true;
                } else {
                    log_.info(
                        "censorHeartBeat: Unknown sender for heartbeat=",
                                        hb.getSender(), " on subscription ",
                                        subscription);
                    // For a sender never seen on a checked channel, the publisher role is dropped
                    // without sending a boot event; on channels without a checker the entry is
                    // kept unchanged.
                    IncomingChecker in = (IncomingChecker)
                                        incomingCheckers_.get(subscription);
                    if (in != null)
                    {
                        log_.info("censorHeartBeat: ***filtering out REACH heartbeat: ",
                                    hb, " for unknown sender");
                        SubscriptionInfo localSub = copySubWithoutPublisherRole(remoteSub);
                        if (localSub != null)
                            param.addSubscription(localSub);
                        wasChanged = true;
                    }  else
                    {
                        log_.junk("censorHeartBeat: Not subscribed to channel for ",
                            remoteSub);
                        param.addSubscription(remoteSub);
                    }
                }
            }
        } // for
        
        if (wasChanged)
            log_.info("censorHeartBeat: ***Changed hb param to ", param);
        result.setParam(param);
        return result;
    }

    // returns sub without the publisher role bit, or null if it only was a publisher
    private SubscriptionInfo copySubWithoutPublisherRole(SubscriptionInfo sub)
    {
        // Role 2 is returned as is; role 1 yields null, so the entry is dropped; role 3 is cloned
        // and becomes 2. The argument itself is never modified.
        if ((sub.getRole() & 1) == 0)
            return sub;
        if (sub.getRole() == 1)
            return null;
        SubscriptionInfo result = (SubscriptionInfo)sub.clone();
        result.setRole(
            (byte)(sub.getRole() ^ 1));
        return result;
    }

    /**
     * Passes -1, which makes the answering talker report NAK's last sequence number instead of a
     * requested one.
     */
    public void sendNewSubscription(ChannelURL sender, ChannelURL subscription)
    {
        sendNewSubscription(sender, subscription, -1L);
    }

    /**
     * The first argument is the address the boot event is pushed to, not its source; callers pass
     * the heartbeat channel or a heartbeat's sender. Push failures are logged and swallowed.
     */
    public void sendNewSubscription(ChannelURL sender, ChannelURL subscription, long desiredSeqNum)
    {
        BootEvent be = BootEvent.createNewSubscriptionEvent(getStack(),
                                    sender, subscription, desiredSeqNum);
        MessageEvent msg = new MessageEvent(sender, getStack());
        msg.setEvent(be);

        try {
            log_.info("sendNewSubscription: sending boot event ", be,
                                            " to ", sender);
            below().dnPush(sender, msg);
        } catch (CommunicationException ce) {
            log_.warn("sendNewSubscription: Can't send BootEvent, error=.",
                                ce.getMessage());
        } catch (NotRegisteredException ce) {
            log_.warn(
                "sendNewSubscription: Can't send BootEvent.");
        }

    }

    /**
     * Only looks the sender up: unlike getOrCreateSenderInfo it never adds a SenderInfo, so
     * censoring heartbeats does not register senders.
     */
    private SenderInfo getSenderInfo(ChannelURL channel, ChannelURL sender)
    {
        IncomingChecker in = (IncomingChecker)
                                incomingCheckers_.get(channel);
        if (in == null) 
            return null;
        return in.getSenderInfo(sender);
    }

    private SenderInfo getOrCreateSenderInfo(ChannelURL channel, ChannelURL sender)
    {
        IncomingChecker in = (IncomingChecker)
                                incomingCheckers_.get(channel);
        if (in == null) 
            return null;

        SenderInfo result;
        if ((result = in.getSenderInfo(sender)) != null) 
            return result;

        log_.junk("getOrCreateSenderInfo: new sender: ", sender);
        // Created only for a channel that has a checker, and stored in that checker so later
        // lookups find it.
        result = new SenderInfo(sender, channel, this);
        in.putSenderInfo(result);

        return result;
    }


    public int getTimeout() {
        return timeout_;
    }
    
    public void setTimeout(int t) {
        timeout_ = t;
    }
}
