package ch.ralleren.jms.tool;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.Session;

class MapMessageFactory extends MessageFactory {

	public MapMessageFactory(String messageType, Session s) {
		super(messageType, s);
	}

	// javadoc comment inherited from parent
	public Message createMessage(String s, int len) throws JMSException {
		MapMessage m = session_.createMapMessage();
		// The consumers read the text back under the key "text".
		m.setString("text", new String(createStringBufferWithLength(s, len)));
		return m;
	}

	// javadoc comment inherited from parent
	public String getString(Message m) throws JMSException {
		try {
		    return ((MapMessage) m).getString("text");
		} catch (ClassCastException e) {
			throw new IllegalArgumentException(
				"Expected message type " + messageType_ +
				", but got " + m.getClass().getName());
		}
	}
	
} // end class MapMessageFactory
