package ch.ralleren.util.time;

import ch.ralleren.util.log.Log;

/**
 * Utility class for sleeping for intervals possibly smaller than one millisecond. 
 * <p>
 * 
 * The <code>NanoSleeperBadSleep</code> and <code>NanoSleeperGoodSleep</code>
 * classes contain the implementations of this functionality. Which one
 * is created depends on the measured sleep granularity. Other than that,
 * the behavior of the two classes is quite similar.
 * <p>
 * 
 * Since sleep granularity can be 1 msec or larger, we keep track of the
 * nanoseconds remaining after a sleep. These ns will be used by the next
 * sleep call.
 * <p>
 * 
 * FIXME XXX TODO BUG: Document threading issues, i.e., wait(),
 * resource loss on interrupts, etc.
 */

/*
  BUG: if sleepNanos() gets interrupted,
     we add the supposedly non-slept time to the cumulated sleep time.
     We should get the actual sleep time during the interrupt() in 
     sleepNanos() and cancel the right amount of time from the total time.
 */
public abstract class NanoSleeper {

    private static final Log log_ = Log.getLog("NanoSleeper");

    private long nanosAccumulated_ = 0;
    
    /**
     * Static, so all sleepers share it. It is overwritten on every createSleeper call and stores
     * the average sleep(1) time in ms times 1000.
     */
    private static long sleepGranularity_ = 0;

    /**
     * FIXME: for testing, remove
     */
    private long millisSlept_ = 0; 

    
    /**
     * Measures the granularity anew on each call, which blocks for about 120 ms.
     */
    public static NanoSleeper createSleeper() {
        NanoSleeper sleeper = null;

        determineSleepGranularity();

        // An average sleep(1) of 1.5 ms or more gives a value above 1000 and selects the bad-sleep
        // variant.
        if (sleepGranularity_ > 1000) {
            log_.info("createSleeper: creating NanoSleeperBadSleep");
            sleeper = new NanoSleeperBadSleep();
        }
        else {
            log_.info("createSleeper: creating NanoSleeperGoodSleep");
            sleeper = new NanoSleeperGoodSleep();
        }
        
        return sleeper;
    }

    protected NanoSleeper() {
    }

    /** 
     * FIXME: for testing, remove
     */
    public abstract void dumpStatistics();
    
    /**
     * Calls sleep(1) in a loop for at least 120 ms and averages the time. Example: 120 ms over 60
     * sleeps gives 2 ms per sleep, stored as 10 * 1000.
     */
    private static void determineSleepGranularity() {
        
        long testMillis = 120;

        long sleepStart = System.currentTimeMillis();
        long numSleeps = 0;

        long now;

        do {
            now = System.currentTimeMillis();
            numSleeps++;
            
            try {
                Thread.currentThread().sleep(1);
            }
            catch (InterruptedException e) {
                // XXX: ignore
            }
        }
        while (now - sleepStart < testMillis);
        
        long elapsed = now - sleepStart;
        double msPerSleep = (double)elapsed / numSleeps;

        // FIXME: need tighter guesses here
        
        if (msPerSleep < 1.5) {
            sleepGranularity_ = 1000;
        }
        else if (msPerSleep < 15) {
            sleepGranularity_ = 10 * 1000;
        }
        else if (msPerSleep > 22 && msPerSleep < 28) {
            sleepGranularity_ = 30 * 1000;
        }
        else {
            sleepGranularity_ = (long)(msPerSleep * 1000);
        }
        
        log_.info("Sleep granularity=" + sleepGranularity_);
    }
    
    public void sleepNanos(double nanos) {
        // The fraction is truncated, e.g. 2.9 becomes 2.
        sleepNanos((long)nanos);
    }

    public abstract void sleepNanos(long nanos);
}
