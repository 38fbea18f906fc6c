/*
 * An event that only reports its id, evProblem; its public no-argument constructor lets
 * ProtocolEvent.create instantiate it by class name.
 */
package ch.ralleren.ibus.protocol.event;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.protocol.ProtocolStack;

class ProblemEvent extends ProtocolEvent {

    protected ProblemEvent(ProtocolStack stack, ChannelURL dest) {
		super(stack,dest);
    }

	public ProblemEvent() {
	}
	
    public int id() {
    	return ProtocolEvent.evProblem;
    }

    
}
