/*
 * A topic connection that hands out topic sessions. Each one is created only after checking the
 * connection is open and, when the factory requires it, that a client ID is set, and it is
 * registered through onNewSession before being returned. The four-argument consumer methods build
 * an IBusConnectionConsumer from this connection alone. The five-argument durable variant logs and
 * returns null.
 */
package ch.ralleren.jms;

import ch.ralleren.util.log.Log;

import javax.jms.ConnectionConsumer;
import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

public class IBusTopicConnection extends IBusConnection implements
		TopicConnection {
	private static final Log log_ = Log.getLog("IBusTopicConnection");

	protected IBusTopicConnection(IBusConnectionFactory factory)
			throws InvalidClientIDException, IBusJMSException {
		super(factory, 1);
	}

	public synchronized ConnectionConsumer createConnectionConsumer(Topic topic, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
		checkClosed();
		return new IBusConnectionConsumer(this);
	}

	public synchronized ConnectionConsumer createDurableConnectionConsumer(Topic topic, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
		checkClosed();
		return new IBusConnectionConsumer(this);
	}

	public synchronized TopicSession createTopicSession(
			boolean transacted, int acknowledgeMode) throws JMSException {
		checkClosed();
		if (factoryImpl_.requiresClientID())
			checkClientID();

		IBusTopicSession session = doCreateTopicSession(transacted,
				acknowledgeMode);
		onNewSession(session);

		return session;
	}

	/**
	 * Subclasses can override this hook to build another session type, while createTopicSession
	 * keeps the checks and the registration.
	 */
	protected IBusTopicSession doCreateTopicSession(boolean transacted,
			int acknowledgeMode) throws JMSException {
		return new IBusTopicSession(this, transacted,
				acknowledgeMode);
	}

	// not implemented
	public ConnectionConsumer createDurableConnectionConsumer(Topic topic,
			String subscriptionName, String messageSelector,
			ServerSessionPool sessionPool, int maxMessages) {
		log_.debug("XXX createDurableConnectionConsumer not implemented.");
		return null;
	}
}
