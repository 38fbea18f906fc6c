package ch.ralleren.ibus.protocol.event;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.protocol.ProtocolStack;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
	 Requests retransmission of a range of sequence numbers.
**/
public class RetransmitRequestEvent extends ProtocolEvent {
	/**
	 * -1 marks a range that has not been set.
	 */
	private long from_=-1, to_=-1;
	/** channel the requested messages belong to **/
	private ChannelURL channel_=null;
	
	public RetransmitRequestEvent() {
		
	}

   /**
      Create event object for retransmission from 'from' to 'to'.
      It is sent to 'destination'.
   **/
	public RetransmitRequestEvent(ProtocolStack stack, long from, long to, ChannelURL destination, ChannelURL channel) {
		super(stack, destination);
		from_=from;	to_=to;
		channel_=channel;
	}

	/**
	 *  retrieves the first sequence number of the range
	 *  @return first sequence number
	 */
	public long getFromSeq() {
		return(from_);	
	}
	
	public void setFromSeq(long f) {
		from_=f;	
	}

	/**
	 *  retrieves the last sequence number of the range
	 *  @return last sequence number
	 */
	public long getToSeq() {
		return(to_);	
	}
	
	public void setToSeq(long t) {
		to_=t;	
	}

    public ChannelURL getChannel() {
    	return channel_;
	}

	
	
	public int id() {
		return ProtocolEvent.evRetransmitReq;
	}

	/**
	 * Equality compares only the range. The channel, destination and sender are ignored.
	 */
	public boolean equals(Object rreq) {
		if (rreq==null || !(rreq instanceof RetransmitRequestEvent)) return false;
		if (this==rreq) return true;
		return(from_==((RetransmitRequestEvent)rreq).from_ && to_==((RetransmitRequestEvent)rreq).to_);
	}

   /**
    * Writes the header, then the channel, from and to, and readExternal() reads them in the same
    * order. channel_ must be non-null when writing.
    */
   public void writeExternal(DataOutputStream dos) throws IOException {
      super.writeExternal(dos);
      channel_.writeExternal(dos);
      dos.writeLong(from_);
      dos.writeLong(to_);
   }

   public void readExternal(DataInputStream dis) throws IOException, ClassNotFoundException {
      super.readExternal(dis);
      channel_=new ChannelURL();
      channel_.readExternal(dis);
      from_=dis.readLong();
      to_=dis.readLong();
   }
}
