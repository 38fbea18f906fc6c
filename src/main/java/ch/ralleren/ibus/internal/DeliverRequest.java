package ch.ralleren.ibus.internal;

import ch.ralleren.ibus.RequestEvent;

/**
 * Takes the requests sent on a channel.
 */
public interface DeliverRequest {

  public void deliverRequest(RequestEvent event);
}
