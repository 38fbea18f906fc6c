package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.BaseException;
import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.NotRegisteredException;
import ch.ralleren.ibus.config.Config;
import ch.ralleren.ibus.internal.PullContext;
import ch.ralleren.ibus.protocol.event.MessageEvent;
import ch.ralleren.ibus.protocol.event.ProtocolEvent;
import ch.ralleren.ibus.protocol.event.ViewEvent;
import ch.ralleren.ibus.util.ChannelURLHelper;
import ch.ralleren.ibus.util.InetHelper;
import ch.ralleren.util.log.Log;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Layer that turns a push into a request/reply exchange. Requests go out on the target channel,
 * and replies return on a per-stack reply channel, matched to the waiting caller by sender ID.
 */
public class PULL extends ProtocolObject {

	//
	// Property names for request-specific PULL parameters
	//
	
	/**
	 *  Max wait time in milliseconds for a PULL request
	 */
	public static final String PROP_TIMEOUT = "PULL.timeout";

	/**
	 *  TRUE: return all replies; FALSE: return first reply.
	 *  If noone has subscribed on a channel, then a pull request
	 *  times out and a MessageEvent[0] will be returned.
	 */
	public static final String PROP_ALLREPLIES = "PULL.allreplies";
	
	/** 
		Create a new PULL object.
	*/
	public PULL () {
		super ("PULL");
	}

	/** 
		Initialisation on downward traversal starts.

		timeout	 - max wait time in milliseconds for a pull reply (default: 20000)
		allreplies - TRUE: return all replies; FALSE: return first reply (default: no)
		
	*/
	public synchronized void dnInit () {

		// check name-value list for errors
		checkNameValueList ("timeout allreplies");

		Integer intVal;

		if ((intVal = getValueAsInt ("timeout")) != null) {
			log_.info ("dnInit: setting timeout to ", intVal, " milliseconds");
			if (intVal.intValue() <= 0) {
				log_.panic ("dnInit: timeout must be > 0");
			}
			timeout_ = intVal.intValue();
		}

		if ((intVal = getValueAsInt ("allreplies")) != null) {
			log_.info ("dnInit: setting allreplies to ", intVal);
			if (intVal.intValue() < 0 || intVal.intValue() > 1) {
				log_.panic ("dnInit: allreplies must be 0 or 1");
			}
			allreplies_ = (intVal.intValue() == 1);
		}

		// Lower layers are initialised first because the reply channel is then subscribed and
		// registered through them.
		if (below() != null) {
			// If there is a layer below, notify it.
			below().dnInit ();
		}

		// Each stack listens and talks on its own reply channel, built from the stack address and
		// port, so replies to its pulls reach it.
		try {
			//
			// generate internal reply URL
			//
			replyChannel_ = 
				ChannelURLHelper.create (null, 
										getStack().getStackURL().getAddress(), 
										"" + InetHelper.getPort (getStack().getStackURL().getAddressParam()), 
										"iBus.layers.PULL", Config.getVersion(), "/PULL/replies");

			if (below() != null) {
				below().dnSubscribe (replyChannel_, prop_);
				below().dnRegisterTalker (replyChannel_, prop_);
			}
		} catch (BaseException ex) {
			log_.panic ("dnInit: cannot subscribe or register to ", replyChannel_, ": ", ex);
		}
	}

	/** 
		Termination on downward traversal starts.
	*/
	public void dnTerminate () {
		log_.info ("dnTerminate");
		keepRunning_ = false;
		timeoutThread_ = null;

		try {
			// Unsubscribing must happen before super.dnTerminate, which detaches the layer below.
			if (below() != null) {
				below().dnUnsubscribe (replyChannel_, null);
				below().dnUnregisterTalker (replyChannel_, null);
			}
		} catch (BaseException ex) {
			log_.warn ("dnTerminate: cannot unsubscribe or unregister to ", replyChannel_, ": ", ex);
		}
		super.dnTerminate ();
	}

