package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.ChannelLostMessageListener;
import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.ChannelViewChangeListener;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.NotRegisteredException;
import ch.ralleren.ibus.SignalListener;
import ch.ralleren.ibus.internal.Deliver;

/**
 * This class provides an interface for the ProtocolStack functionality used
 * by the iBus providers to interface to an iBus protocol stack instance.
 * This enables other implementations than the one provided with this package.
 */
public interface ProtocolStack 
{
    /**
     * Talkers are registered per channel; the matching removal is unregisterTalker with the same
     * channel.
     */
    public void registerTalker(ChannelURL channel, java.util.Dictionary prop)
	throws CommunicationException;

    public void unregisterTalker(ChannelURL channel)
	throws CommunicationException;

    /**
     * Unlike a talker, a listener also hands over a Deliver when it registers.
     */
    public void registerListener(ChannelURL channel, java.util.Dictionary prop, 
				   Deliver deliver)
	throws CommunicationException;

    public void unregisterListener(ChannelURL channel)
	throws CommunicationException;

    /**
     * Both publish and request may throw NotRegisteredException, so the channel is expected to be
     * registered first. Unlike publish, request returns a Vector.
     */
    public void publish(ChannelURL channel, 
			java.io.Serializable msg, java.util.Dictionary prop) 
	throws CommunicationException, NotRegisteredException;

    public java.util.Vector request(ChannelURL channel,
				    java.io.Serializable msg, java.util.Dictionary prop)
	throws CommunicationException, NotRegisteredException;

    /**
     * View-change, lost-message and signal listeners are kept per channel. Each is removed with
     * the matching unregister method for the same channel.
     */
    public void registerChannelViewChangeListener(ChannelURL channel,
						  ChannelViewChangeListener listener);
    public void unregisterChannelViewChangeListener(ChannelURL channel,
							ChannelViewChangeListener listener);
    public void registerChannelLostMessageListener(ChannelURL channel,
						   ChannelLostMessageListener listener);
    public void registerSignalListener(ChannelURL channel,
					SignalListener listener);

    /**
     * This overload takes no channel. Query and remove such a listener with the overloads that
     * also take no channel, not the per-channel ones.
     */
    public void registerSignalListener(SignalListener listener);

    public void unregisterChannelLostMessageListener(ChannelURL channel,
						     ChannelLostMessageListener listener);
    public void unregisterSignalListener(ChannelURL channel, SignalListener lister);

    public boolean isRegisteredSignalListener(SignalListener listener);

    public boolean isRegisteredSignalListener(ChannelURL channel, SignalListener lister);

    public void unregisterSignalListener(SignalListener listener);

    /**
     * get the top protocol element.
     */
    public ProtocolObject getTop();

    /**
     * find a specific protocol element
     * @param name name of the element to find
     * @return null is element named name is not part of this stack. The
     * element otherwise.
     */
    public ProtocolObject getProtocolObject(String name);

    /**
     *  General methods for inspection and maintanance
     */
    /**
     * get a handle to this stack  
     * @return the stack URL
     */
    public ChannelURL getStackURL();

    /**
     * set QOS properties used for this stack.
     * @param qos QOS elements separated by ':'
     */
    public void setQOS(String qos);

    /**
     * get the QOS properties used for this stack seperated by ':'
     */
    public String getQOS();

    /**
     * finish stack initialization
     */
    public void init();

    /**
     * Check if this stacks name represents a stack, i.e. if the first
     * element is a hub layer. If not, provide a stack based on the QOS
     * information in this name
     * @param name name of a stack to be connected to
     * @return normalized stack name.
     */
    public ChannelURL normalizeURL(ChannelURL name);

    /**
     * Attach this stack to an existing one. This will set the up stack of the
     * top layer of stack to the bottom layer of this stack.
     * @param stack a channel view of this stack. After the attach,
     * you may not use this stack any more.
     * @return a channel view of the joined stack.
     */
    public ProtocolObject attach(ProtocolObject stack);

    /**
     * Shutdown and dispose this stack
     */
    public void dispose();

    /**
     * Shutdown and dispose this channel on this stack. The stack will only
     * be deleted, when this is the last channel in the stack.
     *
     */
    public void disposeChannel(ChannelURL channel);
}
