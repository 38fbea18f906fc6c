package ch.ralleren.ibus;

/**
 * Root of the unchecked iBus exceptions.
 */
public class BaseRtException extends RuntimeException {

	public BaseRtException (String reason) {
		super (reason);
	}
}
