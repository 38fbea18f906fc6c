/*
 * Holds one command exchanged between a JMS client and server: a command type number plus a
 * Hashtable whose keys are either Integer field numbers or String message property names.
 * writeExternal and readExternal give the wire form: one type byte, then a hand-written layout for
 * SUCCESS, COMMIT_TRANSACTION, STOP/START_PRODUCE, NEW_CREDITS, PRODUCE/CONSUME_MESSAGE and
 * ACKNOWLEDGE_MESSAGE, or Java serialization of the whole table for any other type. Each
 * write/read pair must use the same field order. The static initializer uses reflection to build
 * tables between numbers and names, and registers a CommandSchema per type listing required and
 * optional fields. The getters use these schemas to warn about missing values, and selfCheck uses
 * them to validate a whole command.
 */
package ch.ralleren.util.jmscommand;

import ch.ralleren.util.DataExternalizable;
import ch.ralleren.util.log.Log;
import ch.ralleren.util.selector.Properties;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * JMS Command command is used to hold an in-memory representation
 * of the content of a message exchanged between the client
 * and the server.
 *
 * Notes: An instance of Command will normally only be useful to
 * get/set the values of its fields by their number. To support
 * access to the Command by its external name and type, a Command
 * schema is provided.
 *
 * The methods for accessing the values of a command are as follows:
 *
 * containsField: can be used to check if the given field is set.
 *
 * setXxx: can be used to set the value of field numbered by the
 * given FIELD_XXX (see below for an XXX).
 *
 * getXxx: can be used to get the value of the field numbered by
 * the given FIELD_XXX (see below for an XXX).
 *
 * These field numbers are used to create an efficient
 * representation.
 */
public class Command implements DataExternalizable, Properties, Cloneable {
	
	/**
	 * Shared logger for missing-value warnings, reflection access errors and the panics raised
	 * while building schemas.
	 */
	private static Log log_ = Log.getLog("Command");
	
	public static final String PROPERTY_JMS_MESSAGE			= "PROP_JMS_MESSAGE";
	public static final String PROPERTY_JMS_MESSAGE_SIZE	= "PROP_JMS_MESSAGE_SIZE";

	/*** Command types / Field numbers ***/

    /**
     * Dummy command.
     */
	public static final int CMD_NOOP                              = 0;

	/**
     * Server informs that your last command succeeded.
     */
	public static final int CMD_SUCCESS                           = 1;
	
	/**
     * Server informs that your last command failed.
     */
	public static final int CMD_FAILURE                           = 2;


	/**
     * Close topic connection.
     */
	public static final int CMD_CLOSE_TOPIC_CONNECTION            = 3;
	
	/**
     * Create topic connection.
     */
	public static final int CMD_CREATE_TOPIC_CONNECTION           = 4;
	
	/**
     * Create topic session.
     */
	public static final int CMD_CREATE_TOPIC_SESSION              = 6;
	
	/**
     * Close topic session.
     */
	public static final int CMD_CLOSE_TOPIC_SESSION               = 7;
	
	/**
     * Unsubscribe durable subscriber.
     */
	public static final int CMD_UNSUBSCRIBE_DURABLE_SUBSCRIBER    = 8;


	/**
     * Create queue session.
     */
	public static final int CMD_CREATE_QUEUE_SESSION              = 9;
	
	/**
     * Close queue session.
     */
	public static final int CMD_CLOSE_QUEUE_SESSION               = 10;
	
	/**
     * Commit transaction.
     */
	public static final int CMD_COMMIT_TRANSACTION                = 11;
	
	/**
     * Rollback transaction.
     */
	public static final int CMD_ROLLBACK_TRANSACTION              = 12;
	
	/**
     * Acknowledge message.
     */
	public static final int CMD_ACKNOWLEDGE_MESSAGE               = 13;

	
	/**
     * Create topic subscriber.
     */
	public static final int CMD_CREATE_TOPIC_SUBSCRIBER          = 14;
	
	/**
     * Close topic subscriber.
     */
	public static final int CMD_CLOSE_TOPIC_SUBSCRIBER           = 15;

	
	/**
     * Create topic publisher.
     */
	public static final int CMD_CREATE_TOPIC_PUBLISHER            = 16;
	
	/**
     * Close topic publisher.
     */
	public static final int CMD_CLOSE_TOPIC_PUBLISHER             = 17;

	
	/**
     * Create queue receiver.
     */
	public static final int CMD_CREATE_QUEUE_RECEIVER             = 18;
	
	/**
     * Close queue receiver.
     */
	public static final int CMD_CLOSE_QUEUE_RECEIVER              = 19;

	/**
     * Create queue sender.
     */
	public static final int CMD_CREATE_QUEUE_SENDER               = 20;
	
	/**
     * Close queue sender.
     */
	public static final int CMD_CLOSE_QUEUE_SENDER                = 21;

	/**
     * Create queue browser.
     */
	public static final int CMD_CREATE_QUEUE_BROWSER              = 22;
	
	/**
     * Close queue browser.
     */
	public static final int CMD_CLOSE_QUEUE_BROWSER               = 23;


	/**
     * Produced message.
     */
	public static final int CMD_PRODUCE_MESSAGE                   = 24;
	
	/**
     * Consumed message.
     */
	public static final int CMD_CONSUME_MESSAGE                   = 25;


	/**
     * Stop producing messages.
     */
	public static final int CMD_STOP_PRODUCE                      = 28;
	
	/**
     * Start producing messages.
     */
	public static final int CMD_START_PRODUCE                     = 29;
	

	/**
     * Allocate message IDs.
     */
	public static final int CMD_ALLOCATE_MESSAGE_IDS              = 30;


	/**
     * Close queue connection.
     */
	public static final int CMD_CLOSE_QUEUE_CONNECTION            = 31;
	
	/**
     * Create queue connection.
     */
	public static final int CMD_CREATE_QUEUE_CONNECTION           = 32;


	/**
     * Start queue connection.
     */
	public static final int CMD_START_CONNECTION                  = 33;
	
	/**
     * Stop queue connection.
     */
	public static final int CMD_STOP_CONNECTION                   = 34;


	/**
     * End of queue reached.
     */
	public static final int CMD_END_OF_QUEUE                      = 35;

	
	/**
     * An exception has occurred at consume time that reflects
     * an error when delivering a message to consumers.
     */
	public static final int CMD_CONSUME_ERROR                     = 36;
	
	

	/**
     * Set the client id.
     */
	public static final int CMD_SET_CLIENT_ID                     = 37;
	
	
	/**
     * Create admin queue connection.
     */
	public static final int CMD_CREATE_ADMIN_CONNECTION           = 38;
	
	/**
     * Close admin queue connection.
     */
	public static final int CMD_CLOSE_ADMIN_CONNECTION            = 39;


	/**
	 * New credits for at least one queue consumer.
	 */
	public static final int CMD_NEW_CREDITS						 = 40;

	
	/*** Fields of commands ***/
	
	public static final Integer FIELD_TYPE                   = new Integer(0);

		/**
		 * Field numbers are boxed Integers so they can be used directly as Hashtable keys in map_.
		 * Each number must be unique, because initCommandInfo builds both number-to-name and
		 * name-to-number tables from these constants.
		 */
		public static final Integer FIELD_DEBUG                  = new Integer(1);
		public static final Integer FIELD_LOGIN                  = new Integer(2);
		public static final Integer FIELD_PASSWORD               = new Integer(3);
		public static final Integer FIELD_CLIENT_ID              = new Integer(4);
		public static final Integer FIELD_CONNECTION_TOPIC_TOCLIENT
		                                                         = new Integer(5);
		public static final Integer FIELD_CONNECTION_TOPIC_TOSERVER
		                                                         = new Integer(6);
		public static final Integer FIELD_TEXT                   = new Integer(7);
		public static final Integer FIELD_RESULT                 = new Integer(8);
		public static final Integer FIELD_TRANSACTED             = new Integer(9);
		public static final Integer FIELD_SESSION_ID             = new Integer(10);
		public static final Integer FIELD_DURABLE_SUBSCRIBER_NAME
		                                                         = new Integer(11);
		public static final Integer FIELD_MESSAGE_IDS            = new Integer(12);
		public static final Integer FIELD_CONSUMER_IDS           = new Integer(13);
		public static final Integer FIELD_CONSUMER_ID            = new Integer(14);
		public static final Integer FIELD_DURABLE_CONSUMER_ID    = new Integer(15);
		public static final Integer FIELD_MESSAGE_SELECTOR       = new Integer(16);
		public static final Integer FIELD_TOPIC                  = new Integer(17);
		public static final Integer FIELD_PRODUCER_ID            = new Integer(18);
		public static final Integer FIELD_STOP_PRODUCE           = new Integer(19); /*boolean*/
		public static final Integer FIELD_QUEUE                  = new Integer(20);
		public static final Integer FIELD_MESSAGE                = new Integer(22);
		public static final Integer FIELD_PRODUCER_IDS           = new Integer(23);
		public static final Integer FIELD_NO_LOCAL               = new Integer(24);
		public static final Integer FIELD_FIRST_MESSAGE_ID       = new Integer(25);
		public static final Integer FIELD_LAST_MESSAGE_ID        = new Integer(26);
		public static final Integer FIELD_NUMBER_OF_IDS          = new Integer(27);
		public static final Integer FIELD_FAILURE_TYPE           = new Integer(28);
		public static final Integer FIELD_EXCEPTION_CLASS        = new Integer(29);
		public static final Integer FIELD_CONSUMED_MESSAGE_IDS   = new Integer(30);

		public static final Integer FIELD_RETRY                  = new Integer(32);
		public static final Integer FIELD_DELIVERY_MODES         = new Integer(33);
		public static final Integer FIELD_CONSUMED_NON_PERSISTENT_MESSAGE_IDS
		                                                         = new Integer(34);
		public static final Integer FIELD_CONSUMED_NON_PERSISTENT_MESSAGE_PRIORITIES
		                                                         = new Integer(35);
		public static final Integer FIELD_MESSAGE_SERVER_INCARNATION = new Integer(36);
	
		public static final Integer FIELD_CLIENT_VERSION			 = new Integer(37);
		public static final Integer FIELD_TOPICS					 = new Integer(38);
		public static final Integer FIELD_PRIORITIES				 = new Integer(39);
		public static final Integer FIELD_GU_CONNECTION_ID			 = new Integer(40);
		public static final Integer FIELD_NEW_CREDIT_NUMBER_OF_MESSAGES = new Integer(41); 
		public static final Integer FIELD_NEW_CREDIT_NUMBER_OF_BYTES	 = new Integer(42); 
		public static final Integer FIELD_NEW_CREDIT_CONSUMER_IDS		 = new Integer(43); 


