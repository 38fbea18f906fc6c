/*
 * A protocol event that carries a channel and a sequence number. It is written after the base
 * ProtocolEvent fields as the channel's own encoding followed by an 8-byte long, and it reports 9
 * from id().
 */
package ch.ralleren.ibus.protocol.event;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.protocol.ProtocolStack;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AcknowledgementEvent extends ProtocolEvent {

    static final long serialVersionUID = -4875045065377431793L;
    
    public AcknowledgementEvent (ProtocolStack s,
                                 ChannelURL destination, ChannelURL channel,
                                 long seqNum)
    {
        super (s, destination);
        channel_ = channel;
        seqNum_ = seqNum;
    }

    /**
     * Used before readExternal fills the fields; until then channel_ is null and seqNum_ is -1.
     */
    public AcknowledgementEvent () {}
    
    public int id () {
        return 9;
    }
    
    public ChannelURL getChannel () {
        return channel_;
    }
    
    public long getSeqNum () {
        return seqNum_;
    }
    
    /**
     * channel_ must not be null here. The write order must match readExternal: channel first, then
     * the sequence number.
     */
    public void writeExternal (DataOutputStream dos) throws IOException {
        super.writeExternal (dos);
        channel_.writeExternal (dos);
        dos.writeLong (seqNum_);
    }
    
    public void readExternal (DataInputStream dis) throws IOException, ClassNotFoundException {
        super.readExternal (dis);
        channel_ = new ChannelURL ();
        channel_.readExternal (dis);
        seqNum_ = dis.readLong ();
    }
    
    private ChannelURL channel_ = null;
    private long seqNum_ = -1;
}
