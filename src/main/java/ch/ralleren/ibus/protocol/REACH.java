package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.AlreadyRegisteredException;
import ch.ralleren.ibus.BaseException;
import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.ChannelViewMember;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.NotRegisteredException;
import ch.ralleren.ibus.protocol.event.MessageEvent;
import ch.ralleren.ibus.protocol.event.ProtocolEvent;
import ch.ralleren.ibus.protocol.event.ViewEvent;
import ch.ralleren.ibus.protocol.reach.HbeatParam;
import ch.ralleren.ibus.protocol.reach.ReachHeartbeatEvent;
import ch.ralleren.ibus.protocol.reach.SenderInfo;
import ch.ralleren.ibus.protocol.reach.SubscriptionInfo;
import ch.ralleren.ibus.util.InetHelper;
import ch.ralleren.util.log.Log;
import ch.ralleren.util.thread.ThreadHelper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implementation of the heartbeat and detection of failures.
 * Heartbeats announce the local subscriptions; from incoming
 * heartbeats and messages view change events are delivered
 * for the locally subscribed channels.
 */
public class REACH extends ProtocolObject implements Runnable {

    public static final Log log_ = Log.getLog("REACH");

    public static final int INITIAL_TIMEOUT 
	= 1 * 60 * 1000; // = 1 minute

    // regId that means "not subscribed / not registered"
    private static final int NO_REGID = -1;
    
    // sequence number that means "empty subscription"
    static final int NO_SEQNUM = -1;
    
    // change id that means "no change id known yet"
    private static final byte NO_CHANGEID = (byte) -1;
    
    // bytes added is 4 to transport regId
    private static final int MY_BYTES_ADDED = 4;
    
    // all subscribed channels with some additional info
    // maps ChannelURL -> SubscriptionInfo
    private final Hashtable mySubscriptions_ = new Hashtable();
    
    // this is set by subscriptions to enforce deferral of
    // heartbeat updates for quickly changing subscriptions
    private long lastSubscription_ = -1;
    
    // last view per locally subscribed channel
    // maps ChannelURL -> (member URL -> SubscriptionInfo)
    private final Hashtable lastViews_ = new Hashtable();
    
    // this keeps all information about senders 
    // maps stack URL -> SenderInfo
    private Hashtable senderInfos_ = new Hashtable();
    
    // this stamp is updated whenever we change the cache
    // for heartbeat parameters
    private long cacheStamp_ = 1;
    private long oldCacheStamp_ = 0;
    
    // heartbeat interval in milliseconds 'hbeat'
    private int hbInterval_ = 4000; 		
    
    // default factor between 'hbeat' and 'timeout'
    private static final int HB_MULTIPLY = 5;
    
    // number of lost heartbeats after which we timeout a sender
    // 'timeoutheartbeats'
    private int timeoutheartbeats_ = 5;
    
    // timeout for lost heartbeats 'timeout'
    private int timeout_ = HB_MULTIPLY * hbInterval_;
    
    // maximum size of one heartbeat
    // 'maxhbeatsize'
    static final int DEFAULT_MAX_HBEAT_SIZE = 1460 * 5;
    
    /**
     * 1460 × 5 = 7300 bytes by default.
     */
    private int maxHbeatSize_ = DEFAULT_MAX_HBEAT_SIZE;
    
    // work in progress
    private int compression_ = 1;
    
    // how many rounds until we time out a subscription
    private int subscriptionLease_ = 3;
    
    // internal views are counted one up this one
    // increments by each new view change event
    private int nextViewId_ = 0;
    
    // the thread that continuously sends out heartbeats
    private Thread hbThread_ = null;
    
    // caches the heartbeat parameters sent in each round
    private final Vector hbeatParams_ = new Vector(10, 2);
    
    // registration id attached to published messages;
    // incremented whenever a talker is unregistered
    private int regId_ = 0;
    
    // to be communicated as next change id
    private byte changeId_ = NO_CHANGEID;
    
    // if == true, the hb runner continuously sends out heartbeats
    private boolean keepRunning_ = true;
    
    // possible roles that a member may have. May be combined.
    public static final byte ROLE_PUBLISHER = 1;
    public static final byte ROLE_SUBSCRIBER = 2;    
    
    // heartbeat channel URL and port
    private ChannelURL hbChannelURL_;
    private int hbChannelPort_ = 8733; // default
    
    public REACH() {
        super("REACH");
	try {
	    hbChannelURL_ = new ChannelURL(
		    "ibus://" + InetHelper.createPrivateMcast(
		    		"ibus.protocol.REACH") 
		    		+ ":" + hbChannelPort_ 
		    	      + "/ibus/protocol/REACH");
	} catch (MalformedURLException ue) {
	    log_.panic("REACH: internal error: " + ue);
	}
    }

    public int getSubscriptionLease() { 
	return subscriptionLease_;
    }
    