	/* Marks the end of the fields of an encoded SUCCESS command. */
	public static final byte IOCODE_ENDOFFIELDS = (byte) 126; 

	/* Field codes in the encoding of a SUCCESS command. */
	public static final int IOCODE_CONNECTION_TOPIC_TOCLIENT  = 5;
	/**
	 * Each IOCODE value equals the number of the matching FIELD constant. writeSuccess writes the
	 * FIELD number as the tag, and readSuccess switches on the IOCODE, so both must stay equal and
	 * must never equal IOCODE_ENDOFFIELDS.
	 */
	public static final int IOCODE_CONNECTION_TOPIC_TOSERVER  = 6;
	public static final int IOCODE_SESSION_ID                 = 10;
	public static final int IOCODE_PRODUCER_ID                = 18;
	public static final int IOCODE_STOP_PRODUCE               = 19;
	public static final int IOCODE_FIRST_MESSAGE_ID           = 25;
	public static final int IOCODE_LAST_MESSAGE_ID            = 26;
	public static final int IOCODE_MESSAGE_SERVER_INCARNATION = 36;
	public static final int IOCODE_GU_CONNECTION_ID           = 40;

	/* Failure categories */
	public static final int FAILURE_GENERAL                 = 1;
	/**
	 * These codes are the values carried in FIELD_FAILURE_TYPE, which the FAILURE schema marks as
	 * required.
	 */
	public static final int FAILURE_ACCESS_DENIED           = 2;
	public static final int FAILURE_INVALID_CLIENT_ID       = 3;
	public static final int FAILURE_INVALID_DEST            = 4;
	public static final int FAILURE_INVALID_SELECTOR        = 5;
	public static final int FAILURE_TRANSACTION_ROLLED_BACK = 6;
	
	/* data types */
	private static final Hashtable fieldToType_ = new Hashtable(50);

	/**
	 * Prefix that lets a property name address a numbered field through the Properties interface;
	 * see internalizeKey and externalizeKey.
	 */
	private static final String iBusPrefix = "JMS_IBus_";
	/**
	 * The character at index 3 gives internalizeKey a cheap first test before the full startsWith
	 * comparison.
	 */
	private static final char  iBusPrefix3 = iBusPrefix.charAt(3);
	/**
	 * A key must be strictly longer than the prefix, so that a field name remains after the prefix
	 * is stripped.
	 */
	private static final int   iBusPrefixLen = iBusPrefix.length();
	
	/**
	 * Class handles resolved once in the static block and passed to CommandSchema.put as declared
	 * field types.
	 */
	private static Class booleanClass;
	private static Class integerClass;
	private static Class longClass;
	private static Class stringClass;
	private static Class stringArrayClass;
	private static Class objectClass;
	private static Class byteArrayClass;
	private static Class integerArrayClass;
	private static Class longArrayClass;
	
    /**
     * Records the declared type and the free-text restriction note of one field tag in the two
     * static tag tables. Defining the same tag again replaces the earlier entries.
     */
    private void defineField(Integer tag, Class type, String restrictions) {
        fieldTagToType.put(tag, type);
        fieldTagToRestrictions.put(tag, restrictions);
    }
    
    /**
     * Fills the tag tables with one entry per field. The restriction strings are descriptive text
     * only and are not checked here.
     */
    private void defineFields() {
        defineField(FIELD_DEBUG, integerClass, "");
        defineField(FIELD_LOGIN, stringClass, "(null: optional)");
        defineField(FIELD_PASSWORD, stringClass, "(null: optional)");
        defineField(FIELD_CLIENT_ID, stringClass, "");
        defineField(FIELD_CONNECTION_TOPIC_TOCLIENT, stringClass, "(not null)");
        defineField(FIELD_CONNECTION_TOPIC_TOSERVER, stringClass, "(not null)");
        defineField(FIELD_TEXT, stringClass, "");
        defineField(FIELD_RESULT, integerClass, "");
        defineField(FIELD_TRANSACTED, booleanClass, "");
        defineField(FIELD_SESSION_ID, integerClass, "(not zero)");
		defineField(FIELD_DURABLE_SUBSCRIBER_NAME, stringClass, "(not null, not empty)");
        defineField(FIELD_MESSAGE_IDS, longArrayClass, "");
        defineField(FIELD_CONSUMER_IDS, integerArrayClass, "");
		defineField(FIELD_NEW_CREDIT_CONSUMER_IDS, integerArrayClass, "");
        defineField(FIELD_CONSUMER_ID, integerClass, "(not zero)");
        defineField(FIELD_DURABLE_CONSUMER_ID, stringClass, "(null: no durable subscription)");
        defineField(FIELD_MESSAGE_SELECTOR, stringClass, "(null: no message selector)");
        defineField(FIELD_TOPIC, stringClass, "");
        defineField(FIELD_PRODUCER_ID, integerClass, "(not zero)");
        defineField(FIELD_STOP_PRODUCE, booleanClass, "");
	    defineField(FIELD_QUEUE, stringClass, "");
        defineField(FIELD_MESSAGE, byteArrayClass, "");
        defineField(FIELD_PRODUCER_IDS, integerArrayClass, "(not zero)");
        defineField(FIELD_NO_LOCAL, booleanClass, "");	
        defineField(FIELD_CONSUMED_MESSAGE_IDS, longArrayClass, "");
        defineField(FIELD_CONSUMED_NON_PERSISTENT_MESSAGE_IDS, longArrayClass, "");
        defineField(FIELD_CONSUMED_NON_PERSISTENT_MESSAGE_PRIORITIES, byteArrayClass, "");
		defineField(FIELD_MESSAGE_SERVER_INCARNATION, longClass, "");
		defineField(FIELD_DELIVERY_MODES, byteArrayClass, "");
		defineField(FIELD_TOPICS, stringArrayClass, "");
		defineField(FIELD_PRIORITIES, byteArrayClass, "");
		defineField(FIELD_NEW_CREDIT_CONSUMER_IDS, integerArrayClass, "");
		// The two credit fields are single ints in the subscriber, receiver and browser schemas,
		// but int arrays in the commit, acknowledge and new-credits schemas and encodings; the
		// note records both forms.
		defineField(FIELD_NEW_CREDIT_NUMBER_OF_MESSAGES, integerClass, "(sometimes int[])");
		defineField(FIELD_NEW_CREDIT_NUMBER_OF_BYTES, integerClass, "(sometimes int[])");
    }
	
