package ch.ralleren.util.thread;

/**
 * Wrapper class for pausing threads.
 * <p>
 */
public class ThreadHelper {
    public static final ThreadHelper WAIT_UNTIL_EXIT = new ThreadHelper();

    boolean wait_ = false;

    /**
     * Blocks the caller until another thread calls resume(). The loop re-waits after spurious
     * wakeups and swallowed interrupts.
     */
    public synchronized void suspend() {
	wait_ = true;

	while (wait_) {
	    try {
		wait();
	    } catch (InterruptedException e) {
	    }
	}
    }

    public synchronized void resume() {
	wait_ = false;
	notifyAll();
    }


    /**
     *
     * Pauses, e.g., the current thread <code>millis</code>
     * milliseconds.
     */
    public static void sleep(long millis) {
	sleep(millis, 0);
    }

    /**
     * An interrupt ends the sleep early and is swallowed, so the caller may sleep less than asked.
     */
    public static void sleep(long millis, int nanos) {
	try {
	    Thread.sleep(millis, nanos);
	} catch (InterruptedException e) {
	}
    }

    /**
     * Same as sleep(), except that we re-sleep if we were interrupted
     * by another thread.
     *
     */
    public static void sleepExact(long millis) {
	// Example: sleepExact(100) interrupted after 40 ms sleeps again for the remaining 60 ms.
	long now = System.currentTimeMillis();
	long until = now + millis;
	boolean interrupted;
	do {
	    try {
	        interrupted = false;
		Thread.sleep(millis);
	    } catch (InterruptedException e) {
		interrupted = true;
		now = System.currentTimeMillis();
        	millis = until - now;
	    }
	} while (interrupted && millis > 0);
    }
}
