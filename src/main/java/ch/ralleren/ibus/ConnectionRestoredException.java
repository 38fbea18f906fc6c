package ch.ralleren.ibus;

/**
 * This exception is thrown in the event of a communication reconnect.
 */
public class ConnectionRestoredException extends CommunicationException {

	public ConnectionRestoredException () {
		// Combined message: "CommunicationException: ConnectionRestoredException".
		super ("ConnectionRestoredException");
	}

	public ConnectionRestoredException (String reason) {
		super ("ConnectionRestoredException: "+reason);
	}
}
