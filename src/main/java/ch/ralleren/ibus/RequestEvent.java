package ch.ralleren.ibus;

import ch.ralleren.ibus.protocol.ProtocolObject;

/**
 * A request sent on a channel. The listener answers it through its ReplyPort, with reply(...)
 * or noReply().
 */
public class RequestEvent extends PublishEvent {

    protected ReplyPort replyPort_;

    public RequestEvent (Object source, Object obj, ChannelURL channel, ChannelURL sender,
			 ReplyPort replyPort, ProtocolObject creator) {
	super (source, obj, channel, sender, creator);
	replyPort_ = replyPort;
    }

    public ReplyPort getReplyPort () {
	return replyPort_;
    }

    public String toString () {
	return "RequestEvent: channel " + channel_ + ", sender " + sender_ + ", object " + object_;
    }
}