    public void setSubscriptionLease(int rounds) {
	subscriptionLease_ = rounds;
    }
    
    ChannelURL getHBChannelURL() {
	return hbChannelURL_;
    }
    
    public int getTimeoutHeartbeats() {
	return timeoutheartbeats_;
    }
    
    public void setTimeoutHeartbeats(int timeoutheartbeats) {
	timeoutheartbeats_ = timeoutheartbeats;
    }
    
    public int getTimeout() {
	return timeout_;
    }
    
    public void setTimeout(int timeout) {
	timeout_ = timeout;
    }
    
    public int getCompression() {
	return compression_;
    }
    
    protected Vector getHbeatParams() { 
	return hbeatParams_; 
    }
    
    public synchronized void dnInit() {
	Dictionary prop = new Hashtable();
	
	checkNameValueList("hbeat timeoutheartbeats timeout "
			+ "maxhbeatsize compression lease hbchanneladdr hbchannelport");

	Integer intval;
	String strval;
	
	if ((intval = getValueAsInt("hbeat")) != null) {
	    log_.info("dnInit: " + "setting hbeat to ", 
		    intval, " milliseconds");
	    if (intval.intValue() <= 0) {
		log_.panic("dnInit: hbeat must be > 0");
	    }
	    // Setting hbeat also resets timeout to 5 × hbeat, for example 4000 ms to 20000 ms. An
	    // explicit timeout parsed below overrides it.
	    hbInterval_ = intval.intValue();
	    // default timeout is a multiple of the heartbeat interval
	    timeout_ = HB_MULTIPLY * hbInterval_;
	}
	
	if ((intval = getValueAsInt("timeoutheartbeats")) != null) {
	    log_.info("dnInit: " + "setting timeoutheartbeats to ", 
		    intval, " milliseconds");
	    if (intval.intValue() <= 2) {
		log_.panic("dnInit: hbeat must be > 1");
	    }
	    timeoutheartbeats_ = intval.intValue();
	}
	
	if ((intval = getValueAsInt("timeout")) != null) {
	    log_.info("dnInit: " + "setting timeout to ", 
		    intval, " milliseconds");
	    if (intval.intValue() <= 0) {
		log_.panic("dnInit: timeout must be > 0");
	    }
	    timeout_ = intval.intValue();
	}
	
	if (timeout_ < hbInterval_) {
	    log_.warn("dnInit: timeout should be greater than hbeat. ", 
		    "Typically: timeout = 5 * hbeat");
	}
	
	if ((intval = getValueAsInt("maxhbeatsize")) != null) {
	    log_.info("dnInit: " + "setting maxhbeatsize to ", 
		    intval, " bytes");
	    if (intval.intValue() <= 0) {
		log_.panic("dnInit: maxhbeatsize must be > 0");
	    }
	    maxHbeatSize_ = intval.intValue();
	}
	
	if ((intval = getValueAsInt("compression")) != null) {
	    log_.info("dnInit: " + "setting compression to ", intval);
	    if (intval.intValue() < 1) {
		log_.panic("dnInit: compression must be > 0");
	    }
	    compression_ = intval.intValue();
	    if (compression_ > 1) {
		log_.warn("dnInit: the compression option " 
				+ "not implemented yet");
	    }
	}
	
	if ((intval = getValueAsInt("lease")) != null) {
	    log_.info("dnInit: " + "setting lease to ", 
		    intval, " rounds");
	    if (intval.intValue() <= 0) {
		log_.panic("dnInit: lease must be > 0");
	    }
	    subscriptionLease_ = intval.intValue();
	}
	
	if ((strval = getValueAsString("hbchanneladdr")) != null) {
	    log_.info("dnInit: " + "setting hbchanneladdr to ", strval);
	    // The port is read only together with hbchanneladdr. Otherwise the constructor's URL with
	    // port 8733 is kept.
	    if ((intval = getValueAsInt("hbchannelport")) != null) {
		log_.info("dnInit: " + "setting hbchannelport to ", intval);
		if (intval.intValue() <= 0) {
		    log_.panic("dnInit: hbchannelport must be > 0");
		}
		hbChannelPort_ = intval.intValue();
	    }
	    try {
		hbChannelURL_ = new ChannelURL(
			"ibus://" + strval 
			+ ":" + hbChannelPort_ 
			+ "/ibus/protocol/REACH");
	    } catch (MalformedURLException ue) {
		log_.panic("dnInit: hbchanneladdr property: " + ue);
	    }
	}

	log_.info("dnInit: hbChannelURL_ = ", hbChannelURL_);
	
	// init below layers
	if (below() != null) {
	    below().dnInit();
	}

	// register new stack with SenderInfo
	senderInfos_.put(getStack().getStackURL(), 
		 new SenderInfo(getStack().getStackURL(), 
			 	NO_CHANGEID, this));
	
        // subscribe to heartbeat channel
	if (below() != null) {
	    // These calls go straight to the layer below and bypass addSubscription. The heartbeat
	    // channel therefore never shows up in heartbeats or views. The talker is registered with
	    // the empty dictionary, and the two flags apply only to the subscribe.
	    try {
		below().dnRegisterTalker(hbChannelURL_, prop);
		prop.put("BOOT.NO_HANDSHAKE", Boolean.TRUE);
		prop.put("IPMCAST.NO_CHANNEL_THROTTLE", Boolean.TRUE);
		below().dnSubscribe(hbChannelURL_, prop);
	    } catch (BaseException e) {
		log_.panic("dnInit: internal error 1: " + e);
	    }
	}
	
	// start the heartbeat thread
	hbThread_ = new Thread(this);
	// The local SenderInfo is already in senderInfos_ before this thread starts. createView and
	// removeSubscription look it up.
	hbThread_.setName("REACH-RunnerThread");
	hbThread_.setDaemon(true);
	hbThread_.start();
    }
    
