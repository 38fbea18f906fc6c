package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.protocol.event.ProtocolEvent;
import ch.ralleren.util.FIFOQueue;

/**
 * Thread which processes events sent to DISPATCH and sends these events
 * to the above object (event dispatcher). If `threadPerReq' is true (thread
 * per request), this object exists only until it has sent one event to the
 * above object, otherwise it will loop until disposed, sending all events
 * contained in the queue to the above object.
 */ 
class DISPATCH_Thread extends Thread {
    
    /**
     * Create a new DISPATCH thread.
     */ 
    DISPATCH_Thread(DISPATCH disp, FIFOQueue queue, boolean threadPerReq) {
        super("DISPATCH_Thread #" + ++instance_);
        dispatch_     = disp;
        queue_        = queue;
        threadPerReq_ = threadPerReq;
        setDaemon(true); 
        DISPATCH.log_.info("DISPATCH_Thread: created thread: ", getName());
    }
    
    /**
     * Terminate the dispatcher thread. 
     */ 
    void terminate() {
        keepRunning_ = false;
        queue_.dispose();
    }
    
    /**
     * Dispatch thread code.
     */
    public void run() {
        DISPATCH.log_.info("run: dispatcher thread started.");
        do {
            ProtocolEvent event;
            synchronized(queue_) {
                if(queue_.isDisposed()) break;
                event = (ProtocolEvent) queue_.get();
                if(event == null) break;
            }
            
            // ----------
            // if one-dispatcher-per-request-mode, create a thread before
            // sending up
            // ----------
            if(threadPerReq_) {
                Thread t = new DISPATCH_Thread(dispatch_, queue_, threadPerReq_);
                t.start();
            }

            synchronized(queue_) {
                if((queue_.size() <= dispatch_.getLowWaterMark()) && dispatch_.isThrottling()) {
                    DISPATCH.log_.info("run: unthrottling incoming messages");
                    dispatch_.dnThrottle(false);
                    dispatch_.setThrottling(false);
                }
            }
 
            if(dispatch_.above() != null) {
                dispatch_.above().upHandleEvent(event);
            }
        } while(!threadPerReq_ && keepRunning_);  // loop until disposed if not thread-per-request
        DISPATCH.log_.info("run thread terminating");
   }
   


   private DISPATCH dispatch_;
   private FIFOQueue queue_;
   private static int instance_ = 0;
   private boolean threadPerReq_;
   private boolean keepRunning_ = true;
}
