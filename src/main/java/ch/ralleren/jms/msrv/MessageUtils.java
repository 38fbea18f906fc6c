/*
 * Converts JMS messages to and from the command objects exchanged with the message server.
 * packMessage writes an int type code followed by the message's own externalized body into a byte
 * array, stores it in a produce command, and copies the JMS header fields and user properties as
 * command properties. unpackMessage reads the code back, builds the matching class through
 * newMessage, lets it read its own body and records its size. messageType and newMessage map codes
 * in opposite directions, so both must keep the same code-to-class pairing. The XML message class
 * is looked up by name once when this class loads and may be absent.
 */
package ch.ralleren.jms.msrv;

import ch.ralleren.ibus.PublishEvent;
import ch.ralleren.jms.IBusBytesMessage;
import ch.ralleren.jms.IBusDestination;
import ch.ralleren.jms.IBusJMSException;
import ch.ralleren.jms.IBusMapMessage;
import ch.ralleren.jms.IBusMessage;
import ch.ralleren.jms.IBusObjectMessage;
import ch.ralleren.jms.IBusQueue;
import ch.ralleren.jms.IBusStreamMessage;
import ch.ralleren.jms.IBusTextMessage;
import ch.ralleren.jms.IBusTopic;
import ch.ralleren.util.FastByteArrayInputStream;
import ch.ralleren.util.FastByteArrayOutputStream;
import ch.ralleren.util.SizedObjectException;
import ch.ralleren.util.jmscommand.Command;
import ch.ralleren.util.log.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UTFDataFormatException;
import java.util.Dictionary;
import java.util.Enumeration;

import javax.jms.JMSException;

/**
 *
 * Class offering static methods for packaging and unpackaging messages.
 *
 * A couple of type codes help finding out the actual message type among the
 * received bits-and-pieces. The type is sent along with the body, which is
 * written by the message's own writeExternal().
 */
public class MessageUtils
{
    // ============================== Static classdata

    private static final Log log_ = Log.getLog("MessageUtils");

    /**
     * Type codes written as the first int of every packed body; changing a value breaks unpacking
     * of bodies packed with the old value.
     */
    public static final int CODE_BytesMessage  = 1;
    public static final int CODE_MapMessage    = 2;
    public static final int CODE_ObjectMessage = 3;
    public static final int CODE_StreamMessage = 4;
    public static final int CODE_TextMessage   = 5;
    public static final int CODE_JMS_Message   = 6;
    public static final int CODE_XMLMessage    = 7;


    /**
     * Resolved once during class initialisation; null when loading fails, in which case
     * messageType never returns the XML code and newMessage panics for it.
     */
    static final Class xmlClass = initXmlClass();

    static final Class initXmlClass()
    {
        try
        {
            return Class.forName("ch.ralleren.jms.IBusXmlMessage");
        }
        catch (Exception ex)
        {
            log_.info("Cannot load ", "ch.ralleren.jms.IBusXmlMessage", ": ", ex);
        }
        catch (NoClassDefFoundError ex)
        {
            // NoClassDefFoundError is an Error, not an Exception, so it needs its own catch to
            // keep a missing dependency from failing this class's initialisation.
            log_.info("Cannot load ", "ch.ralleren.jms.IBusXmlMessage", ": ", ex);
        }
        return null;
    }

    // ============================== Static methods

    static public Command packMessage(IBusMessage message)
	throws IOException, JMSException
    {
	// Pack message.
        Command command = Command.create(Command.CMD_PRODUCE_MESSAGE);
	byte [] messageBytes = null;
	try
	{
            FastByteArrayOutputStream out = null;
            DataOutputStream outStream = null;
	    // The initial capacity is the message's own estimate of its minimum packed size.
	    out = new FastByteArrayOutputStream (message.getApproximateMinPackagedSize());
	    outStream = new DataOutputStream(out);
	    // The code must precede the body because unpackMessage reads it first to decide which
	    // class will read the rest.
	    outStream.writeInt(messageType(message));
	    message.writeExternal(outStream);
	    // Flushing before toByteArray makes sure every byte written through the DataOutputStream
	    // is in the buffer.
	    outStream.flush();
	    outStream.close();
	    messageBytes = out.toByteArray();
	    out.close();
	}
	catch (UTFDataFormatException utfe)
	{
	    // writeUTF throws UTFDataFormatException when an encoded string exceeds 65535 bytes; it is
	    // a subclass of IOException, so this catch must come before the general one.
	    log_.warn("Can't marshal message. Probably String with len > 64k");
	    throw utfe;
	}
	catch (IOException e)
	{
	    log_.warn("Can't marshal message.");
	    throw e;
        }
        command.setBytes(Command.FIELD_MESSAGE, messageBytes);

	// Headers travel as separate command properties next to the body; correlation ID, reply-to and
	// type are set only when non-null, and both destinations go as their string form.
	command.setObjectProperty("JMSMessageID", new Long(message.getJMSMessageIDAsLong()));
	Serializable prop = message.getJMSCorrelationID();
        if(prop != null)
            command.setObjectProperty("JMSCorrelationID", prop);
	command.setObjectProperty("JMSDeliveryMode", new Integer(message.getJMSDeliveryMode()));
	command.setObjectProperty("JMSDestination", message.getJMSDestination().toString());
	command.setObjectProperty("JMSExpiration", new Long(message.getJMSExpiration()));
	command.setObjectProperty("JMSPriority", new Integer(message.getJMSPriority()));
	command.setObjectProperty("JMSRedelivered", new Boolean(message.getJMSRedelivered()));
	// The cast requires any reply-to destination to be an IBusDestination; another type throws
	// ClassCastException.
	IBusDestination dest = (IBusDestination) message.getJMSReplyTo();
	if (dest != null)
	    command.setObjectProperty("JMSReplyTo", dest.toString());
	command.setObjectProperty("JMSTimestamp", new Long(message.getJMSTimestamp()));
	prop = message.getJMSType();
	if (prop != null)
	    command.setObjectProperty("JMSType", prop);

	// User properties are copied after the headers, each value cast to Serializable.
	for (Enumeration e = message.getPropertyNames();
	     e.hasMoreElements(); )
	{
	    String key = (String) e.nextElement();
	    command.setObjectProperty(key, (Serializable) message.getObjectProperty(key));
	}
        return command;
    }