    public void dnPush(ChannelURL url, MessageEvent msg) 
	throws CommunicationException, NotRegisteredException {
	
	try {
            // Only events with id 2 carry the regId. upHandleEvent reads it back from the same id.
            if (msg.getEvent().id() == ProtocolEvent.evMessage) {
        	SubscriptionInfo si;
        	if ((si = (SubscriptionInfo)
        		mySubscriptions_.get(url)) != null) {
        	    // remember the sequence number
        	    // of the last message published on this channel
        	    si.setLastSeqNum((int) msg.getSeqNum());
        	    // Packed messages get nothing written here, although dnBytesAdded still counts 4
        	    // bytes for them.
        	    if (!msg.isPacked()) {
        		msg.outDataStream().writeInt(si.getRegId());
        	    }
        	} else {
        	    if (!msg.isPacked()) {
        		// A message on a channel that was never registered here still carries 4 bytes,
        		// with NO_REGID, so the reader's readInt stays aligned.
        		msg.outDataStream().writeInt(NO_REGID);
        	    }
        	}
            }
	} catch (IOException io) {
	    throw new CommunicationException(io.toString());
	}
	if (below() != null) {
	    below().dnPush(url, msg);
	}	    
    }

    public void dnTerminate() {
	keepRunning_ = false;
	super.dnTerminate();
    }    
    
    public synchronized void dnSubscribe(ChannelURL url, Dictionary prop)
	throws AlreadyRegisteredException, CommunicationException { 
	
        log_.info("dnSubscribe: ", url);

	addSubscription(url, NO_SEQNUM, ROLE_SUBSCRIBER);
	
	if (below() != null) {
	    below().dnSubscribe(url, prop);
	}
    }

    public synchronized void dnUnsubscribe(ChannelURL url, Dictionary prop)
	throws NotRegisteredException, CommunicationException { 

        log_.info("dnUnsubscribe: ", url);

	removeSubscription(url, ROLE_SUBSCRIBER);

	if (below() != null) {
	    below().dnUnsubscribe(url, prop);
	}
    }	

    public synchronized void dnRegisterTalker(ChannelURL url, Dictionary prop)
	throws AlreadyRegisteredException, CommunicationException { 

        log_.info("dnRegisterTalker: ", url);
        
        addSubscription(url, NO_SEQNUM, ROLE_PUBLISHER);
        
	if (below() != null) {
	    below().dnRegisterTalker(url, prop);
	}
    }
    
    public synchronized void dnUnregisterTalker(ChannelURL url, Dictionary prop)
	throws NotRegisteredException, CommunicationException { 

        log_.info("dnUnregisterTalker: ", url);
        
        // Raised before removal, so a later dnRegisterTalker on any channel announces a higher
        // regId. Receivers compare regIds to detect that the publisher registered again.
        regId_++;
        
	removeSubscription(url, ROLE_PUBLISHER);

	if (below() != null) {
	    below().dnUnregisterTalker(url, prop);
	}
    }    
    
    /**
     * 4 bytes for the regId plus whatever the lower layers add.
     */
    public int dnBytesAdded(MessageEvent msg) {
	return (below() == null) ? MY_BYTES_ADDED : 
	    MY_BYTES_ADDED + below().dnBytesAdded(msg); 
    }
    
    public void upHandleEvent(ProtocolEvent event) {
	
	if (event.id() == ProtocolEvent.evReachHeartbeat) {
	    ReachHeartbeatEvent hb = (ReachHeartbeatEvent) event;
	    // Only heartbeats created by this layer are consumed. Others are passed up unchanged.
	    if (hb.getCreator().equals(getName())) {
		processHeartbeatEvent(hb);
		return;
	    }
	} else if (event.id() == ProtocolEvent.evMessage) {
	    processMessageEvent((MessageEvent) event);
	}
	
	if (above() != null) {
	    above().upHandleEvent(event);
	}
    }
    
