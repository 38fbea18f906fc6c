package ch.ralleren.ibus.protocol.mux;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.internal.PullContext;
import ch.ralleren.ibus.protocol.event.MessageEvent;
import ch.ralleren.util.log.Log;

import java.util.Vector;

/**
 * This class manages an outstanding pull() request: it collects the replies
 * and wakes up the waiting caller.
 * @see MUX
 * @see Connection
 */
public class Outstanding {

    public static final Log log_ = Log.getLog("mux.Outstanding", false);

    /**
     * Switch indicating infinite timeout
     */
    public static final int INF_TIMEOUT = -1;

    /**
     * The context of the pull request; its sender ID identifies this Outstanding
     */
    private PullContext pullContext_ = null;

    /**
     * The reply(s) to the pull() request
     */
    private Vector replies_ = new Vector();

    /**
     * Denotes the channel of this Outstanding object
     */
    private ChannelURL channel_ = null;

    /**
     * Time stamp of this Outstanding Object
     */
    private long timeStamp_ = -1;

    /**
     * Pull timeout in milliseconds
     */
    private long timeout_ = -1;

    /**
     * <code>true</code> as soon as <code>waitForReplies</code> was succesfully called
     */
    private boolean isWaiting_ = false;

    /**
     * Mutexes for pull/reply synch.
     */
    private Object isWaitingMutex_ = new Object();

    /**
     * Constructor to create an Outstanding object for a specified PullContext, a ChannelURL
     * and a timeout
     * @param pctx the PullContext (PullContext) for this pull() request
     * @param channel the ChannelURL of this push() request
     * @param timeout timeout for the pull request
     */
    public Outstanding(PullContext pctx, ChannelURL channel, long timeout) {

        pullContext_ = pctx;
        channel_ = channel;
        timeout_ = timeout;
        // Creation time in milliseconds since the epoch.
        timeStamp_ = System.currentTimeMillis();

    } //end ch.ralleren.ibus.protocol.mux.Outstanding.Outstanding(PullContext, ChannelURL, long)

    /**
     * Starts waiting for a reply to a previosly performed method::pull().
     * This suspends the caller until a reply is signalled or the timeout expires.
     * @return <code>MessageEvent[]<code> an array of reply (replies) associated to the called mode::pull() action,
     * depending on data / time contraints, this array might contains 0 to x  elements
     */
    public synchronized MessageEvent[] waitForReplies(boolean sendFailed) {
        // Releases a signalReply that is blocked waiting for this flag. This method holds this
        // object's monitor until wait() below releases it, so signalReply's notifyAll cannot run
        // before the wait and get lost.
        synchronized (isWaitingMutex_) {
            isWaiting_ = true;
            isWaitingMutex_.notifyAll();
        }

        //in case, an error occurred resp. an exception is thrown back to the caller
        if (sendFailed == true)
            return new MessageEvent[0]; //empty response

        //wait in any case of <code>timeout_</code> is set or not for the awaited event resp. receiver
        try {
            // wait(0) also waits without limit, so 0 behaves like INF_TIMEOUT. Other negative
            // values make wait throw IllegalArgumentException.
            if (timeout_ == INF_TIMEOUT)
                wait();
            else
                wait(timeout_);
        } //end try
        catch (InterruptedException ie) {
            log_.info("suspendCaller: ", ie);
            Thread.currentThread().interrupt();
        } //end catch

        // Reached on a signal or on timeout, so the array may be empty.
        return getReplies();
    } //end ch.ralleren.ibus.protocol.mux.Outstanding.waitForReplies(boolean)

    /**
     * Signals that a pull request completed, or a reply has arrived.
     * Note that it is important to hold the <code>isWaitingMutex_</code> in
     * order to avoid being notified before a call to <code>waitForReplies</code>
     */
    public void signalReply() {
        // Blocks until waitForReplies has started. If no caller ever waits, the calling thread
        // stays blocked.
        synchronized (isWaitingMutex_) {
            if (isWaiting_ == false) {
                try {
                    isWaitingMutex_.wait();
                } //end try
                catch (Exception e) {
                    log_.panic("signalReply: internal error: "+e);
                } //end catch
            } //end if
        } //end synchronized

        // Wakes the caller after the first signal; replies that come later are seen only through
        // getReplies.
        synchronized (this) {
            notifyAll();
        } //end synchronized
    } //end ch.ralleren.ibus.protocol.mux.Outstanding.signalReply()

    /**
     * Add a reply (pull() reply message) to this Outstanding.
     * This method gets typically called from within <code>Connection.run</code>
     * @param msg the received reply
     */
    public synchronized void addReply(MessageEvent msg) {
        replies_.addElement(msg);
    } //end ch.ralleren.ibus.protocol.mux.Outstanding.addReply(MessageEvent)

    /**
     * Returns an array of MessageEvent containing all replies so far.
     * @return the array of replies, empty if there are none
     */
    public synchronized MessageEvent[] getReplies() {
        // Copies the replies under the monitor, so later addReply calls do not change the returned
        // array.
        MessageEvent replyMsgs[] = new MessageEvent[replies_.size()];
        for (int i = 0; i < replies_.size(); i++) {
            replyMsgs[i] = (MessageEvent) replies_.elementAt(i);
        } //end loop
        return replyMsgs;
    } //end ch.ralleren.ibus.protocol.mux.Outstanding.getReplies()

    /**
     * Returns the channel of this Outstanding object
     */
    public ChannelURL getChannel() {
        return channel_;
    } //end ch.ralleren.ibus.protocol.mux.Outstanding.getChannel()

    /**
     * Returns the associated (pull-request-) sender's ID for
     * this Outstanding.
     * @return the sender ID of the associated pull context
     */
    public String getSenderID() {
        return pullContext_.getSenderID();
    } //end ch.ralleren.ibus.protocol.mux.Outstanding.getSenderID()

    /**
     * Returns the associated time stamp
     */
    public long getTimeStamp() {
        return timeStamp_;
    } //end ch.ralleren.ibus.protocol.mux.Outstanding.getTimeStamp()

} //end class ch.ralleren.ibus.protocol.mux.Outstanding
