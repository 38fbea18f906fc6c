package ch.ralleren.jms;

import ch.ralleren.ibus.ProtocolStackManager;
import ch.ralleren.util.config.StringConverter;
import ch.ralleren.util.log.Log;
import ch.ralleren.util.msrv.Wildcard;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;

/**
 * Base class of iBus JMS destinations. Provider-specific work is delegated
 * to a strategy destination created by the session.
 *
 * @see ch.ralleren.jms.strategy.Destination
 */
public abstract class IBusDestination implements Destination, Externalizable
{
    public static String NON_DURABLE_SUBSCRIPTION = null;

    private static final String className_ = "IBusDestination";
    public static final Log log_ = Log.getLog(className_);

    /** Pass as <code>forWhom</code> parameter of {@link #getURL} and {@link #setQOS} calls. */
    public static final int FOR_PUBLISHER  = 1;

    /** Pass as <code>forWhom</code> parameter of {@link #getURL} and {@link #setQOS} calls. */
    public static final int FOR_SUBSCRIBER = 2;

    protected String name_;

    /** Strategy delegate, set up by the session. */
    private transient ch.ralleren.jms.strategy.Destination impl_ =
	     null;

	/**
	 * Transient fields are not written by writeExternal. readExternal rebuilds only config_, so
	 * impl_, provider_ and the QOS strings start empty, and setSession() must be called again.
	 */
	private transient String domain_;
	private transient String provider_     = null;
	private transient byte[] nameBytes_;
	private transient IBusDestinationConfig config_;
    private transient boolean gotURL_    = false;
    private transient String pubQOS_     = null;
    private transient String subQOS_     = null;

    // configured_ is true once getQOS() has let the delegate configure the QOS.
    private transient boolean configured_ = false;

    // Saved configuration values
	protected int deliveryMode_;
	protected int priority_;
	protected long timeToLive_;
	protected int consumerQueueEntriesSize_;
	protected int consumerQueueBytesSize_;
	protected boolean disableMessageID_;
	protected boolean disableMessageTimestamp_;

	/**
	 * Leaves the destination unnamed and unconfigured, with name_ and nameBytes_ null.
	 */
	public IBusDestination (String domain)
	{
		domain_ = domain;
		name_ = null;
		nameBytes_ = null;
	}

    public IBusDestination (String domain, String name)
        throws JMSException
    {
		// initTransients() must run before configure(), because configure() reads every value
		// through config_. The name must not be null, since its bytes are taken here.
		this(domain);
		name_ = name;
		nameBytes_ = name_.getBytes();
		impl_ = null;
        initTransients();
        configure();
    }

    IBusDestination (IBusSession session, String domain, String name)
        throws JMSException
    {
	    domain_ = domain;
        name_ = name;
	    nameBytes_ = name_.getBytes();

        // Unlike the public constructors, this one creates the delegate from the given session
        // straight away.
        impl_ = session.getImpl().createDestination(this);
        initTransients();
        configure();
    }

    /**
     * This has to be called after creating the destination.  In the
     * case of JNDI names it must be done before getting a MessageConsumer
     * or MessageProducer from the session.
     *
     * @param session used to get provider info to know which strategy to use.
     * @exception javax.jms.IllegalStateException if previously called with
     *            a session of a different provider.
     */
    public void setSession(IBusSession session)
        throws javax.jms.IllegalStateException
    {
        // The first session fixes the provider and the delegate. A later session of the same
        // provider changes nothing, and one of another provider is refused. The QOS and URL checks
        // only warn and never refuse.
        if (impl_ == null) {
            provider_ = session.getConnection().getProvider();
            impl_ = session.getImpl().createDestination(this);

            // Now that impl is set, can check various things to see if they are allowed
            if (pubQOS_ != null)    checkQOSAllowed(pubQOS_);
            if (subQOS_ != null)    checkQOSAllowed(subQOS_);
            if (isIBusURL())        checkIBusURLAllowed(name_);
        } else if (provider_ == null) {
            provider_ = session.getConnection().getProvider();
        } else if (!provider_.equals(session.getConnection().getProvider())) {
            throw new javax.jms.IllegalStateException(
                "Destination " + name_ + " used first for " + provider_ + " provider," +
                " then for " + session.getConnection().getProvider());
        }
    };