	static {
		// The built-in classes are looked up by name. If a lookup fails, the panic is logged and
		// the remaining handles stay null.
		try {
			stringClass  = Class.forName("java.lang.String");
			longClass	 = Class.forName("java.lang.Long");
			integerClass = Class.forName("java.lang.Integer");
			booleanClass = Class.forName("java.lang.Boolean");
			objectClass  = Class.forName("java.lang.Object");
			// The four array-type handles resolve to java.lang.Object, so schema entries declared
			// with them carry Object as their type.
			byteArrayClass = Class.forName("java.lang.Object");
			stringArrayClass   = Class.forName("java.lang.Object");
			integerArrayClass  = Class.forName("java.lang.Object");
			longArrayClass	   = Class.forName("java.lang.Object");
		}
		catch (ClassNotFoundException ex) {
			log_.panic("Can't get class for built-in type");
		}

		// the mappings are assigned here, before the schemata below use them
		schemata = new Hashtable(30);
		// Leaving the tables null makes the first newCommandSchema call run initCommandInfo, which
		// fills all three by reflection before any schema is registered.
		cmdNumberToName = null;
		fieldNumberToName = null;
		fieldNameToNumber = null;

		// The nine optional fields here are exactly the ones writeSuccess encodes. Any other field
		// set on a SUCCESS command is not transmitted.
		CommandSchema s = newCommandSchema(CMD_SUCCESS);
		s.put(FIELD_CONNECTION_TOPIC_TOCLIENT, stringClass, CommandSchema.OPTIONAL,
			  "The topic to be used for receiving commands from the server");
		s.put(FIELD_CONNECTION_TOPIC_TOSERVER, stringClass, CommandSchema.OPTIONAL,
			  "The topic to be used for sending commands to the server");
		s.put(FIELD_MESSAGE_SERVER_INCARNATION, longClass, CommandSchema.OPTIONAL,
			  "Timestamp uniquely identifying incarnation of the server");
		s.put(FIELD_SESSION_ID, integerClass, CommandSchema.OPTIONAL, "The idenitification of this session.");
		s.put(FIELD_PRODUCER_ID, integerClass, CommandSchema.OPTIONAL, "The idenitification of this producer.");
		s.put(FIELD_FIRST_MESSAGE_ID, longClass, CommandSchema.OPTIONAL,
			  "The first message ID the client can assign to messages it produces.");
		s.put(FIELD_LAST_MESSAGE_ID, longClass, CommandSchema.OPTIONAL,
			  "The last message ID the client can assign to messages it produces.");
		s.put(FIELD_STOP_PRODUCE, booleanClass, CommandSchema.OPTIONAL,
			  "Returned in response to CREATE_TOPIC_PUBLISHER");
		s.put(FIELD_GU_CONNECTION_ID, objectClass, CommandSchema.OPTIONAL,
			  "Returned in response to CREATE_QUEUE_CONNECTION");

		// FAILURE is not handled by a dedicated case in writeExternal, so it travels through the
		// default serialization of the whole field table.
		s = newCommandSchema(CMD_FAILURE);
		s.put(FIELD_FAILURE_TYPE, integerClass, CommandSchema.REQUIRED, "Numeric code for failure category.");
		s.put(FIELD_TEXT, stringClass, CommandSchema.REQUIRED, "Message describing the failure.");

		// Five connection fields are declared here. CREATE_QUEUE_CONNECTION reuses this schema
		// through the copy below.
		s = newCommandSchema(CMD_CREATE_TOPIC_CONNECTION);
		s.put(FIELD_LOGIN, stringClass, CommandSchema.OPTIONAL, "Login name used for authentication.");
		s.put(FIELD_PASSWORD, stringClass, CommandSchema.OPTIONAL, "Password used for authentication.");
		s.put(FIELD_CLIENT_ID, stringClass, CommandSchema.OPTIONAL,
			  "The identification of the client, optional if set later in SET_CLIENT_ID.");
		s.put(FIELD_RETRY, booleanClass, CommandSchema.OPTIONAL,
			  "True, if this is is a reconnect after server failure.");
		s.put(FIELD_MESSAGE_SERVER_INCARNATION, longClass, CommandSchema.OPTIONAL,
			  "Incarnation of previous connection to MessageServer.");
		s.put(FIELD_GU_CONNECTION_ID, objectClass, CommandSchema.OPTIONAL,
			  "Returned in response to CREATE_QUEUE_CONNECTION");
		// The copy is made only after every put above, so the queue-connection schema receives all
		// of these fields plus its own debug field.
		s = copyCommandSchema(s, CMD_CREATE_QUEUE_CONNECTION);

		// Closing a connection carries no fields beyond the optional debug field that every schema
		// gets.
		s = newCommandSchema(CMD_CLOSE_TOPIC_CONNECTION);
		s = copyCommandSchema(s, CMD_CLOSE_QUEUE_CONNECTION);

		s = newCommandSchema(CMD_SET_CLIENT_ID);
		s.put(FIELD_CLIENT_ID, stringClass, CommandSchema.REQUIRED,
			  "The identification of the client, not know at create.");

		// Start and stop carry no fields. The assignments only register the two schemas.
		s = newCommandSchema(CMD_START_CONNECTION);
		s = newCommandSchema(CMD_STOP_CONNECTION);

		s = newCommandSchema(CMD_CREATE_TOPIC_SESSION);
		s.put(FIELD_SESSION_ID, integerArrayClass, CommandSchema.OPTIONAL, "The id of the session.");
		s.put(FIELD_TRANSACTED, booleanClass, CommandSchema.REQUIRED, "True, if this session is transacted.");

		s = newCommandSchema(CMD_CLOSE_TOPIC_SESSION);
		s.put(FIELD_SESSION_ID, integerArrayClass, CommandSchema.REQUIRED, "The id of the session.");

		s = newCommandSchema(CMD_UNSUBSCRIBE_DURABLE_SUBSCRIBER);
		s.put(FIELD_DURABLE_SUBSCRIBER_NAME, stringClass, CommandSchema.REQUIRED, "The name of the durable subscriber.");
		s.put(FIELD_SESSION_ID, integerArrayClass, CommandSchema.OPTIONAL, "The id of the session.");

		s = newCommandSchema(CMD_CREATE_QUEUE_SESSION);
		s.put(FIELD_SESSION_ID, integerArrayClass, CommandSchema.OPTIONAL, "The id of the session.");
		s.put(FIELD_TRANSACTED, booleanClass, CommandSchema.REQUIRED, "True, if this session is transacted.");

		s = newCommandSchema(CMD_CLOSE_QUEUE_SESSION);
		s.put(FIELD_SESSION_ID, integerClass, CommandSchema.REQUIRED, "The id of the session.");

		// The required entries match the unflagged parts of writeCommit: the session id, the
		// message ids and the three credit arrays. The optional ones are preceded by presence
		// flags in the encoding.
		s = newCommandSchema(CMD_COMMIT_TRANSACTION);
		s.put(FIELD_SESSION_ID, integerClass, CommandSchema.REQUIRED, "The id of the session.");
		s.put(FIELD_MESSAGE_IDS, longArrayClass, CommandSchema.REQUIRED,
			  "List of all messages published within this transaction. The transaction fails if this list does not match the list of pending messages. ");
		s.put(FIELD_CONSUMED_MESSAGE_IDS, longArrayClass, CommandSchema.OPTIONAL,
			  "List of consumed messages to acknowledge in this transaction (if any).");
		s.put(FIELD_CONSUMER_IDS, integerArrayClass, CommandSchema.OPTIONAL,
			  "List of subscribers corresponding to the entries in FIELD_(CONSUMED_)MESSAGE_IDS (if any).");
		s.put(FIELD_PRIORITIES, byteArrayClass, CommandSchema.OPTIONAL, "List of the priorities of the messages.");
		s.put(FIELD_DELIVERY_MODES, byteArrayClass, CommandSchema.OPTIONAL, "Delivery modes of the messages.");
		s.put(FIELD_RETRY, booleanClass, CommandSchema.OPTIONAL, "True, if this is is a retry after server failure.");
		s.put(FIELD_NEW_CREDIT_CONSUMER_IDS, integerArrayClass, CommandSchema.REQUIRED,
			  "List of subscribers receiving the new credits.");
		s.put(FIELD_NEW_CREDIT_NUMBER_OF_MESSAGES, integerArrayClass, CommandSchema.REQUIRED,
			  "Flow control info: how many more to send.");
		s.put(FIELD_NEW_CREDIT_NUMBER_OF_BYTES, integerArrayClass, CommandSchema.REQUIRED,
			  "Flow control info: how many more bytes to send.");

		// Rollback is not handled by a dedicated case in writeExternal, so these fields travel
		// through default serialization.
		s = newCommandSchema(CMD_ROLLBACK_TRANSACTION);
		s.put(FIELD_SESSION_ID, integerClass, CommandSchema.REQUIRED, "The id of the session.");
		s.put(FIELD_MESSAGE_IDS, longArrayClass, CommandSchema.REQUIRED,
			  "List of all messages within this transaction. The rollback fails if this list does not match the list of pending messages. ");

		// writeAcknowledge always writes the session id, message ids, consumer ids and the three
		// credit arrays. Priorities get a presence flag, and topic names are sent only when
		// FIELD_RETRY is true.
		s = newCommandSchema(CMD_ACKNOWLEDGE_MESSAGE);
		s.put(FIELD_SESSION_ID, integerClass, CommandSchema.REQUIRED, "The id of the session.");
		s.put(FIELD_MESSAGE_IDS, longArrayClass, CommandSchema.REQUIRED, "List of messages to acknowledge");
		s.put(FIELD_PRIORITIES, byteArrayClass, CommandSchema.REQUIRED, "List of priorities of the messages");
		s.put(FIELD_CONSUMER_IDS, integerArrayClass, CommandSchema.REQUIRED, "List of subscribers.");
		s.put(FIELD_DELIVERY_MODES, byteArrayClass, CommandSchema.OPTIONAL, "Delivery modes of the messages.");
		s.put(FIELD_TOPICS, stringArrayClass, CommandSchema.OPTIONAL, "Topic names of the messages.");
		s.put(FIELD_RETRY, booleanClass, CommandSchema.OPTIONAL, "True, if this is is a retry after server failure.");
		s.put(FIELD_NEW_CREDIT_CONSUMER_IDS, integerArrayClass, CommandSchema.REQUIRED,
			  "List of subscribers receiving the new credits.");
		s.put(FIELD_NEW_CREDIT_NUMBER_OF_MESSAGES, integerArrayClass, CommandSchema.REQUIRED,
			  "Flow control info: how many more to send.");
		s.put(FIELD_NEW_CREDIT_NUMBER_OF_BYTES, integerArrayClass, CommandSchema.REQUIRED,
			  "Flow control info: how many more bytes to send.");

		// Matches writeNewCredits: the session id followed by three parallel arrays of consumer
		// ids, message credits and byte credits.
		s = newCommandSchema(CMD_NEW_CREDITS);
		s.put(FIELD_SESSION_ID, integerClass, CommandSchema.REQUIRED, "The id of the session.");
		s.put(FIELD_NEW_CREDIT_CONSUMER_IDS, integerArrayClass, CommandSchema.REQUIRED,
			  "List of subscribers receiving the new credits.");
		s.put(FIELD_NEW_CREDIT_NUMBER_OF_MESSAGES, integerArrayClass, CommandSchema.REQUIRED,
			  "Flow control info: how many more to send.");
		s.put(FIELD_NEW_CREDIT_NUMBER_OF_BYTES, integerArrayClass, CommandSchema.REQUIRED,
			  "Flow control info: how many more bytes to send.");

		// Here the initial credits are single ints, unlike the arrays used in commit and
		// acknowledge. The command is sent through default serialization.
		s = newCommandSchema(CMD_CREATE_TOPIC_SUBSCRIBER);
		s.put(FIELD_SESSION_ID, integerClass, CommandSchema.REQUIRED, "The id of the session.");
		s.put(FIELD_CONSUMER_ID, integerClass, CommandSchema.REQUIRED, "The id of this subscription.");
		s.put(FIELD_DURABLE_SUBSCRIBER_NAME, stringClass, CommandSchema.OPTIONAL,
			  "If set, this is a durable subscription.");
		s.put(FIELD_MESSAGE_SELECTOR, stringClass, CommandSchema.OPTIONAL,
			  "If set, the given message selector is applied to all messages for the subscriber.");
		s.put(FIELD_TOPIC, stringClass, CommandSchema.REQUIRED, "Name of the topic");
		s.put(FIELD_NO_LOCAL, booleanClass, CommandSchema.REQUIRED,
			  "Whether messages produced in the creating Connection should also be dispatched to this TopicSubscriber.");
		s.put(FIELD_CONSUMED_MESSAGE_IDS, longArrayClass, CommandSchema.OPTIONAL,
			  "At reconnect, message IDs received from previous MessageServer.");
		s.put(FIELD_CONSUMED_NON_PERSISTENT_MESSAGE_IDS, longArrayClass, CommandSchema.OPTIONAL,
			  "At reconnect, message IDs received from previous MessageServer.");
		s.put(FIELD_CONSUMED_NON_PERSISTENT_MESSAGE_PRIORITIES, byteArrayClass, CommandSchema.OPTIONAL,
			  "At reconnect, message IDs received from previous MessageServer.");
		s.put(FIELD_NEW_CREDIT_NUMBER_OF_MESSAGES, integerClass, CommandSchema.REQUIRED,
			  "Flow control info: how many to send initially.");
		s.put(FIELD_NEW_CREDIT_NUMBER_OF_BYTES, integerClass, CommandSchema.REQUIRED,
			  "Flow control info: how many bytes to send initially.");

		s = newCommandSchema(CMD_CLOSE_TOPIC_SUBSCRIBER);
		s.put(FIELD_CONSUMER_ID, integerClass, CommandSchema.REQUIRED, "The id of the subscriber.");

		s = newCommandSchema(CMD_CREATE_TOPIC_PUBLISHER);
		s.put(FIELD_SESSION_ID, integerClass, CommandSchema.REQUIRED, "The id of the session.");
		s.put(FIELD_TOPIC, stringClass, CommandSchema.REQUIRED, "Name of the topic");

		s = newCommandSchema(CMD_CLOSE_TOPIC_PUBLISHER);
		s.put(FIELD_PRODUCER_ID, integerClass, CommandSchema.REQUIRED, "The id of the publisher.");

		s = newCommandSchema(CMD_CREATE_QUEUE_RECEIVER);
		s.put(FIELD_SESSION_ID, integerClass, CommandSchema.REQUIRED, "The id of the session.");
		s.put(FIELD_CONSUMER_ID, integerClass, CommandSchema.REQUIRED, "The id of this consumer.");
		s.put(FIELD_MESSAGE_SELECTOR, stringClass, CommandSchema.OPTIONAL,
			  "If set, the given message selector is applied to all messages for this subscriber.");
		s.put(FIELD_QUEUE, stringClass, CommandSchema.REQUIRED, "Name of the queue.");
		s.put(FIELD_CONSUMED_MESSAGE_IDS, longArrayClass, CommandSchema.OPTIONAL,
			  "At reconnect, message IDs received from previous MessageServer.");
		s.put(FIELD_CONSUMED_NON_PERSISTENT_MESSAGE_IDS, longArrayClass, CommandSchema.OPTIONAL,
			  "At reconnect, message IDs received from previous MessageServer.");
		s.put(FIELD_CONSUMED_NON_PERSISTENT_MESSAGE_PRIORITIES, byteArrayClass, CommandSchema.OPTIONAL,
			  "At reconnect, message IDs received from previous MessageServer.");
		s.put(FIELD_NEW_CREDIT_NUMBER_OF_MESSAGES, integerClass, CommandSchema.REQUIRED,
			  "Flow control info: how many to send initially.");
		s.put(FIELD_NEW_CREDIT_NUMBER_OF_BYTES, integerClass, CommandSchema.REQUIRED,
			  "Flow control info: how many bytes to send initially.");

		s = newCommandSchema(CMD_CLOSE_QUEUE_RECEIVER);
		s.put(FIELD_CONSUMER_ID, integerClass, CommandSchema.REQUIRED, "The id of the receiver.");

		s = newCommandSchema(CMD_CREATE_QUEUE_SENDER);
		s.put(FIELD_SESSION_ID, integerClass, CommandSchema.REQUIRED, "The id of the session.");
		s.put(FIELD_QUEUE, stringClass, CommandSchema.REQUIRED, "Name of the queue");

		s = newCommandSchema(CMD_CLOSE_QUEUE_SENDER);
		s.put(FIELD_PRODUCER_ID, integerClass, CommandSchema.REQUIRED, "The id of the sender.");

		s = newCommandSchema(CMD_CREATE_QUEUE_BROWSER);
		s.put(FIELD_SESSION_ID, integerClass, CommandSchema.REQUIRED, "The id of the session.");
		s.put(FIELD_CONSUMER_ID, integerClass, CommandSchema.REQUIRED, "The id of the browser.");
		s.put(FIELD_QUEUE, stringClass, CommandSchema.REQUIRED, "Name of the queue.");
		s.put(FIELD_MESSAGE_SELECTOR, stringClass, CommandSchema.OPTIONAL, "The message selector.");
		s.put(FIELD_NEW_CREDIT_NUMBER_OF_MESSAGES, integerClass, CommandSchema.REQUIRED,
			  "Flow control info: how many to send initially.");
		s.put(FIELD_NEW_CREDIT_NUMBER_OF_BYTES, integerClass, CommandSchema.REQUIRED,
			  "Flow control info: how many bytes to send initially.");

		s = newCommandSchema(CMD_END_OF_QUEUE);
		s.put(FIELD_CONSUMER_ID, integerClass, CommandSchema.REQUIRED, "The id of the browser.");

		s = newCommandSchema(CMD_CLOSE_QUEUE_BROWSER);
		s.put(FIELD_CONSUMER_ID, integerClass, CommandSchema.REQUIRED, "The id of the browser.");

		// Allocation requests are sent through default serialization. The granted range comes back
		// in the SUCCESS fields FIRST_MESSAGE_ID and LAST_MESSAGE_ID.
		s = newCommandSchema(CMD_ALLOCATE_MESSAGE_IDS);
		s.put(FIELD_NUMBER_OF_IDS, integerArrayClass, CommandSchema.REQUIRED, "Number of message IDs desired.");

		// Produce and consume commands also carry String-keyed JMS headers and user properties
		// (see writeMessage), and their schemas are flagged with setAllowOtherProperties(true).
		s = newCommandSchema(CMD_PRODUCE_MESSAGE);
		s.setAllowOtherProperties(true);
		s.put(FIELD_PRODUCER_ID, integerArrayClass, CommandSchema.REQUIRED, "The id of the producer.");
		s.put(FIELD_MESSAGE, byteArrayClass, CommandSchema.REQUIRED, "The message produced");

		s = newCommandSchema(CMD_CONSUME_MESSAGE);
		s.setAllowOtherProperties(true);
		s.put(FIELD_CONSUMER_IDS, integerArrayClass, CommandSchema.REQUIRED, "The id of the receiving consumers.");
		s.put(FIELD_MESSAGE, byteArrayClass, CommandSchema.REQUIRED, "The message to consume.");

		// CONSUME_ERROR has no dedicated encoding and is serialized as a whole table.
		s = newCommandSchema(CMD_CONSUME_ERROR);
		s.put(FIELD_EXCEPTION_CLASS, stringClass, CommandSchema.OPTIONAL, "Name of exception class, if any.");
		s.put(FIELD_TEXT, stringClass, CommandSchema.REQUIRED, "Message describing the failure.");
		s.put(FIELD_CONSUMER_ID, integerClass, CommandSchema.REQUIRED,
			  "The id of the consumer to which the error applies.");
		s.put(FIELD_MESSAGE, byteArrayClass, CommandSchema.REQUIRED,
			  "The message that might otherwise have been consumed.");

		// STOP_PRODUCE and START_PRODUCE are encoded on the wire as just a count followed by the
		// producer ids.
		s = newCommandSchema(CMD_STOP_PRODUCE);
		s.put(FIELD_PRODUCER_IDS, integerArrayClass, CommandSchema.REQUIRED, "The ids of the jammed producers.");

		s = newCommandSchema(CMD_START_PRODUCE);
		s.put(FIELD_PRODUCER_IDS, integerArrayClass, CommandSchema.REQUIRED, "The ids of the producers.");
	}
		
