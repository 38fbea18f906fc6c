/*
 * Turns JNDI references back into topic and queue objects and converts their delivery settings to
 * and from directory attributes. getObjectInstance picks the destination class from the reference
 * address type and builds it from the address content. Then, when the naming context is a
 * DirContext, it reads that name's attributes and applies them through setAttributes.
 * getAttributes writes the same four settings as strings under keys made of the class-name prefix
 * and the attribute name, which is the form setAttributes parses back.
 */
package ch.ralleren.jms.naming;

import ch.ralleren.jms.IBusDestination;
import ch.ralleren.jms.IBusMessage;
import ch.ralleren.util.log.Log;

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

public class IBusDestinationFactory extends IBusJNDIFactory implements ObjectFactory {
    public static final String myClass_ = "IBusDestinationFactory";
    public static final Log log_ = Log.getLog(myClass_);

    /**
     * Attribute names, stored under the class-name prefix, e.g. "IBusQueueJNDI-priority"; a new
     * one needs both a branch in setAttributes and a put in getAttributes.
     */
    private static String attributes_[] = {
        "priority", "deliveryMode", "ttl", "disableMessageID"
    };

    public Object getObjectInstance(Object obj, Name name,
            Context nameCtx, Hashtable environment)
            throws NamingException {

        // Any JMSException below, including the one for an unknown class, ends up as a
        // NamingException in the catch at the end.
        try {
            RefAddr refAddr = getAddress(obj);

            log_.junk("getObjectInstance", ": ref addr 0 of obj param=" + refAddr);
            log_.junk("getObjectInstance", ": name=" + name);

            String className = refAddr.getType();
            log_.junk("getObjectInstance", ": className=" + className);

            IBusDestination dest;

            // create Topic and Queue objects that have Reference objects built in
            if (className.endsWith("IBusTopicJNDI")) {
                // The address content is the destination name that getReference passed to
                // newReference.
                dest = new IBusTopicJNDI( (String) refAddr.getContent());
            } else if (className.endsWith("IBusQueueJNDI")) {
                dest = new IBusQueueJNDI( (String) refAddr.getContent());
            } else {
                throw new JMSException(
                        "IBusDestinationFactory.getObjectInstance: can't create objects of class "
                        + className);
            }

            // set topic/queue attributes
            if ((nameCtx instanceof DirContext) == false) {
                log_.warn("getObjectInstance",
                    ": Context parameter expected to be a DirContext, can't set attributes of "
                    + className + " " + name);
            } else {
                // Missing attributes are only warned about; the destination is still returned with
                // its default settings.
                try {
                    // get attributes for name and set
                    Attributes attrs = ((DirContext) nameCtx).getAttributes(name);
                    log_.junk("getObjectInstance", ": attrs=" + attrs);

                    setAttributes(dest, attrs);

                    log_.junk("getObjectInstance", ": done w setAttributes");

                } catch (NamingException e) {
                    log_.warn("getObjectInstance",
                        ": Can't find attributes for " + name + " in JNDI context");
                }
            }
            return dest;
        } catch (JMSException jmse) {
            throw new NamingException("JMS error while recreating Destination: " + jmse);
        }
    }

    /**
     * set Topic/Queue attributes
     */
    protected void setAttributes(IBusDestination dest, Attributes attrs)
            throws NamingException {

        // The prefix comes from the runtime class, so the keys read here match only what
        // getAttributes stored for an object of the same class.
        String prefix = getClassNamePrefix(dest);

        for (int i = 0; i < attributes_.length; i += 1) {
            String key = prefix + attributes_[i];
            Attribute attribute = attrs.get(key);
            // An absent attribute leaves the destination's own value in place.
            if (attribute == null) {
                log_.junk("setAttributes", ": attribute ", key, " not set");
            } else {
                // Cast to String, since getAttributes stores every value as text.
                String val = (String) attrs.get(key).get();
                log_.junk("setAttributes", ": attribute ", key, " = " + val);

                try {
                    if (attributes_[i].equals("priority")) {
                        dest.setPriority(Integer.parseInt(val));
                    } else if (attributes_[i].equals("deliveryMode")) {
                        dest.setDeliveryMode(val);
                    } else if (attributes_[i].equals("ttl")) {
                        // Parsed as a long, as getAttributes writes it with Long.toString.
                        dest.setTimeToLive(Long.parseLong(val));
                    } else if (attributes_[i].equals("disableMessageID")) {
                        // Boolean.valueOf gives true only for "true" in any letter case; any other
                        // text turns the flag off.
                        dest.setDisableMessageID(Boolean.valueOf(val));
                    } else {
                        throw new JMSException(
                                "IBusDestinationFactory.setAttributes: internal error: no case for "
                                + key);
                    }
                } catch (NumberFormatException nfe) {
                    // A value that does not parse, such as "high" for priority, is logged and
                    // skipped; the remaining attributes are still applied.
                    log_.warn("Illegal " + key + " in JNDI attributes: " + val);
                } catch (JMSException jmse) {
                    log_.warn("JMS error setting JNDI attribute " + key + " to " + val);
                }
            }
        }
    }

    /**
     * get Topic/Queue attributes
     */
    public static Attributes getAttributes(IBusDestination dest)
            throws NamingException {
        Attributes attrs = new BasicAttributes();

        String prefix = getClassNamePrefix(dest);

        Attribute objClasses = new BasicAttribute("objectclass");
        objClasses.add("top");
        objClasses.add(dest.getClass().getName());
        attrs.put(objClasses);

        // Each setting is stored as text; for a topic, a priority of 4 becomes "4" under
        // "IBusTopicJNDI-priority".
        attrs.put(new BasicAttribute(prefix + "priority",
                Integer.toString(dest.getPriority())));
        try {
            // If the delivery mode can't be converted, that attribute is left out and
            // setAttributes later keeps the destination's default.
            attrs.put(new BasicAttribute(prefix + "deliveryMode",
                    IBusMessage.deliveryModeToString(dest.getDeliveryMode())));
        } catch (JMSException jmse) {
            log_.warn("Error in Destination delivery mode: " + jmse);
        }
        attrs.put(new BasicAttribute(prefix + "ttl",
                Long.toString(dest.getTimeToLive())));

        Boolean b;
        // Its toString gives "true" or "false", the text setAttributes reads back.
        b = dest.getDisableMessageID() ? Boolean.TRUE : Boolean.FALSE;
        attrs.put(new BasicAttribute(prefix + "disableMessageID", b.toString()));

        return attrs;
    }
}
