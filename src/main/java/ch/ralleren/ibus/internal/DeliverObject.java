package ch.ralleren.ibus.internal;

import ch.ralleren.ibus.PublishEvent;

/**
 * Takes the objects published on a channel.
 */
public interface DeliverObject {

  public void deliverObject(PublishEvent event);
}
