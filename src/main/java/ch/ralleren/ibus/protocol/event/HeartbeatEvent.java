/*
 * Event that carries a creator name and a sequence number and reports 4 from id(). After the base
 * fields it is written as a modified UTF-8 string followed by an 8-byte long. The no-arg
 * constructor leaves creator_ null and seqNum_ at -1 until readExternal runs.
 */
package ch.ralleren.ibus.protocol.event;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.protocol.ProtocolStack;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class HeartbeatEvent extends ProtocolEvent {

    static final long serialVersionUID = 2957601864001700880L;

    public HeartbeatEvent
        (ProtocolStack stack,
        String creator,
        ChannelURL destination,
        long seqNum)
    {
        super (stack, destination);
        creator_ = creator;
        seqNum_ = seqNum;
    }

    public HeartbeatEvent () {}

    /**
     * Builds on the base class text and appends creator and seqNum.
     */
    public String toString () {
        StringBuffer sb = new StringBuffer (super.toString ());
        sb.append (", creator=");
        sb.append (creator_);
        sb.append (", seqNum=");
        sb.append (seqNum_);
        return new String (sb);
    }
    
    public int id () {return 4;}
    
    public String getCreator () {
        return creator_;
    }
    
    public long getSeqNum () {
        return seqNum_;
    }
    
    /**
     * writeUTF throws a NullPointerException when creator_ is null and a UTFDataFormatException
     * when the encoded name exceeds 65535 bytes.
     */
    public void writeExternal (DataOutputStream dos) throws IOException {
        super.writeExternal (dos);
        dos.writeUTF (creator_);
        dos.writeLong (seqNum_);
    }
    
    public void readExternal (DataInputStream dis) throws IOException, ClassNotFoundException {
        super.readExternal (dis);
        creator_ = dis.readUTF ();
        seqNum_ = dis.readLong ();
    }

    private String creator_ = null;
    private long seqNum_ = -1;
}
