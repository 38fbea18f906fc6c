/*
 * Queue that can be stored in JNDI: its reference carries the class and the queue name for
 * IBusDestinationFactory, and its delivery settings are exposed as directory attributes.
 */
package ch.ralleren.jms.naming;

import ch.ralleren.jms.IBusQueue;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.directory.Attributes;

public class IBusQueueJNDI extends IBusQueue implements Referenceable {

    private transient Reference jndiReference_;

    /**
     * Constructor
     */
    public IBusQueueJNDI() throws JMSException {
        super();
    }

    /**
     * Constructor
     */
    public IBusQueueJNDI(String queueName) throws JMSException {
        super(queueName);
    }

    public Reference getReference()
            throws NamingException {
        // Built once and cached from the queue name; as a transient field it is rebuilt on first
        // use after deserialization.
        if (jndiReference_ == null) {
            jndiReference_ = IBusJNDIFactory.newReference(getClass().getName(), name_);
        }
        return jndiReference_;
    }

    public Attributes getAttributes()
            throws NamingException {

        return IBusDestinationFactory.getAttributes(this);
    }
}