	/** set of field values */
	Hashtable map_ = null;
	
	/** command type */
	int type_; 
	
	
	/** map field tags to field types */
	private static final Hashtable fieldTagToType = new Hashtable(50);
	/** map field tags to restriction comments */
	private static final Hashtable fieldTagToRestrictions = new Hashtable(50);
	
	
	/**
     * Create command instance of the given type.
	 */
	public static Command create(int type) {
		// Factory for a command of the given type with no fields set; map_ is created lazily on
		// the first write.
		return new Command(type);
    }


	/**
	 * Only the type is stored. Fields are added afterwards through the setters or readExternal.
	 */
	protected Command(int type) {
		type_ = type;
	}
	
	/**
     * Constructor
	 */
	public Command() {
	}
	
	
	/**
	 * Create map.
	 */
	private void initMap() {
		// Creates the field table on first use. Every setter calls this first, so a command that
		// was never written keeps map_ null and the getters treat that as "no fields".
		if (map_ == null) {
			map_ = new Hashtable(10);
		}
	}
	

	/**
	 * These ten JMS header names have fixed slots in writeMessage, so the property loop skips them
	 * to avoid writing them twice.
	 */
	private final boolean standardHeaderField(String key) {
		if (key.equals("JMSMessageID"))     return true;
		if (key.equals("JMSDeliveryMode"))  return true;
		if (key.equals("JMSDestination"))   return true;
		if (key.equals("JMSExpiration"))    return true;
		if (key.equals("JMSPriority"))      return true;
		if (key.equals("JMSRedelivered"))   return true;
		if (key.equals("JMSTimestamp"))     return true;
		if (key.equals("JMSCorrelationID")) return true;
		if (key.equals("JMSReplyTo"))       return true;
		if (key.equals("JMSType"))          return true;
		return false;
	}

	/**
	 * Writes the message section of PRODUCE/CONSUME_MESSAGE: the message id, delivery mode,
	 * expiration, priority and timestamp unconditionally; then redelivered, destination,
	 * correlation id, reply-to and type, each behind a presence flag; then the user properties.
	 * The five unconditional headers must be set, because their values are unboxed and a missing
	 * one throws NullPointerException.
	 */
	private final void writeMessage(DataOutputStream out) throws IOException {
		// the standard header fields
		Long lo;
		int  in;
		
		// JMSMessageIDAsLong returns the stored Long itself, bypassing the "ID:" prefix that
		// getObjectProperty adds for JMSMessageID.
		lo = ((Long)    getObjectProperty("JMSMessageIDAsLong"));	out.writeLong(lo.longValue());		
		in = ((Integer) getObjectProperty("JMSDeliveryMode")); 		out.writeInt(in);
		lo = ((Long)    getObjectProperty("JMSExpiration")); 		out.writeLong(lo.longValue());
		in = ((Integer) getObjectProperty("JMSPriority")); 			out.writeInt(in);
		lo = ((Long)    getObjectProperty("JMSTimestamp")); 		out.writeLong(lo.longValue());

		// An optional header is written as false when absent, or as true followed by the value;
		// readMessage reads the same flag before deciding whether to read a value.
		Boolean redelivered = (Boolean) getObjectProperty("JMSRedelivered"); 
		if (redelivered == null) {
			out.writeBoolean(false);
		} else {
			out.writeBoolean(true); out.writeBoolean(redelivered.booleanValue());
		}
		
		String  destination = (String) getObjectProperty("JMSDestination");
		if (destination == null) {
			out.writeBoolean(false);
		} else {
			out.writeBoolean(true); out.writeUTF(destination);
		}
		
		String  correlationId = (String) getObjectProperty("JMSCorrelationID");
		if (correlationId == null) {
			out.writeBoolean(false);
		} else {
			out.writeBoolean(true); out.writeUTF(correlationId);
		}
		
		String  replyTo = (String) getObjectProperty("JMSReplyTo");
		if (replyTo == null) {
			out.writeBoolean(false);	
		} else {
			out.writeBoolean(true); out.writeUTF(replyTo);
		}
		
		String  type = (String) getObjectProperty("JMSType");
		if (type == null) {
			out.writeBoolean(false);	
		} else {
			out.writeBoolean(true); out.writeUTF(type);
		}
	
	
		// User properties follow. Only the first presence flag goes to the raw stream, before the
		// object stream header exists. Each later flag goes through the object stream, and a final
		// false closes the list. For properties "a" and "b" this gives: true, stream header, "a",
		// value, true, "b", value, false.
		Enumeration e = map_.keys();
		if (e.hasMoreElements()) {
			// now the rest
			ObjectOutputStream oos = null;
			while (e.hasMoreElements()) {
				Object o = e.nextElement();
				// Integer keys are numbered fields and are not part of this section.
				if (o instanceof Integer) {
					continue;
				} else {
					String key = (String) o;
					if (standardHeaderField(key))
						continue;
					if (oos == null) {
						out.writeBoolean(true);			
						oos = new ObjectOutputStream(out);
					} else {
						oos.writeBoolean(true);
					}
					oos.writeUTF(key);
					oos.writeObject(getObjectProperty(key));
				}
			}
			// If no property qualified (all keys were Integers or standard headers), no object
			// stream was opened, so a single false on the raw stream ends the section.
			if (oos != null) {
				// finish up stream, if needed
				oos.writeBoolean(false);
				oos.flush();
				oos.close();
			} else {
				out.writeBoolean(false); 
			}
		} else {
			out.writeBoolean(false);
		}
	}
	
