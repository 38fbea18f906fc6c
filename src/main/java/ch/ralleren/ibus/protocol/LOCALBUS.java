/*
 * Loops pushed messages back up the same stack when their channel has a local subscription.
 * dnSubscribe and dnUnsubscribe keep a table of subscribed channels, and dnPush checks it before
 * handing a copy of the message to the layer above. Stack URLs get a millisecond timestamp suffix,
 * and normalization maps every channel onto one fixed address and port.
 */
package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.AlreadyRegisteredException;
import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.NotRegisteredException;
import ch.ralleren.ibus.protocol.event.MessageEvent;
import ch.ralleren.ibus.util.ChannelURLHelper;
import ch.ralleren.util.log.Log;

import java.util.Dictionary;
import java.util.Hashtable;

public class LOCALBUS extends ProtocolObject {

    public LOCALBUS() {
	super("LOCALBUS");
    }


    public void dnPush(ChannelURL channel, MessageEvent msg) throws CommunicationException, NotRegisteredException {
	log_.info("dnPush: ", channel);
	// Both conditions are needed: without a subscription or without a layer above, the message is
	// only logged and dropped.
	if (subscriptions_.contains(channel) && above() != null) {
	    log_.junk("dnPush: found a local subscription for ", channel);
	    try {
		// Packing, copying exactly outSize() bytes and unpacking into a new MessageEvent hands the
		// layer above its own copy of the message, not the sender's object.
		msg.pack();
		byte[] data = new byte[msg.outSize()];
		System.arraycopy(msg.outData(), 0, data, 0, msg.outSize());
		MessageEvent up = new MessageEvent(getStack());
		up.unpack(data, data.length);
		above().upHandleEvent(up.getEvent());
	    } catch (Exception e) {
		// Any failure in packing, unpacking or the upcall reaches the caller only as the
		// exception's text.
		throw new CommunicationException(e.toString());
	    }
	} else {
	    log_.junk("dnPush: no local subscription for ", channel, ". Message discarded");
	}
    }


    public void dnSubscribe(ChannelURL channel, Dictionary prop)
	throws AlreadyRegisteredException, CommunicationException {

	log_.info("dnSubscribe: ", channel);
	// The channel is both key and value, so subscribing twice keeps one entry and a single
	// unsubscribe removes it.
	subscriptions_.put(channel, channel);
    }


    public void dnUnsubscribe(ChannelURL channel, Dictionary prop)
	throws NotRegisteredException, CommunicationException {
	log_.info("dnUnsubscribe: ", channel);
	subscriptions_.remove(channel);
    }


    // --- ChannelURL dnGetStackURL() ---

    public ChannelURL dnGetStackURL() {
	try {
	    Thread.currentThread().sleep(10);  // Needed for short time separation!
	    stackURL_ = new ChannelURL("ibus:LOCALBUS://226.1.1.1:9999/iBus/LOCALBUS/" + System.currentTimeMillis());
	} catch (Exception e) {
	    // On failure the previously stored URL, or null on the first call, is returned.
	    log_.panic("dnGetStackURL: ", e);
	}
	return stackURL_;
    }

    public ChannelURL dnNormalize(ChannelURL url) throws NormalizationException {
	// Only QOS and topic are kept from the input.
	return ChannelURLHelper.create(url.getQOS(), "226.1.1.1", "9999", url.getTopic());
    }


    private Hashtable subscriptions_ = new Hashtable(32);

    private ChannelURL stackURL_;


    public static final Log log_ = Log.getLog("LOCALBUS", true);

}
