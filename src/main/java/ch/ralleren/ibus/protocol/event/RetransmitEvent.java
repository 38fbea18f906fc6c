/*
 * Wraps a MessageEvent for retransmission and serializes it as the message's packed bytes:
 * writeExternal packs the message and writes its length and data, and readExternal reads them back
 * and unpacks them into a new MessageEvent. The base destination and sender are not written here,
 * so an event read back has none of its own; those travel inside the packed message.
 */
package ch.ralleren.ibus.protocol.event;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.util.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
	 Objects of this class carry a message that is retransmitted.
**/
public class RetransmitEvent extends ProtocolEvent {
	private MessageEvent msg_=null;
	public static final Log log_=Log.getLog("Retransmit");

	public RetransmitEvent(MessageEvent msg, ChannelURL destination) {
		super(msg.getStack(),destination);
		msg_=msg;	
	}
	
	public RetransmitEvent() {
		
	}

	/**
	 * returns the cached message
	 * @return the cached message
	 */
	public MessageEvent getMessage() {
		return(msg_);	
	}		
	public int id() {
		return ProtocolEvent.evRetransmit;
	}

   public void writeExternal(DataOutputStream out) throws IOException {
      // pack returns at once on an already packed message, so writing the same event twice sends
      // the same bytes.
      msg_.pack();
      out.writeInt(msg_.outSize());
      out.write(msg_.outData(),0,msg_.outSize());
   }

   public void readExternal(DataInputStream in) throws IOException, ClassNotFoundException {
      int datasz=in.readInt();
      if (datasz<0) {
            log_.warn("readObject: illegal size "+datasz);
            throw new IOException("corrupted Retransmit event");
      }
      ByteArrayOutputStream buf=new ByteArrayOutputStream(Math.min(datasz,4096));
      byte[] chunk=new byte[Math.min(datasz,4096)];
      int nread=0;
      while (nread<datasz) {
            int n=in.read(chunk,0,Math.min(chunk.length,datasz-nread));
            if (n<0) break;
            buf.write(chunk,0,n);
            nread+=n;
      }
      byte[] databuf=buf.toByteArray();
      if (nread != datasz) {
            log_.warn("readObject: read "+nread+" instead of "+datasz);
            throw new IOException("corrupted Retransmit event");
      }
      msg_=new MessageEvent();
      // unpack here uses the fresh message's offset of 0, matching the bytes produced by pack()
      // without an offset.
      msg_.unpack(databuf,datasz);
   }

	
}
