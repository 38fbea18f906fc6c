package ch.ralleren.util.time;

import ch.ralleren.util.log.Log;

/**
 * The purpose of the <code>NanoSleeper</code> class family is handling
 * time intervals possibly smaller than one millisecond.
 * <p>
 * 
 * This class assumes that <code>Thread.sleep((long)millis)</code> will
 * truly sleep about <code>millis</code> milliseconds.
 * <p> 
 * 
 * Things we do not take into account in this <code>NanoSleeper</code> class:
 * <ul>
 * <li> The time it takes to do the actual work, e.g. to serialize a buffer
 * <li> Imprecise timing in general
 * </ul>
 */
public class NanoSleeperGoodSleep extends NanoSleeper {

    private static final Log log_ = Log.getLog("NanoSleeperGoodSleep");

    private long nanosAccumulated_ = 0;
    
    /** 
     * FIXME: for testing, remove
     */
    private long millisSlept_ = 0; 

    /** 
     * FIXME: for testing, remove
     */
    public void dumpStatistics() {
        System.err.println(super.toString());
        System.err.println("nanosAccumulated (ns) = " + nanosAccumulated_);
        System.err.println("total ms slept        = " + millisSlept_);
    }
    
    /**
     * Requests accumulate, and only whole multiples of 1000 units are slept while the remainder
     * carries over. Example: three calls of 400 sleep 0, 0, then 1 ms, leaving 200.
     */
    public void sleepNanos(long nanos) {

        // A negative value lowers the balance and delays later sleeps.
        if (nanos == 0) {
            return;
        }

        nanosAccumulated_ += nanos;

        if (nanosAccumulated_ >= 1000) {

            long millis = nanosAccumulated_ / 1000;

            // XXX: first reset before doing something that might get
            // interrupted
            //
            nanosAccumulated_ -= 1000 * millis;
            millisSlept_ += millis;

            try {
                // An interrupt ends the sleep early, but the full amount was already deducted
                // above.
                Thread.currentThread().sleep(millis);
            }
            catch (InterruptedException e) {
                log_.info("sleepNanos: exception during sleep: ", e);
                Thread.currentThread().interrupt();
            }
        }
    }
}
