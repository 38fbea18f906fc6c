package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.AlreadyRegisteredException;
import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.ConnectionRestoredException;
import ch.ralleren.ibus.NotRegisteredException;
import ch.ralleren.ibus.protocol.event.ConnectionEvent;
import ch.ralleren.ibus.protocol.event.MessageEvent;
import ch.ralleren.ibus.protocol.event.ProtocolEvent;
import ch.ralleren.ibus.protocol.event.ProtocolSignalEvent;
import ch.ralleren.ibus.protocol.roam.Common;
import ch.ralleren.util.log.Log;

import java.util.Dictionary;

/**
 * Client side of the roaming protocol.  On a communication failure it
 * tries to reconnect to the hub and signals the disconnect and a
 * successful reconnect to the layer above.
 */
public class ROAMC extends ProtocolObject {

    /** Logging facility for this object.
     */
    public static final Log log_ = Log.getLog("ROAMC", false);

    /**
     * These defaults go to Common unless dnInit overrides them through tryinterval and maxtry. The
     * default maxTry_ is 3*30 = 90.
     */
    private int tryInterval_ = 10000;
    private int maxTry_ = 3*30;
    
    private Common common_;

    /**
     * reconnectGuard_ guards reconnecting_, so only one thread runs a reconnect at a time. The
     * others wait and share its outcome in reconnected_.
     */
    private Object reconnectGuard_ = new Object();
    private boolean reconnecting_ = false;
    private boolean reconnected_ = true;
    boolean reconnect_ = true;

    /**
     * Push the message down.  If this fails, try a reconnect.  If the
     * reconnect succeeds, a ConnectionRestoredException is thrown,
     * otherwise a CommunicationException.
     *
     * @exception CommunicationException if the server cannot be reached
     * @exception NotRegisteredException if the channel is not registered
     */
    public synchronized void dnPush(ChannelURL channel, MessageEvent msg)
	throws CommunicationException, NotRegisteredException {
	// Every failed push ends in an exception, and the push is not retried here. The caller gets
	// ConnectionRestoredException if the reconnect worked, otherwise CommunicationException.
	try {
	    super.dnPush(channel, msg);
	} catch (CommunicationException e) {
	    log_.info("dnPush: ", "cannot communicate with server: ", e.getMessage());
	    if (!doReconnect(channel)) {
		throw new CommunicationException("Server died.");
	    }
	    throw
		new ConnectionRestoredException("push failed before reconnect: "
						+e.getMessage());
	}
    }
    

    /**
     * Try a pull, and on error try a reconnect.  If the reconnect
     * succeeds, a ConnectionRestoredException is thrown, otherwise a
     * CommunicationException.
     */
    public MessageEvent[] dnPull(ChannelURL channel, MessageEvent msg)
	throws CommunicationException, NotRegisteredException {
	try {
	    return super.dnPull(channel, msg);
	} catch (CommunicationException e) {
	    log_.info("dnPull: ", "cannot communicate with peer: ", e.getMessage());
	     if (!doReconnect(channel)) {
		 throw new CommunicationException("Server died.");
	     }
	     throw
		 new ConnectionRestoredException("pull failed before reconnect: "
						 +e.getMessage());
	 }
     }
    
    /**
     * Returns whether the connection is up again. Waiting threads ignore interrupts and keep
     * waiting until the running reconnect has finished.
     */
    private boolean doReconnect(ChannelURL channel) {
	synchronized(reconnectGuard_) {
	    if (reconnecting_) {
		// another thread is reconnecting: wait for its result
		while (reconnecting_) {
		    try {
			reconnectGuard_.wait();
		    }
		    catch(InterruptedException e) {
		    }
		}
		return reconnected_;
	    }
	    reconnecting_ = true;
	}

	// The layer above hears of the disconnect before the attempt starts. Afterwards it gets either
	// the reconnect signal or Common's decease signal for channel.
	sendDisconnectSignal();
	reconnected_ = common_.reconnect(true);
	if (reconnected_) {
	    sendReconnectSignal();
	}
	else {
	    common_.sendDeceaseSignal(channel);
	}
	// The flag is cleared and waiters are notified under the lock, so they wake only after
	// reconnected_ holds this attempt's result.
	synchronized(reconnectGuard_) {
	    reconnecting_ = false;
	    reconnectGuard_.notifyAll();
	}
	return reconnected_;
    }

