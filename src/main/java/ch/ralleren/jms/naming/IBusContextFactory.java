/*
 * Builds the initial JNDI context for this provider: a new IBusContext over the given environment,
 * with a topic and a queue connection factory bound under two fixed names. Errors while creating
 * or binding a factory are only logged, so a context is returned even when a name is left unbound.
 */
package ch.ralleren.jms.naming;

import ch.ralleren.util.log.Log;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class IBusContextFactory implements InitialContextFactory {

	private static final Log log_ = Log.getLog("IBusContextFactory");

	/**
	 * Names under which the factories are bound and later looked up.
	 */
	static final String TOPIC_CONNECTION_FACTORY = "TopicConnectionFactory";
	static final String QUEUE_CONNECTION_FACTORY = "QueueConnectionFactory";

	public Context getInitialContext(Hashtable environment) {

		IBusContext context;
		context = new IBusContext(environment);

		try {
			context.bind(TOPIC_CONNECTION_FACTORY,
				new IBusTopicConnectionFactoryJNDI());

			context.bind(QUEUE_CONNECTION_FACTORY,
				new IBusQueueConnectionFactoryJNDI());
		} catch (NamingException ne) {
			log_.warn("getInitialContext: ",
				"Shouldn't get error binding TopicConnectionFactory?");
		} catch (JMSException je) {
			log_.warn("getInitialContext: ",
				"Error creating initial ConnectionFactory object: " + je.getMessage());
		}
		return (Context) context;
	}
}
