/*
 * Event of the BOOT handshake with two subtypes. NEW_SUBSCRIPTION may carry a desired start
 * sequence number; ACK carries the oldest available and last sent sequence numbers. Callers build
 * events through the static factories because the full constructor is private. Any long field a
 * factory does not set stays -1. On the wire, the base fields come first, then the subtype int,
 * the subscription URL and all three longs in a fixed order, whatever the subtype.
 */
package ch.ralleren.ibus.protocol.event;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.protocol.ProtocolStack;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class BootEvent extends ProtocolEvent {

	/**
	 * Property name for disabling the BOOT handshake.
	 */
	public static final String PROP_NO_BOOT_HANDSHAKE = "BOOT.NO_HANDSHAKE";

    public static final int NEW_SUBSCRIPTION = 1;
    public static final int ACK = 2;

    /** 
     * Factory method for creating an ACK event */
    public static BootEvent createAckEvent
        (ProtocolStack stack, ChannelURL destination, 
        ChannelURL subscription, long oldestSeqNumAvailable, long lastSeqNum) 
    {
        // An ACK leaves desiredSeqNum_ at -1.
        BootEvent be = new BootEvent
            (stack, destination, ACK, subscription);
        be.oldestSeqNumAvailable_ = oldestSeqNumAvailable;
        be.lastSeqNum_ = lastSeqNum;
        return be;
    }

    public static BootEvent createNewSubscriptionEvent
        (ProtocolStack stack, ChannelURL destination, 
        ChannelURL subscription, long desiredSeqNum) 
    {
        BootEvent be = new BootEvent
            (stack, destination, NEW_SUBSCRIPTION, subscription);
        // Sets the sequence number at which the subscriber wants delivery to start; both ACK
        // fields stay -1.
        be.desiredSeqNum_ = desiredSeqNum;
        return be;
    }

    public static BootEvent createNewSubscriptionEvent
        (ProtocolStack stack, ChannelURL destination, 
        ChannelURL subscription) 
    {
        // This variant leaves all three sequence fields at -1.
        BootEvent be = new BootEvent
            (stack, destination, NEW_SUBSCRIPTION, subscription);
        return be;
    }

    private BootEvent (ProtocolStack stack, ChannelURL destination, 
	        int subType, ChannelURL subscription) 
    {
		super (stack, destination);
		this.subType_ = subType;
		this.subscription_ = subscription;                        
	}

    /**
     * Any subtype other than NEW_SUBSCRIPTION prints as ACK, including 0 in an event made by the
     * no-arg constructor and not yet read.
     */
    public String toString () {
        StringBuffer sb = new StringBuffer ();
        sb.append ("BootEvent: type=");
        sb.append (subType_ == NEW_SUBSCRIPTION? "NEW_SUBSCRIPTION" : "ACK");
        sb.append (", subscription=");
        sb.append (subscription_);
        return new String (sb);
    }
    
    /**
     * @return the type of this BOOT event.
     * Either NEW_SUBSCRIPTION or ACK. 
     */ 
    public int getType () {
    	return subType_;
    }
    
	/**
	 * Integer, one of NEW_SUBSCRIPTION or ACK */
	private int subType_;

    /** ChannelURL of a subscription */
    private ChannelURL subscription_;

    /** Oldest sequence number available at that time */
    private long oldestSeqNumAvailable_ = -1;

    /** Sequence number of last message send by this publisher */
    private long lastSeqNum_ = -1;

    /** Desired start message for retransmission (valid for NEW_SUBSCRIPTION only) */
    private long desiredSeqNum_ = -1;


	public int id () { return 12; }

    /**
     * Used before readExternal fills the fields.
     */
    public BootEvent () {}

    public ChannelURL getSubscription () {
    	return subscription_;
    }
    
    public long getOldestSeqNumAvailable () {
        return oldestSeqNumAvailable_;
    }

    public long getLastSeqNum () {
        return lastSeqNum_;
    }

    public long getDesiredSeqNum () {
        return desiredSeqNum_;
    }
    
    /**
     * All three longs are written even when the subtype leaves some at -1, so the fields after the
     * subscription always take 24 bytes. subscription_ must not be null.
     */
    public void writeExternal (DataOutputStream dos) throws IOException {
        super.writeExternal (dos);
        dos.writeInt (subType_);
        subscription_.writeExternal (dos);
        dos.writeLong (oldestSeqNumAvailable_);
        dos.writeLong (lastSeqNum_);
        dos.writeLong (desiredSeqNum_);
    }
    
    /**
     * The order mirrors writeExternal exactly; any change must be made in both methods.
     */
    public void readExternal (DataInputStream dis) throws IOException, ClassNotFoundException {
        super.readExternal (dis);
        subType_ = dis.readInt ();
        subscription_ = new ChannelURL ();
        subscription_.readExternal (dis);
        oldestSeqNumAvailable_ = dis.readLong ();
        lastSeqNum_ = dis.readLong ();
        desiredSeqNum_ = dis.readLong ();
    }
}
