package ch.ralleren.jms.tool;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

/**
 * Constructs messages not of a fixed size, but of a specified target size.
 */
class BytesMessageFactory extends MessageFactory {

	public BytesMessageFactory(String messageType, Session s) {
		super(messageType, s);
	}

	// javadoc comment inherited from parent
	public Message createMessage(String s, int len) throws JMSException {
		StringBuffer b = createStringBufferWithLength(s, len);
		BytesMessage m = null;
		
		m = session_.createBytesMessage();
		// The whole body is one UTF string, so getString must read it back with readUTF and
		// nothing else.
		m.writeUTF(new String(b));
		return m;

	}

	// javadoc comment inherited from parent
	public String getString(Message m) throws JMSException {
		try {
		    BytesMessage bm = (BytesMessage) m;
		    // reset puts the body in read-only mode and rewinds it, so reading works on a message
		    // that was just written or has already been read.
		    bm.reset();
		    return bm.readUTF();
		} catch (ClassCastException e) {
			throw new IllegalArgumentException(
				"Expected message type " + messageType_ +
				", but got " + m.getClass().getName());
		}
	}
	
} // end class BytesMessageFactory