	/**
	 * Reads the layout produced by writeMessage in the same order. The message id is stored as a
	 * Long under the plain key JMSMessageID, where getObjectProperty finds it.
	 */
	private final void readMessage(DataInputStream in) throws IOException, ClassNotFoundException {
		setObjectProperty("JMSMessageID",       new Long   (in.readLong()));
		setObjectProperty("JMSDeliveryMode",    new Integer(in.readInt()));
		setObjectProperty("JMSExpiration",      new Long   (in.readLong()));
		setObjectProperty("JMSPriority",        new Integer(in.readInt()));
		setObjectProperty("JMSTimestamp",       new Long   (in.readLong()));
		if (in.readBoolean()) {
			setObjectProperty("JMSRedelivered", new Boolean(in.readBoolean()));
		}
		if (in.readBoolean()) {
			setObjectProperty("JMSDestination",     in.readUTF());
		}
		if (in.readBoolean()) {
			setObjectProperty("JMSCorrelationID",   in.readUTF());
		}
		if (in.readBoolean()) {	
			setObjectProperty("JMSReplyTo",         in.readUTF());
		}
		if (in.readBoolean()) {
			setObjectProperty("JMSType",            in.readUTF());
		}

		// The outer flag guarantees at least one property, so the first key is read without a
		// flag. After that, each entry is preceded by a true flag until a false ends the loop.
		if (in.readBoolean()) {
			ObjectInputStream ois = new ObjectInputStream(in); 
			// get first field (exists by protocol)
			String key = ois.readUTF();
			Object value = ois.readObject();
			// Property keys are stored exactly as read, without going through internalizeKey.
			map_.put(key, value);
			while (ois.readBoolean()) {
				key   = ois.readUTF();
				value = ois.readObject();
				map_.put(key, value);
			}
			ois.close();
		}
	}

	/**
	 * Commit layout: the session id, then the message id count and ids, both required. Next come
	 * consumed ids, consumer ids, delivery modes, retry and priorities, each with a presence flag.
	 * Last are the three credit arrays with no flags, so those must be set. A null or empty
	 * optional array is written as absent.
	 */
	private final void writeCommit(DataOutputStream out) throws IOException {
		Object o = map_.get(FIELD_SESSION_ID);
		out.writeInt(((Integer) o).intValue());
		
		// The message ids are written without a null check, so FIELD_MESSAGE_IDS must be set.
		long[] msgids = getLongs(FIELD_MESSAGE_IDS);
		out.writeInt(msgids.length);
		for (int i = 0; i < msgids.length; i++) {
			out.writeLong(msgids[i]);
		}

		long[] consumedMsgIds = getLongs(FIELD_CONSUMED_MESSAGE_IDS);
		// A zero-length array is sent as "not set", so after a round trip an empty consumed-id
		// list comes back as a missing field rather than an empty array.
		if (consumedMsgIds == null || consumedMsgIds.length == 0) {
			out.writeBoolean(false);
		} else {
			out.writeBoolean(true);
			out.writeInt(consumedMsgIds.length);
			for (int i = 0; i < consumedMsgIds.length; i++) {
				out.writeLong(consumedMsgIds[i]);
			}
		}
		
		int[] consumerIds = getIntegers(FIELD_CONSUMER_IDS);
		if (consumerIds == null || consumerIds.length == 0) {
			out.writeBoolean(false);
		} else {
			out.writeBoolean(true);
			out.writeInt(consumerIds.length);
			for (int i = 0; i < consumerIds.length; i++) {
				out.writeInt(consumerIds[i]);
			}
		}

		byte[] deliveryModes = getBytes(FIELD_DELIVERY_MODES);
		if (deliveryModes == null || deliveryModes.length == 0) {
			out.writeBoolean(false);
		} else {
			out.writeBoolean(true);
			out.writeInt(deliveryModes.length);
			for (int i = 0; i < deliveryModes.length; i++) {
				out.writeByte((int) deliveryModes[i]);
			}
		}
		
		// Retry is a boxed Boolean, so a presence flag distinguishes "not set" from false.
		o = map_.get(FIELD_RETRY);
		if (o == null) {
			out.writeBoolean(false);
		} else {
			out.writeBoolean(true);
			out.writeBoolean(((Boolean) o).booleanValue());
		}
		
		byte[] priorities = getBytes(FIELD_PRIORITIES);
		if (priorities == null || priorities.length == 0) {
			out.writeBoolean(false);
		} else {
			out.writeBoolean(true);
			out.writeInt(priorities.length);
			for (int i = 0; i < priorities.length; i++) {
				out.writeByte((int) priorities[i]);
			}
		}
		
		// writeIntegerArray dereferences its argument, so all three credit arrays must be present
		// on a commit.
		writeIntegerArray(out, getIntegers(FIELD_NEW_CREDIT_CONSUMER_IDS));
		writeIntegerArray(out, getIntegers(FIELD_NEW_CREDIT_NUMBER_OF_MESSAGES));
		writeIntegerArray(out, getIntegers(FIELD_NEW_CREDIT_NUMBER_OF_BYTES));
	}
	
	/**
	 * Mirrors writeCommit step for step; fields whose flag is false are left out of map_ rather
	 * than stored as empty arrays.
	 */
	private final void readCommit(DataInputStream in) throws IOException {
		map_.put(FIELD_SESSION_ID, new Integer(in.readInt()));
		int size = in.readInt();
		long msgids[] = new long[size];
		for (int i = 0; i < size; i++) {
			msgids[i] = in.readLong();
		}
		map_.put(FIELD_MESSAGE_IDS, msgids);

		boolean consumedMsgIdsSet = in.readBoolean();
		if (consumedMsgIdsSet) {
			int cmSize = in.readInt();
			long consumedMsgIds[] = new long[cmSize];
			for (int i = 0; i < cmSize; i++) {
				consumedMsgIds[i] = in.readLong();
			}
			map_.put(FIELD_CONSUMED_MESSAGE_IDS, consumedMsgIds);
		}
		
		boolean consumerIdsSet = in.readBoolean();
		if (consumerIdsSet) {
			int cSize = in.readInt();
			int consumerIds[] = new int[cSize];
			for (int i = 0; i < cSize; i++) {
				consumerIds[i] = in.readInt();
			}
			map_.put(FIELD_CONSUMER_IDS, consumerIds);
		}
		
		boolean deliveryModesSet = in.readBoolean();
		if (deliveryModesSet) {
			int dSize = in.readInt();
			byte deliveryModes[] = new byte[dSize];
			for (int i = 0; i < dSize; i++) {
				deliveryModes[i] = in.readByte();
			}
			map_.put(FIELD_DELIVERY_MODES, deliveryModes);
		}
		
		boolean retrySet = in.readBoolean();
		if (retrySet) {
			boolean retry = in.readBoolean();
			map_.put(FIELD_RETRY, new Boolean(retry));
		}
		
		boolean prioritiesSet = in.readBoolean();
		if (prioritiesSet) {
			int len = in.readInt();
			byte[] priorities = new byte[len];
			for (int i = 0; i < len; i++) {
				priorities[i] = in.readByte();
			}
			map_.put(FIELD_PRIORITIES, priorities);
		}

		setIntegers(FIELD_NEW_CREDIT_CONSUMER_IDS, readIntegerArray(in));
		setIntegers(FIELD_NEW_CREDIT_NUMBER_OF_MESSAGES, readIntegerArray(in));
		setIntegers(FIELD_NEW_CREDIT_NUMBER_OF_BYTES, readIntegerArray(in));
	}

	/**
	 * Writes each set field as its field number followed by its value,
	 * terminated by IOCODE_ENDOFFIELDS.
	 */
	private final void writeSuccess(DataOutputStream out) throws IOException {
		Object o;
		
		o = map_.get(FIELD_CONNECTION_TOPIC_TOCLIENT);
		if (o != null) {
			out.writeByte(Command.FIELD_CONNECTION_TOPIC_TOCLIENT.intValue());
			out.writeUTF((String) o);
		}
		o = map_.get(FIELD_CONNECTION_TOPIC_TOSERVER);
		if (o != null) {
			out.writeByte(Command.FIELD_CONNECTION_TOPIC_TOSERVER.intValue());
			out.writeUTF((String) o);
		}
		
		o = map_.get(FIELD_MESSAGE_SERVER_INCARNATION);
		if (o != null) {
			out.writeByte(Command.FIELD_MESSAGE_SERVER_INCARNATION.intValue());
			out.writeLong(((Long) o).longValue());
		}
		
		o = map_.get(FIELD_SESSION_ID);
		if (o != null) {
			out.writeByte(Command.FIELD_SESSION_ID.intValue());
			out.writeInt(((Integer) o).intValue());
		}
		
		o = map_.get(FIELD_PRODUCER_ID);
		if (o != null) {
			out.writeByte(Command.FIELD_PRODUCER_ID.intValue());
			out.writeInt(((Integer) o).intValue());
		}
		
		o = map_.get(FIELD_FIRST_MESSAGE_ID);
		if (o != null) {
			out.writeByte(Command.FIELD_FIRST_MESSAGE_ID.intValue());
			out.writeLong(((Long) o).longValue());
		}
		
		o = map_.get(FIELD_LAST_MESSAGE_ID);
		if (o != null) {
			out.writeByte(Command.FIELD_LAST_MESSAGE_ID.intValue());
			out.writeLong(((Long) o).longValue());
		}
		
		o = map_.get(FIELD_STOP_PRODUCE);
		if (o != null) {
			out.writeByte(Command.FIELD_STOP_PRODUCE.intValue());
			out.writeBoolean(((Boolean) o).booleanValue());
		}
		
		o = map_.get(FIELD_GU_CONNECTION_ID);
		if (o != null) {
			out.writeByte(Command.FIELD_GU_CONNECTION_ID.intValue());
			// The connection id is an arbitrary object, so it alone goes through Java
			// serialization. readSuccess opens a matching object stream for this tag.
			ObjectOutputStream oos = new ObjectOutputStream(out);
			oos.writeObject(o);
			oos.flush();
			oos.close();
		}

		// Mark end of fields. See readSuccess(...).
		out.writeByte((int) Command.IOCODE_ENDOFFIELDS);
	}

