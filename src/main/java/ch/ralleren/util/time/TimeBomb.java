package ch.ralleren.util.time;

import ch.ralleren.util.log.Log;

/**
 * Class that exits with status 1 if it is not stopped
 * after a specified timeout.
 * <p>
 * 
 * Very useful for testing, e.g., to make sure that a shutdown test 
 * finishes within specified time bounds.
 * <p>
 * 
 * Usage example from a JUnit test:
 *<pre>
 *
 * public void testShutdown()
 * {
 *     TimeBomb bomb = new TimeBomb(20 * 1000);
 *     
 *     //... test code ...
 *     
 *     bomb.printAndStop();
 * }
 *</pre>
 */
public class TimeBomb extends Thread {
    private static final Log log_ = Log.getLog("TimeBomb");
    private long start_;
    private long expiry_;
    private boolean pleaseStop_ = false;

    /**
     * @param expiry milliseconds until the program should exit.
     * @param startNow if true, the countdown starts immediately.
     * <p>
     * If false, you must call start() explicitly to start
     * the TimeBomb countdown.
     */
    public TimeBomb(long expiry, boolean startNow) {
	// 0 means the countdown has not started; print() relies on this.
	start_ = 0L;
	expiry_ = expiry;

	// With startNow false, the bomb never fires unless the caller invokes start().
	if (startNow) {
	    start();
	}
    }

    /**
     * @param expiry milliseconds until the program should exit.
     */
    public TimeBomb(long expiry) {
	this(expiry, true);
    }

    public void run() {
	// The countdown begins when the thread runs, not at construction.
	start_ = System.currentTimeMillis();

	long now = start_;
	long l;

	// Ends when pleaseStop() was called or when the elapsed time reaches expiry_. Example: with an
	// expiry of 20000, the process exits once 20 s pass without pleaseStop().
	while (!pleaseStop_ && (l=now - start_) < expiry_) {
	    try {
		Thread.sleep(expiry_ - l);
	    } catch(InterruptedException e) {}

	    now = System.currentTimeMillis();
	}

	if (!pleaseStop_) {	
	    log_.warn("exiting in error: did not terminate within "
		      + (expiry_ / 1000) + " seconds."); 
	    // This exits the whole JVM, including any test runner it runs in.
	    System.exit(1);
	}
    }


    /**
     * Just logs elapsed time since start().
     * Does not defuse the bomb.
     */
    public void print() {
	if (start_ == 0) {
	    log_.warn("never started");
	} else {
	    long now = System.currentTimeMillis();
	    long elapsed=now - start_;

	    // Elapsed time is truncated to whole seconds, e.g. 2999 ms logs 0.
	    log_.info("defused: completed normally in " 
		      + (elapsed / 1000) + " secs.");
	}
    }

    /**
     * Just logs elapsed time since start(),
     * then defuses the bomb.
     */
    public void printAndStop() {
	print();
	pleaseStop();
    }

    /**
     * Defuses the bomb if called before expiry. The interrupt wakes run() from its sleep so it
     * sees the flag sooner.
     */
    public void pleaseStop() {
	pleaseStop_=true;
    
	// Just in case.
	interrupt();
    }
}
