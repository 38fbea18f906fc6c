package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.NotRegisteredException;
import ch.ralleren.ibus.internal.PullContext;
import ch.ralleren.ibus.protocol.event.MessageEvent;
import ch.ralleren.ibus.protocol.event.ProtocolEvent;

/** 
 * This class offers an abstraction for handling virtualized messages,
 * events and pull requests in nested stack objects.
 * MessageFilters are used to map "virtual" name spaces used
 * within a protocol stack to "physical" name spaces in the higher level
 * of protocol stack.
 * MessageFilters translate between these name spaces by changing the 
 * messages and events in the corresponding downcalls and upcalls.
 */

public abstract class MessageFilter extends ProtocolObject {

    /** 
     * @param name the name that this protocol object needs
     */
    public MessageFilter(String name) {
	super(name);
    }

    /* a MessageFilter has the following methods to override:
       MessageEvent dnMsgFilter(MessageEvent msg, String caller)   
       -- called in push (for message events), pull and pullReply
       MessageEvent upMsgFilter(MessageEvent msg, String caller)   
       -- called for upcoming message events and pull answers
       MessageEvent dnEventFilter(MessageEvent evt, String caller) 
       -- called in push for events other than message events
       ProtocolEvent upEventFilter(ProtocolEvent evt, String caller)
       -- called for upcoming events other than message events
    */

    /** 
     * Filter for outgoing messages.
     * Called in dnPush (for message events), dnPull and dnPullReply.
     * @param msg the MessageEvent to be checked and possibly changed
     * @param caller the method whose event we handle
     * @throws CommunicationException exceptions thrown by below stack layer
     * @return MessageEvent
     */
    abstract MessageEvent dnMsgFilter(MessageEvent msg, String caller) throws CommunicationException;

    /** 
     * Filter for incoming messages.
     * Called when receiving a pushed message or a pull answer.
     * @param msg the MessageEvent to be checked and possibly changed
     * @param caller the method whose event we handle
     * @return MessageEvent
     */
    abstract MessageEvent upMsgFilter(MessageEvent msg, String caller);

    /** 
     * Filter for outgoing events other than message events.
     * @param msg the MessageEvent to be checked and possibly changed
     * @param caller the method whose event we handle
     * @throws CommunicationException exceptions thrown by below stack layer
     * @return MessageEvent
     */
    abstract MessageEvent dnEventFilter(MessageEvent msg, String caller) throws CommunicationException;

    /** 
     * Filter for incoming events other than message events.
     * @param evt the ProtocolEvent to be checked and possibly changed
     * @param caller the method whose event we handle
     * @return ProtocolEvent
     */
    abstract ProtocolEvent upEventFilter(ProtocolEvent evt, String caller);


    /**
     * The request is filtered down, and each answer is filtered up with caller "dnPullRetVal", in
     * the same order. A null from upMsgFilter stays in the array as null. Without a layer below,
     * the result is an empty array.
     */
    public MessageEvent[] dnPull(ChannelURL channel, MessageEvent msg) throws CommunicationException, NotRegisteredException {
	if( below() != null ) {
    		MessageEvent[] theAnswers;
    		MessageEvent[] theFilteredAnswers = below().dnPull(channel, dnMsgFilter(msg,"dnPull"));
    		theAnswers = new MessageEvent[theFilteredAnswers.length];
    		for(int i = 0; i < theFilteredAnswers.length; i++) {
    			theAnswers[i] = upMsgFilter(theFilteredAnswers[i], "dnPullRetVal");
    		}
    		return theAnswers;
	}
        return new MessageEvent[0];
    }

    /**
     * Without a layer below, the reply is dropped without error.
     */
    public void dnPullReply(MessageEvent reply, PullContext pctx, MessageEvent request) throws CommunicationException {
	if( below() != null ) {
		below().dnPullReply(dnMsgFilter(reply,"dnPullReply"), pctx,request) ;
	}
    }
    
    /**
     * Id 2 marks a message event and goes through dnMsgFilter; every other event goes through
     * dnEventFilter. Without a layer below, the push is dropped without error.
     */
    public void dnPush(ChannelURL channel, MessageEvent msg) throws CommunicationException, NotRegisteredException {
	if( below() != null ) {
		if(msg.getEvent().id() == ProtocolEvent.evMessage) {  // message event
			below().dnPush(channel, dnMsgFilter(msg, "dnPush"));
		} else {
	    		below().dnPush(channel, dnEventFilter(msg, "dnPush"));
		}
	}
    }

    /**
     * A null from either filter drops the event. Without a layer above, every incoming event is
     * dropped.
     */
    public void upHandleEvent(ProtocolEvent event) {
	if( above() != null ) {
		ProtocolEvent answer;
     		if(event.id() == ProtocolEvent.evMessage) {  // message event
			answer = upMsgFilter((MessageEvent)event, "upHandleEvent");
			if( answer != null ) {
				above().upHandleEvent(answer);
			}
		} else {
			answer = upEventFilter(event, "upHandleEvent");
			if( answer != null ) {
				above().upHandleEvent(answer);
			}
	    }
	}
    }
};
