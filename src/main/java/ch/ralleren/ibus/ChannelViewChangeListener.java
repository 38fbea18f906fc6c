package ch.ralleren.ibus;

import java.util.EventListener;

/**
 * Receives the view changes (members joining and leaving) of a channel.
 */
public interface ChannelViewChangeListener extends EventListener {

    public void handleChannelViewChangeEvent (ChannelViewChangeEvent event);
}