    public void run() {

	while (true) {
	    // dnTerminate only clears this flag. The thread ends at the next check and may still sleep
	    // up to one hbeat first.
	    if (keepRunning_ == false) { break; }
	    
	    long now = System.currentTimeMillis();
	    synchronized (this) {
	    // Params are rebuilt only when the subscriptions changed and none changed during the last
	    // 2000 ms. A burst of subscribe calls then causes a single rebuild.
	    if ((oldCacheStamp_ != cacheStamp_) 
		 && (lastSubscription_ + 2000 < now)) { 
		
		log_.junk("run: subscriptions cache needs updating");
		
		createHbeatParams();
		oldCacheStamp_ = cacheStamp_;
	    }	    
	    }
	
	    // The loop sends from a copy, so a rebuild in a later round does not change the list being
	    // sent.
	    Vector params = (Vector) hbeatParams_.clone();
	    for (int i = 0; i < params.size(); i ++) {
		if (keepRunning_ == false) { 
		    break; 
		}
	    
		ReachHeartbeatEvent hbeat =
		    new ReachHeartbeatEvent(getStack(), getName(), 
			                     hbChannelURL_, 
			                     NO_SEQNUM);
		hbeat.setParam(params.elementAt(i));
	    
		MessageEvent msg = new MessageEvent(hbChannelURL_,
			                                getStack());
		msg.setEvent(hbeat);
	    
	        try {
	            log_.junk("run: sending heartbeat ", 
			      hbeat, " w param=", 
			      hbeat.getParam());

	            if (below() != null) {
	                below().dnPush(hbChannelURL_, msg);
		    }
	        } catch (Exception e) {
	            log_.warn("run: while sending heartbeat to ", 
		              hbChannelURL_, ": ", e);
	        }
	    
	        // The sleep follows each param, so one round takes params × hbeat. For example, 3
	        // params at 4000 ms take 12 s per round, and failure detection runs after every single
	        // heartbeat.
	        ThreadHelper.sleep(hbInterval_);
	    
                doFailureDetection();
	    }
	}
    }
    
    protected synchronized void addSubscription(ChannelURL url,
	                                    int lastSeqNum, byte role) 
	throws AlreadyRegisteredException {

	lastSubscription_ = System.currentTimeMillis();
	
	SubscriptionInfo si;
	if ((si = (SubscriptionInfo)
		mySubscriptions_.get(url)) == null) {
	    mySubscriptions_.put(url, 
		   si = new SubscriptionInfo(url, lastSeqNum, 
				     regId_, role, this));
	                         
	    lastViews_.put(url, initView(url, lastSeqNum, role));
	} else {
	    // a member may be publisher and subscriber at once,
	    // but may not take the same role twice
	    if ((si.getRole() & role) > 0) 
	        throw new AlreadyRegisteredException(url.toString());
	    // Taking a second role resets lastSeqNum and adopts the current regId_.
	    si.setLastSeqNum(lastSeqNum);
	    si.setRegId(regId_);
	    si.setRole((byte) (si.getRole() | role));
	}	    

	// force next heartbeats to update
	cacheStamp_ ++;
    }
    
    protected synchronized void removeSubscription 
	(ChannelURL url, byte role) 
	    throws NotRegisteredException {

	lastSubscription_ = System.currentTimeMillis();
	
	SubscriptionInfo si;
	// Both a missing channel and a missing role bit raise NotRegisteredException.
	if ((si = (SubscriptionInfo)
		mySubscriptions_.get(url)) == null
		|| ((si.getRole() & role) != role)) {
	    throw new NotRegisteredException(url.toString());
	} else {
	    // Clears only the bits of role and keeps the others. The mask is 1 + 127 + 127 = 255, so
	    // for role 1 the mask is 254, and roles 3 (publisher and subscriber) become 2. The entry
	    // is dropped only when no role is left.
	    byte rolesLeft = (byte)(si.getRole() &
		    ((1+Byte.MAX_VALUE + Byte.MAX_VALUE) - role));
	    if (rolesLeft == 0) {
		if (mySubscriptions_.remove(url) != si) {
		    log_.panic("removeSubscription: internal error 1");
		}
		
		// update senderInfo for current stack
		SenderInfo se = (SenderInfo)
		    		senderInfos_.get(getStack().getStackURL());
		// With no local SenderInfo, this returns before lastViews_ is cleared and before
		// cacheStamp_ is raised.
		if (se == null) {
		    log_.info("removeSubscription: local stack not "
			        + "found in senderInfos_");
		    return;
		} else if (se.getSubscriptions().containsKey(url)) {
		    se.removeSubscription(si);
		    if (se.getSubscriptions().size() == 0) {
		        senderInfos_.put(getStack().getStackURL(),
		            new SenderInfo(getStack().getStackURL(),
		                           NO_CHANGEID, this));
		    }
		}
		lastViews_.remove(url);
	    } else {
		si.setRole(rolesLeft);
	    }	    
	    
	    // force next heartbeats to update
	    cacheStamp_ ++;
	}
    }

