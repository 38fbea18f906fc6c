/*
 * Serves JNDI lookups from a per-instance table of bindings, and creates a new topic or queue
 * destination named by the string for any unbound name. The context's own domain chooses which
 * kind, if it was set; otherwise a class-wide default shared by all contexts decides. The Name
 * overloads convert with toString and delegate to the String ones. Listing and subcontext calls
 * throw OperationNotSupportedException.
 */
package ch.ralleren.jms.naming;

import java.util.Hashtable;

import javax.jms.JMSException;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

/**
 * An in-memory naming context. A bound name gives its object; any other name gives a
 * destination of that name: a topic, or a queue after setDomain(false).
 */
public class IBusContext implements Context {

	/**
	 * Default for every context without its own domain; it is written and read under the class
	 * lock.
	 */
	private static boolean topicDomain_ = true;
	/** This context's own domain, set by the topic and queue context factories; null follows setDomain. */
	private Boolean contextDomain_;

	/**
	 * This is a clone of the caller's table, so a later put or remove on either table does not
	 * reach the other.
	 */
	private Hashtable environment_;
	/**
	 * A binding shadows the generated destination of the same name; Hashtable rejects null keys
	 * and values.
	 */
	private Hashtable bindings_ = new Hashtable();

	public IBusContext(Hashtable environment) {
		environment_ = environment == null ? new Hashtable() : (Hashtable) environment.clone();
	}

	/**
	 * true: unbound names are topics; false: they are queues.
	 */
	public static synchronized void setDomain(boolean topic) {
		topicDomain_ = topic;
	}

	public void setContextDomain(boolean topic) {
		contextDomain_ = Boolean.valueOf(topic);
	}

	public Object lookup(String name) throws NamingException {
		Object bound = bindings_.get(name);
		if (bound != null)
			return bound;

		try {
			// Holding the class lock here pairs with setDomain, so the default is read
			// consistently.
			synchronized (IBusContext.class) {
				// Example: after setDomain(false), a context given setContextDomain(true) still
				// yields topics, while one without it yields queues.
				boolean topic = contextDomain_ != null ? contextDomain_.booleanValue() : topicDomain_;
				return topic ? (Object) new IBusTopicJNDI(name) : new IBusQueueJNDI(name);
			}
		} catch (JMSException e) {
			// A failure to create a destination surfaces as a NamingException with the
			// JMSException as its root cause.
			NamingException ne = new NamingException("Cannot create destination " + name);
			ne.setRootCause(e);
			throw ne;
		}
	}

	public Object lookup(Name name) throws NamingException {
		return lookup(name.toString());
	}

	/**
	 * Only explicit bindings count, so a name that merely resolves to a generated destination can
	 * still be bound.
	 */
	public void bind(String name, Object obj) throws NamingException {
		if (bindings_.containsKey(name))
			throw new NameAlreadyBoundException(name);
		bindings_.put(name, obj);
	}

	public void bind(Name name, Object obj) throws NamingException {
		bind(name.toString(), obj);
	}

	public void rebind(String name, Object obj) throws NamingException {
		bindings_.put(name, obj);
	}

	public void rebind(Name name, Object obj) throws NamingException {
		rebind(name.toString(), obj);
	}

	/**
	 * Removing an unknown name does nothing; afterwards the name resolves to a generated
	 * destination again.
	 */
	public void unbind(String name) throws NamingException {
		bindings_.remove(name);
	}

	public void unbind(Name name) throws NamingException {
		unbind(name.toString());
	}

	/**
	 * Renaming an unbound name binds a freshly created destination under newName; if newName is
	 * already bound, the call fails before oldName is touched.
	 */
	public void rename(String oldName, String newName) throws NamingException {
		Object obj = lookup(oldName);
		bind(newName, obj);
		unbind(oldName);
	}

	public void rename(Name oldName, Name newName) throws NamingException {
		rename(oldName.toString(), newName.toString());
	}

	public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
		throw new OperationNotSupportedException("list");
	}

	public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
		throw new OperationNotSupportedException("list");
	}

	public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
		throw new OperationNotSupportedException("listBindings");
	}

	public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
		throw new OperationNotSupportedException("listBindings");
	}

	public void destroySubcontext(String name) throws NamingException {
		throw new OperationNotSupportedException("destroySubcontext");
	}

	public void destroySubcontext(Name name) throws NamingException {
		throw new OperationNotSupportedException("destroySubcontext");
	}

	public Context createSubcontext(String name) throws NamingException {
		throw new OperationNotSupportedException("createSubcontext");
	}

	public Context createSubcontext(Name name) throws NamingException {
		throw new OperationNotSupportedException("createSubcontext");
	}

	public Object lookupLink(String name) throws NamingException {
		return lookup(name);
	}

	public Object lookupLink(Name name) throws NamingException {
		return lookup(name);
	}

	public NameParser getNameParser(String name) throws NamingException {
		return new NameParser() {
			public Name parse(String n) throws NamingException {
				return new CompositeName(n);
			}
		};
	}

	public NameParser getNameParser(Name name) throws NamingException {
		return getNameParser(name.toString());
	}

	/**
	 * Example: the name "orders" with the prefix "jms" gives "jms/orders"; a null or empty prefix
	 * returns the name unchanged.
	 */
	public String composeName(String name, String prefix) throws NamingException {
		return prefix == null || prefix.length() == 0 ? name : prefix + "/" + name;
	}

	/**
	 * The prefix is cloned so that addAll leaves the caller's Name unchanged.
	 */
	public Name composeName(Name name, Name prefix) throws NamingException {
		return ((Name) prefix.clone()).addAll(name);
	}

	public Object addToEnvironment(String propName, Object propVal) throws NamingException {
		return environment_.put(propName, propVal);
	}

	public Object removeFromEnvironment(String propName) throws NamingException {
		return environment_.remove(propName);
	}

	public Hashtable<?, ?> getEnvironment() throws NamingException {
		return (Hashtable) environment_.clone();
	}

	public void close() throws NamingException {
	}

	public String getNameInNamespace() throws NamingException {
		return "";
	}
}
