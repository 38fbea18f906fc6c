package ch.ralleren.util.selector;

/**
 * FieldNode treats a null from getObjectProperty as undefined. Any other type makes evaluation
 * throw TypeMismatchException.
 */
public interface Properties {

	boolean propertyExists(String key);

	/**
	 * Implementer must return either null or one of String, Boolean, or Number.
	 */
	Object getObjectProperty(String key) throws SelectorException;
}
