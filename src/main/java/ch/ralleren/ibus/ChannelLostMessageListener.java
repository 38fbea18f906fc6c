package ch.ralleren.ibus;

import java.util.EventListener;

/**
 * Receives the notices of messages lost on a channel.
 */
public interface ChannelLostMessageListener extends EventListener {

    public void handleChannelLostMessageEvent (ChannelLostMessageEvent event);
}
