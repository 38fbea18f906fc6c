package ch.ralleren.ibus.protocol.reach;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.protocol.REACH;
import ch.ralleren.util.log.Log;

import java.util.Hashtable;

/**
 * class containing the data tracked for each sender
 *
 */
public class SenderInfo {
    
    public static boolean GOT_HEARTBEAT = true;
    public static boolean GOT_NON_HEARTBEAT = false;

    /**
     * lower bound for the average heartbeat interval used in the
     * isTimeoutExpired method.
     */ 
    
    private static final long MIN_AVERAGE_HB_INTERVAL = 2000;
    
    public static final Log log_ = Log.getLog("reach.SenderInfo");
    private static final double HB_MOMENTUM = 0.8; // see doTimeStamp


    private ChannelURL url_ = null;
    private byte changeId_ = -1;
    private Hashtable mySubscriptions_ = new Hashtable();
    private long timeOfLastHeartbeat_ = -1;
    private long timeOfLastVitalSign_ = -1;
    private long averageHbInterval_ = 0; // self adjusting
    private REACH reach_ = null;
    
    public SenderInfo (ChannelURL url, byte changeId, REACH reach) {
        url_ = url;
        changeId_ = changeId;
        reach_ = reach;
        doTimeStamp(true);
    }
    
    public SenderInfo () {
        doTimeStamp(true);
    }
    
    public String toString () {
        StringBuffer sb = new StringBuffer (super.toString());
        sb.append (", url_=");
        sb.append (url_);
        sb.append (", changeId_=");
        sb.append (changeId_);
        sb.append (", mySubscriptions_.size=" + mySubscriptions_.size ());
        return new String (sb);
    }

    public synchronized void addSubscription (SubscriptionInfo su) {
        if (mySubscriptions_.containsKey (su.getChannel ())) {
            return;
        }
        if (mySubscriptions_.put (su.getChannel (), su) != null) {
            log_.panic ("addSubscription: internal error 1");
        }
    }

    public void removeSubscription (SubscriptionInfo su) {
        if (mySubscriptions_.remove (su.getChannel ()) == null) {
            log_.panic ("removeSubscription: internal error 1");
        }
    }

    /**
     * heartbeats update the average heartbeat interval used in
     * isTimeoutExpired; anything else only records a vital sign.
     */

    public void doTimeStamp (boolean isHeartbeat) {
	
	/** 
	 * we do not take the arithmetic mean but use some kind of momentum
	 * in taking the current average heartbeat time;
	 * the effect of this is an exponential smoothing of the hb 
	 * intervals.
	 */

	if (isHeartbeat) {
	    if (timeOfLastHeartbeat_ != -1) {
		long timeSinceHb = System.currentTimeMillis() - 
			timeOfLastHeartbeat_;
		if (averageHbInterval_ == 0) {
		    averageHbInterval_ = timeSinceHb; 
		} else {
		    averageHbInterval_ = (long) (HB_MOMENTUM*averageHbInterval_ +
			    (1-HB_MOMENTUM)*timeSinceHb);    
		}
	    }
	    timeOfLastHeartbeat_ = System.currentTimeMillis ();
	} else {
	    timeOfLastVitalSign_ = System.currentTimeMillis ();
	}
    }

    public long getAverageHbInterval () {
  	    return averageHbInterval_;
    }

    public long getTimeStamp () {
        return timeOfLastHeartbeat_;
    }
    
    public int getNumSubscriptions () {
        return mySubscriptions_.size();
    }
    
    public boolean isTimeoutExpired () {
 	long elapsedSinceHeartbeat = System.currentTimeMillis () - 
 		((timeOfLastVitalSign_ > timeOfLastHeartbeat_) ?
 			timeOfLastVitalSign_ : timeOfLastHeartbeat_);
 
	int missedHeartbeatThreshold = reach_.getTimeoutHeartbeats();
	
	if (averageHbInterval_ == 0) {
 	    // heartbeat interval not known: no timeout expiry can
	    // be estimated based on that 
 	    return (elapsedSinceHeartbeat > 60000);
	} else if (missedHeartbeatThreshold > 0) {
	    long aveHbInterval = (averageHbInterval_ < MIN_AVERAGE_HB_INTERVAL) ? MIN_AVERAGE_HB_INTERVAL : averageHbInterval_;
	    if (averageHbInterval_ < MIN_AVERAGE_HB_INTERVAL) {
		log_.info ("Imposing minimum average hb interval " + 
			MIN_AVERAGE_HB_INTERVAL + " instead of real average " +
			averageHbInterval_);
	    }
	    boolean result = ((elapsedSinceHeartbeat / aveHbInterval) > missedHeartbeatThreshold);
	    if (result) {
		log_.info ("isTimeoutExpired: evaluates to true");
		log_.info ("Elapsed since last heartbeat: " + 
			elapsedSinceHeartbeat);
		log_.info ("Ave actual hb interval      : " + aveHbInterval);
		log_.info ("Missed heartbeat threshold  : " + 
			missedHeartbeatThreshold);
	    }
 	    return result;
	} else { // plain timeout in ms
 	    return (timeOfLastHeartbeat_ + reach_.getTimeout() < 
		    System.currentTimeMillis ());
	}
    }

    public void setChangeId (byte id) {
        changeId_ = id;
    }
    
    public byte getChangeId () {
        return changeId_;
    }
    
    public ChannelURL getURL () {
        return url_;
    }
    
    public Hashtable getSubscriptions () {
        return mySubscriptions_;
    }
}
