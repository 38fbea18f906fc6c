package ch.ralleren.jms.tool;

import java.io.Serializable;

/**
 * Simple ObjectFactory class to produce strings in an object message
 */
class StringObjectFactory implements ObjectFactory {
	public Serializable createObject(String s, int len) {
		// Returns a Serializable StringBuffer of exactly len characters, or s itself when len is
		// 0.
		return MessageFactory.createStringBufferWithLength(s, len);
	}
}
