/*
 * Worker loop for ThreadPool: takes the highest-priority paused task from selectRunnable, runs it,
 * returns it through doneRunning, and deregisters through threadStopped once asked to stop.
 */
package ch.ralleren.util.thread;

class SchedulerThread extends Thread {
    private ThreadPool pool_;
    private boolean pleaseStop_ = false;

    public SchedulerThread(ThreadPool pool) {
	pool_ = pool;
    }

    public void pleaseStop() {
	pleaseStop_ = true;
    }

    public void run() {
	Task t;
	while (!pleaseStop_) {
	    ThreadPool.log_.info("SchedulerThread.run: getting new task.");
	    t = pool_.selectRunnable();
	    if (t == null && pleaseStop_) {
		break;
	    }

	    pool_.numTaskSwitches_++;
	    if (pool_.numTaskSwitches_ % 100 == 0) {
		ThreadPool.log_.info(pool_.numTaskSwitches_ + " task switches");
	    }
	    ThreadPool.log_.info("SchedulerThread.run: got and running task ", t);
	    boolean timeToSwitch = false;
	    // Repeats run on the same task until it has no work or another task waits in the paused
	    // list.
	    while (!timeToSwitch) {
		t.run();
		timeToSwitch = (pool_.threadsWaiting() || !t.hasWork());
	    }

	    pool_.doneRunning(t);
	}

	pool_.threadStopped(this);
	ThreadPool.log_.info("SchedulerThread.run: exiting.");
    }
}