	/**
	 * Reads tag bytes until IOCODE_ENDOFFIELDS. Each tag selects how many bytes follow and which
	 * field receives the value; tags may arrive in any order.
	 */
	private final void readSuccess(DataInputStream in) throws IOException, ClassNotFoundException {
		while (true) {
			int field = in.readByte();
			switch (field) {
				case Command.IOCODE_CONNECTION_TOPIC_TOCLIENT: {
					String s = in.readUTF(); // guaranteed non-null by protocol
					map_.put(FIELD_CONNECTION_TOPIC_TOCLIENT, s);
					continue;
				}
				case Command.IOCODE_CONNECTION_TOPIC_TOSERVER: {
					String s = in.readUTF(); // guaranteed non-null by protocol
					map_.put(FIELD_CONNECTION_TOPIC_TOSERVER, s);
					continue;
				}
				case Command.IOCODE_SESSION_ID: {
					Integer i = new Integer(in.readInt()); // guaranteed non-null by protocol
					map_.put(FIELD_SESSION_ID, i);
					continue;
				}
				case Command.IOCODE_PRODUCER_ID: {
					Integer i = new Integer(in.readInt()); // guaranteed non-null by protocol
					map_.put(FIELD_PRODUCER_ID, i);
					continue;
				}
				case Command.IOCODE_MESSAGE_SERVER_INCARNATION: { 
					Long l = new Long(in.readLong()); // guaranteed non-null by protocol
					map_.put(FIELD_MESSAGE_SERVER_INCARNATION, l);
					continue;
				}
				case Command.IOCODE_GU_CONNECTION_ID: {
					ObjectInputStream ois = new ObjectInputStream(in);
					Object o = ois.readObject();
					ois.close();
					map_.put(FIELD_GU_CONNECTION_ID, o);
					continue;
				}
				case Command.IOCODE_STOP_PRODUCE: {
					Boolean b = new Boolean(in.readBoolean()); // guaranteed non-null by protocol
					map_.put(FIELD_STOP_PRODUCE, b);
					continue;
				}
				case Command.IOCODE_FIRST_MESSAGE_ID: {
					Long l = new Long(in.readLong()); // guaranteed non-null by protocol
					map_.put(FIELD_FIRST_MESSAGE_ID, l);
					continue;
				}
				case Command.IOCODE_LAST_MESSAGE_ID: {
					Long l = new Long(in.readLong()); // guaranteed non-null by protocol
					map_.put(FIELD_LAST_MESSAGE_ID, l);
					continue;
				}
				case Command.IOCODE_ENDOFFIELDS: {
					// see writeSuccess(...))
					return;
				}
				// Any tag not handled by a case above cannot be skipped, since its value length is
				// unknown, so reading stops with an IOException.
				default: {
					throw new IOException("Wrong field in SUCCESS (Externalizable)");
				}
			}
		}
	}

	
	/**
	 * Writes the consumer id count and ids. FIELD_CONSUMER_IDS must be set, because its length is
	 * read without a null check.
	 */
	private final void writeStopConsume(DataOutputStream out) throws IOException {
		int[] consumerIds = getIntegers(FIELD_CONSUMER_IDS);
		out.writeInt(consumerIds.length);
		for (int i = 0; i < consumerIds.length; i++) {
			out.writeInt(consumerIds[i]);
		}
	}
	
	private final void writeStartConsume(DataOutputStream out) throws IOException {
		int[] consumerIds = getIntegers(FIELD_CONSUMER_IDS);
		out.writeInt(consumerIds.length);
		for (int i = 0; i < consumerIds.length; i++) {
			out.writeInt(consumerIds[i]);
		}
	}
	
	/**
	 * Writes the count and then each producer id. FIELD_PRODUCER_IDS must be set. readStopProduce
	 * reads the same layout back.
	 */
	private final void writeStopProduce(DataOutputStream out) throws IOException {
		int[] producerIds = getIntegers(FIELD_PRODUCER_IDS);
		out.writeInt(producerIds.length);
		for (int i = 0; i < producerIds.length; i++) {
			out.writeInt(producerIds[i]);
		}
	}
	
	private final void writeStartProduce(DataOutputStream out) throws IOException {
		int[] producerIds = getIntegers(FIELD_PRODUCER_IDS);
		out.writeInt(producerIds.length);
		for (int i = 0; i < producerIds.length; i++) {
			out.writeInt(producerIds[i]);
		}
	}
	
	/**
	 * Acknowledge layout: the session id, message ids and consumer ids, all unflagged and
	 * required. Next come priorities with a presence flag, the three credit arrays and the retry
	 * boolean. Topic names follow only when retry is true.
	 */
	private final void writeAcknowledge(DataOutputStream out) throws IOException {
		out.writeInt(getInteger(FIELD_SESSION_ID));

		long[] msgIds = getLongs(FIELD_MESSAGE_IDS);
		out.writeInt(msgIds.length);
		for (int i = 0; i < msgIds.length; i++) {
			out.writeLong(msgIds[i]);
		}
		
		int[] consumerIds = getIntegers(FIELD_CONSUMER_IDS);
		out.writeInt(consumerIds.length);
		for (int i = 0; i < consumerIds.length; i++) {
			out.writeInt(consumerIds[i]);
		}
		
		byte[] priorities = getBytes(FIELD_PRIORITIES);
		// Only null is treated as absent here. An empty priorities array is written as present
		// with length zero, unlike in writeCommit.
		if (priorities != null) {
			out.writeBoolean(true);
			out.writeInt(priorities.length);
			for (int i = 0; i < priorities.length; i++) {
				out.writeByte((int) priorities[i]);
			}
		} else {
			out.writeBoolean(false);
		}
		
		writeIntegerArray(out, getIntegers(FIELD_NEW_CREDIT_CONSUMER_IDS));
		writeIntegerArray(out, getIntegers(FIELD_NEW_CREDIT_NUMBER_OF_MESSAGES));
		writeIntegerArray(out, getIntegers(FIELD_NEW_CREDIT_NUMBER_OF_BYTES));
		
		// An unset FIELD_RETRY reads as false, so the topic section is then skipped entirely;
		// readAcknowledge makes the same decision from the boolean it reads.
		boolean retry = getBoolean(FIELD_RETRY);
		out.writeBoolean(getBoolean(FIELD_RETRY));
		if (!retry)
			return;
		String[] topicNames = getStrings(FIELD_TOPICS);
		if (topicNames != null) {
			out.writeBoolean(true);
			out.writeInt(topicNames.length);
			for (int i = 0; i < topicNames.length; i++) {
				out.writeUTF(topicNames[i]);
			}
		} else {
			out.writeBoolean(false);
		}		
	}
	
	/**
	 * The session id must be set (getInteger unboxes it), and so must all three credit arrays.
	 */
	private final void writeNewCredits(DataOutputStream out) throws IOException {
		out.writeInt(getInteger(FIELD_SESSION_ID));
		writeIntegerArray(out, getIntegers(FIELD_NEW_CREDIT_CONSUMER_IDS));
		writeIntegerArray(out, getIntegers(FIELD_NEW_CREDIT_NUMBER_OF_MESSAGES));
		writeIntegerArray(out, getIntegers(FIELD_NEW_CREDIT_NUMBER_OF_BYTES));
	}
	
	/**
	 * Uses the public setters, so map_ is guaranteed to exist even if readExternal was bypassed.
	 */
	private final void readNewCredits(DataInputStream in) throws IOException {
		setInteger(FIELD_SESSION_ID, in.readInt());
		setIntegers(FIELD_NEW_CREDIT_CONSUMER_IDS, readIntegerArray(in));
		setIntegers(FIELD_NEW_CREDIT_NUMBER_OF_MESSAGES, readIntegerArray(in));
		setIntegers(FIELD_NEW_CREDIT_NUMBER_OF_BYTES, readIntegerArray(in));
	}
	

	/**
	 * Writes the length followed by each element. A null array throws NullPointerException, so
	 * callers must pass a set field.
	 */
	private void writeIntegerArray(DataOutputStream out, int[] array) throws IOException {
		out.writeInt(array.length);
		for (int i = 0; i < array.length; i++)
			out.writeInt(array[i]);
	}

	/**
	 * Reads the length followed by that many ints. A length of 0 yields an empty array, not null,
	 * so the field is always stored.
	 */
	private int[] readIntegerArray(DataInputStream in) throws IOException {
		int len = in.readInt();
		int[] array = new int[len];
		for (int i = 0; i < len; i++)
			array[i] = in.readInt();
		return array;
	}

	/**
	 * Inverse of writeStopConsume; it replaces any existing FIELD_CONSUMER_IDS value.
	 */
	private final void readStopConsume(DataInputStream in) throws IOException {
		int consumerIdLen = in.readInt();
		int[] consumerIds = new int[consumerIdLen];
		for (int i = 0; i < consumerIdLen; i++) {
			consumerIds[i] = in.readInt();
		}
		map_.put(FIELD_CONSUMER_IDS, consumerIds);
	}
	
	private final void readStartConsume(DataInputStream in) throws IOException {
		int consumerIdLen = in.readInt();
		int[] consumerIds = new int[consumerIdLen];
		for (int i = 0; i < consumerIdLen; i++) {
			consumerIds[i] = in.readInt();
		}
		map_.put(FIELD_CONSUMER_IDS, consumerIds);
	}
	
	/**
	 * Inverse of writeStopProduce. readStartProduce reads the identical layout into the same
	 * field.
	 */
	private final void readStopProduce(DataInputStream in) throws IOException {
		int producerIdLen = in.readInt();
		int[] producerIds = new int[producerIdLen];
		for (int i = 0; i < producerIdLen; i++) {
			producerIds[i] = in.readInt();
		}
		map_.put(FIELD_PRODUCER_IDS, producerIds);
	}
	
	private final void readStartProduce(DataInputStream in) throws IOException {
		int producerIdLen = in.readInt();
		int[] producerIds = new int[producerIdLen];
		for (int i = 0; i < producerIdLen; i++) {
			producerIds[i] = in.readInt();
		}
		map_.put(FIELD_PRODUCER_IDS, producerIds);
	}
	
	/**
	 * Mirrors writeAcknowledge in order. The retry value is always stored, so after reading,
	 * containsField(FIELD_RETRY) is true even if the sender never set it.
	 */
	private final void readAcknowledge(DataInputStream in) throws IOException {
		setInteger(FIELD_SESSION_ID, in.readInt());
	
		int msgIdLen = in.readInt();
		long[] msgIds = new long[msgIdLen];
		for (int i = 0; i < msgIdLen; i++) {
			msgIds[i] = in.readLong();
		}
		setLongs(FIELD_MESSAGE_IDS, msgIds);
		
		int consumerIdLen = in.readInt();
		int[] consumerIds = new int[consumerIdLen];
		for (int i = 0; i < consumerIdLen; i++) {
			consumerIds[i] = in.readInt();
		}
		setIntegers(FIELD_CONSUMER_IDS, consumerIds);
		
		boolean prioritiesSet = in.readBoolean();
		if (prioritiesSet) {
			int prioritiesLen = in.readInt();
			byte[] priorities = new byte[prioritiesLen];
			for (int i = 0; i < prioritiesLen; i++) {
				priorities[i] = in.readByte();
			}
			setBytes(FIELD_PRIORITIES, priorities);
		}
		
		setIntegers(FIELD_NEW_CREDIT_CONSUMER_IDS, readIntegerArray(in));
		setIntegers(FIELD_NEW_CREDIT_NUMBER_OF_MESSAGES, readIntegerArray(in));
		setIntegers(FIELD_NEW_CREDIT_NUMBER_OF_BYTES, readIntegerArray(in));
		
		boolean retry = in.readBoolean();
		setBoolean(FIELD_RETRY, retry);

		// With retry false, the writer emitted no topic flag, so reading must stop here to stay
		// aligned with the stream.
		if (!retry)
			return;
		boolean topicNamesSet = in.readBoolean();
		if (topicNamesSet) {
			int topicNamesLen = in.readInt();
			String[] topicNames = new String[topicNamesLen];
			for (int i = 0; i < topicNamesLen; i++) {
				topicNames[i] = in.readUTF();
			}
			setStrings(FIELD_TOPICS, topicNames);
		}
	}	


