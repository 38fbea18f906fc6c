package ch.ralleren.ibus;

/**
 * Response provides an answer to a request from a Requester sent by
 * a Replyer
 *
 * @see ch.ralleren.ibus.Requester
 * @see ch.ralleren.ibus.Replyer
 */

public class Response {

    /** Object contained */
    protected Object object_;

    /** Channel URL this response comes from */
    protected ChannelURL channel_;

    /** Sender of the response */
    protected ChannelURL sender_;

    /**
     * Creates a new <code>Response</code> instance.
     *
     * @param o Object
     * @param c ChannelURL
     * @param s ChannelURL
     */
    public Response(Object o, ChannelURL c, ChannelURL s) {
	// References are stored as given, with no null checks; any of the three may be null.
	object_ = o;
	channel_ = c;
	sender_ = s;
    }

    /**
     * Returns the Object in this Response.
     *
     * @return Object
     */
    public Object getObject() {
	return object_;
    }

    /**
     * Returns the ChannelURL upon which this Response was sent.
     *
     * @return ChannelURL
     */
    public ChannelURL getChannelURL() {
	return channel_;
    }

    /**
     * Returns the ChannelURL of the responding Replyer.
     *
     * @return ChannelURL
     */
    public ChannelURL getSender() {
	return sender_;
    }

    /**
     * Returns a String representation of the current Response.
     *
     * @return String
     */
    public String toString() {
	// Fields that are null print as "null".
	return "Channel: " + channel_ + " Sender: " + sender_ +
	    " Response: " + object_;
    }
}
