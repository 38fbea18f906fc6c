package ch.ralleren.ibus;

import ch.ralleren.ibus.config.Config;
import ch.ralleren.util.log.Log;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
	* A <code>Port</code> represents a construct on top of {@link Channel}s.
	* <P>It is meant to provide a means by which business objects can internally and 
	* transparently chain iBus channels through software ports and thus transparently 
	* design their application to use iBus channels.
 */ 
public abstract class Port implements Serializable {

	/** The log of this class.
	 * <code>Port</code> logs irrecoverable serious errors to this log. */
	public static final Log log_ = Log.getLog ("Port");

	/** The property on which a <code>PropertyChangeListener</code> can be registered
	 * to receive event notification on any <code>channel</code> changes.
	 * The value of this property is the {@link Channel} related to the <code>Port</code>.
	 * @see #addPropertyChangeListener addPropertyChangeListener
	 * @see #removePropertyChangeListener removePropertyChangeListener
	 */
	public static final String CHANNEL_PROPERTY = "channel";

	static final long serialVersionUID = 3457154924872163741L;

	/** The <code>PropertyChangeSupport</code> instance assisting in firing of property changes. */
	protected transient PropertyChangeSupport propertyChangeSupport_ = null;

	/** The {@link Channel} on top of which this <code>Port</code> has been defined.
	 * The object reference is <code>null</code> in case this <code>Channel</code> has not been 
	 * initialized yet.
	 */
	protected Channel channel_ = null;

   /**
	 * Constructs a <code>Port</code> with the given <code>Channel</code>.
	 * <P>This <code>Port</code> is registered with the <code>Channel</code> (see
	 * {@link #addToChannel addToChannel}).
	 *
	 * @throws CommunicationRtException if this Port cannot be registered with the Channel.
	 * @param channel The Channel to be used for this Port.
	 */
	public Port (Channel channel) {
		// channel_ is already set when addToChannel runs and stays set if registration fails.
		// addToChannel runs before the subclass constructor body and its field initializers, so
		// implementations must not depend on them.
		channel_ = channel;
		// add 'this' to the list of port's associated with the Channel passed to this constructor.
		if (channel_ != null) {
			try {
				addToChannel (channel_);
			}
			catch (CommunicationException e) {
				// The checked failure is wrapped so that callers need not declare
				// CommunicationException.
				throw new CommunicationRtException (
					"Registration of '"+channel_.getChannelURL ()+"' failed: "+Config.LINE_SEPARATOR+e);
			}
		}
	}

	////////////////////////////
	//  Serialization methods //
	////////////////////////////

	/** 
	 * Restores the <code>Port</code> when deserializing.
	 * Registers this <code>Port</code> again with its Channel; a failure is only logged.
	 * @param in The <code>ObjectInputStream</code> on which this <code>Port</code> is being
	 * deserialized.
	 */
	private void readObject (ObjectInputStream in) 
		throws IOException, ClassNotFoundException {
		// This restores channel_. propertyChangeSupport_ is transient, so listeners are lost and
		// the field stays null until a listener is added again.
		in.defaultReadObject ();
		if (channel_ != null) {
			try {
				// Registration is redone on every deserialization. A failure is only logged, so
				// reading completes even if the Port ends up unregistered.
				addToChannel (channel_);
			}
			catch (CommunicationException e) {
				log_.warn ("Port.readObject: Failure on Channel registration: ", e);
			}
		}
	}

	//////////////////////////////////
	//  Method for registering Port //
	//////////////////////////////////

   /**
	 * Registers a Port on top of the given Channel.
	 * <P>This method is invoked when a new <code>Channel</code> instance is assigned to this 
	 * <code>Port</code>  on the occasion of the following method calls:
	 * <ul>
	 * <li>the <code>Port</code> constructor: {@link #Port Port} - here the <code>Channel</code> is the 
	 * value passed as an argument to that constructor, 
	 * <li>the bean property setter: {@link #setChannel setChannel},
	 * <li>de-serialization: {@link #readObject readObject} - here the <code>Channel</code> instance is the 
	 * one with which the <code>Port</code> was serialized.
	 * </ul>
	 * @param channel The <code>Channel</code> on which this <code>Port</code> has to be registered.
	 * @throws CommunicationException if the Channel cannot be Linked to this Port.
	 */
	protected abstract void addToChannel (Channel channel)
		throws CommunicationException;

	/** 
	 * Unregisters this <code>Port</code> from the given Channel.
	 * This method is invoked just before the Channel is replaced in <code>setChannel</code>.
	 * @param channel The <code>Channel</code> on which the Port has to be unregistered.
	 * @throws CommunicationException if the Channel cannot be unlinked from the Port.
	 */ 
	protected abstract void removeFromChannel (Channel channel)
		throws CommunicationException; 

	/////////////////////////////////////////////////
	//  Methods for setting/accessing Port Channel //
	/////////////////////////////////////////////////

