package ch.ralleren.ibus;

import java.io.Serializable;
import java.util.Dictionary;

/**
 * Publisher allows to publish <code>Serializable</code> Objects. In order to publish
 * complex Objects, they must implement the <code>Serializable</code> interface.
 *
 * @see ch.ralleren.ibus.Subscriber
 * @see ch.ralleren.ibus.Channel
 * @see java.io.Serializable
 */

public class Publisher extends Port {

/**
 * Creates a new <code>Publisher</code> instance.
 */
  public Publisher() {
    // Created without a channel, so nothing is registered.
    this(null);
  }

/**
 * Creates a new <code>Publisher</code> instance. If <code>channel</code> is not
 * null, and <code>channel</code> is not <code>Channel.UNDEFINED</code>, the 
 * new <code>Publisher</code> is registered with Channel <code>channel</code>
 *
 * @param channel a <code>Channel</code> value
 */
  public Publisher(Channel channel) {
    super(channel);
  }

    /** 
     * finalize method unregisters this Publisher from its Channel if it
     * was not disposed properly.
     *
     * @exception Throwable if an error occurs
     */
    protected void finalize() throws Throwable {

	// The superclass finalizer runs before unregistration.
	super.finalize();

	Channel channel = getChannel();

	// Only UNDEFINED is tested here; removeFromChannel itself skips a null channel.
	if (channel != Channel.UNDEFINED) {
	    try {
		removeFromChannel(channel);
	    } catch (CommunicationException e) {
		log_.warn("Publisher.finalize: Unregistration from Channel failed: ", e);
	    }
	}
    }

  /**
   * Checks, whether another object is equal to this object. The other object
   * must be of class <code>Publisher</code> and the <code>Channel</code> of both
   * <code>Publisher</code> must be equal.
   *
   * @see java.lang.Object#equals(java.lang.Object)
   * @param obj a <code>Object</code> value
   * @return a <code>boolean</code> value
   */
    public boolean equals(Object obj) {
	return super.equals(obj) && obj instanceof Publisher;
    }


  /**
   * Publishes an <code>Serializable</code> object on the <code>Channel</code>
   * with no properties.
   *
   * @param object an <code>Serializable</code> object to be published
   * @exception NotRegisteredException if no <code>Channel</code> is set.
   * @exception CommunicationException if the <code>Serializable</code> object can not be send.
   */
  public void publish(Serializable object) throws CommunicationException, NotRegisteredException {

    Channel channel = getChannel();

    // Publishing requires a channel; the check is made at call time, not at construction.
    if (channel == Channel.UNDEFINED) {
      throw new NotRegisteredException("No Channel set.");
    }

    // null means the object is published without properties.
    channel.publish(object, null);

  }

  /**
   * Publishes an <code>Serializable</code> object on the <code>Channel</code>
   * with properties.
   *
   * @param object an <code>Serializable</code> object to be published.
   * @param props properties for the <code>Serializable</code> object (see {@link ch.ralleren.ibus.Channel#publish(Serializable, Dictionary)} for details).
   * @exception NotRegisteredException if no <code>Channel</code> is set.
   * @exception CommunicationException if the <code>Serializable</code> object can not be send.
   */
  public void publish(Serializable object, Dictionary props) throws CommunicationException, NotRegisteredException {

    Channel channel = getChannel();

    if (channel == Channel.UNDEFINED) {
      throw new NotRegisteredException("No Channel set.");
    }

    channel.publish(object, props);

  }

    public void dispose() {
	// Disposal is done only by clearing the channel.
	setChannel(null);
    }

    /**
     * A Publisher registers whenever it has a channel, since it needs no listener, unlike
     * Subscriber and Replyer.
     */
    protected void addToChannel(Channel channel) throws CommunicationException {
	if (channel == null || channel == Channel.UNDEFINED) {
	    log_.info("Log.addToChannel: called with null channel.");
	} else {
	    channel.register(this);
	}
    }

    protected void removeFromChannel(Channel channel) throws CommunicationException {
	if (channel == null || channel == Channel.UNDEFINED) {
	    log_.info("Publisher.removeFromChannel: called with null channel.");
	} else {
	    channel.unregister(this);
	}
    }
}
