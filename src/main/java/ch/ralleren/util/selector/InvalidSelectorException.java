/*
 * Raised when a selector expression cannot be parsed; forwards only the message.
 */
package ch.ralleren.util.selector;

public class InvalidSelectorException extends SelectorException {
	public InvalidSelectorException(String msg) {
		super(msg);
	}
}