    /**
     * Sort all current subscriptions into set of 
     * HbeatParams (vector).
     * This is executed only if the subscriptions changed
     * after the heartbeat parameters were last created.
     * Otherwise the latest information about the current
     * subscriptions is still valid.
     */
    protected synchronized void createHbeatParams() {
	// All params of one rebuild share one changeId, and each rebuild advances it by one. Starting
	// from NO_CHANGEID (-1), the first rebuild sends 0.
	HbeatParam nextHbeat 
	    = new HbeatParam(maxHbeatSize_, ++changeId_, this);
	
	// The first param is flagged both first and only one. If a second one is needed, the first
	// param, already in hbeatParams_, has its only-one flag cleared. Later params are neither
	// first nor only.
	nextHbeat.setOnlyOneHbeat(true);
	nextHbeat.setFirstHbeat(true);
	hbeatParams_.removeAllElements();
	for (Enumeration e = 
		mySubscriptions_.keys(); e.hasMoreElements(); ) {

	    ChannelURL url = (ChannelURL) e.nextElement();
	    SubscriptionInfo si = 
		(SubscriptionInfo) 
		    mySubscriptions_.get(url);
	    
	    if (nextHbeat.addSubscription(si) == false) {		
		// this one is full, make a new one
	        hbeatParams_.addElement(nextHbeat);
		nextHbeat.setOnlyOneHbeat(false);
		nextHbeat = new HbeatParam
		    (maxHbeatSize_, changeId_, this);
		// A fresh, empty param must hold at least one subscription, so maxhbeatsize must exceed
		// the size of a single subscription.
		if (!nextHbeat.addSubscription(si)) {
		    log_.panic("createHbeatParams: internal error 1");
		}
		nextHbeat.setOnlyOneHbeat(false);
		nextHbeat.setFirstHbeat(false);
	    }

	}
	hbeatParams_.addElement(nextHbeat);

	log_.info("createHbeatParams: created " 
		+ hbeatParams_.size(), " hbeat param(s)");
    }
    
    /**
     * Look at all remote senders and check whether they
     * heartbeat-timed out. If one has timed out, 
     * for all those channels of local interest 
     * a view change event is created.
     */
    private synchronized void doFailureDetection() {

	log_.junk("doFailureDetection called");
        	
	for (Enumeration e = 
	     senderInfos_.elements(); e.hasMoreElements(); ) {    

	    SenderInfo se = (SenderInfo) e.nextElement();
	    // The local stack never times out itself.
	    if (se.getURL().equals(getStack().getStackURL())!= true) {
		if (se.isTimeoutExpired()) {
		    log_.info("doFailureDetection: "
			       + "timeout for sender ", se.getURL());
		    if (senderInfos_.remove(se.getURL()) == null) {
			log_.panic("doFailureDetection: internal error 1");
		    }
		    for (Enumeration f = lastViews_.keys(); 
			f.hasMoreElements(); ) {
		        ChannelURL channel = (ChannelURL) f.nextElement();
			Hashtable view = (Hashtable) lastViews_.get(channel);

			// Views change only for channels where the timed-out sender was a member.
			if (view.containsKey(se.getURL())) {
		            view.remove(se.getURL());
		            createView(view, channel);
			}
		    }
		} 
	    } 
	}        
    }
    
    /**
     * Incoming heartbeat event.
     * @param hb
     */
    private void processHeartbeatEvent(ReachHeartbeatEvent hb) {
	HbeatParam param = (HbeatParam) hb.getParam();
	ChannelURL sender = hb.getSender();

        // 'remote' expresses that this is the 
        // SenderInfo as it is from remote 
	SenderInfo remoteSe = param.getSenderInfo();
	SenderInfo localSe = null;

	synchronized (this) {
	    if ((localSe = (SenderInfo) 
			senderInfos_.get(sender)) == null) {
		log_.info("processHeartbeatEvent: "
				    + "FIRST hbeat from ", sender);
		senderInfos_.put(sender,
	    	    localSe = new SenderInfo(sender, NO_CHANGEID, this));
	    } else {
		log_.junk("processHeartbeatEvent: hbeat from ", sender);
	    }

	    // Any heartbeat refreshes the sender's timestamp, even one that is dropped as obsolete
	    // below.
	    localSe.doTimeStamp(SenderInfo.GOT_HEARTBEAT);	
	
	    // changeId handling
	    if (remoteSe.getChangeId() < localSe.getChangeId()) {
		// HbeatParam is obsolete
		log_.junk("processHeartbeatEvent: obsolete "
			    + "hbeat from ", sender);
		// A heartbeat with a lower changeId than the one known for this sender is ignored.
		return;
	    } else {
		deliverViewChanges(remoteSe, localSe, 
			   param.isOnlyOneHbeat(),
			   param.isFirstHbeat());
	    }
	}
	
	// now must go through all subscriptions and pass on their LastSeqNum
	for(Enumeration e = 
	    	remoteSe.getSubscriptions().elements(); e.hasMoreElements(); ) {

	    SubscriptionInfo si = (SubscriptionInfo) (e.nextElement());

	    // Reports each sender's last sequence number upward, but only for channels subscribed
	    // here. This runs outside the lock.
	    if (mySubscriptions_.containsKey(si.getChannel())) {
	        if (si.getChannel().equals(getStack().getStackURL())!= true) {
	            ReachHeartbeatEvent hbeat = new ReachHeartbeatEvent
                                            (getStack(), getName(), 
                                             si.getChannel(), si.getLastSeqNum());
	            hbeat.setSender(sender);
	            if (above() != null) { above().upHandleEvent(hbeat); }
	        }
	    }
	}
    }
        
