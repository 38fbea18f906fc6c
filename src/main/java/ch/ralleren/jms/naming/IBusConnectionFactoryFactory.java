package ch.ralleren.jms.naming;

import ch.ralleren.jms.IBusConnectionFactory;
import ch.ralleren.jms.config.ConnectionParameters;
import ch.ralleren.util.log.Log;

import java.lang.reflect.Field;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.spi.ObjectFactory;

/**
 * JNDI object factory that rebuilds topic or queue connection factories from References made by
 * IBusJNDIFactory.newReference. When the lookup context is a DirContext, it then applies that
 * context's attributes to the new factory.
 */
public class IBusConnectionFactoryFactory extends IBusJNDIFactory implements ObjectFactory {
    public static final String myClass_ = "IBusConnectionFactoryFactory";
    public static final Log log_ = Log.getLog(myClass_);

    private static final String paramClassName = "ch.ralleren.jms.config.ConnectionParameters";

    public Object getObjectInstance(Object obj, Name name, Context nameCtx,
        Hashtable environment) throws NamingException {

        RefAddr refAddr = getAddress(obj);

        log_.junk("getObjectInstance: ", "ref addr 0 of obj param=" + refAddr);
        log_.junk("getObjectInstance: ", "name=" + name);

        // The address type holds the full class name of the bound object. Only its suffix is
        // matched, so the package part does not matter.
        String className = refAddr.getType();
        IBusConnectionFactory cf;
        try {
            // create connection factories
            if (className.endsWith("IBusTopicConnectionFactoryJNDI")) {
                cf = new IBusTopicConnectionFactoryJNDI();
            } else if (className.endsWith("IBusQueueConnectionFactoryJNDI")) {
                cf = new IBusQueueConnectionFactoryJNDI();
            } else {
                // Any other class name is rejected; there is no default factory type.
                throw new NamingException("IBusConnectionFactoryFactory.getObjectInstance: can't create objects of class "
                    + className);
            }
        } catch (JMSException e) {
            // The JNDI constructors throw JMSException, but this method only reports
            // NamingException, so the message is carried over.
            throw new NamingException("Couldn't create ConnectionFactory object: "
                + e.getMessage());
        }

        // set connection factory attributes
        if ((nameCtx instanceof DirContext) == false) {
            // Without a DirContext the factory is still returned, with its default parameters;
            // this is only logged.
            log_.warn("getObjectInstance: ",
                "Context parameter expected to be a DirContext, can't set attributes of "
                + className + " " + name);
        } else {
            try {
                // get attributes for name and set
                Attributes attrs = ((DirContext)nameCtx).getAttributes(name);

                setAttributes(cf, attrs);

            } catch (NamingException e) {
                // A NamingException from the attribute lookup or from setAttributes is only
                // logged, and the factory is returned as it stands.
                log_.warn("getObjectInstance: ",
                    "Can't find attributes for " + name + " in JNDI context");
            } catch (JMSException e) {
                throw new NamingException("JMS error while recreating ConnectionFactory " + e);
            }
        }

        return cf;
    }

    /**
     * Starts from the factory's own ConnectionParameters, sets the public String and int fields
     * that the attributes hold, then hands the parameters back to the factory as a whole. Fields of
     * any other type are logged and left as they are.
     */
    protected void setAttributes(IBusConnectionFactory cf, Attributes attrs)
        throws JMSException, NamingException {

        String prefix = getClassNamePrefix(cf);

        // what the directory does not hold keeps the factory's configured value
        ConnectionParameters params = cf.getParameters();
        Class c = params.getClass();

        Field fields[] = c.getFields();

        Class stringClass = new String().getClass();
        Field f;

        for (int i = 0;i < fields.length;i++) {
            f = fields[i];

            String fn = f.getName();

            // strip a trailing underscore from the field name
            if (fn.endsWith("_")) {
                fn = fn.substring(0, fn.length() - 1);
            }

            log_.junk("Looking for attribute ", fn, " with type ", f.getType());

            String fullKey = prefix + fn;
            if (attrs.get(fullKey) == null)
                continue;
            String overRideProp =
                (String)((attrs.get(fullKey)).get());

            try {
                if (f.getType().equals(stringClass)) {
                    f.set(params, overRideProp);
                } else
                if (f.getType().equals(int.class)) {
                    // A non-numeric value throws NumberFormatException, which is not caught here
                    // and leaves this method.
                    f.setInt(params, Integer.parseInt(overRideProp));
                } else {
                    log_.warn("Type not supported for parameter ",
                        fn, ": ", f.getType());
                }
            } catch (IllegalAccessException e) {
                // Inaccessible fields are skipped, logged only at junk level.
                log_.junk("Error accessing ConnectionFactory parameter ",
                    f.getName());
            }
        }

        cf.setParameters(params);
    }

    /**
     * Builds an objectclass attribute ("top" plus the concrete class name), then one attribute per
     * public String or int field, keyed by the prefix and the field name without its trailing
     * underscore.
     */
    public static Attributes getAttributes(IBusConnectionFactory cf)
        throws NamingException {

        Attributes attrs = new BasicAttributes();

        String prefix = getClassNamePrefix(cf);

        Attribute objClasses = new BasicAttribute("objectclass");
        objClasses.add("top");
        objClasses.add(cf.getClass().getName());
        attrs.put(objClasses);

        ConnectionParameters params = cf.getParameters();

        Class c = params.getClass();

        Field fields[] = c.getFields();

        Class stringClass = new String().getClass();

        for (int i = 0;i < fields.length;i++) {
            Field f = fields[i];

            log_.junk("Got attribute ", f.getName(), " with type ", f.getType());

            try {
                // stored under the names setAttributes reads: prefix and field name without
                // its trailing underscore; unset (null) values are left out
                String fn = prefix + f.getName().substring(0, f.getName().length() - 1);
                if (f.getType().equals(stringClass)) {
                    if (f.get(params) != null)
                        attrs.put(new BasicAttribute(fn, f.get(params)));
                } else
                if (f.getType().equals(int.class)) {
                    // as text: a directory stores strings, and setAttributes parses it back
                    attrs.put(new BasicAttribute(fn, String.valueOf(f.getInt(params))));
                } else {
                    // Fields of other types are logged and omitted; building the attributes
                    // carries on.
                    log_.warn("Type not supported for parameter ",
                        f.getName(), ": ", f.getType());
                }
            } catch (IllegalAccessException e) {
                log_.junk("Error accessing ConnectionFactory parameter ",
                    f.getName());
            }
        }

        return attrs;
    }

}
