package ch.ralleren.ibus;

import java.io.Serializable;

/**
 * One member of a channel's view: its URL and whether it listens and/or talks on the channel.
 */
public class ChannelViewMember implements Serializable {

    protected ChannelURL url_;

    protected boolean isListener_;

    protected boolean isTalker_;

    public ChannelViewMember (ChannelURL url, boolean isListener, boolean isTalker) {
	url_ = url;
	isListener_ = isListener;
	isTalker_ = isTalker;
    }

    public ChannelURL getURL () {
	return url_;
    }

    public boolean isListener () {
	return isListener_;
    }

    public boolean isTalker () {
	return isTalker_;
    }

    /** Members are the same member when their URLs are equal. */
    public boolean equals (Object o) {
	return o instanceof ChannelViewMember && url_.equals (((ChannelViewMember)o).url_);
    }

    public int hashCode () {
	return url_.hashCode ();
    }

    public String toString () {
	return url_ + (isListener_ ? " listener" : "") + (isTalker_ ? " talker" : "");
    }
}
