package ch.ralleren.jms.tool;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.StreamMessage;

class StreamMessageFactory extends MessageFactory {

	public StreamMessageFactory(String messageType, Session s) {
		super(messageType, s);
	}

	// javadoc comment inherited from parent
	public Message createMessage(String s, int len) throws JMSException {
		StreamMessage m = session_.createStreamMessage();
		// The whole body is one string, so getString reads it back with readString.
		m.writeString(new String(createStringBufferWithLength(s, len)));
		return m;
	}

	// javadoc comment inherited from parent
	public String getString(Message m) throws JMSException {
		try {
		    StreamMessage sm = (StreamMessage) m;
		    // reset rewinds the body, so a message just written or already read reads again.
		    sm.reset();
		    return sm.readString();
		} catch (ClassCastException e) {
			throw new IllegalArgumentException(
				"Expected message type " + messageType_ +
				", but got " + m.getClass().getName());
		}
	}
	
} // end class StreamMessageFactory
