package ch.ralleren.ibus;

import ch.ralleren.ibus.config.Config;
import ch.ralleren.ibus.internal.ChannelImpl;
import ch.ralleren.ibus.internal.ChannelLostMessageHelper;
import ch.ralleren.ibus.internal.ChannelViewChangeHelper;
import ch.ralleren.ibus.internal.DeliverObjectHelper;
import ch.ralleren.ibus.internal.DeliverRequestHelper;
import ch.ralleren.ibus.internal.SignalHelper;
import ch.ralleren.ibus.protocol.ProtocolStack;
import ch.ralleren.util.log.Log;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.Dictionary;
import java.util.Vector;

/**
 * A Channel is used to publish and listen to data and requests on a channel 
 * described by the channel's url. 
 * To publish or request, a Publisher or Requester object must be instanciated 
 * and registered to the channel. The Publisher and Requester-interface have 
 * the necessary publish- and request-methods. To listen to data, a Subscriber 
 * and to receive requests a Replyer must be instantiated and registered to 
 * the channel.
 * <p>
 * On creation, a URL can be specified, or it can be created first and the 
 * URL set later using setChannelURL. 
 * While the channel's URL is undefined, publishers, subscribers and replyers can be 
 * registered and unregistered. After setting a valid channel URL, the channel's URL cannot
 * be changed anymore (A PropertyVetoException is thrown). The change of URL's may be done 
 * one time only.
 * <p>
 * Publisher objects can be registered multiple times to a channel, but in this case,
 * they must be unregistered the same number of times before the channel registration
 * is released.
 * To receive data of a channel, a Subscriber must be registered to this channel. 
 * The receiving of message will stop when removing the last Subscriber.
 * Request messages can be sent to all channel Members by calling the request method. 
 * The replying to a request works according to the listener pattern: A Replyer must be registered 
 * to a channel. The receiving of requests will stop when removing the last Replyer.
 * <p>
 * @see ChannelURL
 * @see Publisher
 * @see Subscriber
 * @see Requester
 * @see Replyer 
 */
public class Channel implements Serializable {
    static final long serialVersionUID = 6320137233147264053L;

    /**
     * This is one shared instance with no URL. Setting its URL would affect every holder of it.
     */
    public static final Channel UNDEFINED = new Channel();

    /**
     * Internal reference counter for number of Publisher and Requester objects
     * registered to this channel.
     */
    protected transient int producer_;

    /**
     * Subscribers registered to this channel.
     */
    protected transient DeliverObjectHelper subscriber_;

    /**
     * Replyers registered to this channel; requests are multiplexed to each
     * individual replyer.
     */
    protected transient DeliverRequestHelper replyer_;

    public static final Log log_ = Log.getLogModule ("Channel");

    /* --- bound properties --- */
  
    /**
     * Name of the bound channel url property.
     */
    public static final String CHANNEL_URL_PROPERTY = "channelURL";

    /**
     * Reference to this channel implementation currently active.
     */
    protected transient ChannelImpl channel_;

    /**
     * Delegation support for property change notifications on this channel.
     */
    protected transient PropertyChangeSupport propertyChangeSupport_;

    /** 
     * @see ChannelViewChangeListener
     */
    protected transient ChannelViewChangeHelper channelViewChangeHelper_;

    /**
     * @see ChannelLostMessageListener
     */
    protected transient ChannelLostMessageHelper channelLostMessageHelper_;

    /**
     * Helper for delegation of SignalListeners.
     */
    protected transient SignalHelper signalHelper_;

    /** Special protocol properties, relayed to the ChannelImpl. */
    protected transient Dictionary talkerProp_; 
    protected transient Dictionary listenerProp_;

    /**
     * Create uninitialized channel.
     */
    public Channel () {
	// The cast selects the ChannelURL constructor. A null URL leaves channel_ unset until
	// setChannelURL is called.
	this ( (ChannelURL) null );
    }

    /**
     * Create channel with from a url.
     * @param url url to use.
     */
    public Channel ( ChannelURL url ) {
	super ();
	// The checked MalformedURLException is rethrown as MalformedURLRtException, because the
	// constructor declares no checked exceptions.
	try {
	    if (url != null) {
		setChannelURLImpl (url);
	    }
	} catch ( MalformedURLException e) {
	    log_.info ("Channel: ", url, ": ", e);
	    throw new MalformedURLRtException (e.toString());
	}
    }
    
