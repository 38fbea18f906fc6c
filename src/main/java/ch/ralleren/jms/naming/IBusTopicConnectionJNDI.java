/*
 * Adds no behaviour: the constructor hands the factory unchanged to IBusTopicConnection, so
 * sessions and consumers work exactly as they do there.
 */
package ch.ralleren.jms.naming;

import ch.ralleren.jms.IBusConnectionFactory;
import ch.ralleren.jms.IBusJMSException;
import ch.ralleren.jms.IBusTopicConnection;

import javax.jms.InvalidClientIDException;

/**
 * A topic connection made by IBusTopicConnectionFactoryJNDI.
 */
public class IBusTopicConnectionJNDI extends IBusTopicConnection {

	public IBusTopicConnectionJNDI(IBusConnectionFactory factory)
			throws InvalidClientIDException, IBusJMSException {
		super(factory);
	}
}
