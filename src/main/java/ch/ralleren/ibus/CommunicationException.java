package ch.ralleren.ibus;

/**
 * An exception thrown when an error has occured while communicating with other iBus elements.
 *
 * <P>A <code>CommunicationException</code> may have various causes, including:
 * <ul>
 * <li>remote servers are shutting down.
 * <li>the QOS implementation cannot pursue offering the requested functionality.
 * As an example, this might occur if a QOS device or a router disappears.
 * </ul>
 * Depending on the QOS and thus on the implementation characteristics,
 * different recovery/resolution may be possible.  The exception details will likely help
 * to resolve the issue.
 *
 * <P>Note that <code>CommunicationException</code> must be caught or declared.
 * Applications for which this behaviour is undesired
 * should use the similar {@link CommunicationRtException} class.
 */
public class CommunicationException extends BaseException {

	public CommunicationException () {
		// Every message starts with "CommunicationException". Subclasses add their own prefix, so
		// ConnectionRestoredException("x") reads "CommunicationException:
		// ConnectionRestoredException: x".
		super ("CommunicationException");
	}

	public CommunicationException (String reason) {
		super ("CommunicationException: "+reason);
	}
}
