/*
 * Queue connection factory that can be stored in JNDI: it hands out JNDI-aware queue connections,
 * gives JNDI a reference that IBusConnectionFactoryFactory turns back into a new factory, and
 * exposes its connection parameters as directory attributes.
 */
package ch.ralleren.jms.naming;

import ch.ralleren.jms.IBusQueueConnection;
import ch.ralleren.jms.IBusQueueConnectionFactory;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.directory.Attributes;

public class IBusQueueConnectionFactoryJNDI extends IBusQueueConnectionFactory
	implements Referenceable {

	private transient Reference jndiReference_;


	/**
	 * Constructor
	 */
	public IBusQueueConnectionFactoryJNDI() throws JMSException {
		super();
	}

    /**
     * Constructor
     */
	 public IBusQueueConnectionFactoryJNDI(boolean localTransactions) throws JMSException {
	 	super(localTransactions);
	 }

	/**
	 * Create a connection object that returns a JNDI reference.
	 */
	protected IBusQueueConnection doCreateQueueConnection() throws JMSException {
		return new IBusQueueConnectionJNDI(this);
	}

	public Reference getReference()
		throws NamingException {
		// Built once and cached; the object name is "a" plus the simple class name, here
		// "aIBusQueueConnectionFactoryJNDI". Being transient, the field is empty again after
		// deserialization and is rebuilt here.
		if (jndiReference_ == null) {
			String name = getClass().getName();
			int pos = name.lastIndexOf('.');
			if (pos > -1) {
				name = "a" + name.substring(pos + 1);
			}
			jndiReference_ = IBusJNDIFactory.newReference(getClass().getName(), name);
		}
		return jndiReference_;
	}

	public Attributes getAttributes()
		throws NamingException {
		return IBusConnectionFactoryFactory.getAttributes(this);
	}
}
