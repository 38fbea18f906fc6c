package ch.ralleren.jms.tool;

import ch.ralleren.jms.IBusSession;
import ch.ralleren.jms.IBusXmlMessage;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

class XmlMessageFactory extends MessageFactory {
	public XmlMessageFactory(String messageType, Session s) {
		super(messageType, s);
	}

	public Message createMessage(String s, int len)
		throws JMSException {
		StringBuffer b = createStringBufferWithLength(s, len);
		// Make the text end with '>' by replacing its last character, so that
		// a message wrapped in an XML tag such as <test> ... </test> still ends
		// with its closing tag.
		if (b.charAt(b.length() - 1) != '>') {
			// Replacing the last character, rather than appending, keeps the length at len:
			// "<test>abc" with len 10 becomes "<test>abc>".
			b.delete(b.length() - 1, b.length());
			b.append(">");
		}
		System.err.println("Xml message=" + b);
		// session_ must be an IBusSession; any other Session type throws ClassCastException here.
		IBusXmlMessage m = ((IBusSession) session_).createXmlMessage();
		m.setText(new String(b), false);
		return m;
	}

	public String getString(Message m)
		throws JMSException {
		return ((IBusXmlMessage) m).getText();
	}
}
