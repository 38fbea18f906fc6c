/*
 * Queue flavour of the connection: passes 2 to the base constructor, as the queue connection
 * factory does to its own base, and builds queue sessions that are registered through
 * onNewSession.
 */
package ch.ralleren.jms;

import javax.jms.ConnectionConsumer;
import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;

public class IBusQueueConnection extends IBusConnection implements
		QueueConnection {

	protected IBusQueueConnection(IBusConnectionFactory factory)
			throws InvalidClientIDException, IBusJMSException {
		super(factory, 2);
	}

	/**
	 * The queue, selector, pool and count are ignored, so the consumer has no session pool and
	 * delivers nothing; only the checkClosed call can fail here.
	 */
	public synchronized ConnectionConsumer createConnectionConsumer(Queue queue, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
		checkClosed();
		return new IBusConnectionConsumer(this);
	}

	public synchronized QueueSession createQueueSession(
			boolean transacted, int acknowledgeMode) throws JMSException {
		checkClosed();
		// The client ID is checked only when the factory requires one.
		if (factoryImpl_.requiresClientID())
			checkClientID();

		// The session comes from the overridable hook, and onNewSession sees it before the caller
		// does.
		IBusQueueSession session = doCreateQueueSession(transacted,
				acknowledgeMode);
		onNewSession(session);

		return session;
	}

	/**
	 * Subclasses override this to return their own session type, while createQueueSession still
	 * runs the checks and onNewSession around it.
	 */
	protected IBusQueueSession doCreateQueueSession(boolean transacted,
			int acknowledgeMode) throws JMSException {
		return new IBusQueueSession(this, transacted,
				acknowledgeMode);
	}
}
