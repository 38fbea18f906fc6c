package ch.ralleren.jms.tool;

/**
 * Gathers statistics about events and prints results if asked.
 * <p>
 * Call handleEvent as many times as needed; statistics
 * are printed on the standard err stream
 * when <code>print()</code> is called.
 * The clock for a new run is reset when <code>reset()</code> is called.
 */
public class EventStatistics {

	// STATE info
	
	private String noun_;
	
	/**
	 * Must be nonzero: handleEvent takes a modulo by it, and also by printInterval_, which is set
	 * from it.
	 */
	private int intervalSize_;			// how many events in a calculation interval
	
	private int  intervalNumEvents_;	// num events so far at current interval
	private long intervalStartTime_;	// start of current interval

	private int  totalNumEvents_;		// num events so far overall
	private boolean startClockAtFirstEvent_ = true;
										// otherwise, at manual reset()
	private long totalStartTime_;		// start of overall processing

	// momentum factor for floating weighted averages
	private float momentum_ = 0.4f;
	
	// measurements for most recently completed interval
	
	private float elapsedSeconds_ = 0; // in previous interval
	private float lastIntervalOPS_ = 0;	// ops in previous interval
	
	// results of current statistics
	private float averageOPS_;			// ops moving calculation
	/**
	 * Highest single-interval rate since the last reset(), not the highest moving average.
	 */
	private double bestOPSSoFar_;		// ops best performance so far
	
	private boolean logBestPerformance_ = false;
	
	private int printInterval_;

	//------------------------------------------------------------
	// CONSTRUCTOR
	//------------------------------------------------------------

	/**
	 * Constructs an EventStatistics.

	 * @param intervalSize how many events in a measurement interval;
	 *		the primary events reported on are performance 
	 *		values for such intervals.
	 */
	public EventStatistics(String noun, int intervalSize) {
		intervalSize_ = intervalSize;
		
		printInterval_ = intervalSize_;

		noun_ = noun;

		totalNumEvents_ = 0;
		totalStartTime_ = System.currentTimeMillis();

		reset();
	}

	//------------------------------------------------------------
	// PUBLIC METHODS
	//------------------------------------------------------------

	/**
	 * Specify that interval and total startup clocks should start at
	 * the first event, instead of a manual call to reset.
	 * @param value	should the clocks start at the first event (unless
	 *	an explicit call to reset() is made first
	 * 
	 */
	public void setStartClockAtFirstEvent(boolean value) {
		startClockAtFirstEvent_ = value;
	}
	
	/**
	 * Reset statistics to be ready for starting a new set of measurements
	 */
	public void reset() {
		intervalNumEvents_ = 0;
		intervalStartTime_ = System.currentTimeMillis();

		lastIntervalOPS_ = 0;
		averageOPS_ = 0;
		
		// reset() clears the interval and best figures, but never totalNumEvents_ or
		// totalStartTime_.
		bestOPSSoFar_ = 0;
	}

	/**
	 * Get accessors
	 * <p>
	 * Note that the primary stats, i.e. MSGS/SEC stats, will be 
	 * maintained on a "per interval" basis, and thus when handleEvent
	 * is called and a new interval is started, then these get reset and
	 * maintained anew until then next new interval (and so on).
	 * <p>If the total number of events handled during a multiple-event-interval
	 * is more than the minimum interval size, then all of these intermediate 
	 * calculations will be done,
	 * only the states after the final event will be reflected in the
	 * result states query.
	 * <p>
	 * Total states will however reflect the entire time/num values.
	 * @return a description of the type of message being handled (plural),
	 *		i.e. "<noun>/sec"; initialized by the constructor
	 */
	public String getNoun() { return noun_; }
	/** Gets the time a current interval started */
	public long getIntervalStartTime() { return intervalStartTime_; }
	/** Gets the number of events for a particular interval */
	public int getIntervalNumEvents() { return intervalNumEvents_; }
	/** Gets the time overall stats started */
	public long getTotalStartTime() { return totalStartTime_; }
	/** Gets the number of events for the entire run */
	public int getTotalNumEvents() { return totalNumEvents_; }

