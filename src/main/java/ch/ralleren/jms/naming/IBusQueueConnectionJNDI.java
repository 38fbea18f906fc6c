/*
 * Adds no behaviour: the constructor hands the factory unchanged to IBusQueueConnection, so
 * sessions and consumers work exactly as they do there.
 */
package ch.ralleren.jms.naming;

import ch.ralleren.jms.IBusConnectionFactory;
import ch.ralleren.jms.IBusJMSException;
import ch.ralleren.jms.IBusQueueConnection;

import javax.jms.InvalidClientIDException;

/**
 * A queue connection made by IBusQueueConnectionFactoryJNDI.
 */
public class IBusQueueConnectionJNDI extends IBusQueueConnection {

	public IBusQueueConnectionJNDI(IBusConnectionFactory factory)
			throws InvalidClientIDException, IBusJMSException {
		super(factory);
	}
}
