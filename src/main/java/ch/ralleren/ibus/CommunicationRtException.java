package ch.ralleren.ibus;

/**
 * This exception is the runtime version of
 * {@link CommunicationException CommunicationException}.
 * It does not need to be caught or declared.
 */
public class CommunicationRtException extends BaseRtException {

	public CommunicationRtException () {
		// Messages begin with the class name, e.g. "CommunicationRtException: timeout".
		super ("CommunicationRtException");
	}

	public CommunicationRtException (String reason) {
		super ("CommunicationRtException: "+reason);
	}
}
