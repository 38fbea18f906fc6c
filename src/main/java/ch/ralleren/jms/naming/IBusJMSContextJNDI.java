package ch.ralleren.jms.naming;

import ch.ralleren.jms.IBusJMSContext;
import ch.ralleren.jms.IBusQueueConnectionFactory;
import ch.ralleren.jms.IBusTopicConnectionFactory;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Topic;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * JNDI-based implementation of <CODE>IBusJMSContext</CODE>.
 * JNDI provides naming and directory functionality. 
 * It provides applications with methods for performing standard directory 
 * operations, such as associating attributes with objects and searching 
 * for objects using their attributes. Using JNDI, a JMS Client can look 
 * up JMS-administered objects and establish a connection to a JMS Provider. 
 * For example:
 *<CODE>
 *  // Create the initial context
 *  InitialContext ctx = new InitialContext();
 * 
 *  // Lookup ConnectionFactory objects in iBus
 *  IBusQueueConnectionFactory queueFactory = 
 *    (IBusQueueConnectionFactory) ctx.lookup("QueueConnectionFactory");
 *  IBusTopicConnectionFactory topicFactory = 
 *    (IBusTopicConnectionFactory) ctx.lookup("TopicConnectionFactory");
 * 
 *  // Lookup Destination objects in iBus
 *  Queue queue = (Queue) ctx.lookup("testQueue");
 *  Topic topic = (Topic) ctx.lookup("topic1");
 * 
 *  // Create Connection objects
 *  IBusQueueConnection queueCon = queueFactory.createQueueConnection();
 *  IBusTopicConnection topicCon = topicFactory.createTopicConnection();
 *</CODE>
 */
public class IBusJMSContextJNDI extends IBusJMSContext {

	/**
	 * Created once in the constructor and used for every lookup.
	 */
	private Context initialContext_;

	/**
	 * Create a JMS context backed by a JNDI InitialContext.
	 */
	public IBusJMSContextJNDI() {
		try {
			Hashtable env = new Hashtable();
			// An environment passed to InitialContext takes precedence over system properties and
			// resource files, so this factory is always used.
			env.put("java.naming.factory.initial",
				"ch.ralleren.jms.naming.IBusContextFactory");
			initialContext_ = new InitialContext(env);
			
		} catch (NamingException e) {
			Throwable cause = e.getRootCause();
			// A ClassNotFoundException root cause means the factory class is missing from the
			// classpath. Any other naming failure is reported generically, also as an unchecked
			// exception.
			if (cause != null & cause instanceof ClassNotFoundException) {
				throw new RuntimeException("IBusJMSContextJNDI.IBusJMSContextJNDI(): ch.ralleren.jms.naming.IBusContextFactory not found, you have an incomplete iBus build.");
			} else {
				throw new RuntimeException("IBusJMSContext.newContext() failed, shouldn't happen: " + e);
			}
		}
	}


	/**
	* Return the underlying implementation.
	*/
	public Object getInitialContextImpl() { return initialContext_; }


	protected IBusTopicConnectionFactory createTopicConnectionFactoryImpl()
		throws JMSException {
		try {
			// Looks up the fixed name that IBusContextFactory binds. Anything else bound there
			// fails the cast with ClassCastException.
			return (IBusTopicConnectionFactory) initialContext_.lookup(IBusContextFactory.TOPIC_CONNECTION_FACTORY);
		} catch (NamingException e) {
			// The NamingException is kept as the linked exception so callers can see the cause.
			JMSException je = new JMSException(IBusContextFactory.TOPIC_CONNECTION_FACTORY + " not found");
			je.setLinkedException(e);
			throw je;
		}
	}

	protected Topic getTopicImpl(String topicName)
		throws JMSException {
		try {
			// setDomain is called statically, so the choice is not per context. It is set right
			// before the lookup so the name resolves to a Topic.
			IBusContext.setDomain(true);
			return (Topic) initialContext_.lookup(topicName);
		} catch (NamingException e) {
			JMSException je = new JMSException("Lookup for topic failed: " + topicName);
			je.setLinkedException(e);
			throw je;
		}
	}

	protected IBusQueueConnectionFactory createQueueConnectionFactoryImpl()
		throws JMSException {
		try {
			return (IBusQueueConnectionFactory) initialContext_.lookup(IBusContextFactory.QUEUE_CONNECTION_FACTORY);
		} catch (NamingException e) {
			JMSException je = new JMSException(IBusContextFactory.QUEUE_CONNECTION_FACTORY + " not found");
			je.setLinkedException(e);
			throw je;
		}
	}

	protected Queue getQueueImpl(String queueName)
		throws JMSException {
		try {
			// Same static domain switch, set to queue before resolving the name.
			IBusContext.setDomain(false);
			return (Queue) initialContext_.lookup(queueName);
		} catch (NamingException e) {
			JMSException je = new JMSException("Lookup for queue failed: " + queueName);
			je.setLinkedException(e);
			throw je;
		}
	}
}