    /**
     * @see java.lang.Object#finalize
     * @exception java.lang.Throwable the superclass may throw an exception.
     */
    protected void finalize () throws Throwable {
	// Cleanup order is subscribers, replyers, producers, then listener helpers. Only after all of
	// them is the reference taken by inc() released with dec().
	super.finalize ();
	if (channel_ != null) {
	    /* in case we did not unregister */
	    if (subscriber_ != null) {
		try {
		    channel_.unregister (subscriber_);
		} catch (CommunicationException unexpected) {
		    log_.warn ("Channel.finalize: unregister(subscriber_) failed: ", unexpected);
		}
		subscriber_ = null;
	    }
	    /* in case we did not unregister */
	    if (replyer_ != null) {
		try {
		    channel_.unregister (replyer_);
		} catch (CommunicationException unexpected) {
		    log_.warn ("Channel.finalize: unregister(replyer_) failed: ", unexpected);
		}
		replyer_ = null;
	    }
	    /* in case we did not unregister */
	    if (producer_ > 0) {
		producer_ = 0;
		try {
		    channel_.unregister ();
		} catch (CommunicationException unexpected) {
		    log_.warn ("Channel.finalize: unregister() failed: ", unexpected);
		}
	    }
	    /* in case we did not remove listeners */
	    if (channelViewChangeHelper_ != null) {
		channel_.removeChannelViewChangeListener (channelViewChangeHelper_);
		channelViewChangeHelper_ = null;
	    }
	    if (channelLostMessageHelper_ != null) {
		channel_.removeChannelLostMessageListener (channelLostMessageHelper_);
		channelLostMessageHelper_ = null;
	    }
	    if (signalHelper_ != null) {
		channel_.removeSignalListener (signalHelper_);
		signalHelper_ = null;
	    }
	    /* decrement channel object */
	    channel_.dec ();
	    channel_ = null;
	}
    }

    /**
     * All state apart from the URL string is transient. A restored Channel therefore has no
     * subscribers, replyers, producers or listeners. A null string restores an unset channel.
     */
    private void readObject (ObjectInputStream in)
	throws IOException, ClassNotFoundException {
	ChannelURL url = null;
	in.defaultReadObject ();
	
	String surl = (String) in.readObject ();
	if (surl != null) {
	    url = new ChannelURL (surl);
	}

	log_.junk ("Channel.readObject: " + url + " from " + surl);

	if (url != null) {
	    setChannelURLImpl (url);
	}
    }

    private void writeObject (ObjectOutputStream out) throws IOException {
	String surl = null;
	out.defaultWriteObject ();
	ChannelURL url = getChannelURL ();
	// NULL_URL is written as null so that readObject leaves the restored channel unset instead of
	// passing NULL_URL back in.
	if (url == ChannelURL.NULL_URL) url = null;
	if (url != null) {
	    surl = url.toString ();
	}
	log_.junk ("Channel.writeObject: " + url + " from " + surl);
	out.writeObject (surl);
    }

    /**
     * Compares this object to the specified object.
     * The result is true if and only if the argument is not null 
     * and is a Channel object that shares the same channel implementation
     * as this object.
     * @param obj object to compare with.
     * @return true if the objects are the same, false otherwise.
     */
    public boolean equals (Object obj) {
	if (this == obj) return true;
	// A Channel without an implementation equals only itself. Channels that share one ChannelImpl
	// are equal even when they are different objects.
	if (channel_ == null) return false;
	if (obj == null) return false;
	if (!(obj instanceof Channel)) return false; 
	return (channel_ == ((Channel)obj).channel_);
    }

    /**
     * Consistent with equals: channels sharing one implementation share a hash code.
     * @return hash code of this channel.
     */
    public int hashCode () {
	ChannelImpl impl = channel_;
	if (impl == null) return System.identityHashCode (this);
	return System.identityHashCode (impl);
    }

    /**
     * Sets the channel url.
     * @param newURL new channel url.
     * @exception PropertyVetoException if the channel url is already set.
     */
    public synchronized void setChannelURL (ChannelURL newURL) throws PropertyVetoException {
	ChannelURL oldURL = getChannelURL ();

	// Once an implementation exists the URL is fixed. Setting NULL_URL never creates one, so the
	// URL can still be set afterwards.
	if (channel_ != null) {
	    /* if there exists already a channel object */
	    throw new PropertyVetoException ("Channel '"+oldURL + "' is immutable.",
		new PropertyChangeEvent (this, CHANNEL_URL_PROPERTY, oldURL, newURL)
	    );
	}

	try {
	    setChannelURLImpl (newURL);
	} catch (MalformedURLException e) {
	    log_.info ("setChannelURL: ", e);
	    throw new MalformedURLRtException (e.toString());
	}
	
	// The support object only exists after a listener has been added. Without listeners, no event
	// is fired.
	if (propertyChangeSupport_ != null) {
	    propertyChangeSupport_.firePropertyChange (CHANNEL_URL_PROPERTY, oldURL, newURL);
	}

	/* a 'null' URL leaves the channel unset */
	if (talkerProp_ != null && channel_ != null) {
	    channel_.setTalkerProperties (talkerProp_);
	}
	if (listenerProp_ != null && channel_ != null) {
	    channel_.setListenerProperties (listenerProp_);
	}
    }

