package ch.ralleren.ibus;

import ch.ralleren.ibus.internal.DeliverRequest;

import java.util.TooManyListenersException;

/**
 * Replyer can be used to handle Requests sent to a <code>Channel</code>. A
 * <code>RequestListener</code> needs to be set to this object using the
 * method {@link #addRequestListener(RequestListener)} to handle those requests.
 *
 * @see ch.ralleren.ibus.Requester
 * @see ch.ralleren.ibus.RequestListener
 * @see ch.ralleren.ibus.Channel
 * @see ch.ralleren.ibus.RequestEvent
 */

public class Replyer extends Port implements DeliverRequest {

    /** RequestListener for this Replyer */
    protected transient RequestListener server_ = null;

/**
 * Creates a new <code>Replyer</code> instance that has no <code>Channel</code>.
 */
    public Replyer() {
	// Created without a channel, so nothing is registered.
	this(null);
    }

    // ctor ------------------------------------------------------------------
  /**
   * Creates a new <code>Replyer</code> on Channel <code>channel</code>. If
   * <code>channel</code> is
   * not <code>null</code> and <code>channel</code> is not <code>Channel.UNDEFINED</code>
   * the new <code>Replyer</code> is registered immediately with Channel <code>channel</code>.
   * The Replyer is then able to receive RequestEvents fired to this Channel
   * (only if it has a RequestListener set).
   *
   * @param channel a <code>Channel</code> value
   */
    public Replyer(Channel channel) {
	super(channel);
    }

  /**
   * Checks, whether another <code>Object</code> is equal to this Object. The
   * <code>Object</code> must be of the same class (i.e. <code>Replyer</code>
   * and the Channel of both <code>Replyer</code> must be equal.
   *
   * @param obj a <code>Object</code> value
   * @return a <code>boolean</code> value
   */
    public boolean equals(Object obj) {
	return super.equals(obj) && obj instanceof Replyer;
    }

  /**
   * Adds a RequestListener to this <code>Replyer</code>. Only one RequestListener
   * per Replyer is possible. Only if a RequestListener is added to the
   * Replyer, the Replyer can receive Requests.
   *
   * @param l a <code>RequestListener</code> that is notified when a Request occurs
   * @exception TooManyListenersException if a RequestListener is already set on this Replyer
   */
    public synchronized void addRequestListener(RequestListener l)
	throws TooManyListenersException {

	// A null listener is ignored silently.
	if (l == null) return;

	if(server_ == null) {
	    // The listener must be set first, because addToChannel registers only when server_ is
	    // non-null.
	    server_ = l;
	    try {
		addToChannel(getChannel());
	    } catch (CommunicationException e) {
		server_ = null;
		// The checked exception is wrapped because this method declares only
		// TooManyListenersException.
		throw new CommunicationRtException("Registration failed: " + e);
	    }
	} else {
	    throw new TooManyListenersException(
		"This Subscriber supports only one listener.");
	}
    }

  /**
   * Removes the RequestListener from this Replyer. If the RequestListener
   * has not been added to this Replyer, it does nothing.
   *
   * @param l a <code>RequestListener</code> that should be removed
   */
    public synchronized void removeRequestListener(RequestListener l) {
	if (l == null) return;

	// Listeners are compared by identity; any other listener is ignored.
	if(server_ == l) {
	    try {
		removeFromChannel(getChannel());
	    } catch (CommunicationException e) {
		throw new CommunicationRtException("Unregistration failed: " + e);
	    } finally {
		// The listener is cleared even when unregistration fails.
		server_ = null;
	    }
	}
    }

  /**
   * Method used internally, not usable for client applications. After
   * receiving a RequestEvent from the iBus, this method is used to forward the
   * event to the RequestListener.
   *
   * @param e a <code>RequestEvent</code> from Channel
   */
    public void deliverRequest(RequestEvent e) {
	RequestListener l;

	// The listener is read under the lock but called outside it, so a slow handler never blocks
	// add or remove.
	synchronized(this) {
	    l = server_;
	}

	if (l != null) {
	    e.setSource(this);
	    l.handleRequestEvent(e);
	} else {
	    log_.warn(
	      "Subscriber.deliverRequest: deliverRequest has been called, but no listener is present.");
	}
    }

    protected void addToChannel(Channel channel) throws CommunicationException {
	if (channel != null && channel != Channel.UNDEFINED) {
	    // Without a listener nothing is registered; registration then happens in
	    // addRequestListener.
	    if(server_ != null) channel.register(this);
	}
    }

    protected void removeFromChannel(Channel channel) throws CommunicationException {
	if (channel != null && channel != Channel.UNDEFINED) {
	    // Unregistration is done without checking for a listener.
	    channel.unregister(this);
	}
    }
}
