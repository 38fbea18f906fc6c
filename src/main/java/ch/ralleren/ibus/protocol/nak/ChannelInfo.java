package ch.ralleren.ibus.protocol.nak;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.ChannelViewMember;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.NotRegisteredException;
import ch.ralleren.ibus.protocol.NAK;
import ch.ralleren.ibus.protocol.event.HeartbeatEvent;
import ch.ralleren.ibus.protocol.event.LostMessageEvent;
import ch.ralleren.ibus.protocol.event.MessageEvent;
import ch.ralleren.ibus.protocol.event.RetransmitRequestEvent;
import ch.ralleren.ibus.protocol.event.ViewEvent;
import ch.ralleren.util.log.Log;
import ch.ralleren.util.thread.ThreadHelper;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The state that a NAK sender protocol has per channel: sequence numbers,
 * the buffer of outgoing messages of the current epoch, the receivers and
 * their epoch acks, and the optional flow control strategy.
 */
public class ChannelInfo {

    //===============================================================
    // Constructor
    //===============================================================

    public ChannelInfo(ChannelURL channel, int epochSize, NAK nak) {
        channel_ = channel;
        epochSize_ = epochSize;
        nak_ = nak;
        outgoing_ = new MessageEvent[epochSize];
        outgoingTime_ = new long[epochSize];
        if (nak.isFlowControl()) {
            String strategy = nak.getFlowControlStrategy();

            if (strategy.equals("RAMP_Flowctl_Classic")) {
                flowCtlStrategy_ = new RAMP_Flowctl_Classic(this);
            } else if (strategy.equals("RAMP_Flowctl")) {
                flowCtlStrategy_ = new RAMP_Flowctl(this);
            } else {
                log_.info("Unknown flow control strategy ", strategy,
                        ", using RAMP_Flowctl instead.");
                flowCtlStrategy_ = new RAMP_Flowctl(this);
            }
            log_.info("ChannelInfo: flow control enabled with strategy ",
                    strategy);
        } else {
            log_.info("ChannelInfo: flow control DISABLED");
        }
    }

    //===============================================================
    // Public
    //===============================================================

    public ChannelURL getChannel() {
        return channel_;
    }

    public int getEpochSize() {
        return epochSize_;
    }

    public long getEpochStart() {
        return epochStart_;
    }

    public long getLastSeqNum() {
        return nextSeqNum_ - 1;
    }

    public boolean outgoingEmpty() {
        return (outgoingNext_ == 0);
    }

    public long getNextSeqNum() {
        return nextSeqNum_;
    }

    /**
     * remembers the current time as the time of the last send.
     */
    public void timestampLastSendT() {
        lastSendT_ = System.currentTimeMillis();
    }

    public long millisSinceLastSend() {
        if (lastSendT_ == 0)
            return 0; // we have not sent yet
        return System.currentTimeMillis() - lastSendT_;
    }

    public long getLastSendT() {
        return lastSendT_;
    }

    public ReceiverInfo getReceiverInfo(ChannelURL receiver) {
        return (ReceiverInfo) receivers_.get(receiver);
    }

