package ch.ralleren.ibus;

import ch.ralleren.ibus.protocol.ProtocolObject;

import java.util.EventObject;

/**
 * An event delivered on a channel: an object (a signal of the protocol stack, or the data of a
 * publish or request) together with the channel it belongs to.
 */
public class SignalEvent extends EventObject {

    protected Object object_;

    protected ChannelURL channel_;

    protected ProtocolObject creator_;

    public SignalEvent (Object source, Object obj, ChannelURL channel, ProtocolObject creator) {
	super (source);
	object_ = obj;
	channel_ = channel;
	creator_ = creator;
    }

    public Object getObject () {
	return object_;
    }

    public ChannelURL getChannelURL () {
	return channel_;
    }

    public void setChannelURL (ChannelURL channel) {
	channel_ = channel;
    }

    /** The protocol layer that created the event. */
    public ProtocolObject getCreator () {
	return creator_;
    }

    public void setSource (Object source) {
	this.source = source;
    }

    public String toString () {
	return "SignalEvent: channel " + channel_ + ", object " + object_;
    }
}