    /* let subclasses override this method */
    protected synchronized void setChannelURLImpl (ChannelURL channelURL) throws MalformedURLException {
	// channelURL must not be null. Calling equals on it would throw NullPointerException, and
	// setChannelURL does not guard against that.
	if (channelURL.equals (ChannelURL.NULL_URL)) {
	    log_.warn ("Trying to set a 'null' URL - ignored.");
	    return;
	}

	// Failures are collected so that one failed registration does not skip the others. They are
	// thrown together once everything has been attempted. channel_ stays set even then.
	StringBuffer failures = new StringBuffer ();

	if (channel_ != null) {
	    log_.warn ("Channel.setChannelImpl: Overwriting existing channel");
	}
	// Lookup and count are one step under the lock that dec() takes, so a disposed
	// implementation is never handed out.
	synchronized (ChannelImpl.class) {
	    channel_ = ChannelImpl.createChannelImpl (channelURL);
	    // This counts this Channel as a user of the implementation. finalize releases it with dec().
	    channel_.inc ();
	}
	
	/* in case we were asked for registration before */
	if (producer_ > 0) {
	    try {
		channel_.register ();
	    } catch ( CommunicationException e ) {
		if (failures.length() > 0) {
		    failures.append (Config.LINE_SEPARATOR);
		}
		failures.append (e.toString ());
	    }
	}
	if (subscriber_ != null) {
	    try {
		channel_.register (subscriber_);
	    } catch ( CommunicationException e ) {
		if (failures.length() > 0) {
		    failures.append (Config.LINE_SEPARATOR);
		}
		failures.append (e.toString ());
	    }
	}
	if (replyer_ != null) {
	    try {
		channel_.register (replyer_);
	    } catch ( CommunicationException e ) {
		if (failures.length() > 0) {
		    failures.append (Config.LINE_SEPARATOR);
		}
		failures.append (e.toString ());
	    }
	}
	if (channelViewChangeHelper_ != null) {
	    channel_.addChannelViewChangeListener (channelViewChangeHelper_);
	}
	if (channelLostMessageHelper_ != null) {
	    channel_.addChannelLostMessageListener (channelLostMessageHelper_);
	}
	if (signalHelper_ != null) {
	    channel_.addSignalListener (signalHelper_);
	}
	if (failures.length() > 0) {
	    throw new CommunicationRtException (
		"Registration failed: " + failures.toString ()
	    );
	}
    }
 
    //-----------------------------------------------------------------  
    /** Special talker properties handling, just get's relayed to the ChannelImpl
     */
    public synchronized void setTalkerProperties(Dictionary p) {
	// The properties are kept so that setChannelURL can apply them once an implementation exists.
	talkerProp_      = p;
	if (channel_ != null)
	    channel_.setTalkerProperties(p);
    }

    /** Special talker properties handling, just get's relayed to the ChannelImpl
     */
    public synchronized Dictionary getTalkerProperties () {
	// Once a URL is set, the implementation's view is returned rather than the value stored here.
	if (channel_ != null)
	    return channel_.getTalkerProperties();
	else
	    return talkerProp_;
    }

    /** Special listener properties handling, just get's relayed to the ChannelImpl
     */
    public synchronized void setListenerProperties(Dictionary p) {
	listenerProp_    = p;
	if (channel_ != null)
	    channel_.setListenerProperties(p);
    }

    /** Special listener properties handling, just get's relayed to the ChannelImpl
     */
    public synchronized Dictionary getListenerProperties () {
	if (channel_ != null)
	    return channel_.getListenerProperties();
	else
	    return listenerProp_;
    }

    //-----------------------------------------------------------------


    /**
     * Registers a listener to receive notification of property changes for this object.
     * @param listener listener to register.
     */
    public synchronized void addPropertyChangeListener (PropertyChangeListener listener) {
	if (propertyChangeSupport_ == null) {
	    propertyChangeSupport_ = new PropertyChangeSupport (this);
	}
	propertyChangeSupport_.addPropertyChangeListener (listener);
    }