    /**
     * Only logs. A QOS set for a provider without QOS support is kept as given.
     */
    private void checkQOSAllowed(String qos) {
        if (impl_.providerHasQOSSupport())
            return;
        log_.warn("setQOS(\"" + qos + "\") previously called, ",
                  "but provider ", provider_, " does not support quality of service.");
    }

    private void checkIBusURLAllowed(String qos) {
        if (impl_.providerHasQOSSupport())
            return;
        log_.warn("Topic was created with iBus URL " + name_,
                  "but provider ", provider_, " does not support quality of service.");
    }

    /**
     * Sets the strategy delegate unless one is already set.
     */
    public void setImpl(ch.ralleren.jms.strategy.Destination impl)
    {
        // The first delegate wins, and later calls are ignored once one is set.
        if (impl_ == null)
            impl_ = impl;
    }

    private void initTransients()
        throws JMSException
    {
		config_ = IBusDestinationConfig.lookup(domain_);
	}

    protected void configure()
        throws JMSException
    {
		// Values are read in a fixed order: delivery mode, priority, time to live, both queue
		// capacities, then the two flags. A key missing for this destination falls back to the
		// area-wide value. If that is missing too, parseInt(null) throws NumberFormatException.
		log_.info("IBusDestination(", name_, ")");
        String val = null;
        try {
        	// Only the delivery mode gets a built-in default here (PERSISTENT) when nothing is
        	// configured.
        	val = config_.getProperty(this, "deliveryMode");
            if (val == null) {
                deliveryMode_ = DeliveryMode.PERSISTENT;
                log_.info(" deliveryMode=", IBusMessage.deliveryModeToString(deliveryMode_));
            } else {
                log_.info(" deliveryMode=", val);
                deliveryMode_ = validatedDeliveryMode(IBusMessage.stringToDeliveryMode(val));
            }

        	val = config_.getProperty(this, "priority");
        	log_.info(" priority=", val);
        	priority_ = Integer.parseInt(val);
        	// An out-of-range priority is logged but kept.
        	try {
        		IBusMessage.checkValidPriority(priority_);
        	} catch (JMSException je) {
        		log_.warn("Invalid priority configured for " + name_ + ": " + val);
        	}

        	val = config_.getProperty(this, "timeToLive");
        	log_.info(" timeToLive=", val);
        	timeToLive_ = Long.parseLong(val);
        	// A negative time to live is logged but kept.
        	if (timeToLive_ < 0L) {
        		log_.warn("Negative time to live: " + timeToLive_);
        	}

        	val = config_.getProperty(this, "consumerQueueEntriesSize");
        	log_.info(" consumerQueueEntriesSize_=", val);
        	consumerQueueEntriesSize_ = Integer.parseInt(val);
        	// Zero or below is replaced by 100. The bytes capacity below is handled the same way,
        	// with 250000.
        	if (consumerQueueEntriesSize_ <= 0) {
        		log_.warn("Negative consumer queue entries capacity: " + consumerQueueEntriesSize_,
                          " setting to " + 100);
        		consumerQueueEntriesSize_ = 100;
        	}

        	val = config_.getProperty(this, "consumerQueueBytesSize");
        	log_.info(" consumerQueueBytesSize_=", val);
        	consumerQueueBytesSize_ = Integer.parseInt(val);
        	if (consumerQueueBytesSize_ <= 0) {
        		log_.warn("Negative consumer queue bytes capacity: " + consumerQueueBytesSize_,
                          " setting to " + 250000);
        		consumerQueueBytesSize_ = 250000;
        	}

        	disableMessageID_ = (new StringConverter("")).toBoolean(config_.getProperty(this, "disableMessageID"));
        	log_.info(" disableMessageID=", (disableMessageID_ ? "true" : "false"));

        	disableMessageTimestamp_ = (new StringConverter("")).toBoolean(config_.getProperty(this, "disableMessageTimestamp"));
        	log_.info(" disableMessageTimestamp=", (disableMessageTimestamp_ ? "true" : "false"));

        } catch (JMSException e) {
            // Parsing stops at the first bad value. Fields already set keep their new values, and
            // fields not yet reached keep what they held, which is 0 or false on a new instance,
            // except that queue capacities of zero or below get 100 and 250000.
            log_.warn("Bad format in config: ", val, ", using defaults for topic ", name_);
            applyDefaultCapacities();
        } catch (NumberFormatException e) {
            log_.warn("Bad number format in config: ", val, ", using defaults for topic ", name_);
            applyDefaultCapacities();
        }
	}

