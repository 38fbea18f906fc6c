package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.AlreadyRegisteredException;
import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.NotRegisteredException;
import ch.ralleren.ibus.protocol.event.ProtocolEvent;
import ch.ralleren.util.FIFOQueue;
import ch.ralleren.util.log.Log;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/**
  * Central queueing and dispatching point in the iBus protocol stack. It supports 
  * a variety of thread models (a single thread, a pool of threads, a thread for 
  * each ChannelURL) and primitive throttling support as well as bypassing of the
  * thread handling for certain events.
 */
public class DISPATCH extends ProtocolObject {
    public DISPATCH() {super("DISPATCH"); }

    /**
      * Reads the configuration values threadPerRequest, threadPool, threadPerChannel,
      * poolSize, throttling, highmark and lowmark and decides
      * the type of threading to be used. Synchronous call.
     */
    public synchronized void dnInit() 
    {
        // Only these configuration names are accepted; flags take 0 or 1.
        checkNameValueList("threadPerRequest threadPool threadPerChannel throttling highmark lowmark poolSize");
        Integer intVal;
        if ((intVal = getValueAsInt("threadPerRequest")) != null) {
            log_.info("dnInit: setting threadPerRequest to " , intVal);
            if (intVal.intValue() != 1 && intVal.intValue() != 0)
                log_.panic("dnInit: threadPerRequest must 1 or 0");
            threadPerRequest_ = intVal.intValue() == 1;
        }
        if ((intVal = getValueAsInt("threadPool")) != null) {
            log_.info("dnInit: setting threadPool to " , intVal);
            if (intVal.intValue() != 1 && intVal.intValue() != 0)
                log_.panic("dnInit: threadPool must 1 or 0");
            threadPool_ = intVal.intValue() == 1;
        }
        if ((intVal = getValueAsInt("threadPerChannel")) != null) {
            log_.info("dnInit: setting threadPerChannel to ", intVal);
            if (intVal.intValue() != 1 && intVal.intValue() != 0)
                log_.panic("dnInit: threadPerChannel must 1 or 0");
            threadPerChannel_ = intVal.intValue() == 1;
        }
        if ((intVal = getValueAsInt("poolSize")) != null) {
            log_.info("dnInit: setting poolSize to ", intVal);
            // Taken as configured; values of zero or less fail the check below.
            poolSize_ = intVal.intValue();
            if (poolSize_ <= 0)
                log_.panic("dnInit: poolSize must be > 0");
        }
        if ((intVal = getValueAsInt("throttling")) != null) {
            log_.info("dnInit: setting throttling to ", intVal);
            if (intVal.intValue() != 1 && intVal.intValue() != 0)
                log_.panic("dnInit: throttling must 1 or 0");
            throttlingEnabled_ = intVal.intValue() == 1;
        }
        if ((intVal = getValueAsInt("highmark")) != null) {
            log_.info("dnInit: setting highmark to ", intVal);
            highWaterMark_ = intVal.intValue();
            if (highWaterMark_ <= 0)
                log_.panic("dnInit: highWaterMark_ must be > 0");
        }
        if ((intVal = getValueAsInt("lowmark")) != null) {
            log_.info("dnInit: setting lowmark to " , intVal);
            lowWaterMark_ = intVal.intValue();
            if (lowWaterMark_ <= 0)
                log_.panic("dnInit: lowWaterMark_ must be > 0");
        }

        // The shared queue is always created. In per-channel mode getQueue never returns it.
        createQueue(ChannelURL.NULL_URL);
        // threadPool and threadPerChannel may both be set. The pool is then built here, and
        // dnSubscribe still adds a queue and thread per channel.
        if (threadPerRequest_ && (threadPool_ || threadPerChannel_))
            log_.panic("dnInit: cannot combine thread policies");
        if (threadPerRequest_) {
            log_.info("dnInit: creating a thread per request");
            Thread t = new DISPATCH_Thread(this, 
                                           getQueue(ChannelURL.NULL_URL), true);
            t.start();
            threads_.put(ChannelURL.NULL_URL, t);
        }
        else if (threadPool_) {
            log_.info("dnInit: creating a pool of " + poolSize_, " threads");
            // All pool threads take events from the same NULL_URL queue.
            for (int i = 0; i < poolSize_; i++) {
                Thread t = new DISPATCH_Thread(this, 
                                               getQueue(ChannelURL.NULL_URL),
                                               false);      
                t.start();
                threads_.put(t, t);
            }
        }
        else if (threadPerChannel_) {
            log_.info("dnInit: creating a thread per channel");
                // threads are spawned for each channel as needed
        }
        else {
            log_.info("dnInit: creating a single thread");
            Thread t = new DISPATCH_Thread(this, 
                                           getQueue(ChannelURL.NULL_URL),
                                           false);      
            t.start();
            threads_.put(ChannelURL.NULL_URL, t);
        }
        if (below() != null)  below().dnInit();
    }

