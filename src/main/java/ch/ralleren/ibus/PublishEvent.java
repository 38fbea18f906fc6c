package ch.ralleren.ibus;

import ch.ralleren.ibus.protocol.ProtocolObject;

import java.util.Dictionary;

/**
 * An object published on a channel, with its sender and the properties that came with it.
 */
public class PublishEvent extends SignalEvent {

    protected ChannelURL sender_;

    protected Dictionary properties_ = null;

    public PublishEvent (Object source, Object obj, ChannelURL channel, ChannelURL sender,
			 ProtocolObject creator) {
	super (source, obj, channel, creator);
	sender_ = sender;
    }

    public ChannelURL getSender () {
	return sender_;
    }

    public Dictionary getProperties () {
	return properties_;
    }

    public void setProperties (Dictionary properties) {
	properties_ = properties;
    }

    public String toString () {
	return "PublishEvent: channel " + channel_ + ", sender " + sender_ + ", object " + object_;
    }
}
