package ch.ralleren.jms.tool;

import java.lang.reflect.Constructor;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

/**
 * Factory class for creating different types of messages, each of the length requested.
 * Each of the possible types of messages has a subclass of the parent MessageFactory class.
 */
public abstract class MessageFactory {

	/**
	 * Every factory starts with StringObjectFactory, so ObjectMessage payloads are string buffers
	 * unless setObjectFactory replaces it.
	 */
	protected MessageFactory(String messageType, Session session) {
		messageType_ = messageType;
		session_ = session;
		objectFactory_ = new StringObjectFactory();
		objectFactoryClassName_ = objectFactory_.getClass().getName();
	}

	/**
	 * Factory method to create different types of messageFactories
	 */
	public static MessageFactory createMessageFactory(
		String messageType,
		Session s) {
		// Names must match exactly, including case; any other name throws
		// IllegalArgumentException.
		if (messageType.equals("BytesMessage"))
			return new BytesMessageFactory(
				messageType,
				s);
		if (messageType.equals("MapMessage"))
			return new MapMessageFactory(
				messageType,
				s);
		if (messageType.equals("ObjectMessage"))
			return new ObjectMessageFactory(
				messageType,
				s);
		if (messageType.equals("StreamMessage"))
			return new StreamMessageFactory(
				messageType,
				s);
		if (messageType.equals("TextMessage"))
			return new TextMessageFactory(
				messageType,
				s);
		if (messageType.equals("XmlMessage"))
			return new XmlMessageFactory(
				messageType,
				s);

		throw new IllegalArgumentException(
			"MessageFactory: Message type "
				+ messageType
				+ " not supported");
	}

	/**
	 * On any failure only an error is printed, and the previous objectFactory_ is kept.
	 */
	public void setObjectFactory(String objectFactoryClassName) {
		Class objectFactoryClass = null;
		try {
			objectFactoryClass =
				Class.forName(objectFactoryClassName);
		} catch (ClassNotFoundException e) {
			System.err.println(
				"Couldn't load class "
					+ objectFactoryClassName);
			return;
		}

		try {
			Class[] ctorArgTypes =
				{	
				};
			// Empty type and argument arrays select the public no-arg constructor that
			// ObjectFactory implementors must provide.
			Object[] ctorArgs = {
			};
			Constructor ctor =
				objectFactoryClass.getConstructor(ctorArgTypes);

			objectFactory_ =
				(ObjectFactory) ctor.newInstance(ctorArgs);
			objectFactoryClassName_ = objectFactoryClassName;
		}
		catch (ClassCastException e) {
			System.err.println(
				"Class "
					+ objectFactoryClassName
					+ " doesn't implement ObjectFactory");
			return;
		}
		catch (Exception e) {
			System.err.println(
				"Class "
					+ objectFactoryClassName
					+ " doesn't have a public no-arg constructor, or it failed.");
			return;
		}
	}

	public abstract Message createMessage(
		String s,
		int msgLen)
		throws JMSException;

	public abstract String getString(Message m)
		throws JMSException;

	/**
	 * Create a StringBuffer containing len characters, by adding copies of
	 * s, truncating the last one to have the exact length requested.
	 * If len is 0, the buffer contains s unchanged.
	 */
	static public StringBuffer createStringBufferWithLength(
		String s,
		int len) {
		int n = len / s.length();
		int remainder = len % s.length();
		// For length 0 the buffer holds s itself, not an empty string. Otherwise, for example,
		// s="abc" and len=7 give "abcabca".
		if (len == 0)
			return new StringBuffer(s);

		StringBuffer b = new StringBuffer(len);
		while (b.length() < len) {
			// Appends whole copies while more than s.length() characters remain, then a prefix
			// that fills the exact remainder.
			if (len - b.length() > s.length())
				b.append(s);
			else
				b.append(
					s.substring(0, len - b.length()));
		}
		return b;
	}

	protected String messageType_;
	protected Session session_;
	protected String objectFactoryClassName_;
	protected ObjectFactory objectFactory_;
}
