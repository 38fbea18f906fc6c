package ch.ralleren.ibus;

import java.util.EventListener;

/**
 * Receives the objects published on a channel through a Subscriber.
 */
public interface PublishListener extends EventListener {

    public void handlePublishEvent (PublishEvent event);
}
