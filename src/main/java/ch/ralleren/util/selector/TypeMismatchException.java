/*
 * Signals a value of the wrong type for an accessor or operator.
 */
package ch.ralleren.util.selector;

public class TypeMismatchException extends SelectorException {
	public TypeMismatchException(String msg) {
		super(msg);
	}
}