	/**
	 * Fallback for every type without a dedicated encoding: the whole field table is serialized,
	 * so every value must be Serializable.
	 */
	private final void writeDefault(DataOutputStream out) throws IOException {
		// Default writing: map_ Serializable
		ObjectOutputStream oos = new ObjectOutputStream(out);
		oos.writeObject(map_);
		oos.flush();
		oos.close();
	}

	/**
	 * Replaces map_ with the deserialized table, discarding any fields already present, unlike the
	 * dedicated readers, which add to the existing table.
	 */
	private final void readDefault(DataInputStream in) throws IOException, ClassNotFoundException {
		// Default reading: map_ Serializable
		ObjectInputStream ois = new ObjectInputStream(in);
		map_ = (Hashtable) ois.readObject();
		ois.close();
	}

	
	/**
	 * Method from interface DataExternalizable.
	 */
	public void writeExternal(DataOutputStream out) throws IOException {
		if (map_ == null) {
			initMap();
		}
		
		// switch on cmd number
		out.writeByte((byte) type_);
		switch (type_) {
			case CMD_SUCCESS: {
				writeSuccess(out); 
				return;
			}

			case CMD_COMMIT_TRANSACTION: {
				writeCommit(out); 
				return;
			}
			
			case CMD_STOP_PRODUCE: {
				writeStopProduce(out); 
				return;
			}

			case CMD_START_PRODUCE: {
				writeStartProduce(out); 
				return;
			}
			
			case CMD_NEW_CREDITS: {
				writeNewCredits(out);
				return;
			}
			
			case CMD_PRODUCE_MESSAGE: {
				// The producer id comes before the message section; readExternal reads it back in
				// the same position.
				out.writeInt(getInteger(FIELD_PRODUCER_ID));
				writeMessage(out);
				return;
			}
			
			case CMD_CONSUME_MESSAGE: {
				// The consumer ids are written inline as a count and values, then the message
				// section follows; FIELD_CONSUMER_IDS must be set.
				int[] consumerIds = getIntegers(FIELD_CONSUMER_IDS);
				out.writeInt(consumerIds.length);
				for (int i = 0; i < consumerIds.length; i++) {
					out.writeInt(consumerIds[i]);
				}
				writeMessage(out); 
				return;
			}

			case CMD_ACKNOWLEDGE_MESSAGE: {
				writeAcknowledge(out); 
				return;
			}
				
			default: {
				// Default writing: map_ Serializable
				writeDefault(out); return;
			}
		}
	}

	/**
	 * Method from interface DataExternalizable.
	 */
	public void readExternal(DataInputStream in) throws IOException, ClassNotFoundException {
		if (map_ == null) {
			initMap();
		}

		try {
			// readByte is signed, but every command number written here is between 0 and 40, so it
			// reads back unchanged.
			type_ = in.readByte();

			// switch on cmd number
			switch (type_) {			
				case CMD_SUCCESS: {
					readSuccess(in); 
					return;
				}
				
				case CMD_COMMIT_TRANSACTION: {
					readCommit(in); 
					return;
				}
				
				case CMD_STOP_PRODUCE: {
					readStopProduce(in); 
					return;
				}

				case CMD_START_PRODUCE: {
					readStartProduce(in); 
					return;
				}
				
				case CMD_NEW_CREDITS: {
					readNewCredits(in);
					return;
				}

				case CMD_PRODUCE_MESSAGE: {
					setInteger(FIELD_PRODUCER_ID, in.readInt());
					readMessage(in); 
					return;
				}
				
				case CMD_CONSUME_MESSAGE: {
					int len = in.readInt();
					int[] consumerIds = new int[len];
					for (int i = 0; i < len; i++)
						consumerIds[i] = in.readInt();
					setIntegers(FIELD_CONSUMER_IDS, consumerIds);
					readMessage(in); 
					return;
				}
				
				case CMD_ACKNOWLEDGE_MESSAGE: {
					readAcknowledge(in); 
					return;
				}
				
				default: {
					// Default reading: map_ Serializable
					readDefault(in); return;
				}
			}
		} catch (IOException ioe) {
			// The stack trace and the type read so far are printed, and the same exception is
			// rethrown to the caller. If the first read failed, type_ still holds its previous
			// value.
			ioe.printStackTrace();
			System.out.println("TYPE="+type_);
			throw ioe;
		}
	}
	
	/**
	 * Turns a property name into a map key: a name "JMS_IBus_" plus a known field name becomes
	 * that field's Integer, for example "JMS_IBus_TOPIC" becomes 17. Any other name, including a
	 * prefixed one with an unknown field name, stays a String.
	 */
	private Object internalizeKey(String key) {
		if (key.length() > iBusPrefixLen && key.charAt(3) == iBusPrefix3 && key.startsWith(iBusPrefix)) {
			String rest = key.substring(iBusPrefix.length(), key.length());
			Integer i = (Integer) fieldNameToNumber.get(rest);
			if (i != null)
				return i;
		}
		return key;
	}

	/**
	 * Inverse of internalizeKey: a String key is returned unchanged, and an Integer field number
	 * gets the prefix plus its field name, for example 10 becomes "JMS_IBus_SESSION_ID".
	 */
	private String externalizeKey(Object key) {
		if (key instanceof String) {
			return (String) key;
		} else {
			return iBusPrefix + fieldNumberToName.get((Integer) key);
		}
	}
	  
	/**
	 * Method from interface Properties.
	 */
	public boolean propertyExists(String key) {
		if (map_ == null)
			return false;
		// The key is internalized first, so a prefixed field name checks the numbered field
		// itself.
		return map_.containsKey(internalizeKey(key));
	}
	

	/**
	 * Method from interface Properties.
	 */
	public Object getObjectProperty(String key) {
		if (map_ == null) return null;
		
		// re-map JMSMessageID
		if (key.equals("JMSMessageID")) {
			// The stored id is a Long, and the textual form gets an "ID:" prefix: 42 becomes
			// "ID:42". If no id is set, the string concatenation yields "ID:null".
			return "ID:" + map_.get(internalizeKey(key));
		} else if (key.equals("JMSMessageIDAsLong")) {
			return map_.get(internalizeKey("JMSMessageID"));
		} else {
			return map_.get(internalizeKey(key));
		}
	}
	
	/**
	 * Method from interface Properties.
	 */
	public void setObjectProperty(String key, Object value) {
		if (map_ == null) initMap();
		// Because the key is internalized, setObjectProperty("JMS_IBus_SESSION_ID", x) writes the
		// same entry as setInteger(FIELD_SESSION_ID, ...).
		map_.put(internalizeKey(key), value);
	}
	
	/**
	 * Method from interface Properties.
	 */
	public Enumeration getPropertyNames() {
		if (map_ == null) initMap();
		// The keys returned include Integer field numbers as well as String property names.
		return (map_.keys());
	}
	
	/**
	 * Method from interface Properties.
	 */
	public Enumeration getHeaderPropertyNames() {
		// Returns only the String keys, skipping numbered fields; standard header names and user
		// properties are both included.
		if (map_ == null) initMap();
		Vector result = new Vector();
		Enumeration en = map_.keys();
		while (en.hasMoreElements()) {
			Object o = en.nextElement();
			if (o instanceof Integer) continue;
			else result.addElement(o);
		}
		return result.elements();
	}
	
	
	/** 
     * Set the value of the field "param", numbered by the associated param
     * as specified by the documentation of the parameters.
     * boolean, int, long and String values are passed by wrapping them into
     * java.lang.Boolean, java.lang.Integer, java.lang.Long, java.lang.String objects.
     * Array values are passed as native arrays.
     */
    public void setBoolean(Integer param, boolean value) {
		if (map_ == null) initMap();
		// Each setter overwrites any previous value for the field. The value is boxed so that
		// getBoolean can cast it back.
		map_.put(param, new Boolean(value));
    }

    public void setInteger(Integer param, int value) {
		if (map_ == null) initMap();
		map_.put(param, new Integer(value));
    }
    
    public void setLong(Integer param, long value) {
		if (map_ == null) initMap();
		map_.put(param, new Long(value));
    }

    /**
     * Hashtable rejects null values, so passing null throws NullPointerException; to leave a field
     * unset, do not call the setter.
     */
    public void setString(Integer param, String value) {
		if (map_ == null) initMap();
		map_.put(param, value);
    }

    public void setStrings(Integer param, String[] value) {
		if (map_ == null) initMap();
		map_.put(param, value);
    }
    
    /**
     * Stores the value without boxing or type check; used for fields such as the connection id
     * whose type is not fixed.
     */
    public void setObject(Integer param, Object value) {
		if (map_ == null) initMap();
		map_.put(param, value);
    }
    
    public void setBytes(Integer param, byte[] value) {
		if (map_ == null) initMap();
		map_.put(param, value);
    }
    
    public void setIntegers(Integer param, int[] value) {
		if (map_ == null) initMap();
		map_.put(param, value);
    }
    
    public void setLongs(Integer param, long[] value) {
		if (map_ == null) initMap();
		map_.put(param, value);
    }
    
    
    /**
	 * Answer if this Command has the given field set to some value.
     */
    public boolean containsField(Integer param) {
		// A command whose table was never created has no fields.
		if (map_ == null) return false;
		return map_.containsKey(param);
    }
    
    
    /** 
     * Retrieve the value of the field "param", numbered by the associated param
     * as specified by the documentation of the parameters.
     */
	 
	/**
	 * Note: Null(not set) boolean values are converted to false.
	 */
    public boolean getBoolean(Integer param) {
		// An unset boolean reads as false and is never reported as missing, even when the schema
		// requires it.
		if (map_ == null) return false;
		Boolean val = (Boolean) map_.get(param);
		return val == null ? false : val.booleanValue();
    }