    /**
     * sends a message on this channel, blocking while the epoch is full and
     * not yet acknowledged by all receivers.
     */
    synchronized public void send(ChannelURL channel, MessageEvent msg)
            throws CommunicationException, NotRegisteredException {
        if (isClosed_) {
            return;
        }

        while (blockSend_) {
            // loop until we get an ack from all listeners
            // if no listeners, we can send, but we expect to get phantom lost
            // messages
            if (nak_.isStatistics()) {
                if (receivers_.size() == 0) {
                    log_.info("No receivers at end of epoch.");
                }
                dumpStatistics();
            }
            if (receivers_.size() == 0) {
                checkAcks();
                break;
            }

            log_.info("ChannelInfo.send: waiting for acks on channel ",
                    channel_);
            try {
                wait();
            } catch (InterruptedException e) {
                log_
                        .warn(
                                "ChannelInfo.send: wait() interrupted: consumers may lose messages from this publisher: ",
                                e);
            }
            log_.info("ChannelInfo.send: got all acks. Blocksend: "
                    + blockSend_);
        }

        // if a message has moved on to a new epoch, then we need to
        // do some resets predicated on this
        long lastEpochStart = epochStart_;
        epochStart_ = (nextSeqNum_ / nak_.getEpochSize()) * nak_.getEpochSize();
        if (epochStart_ > lastEpochStart) {
            handleEpochTransition();
        }

        msg.setSeqNum(nextSeqNum_++);
        log_.junk("ChannelInfo.send: seq num: " + (nextSeqNum_ - 1));

        // buffer outgoing message
        outgoing_[outgoingNext_] = msg;
        outgoingTime_[outgoingNext_] = System.currentTimeMillis();
        outgoingNext_++;

        if (outgoingNext_ == epochSize_) {
            // we have filled one epoch
            blockSend_ = true;
            timeAtBlockSend_ = System.currentTimeMillis();
        }

        if (flowCtlStrategy_ != null) {
            flowCtlStrategy_.doFlowCtl();
        }
        timestampLastSendT();
        if (nak_.below() != null) {
            nak_.below().dnPush(channel, msg);
        }
        numSent_++;
        numTotalSent_++; // won't get reset
    }

    synchronized public void handleEpochTransition() {
        // clear the retransmit queue

        log_.info("handleEpochTransition: epochStart_ = " + epochStart_);
        outgoing_ = new MessageEvent[epochSize_];
        outgoingTime_ = new long[epochSize_];
        outgoingNext_ = 0;
        lastExpired_ = (-1);
        numSent_ = 0;
        numResent_ = 0;
    }

    public void dumpStatistics() {
        double percentResent = (numTotalSent_ == 0) ? 0.
                : (numTotalResent_ * 100. / numTotalSent_);
        log_.note("messages sent: " + numTotalSent_);
        log_.note("retransmit req: " + numTotalResent_ + " ("
                + (percentResent) + "%)");
        if (numBlockSendEvents_ > 0) {
            log_.note("epoch ack ave ms: "
                    + (totalBlockSendMillis_ / numBlockSendEvents_));
        }
        if (flowCtlStrategy_ != null) {
            flowCtlStrategy_.dumpStatistics();
        }
    }

    synchronized public void expiryThread(int expiration) {
        /**
         * Drops buffered messages of the current epoch that were queued more
         * than expiration milliseconds ago. lastExpired_ is the index of the
         * last expired message; it is reset on each epoch transition.
         */
        if (expiration < 0) {
            log_.panic("expiryThread: internal error: expiration < 0");
        }

        long now = System.currentTimeMillis();
        for (int i = lastExpired_ + 1; i < outgoingNext_; i++) {
            if ((outgoingTime_[i] + expiration) < now) {
                // message has expired
                log_.info("expiring message index " + i);
                outgoing_[i] = null; // gc this object
                lastExpired_ = i;
            }
        }
    }