    /** 
     * Incoming Message Event on any channel but heartbeat events.
     * 
     * The regId carried by the message is compared with the
     * known one; a higher regId means the publisher has
     * registered again. If no heartbeat from the sender is
     * known yet, a heartbeat is faked from the message.
     * 
     * @param msg
     */
    private synchronized void processMessageEvent(MessageEvent msg) {
	ChannelURL sender = msg.getSender();
	ChannelURL channel = msg.getDestination();
	
	int regId;
	try {
	    // Consumes the 4-byte regId that dnPush appended. The message is passed up afterwards even
	    // if this read fails.
	    regId = msg.inDataStream().readInt();
	} catch (IOException io) {
	    log_.warn("processMessageEvent: ", io);
	    return;
	}
	
	SenderInfo se;
	// A sender with no SenderInfo, or one with no subscriptions, is entered through a heartbeat
	// built from this message. The heartbeat holds one publisher subscription on this channel with
	// NO_REGID and changeId 0, and it adds the sender to the view.
	if ((se = (SenderInfo) senderInfos_.get(sender)) == null
	    || se.getSubscriptions().size() == 0) {
	    if (se != null) { senderInfos_.remove(sender); }
	    log_.info("processMessageEvent: first message arrived"
		    +" before heartbeat from ", sender,
		    " on channel ", channel);
	    // fake a heartbeat
	    HbeatParam param = new HbeatParam(100000, (byte) 0, this);
	    
	    SubscriptionInfo si = new SubscriptionInfo(channel,
		    (int) msg.getSeqNum(), NO_REGID, 
		    ROLE_PUBLISHER, this);
	    
	    param.addSubscription(si);
	    
	    ReachHeartbeatEvent hbeat = 
		new ReachHeartbeatEvent
		(getStack(), getName(), channel, NO_SEQNUM);	    
	    
	    hbeat.setSender(sender);
	    hbeat.setParam(param);
	    processHeartbeatEvent(hbeat);
	} else {
	    se.doTimeStamp(SenderInfo.GOT_NON_HEARTBEAT);

	    // Only a regId above the one stored for this channel triggers a view change. Equal or
	    // lower regIds only refresh the timestamp.
	    if (se.getSubscriptions().size() > 0
		&& se.getSubscriptions().containsKey(channel)
		// detect new regIds
	        && ((SubscriptionInfo) se.getSubscriptions()
	                    .get(channel)).getRegId() < regId) {

		SenderInfo remoteSe = 
		    new SenderInfo(sender, se.getChangeId(), this);
		// copy all these subscriptions
		for (Enumeration e = 
		        se.getSubscriptions().elements(); e.hasMoreElements(); ) {
		    SubscriptionInfo si = (SubscriptionInfo) 
			((SubscriptionInfo) e.nextElement()).clone();
		    // the channel the message arrived on gets the new regId
		    if (si.getChannel().equals(channel)) {
			si.setRegId(regId);
		    }
		    remoteSe.addSubscription(si);
		}
		
		// Passing true for onlyOneHbeat treats no channel as left, because remoteSe copies every
		// subscription of se.
		deliverViewChanges(remoteSe, se, true, false);
	    }
	}	    
    }

    protected synchronized boolean isSubscribed(ChannelURL url, byte role) {
	SubscriptionInfo si;
	if ((si = (SubscriptionInfo) mySubscriptions_.get(url)) != null &&
	    ((si.getRole() & role) != 0)) {
		return true;
	}
	return false;
    }
    