    /**
     * Level: TPY
     * Operation Type: synch
     * <BR><BR>
     * Waits for the DispatchHandler buffers to become 
     * drained, then invokes dnFlush() on the DispatchHandler 
     * below -- preserves order.
     */
    public void dnFlush() 
    {
        log_.info("dnFlush: waiting for input queues to drain...");
        // Waits for each queue in turn. Events arriving meanwhile in an already drained queue are
        // not waited for.
        for (Enumeration e = channelQueues_.elements(); e.hasMoreElements();)
            ((FIFOQueue)e.nextElement()).waitTillEmpty();
        log_.info("dnFlush: done.");
        if (below() != null) 
            below().dnFlush();
    }

    /**
     * Level: TPY
     * Operation Type: synch
     * <BR><BR>
     * Terminates each dispatch thread, then 
     * calls the inherited dnTerminate().
     */
    public void dnTerminate()
    {
        log_.info("TERMINATE");
        // Stops every thread recorded in threads_ before the base class terminates.
        for (Enumeration list = threads_.elements(); 
                                            list.hasMoreElements(); ) {
            log_.info("TERMINATE...");
            DISPATCH_Thread t = (DISPATCH_Thread) list.nextElement();
            t.terminate();
        }
        log_.info("DONE");
        super.dnTerminate();
    }

    /**
     * Level: TPY
     * Operation Type: synch
     * <BR><BR>
     * If a thread is needed for each ChannelURL, 
     * creates a queue and a new thread for this 
     * ChannelURL; otherwise does nothing. Invokes 
     * dnSubscribe(channel, prop) on the DispatchHandler below.
     */
    public synchronized void dnSubscribe(ChannelURL channel, Dictionary prop)
       	        throws AlreadyRegisteredException, CommunicationException {
        // The queue is keyed by the channel topic, so subscribing two channels with the same topic
        // panics in createQueue.
        if (threadPerChannel_) {
            createQueue(channel);
            Thread t = new DISPATCH_Thread(this, getQueue(channel), false);
            t.start();
            threads_.put(channel, t);
        }
        if (below() != null) 
            below().dnSubscribe(channel, prop);

    }

    /**
     * Level: TPY
     * Operation Type: synch
     * <BR><BR>
     * If a thread is needed for each ChannelURL, 
     * otherwise, does nothing. If the thread which is 
     * being unsubscribed is itself, logs a message, 
     * otherwise waits until the thread's queue is empty 
     * and disposes of the queue. Removes the queue from 
     * the list of channel queues and terminates the thread 
	 * Invokes dnUnsubscribe(channel, prop) on the DispatchHandler below.
	 */
    public synchronized void dnUnsubscribe(ChannelURL channel, Dictionary prop) 
                    throws NotRegisteredException, CommunicationException {
	    if (threadPerChannel_ && threads_.containsKey(channel)) {
	        DISPATCH_Thread t = 
                        (DISPATCH_Thread) threads_.remove(channel);
        	// When the channel's own dispatch thread unsubscribes, waiting for its queue would
        	// block on itself. The queue is then removed without draining.
        	if (t == Thread.currentThread()) {
            	log_.junk("dnUnsubscribe within dispatch thread.");
        	}
        	else {
            	getQueue(channel).waitTillEmpty();
            	getQueue(channel).dispose();
        	}
        	removeQueue(channel);
        	t.terminate();
    	}    	
        if (below() != null)  
            below().dnUnsubscribe(channel, prop);
	}

    /**
     * Level: TPY
     * Operation Type: asynch
     * <BR><BR>
     * Events with id 8 are passed straight up. All other 
     * events are put into the queue of their destination, 
     * unless that queue is missing or disposed of. Tells the 
     * protocol object below to throttle if the queue grows 
     * beyond the high water mark.
     * @param event The event to be handled.
     */
    public void upHandleEvent(ProtocolEvent event) 
    {
        event.id();

        // Events with id 8 skip queueing and throttling and run on the caller's thread.
        if (event.id() == ProtocolEvent.evView)  
        { // direct pass-through 
            if (above() != null)
                above().upHandleEvent(event);
            return; // don't honour queue, etc..;
        }

        FIFOQueue qu = getQueue(event.getDestination());
        // With no queue the event is dropped: in per-channel mode the channel is not subscribed,
        // otherwise dnInit has not run.
        if (qu == null) return;
        synchronized (qu) 
        {
            // Events for a disposed queue are silently dropped.
            if (qu.isDisposed())
                return;
            qu.put(event);
            // Throttling is requested once per crossing. With highmark 50, the put that makes 51
            // queued events calls dnThrottle(true). throttling_ then blocks repeats until
            // setThrottling clears it.
            synchronized (throttleLock_) {
            if (throttlingEnabled_ && qu.size() > highWaterMark_ && ! throttling_ && below() != null) { 
                  // Warns only if the queue is already above twice the high mark, e.g. 101 with
                  // highmark 50, when throttling starts.
                  if (qu.size() > 2 * highWaterMark_) {
                        log_.warn("putEvent: events are accumulating: " + qu.size());
                  }
                  log_.info("upHandleEvent: throttling incoming messages");
                  below().dnThrottle(true);                  
                  throttling_ = true;
            }
            }
        }
    }