    /**
     * Removes a listener that was to be notified of property changes for this object.
     * @param listener listener to remove.
     */
    public synchronized void removePropertyChangeListener (PropertyChangeListener listener) {
	if (propertyChangeSupport_ != null) {
	    propertyChangeSupport_.removePropertyChangeListener (listener);
	}
    }
    
    /**
     * Add the specified listener to the list of listeners that are notified of
     * ChannelViewChangeEvent events.
     * <p>
     * @param listener listener to notify for channelViewChange events.
     */
    public synchronized void addChannelViewChangeListener (ChannelViewChangeListener listener) {
	// Exactly one helper is attached to the implementation. Individual listeners are multiplexed
	// through it.
	if (channelViewChangeHelper_ == null) {
	    channelViewChangeHelper_ = new ChannelViewChangeHelper (this);
	    if (channel_ != null) {
		channel_.addChannelViewChangeListener (channelViewChangeHelper_);
	    }
	}
	channelViewChangeHelper_.addChannelViewChangeListener (listener);
    }

    /**
     * Remove the specified listener from the list of listeners that are notified of
     * ChannelViewChangeEvent events.
     *
     * @param listener
     *     Remove a listener to notify for channelViewChange events.
     */
    public synchronized void removeChannelViewChangeListener (ChannelViewChangeListener listener) {
	if (channelViewChangeHelper_ != null) {
	    channelViewChangeHelper_.removeChannelViewChangeListener (listener);
	    // When the last listener goes, the helper is detached and dropped. The next add creates
	    // and attaches a fresh one.
	    if (channelViewChangeHelper_.getSize() == 0) {
		if (channel_ != null) {
		    channel_.removeChannelViewChangeListener (channelViewChangeHelper_);
		}
		channelViewChangeHelper_ = null;
	    }
	}
    }

    /**
     * Add the specified listener to the list of listeners that are notified
     * of lost messages.
     *
     * @param listener
     *     Notify for channelLostMessage events.
     */
    public synchronized void addChannelLostMessageListener (ChannelLostMessageListener listener) {
	if (channelLostMessageHelper_ == null) {
	    channelLostMessageHelper_ = new ChannelLostMessageHelper (null);
	    if (channel_ != null) {
		channel_.addChannelLostMessageListener (channelLostMessageHelper_);
	    }
	}
	channelLostMessageHelper_.addChannelLostMessageListener (listener);
    }

    /**
     * Remove the specified listener from the list of listeners that are notified
     * of lost messages.
     * <p>
     * @param listener
     *     Remove a listener to notify for the channelLostMessage event.
     */
    public synchronized void removeChannelLostMessageListener (ChannelLostMessageListener listener) {
	if (channelLostMessageHelper_ != null) {
	    channelLostMessageHelper_.removeChannelLostMessageListener (listener);
	    if (channelLostMessageHelper_.getSize() == 0) {
		if (channel_ != null) {
		    channel_.removeChannelLostMessageListener (channelLostMessageHelper_);
		}
		channelLostMessageHelper_ = null;
	    }
	}
    }

    public synchronized void addSignalListener (SignalListener listener) {
	if (signalHelper_ == null) {
	    signalHelper_ = new SignalHelper (null);
	    if (channel_ != null) {
		channel_.addSignalListener (signalHelper_);
	    }
	}
	signalHelper_.addSignalListener (listener);
    }


    public synchronized void removeSignalListener (SignalListener listener) {
	if (signalHelper_ != null) {
	    signalHelper_.removeSignalListener (listener);
	    if (signalHelper_.getSize() == 0) {
		if (channel_ != null) {
		    channel_.removeSignalListener (signalHelper_);
		}
		signalHelper_ = null;
	    }
	}
    }

    /**
     * When no URL is set, this returns NULL_URL rather than null.
     */
    public synchronized ChannelURL getChannelURL () {
	if (channel_ == null) {
	    return ChannelURL.NULL_URL;
	}
	return channel_.getChannelURL ();
    }

    /**
     * Return the channel's protocol stack for close inspection.
     * <p>
     * @return the channels protocol stack or null if no channel url is set.
     */
    public synchronized ProtocolStack getProtocolStack() {
	if (channel_ == null) {
    	    return null;
	}
	return channel_.getProtocolStack();
    }