    /** compute difference between heartbeats 
     * (any incoming) and local state about 
     * senderInfos_ */
    private synchronized void deliverViewChanges
	(SenderInfo remoteSe, SenderInfo localSe,
	 boolean onlyOneHbeat, boolean firstHbeat) { 
	
	log_.info("deliverViewChange: considering view change"
	             + " for sender ", localSe.getURL());
	
	Hashtable remoteSub = remoteSe.getSubscriptions();
	Hashtable localSub = localSe.getSubscriptions();
	
	for (Enumeration e = remoteSub.elements(); 
             e.hasMoreElements(); ) {
	    
	    boolean addToView = false;
	    boolean removeFromView = false;
	    SubscriptionInfo remoteSi = (SubscriptionInfo) e.nextElement();
	    ChannelURL channel = remoteSi.getChannel();
	    
	    if (mySubscriptions_.containsKey(channel) == false) {
		log_.junk("deliverViewChange: not "
			        + "interested in ", channel);
		continue;
	    }
	    
	    Hashtable view = (Hashtable) lastViews_.get(channel);
	    SubscriptionInfo localSi = (SubscriptionInfo) localSub.get(channel);
	    // The remote SubscriptionInfo object itself becomes the entry in both localSub and the
	    // view. Later role and regId changes act on that shared object.
	    if (localSi == null) { 
		log_.info("deliverViewChange: "
			 + "sender ", localSe.getURL(), 
			    	    " joined channel ", channel);
		localSe.addSubscription(remoteSi);
		localSi = remoteSi;
		view.put(localSe.getURL(), remoteSi);
		addToView = true;
		localSi.setREACH(this);
		localSi.renewLease();
	    } else  {
		// deliver REACH specifics:
		// role change and regId change
		localSi.renewLease();
		if (remoteSi.getRole() != localSi.getRole()) {
		    log_.info("deliverViewChange: "
			  + "ROLE CHANGED: " 
			  + "new: " + remoteSi.getRole()
			  + ", old: " + localSi.getRole()
			  + ", channel: " 
			  + localSe.getURL());
		    localSi.setRole(remoteSi.getRole());
		    addToView = true;
		}
		// a publisher that registered again is taken
		// out of the view and put back in
		boolean t1 = (remoteSi.getRole() & ROLE_PUBLISHER) > 0;
		boolean t2 = (localSi.getRole() & ROLE_PUBLISHER) > 0;
		if (
		    // remote has higher regId
		    remoteSi.getRegId() > localSi.getRegId() 
		    // local has publisher role
		    && t2 && t1
		    && localSi.getRegId() != NO_REGID) 
		{

		    log_.info("deliverViewChange: "
			    + "REGID CHANGED from " 
			    + localSi.getRegId() 
			    + " to " + remoteSi.getRegId());
		    localSi.setRegId(remoteSi.getRegId());
		    removeFromView = true;
		}
		// end REACH specifics
	    }
	    
	    // A publisher that registered again is shown as leaving and then rejoining. The first view
	    // is built without its publisher role, or without the member at all if publisher was its
	    // only role. Then the entry and role are restored and a second view is delivered.
	    if (removeFromView) {
		Object tmpSi = null;
		byte oldRole = localSi.getRole();
		// Same mask as in removeSubscription, 255 - 1 = 254, which strips the publisher bit for
		// one view only. The old role is restored below.
		localSi.setRole((byte) (localSi.getRole() & 
			     ((1 + Byte.MAX_VALUE + Byte.MAX_VALUE) - ROLE_PUBLISHER)));
		if (localSi.getRole() == 0) {
		    if ((tmpSi = view.remove(localSe.getURL())) == null) {
			log_.panic("deliverViewChange: internal error 1");
		    }
		}
		// createView puts the local stack back into an empty view, so the intermediate view is
		// skipped when no member is left.
		if (view.size() > 0) { createView(view, channel); }
		if (localSi.getRole() == 0) { 
		    // Puts back the same SubscriptionInfo that was taken out, so the map keeps the object
		    // shared with localSub.
		    view.put(localSe.getURL(), tmpSi); 
		}
		localSi.setRole(oldRole);
		createView(view, channel);
	    } else if (addToView) {
	        createView(view, channel);
	    }		
	}
	
	// see if an existing localSe subscription is no longer in remote,
	// i.e. it has left the channel
        for (Enumeration e = localSub.elements(); 
                e.hasMoreElements(); ) {

	    SubscriptionInfo localSi = 
		(SubscriptionInfo) e.nextElement();
	    if (mySubscriptions_.containsKey(localSi.getChannel())) {
		Hashtable view = 
		    (Hashtable) lastViews_.get(localSi.getChannel());
		// is not in the remote sender's subscriptions
		if (onlyOneHbeat) {
		    // With a single heartbeat per round, the heartbeat lists every channel of the sender,
		    // so a channel missing from it means the sender has left.
		    if (remoteSub.containsKey(localSi.getChannel())
			 == false) {
			log_.info("deliverViewChange: "
				 + "sender ", localSe.getURL(), 
				    	" has left channel ",
				    	localSi.getChannel());
			if (localSub.remove(localSi.getChannel()) == null
			    || view.remove(localSe.getURL()) == null) {
			    log_.panic("deliverViewChange: internal error 2");
			}
			createView(view, localSi.getChannel());
		    }
		} else {
		    // consume lease only on first packet
		    if (firstHbeat) {
			// With several heartbeats per round, no single one is complete. The lease is consumed
			// once per round (on the first heartbeat) and renewed whenever a heartbeat names the
			// channel. Expiry then means the channel went unmentioned for the lease length in
			// rounds.
			localSi.consumeLease();
		    }
		    if (localSi.isLeaseExpired()) {
			log_.junk("deliverViewChange: "
				 + "lease expired for channel", 
				 localSi.getChannel());
			log_.info("deliverViewChange: "
				 + "sender ", localSe.getURL(), 
				    	" has left channel ",
				    	localSi.getChannel());
			if (localSub.remove(localSi.getChannel()) == null
			    || view.remove(localSe.getURL()) == null) {
			    log_.panic("deliverViewChange: internal error 3");
			}
			createView(view, localSi.getChannel());
		    }
		}
	    }
	}	
    }
    
