package ch.ralleren.ibus;

/**
 * Root of the checked iBus exceptions.
 */
public class BaseException extends Exception {

	public BaseException (String reason) {
		super (reason);
	}
}
