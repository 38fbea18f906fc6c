/*
 * Builds ObjectMessages whose payload comes from the object factory held by the base class, a
 * StringObjectFactory unless replaced. It reads a message back as its object's toString text, or
 * null when the message holds no object.
 */
package ch.ralleren.jms.tool;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;

class ObjectMessageFactory extends MessageFactory {
	public ObjectMessageFactory(String messageType, Session s) {
		super(messageType, s);
	}

	public Message createMessage(String s, int len)
		throws JMSException {

		Serializable payload =
			objectFactory_.createObject(s, len);
		ObjectMessage m = session_.createObjectMessage();
		m.setObject(payload);
		// The factory name and payload class are printed once per factory instance, on its first
		// message.
		if (firstTime_) {
			System.out.println(
				"Using ObjectFactory " + objectFactoryClassName_);
			System.out.println(
				"Objects are of type "
					+ payload.getClass().getName());
			firstTime_ = false;
		}
		return m;
	}

	public String getString(Message m)
		throws JMSException {
		Object o = ((ObjectMessage) m).getObject();
		return o == null ? null : o.toString();
	}

	private boolean firstTime_ = true;
}
