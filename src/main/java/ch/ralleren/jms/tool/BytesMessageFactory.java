package ch.ralleren.jms.tool;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageEOFException;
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
		// writeUTF takes at most 65535 bytes, so the body is a row of UTF strings of at most
		// 16383 characters (each takes at most 3 bytes), which getString joins again.
		for (int i = 0; i < b.length(); i += 16383)
			m.writeUTF(b.substring(i, Math.min(b.length(), i + 16383)));
		return m;

	}

	// javadoc comment inherited from parent
	public String getString(Message m) throws JMSException {
		try {
		    BytesMessage bm = (BytesMessage) m;
		    // reset puts the body in read-only mode and rewinds it, so reading works on a message
		    // that was just written or has already been read.
		    bm.reset();
		    StringBuffer s = new StringBuffer(bm.readUTF());
		    try {
			for (;;)
			    s.append(bm.readUTF());
		    } catch (MessageEOFException e) {
		    }
		    return new String(s);
		} catch (ClassCastException e) {
			throw new IllegalArgumentException(
				"Expected message type " + messageType_ +
				", but got " + m.getClass().getName());
		}
	}
	
} // end class BytesMessageFactory