    /**
     * The first matching test wins, so an instance of several of these classes gets the earliest
     * code; for example an instance of the XML class that is also an IBusTextMessage gets 7, not
     * 5. Code 6 is the fallback for anything else.
     */
    private static int messageType(IBusMessage m)
    {
	if (m instanceof IBusBytesMessage)	// Ordering is important.
	    return CODE_BytesMessage;
	if (m instanceof IBusMapMessage)
	    return CODE_MapMessage;
	if (m instanceof IBusObjectMessage)
	    return CODE_ObjectMessage;
	if (m instanceof IBusStreamMessage)
	    return CODE_StreamMessage;
	if(xmlClass!=null && xmlClass.isInstance(m))
	    return CODE_XMLMessage;
	if (m instanceof IBusTextMessage)
	    return CODE_TextMessage;
	return CODE_JMS_Message;
    }

    /**
     * Inverse of messageType: code 3 yields a new IBusObjectMessage. A construction failure or an
     * unknown code such as 9 goes to log_.panic; the final null is reached only if panic returns.
     */
    private static IBusMessage newMessage(int messageType)
    {
	try
	{
	    if (messageType == CODE_BytesMessage)
		return new IBusBytesMessage();
	    if (messageType == CODE_MapMessage)
		return new IBusMapMessage();
	    if (messageType == CODE_ObjectMessage)
		return new IBusObjectMessage();
	    if (messageType == CODE_StreamMessage)
		return new IBusStreamMessage();
	    if (messageType == CODE_TextMessage)
		return new IBusTextMessage();
	    if (messageType == CODE_JMS_Message)
		return new IBusMessage();
	    if (messageType == CODE_XMLMessage)
	    {
		if(xmlClass==null)
		    log_.panic("IBusXmlMessage not available.");
		// Reflective creation needs an accessible no-argument constructor on the XML class.
		return (IBusMessage)xmlClass.newInstance();
	    }
	}
	catch (Exception e)
	{
	    log_.panic("Can't create new Message");
	}
	log_.panic("Unknown message type: " + messageType);
	return null;
    }

    /**
     * Reverses packMessage: reads the type code, creates that class, then lets it read its own
     * body. The body must be a byte array under PROP_JMS_MESSAGE and the size, if given, an Integer.
     */
    public static IBusMessage unpackMessage(Command command, Dictionary props, int domain)
	throws JMSException
    {
        // Only consume commands are accepted; the body itself is taken from props, not from the
        // command.
        if (command.getType() != Command.CMD_CONSUME_MESSAGE)
	    log_.panic("unpackMessage: type not CONSUME_MESSAGE");

	Object m = props.get("PROP_JMS_MESSAGE");
	if (m == null)
            log_.panic("unpackMessage: no message body");
	IBusMessage message;

	// The body must be a byte array; any other type throws ClassCastException here.
	byte[] messageBytes = (byte[]) m;
        try
	{
	    FastByteArrayInputStream in = new FastByteArrayInputStream(messageBytes);
	    DataInputStream inStream = new DataInputStream(in);

	    // readInt consumes the four bytes written by writeInt in packMessage, leaving the stream
	    // at the start of the body.
	    int messageType = inStream.readInt();
	    message = newMessage(messageType);
	    message.readExternal(inStream);
	    // Only the client-side MUX adds the size; without it the body's length is the size.
	    Integer size = (Integer) props.get("PROP_JMS_MESSAGE_SIZE");
	    // Example: a 120-byte body with no size property gives an object size of 120.
	    message.setObjectSize(size == null ? messageBytes.length : size.intValue());
        }
        catch (IOException e)
        {
            // I/O and class-loading failures while reading the body are rethrown as
            // IBusJMSException, keeping the original as cause.
            throw new IBusJMSException("IO failure upon un/marshalling: " + e.getMessage(), e);
        }
        catch (ClassNotFoundException e)
        {
           throw new IBusJMSException("Class to unmarshal not found: " + e.getMessage(), e);
        }
	catch (SizedObjectException e)
	{
	    log_.panic("unpackMessage: ","Failed to set object size: ", e.toString());
	    return null;
	}
	// Headers are marked settable only after the body and size are in place.
	message.setHeaderSettable(true);
	log_.info("unpackMessage: ", "new message: ", message);
	return message;
    }

    /**
     * Extracts the Command carried by a publish event, panicking if the payload is of another
     * type.
     */
    static Command unpackPublishEvent(PublishEvent event)
    {
	Object o = event.getObject();
	if (!(event.getObject() instanceof Command))
	    log_.panic("Unexpected object in PublishEvent: ", o);
	return (Command) o;
    }

    /**
     * Domain 1 yields a topic and any other value a queue; a null name gives null.
     */
    private static IBusDestination createDestination(String dest, int domain) throws JMSException
    {
	if (dest == null) return null;
	if (domain == 1)
	    return new IBusTopic(dest);
	else
	    return new IBusQueue(dest);
    }
}
