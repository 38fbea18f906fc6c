package ch.ralleren.ibus.protocol.boot;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.protocol.BOOT;
import ch.ralleren.ibus.protocol.ProtocolObject;
import ch.ralleren.ibus.protocol.event.MessageEvent;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class is used for checking incoming messages.
 * It is created for each <tt>ChannelURL</tt> that we
 * have subscribed to. It then maintains a table of
 * <tt>SenderInfo</tt> entries, one for each sender from which
 * we have received messages. These entries take care
 * of queuing the messages until they can be delivered. 
 *
 */
public class IncomingChecker {

    private final ChannelURL channel_;
    
    /**
     * Keyed by sender ChannelURL. Lookups only match when they use the same form as the stored
     * keys, the detailed synonym.
     */
    private Hashtable senderInfos_ = new Hashtable (8);
    private BOOT boot_;

    public IncomingChecker (ChannelURL channel, BOOT boot) {
        this.channel_ = channel;
        this.boot_ = boot;
	    start_ = System.currentTimeMillis ();
    }

    public ChannelURL getChannel () {
        return channel_;
    }
    
    /**
     * @param sender must be in detailed synonym
     */
    public synchronized SenderInfo getSenderInfo (ChannelURL sender) {
        return (SenderInfo) senderInfos_.get (sender);
    }

    /**
     * @return enumeration of objects of type SenderInfo
     */
    public Enumeration getSenders () {
        return senderInfos_.elements ();
    }
    
    public synchronized void putSenderInfo (SenderInfo si) {
        // Each sender may have only one entry. processMessage adds one only after a lookup miss
        // under the same lock.
        if (senderInfos_.containsKey (si.getSender ())) {
            BOOT.log_.panic ("IncomingChecker.putSenderInfo: Internal error 1");
        }
        senderInfos_.put (si.getSender (), si);
    }
    
    public synchronized void removeSenderInfo (ChannelURL sender) {
        senderInfos_.remove (sender);
    }
    
    /**
     * The first message from an unknown sender is queued and triggers a subscription request
     * starting at its sequence number. Later messages are queued until the sender acknowledges.
     * After that they are passed up unless they are older than the sender's oldest available
     * number.
     */
    public synchronized void processMessage (MessageEvent msg) {
        ChannelURL sender = msg.getSender ();
        ChannelURL channel = msg.getDestination ();
        SenderInfo si = getSenderInfo (sender);
        if (si == null) {
            BOOT.log_.info
                ("IncomingChecker: New sender, start filtering: ",
                sender,
                " on receipt of msg " + msg.getSeqNum ());
                
            si = new SenderInfo (sender, channel_, boot_);
            putSenderInfo (si);
            // The message is queued before the request is sent, so it is already held whenever the
            // reply is handled.
            si.queueMessage (msg);
            // Uses the message's destination, while the SenderInfo is created with this checker's
            // channel.
            boot_.sendNewSubscription (sender, channel, msg.getSeqNum ());
        } else {
            // we have subscription info. If we got a Subscription ACK,
            // we can up the message otherwise not
            if (si.getAcknowledged ()) {
                // drop all messages which we had already seen before
                if (msg.getSeqNum () < si.getOldestSeqNumAvailable ()) {
                    // If the oldest number was never set, it is still Long.MAX_VALUE, and every
                    // message of an acknowledged sender ends up here.
                    BOOT.log_.info
                        ("IncomingChecker: Sender ",
                        sender,
                        ": discarding obsolete message " + msg.getSeqNum ());
                } else {
                    BOOT.log_.info
                        ("IncomingChecker: Sender ",sender,
                        " acknowledged, passing up message " + msg.getSeqNum ());
                    // Pass the message up the stack
                    ProtocolObject protocol = boot_.above ();
                    // With no protocol above, the message is dropped without notice.
                    if (protocol != null) {
                        protocol.upHandleEvent (msg);
                    }
                }
            } else {
                // Queue message
       	        BOOT.log_.info ("IncomingChecker: Sender ", sender, " has "
  		        + "NOT acknowledged, queuing messages");
                // The queue holds 200 messages. Overflow discards everything queued so far.
                si.queueMessage (msg);
            }
        }
    }
    
    private long start_ = -1L;
}