	/**
		Blocks until the replies arrived or the request timed out.
		Returns a MessageEvent[0] if the pull request timed out.
		The request is pushed on the channel, and then waits
		for a reply to be received.
		
		@param channel channel to pull on
		@param msg is a request message	
		@exception CommunicationException
		@exception NotRegisteredException
	*/
	public MessageEvent[] dnPull (ChannelURL channel, MessageEvent msg) throws CommunicationException, NotRegisteredException {

		// Per-message properties override the layer defaults. PROP_TIMEOUT must hold an Integer
		// and PROP_ALLREPLIES a Boolean, or the cast fails.
		long timeout = (long) timeout_;
		Integer tp = null;
		if (msg.getProperties() != null && (tp = (Integer) msg.getProperties().get (PROP_TIMEOUT)) != null) 
			timeout = tp.intValue();
		boolean allreplies = allreplies_;
		Boolean ap = null;
		if (msg.getProperties() != null && (ap = (Boolean) msg.getProperties().get (PROP_ALLREPLIES)) != null) 
			allreplies = ap.booleanValue();


		PULL_Outstanding outst;
		PullContext pctx;
		synchronized (this) {
			// The sender ID is the sequence number plus the thread name, e.g. "7:main". The
			// counter is bumped under the lock, so two pulls never share an ID.
			pctx = new PullContext (new Integer (pullSeqNum_++).toString() + ":" + Thread.currentThread().getName(), replyChannel_);
		}

		log_.info ("dnPull: channel: ", channel);

		// Encode Pull context in message
		try {
			// The pull context travels in the message body and receivers read it back in
			// upHandleEvent.
			pctx.writeExternal (msg.outDataStream());
		} catch (IOException ex) {
			log_.warn ("dnPull: writeObject(PullContext) failed: ", ex);
			return new MessageEvent[0];
		}

		
		// The outstanding entry must exist before the request is pushed. Otherwise a fast reply
		// finds no entry in upHandleEvent and is dropped.
		if ((outstanding_.put (pctx.getSenderID(), 
			outst = new PULL_Outstanding (pctx, channel, timeout, allreplies))) != null) {
			log_.panic ("dnPull: PULL_Outstanding already exists. ", "Internal error");
		}

		// pull request
		msg.setMsgType (2);

		//
		// Examine the current PULL_ViewContext (view change) for 
		// this channel. If the number of listeners > 0, it is 
 		// very likely that some server will process this pull request.
		// Otherwise, block until another view change occurs, or timeout.
		//
		PULL_ViewContext vc;
		// The view is looked up or created under the lock, so concurrent pulls on one channel
		// share a single PULL_ViewContext.
		synchronized (this) {
			if ((vc = (PULL_ViewContext) lastView_.get (channel)) == null) {
				vc = new PULL_ViewContext (new ViewEvent());
				lastView_.put (channel, vc);
			} else 
				vc.timeStamp ();
		}

		// With no known listener the caller sleeps until a view change with listeners resumes it
		// or the timeout passes. On timeout the outstanding entry is removed and an empty array
		// returned.
		if (vc.numListeners() == 0) {
			log_.info ("dnPull: no listeners on channel. Waiting...");
			vc.suspendCaller (timeout);
			if (vc.isTimedOut()) {
				log_.info ("dnPull: did not find a listener");
				if (outstanding_.remove (pctx.getSenderID()) == null) {
					log_.warn ("dnPull: cannot remove outstanding object for ", channel, ". Internal error 1");
				}
				return new MessageEvent[0];
			}
			log_.info ("dnPull: Found a listener");
		} else {
			log_.info ("dnPull: number of listeners on ", channel, ": " + vc.numListeners());
		}

		boolean pushed = false;
		try {
			dnPush (channel, msg);
			pushed = true;
		} finally {
			if (!pushed) {
				outstanding_.remove (pctx.getSenderID());
			}
		}

		log_.info ("dnPull: waiting for reply " + pctx.getSenderID(), ": " + outst);
		// Returns whatever replies were collected when woken or when the timeout passed, possibly
		// none.
		MessageEvent [] ret = outst.waitForReplies ();
		log_.info ("dnPull: got reply " + pctx.getSenderID());

		if (outstanding_.remove (pctx.getSenderID()) == null) {
			log_.warn ("dnPull: cannot remove outstanding object for ", channel, ". Internal error 2");
		}
		return ret;
	}
	
