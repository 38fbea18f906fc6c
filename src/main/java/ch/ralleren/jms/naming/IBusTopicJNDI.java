/*
 * Topic that can be stored in JNDI: its reference carries the class and the topic name for
 * IBusDestinationFactory, and its delivery settings are exposed as directory attributes through
 * the same factory.
 */
package ch.ralleren.jms.naming;

import ch.ralleren.jms.IBusSession;
import ch.ralleren.jms.IBusTopic;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.directory.Attributes;

public class IBusTopicJNDI extends IBusTopic implements Referenceable {
    private transient Reference jndiReference_;

    public IBusTopicJNDI() throws JMSException {
        super();
    }

    public IBusTopicJNDI(IBusSession session, String topicName) throws JMSException {
        super(session, topicName);
    }

    public IBusTopicJNDI(String topicName) throws JMSException {
        super(topicName);
    }

    public Reference getReference()
    throws NamingException {
        // Built once and cached from the topic name; as a transient field it is rebuilt on first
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
