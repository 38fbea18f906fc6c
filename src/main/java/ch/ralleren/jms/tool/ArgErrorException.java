package ch.ralleren.jms.tool;

/**
 * Thrown by the argument parsers for a wrong command line; the message goes to usage().
 */
public class ArgErrorException extends Exception {

	public ArgErrorException(String message) {
		super(message);
	}
}