    /**
     * Publish an object to the channel. This method is only allowed to
     * be called from an inner part of the library. Publish or request 
     * is done outside by using the registered Publisher or Requester-instances.
     *
     * @param object any serializable object
     * @param properties 
     *     Application defined properties or null for no properties.
     * @exception NotRegisteredException No channel url set. 
     */
    protected void publish (Serializable object, Dictionary properties) 
	throws CommunicationException, NotRegisteredException {
	// Unlike register, this is not synchronized. It fails if no URL has been set yet.
	if (channel_ == null) {
	    throw new NotRegisteredException ("No ChannelURL set on Channel.");
	}
	channel_.publish (object, properties);
    }

    /**
     * Send a Request to all members of the channel.
     * This method is only allowed to be called from an inner component
     * of the library.
     * @param msg message to send.
     * @param properties 
     *     Application defined properties or null for no properties.
     * @return vector containing all answers from the request.
     * @exception NotRegisteredException No channel url set.
     */
    protected Vector request (Serializable msg, Dictionary properties)
	throws CommunicationException, NotRegisteredException {
	if (channel_ == null) {
	    throw new NotRegisteredException ("No ChannelURL set on Channel.");
	}
	return channel_.request (msg, properties);
    }

    protected synchronized void register (Publisher publisher) throws CommunicationException {
	// Only the 0-to-1 transition registers with the implementation. If that register() throws,
	// producer_ is not incremented, so the next call retries.
	if (producer_ == 0) {
	    if (channel_ != null) {
		channel_.register ();
	    }
	}
	++producer_;
    }

    protected synchronized void unregister (Publisher publisher) throws CommunicationException {
	// Only the 1-to-0 transition unregisters. An extra unregister is logged, not thrown. The count
	// is decremented even if the implementation's unregister() throws.
	if (producer_ > 0) {
	    --producer_;
	    if (producer_ == 0) {
		if (channel_ != null) {
		    channel_.unregister ();
		}
	    }
	} else {
	    log_.info ("Channel.unregister: producer already zero!");
	}
    }

    /**
     * Requesters share producer_ with publishers. One publisher and one requester give a count of
     * 2, and one implementation registration.
     */
    protected synchronized void register (Requester requester) throws CommunicationException {
	if (producer_ == 0) {
	    if (channel_ != null) {
		channel_.register ();
	    }
	}
	++producer_;
    }

    protected synchronized void unregister (Requester requester) throws CommunicationException {
	if (producer_ > 0) {
	    --producer_;
	    if (producer_ == 0) {
		if (channel_ != null) {
		    channel_.unregister ();
		}
	    }
	} else {
	    log_.info ("Channel.unregister: producer already zero!");
	}
    }

    protected synchronized void register ( Subscriber subscriber ) throws CommunicationException {
	// The helper is stored only after the implementation accepts it. If register() throws,
	// subscriber_ stays null and the next call starts over.
	if (subscriber_ == null) {
	    DeliverObjectHelper temp = new DeliverObjectHelper ();
	    temp.add (subscriber);
	    if (channel_ != null) {
		channel_.register (temp);
	    }
	    subscriber_ = temp;
	} else {
	    subscriber_.add (subscriber);
	}
    }
	
    protected synchronized void unregister ( Subscriber subscriber ) throws CommunicationException {
	if (subscriber_ != null) {
	    // remove returning 0 means no subscribers remain. The field is cleared before the
	    // implementation's unregister, so it is null even if that call throws.
	    if (subscriber_.remove (subscriber) == 0) {
		DeliverObjectHelper temp = subscriber_;
		subscriber_ = null;
		if (channel_ != null) {
		    channel_.unregister (temp);
		}
	    }
	}
    }

    protected synchronized void register (Replyer replyer) throws CommunicationException {
	// This mirrors subscriber registration. Requests are multiplexed by one helper, which is
	// stored only after the implementation accepts it.
	if (replyer_ == null) {
	    DeliverRequestHelper temp = new DeliverRequestHelper ();
	    temp.add (replyer);
	    if (channel_ != null) {
		channel_.register (temp);
	    }
	    replyer_ = temp;
	} else {
	    replyer_.add (replyer);
	}
    }

    protected synchronized void unregister (Replyer replyer) throws CommunicationException {
	if (replyer_ != null) {
	    // The field is cleared before unregistering, as for subscribers. Unregistering when no
	    // replyer is held does nothing.
	    if (replyer_.remove (replyer) == 0) {
	        DeliverRequestHelper temp = replyer_;
		replyer_ = null;
		if (channel_ != null) {
		    channel_.unregister (temp);
		}
	    }
	}
    }
}
