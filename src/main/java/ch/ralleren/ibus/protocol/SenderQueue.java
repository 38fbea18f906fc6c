/*
 * Holds the fragments received from one sender and joins them into a single message. Fragments are
 * appended in order. assembleMessage copies the data parts into one buffer, unpacks that buffer
 * into a copy of the first fragment, and passes the result to the layer above the owning FRAG.
 */
package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.protocol.event.MessageEvent;

import java.io.IOException;
import java.util.Vector;

  /**
   * Helper class to register senders for reassembly *
   */
class SenderQueue {
    private FRAG master_;
    private Vector queue_;

    protected SenderQueue (FRAG master) {

	master_ = master;
	queue_ = new Vector(20, 100);
    }

    protected void appendFragment (MessageEvent msg) {

	queue_.addElement (msg);
    }

    protected int size () {

	return queue_.size();
    }

    /**
     * Each fragment holds an int length followed by that many bytes. With 3 fragments and a
     * fragSize_ of 1000, the buffer is 3000 bytes; fragment lengths of 1000, 1000 and 400 end with
     * index 2400, which is the length passed to unpack.
     */
    protected void assembleMessage () {

	MessageEvent    msg;
	MessageEvent    frag;
	int             nr, index;
	int             fragSize = -1;
	byte[]          msgData;

	msg = new MessageEvent ((MessageEvent) queue_.firstElement());
	frag = null;

	/* The assembled message is at most this size. */

	msgData = new byte [queue_.size() * master_.fragSize_];

	index = 0;
	fragSize = -1;
	FRAG.log_.junk("assembleMessage: size: assembling "+queue_.size()+" fragments");

	for (int i=0; i<queue_.size(); i++) {
	    frag = (MessageEvent) queue_.elementAt (i);
	    try {
		fragSize =  frag.inDataStream().readInt();
		
		FRAG.log_.junk("SenderQueue.assembleMessage: frag size: "+fragSize);

		// An invalid length, or a fragment shorter than its length, makes the method return before
		// anything is passed up; the queue itself is not cleared here.
		if (fragSize < 0 || fragSize > msgData.length - index) {
		    FRAG.log_.warn("assembleMessage: invalid fragment size "+fragSize, " at offset "+index);
		    return;
		}

		nr = frag.inDataStream().read (msgData, index, fragSize);
		if (nr != fragSize) {
		    FRAG.log_.warn("assembleMessage: short fragment. Read "+nr, " instead of "+fragSize);
		    return;
		}
	    } catch (IOException e) {
		FRAG.log_.panic("assembleMessage: in.readInt: ",e);
	    }
	    index += fragSize;
	}

	FRAG.log_.info("assembleMessage: passing up a message of "+index, " bytes");

	try {
	    msg.unpack (msgData, index);
	} catch (Exception e) {
	    FRAG.log_.panic("assembleMessage: internal error: ", e);
	}

	if (master_.above() != null) {
	    master_.above().upHandleEvent(msg);
	}
    }
}
