package ch.ralleren.ibus;

import ch.ralleren.ibus.protocol.ProtocolObject;

/**
 * Event sent when some messages are lost between two instances. 
 * The min and max sequence tags of a publisher, which lost some messages are delivered. 
 * <p>
 * @see SignalListener
 * @see SignalEvent
 */
public class ChannelLostMessageEvent extends SignalEvent {

    /** The first lost sequence number. */
    protected long first_;

    /** The last lost sequence number. */
    protected long last_;
	
    /**
     * first and last are the inclusive bounds of the lost range. For example, first 5 and last 7
     * mean messages 5, 6 and 7 were lost.
     */
    public ChannelLostMessageEvent (
	Object source , ChannelURL channel, long first, long last, ProtocolObject creator
    ) {
        // The second argument is passed as null, and channel_ is then assigned directly with the
        // same URL.
        super (source, null, channel, creator);
	channel_ = channel;
	first_ = first;
	last_ = last;
    }

    /**
     * Get the first lost sequence tag of this event.
     * <p>
     *
     * @return Return the sequence number of the first lost message.
     */
    public long getFirstSequence () {
	return (first_);
    }

    /**
     * Get the last lost sequence tag of this event.
     * <p>
     *
     * @return Return the sequence number of the last lost message.
     */
    public long getLastSequence () {
	return (last_);
    }

    /**
     * @see java.lang.Object#toString
     * @return string.
     */
    public String toString () {
	return new StringBuffer ().append ("Lost messages. First sequance number: ").append (first_).append(", last sequence number: ").append(last_).append ('.').toString ();
    }
}
