/*
 * Packs one sender's subscriptions into a heartbeat payload capped at maxBytes_, and converts that
 * payload to and from a byte stream. addSubscription grows the payload through isFull, which
 * charges each channel's size to totalSize_ and counts a fixed payload_ cost per subscription.
 * Once an entry does not fit, full_ is set and callers are expected to start another heartbeat.
 * writeExternal flattens the SenderInfo table into parallel arrays and writes them. readExternal
 * reads them back in the same order, so the two methods must stay in step field by field.
 */
package ch.ralleren.ibus.protocol.reach;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.protocol.REACH;
import ch.ralleren.util.log.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class HbeatParam {
    public static final Log log_ = Log.getLog ("HbeatParam");

    /**
     * -1 when built by the no-argument constructor, which is the one used for deserialization.
     */
    private final transient int maxBytes_;
    /**
     * Sum of the channel sizes accepted so far, grown only by isFull.
     */
    private transient int totalSize_ = 0;
    private transient Vector lastSeqNumCache_ = new Vector (100, 50);
    private transient boolean full_ = false;
    private static final transient int payload_ = 9;
    private transient REACH reach_ = null;
    private transient SenderInfo senderInfo_;

    /* for externalization: */
    private ChannelURL[] channelURLs_ = null;
    private int[] lastSeqNum_ = null;
    private int[] regIds_ = null;
    private byte[] roles_ = null;
    private boolean onlyOneHbeat_ = true;  
    private boolean firstHbeat_ = true;

    private byte changeId_ = 0;

    /**
     * Used before readExternal: there is no REACH here, so the SubscriptionInfo objects read later
     * hold a null REACH.
     */
    public HbeatParam () {
	maxBytes_ = -1;
	senderInfo_ = new SenderInfo ();
    }

    public HbeatParam (int maxBytes, byte changeId, REACH reach) {
	maxBytes_ = maxBytes;
	changeId_ = changeId;
	reach_ = reach;
	senderInfo_ = new SenderInfo (reach_.getStack().getStackURL(), 
		changeId, reach);
    }

    public HbeatParam (int maxBytes, byte changeId, REACH reach, 
	    ChannelURL senderURL) {
	maxBytes_ = maxBytes;
	changeId_ = changeId;
	reach_ = reach;
	senderInfo_ = new SenderInfo (senderURL, changeId, reach_);
    }

    /**
     * Builds a fresh object with an empty SenderInfo and only the two flags carried over. A
     * deserialized source has maxBytes_ -1, so the copy gets a cap of 100000 instead.
     */
    public HbeatParam copy (REACH reach) {
	HbeatParam result = new HbeatParam (
		(maxBytes_ == -1) ? 100000 : maxBytes_, changeId_, reach);
	result.onlyOneHbeat_ = onlyOneHbeat_;
	result.firstHbeat_ = firstHbeat_;
	return result;
    }

    @Override
    public String toString () {
	StringBuffer sb = new StringBuffer (super.toString ());
	sb.append (", maxBytes_=");
	sb.append(maxBytes_);
	sb.append (", totalSize_=");
	sb.append (totalSize_);
	sb.append (", changeId_=");
	sb.append (changeId_);
	sb.append (", reach_=");
	sb.append (reach_);
	sb.append (", senderInfo_=");
	sb.append ((senderInfo_ == null) ? "null" : senderInfo_.toString ());
	return new String (sb);
    }

    /**
     * adds a subscription into this heartbeat.
     * @return true if successful, false if the hbeat is full
     */
    synchronized public boolean addSubscription (SubscriptionInfo si) {

        // panic is logged, but execution still goes on to the size check.
        if (full_) {
            log_.panic ("addSubscription: called on a full object.", 
                    " Internal error");
        }

        // Example: maxBytes_ 100, totalSize_ 50, two subscriptions held and a channel of size 20
        // gives 50+20+3*9=97, which fits. totalSize_ becomes 70.
        if (isFull (si.getChannel ().size ())) {
            full_ = true;
            log_.info ("addSubscription: HbeatParam full at " + 
            	    senderInfo_.getNumSubscriptions () + " (" +
            	    (totalSize_ + 
            		    (1 + senderInfo_.getNumSubscriptions ())*payload_) + 
            	    " > " + maxBytes_);
            return false;
        } else {
            senderInfo_.addSubscription(si);
            return true;
        }
    }
    
    public SenderInfo getSenderInfo () {
        return senderInfo_;
    }
    
    public void setOnlyOneHbeat (boolean on) {
        onlyOneHbeat_ = on;
    }

    public boolean isOnlyOneHbeat () {
        return onlyOneHbeat_;
    }

    public void setFirstHbeat (boolean on) {
        firstHbeat_ = on;
    }

    public boolean isFirstHbeat () {
        return firstHbeat_;
    }

    /**
     * Would adding an entry of nextSize bytes to our heartbeat exceed the
     * allowed byte size for the heartbeat?
     * If the answer is no, nextSize is added to totalSize_.
     */
    private boolean isFull (int nextSize) {
        // Counts payload_ once for every subscription already held plus the one being added.
        if (totalSize_ + nextSize + (1+senderInfo_.getNumSubscriptions ())*payload_ > maxBytes_) {
            return true;
        }
        // Sizes are recorded only on success, so a rejected entry leaves totalSize_ unchanged.
        totalSize_ += nextSize;
        return false;
    }

    /**
     * Layout: entry count, then for each entry its channel URL, registration id, last sequence
     * number and role, then changeId_ and the two flags.
     */
    synchronized public void writeExternal (DataOutputStream out) throws IOException {

        // convert our table of subscriptions to the array-based wire format
        Enumeration e = senderInfo_.getSubscriptions().elements ();
        int len = senderInfo_.getSubscriptions().size ();
        channelURLs_ = new ChannelURL [len];
        regIds_ = new int [len];
        roles_ = new byte [len];
        lastSeqNum_ = new int [len];
        int i = 0;
        while (e.hasMoreElements ()) {
            SubscriptionInfo si = (SubscriptionInfo) e.nextElement ();
            channelURLs_ [i] = si.getChannel ();
            regIds_ [i] = si.getRegId ();
            roles_ [i] = si.getRole ();
            lastSeqNum_ [i] = si.getLastSeqNum ();
            i += 1;
        }

        // roles_.length equals the subscription count read just before, so it serves as the entry
        // count.
        out.writeInt(roles_.length);

        for (i = 0; i < channelURLs_.length; i++) {
            channelURLs_ [i].writeExternal (out);

                                // registration id
            out.writeInt (regIds_ [i]);
                                  // last sequence number
            out.writeInt (lastSeqNum_ [i]);
                                  // role
            out.writeByte (roles_ [i]);
        }
        out.writeByte (changeId_);
        out.writeBoolean (onlyOneHbeat_);
        out.writeBoolean (firstHbeat_);
    }

    /**
     * Entries are added through SenderInfo, which keeps only the first subscription for each
     * channel.
     */
    synchronized public void readExternal (DataInputStream in) throws IOException, ClassNotFoundException {
        
        // we make a set of SubscriptionInfo objects from the array-based
        // wire format here
        int len = in.readInt(); 

        for (int i = 0; i < len; i++) {
            ChannelURL url = new ChannelURL();
            url.readExternal(in);
            int regId = in.readInt();
            int lastSeqNum = in.readInt();
            byte role = in.readByte();
            
            SubscriptionInfo si = new SubscriptionInfo (url, lastSeqNum, regId, role, reach_);
            senderInfo_.addSubscription (si);
        }

        changeId_ = in.readByte();
        onlyOneHbeat_ = in.readBoolean ();
        firstHbeat_ = in.readBoolean ();

        // Sets the change id on senderInfo_ only after it has been read, because the default
        // constructor leaves it unset.
        senderInfo_.setChangeId (changeId_);
    }
}