    /**
     * Retransmits the requested messages if they are still buffered in the
     * current epoch, otherwise sends a lost message event to the requester.
     */
    synchronized public void processRetransmitReq(RetransmitRequestEvent rrq) {
        ChannelURL sendTo = rrq.getSender();
        log_.info("ChannelInfo.processRetransmitReq: from: ", rrq.getFromSeq()
                + ", to: " + rrq.getToSeq() + ", epoch start: " + epochStart_
                + ", channel ", rrq.getChannel(), ", nextSeqNum: "
                + nextSeqNum_);

        numTotalResent_ += (rrq.getToSeq() - rrq.getFromSeq() + 1);
        // FIXME: Need proper synchronization for outgoing_ stuff when
        // changing channel groups.
        if ((outgoingNext_ == 0)
                || (rrq.getFromSeq() < epochStart_
                        + (lastExpired_ + 1)))
        { // message is not in outgoing queue, send lost message event.
            long missingFrom = rrq.getFromSeq();
            long missingTo = rrq.getToSeq();
            MessageEvent msg = new MessageEvent(sendTo, nak_.getStack());
            LostMessageEvent lm = new LostMessageEvent(nak_.getStack(),
                    missingFrom, missingTo, sendTo, channel_);
            msg.setEvent(lm);
            log_.warn(
                    "ChannelInfo.processRetransmitReq: sending lost message event to ",
                    sendTo.toString(), ", for channel ", channel_);
            try {
                if (nak_.below() != null) {
                    nak_.below().dnPush(sendTo, msg);
                }
            } catch (Exception ex) {
                // this exception is to be expected, in particular when the
                // receiver's connection has died, but the publisher has not
                // noticed
                // because there have been no outgoing messages
                log_.warn("ChannelInfo.processRetransmitReq: dnPush: ", ex);
            }
            return;
        }
        // message is in outgoing array; only the messages buffered so far
        // in this epoch can be retransmitted
        long lastBuffered = epochStart_ + outgoingNext_ - 1;
        long toSeq = Math.min(rrq.getToSeq(), lastBuffered);
        for (long i = rrq.getFromSeq(); i <= toSeq; i++) {
            MessageEvent lost = outgoing_[(int) (i % outgoing_.length)];
            if (lost == null) {
                log_
                        .panic("ChannelInfo.processRetransmitReq: internal error: epoch start: "
                                + epochStart_
                                + " fromseq: "
                                + rrq.getFromSeq()
                                + ", toseq: "
                                + rrq.getToSeq()
                                + ", i = "
                                + i
                                + ", outgoingNext: " + outgoingNext_);
            }
            lost.setRetransmit(true);
            log_.junk("ChannelInfo.processRetransmitReq: retransmitting seq: "
                    + lost.getSeqNum(), " to ", sendTo);
            try {
                if (flowCtlStrategy_ != null) {
                    flowCtlStrategy_.doFlowCtl();
                }
                if (nak_.below() != null) {
                    nak_.below().dnPush(sendTo, lost);
                }
                numResent_++;
            } catch (Exception ex) {
                // don't do anything, just don't send that message
                log_.warn("ChannelInfo.processRetransmitReq: dnPush ", ex);
            }
        }
    }

    synchronized public void noteNewSubscriber(ChannelURL sender,
            boolean fromBoot)
    {
        log_.info("noteNewSubscriber: sender: ", sender, " on channel: ",
                channel_);
        if (receivers_.containsKey(sender)) {
            log_.info("noteNewSubscriber: listener ", sender,
                    " already exists.");
        } else {
            receivers_.put(sender, new ReceiverInfo(sender, fromBoot));
        }
    }

    /** called when we get a new view for this channel */
    synchronized public void processView(ViewEvent v) {
        ChannelViewMember[] members = v.getMembers();

        for (int i = 0; i < members.length; i++) {
            if (members[i].isListener()
                    && !receivers_.containsKey(members[i].getURL()))
            {
                log_.info("ChannelInfo.processView: new listener ",
                        members[i].getURL().toString(), " has joined channel ",
                        channel_);
                if (flowCtlStrategy_ != null) {
                    flowCtlStrategy_.handleNewListener();
                }
                noteNewSubscriber(members[i].getURL(), false);
            }
        }
        // Receivers that are no longer in the view have left, unless they
        // are still in an unexpired boot phase. We no longer require
        // receivers that have left to send an epoch ack.
        Enumeration e = receivers_.elements();
        while (e.hasMoreElements()) {
            ReceiverInfo ri = (ReceiverInfo) e.nextElement();
            if (v.containsListener(ri.getReceiverURL())) {
                // the receiver is still in the view; once it shows up in
                // the view, its boot phase is over.
                if (ri.isInBoot())
                {
                    log_.info("processView: *** receiver ",
                            ri.getReceiverURL(), " no longer in boot phase");
                    ri.setInBoot(false);
                }
            } else if (ri.isInBoot() && !ri.isBootExpired()) {
                log_.info(
                        "processView: ***listener not in view b/c still in boot phase: listener ",
                        ri.getReceiverURL(), " on channel ", channel_);
            }

            else { // not in the view, remove
                log_
                        .info("processView: listener ", ri.getReceiverURL(),
                                " has left channel ", channel_);
                receivers_.remove(ri.getReceiverURL());
            }
        }

        if (blockSend_) {
            checkAcks(); // might not need to, since blockSend should only be
                         // unset
                         // by received epoch ack
        }
    }

