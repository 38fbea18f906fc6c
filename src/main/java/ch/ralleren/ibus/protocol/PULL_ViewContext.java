package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.protocol.event.ViewEvent;
import ch.ralleren.util.log.Log;

/**
 * The last view PULL has seen of one channel. A pull finding no listener in it suspends the
 * caller until a view with listeners resumes it, or until the timeout passes.
 */
class PULL_ViewContext {
	PULL_ViewContext (ViewEvent view) {
		view_ = view;
		timeStamp ();
	}

	int numListeners () {
		return view_.numListeners();
	}

	/** Marks the view as used now. */
	void timeStamp () {
		timeStamp_ = System.currentTimeMillis();
	}

	/**
	 * Waits until resumeCaller is called or the timeout passes; a resume that came first ends
	 * the wait at once.
	 */
	synchronized void suspendCaller (long timeout) {
		long end = System.currentTimeMillis() + timeout;
		long left = timeout;
		while (!resumed_ && left > 0) {
			try {
				wait (left);
			} catch (InterruptedException e) {
				log_.warn ("suspendCaller: ", e);
			}
			left = end - System.currentTimeMillis();
		}
		timedOut_ = !resumed_;
	}

	synchronized void resumeCaller () {
		resumed_ = true;
		notifyAll ();
	}

	synchronized boolean isTimedOut () {
		return timedOut_;
	}

	private static final Log log_ = Log.getLog ("PULL_ViewContext");

	private ViewEvent view_;
	private long timeStamp_;
	private boolean resumed_ = false;
	private boolean timedOut_ = false;
}