	/**
		Used by the Stack to send a reply to a pull request.
		
		@param msg is a reply message
		@param pctx is a pull context
		@param request a MessageEvent
		@exception CommunicationException
	*/
	public synchronized void dnPullReply (MessageEvent msg, PullContext pctx, MessageEvent request) throws CommunicationException {
		//
		// Set msg type: pull reply
		//
		msg.setMsgType (4);

		log_.info ("dnPullReply: channel: ", pctx.getReplyChannel());
		// Encode Pull context in message
		try {
			pctx.writeExternal (msg.outDataStream());
		} catch (Exception ex) {
			throw new CommunicationException (ex.toString());
		}

		try {
			// A foreign reply channel is registered as talker only once and then remembered, even
			// if registration failed. The own reply channel is skipped because dnInit already
			// registered it.
			if (	below() != null && 
					!regReplyChannels_.containsKey (pctx.getReplyChannel()) &&
					!replyChannel_.equals (pctx.getReplyChannel())) {
				log_.info ("dnPullReply: registering for ", pctx.getReplyChannel());
				// register channel
				try {
					below().dnRegisterTalker (pctx.getReplyChannel(), prop_);
				} catch (Exception ex) {
					log_.warn ("dnPullReply: ", ex);
				}
				regReplyChannels_.put (pctx.getReplyChannel(), pctx.getReplyChannel());
			}
		} catch (Exception ex) {
			log_.warn ("dnPullReply: dnRegisterTalker failed: ", ex);
		}

		try {
			if (below() != null) 
				below().dnPush (pctx.getReplyChannel(), msg);
		} catch (NotRegisteredException ex) {
			log_.warn ("dnPullReply: ", ex);
		}
	}

	/**
		for cleaning up after dnPull.
	*/
	public synchronized void dnUnsubscribe (ChannelURL channel, Dictionary prop) throws NotRegisteredException, CommunicationException {
		// Dropping the cached view makes the next pull on this channel start from a fresh view.
		lastView_.remove (channel);				
		if (below() != null) below().dnUnsubscribe (channel, prop);
	}

	/**
		for cleaning up after dnPull.
	*/
	public synchronized void dnUnregisterTalker (ChannelURL channel, Dictionary prop) throws NotRegisteredException, CommunicationException {
		lastView_.remove (channel);				
		if (below() != null) below().dnUnregisterTalker (channel, prop);
	}

