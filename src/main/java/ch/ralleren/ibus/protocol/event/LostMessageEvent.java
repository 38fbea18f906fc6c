/*
 * Carries a range of sequence numbers on a channel, from from_ to to_. The range can be changed
 * after creation through its setters. The event reports 7 from id(). After the base fields it is
 * written as the channel's encoding followed by the two longs.
 */
package ch.ralleren.ibus.protocol.event;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.protocol.ProtocolStack;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * LostMessageEvent represents messages that have been lost so far and will
 * never be delivered.
 */
public class LostMessageEvent extends ProtocolEvent {

    /**
     * The parameter order (from, to, destination, channel) differs from the wire order, where the
     * channel comes before the two sequence numbers.
     */
    public LostMessageEvent
        (ProtocolStack stack, long from, long to,
        ChannelURL destination, ChannelURL channel)
    {
        super (stack, destination);
        from_ = from;
        to_ = to;
        channel_ = channel;
    }

    /**
     * Used before readExternal fills the fields; until then both bounds are -1 and channel_ is
     * null.
     */
    public LostMessageEvent () {}
    
    public int id () {return 7;}
    
    public void setFromSeq (long seqNum) {
        from_ = seqNum;
    }
    
    public long getFromSeq () {
        return from_;
    }
        
    public void setToSeq (long seqNum) {
        to_ = seqNum;
    }
    
    public long getToSeq () {
        return to_;
    }

    public ChannelURL getChannel () {
        return channel_;
    }
    
    /**
     * channel_ must not be null here, and the order must match readExternal.
     */
    public void writeExternal (DataOutputStream dos) throws IOException {
        super.writeExternal (dos);
        channel_.writeExternal (dos);
        dos.writeLong (from_);
        dos.writeLong (to_);
    }
    
    public void readExternal (DataInputStream dis) throws IOException, ClassNotFoundException {
        super.readExternal (dis);
        channel_ = new ChannelURL ();
        channel_.readExternal (dis);
        from_ = dis.readLong ();
        to_ = dis.readLong ();
    }

    private long from_ = -1;
    private long to_ = -1;
    private ChannelURL channel_ = null;
}
