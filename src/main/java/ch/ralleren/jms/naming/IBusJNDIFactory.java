/*
 * Shared base of the two JNDI object factories. newReference builds the Reference that a
 * Referenceable topic, queue or connection factory hands to JNDI, naming the factory class that
 * rebuilds it. getAddress and getClassNamePrefix give subclasses the stored address and the key
 * prefix for directory attributes. The factory is picked by the suffix of the class name, so those
 * class names must keep their endings.
 */
package ch.ralleren.jms.naming;

import ch.ralleren.util.log.Log;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;

public abstract class IBusJNDIFactory implements ObjectFactory {
	private static final String myClass_ = "IBusJNDIFactory";
	public static final Log log_ = Log.getLog("IBusJNDIFactory");

	/** 
	 * Create a JNDI Reference for a JMS object of the given class and name.
	 */
	public static Reference newReference(String className, String objectName)
		throws NamingException {

		// The address type carries the class name and its content the object name; the object
		// factories read both back from the first address.
		StringRefAddr addr = new StringRefAddr(className, objectName);
		log_.junk(" ... it looks like ", addr);

		String factoryClass;

		if (className.endsWith("IBusTopicJNDI") ||
			className.endsWith("IBusQueueJNDI")) {

			factoryClass = "ch.ralleren.jms.naming.IBusDestinationFactory";

		} else if (className.endsWith("IBusTopicConnectionFactoryJNDI") ||
			className.endsWith("IBusQueueConnectionFactoryJNDI")) {

			factoryClass = "ch.ralleren.jms.naming.IBusConnectionFactoryFactory";

		} else {
			throw new NamingException(
				"IBusJNDIFactory.newReference: can't create references for class "
				+ className);
		}

		// With no factory location, the factory class must be loadable from the classpath when
		// JNDI resolves the reference.
		Reference ref = new Reference(className, addr, factoryClass, null);

		log_.junk("newReference: JNDI reference = ", ref);
		return ref;
	}

	public abstract Object getObjectInstance(Object o, Name name,
		Context context, Hashtable hashtable) throws Exception;

	public RefAddr getAddress(Object obj)
		throws NamingException {

		if ((obj instanceof Reference) == false) {
			throw new NamingException("IBusJNDIFactory.getAddress: reference object is not Reference");
		}

		Reference ref = (Reference) obj;

		// return the first address
		return ref.get(0);
	}

	// given "ch.ralleren.jms.naming.ClassName" return "ClassName-"
	protected static String getClassNamePrefix(Object o) {

		// E.g. "ch.ralleren.jms.naming.IBusQueueJNDI" gives "IBusQueueJNDI-". A name without a
		// package is kept whole, with the dash.
		String className = o.getClass().getName() + "-";

		int pos = className.lastIndexOf('.');

		if (pos > -1) {
			className = className.substring(pos + 1);

		}

		log_.info("getClassNamePrefix returns ", className);
		return className;
	}
}
