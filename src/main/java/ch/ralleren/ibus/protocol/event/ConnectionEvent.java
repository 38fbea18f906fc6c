package ch.ralleren.ibus.protocol.event;

import ch.ralleren.ibus.ChannelURL;

/**
 * The object of a signal about a client-server connection: 1 connected, 2 reconnected,
 * 3 disconnected, 4 failed (with the connection that failed).
 */
public class ConnectionEvent {
	private int signal_;
	private ChannelURL failed_ = null;

	public ConnectionEvent(int signal) {
		signal_ = signal;
	}

	public ConnectionEvent(ChannelURL failed, int signal) {
		failed_ = failed;
		signal_ = signal;
	}

	public int getSignal() {
		return signal_;
	}

	public ChannelURL getFailedConnection() {
		return failed_;
	}

	public String toString() {
		return "ConnectionEvent: signal " + signal_ + (failed_ == null ? "" : ", connection " + failed_);
	}
}
