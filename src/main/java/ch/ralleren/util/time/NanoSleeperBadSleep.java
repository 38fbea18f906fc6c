package ch.ralleren.util.time;

import ch.ralleren.util.log.Log;

/**
 * The purpose of the <code>NanoSleeper</code> class family is handling
 * time intervals possibly smaller than one millisecond.
 * <p>
 * 
 * This class is used where <code>Thread.sleep(1)</code> sleeps noticeably
 * longer than one millisecond; it measures the time each
 * <code>sleep(1)</code> actually took and deducts it from the
 * accumulated time.
 */
public class NanoSleeperBadSleep extends NanoSleeper {

    private static final Log log_ = Log.getLog("NanoSleeperBadSleep");

    /**
     * This field is separate from NanoSleeper's private field of the same name.
     */
    private long nanosAccumulated_ = 0;
    
    /**
     * last actual sleep time reported by System.currentTimeMillis(),
     * initially 0, so we sleep at first in case nanos != 0
     */
    private long lastActualSleepMillis = 0;

    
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
    
    public void sleepNanos(long nanos) {

        // Zero returns at once. Other values, including negative ones, change the balance.
        if (nanos == 0) {
            return;
        }

        nanosAccumulated_ += nanos;

        // Computed once, before the loop; each pass deducts only the measured
        // sleep.
        long millis = nanosAccumulated_ / 1000;
        
        // Example: on the first call with 5000, the balance 5000 is at least 0. A sleep measured
        // at 2 ms leaves 3000, which is at least 2000, so another pass leaves 1000 and ends
        // the loop. The remaining balance carries into the next call.
        while (nanosAccumulated_ >= 1000 * lastActualSleepMillis) {

            // XXX: first reset before doing something that might get
            // interrupted
            //
            nanosAccumulated_ -= 1000;
            millisSlept_ += millis;
            
            long startSleep = System.currentTimeMillis();

            try {
                Thread.currentThread().sleep(1);
            }
            catch (InterruptedException e) {
                log_.info("sleepNanos: exception during sleep: ", e);
            }

            // This is a wall-clock delta in whole milliseconds, so it can be 0.
            lastActualSleepMillis = System.currentTimeMillis() - startSleep;

            log_.junk("Called sleep(1), actual elapsed=" + lastActualSleepMillis);

            nanosAccumulated_ -= 1000 * (lastActualSleepMillis - 1);
        }
    }
}
