package ch.ralleren.ibus.protocol.boot;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.protocol.BOOT;
import ch.ralleren.ibus.protocol.ProtocolObject;
import ch.ralleren.ibus.protocol.event.MessageEvent;

/**
 * Used by <code>IncomingChecker</code>  for queuing
 * and directing incoming messages. 
 */
public class SenderInfo {

    /**
     * Every instance takes the next value of a counter shared by all instances.
     */
    public SenderInfo (ChannelURL sender, ChannelURL channel, BOOT boot) {
        this.sender_ = sender;
        this.senderID_ = assignSenderID ();
        this.channel_ = channel;
        this.boot_ = boot;
    }

    /** 
     * Return true if sender has acknowledged our subscription, false otherwise.
     */
    public boolean getAcknowledged () {
        return gotAck_;
    }

    /**
     * Mark this sender as having acknowledged our subscription.
     */
    public void setAcknowledged (boolean gotAck) {
        BOOT.log_.junk ("SenderInfo.setAcknowledged: = " + gotAck);
        gotAck_ = gotAck;
    }

    /**
     * Assign a sender ID for the sender.
     */
    private static synchronized Integer assignSenderID () {
        // Synchronized on the class, so concurrent constructions never get the same ID. The first
        // ID is 1.
        return new Integer (nextSenderID_++);
    }

    /**
     * Return whether we know the oldest sequence number that the sender has available.
     */
    public boolean isOldestSeqNumAvailableKnown () {
        // Long.MAX_VALUE is the "unknown" marker. Setting that value makes the number unknown
        // again.
        return oldestSeqNumAvailable_ != Long.MAX_VALUE;
    }

    /**
     * Answer oldest sequence number the sender can make available for retransmission. 
     * Returns <code>Long.MAX_VALUE</code> if it is not known yet.
     */
    public long getOldestSeqNumAvailable () {
        return oldestSeqNumAvailable_;
    }

    /**
     * Set the oldest sequence number the sender has available. 
     * Queued messages older than this are not passed up.
     */
    public void setOldestSeqNumAvailable (long seq) {
        // A log entry is written only when a known value is overwritten.
        if (isOldestSeqNumAvailableKnown ()) {
               BOOT.log_.info 
                   ("*********SenderInfo.setOldestSeqNumAvailable: changing oldest sender seq num from " 
                   + oldestSeqNumAvailable_ + " to  " + seq);
        }
        oldestSeqNumAvailable_ = seq;
    }

    /**
     * Queue this <tt>MessageEvent</tt> until the subscription
     * is acknowledged and the queued messages can be passed up.
     * When the queue is full, all queued messages are discarded.
     */
    public synchronized void queueMessage (MessageEvent msg) {
        // Queue message
        long seqNum = msg.getSeqNum ();
        BOOT.log_.info
            ("SenderInfo.queueMessage: queueing message " + seqNum + " from " + sender_);
        // Once all 200 slots are full, the 201st message clears the queue and becomes the only
        // entry, in slot 0.
        if (nextMessageSlot_ >= messages_.length) {
            BOOT.log_.info ("SenderInfo.queueMessage: queue full, discarding messages");
            resetMessageQueue ();
        }
        messages_[nextMessageSlot_++] = msg;
    }

    public int numQueuedMessages () {
        return nextMessageSlot_;
    }
    
    /** 
     * Returns true if we are still filtering messages (=discarding or queueing) */
    public boolean isFiltering () {
        return filtering_;
    }
    
    /**
     * Pass up all queued messages.
     */
    public void sendQueuedMessages () {
        // pass all queued messages up
        filtering_ = false;
        // filtering_ is cleared even when nothing is queued.
        if (nextMessageSlot_ == 0) {
            // nothing to do
            return;
        }
        // pass all queued messages to higher up protocols
        BOOT.log_.junk ("SenderInfo.sendQueuedMessages: have " + nextMessageSlot_ + " queued messages");
        // Queued messages cannot be sent without the oldest number. The exception leaves
        // filtering_ false and the queue intact.
        if (oldestSeqNumAvailable_ == Long.MAX_VALUE) {
            throw new RuntimeException ("oldestSeqNumAvailable_ not set?");
        }
        ProtocolObject above = boot_.above ();
        // Without a protocol above, the queue is kept, not cleared.
        if (above == null) {
            return;
        }
        for (int i=0; i < nextMessageSlot_; i++) {
            MessageEvent me = messages_[i];
            // Messages go up in arrival order, not sorted. For example, with oldest 50 and queue
            // 48, 51, 50, only 51 and then 50 go up.
            if (me.getSeqNum () >= oldestSeqNumAvailable_) {
                above.upHandleEvent (me);
            }
        }
        // reset the message queue
        resetMessageQueue ();
    }

    /**
     * Nulls the used slots so the messages can be collected, then restarts filling at slot 0.
     */
    private void resetMessageQueue () {
        for (int i=0; i < nextMessageSlot_; i++) {
            messages_[i] = null; // let the GC take care of them
        }
        nextMessageSlot_ = 0;
    }

    private void dumpStatistics () {
    }
    
    /**
     * Return ChannelURL sender of this Message
     */
    public ChannelURL getSender () {
        return sender_;
    }

    // information about the sender
    private boolean gotAck_ = false;
    private Integer senderID_;
    
    // message history of messages sent from a sender to a subscription
    private MessageEvent[] messages_ = new MessageEvent [200];
    private int nextMessageSlot_ = 0; // index into array

    private long oldestSeqNumAvailable_ = Long.MAX_VALUE;
    
    private boolean filtering_ = true;
    private long numFiltered_ = 0;
    
    private final ChannelURL sender_;
    private final ChannelURL channel_;
    private BOOT boot_;

    private static int nextSenderID_ = 1;

};
