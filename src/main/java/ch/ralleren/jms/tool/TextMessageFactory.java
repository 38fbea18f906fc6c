/*
 * Makes text messages whose body is the string createStringBufferWithLength builds from a seed and
 * a length, and reads that body back through getText.
 */
package ch.ralleren.jms.tool;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

class TextMessageFactory extends MessageFactory {

	public TextMessageFactory(String messageType, Session s) {
		super(messageType, s);
	}

	// javadoc comment inherited from parent
	public Message createMessage(String s, int len) throws JMSException {
		return session_.createTextMessage(new String(createStringBufferWithLength(s, len)));
	}

	// javadoc comment inherited from parent
	public String getString(Message m) throws JMSException {
		try {
		    return ((TextMessage) m).getText();
		} catch (ClassCastException e) {
			// A message of another type becomes an IllegalArgumentException that names the
			// expected type and the actual class.
			throw new IllegalArgumentException(
				"Expected message type " + messageType_ +
				", but got " + m.getClass().getName());
		}
	}
	
} // end class TextMessageFactory
