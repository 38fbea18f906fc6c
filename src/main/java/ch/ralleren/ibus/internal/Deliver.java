package ch.ralleren.ibus.internal;

/**
 * Takes both the published objects and the requests of a channel.
 */
public interface Deliver extends DeliverObject, DeliverRequest {
}