    /** 
     * called only for newly created subscriptions. */
    private synchronized Hashtable initView(ChannelURL url,
	    int lastSeqNum, byte role) {
	Hashtable view = new Hashtable();
	
	for (Enumeration e = senderInfos_.elements();
	    e.hasMoreElements();) {
	    
	    // go through existing senderInfos_
	    // and insert the senders that subscribe to the
	    // passed channelURL into the new view
	    SenderInfo se = (SenderInfo) e.nextElement();
	    Hashtable subs = se.getSubscriptions();	 
	    Object si;
	    if ((si = subs.get(url)) != null) {
		view.put(se.getURL(), si);
	    }	 
	}
	
	return view;
    }
    
    /** 
     * view maps member URLs to their SubscriptionInfo.
     * The local stack is forced into the view, then
     * the members are sorted by URL and a view event
     * is passed up.
     */
    private synchronized void 
	createView(Hashtable view, ChannelURL channel) {
	
	log_.junk("createView: for channel ", channel);
	
	// i need this just in case i lose the channel
	// from my own channel list
	if (view.containsKey(getStack().getStackURL()) == false) {
	    log_.junk("createView: forcing "
			+ "local stack into view");
	    view.put(getStack().getStackURL(), 
		    ((SubscriptionInfo)
		        mySubscriptions_.get(channel)).clone());
	    // now put my own subscription there
	    // for this channel
	    SenderInfo se = (SenderInfo) 
                	senderInfos_.get(getStack().getStackURL());
	    se.addSubscription
	        ((SubscriptionInfo) ((SubscriptionInfo)
	            mySubscriptions_.get(channel)).clone());
	}
	
	int i = 0;
	ChannelViewMember[] m = new ChannelViewMember[view.size()];
	
	for (Enumeration e = view.keys(); e.hasMoreElements(); ) { 
	    ChannelURL memURL = (ChannelURL) e.nextElement();
	    SubscriptionInfo memSu = (SubscriptionInfo) view.get(memURL);

	    boolean isListener = (memSu.getRole() &
		    ROLE_SUBSCRIBER) > 0;
	    boolean isTalker = (memSu.getRole() &
		    ROLE_PUBLISHER) > 0;
	    m[i++] = new ChannelViewMember(memURL, isListener, isTalker);
	}
	// Sorting by the URL string gives an order that does not depend on Hashtable iteration.
	// Members seeing the same set compute the same ranks.
	sortMembers(m);
	// now do index search in sorted 'm'
	final int myRank = indexOfMember(m, getStack().getStackURL(), channel);
	if (myRank == -1) {
	    log_.panic("createView: myRank is -1 on channel ", channel);
	    return;
	}
	if (above() != null) {
	    // nextViewId_ grows by one for every view delivered on any channel.
	    ViewEvent ve = new ViewEvent(getStack(), myRank, m, 
		             nextViewId_ ++, channel);
	    above().upHandleEvent(ve);
	}
    }
    
    protected static void sortMembers(ChannelViewMember[] members) {
	// simple bubble sort
	for (int i = members.length - 1; i >= 0; i --) {
	    for (int j = 1; j <= i; j ++) {
		if (members[j - 1].getURL().toString().compareTo
			(members[j].getURL().toString()) > 0) {
		    ChannelViewMember tmp = members[j - 1];
		    members[j - 1] = members[j];
		    members[j] = tmp;
		}
	    }
	}
    }
    
    protected int indexOfMember(ChannelViewMember[] members,
	    ChannelURL url, ChannelURL channel) {
	for (int i = 0; i < members.length; i ++) {
	    if (members[i].getURL().equals(url)) {
		return i;
	    }
	}
	log_.panic("indexOfMember: cannot find my own "
		        + "URL in view of channel ", channel);
	return -1;
    }
}