    private void applyDefaultCapacities()
    {
        if (consumerQueueEntriesSize_ <= 0)
            consumerQueueEntriesSize_ = 100;
        if (consumerQueueBytesSize_ <= 0)
            consumerQueueBytesSize_ = 250000;
    }

    /**
     * Get the strategy delegate.
     */
    public ch.ralleren.jms.strategy.Destination getImpl()
    {
        return impl_;
    }

    public IBusDestinationConfig getConfig()
    {
        return config_;
    }

	protected int validatedDeliveryMode(int deliveryMode)
	{
		// Anything other than the two JMS modes falls back to PERSISTENT with a warning instead of
		// failing.
		if (deliveryMode != DeliveryMode.PERSISTENT &&
            deliveryMode != DeliveryMode.NON_PERSISTENT)
		{
			log_.warn("Illegal delivery mode in Destination " + name_ + " = " +
                                  deliveryMode);
			return DeliveryMode.PERSISTENT;
		}
		return deliveryMode;
	}

    protected void setName(String name)
    {
        // Renaming after getURL() only warns. nameBytes_ follows the new name.
        if (impl_ != null && gotURL_)
            log_.warn("setName() called after getURL().");
        name_ = name;
        nameBytes_ = (name == null) ? null : name.getBytes();
    }

    public synchronized String getName()
    {
        // A null name marks a destination cleared by resetDestinationName(). It is still returned,
        // after a warning.
        if (name_ == null)
            log_.warn("Use of JMS Destination after deleted.");
        return name_;
    }

	synchronized void resetDestinationName() throws JMSException
	{
		name_ = null;
		nameBytes_ = null;
	}

    public synchronized String toString()
    {
    	return name_;
    }

    /**
     * Hash and equality use the name alone, so instances of different subclasses with the same
     * name are equal. Both need a non-null name.
     */
    public int hashCode()
    {
	    return name_.hashCode();
    }

    public boolean equals (Object that)
    {
	    if (! (that instanceof IBusDestination))
			 return false;

	    return name_.equals(((IBusDestination) that).name_);
    }

    /**
     * True if the destination name is an iBus URL (starts with "ibus:").
     */
    public boolean isIBusURL()
    {
        return isIBusURL(name_);
    }

    public static boolean isIBusURL(String topic)
    {
        // Matches the lower-case prefix only. topic must not be null.
        return topic.startsWith("ibus:");
    }

    public boolean isWildcard()
    {
        Wildcard wc = new Wildcard(name_);
        return wc.isWildcard();
    }

    /** Returns the URL of this destination from the strategy delegate. */
    public String getURL(int forWhom, IBusConnection conn)
        throws JMSException
    {
	    // gotURL_ is set before the delegate call, so setName() and setQOS() warn afterwards even
	    // if this call fails. Every JMSException, including the one thrown just below, leaves as
	    // an IBusJMSException carrying only the message.
	    try {
            if (impl_ == null) {
                throw new javax.jms.IllegalStateException(
                    "IBusDestination.getURL() can't be called until provider known.");
            }
            gotURL_ = true;
            return impl_.getURL(forWhom);
	    } catch (JMSException e) {
            throw new IBusJMSException("Error in getURL: " + e.getMessage());
	    }
    }

	public void setDisableMessageID(boolean value)
	{
		disableMessageID_ = value;
	}

	public boolean getDisableMessageID()
	{
		return disableMessageID_;
	}

	public void setDisableMessageTimestamp(boolean value)
	{
		disableMessageTimestamp_ = value;
	}

	public boolean getDisableMessageTimestamp()
	{
		return disableMessageTimestamp_;
	}

