/*
 * Publishes JMS messages through an iBus Channel built from the destination's URL and stamps each
 * message with a negative, decreasing ID that all producers in the JVM share. The constructor
 * turns the destination's implementation into a URL, a Channel and a Publisher. produce then
 * either publishes the message at once or, in a transacted session, hands it to the session, which
 * calls commitMessage later to publish it. The channel also handles view-change listener
 * registration and supplies the view URL, and doClose detaches the publisher from the channel.
 */
package ch.ralleren.jms.mbus;

import ch.ralleren.ibus.BaseException;
import ch.ralleren.ibus.Channel;
import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.ChannelViewChangeListener;
import ch.ralleren.ibus.Publisher;
import ch.ralleren.jms.IBusDestination;
import ch.ralleren.jms.IBusJMSCommunicationsException;
import ch.ralleren.jms.IBusJMSException;
import ch.ralleren.jms.IBusMessage;
import ch.ralleren.util.log.Log;

import java.net.MalformedURLException;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;

public class Producer extends ch.ralleren.jms.strategy.Producer {

    private static Log log_ = Log.getLog("mbus.Producer");

    /**
     * Starts at -1 and only ever decreases, so assigned IDs run -1, -2, -3 and so on; it is shared
     * by every Producer instance.
     */
    private static long nextMessageID_ = -1;
    /**
     * Set after the first PERSISTENT message is seen, so the warning below is logged once per JVM
     * rather than once per message.
     */
    private static boolean warnedReNoPersistence = false;

    Channel channel_;
    Publisher publisher_;

    public Producer(Session session, IBusDestination dest)
                                            throws JMSException {
        super(session);

        // The cast expects an mbus Destination implementation; Session.createProducer attaches one
        // before calling this constructor whenever the destination has none.
        Destination mbusDest = (Destination) dest.getImpl();

	String url = mbusDest.getURL(1);
        log_.info("iBus URL for ", dest, " = ", url);
	try {
	    ChannelURL channelURL = new ChannelURL(url);
	    channel_ = new Channel(channelURL);
	} catch (MalformedURLException e) {
	    // A URL that ChannelURL cannot parse is reported as an IBusJMSException carrying the
	    // parser's message.
	    throw new IBusJMSException(e.getMessage(), e);
	}

        publisher_ = new Publisher(channel_);
    }

    /**
     * Synchronized on the class so two producers never receive the same ID; it returns the current
     * value and then decrements, so the first call yields -1 and the second -2.
     */
    static synchronized long assignMessageID() {
        return nextMessageID_--;
    }

    public void produce(IBusMessage message) throws JMSException {
        if ( (! warnedReNoPersistence)
                  &&
            message.getJMSDeliveryMode() == DeliveryMode.PERSISTENT) {

            log_.warn("MessageBus has no permanent store for " +
                     "PERSISTENT messages, treated same as " +
                     "NON_PERSISTENT.");
            warnedReNoPersistence = true;
        }
        // The ID is assigned before the transacted branch, so a message held for commit keeps the
        // ID it was given at produce time.
        message.setJMSMessageID(assignMessageID());
        // In a transacted session the message is only queued on the session; it reaches the
        // channel when Session.commit calls commitMessage.
        if (getSession().getTransacted())
            getSession().noteTransactedProduce(message, this);
        else
            try {
                publisher_.publish(message);
            } catch (BaseException e) {
                throw new IBusJMSCommunicationsException("Error in publish",
                                                         e);
            }
    }

    /**
     * Called by Session.commit for each queued message in produce order; a publish failure
     * propagates and stops the commit at this message.
     */
    void commitMessage(IBusMessage message) throws JMSException {
        try {
            publisher_.publish(message);
        } catch (BaseException e) {
            throw new IBusJMSCommunicationsException("Error in publish", e);
        }
    }

    /* ----- View change listener support ------------ */

    public boolean providerHasViewChangeSupport() {
        return true;
    }

    public void addChannelViewChangeListener(ChannelViewChangeListener listener)
    		throws IBusJMSException {
	channel_.addChannelViewChangeListener(listener);
    }

    public void removeChannelViewChangeListener(ChannelViewChangeListener listener)
    		throws IBusJMSException {
	channel_.removeChannelViewChangeListener(listener);
    }

    public String getViewURL() {
        return publisher_.getChannel().getProtocolStack().getStackURL().toString();
    }

    protected void doClose() {
        // Only unhooks the publisher from its channel; the Channel object itself is not closed
        // here.
        publisher_.setChannel( null );
    }

}
