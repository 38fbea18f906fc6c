/*
 * Sends messages to the server for one destination. The producer registers with the server to
 * obtain its ID, takes message IDs from ranges the server allocates, waits while flow control has
 * stopped it, then packs each message and pushes it with its producer ID. Construction retries
 * registration until it succeeds without a ReconnectException, and restoreConnectionState repeats
 * it after a reconnect and discards the old ID range. flowStopped_ is read without a lock on the
 * fast path; startFlow and doClose notify waiters under the producer's monitor, and a waiting
 * produce rechecks isClosed after each wake-up.
 */
package ch.ralleren.jms.msrv;

import ch.ralleren.ibus.ChannelViewChangeListener;
import ch.ralleren.jms.IBusDestination;
import ch.ralleren.jms.IBusMessage;
import ch.ralleren.jms.ReconnectException;
import ch.ralleren.util.jmscommand.Command;
import ch.ralleren.util.log.Log;

import java.io.IOException;

import javax.jms.JMSException;

/** Message producer talking to the message server, with flow control. */

public class Producer extends ch.ralleren.jms.strategy.Producer
{
    private static Log log_ = Log.getLog("msrv.Producer");

    private IBusDestination dest_;
    private int id_;

    /**
     * The current ID range runs from nextMsgID_ to lastMsgID_ inclusive; starting at 0 and -1
     * makes nextMsgID_ - 1 equal lastMsgID_, so the first call requests a range.
     */
    protected long nextMsgID_ = 0;
    protected long lastMsgID_ = -1;
    /**
     * Number of IDs requested from the server per allocation.
     */
    protected int numMsgID_ = 1000;
    /**
     * Volatile so produce's unsynchronised check sees a change made by another thread.
     */
    private volatile boolean flowStopped_ = false;

    public Producer(Session session, IBusDestination dest)
	throws JMSException
    {
	super(session);
	dest_ = dest;
	boolean established = false;
	// Only ReconnectException is retried, with no limit; any other JMSException escapes the
	// constructor.
	while (!established)
	    try
	    {
		establishConnection();
		established = true;
	    }
	    catch (ReconnectException e)
	    {
		log_.warn("Server died while creating producer, retrying.");
	    }
    }

    // can throw ReconnectException
    private void establishConnection() throws JMSException
    {
	// leaving gracefully?: do not need to do anything
	if (isClosed()) return;

        boolean isPubSub = getMsrvConnection().isPubSub();

        // The command code and the field naming the destination both depend on whether the
        // connection is publish/subscribe.
        Command req = Command.create(isPubSub ? 16 : 20);
        req.setInteger(Command.FIELD_SESSION_ID, getMsrvSession().getID());
        req.setString(isPubSub ? Command.FIELD_TOPIC : Command.FIELD_QUEUE,
                      dest_.toString());
        Command result = getMsrvConnection().request(req);
        // A non-success reply is handed to ServerUtils.throwServerException.
        if (result.getType() != Command.CMD_SUCCESS)
            ServerUtils.throwServerException(result);

        // The ID is replaced on every registration, so after a reconnect the producer carries the
        // server's new ID; it is registered with the connection only once that ID is known.
        id_ = result.getInteger(Command.FIELD_PRODUCER_ID);
	getMsrvConnection().addProducer(this);

	// Check if we may send right away:
	if (result.getBoolean(Command.FIELD_STOP_PRODUCE))
	    stopFlow();
	else
	    startFlow();
    }

    private Connection getMsrvConnection()
    {
	return (Connection) getConnection();
    }

    private Session getMsrvSession()
    {
	return (Session) getSession();
    }

    public int getID()
    {
	return id_;
    }

    /** Called by connection to recreate state after a reconnect. */
    void restoreConnectionState() throws JMSException
    {
	// Removed before re-registering because establishConnection adds it again on success; the
	// finally block re-adds it on failure so the connection still tracks it.
	getMsrvConnection().removeProducer(this);
	boolean success = false;
	try
	{
	    establishConnection();
	    success = true;
	}
	finally
	{
	    if (!success)
		getMsrvConnection().addProducer(this);
	}
	// Discarding the range makes the next produce request fresh IDs from the server.
	nextMsgID_ = 0;
	lastMsgID_ = -1;
    }

    /** Called by flow controller to stop producing. */
    public void stopFlow()
    {
	log_.junk("stopFlow: ", "called");
	// No monitor is needed here because no waiter has to be woken when stopping.
	flowStopped_ = true;
    }

