package ch.ralleren.ibus;

import ch.ralleren.ibus.protocol.ProtocolObject;

import java.util.Vector;

/**
 * Tells a channel's listener that the members of the channel changed: who is there now, who
 * joined and who left since the previous view.
 */
public class ChannelViewChangeEvent extends SignalEvent {

    protected ChannelViewMember[] oldMembers_;

    protected ChannelViewMember[] newMembers_;

    protected int myRank_;

    public ChannelViewChangeEvent (Object source, ChannelURL channel, ChannelViewMember[] oldMembers,
				   ChannelViewMember[] newMembers, int myRank, ProtocolObject creator) {
	super (source, null, channel, creator);
	oldMembers_ = oldMembers;
	newMembers_ = newMembers;
	myRank_ = myRank;
    }

    /** The members of the new view. */
    public Vector getAllMembers () {
	return difference (newMembers_, new ChannelViewMember[0]);
    }

    /** The members of the new view that were not in the old one. */
    public Vector getMembersJoined () {
	return difference (newMembers_, oldMembers_);
    }

    /** The members of the old view that are not in the new one. */
    public Vector getMembersLeft () {
	return difference (oldMembers_, newMembers_);
    }

    /** The number of members of the new view that listen on the channel. */
    public int getNumListener () {
	int count = 0;
	for (int i = 0; i < newMembers_.length; i++) {
	    if (newMembers_[i].isListener ())
		count++;
	}
	return count;
    }

    private static Vector difference (ChannelViewMember[] from, ChannelViewMember[] without) {
	Vector result = new Vector ();
	Vector exclude = new Vector ();
	for (int i = 0; i < without.length; i++)
	    exclude.addElement (without[i]);
	for (int i = 0; i < from.length; i++) {
	    if (!exclude.contains (from[i]))
		result.addElement (from[i]);
	}
	return result;
    }

    public String toString () {
	return "ChannelViewChangeEvent: channel " + channel_ + ", " + newMembers_.length + " members";
    }
}
