/*
 * Resolves configuration strings for JMS destinations from the shared Config, under the prefix
 * "ibusjms.topic." or "ibusjms.queue.". lookup hands out one lazily created instance per
 * destination type, and getProperty on that instance first tries a key scoped to the destination's
 * name, then the area-wide key. The KEY_ constants name the keys that can be looked up this way.
 */
package ch.ralleren.jms;

import ch.ralleren.util.config.Config;
import ch.ralleren.util.config.StringConverter;
import ch.ralleren.util.log.Log;

import javax.jms.JMSException;

/**
 * Lookup for values in the "ibusjms.topic" and "ibusjms.queue" config areas.
 */
public class IBusDestinationConfig
{
    public static final Log log_ = Log.getLog("IBusDestinationConfig");

    public static final String KEY_IBUS_DEFAULT_DELIVERY_MODE =
        "deliveryMode";
    public static final String KEY_IBUS_DEFAULT_PRIORITY =
        "priority";
    public static final String KEY_IBUS_DEFAULT_TIME_TO_LIVE =
        "timeToLive";
    public static final String KEY_IBUS_DEFAULT_QOS =
        "qos";
    public static final String KEY_IBUS_DEFAULT_PUB_QOS =
        "pubQOS";
    public static final String KEY_IBUS_DEFAULT_SUB_QOS =
        "subQOS";
    public static final String KEY_IBUS_DEFAULT_USE_SERVER =
        "useServer";
    public static final String KEY_IBUS_DEFAULT_DISABLE_MESSAGE_ID =
        "disableMessageID";
    public static final String KEY_IBUS_DEFAULT_DISABLE_MESSAGE_TIMESTAMP =
        "disableMessageTimestamp";
    public static final String KEY_IBUS_DEFAULT_CONSUMER_QUEUE_ENTRIES_SIZE =
        "consumerQueueEntriesSize";
    public static final String KEY_IBUS_DEFAULT_CONSUMER_QUEUE_BYTES_SIZE =
        "consumerQueueBytesSize";

    public static final String VAL_IBUS_DEFAULT_PRIORITY = "4";
    public static final String VAL_IBUS_DEFAULT_TIME_TO_LIVE = "0";
    public static final String VAL_IBUS_DEFAULT_DISABLE_MESSAGE_ID = StringConverter.FALSE_STRING;
    public static final String VAL_IBUS_DEFAULT_DISABLE_MESSAGE_TIMESTAMP = StringConverter.FALSE_STRING;
    public static final String VAL_IBUS_DEFAULT_CONSUMER_QUEUE_ENTRIES_SIZE = "100";
    public static final String VAL_IBUS_DEFAULT_CONSUMER_QUEUE_BYTES_SIZE = "250000";

    public static final String CONFIG_AREA               = "ibusjms";

    /**
     * One instance per type, created on the first lookup of that type and returned by every later
     * lookup of it.
     */
    private static IBusDestinationConfig topicObject_;
    private static IBusDestinationConfig queueObject_;

    /**
     * Set once in the constructor; for type "topic" it holds "ibusjms.topic.", dot included, so
     * keys can be appended directly.
     */
    String prefix_;

    private IBusDestinationConfig(String type)
    {
        String area = CONFIG_AREA + "." + type;
        prefix_ = area + ".";
    }

    /**
     * Logs a panic and then ends the whole JVM with status 1, not just the calling thread.
     */
    private void internalError(String function)
    {
        log_.panic(function, ": internal error");
        System.exit(1);
    }

	/**
	 * Returns the shared config object for "queue" or "topic".
	 */
    public static IBusDestinationConfig lookup(String type)
        throws JMSException
    {
        // The literal is on the left, so a null type compares false instead of throwing; matching
        // is case-sensitive, so "Topic" or null reaches the exception below.
        if ("queue".equals(type)) {
            if (queueObject_ == null)
                queueObject_ = new IBusDestinationConfig(type);
            return queueObject_;
        } else if ("topic".equals(type)) {
            if (topicObject_ == null)
                topicObject_ = new IBusDestinationConfig(type);
            return topicObject_;
        } else {
            throw new JMSException("lookup: Illegal config type");
        }
    }

    /**
     * Looks up a destination-specific value first, then the
     * area-wide default.
     * @param dest may not be null
     * @param key may not be null
     */
    public String getProperty(IBusDestination dest, String key)
    {
        // Example: a topic named "prices" asked for "priority" tries
        // "ibusjms.topic.prices.priority" here, then "ibusjms.topic.priority". If the name is
        // null, string concatenation turns it into the text "null".
        String topicSpecificKey = prefix_ + dest.getName() + "." + key;
        String val = Config.getConfig().getString(topicSpecificKey);
        // A destination-specific value wins over the area-wide one even when both are set.
        if (val != null) return val;
        val =  Config.getConfig().getString(prefix_ + key);
        // useServer is deprecated; a warning is logged when an area-wide value for it is
        // found, and that value is still returned.
        if (val != null && key.equals(KEY_IBUS_DEFAULT_USE_SERVER)) {
            log_.warn("Use of deprecated config key ", KEY_IBUS_DEFAULT_USE_SERVER);
        }
        // Null when neither key is set, so the caller must supply its own fallback.
        return val;
    }
}
