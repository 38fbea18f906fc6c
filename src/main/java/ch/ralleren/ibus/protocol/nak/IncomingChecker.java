package ch.ralleren.ibus.protocol.nak;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.ChannelViewMember;
import ch.ralleren.ibus.protocol.NAK;
import ch.ralleren.ibus.protocol.event.ViewEvent;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Keeps track of the senders (talkers) of one channel and their
 * SenderInfo, following the channel views.
 */

public class IncomingChecker {

    public IncomingChecker(ChannelURL channel, NAK nak) {
        channel_ = channel;
        nak_ = nak;
    }

    public ChannelURL getChannel() { return channel_; }

    synchronized public SenderInfo getSenderInfo(ChannelURL sender) {
        return (SenderInfo) senderInfos_.get(sender);
    }

    public Enumeration getSenders() { return senderInfos_.elements(); }

    /**
     *  stores a SenderInfo under the 
     * <code>sender</code> key. A sender must not be stored twice.
     */
    synchronized public void putSenderInfo(final SenderInfo si) {
        if (senderInfos_.containsKey(si.getSender())) {
	    NAK.log_.panic("IncomingChecker.putSenderInfo: Internal error 1");
        }
        senderInfos_.put(si.getSender(), si);
    }

    synchronized public void removeSenderInfo(final ChannelURL sender) 
    { senderInfos_.remove(sender); }

    /** 
     * called when we receive a view.
     */
    synchronized public void processView(ViewEvent v) {
        // first remove any senders which are not in the view, since they have
        // left
        Enumeration e = senderInfos_.elements();
        while (e.hasMoreElements()) {
	    final SenderInfo si = (SenderInfo) e.nextElement();
	    if (!v.containsTalker(si.getSender())) {
	        senderInfos_.remove(si.getSender());
	        NAK.log_.info("ChannelInfo.processView: talker ", si.getSender(), " has left");
	    }
        }

        // second add any senders which are not in senderInfos_ but have joined
        ChannelViewMember[] members = v.getMembers();

        for (int i = 0; i < members.length; i++) {
	    if (members[i].isTalker()
	        && !senderInfos_.containsKey(members[i].getURL())) {
	        putSenderInfo(new SenderInfo(members[i].getURL(), channel_,
		nak_));
	        NAK.log_.info("ChannelInfo.processView: new talker ", members[i]
		        .getURL(), " has joined channel ", channel_);
	    }
        }
    }

    //#################################################### 
    // Data Members
    //#################################################### 
    
    /**
     * senderInfos_ is the hashtable mapping sender ChannelURLs to SenderInfos
     */
    private Hashtable senderInfos_ = new Hashtable(8);

    private final ChannelURL channel_;
    
    private NAK nak_;
}
