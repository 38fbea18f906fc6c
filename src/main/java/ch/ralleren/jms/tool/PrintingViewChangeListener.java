/*
 * Prints each channel view change to standard error. It writes one line per current member with
 * its index, URL, host name and listener or talker role, then the counts of joined and left
 * members when nonzero.
 */
package ch.ralleren.jms.tool;

import ch.ralleren.ibus.ChannelViewChangeEvent;
import ch.ralleren.ibus.ChannelViewChangeListener;
import ch.ralleren.ibus.ChannelViewMember;
import ch.ralleren.ibus.util.InetHelper;

import java.util.Vector;

class PrintingViewChangeListener implements ChannelViewChangeListener {

	public void handleChannelViewChangeEvent(ChannelViewChangeEvent newView) {

		System.err.println(
			"**** view change for channel "
				+ newView.getChannelURL());

		Vector allMembers = newView.getAllMembers();
		for (int i = 0; i < allMembers.size(); i++) {
			ChannelViewMember m =
				(ChannelViewMember) allMembers.elementAt(i);
			// A member that both listens and talks shows both words; one with neither role shows
			// only its URL and host.
			System.err.println(
				""
					+ i
					+ ": "
					+ m.getURL()
					+ " ("
					+ InetHelper.getHostName(
						m.getURL().getAddress())
					+ ")"
					+ (m.isListener() ? " listener " : " ")
					+ (m.isTalker() ? " talker" : ""));
		}

		Vector joined = newView.getMembersJoined();
		if (joined.size() > 0)
			System.err.println("" + joined.size() + " members joined.");
		Vector left = newView.getMembersLeft();
		if (left.size() > 0)
			System.err.println("" + left.size() + " members left.");
	}
}