	/**
	 * Two Ports are equal if they are the same object or are defined on equal Channels.
	 * A Port without a Channel is only equal to itself.
	 */
	public boolean equals (Object obj) {
		if (this == obj) {
			return true;
		}
		if (channel_ == null) {
			return false;
		}
		if (obj == null) {
			return false;
		}
		// Subclasses are not compared, so any two Ports on equal Channels are equal.
		if (!(obj instanceof Port)) {
			return false;
		}
		return (channel_.equals (((Port) obj).channel_));
	}

	/**
	 * Returns a hash code consistent with {@link #equals equals}: the Channel's hash code,
	 * or the identity hash code for a Port without a Channel.
	 */
	public int hashCode () {
		Channel channel = channel_;
		return channel == null ? System.identityHashCode (this) : channel.hashCode ();
	}

	/**
	 * Sets the <code>Channel</code> to be used by this <code>Port</code>.
	 * <code>PropertyChangeEvent</code>s are fired if their is a change in the Channel related to the 
	 * <code>Port</code> (see {@link #addPropertyChangeListener addPropertyChangeListener}).
	 * <P>When setting a new <code>Channel</code> for this <code>Port</code>, the Port is removed from the
	 * old Channel (method {@link #removeFromChannel removeFromChannel}) and added to the new one
	 * (method {@link #addToChannel addToChannel}).
	 * 
	 * @param newChannel The <code>Channel</code> to be assigned to this <code>Port</code>.
	 */
	public synchronized void setChannel (Channel newChannel) {
		Channel oldChannel = channel_;

		// This is an identity check, so an equal but distinct Channel still goes through
		// unregistering and registering.
		if (oldChannel == newChannel) return;

		// un-register 'this' from the list of port's associated with the Channel which will be replaced.
		if (oldChannel != null) {
			try {
				removeFromChannel (oldChannel);
			}
			catch (CommunicationException e) {
				// When the Channel is being cleared, a failed unregistration throws and channel_
				// keeps the old Channel. When a new Channel replaces it, the failure is only
				// logged.
				if (newChannel == null) {
					throw new CommunicationRtException (
							"Unregistration of '"+oldChannel.getChannelURL ()+"' failed: "+Config.LINE_SEPARATOR+e);
				}
				log_.warn ("Port.setChannel: Unregistration with Channel failed: "+e);
			}
		}

		// This is assigned before addToChannel runs. If that throws, channel_ already holds
		// newChannel and no event is fired.
		channel_ = newChannel;

		// add 'this' to the list of port's associated with the Channel passed as a parameter to setChannel ()
		if (newChannel != null) {
			try {
				addToChannel (newChannel);
			}
			catch (CommunicationException e) {
				throw new CommunicationRtException (
						"Registration of '"+newChannel.getChannelURL ()+"' failed: "+e);
			}
		}

		if (propertyChangeSupport_ != null) {
			// Channel.UNDEFINED is passed instead of null. PropertyChangeSupport fires nothing
			// when the old and new values are equal and non-null, so switching between equal
			// Channels notifies no listener.
			propertyChangeSupport_.firePropertyChange (CHANNEL_PROPERTY, 
																								 oldChannel == null ? Channel.UNDEFINED : oldChannel, 
																								 newChannel == null ? Channel.UNDEFINED : newChannel);
		}
	}

	/**
	 * Returns the Channel on top of which this Port is defined.
	 * This method is synchronized with the {@link #setChannel setChannel} method.
	 * @return The Channel related to this Port.
	 */ 
	public Channel getChannel () {
		synchronized (this) {
			// Never returns null; UNDEFINED marks a Port without a Channel.
			return channel_ == null ? Channel.UNDEFINED : channel_;
		}
	}

	//////////////////////////////////////
	//  Methods for Property management //
	//////////////////////////////////////

   /** 
	 * Adds a <code>PropertyChangeListener</code>.
	 * Registered listeners are notified when any <code>channel</code> bean property changes,
	 * i.e. whenever the {@link Channel} associated with this <code>Port</code> is replaced with some other
	 * Channel.
	 * @param l The <code>PropertyChangeListener</code> to be added.
	 * @see #CHANNEL_PROPERTY CHANNEL_PROPERTY 
	 */
	public synchronized void addPropertyChangeListener (PropertyChangeListener l) {
		// Created lazily, which also recreates it after deserialization.
		if (propertyChangeSupport_ == null) {
			propertyChangeSupport_ = new PropertyChangeSupport (this);
		}
		propertyChangeSupport_.addPropertyChangeListener (l);
	}

	/** 
	 * Removes a <code>PropertyChangeListener</code>.
	 * @param l The <code>PropertyChangeListener</code> to be removed.
	 * @see #CHANNEL_PROPERTY CHANNEL_PROPERTY 
	 */
	public synchronized void removePropertyChangeListener (PropertyChangeListener l) {
		// Before any listener has been added there is nothing to remove, so this does nothing.
		if (propertyChangeSupport_ != null) {
			propertyChangeSupport_.removePropertyChangeListener (l);
		}
	}

}
