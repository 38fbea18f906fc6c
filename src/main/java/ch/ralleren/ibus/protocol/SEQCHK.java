/*
 * Checks that each sender's messages reach this layer in sequence, per subscribed channel, and
 * passes every event on upward unchanged. senders_ maps each subscribed channel to a table of
 * per-sender records, keyed by sender URL. dnInit must run before anything else because it creates
 * that map. dnSubscribe and dnUnsubscribe add and drop channel entries. upHandleEvent checks
 * sequence numbers on message events and uses view events to keep each channel's sender table in
 * step with its current talkers.
 */
package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.AlreadyRegisteredException;
import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.ChannelViewMember;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.NotRegisteredException;
import ch.ralleren.ibus.protocol.event.MessageEvent;
import ch.ralleren.ibus.protocol.event.ProtocolEvent;
import ch.ralleren.ibus.protocol.event.ViewEvent;
import ch.ralleren.util.log.Log;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Checks if messages are correctly ordered.
 * Causes panic, if sequence is wrong
 */
public class SEQCHK extends ProtocolObject {
    public SEQCHK() {
	super("SEQCHK");
    }

    /**
     * Creates a fresh senders_ map, so any earlier subscriptions are forgotten, and then
     * initializes the layer below.
     */
    public synchronized void dnInit() {
	senders_    = new Hashtable(10);

	if (below() != null) {
	    below().dnInit();
	}
    }

    public synchronized void dnSubscribe(ChannelURL channel,
					 java.util.Dictionary prop)
	throws AlreadyRegisteredException, CommunicationException {

	log_.info("dnSubscribe: "+channel);
	// A channel can be subscribed only once; a second subscribe throws before anything is sent
	// downward.
	if (senders_.containsKey(channel)) {
	    throw new AlreadyRegisteredException(channel.toString());
	}
	senders_.put(channel, new Hashtable(10));

	if (below() != null) {
	    below().dnSubscribe(channel, prop);
	}
    }
    public synchronized void dnUnsubscribe(ChannelURL channel,
				       java.util.Dictionary prop)
	throws NotRegisteredException, CommunicationException {

	log_.info("dnUnsubscribe: "+channel);

	// Hashtable.remove returns null for an unknown key, which is how an unsubscribe without a
	// matching subscribe is detected.
	if (senders_.remove(channel) == null) {
	    throw new NotRegisteredException(channel.toString());
	}

	if (below() != null) {
	    below().dnUnsubscribe(channel, prop);
	}
    }


    public void upHandleEvent(ProtocolEvent event) {

	if (event.id() == ProtocolEvent.evMessage) { // message event
	    MessageEvent msg = (MessageEvent)event;

	    Hashtable sinfos = (Hashtable)senders_.get(msg.getDestination());
	    if (sinfos == null) {
		log_.panic("upHandleEvent: no channel information for "+
				 msg.getDestination() + ". Internal error");
	    }

	    // A sender seen for the first time gets a new record, so a talker that sends before any
	    // view lists it is still tracked.
	    SEQCHK_SenderInfo si = (SEQCHK_SenderInfo)sinfos.get(msg.getSender());
	    
	    if (si == null) {
		// We did not hear of this sender. From now on, we keep him.
		log_.info("upHandleEvent: no sender information for sender "+
				msg.getSender()+
				" on channel "+
				msg.getDestination());
		sinfos.put(event.getSender(), 
			   si = new SEQCHK_SenderInfo(msg.getDestination(),
						      event.getSender(),
							       this));
	    }
	    long seqNum = msg.getSeqNum();
	    // -1 is treated as "nothing seen yet", so the first number received becomes the baseline
	    // whatever its value. Otherwise the number must be exactly one higher: with a last value
	    // of 4, seqNum 5 advances it to 5, while seqNum 7 logs "expected 5".
	    if (si.getLastInOrderSeq() == -1) {
		log_.junk("upHandleEvent: first message: " + seqNum);
		si.setLastInOrderSeq(seqNum);
	    } else if ((si.getLastInOrderSeq() + 1) != seqNum) {
		log_.panic("upHandleEvent: message out of order: "+seqNum+
				 " expected "+(si.getLastInOrderSeq() + 1) );
	    } else {
		log_.info("upHandleEvent: message is in order: " + seqNum);
		si.incLastInOrderSeq();
	    }
	} else if (event.id() == ProtocolEvent.evView) { // view change event
	    ViewEvent v = (ViewEvent)event;
	    ChannelURL channel = v.getChannel();
	    log_.info("upHandleEvent: got View change for channel " +
			    channel);
	    Hashtable sinfos = (Hashtable)senders_.get(channel);
	    if (sinfos == null) {
		//channel is not used by this endpoint;
		log_.info("upHandleEvent: no channel information for " +
			   channel);
		if (above() != null) {
		    above().upHandleEvent(event);
		}
		return;
	    }
	    //iterate over hashtable of senders
	    Enumeration e = sinfos.elements();
	    // Any sender that is no longer a talker in the new view is removed, so its sequence state
	    // starts over if it later rejoins.
	    while (e.hasMoreElements()) {
		SEQCHK_SenderInfo si = (SEQCHK_SenderInfo)(e.nextElement());
		
		if (v.containsTalker(si.getSender()) == false) {
		    //sender is no longer a talker: drop it
		    if (sinfos.remove(si.getSender()) == null) {
			log_.panic("upHandleEvent: cannot find talker " + si.getSender()+
							    ". Internal error");
		    }
		    log_.info("upHandleEvent: talker " + si.getSender() + " has left");
		}
	    }
	    //iterate over talkers of this view to see if they are new.
	    ChannelViewMember[] members = v.getMembers();
	    // Only talkers missing from the table are added; existing records keep their sequence
	    // state.
	    for (int i=0; i < members.length; i++) {
		if( members[i].isTalker() && 
		    (sinfos.containsKey(members[i].getURL()) == false)) {
		    //new talker denote in hashtable
		    if (sinfos.put(members[i].getURL(), 
				   new SEQCHK_SenderInfo(channel,
						         members[i].getURL(),
							      this)) != null) {
			log_.panic("upHandleEvent: talker "+
				    members[i].getURL()+" already exists."+
				    " Internal error");
		    }
		    log_.info("upHandleEvent: new talker " +
				    members[i].getURL() + " has joined " +
				    "channel "+channel);
		}
	    }
	}
	// Message events and view events for subscribed channels, and every other event type, reach
	// this point and are passed upward.
	if (above() != null) {
	    above().upHandleEvent(event);
	}
    }

    private Hashtable senders_;

    public static final Log log_ = Log.getLog("SEQCHK", true);
}