    public void reapBootZombies() {
        Enumeration e = receivers_.elements();
        while (e.hasMoreElements()) {
            ReceiverInfo ri = (ReceiverInfo) e.nextElement();
            if (ri.isInBoot() && ri.isBootExpired()) {
                // boot has expired
                log_.info("******REAPING BOOT ZOMBIE "
                        + ri.getReceiverURL());
                receivers_.remove(ri.getReceiverURL());
            }
        }
        if (blockSend_) {
            checkAcks(); // might not need to, since blockSend should only be
                         // unset
                         // by received epoch ack
        }
    }

    /**
     * Force the end of an epoch by sending a heartbeat every five seconds
     * until all receivers have acknowledged the epoch. Once we return from
     * this, all listeners (except zombies) have ack'ed the epoch.
     */
    public void forceEpochTermination() {
        HeartbeatEvent hbeat = new HeartbeatEvent(nak_.getStack(), nak_
                .getName(), channel_, getNextSeqNum() - 1);
        MessageEvent msg = new MessageEvent(channel_, nak_.getStack());
        msg.setEvent(hbeat);
        timeAtBlockSend_ = System.currentTimeMillis();
        blockSend_ = true;
        log_.info("forceEpochTermination: need acks from "
                + getNumReceivers() + " receivers.");
        while (!gotAllAcks()) {
            try {
                log_.info("forceEpochTermination: sending heartbeat to",
                        channel_);
                if (nak_.below() != null) {
                    nak_.below().dnPush(channel_, msg);
                }
            } catch (Exception e) {
                log_.warn("forceEpochTermination: while sending ",
                        "heartbeat to ", channel_, ": " + e);
            }
            ThreadHelper.sleep(5000);
        }
    }

    synchronized public boolean gotAllAcks() {
        boolean gotAllAcks = true;
        log_.info("gotAllAcks: have " + receivers_.size() + " receivers.");
        // blockSend_ and gotAllAcks should either both or both NOT be true. If
        // gotAllAcks() returns true, blockSend will become false and vice
        // versa.
        Enumeration e = receivers_.elements();
        long howLongWaiting = 0;
        while (e.hasMoreElements()) {
            ReceiverInfo ri = (ReceiverInfo) e.nextElement();
            log_.junk("ChannelInfo.gotAllAcks: checking ack from ", ri
                    .getReceiverURL(), ", epochStart: " + epochStart_,
                    ", acked Epoch: " + ri.getAckedEpoch());

            if (ri.getAckedEpoch() == epochStart_)
                continue;

            if (ri.getAckedEpoch() > epochStart_)
                log_.warn("Receiver " + ri.getReceiverURL(),
                        " acknowledged epoch we haven't started: ",
                        ", epochStart: " + epochStart_,
                        ", acked Epoch: " + ri.getAckedEpoch());
            else
                log_.info("ChannelInfo.gotAllAcks: NO ack from ", ri
                        .getReceiverURL(), ", epochStart: " + epochStart_,
                        ", acked Epoch: " + ri.getAckedEpoch());
            // if receiver has not ack'ed the epoch
            if (howLongWaiting == 0 && timeAtBlockSend_ > 0)
                howLongWaiting = System.currentTimeMillis() - timeAtBlockSend_;

            if (howLongWaiting > 20000) // i.e. after 20 seconds have expired
                log_.info(
                        "ChannelInfo.gotAllAcks: after "
                                + howLongWaiting / 1000
                                + " seconds, NO ack from ", ri.getReceiverURL(),
                        ", epochStart: " + epochStart_, ", acked Epoch: "
                                + ri.getAckedEpoch());

            if (ri.isZombie())
                log_.info("Receiver " + ri.getReceiverURL()
                        + " is a zombie, ignoring.");
            else {
                if (howLongWaiting > nak_.getReceiverZombieThreshold()) {
                    // mark the receiver as a zombie
                    log_.warn("Receiver " + ri.getReceiverURL()
                            + " has not acknowledged after "
                            + (howLongWaiting / 1000)
                            + " seconds, declaring it a zombie.");
                    ri.setIsZombie(true);
                } else {
                    gotAllAcks = false; // need to wait for someone
                    break; // get out of the loop. Note that the fact that we
                           // didn't check all zombies now is ok, we'll start
                           // looking from the first entry again next time
                }
            }
        }
        if (gotAllAcks)
            log_.info("Got all acks for epoch " + epochStart_);
        return gotAllAcks;
    }

