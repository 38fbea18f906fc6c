package ch.ralleren.util.thread;

import ch.ralleren.util.log.Log;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A simple thread pool that dispatches <code>Task</code>s by priority
 * to at most maxThreads_ scheduler threads.
 * <p>
 * 
 * Useful for scheduling essentially real-time events. 
 */
public class ThreadPool {

    public static final Log log_ = Log.getLog("ThreadPool");

    private String name_;
    private int maxThreads_;
    private long maxWaitMillis_;
	
    private boolean pleaseStop_ = false;

    /**
     * running_ maps each running task to the thread that runs it. threads_ stores each thread as
     * both key and value, so it acts as a set.
     */
    private Vector paused_ = new Vector();
    private Hashtable running_ = new Hashtable();
    private Hashtable threads_ = new Hashtable();

    /**
     * Highest number of tasks running at the same time, reported by getMaxRunning.
     */
    private int maxRunning_ = 0;

    /**
     * Incremented by the scheduler threads; it is only used to log every 100th switch.
     */
    int numTaskSwitches_ = 0;

    /**
     * Creates a new thread pool.
     *
     * @param maxThreads maximum number of threads to which
     * tasks are dispatched.
     * @param maxWaitMillis how many milliseconds an idle thread
     * waits before checking again for an active task.
     */
    public ThreadPool(String name, int maxThreads, int maxWaitMillis) {
      name_ = name;
	maxThreads_ = maxThreads;
	maxWaitMillis_ = maxWaitMillis;
    }

    /**
     * Same as above; with a default for maxWaitMillis.
     *
     * @param maxThreads maximum number of threads to which
     * tasks are dispatched.
     */
    public ThreadPool(String name, int maxThreads) {
      name_ = name;
	maxThreads_ = maxThreads;
	// Default idle wait is 60 seconds.
	maxWaitMillis_ = 60*1000;
    }

    public int getMaxThreads() {
	return maxThreads_;
    }

    /**
     * Sets the maximum number of threads available.
     * Setting to a number smaller than the number of already
     * running threads will cause some threads to be terminated.
     */
    public synchronized void setMaxThreads(int val) {
	int old = maxThreads_;
	maxThreads_ = val;

	// Add threads if wanted:
	if (maxThreads_ > old) {
	    // Starts at most one thread here; more start later as tasks are added or rescheduled.
	    startThreadMaybe();
	} else if (maxThreads_ < threads_.size()) {
	    // Stop some threads:
	    int numToStop = threads_.size() - maxThreads_;
	    Enumeration e = threads_.keys();

	    // Threads are only asked to stop. Each one leaves after its current task's turn, and
	    // threadStopped then removes it from threads_.
	    for(int i = 0; i < numToStop && e.hasMoreElements(); i++) {
		SchedulerThread t = (SchedulerThread)e.nextElement();
		t.pleaseStop();
	    }
	}
    }

    public long getMaxWaitMillis() {
	return maxWaitMillis_;
    }

    public synchronized void setMaxWaitMillis(long val) {
	maxWaitMillis_ = val;

	// Wake up waiting threads so they pick up the new wait time.
	notifyAll();
    }

    /**
     * Adds this <code>Task</code> to the paused list, from which
     * it gets scheduled. 
     * Never blocks.
     */
    public synchronized void addTask(Task t) {
	paused_.addElement(t);
	startThreadMaybe();
    }


    /**
     * Removes <em>only</em> t from this pool. You only need to call 
     * this method if t does not have a reference to this pool or if
     * it needs to be removed <em>before</em> it is done 
     * running.
     * <p>
     * If t is currently running, this method waits until it
     * has stopped running.
     */
    public synchronized void removeTask(Task t) {
	if (!paused_.removeElement(t)) {
	    // Not on paused. If it is running, then we have
	    // to wait until it is removed.
	    if (running_.get(t) != null) {
		// The mark makes doneRunning drop the task instead of pausing it. wait() releases the lock
		// so the scheduler thread can call doneRunning.
		t.setRemoved();
		// A task removing itself from its own run cannot wait for that run to end; doneRunning
		// drops it when the run returns.
		if (running_.get(t) == Thread.currentThread())
		    return;
		while (running_.get(t) != null) {
		    try {
			wait();
		    } catch(InterruptedException e) {}
		}

		return;
	    }

	    log_.info("removeTask: task neither running nor paused (may have exited.)");
	}
    }


