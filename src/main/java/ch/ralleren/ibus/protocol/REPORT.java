package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.protocol.event.MessageEvent;
import ch.ralleren.ibus.protocol.event.ProtocolEvent;
import ch.ralleren.util.log.Log;

/**
 * Helper protocol layer.  This protocol layer DOES NOT change any messages,
 * but may be used to log passing messages and events for debugging various
 * situations.
 */
public class REPORT extends MessageFilter {

    public REPORT() throws CommunicationException {
	super ("REPORT" );
    }

    /**
     * Write ID related information to the log
     */
    MessageEvent dnMsgFilter(MessageEvent msg, String calledFrom) {
	// The message is returned unchanged; this layer only logs what passes.
	report(calledFrom, msg, true);
	return msg;
    }

    /**
     * Write ID related information to the log
     */
    MessageEvent upMsgFilter(MessageEvent filteredMsg, String calledFrom) {
	report(calledFrom, filteredMsg, true);
	return filteredMsg;
    }

    /**
     * Write ID related information to the log
     */
    MessageEvent dnEventFilter(MessageEvent msg, String calledFrom) {
	report(calledFrom, msg, false); // use junk log level
	return msg;
    }

    /**
     * Write ID related information to the log
     */
    ProtocolEvent upEventFilter(ProtocolEvent filteredEvent, String calledFrom) {
	report(calledFrom, filteredEvent, false); // use junk log level
	return filteredEvent;
    }

    /**
     * Messages are logged at info with their in and out sizes, other events at junk with their id.
     * A null evt logs nothing, and a null info is logged as an empty string.
     */
    private void report(String info, ProtocolEvent evt, boolean isMsg) {
	if (info == null) {info = "";}
	if (evt == null) { return; }

	// Both neighbour layers are needed here; a missing one would throw before anything is logged.
	String above = above().getName();
	String below = below().getName();

	if (isMsg) {
	    int in  = -1;
	    int out = -1;

	    // A size stays -1 when the lookup throws NullPointerException, so logging never stops the
	    // message from passing.
	    try {
		in  = ((MessageEvent)evt).inSize();
	    } catch (NullPointerException e) { }
	    try {
		out = ((MessageEvent)evt).outSize();
	    } catch (NullPointerException e) { }
	    log_.info(info, ": " + in + " / " + out + " -- " + above + " / " + below);
	} else {
	    log_.junk(info, ": msgid " + evt.id() + " -- " + above + " / " + below);
	}
    }

    /** Logging facility for this object.
     */
    public static final Log log_ = Log.getLog("REPORT", true);
}