    private void sendReconnectSignal() {
	ConnectionEvent ce = new ConnectionEvent(common_.getHubURL(), 2);
	ProtocolSignalEvent sig =
	    new ProtocolSignalEvent(getStack(), getStack().getStackURL(), ce, this);
	if (above() != null) {
	    above().upHandleEvent(sig);
	}
    }
    private void sendDisconnectSignal() {
	ConnectionEvent ce = new ConnectionEvent(common_.getHubURL(), 3);
	ProtocolSignalEvent sig =
	    new ProtocolSignalEvent(getStack(), getStack().getStackURL(), ce, this);
	if (above() != null) {
	    above().upHandleEvent(sig);
	}
    }

    public void dnRegisterTalker(ChannelURL url, java.util.Dictionary prop)
	throws AlreadyRegisteredException, CommunicationException {
	common_.dnRegisterTalker(url, prop);
    }
    public void dnUnregisterTalker(ChannelURL url, java.util.Dictionary prop)
	throws NotRegisteredException, CommunicationException {
	common_.dnUnregisterTalker(url, prop);
    }
    public void dnSubscribe(ChannelURL url, Dictionary prop)
	throws AlreadyRegisteredException, CommunicationException {
	common_.dnSubscribe(url, prop);
    }
    /**
     * Signal 3 replaces common_ with a fresh Common from the current settings, and signal 4 starts
     * a reconnect for the failed connection. Neither is passed up; all other events go to the
     * layer above.
     */
    public void upHandleEvent(ProtocolEvent pe) {

	switch(pe.id()) {

	case ProtocolEvent.evSignal: // signal event
	    ProtocolSignalEvent sig = (ProtocolSignalEvent)pe;

	    if ( (sig.getObject() != null) &&
		 (sig.getObject() instanceof ConnectionEvent) ) {
		 
		ConnectionEvent ce = (ConnectionEvent)sig.getObject();
		switch (ce.getSignal()) {
		case 3: // disconnect
		    // Unless a reconnect is running, the reconnect state is reset so that a later failure
		    // starts a new reconnect.
		    synchronized(reconnectGuard_) {
			if (!reconnecting_) {
			    reconnected_ = true;
			}
		    }

		    log_.info("upHandleEvent: ", " DISCONNECT received. CHANNEL=", pe.getDestination());

		    common_.getHubURL(); 
		    common_ = new Common(this, reconnect_, tryInterval_, maxTry_);
		    return;
		case 4: // connection failed
		    doReconnect(ce.getFailedConnection());
		    return;
		default:
		    break;
		}
	    }
	    
	default: break;
	}

	if (above_ != null) {
	    above_.upHandleEvent(pe);
	}
    } 
    public ROAMC() {
	super("ROAMC");
    }
    /**
     * tryinterval must be > 0, maxtry >= 0 and reconnect 0 or 1; other values go to panic. common_
     * is built before super.dnInit(), because the register methods delegate to it.
     */
    public synchronized void dnInit() {

	checkNameValueList("tryinterval maxtry reconnect connectionid");
	    
	Integer intVal = null;
	    
	if ((intVal = getValueAsInt("tryinterval")) != null) {
	    log_.info("dnInit", ": setting tryinterval to ", intVal);
		
	    if (intVal.intValue() <= 0) {
		log_.panic("dnInit", ": tryinterval must be > 0");
	    }
		
	    tryInterval_ = intVal.intValue();
	}
	    
	if ((intVal = getValueAsInt("maxtry")) != null) {
	    log_.info("dnInit", ": setting maxtry to ", intVal);
		
	    if (intVal.intValue() < 0) {
		log_.panic("dnInit", ": maxtry must be >= 0");
	    }
		
	    maxTry_ = intVal.intValue();
	}
	    
	if ((intVal = getValueAsInt("reconnect")) != null) {
	    log_.info("dnInit", ": setting reconnect to "+ intVal.intValue());
		
	    if ((intVal.intValue() < 0) || (intVal.intValue() > 1)) {
		log_.panic("dnInit", ": reconnect must be 0 or 1");
	    }
	    // Only 0 and 1 pass the check above: 0 gives false and 1 gives true.
	    reconnect_ = (intVal.intValue() == 0 ? false : true);
	}
	    
	if((intVal = getValueAsInt("connectionid")) != null) {
	    log_.info("dnInit", ": connectionid = "+ intVal.intValue());
	}
	common_ = new Common(this, reconnect_, tryInterval_, maxTry_);
	super.dnInit();
    }
}