	public void setDeliveryMode(int deliveryMode)
        throws JMSException
    {
		IBusMessage.checkValidDeliveryMode(deliveryMode);
		deliveryMode_ = validatedDeliveryMode(deliveryMode);
	}

	public void setDeliveryMode(String deliveryMode)
        throws JMSException
    {
		// Names are matched exactly and case-sensitively.
		if (deliveryMode.equals("PERSISTENT")) {
	    	setDeliveryMode(DeliveryMode.PERSISTENT);
		} else if (deliveryMode.equals("NON_PERSISTENT")) {
	    	setDeliveryMode(DeliveryMode.NON_PERSISTENT);
		} else {
	    	throw new JMSException("Illegal delivery mode: " + deliveryMode);
		}
	}

	public int getDeliveryMode ()
    {
        return deliveryMode_;
	}

	public void setPriority(int value)
		throws JMSException
	{
		IBusMessage.checkValidPriority(value);
		priority_ = value;
	}

	public int getPriority () {
	   	return priority_;
	}


	/**
	 * Unlike configure(), this makes no range check, and neither do the two queue capacity
	 * setters.
	 */
	public void setTimeToLive(long timeToLive) {
		timeToLive_ = timeToLive;
	}

	public long getTimeToLive () {
	   	return timeToLive_;
	}

	public int getConsumerQueueEntriesSize() {
		return consumerQueueEntriesSize_;
	}

	public int getConsumerQueueBytesSize() {
		return consumerQueueBytesSize_;
	}

	public void setConsumerQueueEntriesSize (int consumerQueueEntriesSize) {
		consumerQueueEntriesSize_ = consumerQueueEntriesSize;
	}

	public void setConsumerQueueBytesSize (int consumerQueueBytesSize) {
		consumerQueueBytesSize_ = consumerQueueBytesSize;
	}

    /**
     * Sets the quality of service for the publisher or the subscriber.
     * A trailing ":" is appended unless the string contains "://" or
     * already ends with ":".
     *
     * @param forWhom  one of {@link #FOR_PUBLISHER} or {@link #FOR_SUBSCRIBER}.
     * @param qos a String in the form of a space separated list of
     *   key/value pairs enclosed in single quotes
     *   (e.g. "'multicastIP=234.5.5.5 port=8888 TTL=3'").
     * @exception javax.jms.IllegalStateException if the destination was
     *   created with an iBus URL.
     */
    public void setQOS(int forWhom, String qos)
        throws javax.jms.IllegalStateException
    {
        if (gotURL_)
            log_.warn("setQOS() called after getURL().");
        // A destination named by an iBus URL refuses any QOS, whereas setQOS after getURL() only
        // warns.
        if (isIBusURL())
            throw new javax.jms.IllegalStateException(
                "setQOS not yet supported after creating topic with an iBus URL.");

        if (qos.indexOf("://") == -1 && !qos.endsWith(":"))
            qos = qos + ":";

        if (forWhom == FOR_PUBLISHER)
            pubQOS_ = qos;
        else if (forWhom == FOR_SUBSCRIBER) {
            subQOS_ = qos;
        } else {
            throw new IllegalArgumentException("setQOS: Bad forWhom parameter = " + forWhom);
        }
    }

    /**
     * Set quality of service for both publisher and subscriber.
     * @param qos a String in the form of a space separated list of
     *   key/value pairs enclosed in single quotes
     *   (e.g. "'multicastIP=234.5.5.5 port=8888 TTL=3'").
     * @exception javax.jms.IllegalStateException if the destination was
     *   created with an iBus URL.
     */
    public void setQOS(String qos)
        throws javax.jms.IllegalStateException
    {
        setQOS(FOR_PUBLISHER, qos);
        setQOS(FOR_SUBSCRIBER, qos);
    }

    /**
     * <b>Admin Method</b>.
     * Creates a QOS alias by calling ProtocolStackManager.createAlias().  Example:
     * <p>
     * <code>
     * IBusDestination.createQOSAlias("alias1", "'multicastIP=234.5.5.5 port=8888 TTL=3'");
     * </code>
     * @param alias e.g. "alias1"
     * @param qos  a String in the form of a space separated list of
     *   key/value pairs enclosed in single quotes
     *   (e.g. "'multicastIP=234.5.5.5 port=8888 TTL=3'").
     */
    public static void createQOSAlias(String alias, String qos)
    {
        ProtocolStackManager.createAlias(alias, qos);
    }

