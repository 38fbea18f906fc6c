/*
 * Compresses messages on their way down the stack and restores them on their way up. Going down,
 * it packs the message, writes the uncompressed length as a 4-byte int, then deflates the packed
 * bytes into a new MessageEvent. Going up, it reads that length, inflates exactly that many bytes
 * and unpacks them into a new event. The two directions rely on this shared layout: an int length
 * followed by a zlib stream. Other protocol events pass through unchanged in both directions.
 */
package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.protocol.event.MessageEvent;
import ch.ralleren.ibus.protocol.event.ProtocolEvent;
import ch.ralleren.util.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Message filter that deflates outgoing messages and inflates incoming ones.
 */
public class ZIP extends MessageFilter {    
	public ZIP () {super("ZIP");}

	MessageEvent dnMsgFilter(MessageEvent msg, String calledFrom) throws CommunicationException {
		
		int oldSize = 0;
    	
    	// The size is recorded before pack and is used only for the ratio logged at the end.
    	oldSize = msg.outSize();
    	try {
            // pack fills the out buffer, so outData and outSize afterwards cover the whole
            // serialized message.
            msg.pack();
        } catch (Exception e) {
            log_.warn("dnPush: msg.pack didn't work!");
            throw new CommunicationException (e.toString());
        }
        
        MessageEvent compMsg = new MessageEvent (msg);
        DataOutputStream out = compMsg.outDataStream ();
        
        // the uncompressed size precedes the compressed data
        try {
        	out.writeInt (msg.outSize ());
        } catch (IOException e) {
        	log_.warn("dnPush: writeInt of old message size didn't work!");
        	throw new CommunicationException (e.toString());
        }

        // close finishes the deflater and writes its remaining compressed bytes, so without it the
        // compressed data would be cut short. It also closes the wrapped out stream.
        DeflaterOutputStream defOut = new DeflaterOutputStream (out);
        try {
        	defOut.write (msg.outData (),
        		0,
        		msg.outSize ());
        	defOut.close ();
    	} catch (Exception e) {
            log_.warn("dnPush: Packing the bytes into the stream didn't work!");
            throw new CommunicationException (e.toString());
        }
        
		// The ratio uses integer arithmetic: 1000 bytes compressed to 250 logs 25%.
		log_.junk ("dnPush: new vs. old size: " +
			( (100 * compMsg.outSize ()) / oldSize) + "%");
		return compMsg;
	}

	MessageEvent upMsgFilter(MessageEvent msg, String calledFrom) {
		
		log_.junk("Deompressing, Seq# = "+msg.getSeqNum()+", Type = "+msg.getMsgType());

	    // read message from in stream

		int streamSize = 0;
		MessageEvent decMsg = new MessageEvent (msg);
		DataInputStream in = msg.inDataStream ();

		try {
			// Reads the uncompressed length that dnMsgFilter wrote before the compressed bytes.
			streamSize = in.readInt ();
		} catch (IOException e) {
			log_.panic ("upHandleEvent: readInt failed!");
		}

		// A length of zero or below is reported through panic.
		if (streamSize <= 0) {
			log_.panic ("upHandleEvent: readInt gave a value below 0!");
		}

		// the buffer grows with the data actually decompressed
		byte [] chunk = new byte [Math.max (0, Math.min (streamSize, 8192))];
		ByteArrayOutputStream bytes = new ByteArrayOutputStream (chunk.length);

		InflaterInputStream infIn = new InflaterInputStream (in);

		// read raw bytes from decompressed inputstream into buffer
		int bytesRead = 0;
		int startFrom = 0;
		do {
			try {
				// Each read is capped at the bytes still expected, so no more than streamSize
				// bytes are taken. For streamSize 20000 the chunk is 8192 bytes, and the reads ask
				// for 8192, 8192 and then 3616. The loop ends when all bytes have arrived, when a
				// read returns 0 or -1, or after an IOException, which sets bytesRead to -1.
				bytesRead = infIn.read (chunk,
					0,
					Math.min (chunk.length, streamSize - startFrom));
				if (bytesRead > 0) {
					bytes.write (chunk, 0, bytesRead);
					startFrom += bytesRead;
				}
			} catch (IOException e) {
				log_.warn (
					"upHandleEvent: IOException while deflating: " +
					e);
				bytesRead = -1;
			}
		} while (startFrom < streamSize && bytesRead > 0);

		// A stream that ends early leaves startFrom short of the expected length.
		if (startFrom != streamSize) {
			log_.panic (
				"upHandleEvent: The deflater could not read " +
				"the complete message!");
		}

		byte [] buffer = bytes.toByteArray ();

		try {
			decMsg.unpack (buffer, buffer.length);
		} catch (ClassNotFoundException e) {
			log_.panic (
				"upHandleEvent: Could not create Class from " +
				"decompressed byte array!");
		} catch (IOException e) {
			log_.panic (
				"upHandleEvent: Got an IOException while reading " +
				"from decompressed byte array!");
		}
    	
		try {
			// Closing the inflater also closes the message's input stream it wraps.
			infIn.close ();
		} catch (IOException e) {
			log_.panic (
				"upHandleEvent: couldn't close the " +
				"InflaterInputStream!");
		}

		return decMsg;
	}

	/**
	 * Events going down only log a warning and are returned unchanged.
	 */
	MessageEvent dnEventFilter(MessageEvent msg, String calledFrom) {
		log_.warn("too low in stack");
		return msg;
	}
	
	ProtocolEvent upEventFilter(ProtocolEvent filteredEvent, String calledFrom) {
		return filteredEvent;
	}
	
	
	public static final Log log_ = Log.getLog ("ZIP", true);
}
