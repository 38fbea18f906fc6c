package ch.ralleren.jms;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;

/**
 * The connection consumer of a connection. Application server support is not available, so it
 * has no server session pool and delivers nothing.
 */
public class IBusConnectionConsumer implements ConnectionConsumer {
	private IBusConnection connection_;

	public IBusConnectionConsumer(IBusConnection connection) {
		connection_ = connection;
	}

	public ServerSessionPool getServerSessionPool() throws JMSException {
		return null;
	}

	public void close() throws JMSException {
		connection_ = null;
	}
}
