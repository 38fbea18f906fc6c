package ch.ralleren.ibus;

import ch.ralleren.ibus.config.Config;
import ch.ralleren.ibus.internal.DeliverObject;

import java.util.TooManyListenersException;

/**
 * Subscribers allow to listen to <code>PublishEvent</code> objects submitted on Channels.
 *
 * @see ch.ralleren.ibus.Publisher
 * @see ch.ralleren.ibus.PublishListener
 * @see ch.ralleren.ibus.Channel
 * @see ch.ralleren.ibus.PublishEvent
 */


public class Subscriber extends Port implements DeliverObject {

  /** PublishListener for this Subscriber  */
  protected transient PublishListener consumer_ = null;

/**
 * Creates a new <code>Subscriber</code> instance that has no <code>Channel</code>.
 */
  public Subscriber() {
    // Created without a channel, so nothing is registered.
    this(null);
  }

// ctor ------------------------------------------------------------------
  /**
   * Creates a new <code>Subscriber</code> on Channel <code>channel</code>. If <code>channel</code> is
   * not <code>null</code> and <code>channel</code> is not <code>Channel.UNDEFINED</code>
   * the new <code>Subscriber</code> is registered immediately with Channel <code>channel</code>.
   * The Subscriber is then able to receive PublishEvents fired to this Channel
   * (only if it has a PublishListener set).
   *
   * @param channel a <code>Channel</code> value
   */
  public Subscriber(Channel channel) {
    super(channel);
  }

  /**
   * Checks, whether another <code>Object</code> is equal to this Object. The <code>Object</code> must be
   * of the same class (i.e. <code>Subscriber</code> and the Channel of both <code>Subscriber</code> must
   * be equal.
   *
   * @param obj an <code>Object</code> value
   * @return a <code>boolean</code> value
   */
  public boolean equals(Object obj) {
    return super.equals(obj) && obj instanceof Subscriber;
  }

  /**
   * Adds a PublishListener to this <code>Subscriber</code>. Only one PublishListener
   * per Subscriber is possible. Only if a PublishListener is added to the
   * Subscriber, the Subscriber can receive <code>Serializable</code> objects.
   *
   * @param l a <code>PublishListener</code> that is notified when an Object is published
   * @exception TooManyListenersException if a PublishListener is already set on this Subscriber
   */
  synchronized public void addPublishListener(PublishListener l)
    throws TooManyListenersException {

    // A null listener is ignored silently.
    if (l == null) return;

    if(consumer_ == null) {
      // The listener must be set first, because addToChannel registers only when consumer_ is
      // non-null.
      consumer_ = l;
      try {
        addToChannel(getChannel());
      } catch (CommunicationException e) {
	consumer_ = null;
	// The checked exception is wrapped because this method declares only
	// TooManyListenersException; the cause starts on its own line.
	throw new CommunicationRtException("Registration failed: " +
	  Config.LINE_SEPARATOR + e);
      }
    } else {
      throw new TooManyListenersException(
            "This Subscriber supports only one listener.");
    }
  }

  /**
   * Removes the PublishListener from this Subscriber. If PublishListener <code>l</code>
   * has not been added to this Subscriber, it does nothing.
   *
   * @param l a <code>PublishListener</code> that should be removed
   */
    synchronized public void removePublishListener(PublishListener l) {

	if (l == null) return;

	// Listeners are compared by identity; any other listener is ignored.
	if(consumer_ == l) {
	    try {
		removeFromChannel(getChannel());
	    } catch (CommunicationException e) {
		throw new CommunicationRtException(
		  "Unregistration failed: " + e);
	    } finally {
		// The listener is cleared even when unregistration fails.
		consumer_ = null;
	    }
	}
    }

  /**
   * Method used internally, not usable for client applications. After
   * receiving a PublishEvent from the Channel, this method is used to forward the
   * event to the PublishListener.
   *
   * @param e a <code>PublishEvent</code> from Channel
   */
    public void deliverObject(PublishEvent e) {
      PublishListener c;

      // The listener is read under the lock but called outside it, so a slow handler never blocks
      // add or remove.
      synchronized (this) {
	  c = consumer_;
      }

      if (c != null) {
	e.setSource(this);
	c.handlePublishEvent(e);
      } else {
	// An event with no listener is only logged, at info level rather than warning.
	log_.info("Subscriber.deliverObject: deliverObject has been called, but no listener is present.");
      }
    }

    protected void addToChannel(Channel c) throws CommunicationException {
	if (c != null && c != Channel.UNDEFINED) {
	  // Without a listener nothing is registered; registration then happens in addPublishListener.
	  if(consumer_ != null) c.register(this);
	}
    }

    protected void removeFromChannel(Channel c) throws CommunicationException {
	if (c != null && c != Channel.UNDEFINED) {
	      // Unregistration is done without checking for a listener.
	      c.unregister(this);
	}
    }
}
