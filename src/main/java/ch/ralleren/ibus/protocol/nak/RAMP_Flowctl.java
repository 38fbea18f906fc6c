package ch.ralleren.ibus.protocol.nak;

import ch.ralleren.util.log.Log;
import ch.ralleren.util.time.NanoSleeper;

/**
* implement Receiver Aware Multi Peer flow ctl.
* has per-channel state.
*/
class RAMP_Flowctl implements FlowCtlStrategy {

    /** 
    * factor by which the delay is increased on high message loss.
    */
    private static final double slowStartFac_           = 1.8;

    /**
     * we only want to consider message loss above some level an indication
     * of message loss due to speed.
     */
    private static final double maxLossIncrement_  = 20.;

    /** Initial send delay */
    private static final long INITIAL_SEND_DELAY = 5000; // nanoseconds


    public RAMP_Flowctl(ChannelInfo ci) {
        ci_ = ci;
        if (ci.getEpochSize() <= 10)
            rounds_ = 1; 
        invAlpha_ = 1./((double) (ci.getEpochSize()/rounds_));
        alpha_ = 1. - invAlpha_;
    }

    /** do flow control */
    public void doFlowCtl() {
        // every rounds_ messages we calculate the delay
        if (ci_.getNumTotalSent() % rounds_ == 0) {
	    double numSent = (double) ci_.getNumTotalSent();
	    double numResent = (double) ci_.getNumTotalResent();
	    double delay = 3000.;

	    double resendRatio = numResent / numSent ;
	    int numReceivers_ = ci_.getNumReceivers();
	    if (numReceivers_ > 1) {
	        double aveResendRatio = resendRatio / numReceivers_;
	        resendRatio  = (aveResendRatio + resendRatio) /2.;
	    }
	    
	    if (numSent > 0) {
		// delay calculated from receiver ratio times weight to give
		// an idea of order of magnitude of time need to put between
		// messages
	        delay = (resendRatio * weight_) * 1000.;
	    }
        
	    log_.info("resendRatio=" + resendRatio + " * weight_ (" 
	            + weight_ + ") => theoretical delay " + delay);

	    // now adjust weight_
	    if (resendRatio > maxLoss_ && weight_ < maxWeight_) {
	        // increase the weight by 10%
	        log_.info("Increased weight by .1 to " + weight_);
	        weight_ *= 1.1;
	    } else if (resendRatio < maxLoss_ && weight_ > minWeight_)
	    {
	        weight_ *= 0.9;
	        log_.info("Decreased weight by .1 to " + weight_);
	    }

	    if (numResent <= oldNumResent_ + maxLossIncrement_) {
		// loss is below the threshold: smooth the old delay with the
		// theoretical one
		delay = alpha_ * oldDelayNanos_ + invAlpha_ * delay;
		log_.info("doFlowCtl: minor message loss, smooth old "
		          + "+ theoretical delay to " + delay);
	    } else { 
	        log_.info("doFlowCtl: high message loss. Slowing down by "
	                + slowStartFac_ + ". old delay was " + oldDelayNanos_);
		// message loss is too high, slow down
		oldDelayNanos_ *= slowStartFac_;
		delay = oldDelayNanos_;
	        log_.info("doFlowCtl: at high message loss, sets "
	                + "delay to " + delay);
	    }
	    if (delay > INITIAL_SEND_DELAY && delay > oldDelayNanos_) ;
	    setDelayNanos((long) delay);
	    oldNumResent_ = numResent;
        }
        // sleep after each send so that we don't blast the receiver with
        // bursts faster than we negotiated
        
        // we might need to wait an additional amount so that we
        // don't exceed the set delay between sends. It will be
        // between 0 and oldDelayNanos_.
        long millisSinceLastSend = ci_.millisSinceLastSend();
        long nanosToSleep = oldDelayNanos_ - (millisSinceLastSend * 1000);
        log_.junk("millisSinceLastSend = " + millisSinceLastSend 
                    + ", nanosToSleep=" + nanosToSleep);
        if (nanosToSleep > 0) {
            sleeper.sleepNanos(nanosToSleep);
            totalNanosSlept_ += nanosToSleep;
        }
    }
    
    private void setDelayNanos(long delay) {
        oldDelayNanos_ = delay;
        // logged divided by 1000
        oldDelayForLog_ = new Double(((double) oldDelayNanos_) / 1000.);
    }

    /**
    * Handle a new listener.
    */
    public void handleNewListener() {
        // new listener: back off to default
        if (oldDelayNanos_ < INITIAL_SEND_DELAY) {
            setDelayNanos(INITIAL_SEND_DELAY);
            log_.info("handleNewListener: back off to initial send delay of "
                        + oldDelayNanos_);
        } else {
            log_.info("handleNewListener: current send delay of "
                        + oldDelayNanos_ + " already long than inital value "
                        + INITIAL_SEND_DELAY);
        }
        
    }
            
    /** dump flow control statistics */
    public void dumpStatistics() {
        log_.note("current send delay       : ", oldDelayForLog_);
        log_.note("ms slept this interval   : " + (totalNanosSlept_/1000.));
        resetIntervalStatistics();
    }
            
    /** 
    * Reset the statistics of the current dump interval.
    */
    public void resetIntervalStatistics() {
        totalNanosSlept_ = 0;
    }

    //#################################################### 
    // Data Members
    //#################################################### 

    /** the number of nanoseconds that we pause after each send to sleep */
    private long oldDelayNanos_ = INITIAL_SEND_DELAY;
    // for logging
    private Double oldDelayForLog_ = new Double(oldDelayNanos_);
    private NanoSleeper sleeper = NanoSleeper.createSleeper();

    /** total nanos slept during this statistics dump interval */
    private long totalNanosSlept_ = 0;

    /** the old number of messages resent: used to check rate of adjustment */
    private double oldNumResent_ = 0;

    /* weight_ gets adjusted each time: increasing while the resend ratio is
    * above maxLoss_, decreasing while it is below.
    */

    /** maximum weight */
    private static final double maxWeight_    = 100.;

    /** minimum weight */
    private static final double minWeight_    = 40.;

    private final double alpha_;
    private final double invAlpha_;

    /**
    * The main constant. The resend ratio is multiplied by weight_ to compute
    * the theoretical delay between sends.
    */
    private static double weight_ = 100;

    /** max ratio lost/sent to consider while still sending */
    private static final double maxLoss_      = .07;

    /** maximum delay */
    private static final double maxDelay_     = 500.; // millis

    /** reset interval in seconds */
    private static final double resetInterval_ = 45. * 60.;

    /** don't reset counters */
    private static final boolean doResetCounters_ = false;

    /** 
    * number of messages between delay calculations
    */
    private static final int optimalRounds_ = 10; 
    private int rounds_ = optimalRounds_;


    ChannelInfo ci_ = null;
    public static final Log log_ = Log.getLog("RAMP_Flowctl", true);
}
