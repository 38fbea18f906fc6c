/*
 * Checked base exception for selector parsing and evaluation errors.
 */
package ch.ralleren.util.selector;

public class SelectorException extends Exception {
	public SelectorException(String msg) {
		super(msg);
	}
}
