package ch.ralleren.ibus;

import java.util.EventListener;

/**
 * Receives the signals of a channel's protocol stack (for example ConnectionEvents).
 */
public interface SignalListener extends EventListener {

    public void handleSignalEvent (SignalEvent event);
}