    /**
     * If we recieved an ack for the last epoch, check if all members have
     * responded.
     */
    synchronized public void checkAcks() {
        if (gotAllAcks()) {
            log_.info("ChannelInfo.checkAcks: got all acks");
            // blockSend_ tells whether a full epoch still waits for acks;
            // a blocked send() resumes once it is cleared
            if (blockSend_) {
                blockSend_ = false;
                long elapsed = System.currentTimeMillis() - timeAtBlockSend_;
                numBlockSendEvents_++;
                totalBlockSendMillis_ += elapsed;
                log_.info("Send blocked at epoch end for " + elapsed
                        + " ms.");
                timeAtBlockSend_ = 0;
            }
            notifyAll(); // this will wake up any threads that are waiting for
                         // acks, i.e. they are waiting for checkAcks() to allow
                         // further publication
        } else
            log_.info("ChannelInfo.checkAcks: didn't get all acks yet");
    }

    public int getNumTotalSent() {
        return numTotalSent_;
    }

    protected void setNumTotalSent(int n) {
        numTotalSent_ = n;
    }

    public int getNumTotalResent() {
        return numTotalResent_;
    }

    public void setNumTotalResent(int n) {
        numTotalResent_ = n;
    }

    public int getNumReceivers() {
        return receivers_.size();
    }

    public void setClosed(boolean closed) {
        isClosed_ = closed;
    }

    //===============================================================
    // Attributes
    //===============================================================

    public static final Log log_ = Log.getLog("nak.ChannelInfo");

    /** channel */
    private final ChannelURL channel_;

    /** size of epoch */
    private final int epochSize_;

    /** if true, blockSend_ must block if tries to do a publish */
    private boolean blockSend_ = false;

    /**
     * time at which blockSend_ was set to true, i.e. when our epoch is full.
     * Used for zombie timeout for each receiver. Measured in milliseconds
     * returned by System.currentTimeMillis()
     */
    private long timeAtBlockSend_ = 0;

    // for statistics
    private long totalBlockSendMillis_ = 0;
    private long numBlockSendEvents_ = 0;

    /** store array of recent outgoing messages for retransmit */
    private MessageEvent[] outgoing_;

    /** time (System.currentTimeMillis()) at which each message was queued */
    private long[] outgoingTime_;

    /**
     * remembers the next free position in outgoing[] so that non-null
     * indices are contiguous.
     */
    private int outgoingNext_ = 0;

    /**
     * remembers index of last message to expire from outgoing. Next message
     * index to expire is lastExpired+1
     */
    private int lastExpired_ = -1;

    /** hashtable of ReceiverInfos, keys are ChannelURLs identifying receivers */
    private Hashtable receivers_ = new Hashtable(8);

    /**
     * sequence number assigned to next message. Initialized to zero, and
     * indexed message 0..n.
     */
    private long nextSeqNum_ = 0;

    /**
     * sequence number of the first message of this epoch.
     */
    private long epochStart_ = 0;

    /**
     * System.currentTimeMillis() at the time at which we last sent.
     */
    private long lastSendT_ = 0;

    /** Flow control attributes */
    // number sent in this epoch, reinitialized after each epoch
    private int numSent_ = 0;
    // total num sent, never reinitialized
    private int numTotalSent_ = 0;

    // num of msgs in this epoch which were resent, reinitialized after each
    // epoch
    private int numResent_ = 0;
    // total num of resent msgs, never reinitialized
    private int numTotalResent_ = 0;

    /** flowctl strategy, null if flow control is disabled */
    private FlowCtlStrategy flowCtlStrategy_;

    /** if channel is closed, prevent publication */
    private boolean isClosed_ = false;

    private NAK nak_;
}
