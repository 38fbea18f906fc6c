/*
 * Tracks one pending pull request: it stores the reply messages and blocks the requesting thread
 * until enough replies arrive, the channel loses all its listeners, or the timeout passes. The
 * requester calls waitForReplies, while the event-handling thread calls addReply and then
 * signalReply. The isWaiting_ flag, guarded by its own mutex, stops a signaller from notifying
 * before the requester has begun waiting.
 */
package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.internal.PullContext;
import ch.ralleren.ibus.protocol.event.MessageEvent;
import ch.ralleren.util.log.Log;

import java.util.Vector;

class PULL_Outstanding {
	PULL_Outstanding (PullContext pctx, ChannelURL channel, long timeout, boolean allreplies) {
		pullContext_ = pctx;
		channel_ = channel;
		timeout_ = timeout;
		allreplies_ = allreplies;
		timeStamp_ = System.currentTimeMillis();
	}

	/**
	 * The object monitor is held from setting the flag until wait releases it, so a signaller that
	 * sees isWaiting_ true still cannot notify before the caller is waiting. On timeout it returns
	 * whatever has been collected, possibly an empty array.
	 */
	synchronized MessageEvent [] waitForReplies () {
		synchronized (isWaitingMutex_) {
			isWaiting_ = true;
			isWaitingMutex_.notifyAll();
		}
		try {
			wait (timeout_);
		} catch (Exception e) {
			log_.panic ("suspendCaller: ", e);
		}
		return getReplies ();
	}

	/**
	 * Called when a reply occured or a signal from
	 * PULL.upHandleEvent(ViewEvent) that
	 * there are now no more listeners.
	 */
	protected void signalReply (PULL_ViewContext vctx) {

		// Holds the signalling thread until waitForReplies has started; without this, a notifyAll
		// sent before the wait would be lost.
		synchronized (isWaitingMutex_) {
			if (!isWaiting_) {
				try {
					isWaitingMutex_.wait ();
				} catch (Exception e) {
					log_.panic ("signalReply: internal error: " + e);
				}
			}
		}

		// The requester is woken when vctx is null, when the first reply has arrived in
		// first-reply mode, when replies reach the listener count in all-replies mode (three
		// listeners need three replies), or when no listeners remain; otherwise it keeps waiting.
		synchronized (this) {
			if (vctx == null) {
				//
				// Timeout
				//
				log_.info ("time out.");
				notifyAll ();
			} else if (!allreplies_ && replies_.size() > 0) {
				//
				// A reply message arrived
				//
				notifyAll();
			} else if (  allreplies_ && replies_.size() >= vctx.numListeners()){
				//
				// Replies from all listeners arrived
				//
				notifyAll();
			} else if (vctx.numListeners() == 0) {
				//
				// No listeners left
				//
				log_.info ("all servers failed.");
				notifyAll();
			}
		}
	}

	protected synchronized void addReply (MessageEvent msg) {
		// In first-reply mode any reply after the first is dropped, so at most one is kept.
		if (!allreplies_ && replies_.size() == 1)
			return;
		replies_.addElement (msg);
	}

	protected synchronized MessageEvent [] getReplies () {
		MessageEvent replyMsgs[] = new MessageEvent [replies_.size()];
		for (int i = 0; i < replies_.size(); i++) {
			replyMsgs [i] = (MessageEvent) replies_.elementAt(i);
		}
	
		return replyMsgs;
	}


	protected ChannelURL getChannel () {
		return channel_;
	}

	protected String getSenderID () {
		return pullContext_.getSenderID();
	}

	protected long getTimeStamp () {
		return timeStamp_;
	}


	private static final Log log_ = Log.getLog ("PULL_Outstanding");

	private PullContext pullContext_ = null;
	private Vector replies_ = new Vector();
	private ChannelURL channel_ = null;
	private long timeStamp_ = -1;
	private long timeout_ = -1;
	private boolean allreplies_ = false;

	private boolean isWaiting_ = false;
	private Object isWaitingMutex_ = new Object();

}