    /**
     * getQOS retrieves this Destination's quality-of-service
     * string.  On the first call the delegate configures the QOS.
     *
     * @param forWhom  one of {@link #FOR_PUBLISHER} or {@link #FOR_SUBSCRIBER}.
     * @return the publisher or subscriber QOS string.
     */
    public String getQOS (int forWhom)
        throws JMSException
    {
        if (impl_ == null) {
            throw new javax.jms.IllegalStateException(
                "getQOS not permitted until provider known.");
        }

        // configured_ is set before configureQOS(), so the delegate runs once per destination even
        // if it throws or calls getQOS() back. The QOS is read again because the delegate may have
        // set it. Only this first call checks for null.
        String qos = forWhom == FOR_PUBLISHER ? pubQOS_ : subQOS_;
        if (!configured_) {
            configured_ = true;
            impl_.configureQOS();
            qos = forWhom == FOR_PUBLISHER ? pubQOS_ : subQOS_;
            if (qos == null) {
                throw new javax.jms.IllegalStateException(
                    "qos must be !null after configureQOS");
            }
        }
        return qos;
    }

    /*
     * Generate a temporary subscription ID of the form "TEMP<x>"
     * where <x> is a sequence number
     */
    static int nextTempSubID = 1;
    /**
     * The counter is static, so IDs run TEMP1, TEMP2, ... across all destinations in the JVM.
     */
    private String generateTemporarySubscriptionID()
    {
        return "TEMP"+ nextTempSubID++;
    }

	/**
	 * @see Externalizable
	 */
	public void writeExternal(DataOutput out)
	    throws IOException
	{
		// Wire format in this order: name length (int), name bytes, delivery mode (int), priority
		// (int), time to live (long), then the two flags. readExternal must read the same order.
		// The size is 22 bytes plus the name, e.g. 24 for "T1". Queue capacities and QOS are not
		// written.
		out.writeInt(nameBytes_.length);
		out.write(nameBytes_);

		out.writeInt(deliveryMode_);
		out.writeInt(priority_);
		out.writeLong(timeToLive_);
		out.writeBoolean(disableMessageID_);
		out.writeBoolean(disableMessageTimestamp_);
	}

	/**
	 * @see Externalizable
	 */
	public void writeExternal(ObjectOutput out)
	    throws IOException
	{
		writeExternal((DataOutput)out);
	}

	/**
	 * @see Externalizable
	 */
	public void readExternal(DataInput in)
	    throws IOException, ClassNotFoundException
	{
		int len = in.readInt();
		nameBytes_ = readNameBytes(in, len);
		// Decoded with the platform default charset, as String.getBytes() used when writing.
		name_ = new String(nameBytes_);

		deliveryMode_ = in.readInt();
		priority_ = in.readInt();
		timeToLive_ = in.readLong();
		disableMessageID_ = in.readBoolean();
		disableMessageTimestamp_ = in.readBoolean();

		// configure() is not called here, so queue capacities are not restored. config_ is looked
		// up by domain_, which is not in the stream and must come from the constructor that built
		// this instance.
		try {
			initTransients();
		} catch (JMSException e) {
			throw new IOException("Can't init deserialized Destination: " + e);
		}
	}

	/**
	 * @see Externalizable
	 */
	public void readExternal(ObjectInput in)
	    throws IOException, ClassNotFoundException
	{
		readExternal((DataInput)in);
	}

	private static byte[] readNameBytes(DataInput in, int len)
	    throws IOException
	{
		// A negative length from the stream is refused before any allocation.
		if (len < 0) {
			throw new IOException("Invalid destination name length: " + len);
		}
		// Reads at most 8192 bytes at a time, so a large length costs memory only as data arrives.
		// A short stream ends in EOFException from readFully. For len 20000 the reads are 8192,
		// 8192 and 3616.
		int chunkSize = Math.min(len, 8192);
		ByteArrayOutputStream buf = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = len;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			in.readFully(chunk, 0, n);
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		return buf.toByteArray();
	}
}
