package ch.ralleren.ibus;

import java.io.Serializable;
import java.util.Dictionary;
import java.util.Vector;

/**
 * Requester can be used to publish Requests. Requests work similar to
 * publish-subscribe, but the Requester waits for Response Objects until
 * the timeout for the request has been reached, or no more Response
 * Objects are returned. Response Objects are gathered in a <code>Vector</code>
 * and then returned to the user.
 *
 * @see ch.ralleren.ibus.Replyer
 * @see ch.ralleren.ibus.Collector
 * @see ch.ralleren.ibus.Channel
 * @see ch.ralleren.ibus.Response
 */

public class Requester extends Port {

    /**
     * Creates a new <code>Requester</code> instance.
     */
    public Requester() {
	// Created without a channel, so nothing is registered.
	this(null);
    }

    /**
     * Creates a new <code>Requester</code> instance. If <code>channel</code> is not
     * null, and <code>channel</code> is not <code>Channel.UNDEFINED</code>, the 
     * new <code>Requester</code> is registered with Channel <code>channel</code>
     *
     * @param channel a <code>Channel</code> value
     */
    public Requester(Channel channel) {
	super(channel);
    }

    /** 
     * finalize method unregisters this Requester from its Channel if it
     * was not disposed properly.
     *
     * @exception Throwable if an error occurs
     */
    protected void finalize() throws Throwable {

	super.finalize();

	Channel channel = getChannel();

	// Unregistration is attempted only if the Requester still has a real channel.
	if (channel != null && channel != Channel.UNDEFINED) {
	    try {
		removeFromChannel(channel);
	    } catch (CommunicationException e) {
		log_.warn("Requester.finalize: Unregistraion from Channel failed: ", e);
	    }
	}
    }

  /**
   * Checks, whether another <code>Object</code> is equal to this object. The
   * other object param <code>obj</code> must be of class <code>Requester</code>
   * and the Channel of both <code>Requester</code> must be equal.
   *
   * @see java.lang.Object#equals(java.lang.Object)
   * @param obj a <code>Object</code> value
   * @return a <code>boolean</code> value
   */
  public boolean equals(Object obj) {
    return super.equals(obj) && obj instanceof Requester;
  }

  /**
   * Publishes a request on the <code>Channel</code> <code>channel</code>.
   * The request contains an <code>Serializable</code> object.
   *
   * @param object an <code>Serializable</code> object in the Request
   * @exception NotRegisteredException if this Requester is not set to a Channel
   * @exception CommunicationException if this <code>Serializable</code> object can not be send.
   * @return a <code>Vector</code> containing all responses to the given Request
   */
    public Vector request(Serializable object) throws CommunicationException, NotRegisteredException {
	Channel channel = getChannel();

	// Both null and UNDEFINED mean the Requester is not registered.
	if (channel != null && channel != Channel.UNDEFINED) {
	    // The channel gathers the responses and returns them as a Vector; no properties are sent.
	    return channel.request(object, null);
	}
	throw new NotRegisteredException("No Channel set.");
    }

  /**
   * Publishes a request on the <code>Channel</code> <code>channel</code>.
   * The request contains an <code>Serializable</code> object, and is sent
   * with optional properties.
   *
   * @param object an <code>Serializable</code> object in the Request
   * @param properties properties for this Request
   * @exception NotRegisteredException if <code>setChannel</code> has no been called or <code>setChannel</code> was called with <code>null</code> as param
   * @exception CommunicationException if this <code>Serializable</code> object can not be send.
   * @return a <code>Vector</code> containing all responses to the given Request
   */
  public Vector request(Serializable object, Dictionary properties) throws CommunicationException, NotRegisteredException  {

    Channel channel = getChannel();

    if (channel != null && channel != Channel.UNDEFINED) {
      // Properties are passed to the channel unchanged.
      return channel.request(object, properties);
    }

    throw new NotRegisteredException("No Channel set.");
  }

    public void dispose() {
	// Disposal is done only by clearing the channel.
	setChannel(null);
    }

    /**
     * A Requester registers whenever it has a channel, since it needs no listener.
     */
    protected void addToChannel(Channel channel) throws CommunicationException {
	if (channel == null || channel == Channel.UNDEFINED) {
	    log_.info("Log.addToChannel: called with null channel.");
	} else {
	    channel.register(this);
	}
    }

    /**
     * A null or UNDEFINED channel is only logged, never passed to unregister.
     */
    protected void removeFromChannel(Channel channel) throws CommunicationException {
	if (channel == null || channel == Channel.UNDEFINED) {
	    log_.info("Log.removeFromChannel: called with null channel.");
	} else {
	    channel.unregister(this);
	}
    }
}