	/**
	 * Looks up the schema for the current type and logs a warning only if that schema marks the
	 * field as required. For example, a missing session id on COMMIT_TRANSACTION is logged, but on
	 * SUCCESS it is not, since it is optional there.
	 */
	private void missingValue(Integer param) {
		CommandSchema s = (CommandSchema) schemata.get(new Integer(type_));
		if (s != null && s.requires(param)) {
			log_.warn("No value set in ", this, " for ", getFieldName(param));
		}
	}

	/**
	 * Note: a missing value is logged if the schema requires it.
	 */
    public int getInteger(Integer param) {
		// When the value is absent, the warning is logged first; the unboxing below then throws
		// NullPointerException.
		Object val = map_ == null ? null : map_.get(param);
		if (val == null) {
			missingValue(param);
		}
		return ((Integer) val).intValue();
    }
    
    /**
	 * Note: a missing value is logged if the schema requires it.
	 */
	public long getLong(Integer param) {
		// Same pattern as getInteger: a missing long is logged and then fails when unboxed.
		Long val = map_ == null ? null : (Long) map_.get(param);
		if (val == null) {
			missingValue(param);
		}
		return val.longValue();
    }
	/**
	 * Note: Null(not set) String values are returned as null.
	 */
	public String getString(Integer param) {
		// Returns null for an unset string, after logging if the schema requires the field.
		String val = map_ == null ? null : (String) map_.get(param);
		if (val == null) {
			missingValue(param);
		}
		return val;
    }
    
    public String[] getStrings(Integer param) {
		String[] val = map_ == null ? null : (String[]) map_.get(param);
		if (val == null) { 
			missingValue(param);
		}
		return val;
    }
    
    /**
     * Returns the raw stored value with no cast and no missing-value check.
     */
    public Object getObject(Integer param) {
		return map_.get(param);
    }
        
    /**
     * Each array getter returns the stored array itself, so changes to it are visible in the
     * command.
     */
    public byte[] getBytes(Integer param) {
		byte[] val = map_ == null ? null : (byte[]) map_.get(param);
		if (val == null) { 
			missingValue(param);
		}
		return val;
    }
    
    public int[] getIntegers(Integer param) {
    	int[] val = map_ == null ? null : (int[]) map_.get(param);
		if (val == null) {
			missingValue(param);
		}
		return val;
    }
    
    public long[] getLongs(Integer param) {
    	long[] val = map_ == null ? null : (long[]) map_.get(param);
		if (val == null) {
			missingValue(param);
		}
		return val;
    }
    
    /**
	 * Get command type.
     */
	public int getType() {
		// The type selects both the schema used by missingValue and selfCheck and the encoding
		// chosen by writeExternal.
		return type_;
    }
    
    /**
	 * Set command type.
     */
	public void setType(int type) {
		// Changing the type keeps all existing fields; only the schema and the wire layout applied
		// to them change.
		type_ = type;
	}
    
    
    /**
     * Clone command.
     */
	public Object clone() throws CloneNotSupportedException {
		// The field table is copied, so fields added or removed in the clone do not affect the
		// original. The values, including arrays, are shared between the two.
		Command c = (Command) super.clone();
		if (map_ != null) {
			c.map_ = (Hashtable) map_.clone();
		}
		return c;
    }
    
    
    /** command number to name mapping */
    private static Hashtable cmdNumberToName;
    /** field number to name mapping */
    private static Hashtable fieldNumberToName;
    /** field name to number mapping */
    private static Hashtable fieldNameToNumber;

    
    /**
     * Set up informational mappings between numbers and names of commands
	 * and fields:
     */
    private void initCommandInfo() {
		// Locks on the runtime class so that only one caller builds the tables. The null check
		// inside the lock makes later callers return at once.
		Class c = this.getClass();
		synchronized (c) {
			if (cmdNumberToName != null) return; // already set up
		 
			// setup command info
			cmdNumberToName = new Hashtable(30);
			fieldNumberToName = new Hashtable(30);
			fieldNameToNumber = new Hashtable(30);

			// Scans public fields: names starting with "CMD_" map their int value to the rest of
			// the name (CMD_SUCCESS gives 1 and "SUCCESS"). Names starting with "FIELD_" give
			// their Integer and name in both directions. All other constants are ignored.
			Field[] fields = c.getFields();
			Class intClass = int.class;
			
			for (int i = 0; i < fields.length; i++) {
				Field f = fields[i];
				String name = f.getName();
				if (name.startsWith("CMD_")) {
					// command name
					name = name.substring(4, name.length());
					try {
						// get command number and store mapping
						int number = f.getInt(this);
						cmdNumberToName.put(new Integer(number), name);
					} catch (IllegalAccessException e) {
						log_.warn("Error accessing Command field ", f.getName());
					}
				} else if (name.startsWith("FIELD_")) {
					// field name
					name = name.substring(6, name.length());
					try {
						// get field number and store mapping
						Integer number = (Integer) f.get(this);
						fieldNumberToName.put(number, name);
						fieldNameToNumber.put(name, number);
					} catch (IllegalAccessException e) {
						log_.warn("Error accessing Command field ", f.getName());
					}
				}
			}
		}
    }

    /**
     * Return string by which the given command chosen by number is identified.
     */
    public static String getName(int cmd) {
   		// If the tables do not exist yet, a throwaway instance triggers the reflection setup. An
   		// unknown number returns null, for example 5, which no CMD constant uses.
   		if (cmdNumberToName == null) {
			// instantiate to set up mapping info
			Command c = create(cmd);
			c.initCommandInfo();
		}
		return (String) cmdNumberToName.get(new Integer(cmd));
    }
    
	/**
	 * Return string by which a instance of this class is identified.
	 */
	public String getName() {
		// Looks up the current type, for example 24 gives "PRODUCE_MESSAGE".
		if (cmdNumberToName == null) {
			initCommandInfo();
		}
		return (String) cmdNumberToName.get(new Integer(type_));
	}
	
	/**
     * Return string by which the field is chosen identified
	 * (ie, which is the corresponding constant).
     */
	public String getFieldName(Integer field) {
		// Returns the name without the "FIELD_" prefix, or null for an unknown number.
		if (fieldNumberToName == null) {
			initCommandInfo();
		}
		return (String) fieldNumberToName.get(field);
	}
	
    /**
     * Return type (number) for the given command name.
     */
    public static int nameToType(String name) {
  		// A warning is logged on every call and the name is parsed as a decimal number, so "24"
  		// gives 24 and "PRODUCE_MESSAGE" throws NumberFormatException.
  		log_.warn("nameToType not implemented.");
   		return Integer.parseInt(name);
    }
	
	

	/**
	 * Check if this command is consistent with the schema for its type.
     */
	public void selfCheck() throws IllegalStateException {
		// A type without a registered schema causes a panic. A command with no table is checked as
		// if it had an empty one, so any required field is reported.
		CommandSchema s = (CommandSchema) schemata.get(new Integer(type_));
		if (s == null) {
			log_.panic("No schema for type " + type_);
		} else if (map_ == null) {
			s.checkValues(new Hashtable());
		} else {
			s.checkValues(map_);
		}
	}
	
	



	/*****************************************/
    /*                                       */
    /* Command Schema Extraction Code        */
    /*                                       */
    /*****************************************/

	/**
	 * CommandSchema information
	 */
	private static Hashtable schemata; // type -> CommandSchema
	
	/**
	 * Create a new schema for a given command type.
	 */
	private static CommandSchema newCommandSchema(int type) {
		// Needs the number-to-name table to validate the type, so it builds the table first if
		// needed. Types with no CMD constant cause a panic.
		if (cmdNumberToName == null) {
			// instantiate to set up mapping info
			Command c = create(type);
			c.initCommandInfo();
		}
		if (cmdNumberToName.get(new Integer(type)) == null) {
		    log_.panic("newCommandSchema: ", type + " is not a valid command number");
		}
		// The schema is named by the decimal type number and starts with an optional debug field,
		// so every type accepts FIELD_DEBUG.
		CommandSchema s = new CommandSchema(Integer.toString(type));
		s.put(FIELD_DEBUG, stringClass, CommandSchema.OPTIONAL,
			  "Can be used in any Command to enable debugging in the receiver.");
		Integer t = new Integer(type);
		// Each type may be registered only once. A second registration causes a panic before the
		// earlier schema is replaced.
		if (schemata.get(t) != null) {
			log_.panic("Duplicate schema for type " + type);
		}
		schemata.put(t, s);
		return s;
	}

	/**
	 * Create a new schema for a given command type, copying an old one.
	 */
	private static CommandSchema copyCommandSchema(CommandSchema old, int type) {
		// Registers a fresh schema for the new type, including the debug field, and then takes
		// over the fields already declared in the old one.
		CommandSchema s = newCommandSchema(type);
		s.copyFields(old);
		return s;
	}
	
	/**
	 * Builds a text like "Command(CLOSE_TOPIC_SESSION, SESSION_ID=3)"; fields appear in the
	 * table's enumeration order.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(200);
		sb.append("Command(");
		sb.append(getName());
		if (map_ != null) {
			Enumeration e = map_.keys();
			while (e.hasMoreElements()) {
				sb.append(", ");
				Object fieldDesc = e.nextElement();
				if (fieldDesc instanceof Integer) {
					Integer fieldNum = (Integer) fieldDesc;
					sb.append(fieldNumberToName.get(fieldNum));
					sb.append("=");
					Object value = map_.get(fieldNum);
					// Primitive arrays are expanded element by element, so int[]{1, 2} prints as
					// {1, 2} instead of an array identity string.
					if (value instanceof long[]) {
						sb.append("{");
						long[] longs = (long[]) value;
						for (int i = 0; i < longs.length; i++) {
							if (i > 0) {
								sb.append(", ");
							}
							sb.append(longs[i]);
						}
						sb.append("}");
					} else if (value instanceof int[]) {
						sb.append("{");
						int[] ints = (int[]) value;
						for (int i = 0; i < ints.length; i++) {
							if (i > 0) {
								sb.append(", ");
							}
							sb.append(ints[i]);
						}
						sb.append("}");
					} else if (value instanceof byte[]) {
						sb.append("{");
						byte[] bytes = (byte[]) value;
						for (int i = 0; i < bytes.length; i++) {
							if (i > 0) {
								sb.append(", ");
							}
							sb.append(bytes[i]);
						}
						sb.append("}");
					} else {
						sb.append(map_.get(fieldNum));
					}
				} else if (fieldDesc instanceof String) {
					sb.append(fieldDesc);
					sb.append("=");
					// String keys go through getObjectProperty, so JMSMessageID prints with its
					// "ID:" prefix.
					sb.append(getObjectProperty((String) fieldDesc));
				} else {
					sb.append(fieldDesc);
					sb.append("(of unknown type)");
				}
			}
		}
		sb.append(")");
		return new String(sb);
	}
}