    /**
     * Starts a new scheduler thread if the limit allows it and
     * there are more tasks than threads; otherwise wakes up waiting threads.
     */
    private synchronized void startThreadMaybe() {
	// Example: 2 threads with 1 task running and 2 paused gives 3 > 2, so a third thread starts if
	// maxThreads_ allows it.
	if (threads_.size() < maxThreads_ 
	    && running_.size() + paused_.size() > threads_.size()) 
	{
	    SchedulerThread t = new SchedulerThread(this);
	    threads_.put(t,t);
	    t.setName(name_ + ".thread" + threads_.size());
	    t.setDaemon(true);
	    t.start();
	} else {
	    notifyAll();
	}
    }

    /**
     * Returns the paused task with work and the highest priority. Ties go to the earliest task in
     * paused_, since only a strictly greater priority replaces best. Paused tasks without work
     * that are ready to exit or removed are dropped. Returns null only after stop().
     */
    synchronized Task selectRunnable() {
	while (!pleaseStop_) {
	    if (paused_.size() > 0) {
		Enumeration e = paused_.elements();
		Task best = null;
		while (e.hasMoreElements()) {
		    Task t = (Task)e.nextElement();
		    
		    if (t.hasWork()) {
			if (best == null || t.getPriority() > best.getPriority()) {
			    best = t;
			}
		    } else if (t.isReadyToExit() || t.isRemoved()) {
			paused_.removeElement(t);

			// Start over, it is too hard to implement
			// iteration of a Vector when removing elements:
			//
			e = paused_.elements();
			best = null;
		    }
		}

		if (best != null) {
		    paused_.removeElement(best);
		    // the value is the thread that runs the task (the one selecting it)
		    running_.put(best, Thread.currentThread());

		    int n=running_.size();
		    if (n > maxRunning_) {
			maxRunning_ = n;
		    }

		    return best;
		}
	    }

	    try {
		// Woken early by notifyAll from addTask, reschedule, doneRunning, threadStopped,
		// setMaxWaitMillis and stop.
		wait(maxWaitMillis_);
	    } catch(InterruptedException e) {}
	}

	return null;
    }

    /**
     * To be called when a blocked task gets unblocked, e.g.,
     * when a bufChannel gets data.
     */
    public synchronized void reschedule(Task t) {
	// A running task is skipped, because its own thread keeps running it while it has work.
	if (running_.get(t) == null && t.hasWork()) {
	    if (threads_.size() < maxThreads_) {
		startThreadMaybe();
	    } else {
		notifyAll();
	    }
	}
    }

    /**
     * For debugging.
     */
    public void print() {
	System.err.println("ThreadPool statistics for " + name_ + ": "
			   + paused_.size() + " tasks paused, "
			   + running_.size() + " running, num. threads " 
			   + threads_.size() + ".");
    }

    /**
     * Called by the scheduler thread after a task's turn. The notifyAll wakes removeTask waiters
     * and idle threads. The nested synchronized blocks re-enter the lock already held.
     */
    synchronized void doneRunning(Task t) {
	Object old = running_.remove(t);
	if (old == null) {
	    log_.panic("doneRunning: task wasn't in the running list?");
	}

	// Tasks that are neither ready to exit nor removed go back
	// to the paused list; the others are dropped.
	if (!t.isReadyToExit() && !t.isRemoved()) {
	    log_.info("Task ", t, " paused.");
	    synchronized(this) {
		paused_.addElement(t);
		notifyAll();
	    }
	} else {
	    log_.info("Task ", t, " exiting.");

	    synchronized(this) {
		notifyAll();
	    }
	}
    }

    synchronized void threadStopped(SchedulerThread thread) {
	Object old = threads_.remove(thread);
	if (old == null) {
	    log_.panic("threadStopped: thread " + thread + " unknown.");
	}
	// Wakes stop(), which waits for threads_ to become empty.
	notifyAll();
    }

    /**
     * Blocks until every scheduler thread has called threadStopped. A thread that is inside a
     * task's turn leaves only after that turn.
     */
    public synchronized void stop() {
      pleaseStop_ = true;

      Enumeration e = threads_.keys();
      while (e.hasMoreElements()) {
	  SchedulerThread t = (SchedulerThread)e.nextElement();
	  t.pleaseStop();
      }

      notifyAll();

      while(threads_.size() > 0) {
	try {
	    wait();
	} catch(InterruptedException ie) {}
      }
    }

    public int getMaxRunning() {
	return maxRunning_;
    }

    public void finalize() {
	stop();
    }

    /**
     * True whenever any task is paused, even one without work.
     */
    public boolean threadsWaiting() {
	return paused_.size() > 0;
    }
}