    /** Called by flow controller to start producing. */
    public void startFlow()
    {
	log_.junk("startFlow: ", "called");
	// notifyAll requires holding this object's monitor, which is also what produce waits on.
	synchronized (this)
	{
	    flowStopped_ = false;
	    notifyAll();  // notify all waiting for production credits to proceed
	}
    }

    private long assignMessageID() throws JMSException
    {
	// Request a new range of message IDs if necessary.
	if (nextMsgID_ - 1 == lastMsgID_)
	{
	    log_.info("assignMessageID: ", "requesting new message IDs from server");
	    // Example: after range 1000 to 1999 is used up, nextMsgID_ is 2000 and lastMsgID_ 1999, so
	    // a new range of numMsgID_ IDs is requested.
	    Command req = Command.create(Command.CMD_ALLOCATE_MESSAGE_IDS);
	    req.setInteger(Command.FIELD_NUMBER_OF_IDS, numMsgID_);

	    Command reply = null;
	    // Retries the allocation until a reply arrives, however many reconnects occur.
	    while (reply == null)
		try
		{
		    reply = getMsrvConnection().request(req);
		}
		catch (ReconnectException e)
		{
		    log_.warn("Server died while allocating message IDs, retrying.");
		}

	    nextMsgID_ = reply.getLong(Command.FIELD_FIRST_MESSAGE_ID);
	    lastMsgID_ = reply.getLong(Command.FIELD_LAST_MESSAGE_ID);
	    log_.info("assignMessageID: ", "Got range from " + nextMsgID_ + " to " + lastMsgID_);
	}

	// Returns the current ID and advances, so each ID in the range is handed out once.
	return nextMsgID_++;
    }

    public void produce(IBusMessage message) throws JMSException
    {
	// Compute message-id:
	long messageID = assignMessageID();

	// The ID is assigned before any wait for flow control.
	message.setJMSMessageID(messageID);

	// Wait for flow controller's publish permission.
	if (flowStopped_)
	    synchronized (this)
	    {
		// Looping rechecks the flag after every wake-up, including the notifyAll from doClose.
		while (flowStopped_)
		{
		    log_.junk("produce: Flow stopped, waiting.");
		    try {
			wait();
		    } catch(InterruptedException e) {
			// Restores the interrupt status cleared by the InterruptedException before failing the
			// send.
			Thread.currentThread().interrupt();
			throw new JMSException("Interrupted while in publish and stopped by flow control.");
		    }

		    // Wake up out of publish as well in case we're all closed now.
		    if (isClosed())
			throw new JMSException("Producer closed while in publish and stopped by flow control.");
		}
		log_.junk("produce: Flow started, proceeding.");
	    }

	// Pack message & command:
	try
	{
	    // The producer ID is added after packing, since packMessage knows only the message.
	    Command req = MessageUtils.packMessage(message);
	    req.setInteger(Command.FIELD_PRODUCER_ID, id_);
	    // Push the damn thing.
	    getMsrvConnection().push(req);
	}
	catch(IOException e)
	{
	    throw new JMSException("Error serializing or sending message: " + e.getMessage());
	}


	// Notify session in case of transactions
	if (getSession().getTransacted())
	    getSession().noteTransactedProduce(message, this);
    }

    /**
     * Deregisters, wakes any produce blocked by flow control so it can see the closed state, then
     * asks the server to drop the producer; a ReconnectException here is only logged.
     */
    protected void doClose() throws JMSException
    {
	getMsrvConnection().removeProducer(this);

	// wake up flow controller
	if (flowStopped_)
	    synchronized (this)
	    {
		notifyAll();
	    }

	Command req = Command.create(getConnection().isPubSub() ?
				     17 :
				     21);
        req.setInteger(Command.FIELD_PRODUCER_ID, id_);

	try
	{
	    getMsrvConnection().requestSuccess(req);
	}
	catch (ReconnectException e)
	{
	    log_.info("Server died while closing producer, not retrying.");
	}
    }

    /**
     * Channel view operations are not supported here; the methods below only log a warning.
     */
    public boolean providerHasViewChangeSupport() { return false; }

    public void addChannelViewChangeListener(ChannelViewChangeListener listener) throws JMSException
    {
        log_.warn("addChannelViewChangeListener: not available in this product.");
    }

    public void removeChannelViewChangeListener(ChannelViewChangeListener listener) throws JMSException
    {
        log_.warn("removeChannelViewChangeListener: not available in this product.");
    }

    public String getViewURL()
    {
        log_.warn("removeChannelViewChangeListener: not available in this product.");
        return "";
    }
}
