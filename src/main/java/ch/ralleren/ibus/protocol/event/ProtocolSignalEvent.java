/*
 * Carries a signal through the stack: the destination also serves as the signal's channel, the
 * parameter is the signal object, and the ProtocolObject that created it is kept for the receiver.
 */
package ch.ralleren.ibus.protocol.event;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.protocol.ProtocolObject;
import ch.ralleren.ibus.protocol.ProtocolStack;

/**
  This event can be used to send a signal through the protocol stack.
**/
public class ProtocolSignalEvent extends ProtocolEvent {
	
	private ChannelURL channel_;
	private ProtocolObject creator_;
	
	public ProtocolSignalEvent(ProtocolStack stack, ChannelURL dest, Object parameter, ProtocolObject creator) {
		super(stack, dest);
		// channel_ gets the same reference as the inherited destination at construction; a later
		// setDestination does not change it.
		channel_=dest;
		param_=parameter;
		creator_=creator;
	}
	
	public int id() {
		return ProtocolEvent.evSignal;
	}
	
	public Object getObject() {
		return param_;
	}
	
	public ProtocolObject getCreator() {
		return creator_;
	}
	
	public ChannelURL getChannel() {
		return channel_;
	}	
}
