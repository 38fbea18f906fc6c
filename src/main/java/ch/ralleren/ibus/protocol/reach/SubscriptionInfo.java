/*
 * Per-channel subscription record holding the last sequence number, registration id, role and a
 * lease counter. renewLease resets the counter from REACH, consumeLease lowers it by one, and
 * isLeaseExpired reports when it falls below zero.
 */
package ch.ralleren.ibus.protocol.reach;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.protocol.REACH;
import ch.ralleren.util.log.Log;

public class SubscriptionInfo implements Cloneable {

    public static final Log log_ = Log.getLog ("SubscriptionInfo");
    private ChannelURL channel_ = null;
    private int lastSeqNum_ = -1;
    private int regId_ = -1;
    private byte role_ = 0;
    /**
     * Starts at 0, so one consumeLease without a renewLease already expires the lease.
     */
    private long leaseCount_ = 0;
    private REACH reach_ = null;

    public SubscriptionInfo (ChannelURL channel, int lastSeqNum, int regId, byte role, REACH reach) {
        channel_ = channel;
        lastSeqNum_ = lastSeqNum;
        regId_ = regId;
        role_ = role;
        reach_ = reach;
    }

    /**
     * our lease count is set to a predetermined number given by reach
     */
    public void renewLease () {
        leaseCount_ = reach_.getSubscriptionLease ();
    }

    public void consumeLease () {
        leaseCount_ -= 1;
    }

    /**
     * Example: a lease of 3 expires on the fourth consumeLease, going 3, 2, 1, 0 and then -1.
     */
    public boolean isLeaseExpired () {
        return leaseCount_ < 0;
    }

    public ChannelURL getChannel () {
        return channel_;
    }

    public void setLastSeqNum (int lastSeqNum) {
        lastSeqNum_ = lastSeqNum;
    }

    public int getLastSeqNum () {
        return lastSeqNum_;
    }

    public void setRegId (int regId) {
        regId_ = regId;
    }

    public int getRegId () {
        return regId_;
    }

    public void setRole (byte role) {
        role_ = role;
    }

    public byte getRole () {
        return role_;
    }

    public void setREACH (REACH reach) {
        reach_ = reach;
    }
    
    /**
     * Goes through the constructor, so the copy shares the channel and REACH references and starts
     * with a lease count of 0.
     */
    public Object clone () {
        return new SubscriptionInfo (channel_, lastSeqNum_, regId_, role_, reach_);
    }
}
