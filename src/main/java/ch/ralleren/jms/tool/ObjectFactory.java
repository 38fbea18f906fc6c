package ch.ralleren.jms.tool;

import java.io.Serializable;

/**
 * Interface for classes that return the objects sent in ObjectMessages.
 * Implementors of this interface that are loaded by class name must have
 * a public constructor with no arguments.
 */
public interface ObjectFactory {

	/**
	 * Creates the object to put into an ObjectMessage.
	 */
	public abstract Serializable createObject(String s, int objectSize);

}
