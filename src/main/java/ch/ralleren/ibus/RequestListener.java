package ch.ralleren.ibus;

import java.util.EventListener;

/**
 * Receives the requests sent on a channel through a Replyer.
 */
public interface RequestListener extends EventListener {

    public void handleRequestEvent (RequestEvent event);
}