    /**
     * Level: TPY
     * Operation Type: synch
     * <BR><BR>
     * Returns the lowWaterMark_ value. 
	 * @return lowWaterMark_
	 */
	public int getLowWaterMark() 
	{
        return lowWaterMark_;
    }

    /**
     * Level: TPY
     * Operation Type: synch
     * <BR><BR>
     * Returns true if threaPerRequest_ has been set. 
	 * @return threadPerRequest_
	 */
	public boolean isThreadPerRequest() 
	{
        return threadPerRequest_;
    }

    /**
     * Level: TPY
     * Operation Type: synch
     * <BR><BR>
     * Returns true if threadPool_ has been set. 
     * @return threadPool_
	 */
	public boolean isThreadPool() 
	{
        return threadPool_;
    }

    /**
     * Level: TPY
     * Operation Type: synch
     * <BR><BR>
     * Returns the size of the pool of threads. 
     * @return poolSize_
     */
    public int getPoolSize() 
    {
        return poolSize_;
    }

    /**
     * Level: TPY
     * Operation Type: synch
     * <BR><BR>
     * Creates a new queue for the requested ChannelURL, 
     * provided one does not already exist. If a queue 
     * does already exists, panics, otherwise returns the queue. 
     * @param channel The ChannelURL requested
     * @return The new FIFO queue.
     */
    protected synchronized FIFOQueue createQueue(ChannelURL channel) 
    {
        FIFOQueue ret;
        // Queues are keyed by topic. An existing queue under that key is already replaced when the
        // panic is raised.
        if (channelQueues_.put(channel.getTopic(), ret = new FIFOQueue(-1))
            != null)
            log_.panic("createQueue: internal error for channel ", channel);
        return ret;
    }

    /**
     * Level: TPY
     * Operation Type: synch
     * <BR><BR>
     * Removes the queue associated with the provided 
     * ChannelURL. If there is no such queue, panics.
     * @param channel The ChannelURL in question.
     */
    protected synchronized void removeQueue(ChannelURL channel) 
    {
        if (channelQueues_.remove(channel.getTopic()) == null)
            log_.panic("removeQueue: internal error");
    }

	/**
     * Level: TPY
     * Operation Type: synch
     * <BR><BR>
     * Returns the appropriate queue for the ChannelURL 
     * given. If there is no thread per channel, returns 
     * the queue for ChannelURL NULL_URL.
     * @param channel The ChannelURL of interest.
     * @return The requested queue.
     */

	protected synchronized FIFOQueue getQueue(ChannelURL channel) 
	{
        // Outside per-channel mode every channel maps to the shared NULL_URL queue.
        if (! threadPerChannel_) channel = ChannelURL.NULL_URL;
	    return (FIFOQueue) channelQueues_.get(channel.getTopic());
    }

	/**
     * Level: TPY
     * Operation Type: synch
     * <BR><BR>
     * Sets the boolean throttling_ to reflect whether 
     * the DISPATCH is throttling. 
	 * @param t The value throttling_ will be set to.
	 */
	protected void setThrottling(boolean t) 
	{
        throttling_ = t;
    }

    /**
     * Level: TPY
     * Operation Type: asynch
     * <BR><BR>
     * Returns true if the DISPATCH has been throttled. 
     * @return throttling_
     */
    protected boolean isThrottling() 
    {
        return throttling_;
    }

    private boolean threadPerRequest_ = false;
    private boolean threadPool_ = false;
    private boolean threadPerChannel_ = false;
    private int poolSize_ = 5;

    private int highWaterMark_ = 50;
    private int lowWaterMark_ = 10;

    private boolean throttlingEnabled_ = true;
    private volatile boolean throttling_ = false;
    private final Object throttleLock_ = new Object();

    private Hashtable channelQueues_ = new Hashtable();
    private FIFOQueue queue_ = new FIFOQueue(-1);
    private Hashtable threads_ = new Hashtable(); // channels and the dispatching threads


    public static final Log log_ = Log.getLog("DISPATCH", true);
}
