package ch.ralleren.ibus;

/**
 * This exception is thrown if a malformed ChannelURL is used.
 *
 * <P>Note that a <code>MalformedURLRtException</code> is a runtime exception
 * and thus needs not to be caught or declared.
 */
public class MalformedURLRtException extends BaseRtException {

	public MalformedURLRtException () {
		// Messages begin with the class name, e.g. "MalformedURLRtException: reason".
		super ("MalformedURLRtException");
	}

	public MalformedURLRtException (String reason) {
		super ("MalformedURLRtException: "+reason);
	}
}
