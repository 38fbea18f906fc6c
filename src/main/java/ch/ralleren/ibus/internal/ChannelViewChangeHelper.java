package ch.ralleren.ibus.internal;

import ch.ralleren.ibus.ChannelViewChangeEvent;
import ch.ralleren.ibus.ChannelViewChangeListener;

/**
 * <p>
 * Title: ChannelViewChangeHelper
 * </p>
 * <p>
 * Description: This class fires ChannelViewChangeEvent&apos;s to a ChannelViewChangeListener.
 * </p>
 *
 */
public class ChannelViewChangeHelper extends ListenerHelper implements ChannelViewChangeListener {

	/**
	 * This class provides convinience methods for storing and firing ChannelViewChangeEvent&apos;s to a
	 * ChannelViewChangeListener.
	 *
	 * @param source
	 *            the source object of all fired events...
	 */
	public ChannelViewChangeHelper(Object source) {
		super(source);
	}

	/**
	 * Add one ChannelViewChangeListener
	 *
	 * @param listener
	 *            the listener
	 */
	public void addChannelViewChangeListener(ChannelViewChangeListener listener) {
		super.addListener(listener);
	}

	/**
	 * Remove one ChannelViewChangeListener
	 *
	 * @param listener
	 *            the listener
	 */
	public void removeChannelViewChangeListener(ChannelViewChangeListener listener) {
		super.removeListener(listener);
	}

	/**
	 * Fire one ChannelViewChangeEvent
	 *
	 * @param event
	 *            the ChannelViewChangeEvent
	 */
	@Override
	public void handleChannelViewChangeEvent(ChannelViewChangeEvent event) {
		Object source;

		source = this.getSource();

		if (source != null) {
			event.setSource(source);
		}

		synchronized (listener_) {
			int num = listener_.size();
			for (int i = 0; i < num; i++) {
				((ChannelViewChangeListener) listener_.elementAt(i)).handleChannelViewChangeEvent(event);
			}
		}
	}
}