	/**
	 * Calculate statistics of a particular event
	 * <p>
	 * It may be understood that this function is called
	 * AFTER the actual event (i.e. publishing a message)
	 * has already been invoked. Thus, statistics are
	 * updated for the situation after this event was created.
	 * <p>
	 * If this results in an interval completed, then the statistics
	 * of the last interval are marked as completed until the next
	 * interval's completion, and are available to queries.  For example,
	 * if the performance values are queried AFTER this event
	 * has been handled, and this event began a new interval,
	 * then the values calculated for the last interval will be returned.
	 */
	public void handleEvent() {
		// Only before the very first event: both clocks restart here, so setup time before that
		// event is not counted in the interval or the totals.
		if (totalNumEvents_ == 0 && startClockAtFirstEvent_) {
			totalStartTime_ = System.currentTimeMillis();
			reset();
		}
		totalNumEvents_++;

		intervalNumEvents_++;
		
		// intervalNumEvents_ keeps counting across intervals and is cleared only by reset(), so
		// the modulo marks every boundary. Example: with size 100, events 100, 200, 300 and so on
		// each close an interval.
		if ((intervalNumEvents_ % intervalSize_) == 0) {
			computeIntervalStatistics();
		}
		
		// printInterval_ equals intervalSize_, so a print follows each computed interval. When
		// logBestPerformance_ is false, every boundary prints.
		if ((intervalNumEvents_ % printInterval_) == 0 &&
				(!logBestPerformance_ || averageOPS_ > bestOPSSoFar_))
			print();

	}
	
	private void computeIntervalStatistics() {
		long now = System.currentTimeMillis();
		
		// calculate the interval values
		elapsedSeconds_ = Math.max(now - intervalStartTime_, 1L) / 1000.0f;
		intervalStartTime_ = now; // reset interval course
		lastIntervalOPS_ = (float)intervalSize_ / elapsedSeconds_;
		// averageOPS_ == 0 serves as the marker that no interval has completed since reset().
		if (averageOPS_ == 0) {
			// new run
			averageOPS_ = lastIntervalOPS_;
		} else {
			// merge with momentum
			// newAve = momentum*lastIntervalOPS_
			//			+ (1-momentum)*oldAve.
			// so 0 gives uniform average; 1 counts only most recent.
			averageOPS_ = (1-momentum_)*averageOPS_ + momentum_*lastIntervalOPS_;
		}
		if (lastIntervalOPS_ > bestOPSSoFar_)
			bestOPSSoFar_ = lastIntervalOPS_;

	}
	
	/**
	 * Prints performance to standard err
	 */
	public void print() {
		// Stays 0 until the first interval has completed.
		if (elapsedSeconds_ == 0) {
			System.err.println("No completed interval yet.");
		} else {
		// will be stats just ending
		System.err.println(intervalSize_ + " " + noun_ + " in "
							+ elapsedSeconds_
							+ " seconds = "
							+ lastIntervalOPS_ + "/sec, moving ave "
							+ averageOPS_ + "/sec");
		}
	}
	
	public void printTotals() {
		long now = System.currentTimeMillis();
		// overall average
		float totalElapsedSeconds = (float)(now-totalStartTime_)/1000;
		// Example: 5000 events in 2.5 s gives 2000/sec. With no events and no elapsed time this is
		// 0/0, which is NaN.
		float ops = (float)totalNumEvents_/totalElapsedSeconds;
		System.err.println("TOTAL "+totalNumEvents_+ " " + noun_ + " in "
							+ totalElapsedSeconds
							+ " seconds = ave "
							+ ops + "/sec, best interval = "
							+ bestOPSSoFar_ + "/sec.");
	}
}