	/**
		Handle pull events from below. Tell blocked threads
		that some server has sent a pull reply, or that there
		are new listeners.
	*/
	public void upHandleEvent (ProtocolEvent e) {

		switch (e.id ()) {
			case ProtocolEvent.evMessage: // message event
				MessageEvent msg = (MessageEvent) e;
				
				// Type 4 is a pull reply. It is consumed here and, through the return, never
				// passed to the layer above.
				if (msg.getMsgType() == 4) {
					PullContext pc;
					try {
						pc = new PullContext ();
						pc.readExternal (msg.inDataStream());
					} catch (Exception ex) {
						log_.warn ("upHandleEvent: pull reply: ", ex);
						return;
					}

					PULL_Outstanding outst;
					if ((outst = (PULL_Outstanding) outstanding_.get (pc.getSenderID())) == null) {
						log_.junk ("upHandleEvent: cannot locate ", "PULL_Outstanding for " + pc.getSenderID());
						return;
					}

					log_.junk ("upHandleEvent: got reply for ", pc.getSenderID(), ", seq: " + msg.getSeqNum());
					outst.addReply (msg);

					PULL_ViewContext vctx;
					// The view is missing if the channel was unsubscribed meanwhile. signalReply
					// then treats null as a timeout and wakes the caller.
					vctx = (PULL_ViewContext) lastView_.get (outst.getChannel());
					outst.signalReply (vctx);
					return;

				} else if (msg.getMsgType() == 2) {
					log_.junk ("upHandleEvent: got pull request from ", e.getSender());
					PullContext pc;
					try {
						pc = new PullContext();
						pc.readExternal (msg.inDataStream());
						msg.setPullContext (pc);
					} catch (ClassNotFoundException ce) {
						log_.warn ("upHandleEvent: obtaining PullContext: ", ce);
					} catch (IOException ie) {
						log_.warn ("upHandleEvent: obtaining PullContext: ", ie);
					}
				}
				break;

			 case ProtocolEvent.evView: // view event
				ViewEvent v = (ViewEvent) e;
				ChannelURL channel = v.getChannel();

				log_.info ("upHandleEvent: got View change for channel ", channel);

				// Views of the own reply channel are not recorded, but they are still passed
				// upward after the switch.
				if (v.getChannel().equals (replyChannel_))
					break;

				PULL_ViewContext vctx;
				PULL_ViewContext oldVctx;
				oldVctx = (PULL_ViewContext) lastView_.put (channel, vctx = new PULL_ViewContext (v));

				// When the last listener leaves, every pull waiting on this channel is woken with
				// the empty view. A reply channel that was registered for answering is
				// unregistered.
				if (v.numListeners() == 0 && oldVctx != null && oldVctx.numListeners() > 0) {
					// 
					// Iterate over all outstanding clients and timeout
					//
					Enumeration eou = outstanding_.elements();
					while (eou.hasMoreElements()) {
						PULL_Outstanding outst = (PULL_Outstanding) eou.nextElement();
						if (!outst.getChannel().equals (channel))
							continue;
						log_.info ("upHandleEvent: no more listeners on ", channel, ". Request timed out");
						outst.signalReply (vctx);
					}

					if (regReplyChannels_.remove (v.getChannel()) != null && below() != null) {
						try {
							below().dnUnregisterTalker (v.getChannel(), null);
						} catch (Exception ex) {
							log_.warn ("dnPullReply: ", ex);
						}
					}

				} else if (v.numListeners() > 0 && oldVctx != null) {
					// Listeners have appeared, so callers suspended in dnPull waiting for one are
					// resumed.
					oldVctx.resumeCaller ();
				}
				break;
		
			default:
		}

		if (above() != null) {
			above().upHandleEvent (e);
		}
	}

	/** 
		Get max wait time in millisec for a pull reply.
	*/
	public int getTimeout () {
		return timeout_;
	}

	/** 
		Set max wait time in millisec for a pull reply.
	*/
	public void setTimeout (int t) {
		timeout_ = t;
	}

	/** 
		Get TRUE if all clients doing a pull request will receive
		all replies from the servers.
		Otherwise only the first reply will be returned.
	*/
	public boolean isAllReplies () {
		return allreplies_;
	}

	/** 
		Set TRUE if all clients doing a pull request will receive
		all replies from the servers.
		Otherwise only the first reply will be returned.
	*/
	public void setAllReplies (boolean on) {
		allreplies_ = on;
	}

	private Hashtable outstanding_ = new Hashtable ();
	private Hashtable lastView_ = new Hashtable ();
	private ChannelURL replyChannel_;
	private Hashtable regReplyChannels_ = new Hashtable();

	// max wait time in millisec for a pull reply
	private int timeout_ = 20000;
	private Thread timeoutThread_ = null;
	private int pullSeqNum_ = 0;
	private boolean keepRunning_ = true;
	// return only the first reply
	private boolean allreplies_ = false;
	private static final Dictionary prop_ = new Hashtable();
	public static final Log log_ = Log.getLog ("PULL", true);

}
