/*
 * Reads connection factory settings for the topic or queue domain from the global Config and packs
 * them into a ConnectionParameters. lookup hands out one cached instance per domain, and its
 * constructor fixes the key prefix. getParameters and getServerTransportQOS then resolve every key
 * through getConfigProperty under that prefix. Missing or malformed values fall back per key: a
 * default provider, reconnect enabled, a fixed bundle size, or the defaults already in
 * ConnectionParameters.
 */
package ch.ralleren.jms.config;

import ch.ralleren.util.config.Config;
import ch.ralleren.util.log.Log;

public class IBusConnectionConfig {

    private static final Log log_ = Log.getLog("IBusConnectionConfig");

    /**
     * One instance per domain, created on the first lookup and returned by every later lookup with
     * the same domain.
     */
    private static IBusConnectionConfig topicConfig_; // config for topic sessions factory
    private static IBusConnectionConfig queueConfig_; // config for queue sessions

    private String type_;

    // --------------------------------------------------------------------------------
    // Topic/Queue factory configuration info
    // --------------------------------------------------------------------------------

    public static final String CONFIG_AREA = "ibusjms";
    /**
     * Prepended to every key read by getConfigProperty, e.g. "ibusjms.topicConnectionFactory." for
     * topics; InitJMSClientConfig builds its defaults under the same prefix.
     */
    String prefix_;

    public static final String KEY_IBUS_DEFAULT_PROVIDER = "provider";
    public static final String VAL_IBUS_DEFAULT_PROVIDER = null; // null means use message server
    public static final String KEY_IBUS_DEFAULT_CLIENT_ID = "clientID";
    public static final String VAL_IBUS_DEFAULT_CLIENT_ID = null;
    public static final String KEY_IBUS_DEFAULT_SERVER_NAME = "serverName";
    public static final String VAL_IBUS_DEFAULT_SERVER_NAME = "localhost";
    public static final String KEY_IBUS_DEFAULT_HUB_PORT = "hubPort";
    public static final String KEY_IBUS_DEFAULT_SERVER_PORT = "serverPort";
    public static final String VAL_IBUS_DEFAULT_HUB_PORT   = null;
    public static final String VAL_IBUS_DEFAULT_SERVER_PORT = null;

    public static final String KEY_IBUS_DEFAULT_SERVER_TRANSPORT = "serverTransport";
    public static final String VAL_IBUS_DEFAULT_SERVER_TRANSPORT = "TCP";
    public static final String KEY_IBUS_DEFAULT_SERVER_TCP_TRANSPORT_QOS = "transport.TCP";
    /**
     * Fallback in getServerTransportQOS for any transport type without a configured QOS, not only
     * TCP.
     */
    public static final String VAL_IBUS_DEFAULT_SERVER_TCP_TRANSPORT_QOS = "MUX:";
    public static final String KEY_IBUS_DEFAULT_DUPS_OK_BUNDLE_SIZE = "dupsOKBundleSize";
    /**
     * Serves both as the configured default string below and as the fallback when the bundle size
     * cannot be parsed.
     */
    private static final int defaultDupsOKBunchSize_ = 20;
    public static final String VAL_IBUS_DEFAULT_DUPS_OK_BUNDLE_SIZE = Integer.toString(defaultDupsOKBunchSize_);

    public static final String KEY_IBUS_DEFAULT_RECONNECT         = "enableReconnect";
    public static final String VAL_IBUS_DEFAULT_RECONNECT         = null; // null means enable reconnect 
    public static final String KEY_IBUS_DEFAULT_CONNECT_TRY_INTERVAL = "connectTryInterval";
    public static final String VAL_IBUS_DEFAULT_CONNECT_TRY_INTERVAL = null;
    public static final String KEY_IBUS_DEFAULT_MAX_CONNECT_TRIES = "maxConnectTries";
    public static final String VAL_IBUS_DEFAULT_MAX_CONNECT_TRIES = null;

    public static final String KEY_IBUS_MAX_LISTENER_THREADS_PER_CONNECTION = "maxListenerThreadsPerConnection";
    public static final String VAL_IBUS_MAX_LISTENER_THREADS_PER_CONNECTION = null; // null means use default

    public static final String KEY_IBUS_NUM_MESSAGES_PER_LISTENER_TIME_SLICE = "numMessagesPerListenerTimeSlice";
    public static final String VAL_IBUS_NUM_MESSAGES_PER_LISTENER_TIME_SLICE = null; // null means use default

    // --------------------------------------------------------------------------------
    // constructor
    // --------------------------------------------------------------------------------

    private IBusConnectionConfig(String type) {
        type_ = type;
        // For type "queue" this gives the prefix "ibusjms.queueConnectionFactory.".
        String area = CONFIG_AREA + "." + type + "ConnectionFactory";
        prefix_ = area + ".";
    }

    // --------------------------------------------------------------------------------
    // get properties
    // --------------------------------------------------------------------------------

    public ConnectionParameters getParameters() {

        // Built fresh on each call, so callers may change the result without affecting later
        // calls.
        ConnectionParameters params = new ConnectionParameters();

        // Only the provider has a fallback; the other string fields take the configured value as
        // is, so an absent key leaves null even where ConnectionParameters starts with
        // "localhost".
        params.provider_ = getProvider();
        params.clientID_ = getConfigProperty(KEY_IBUS_DEFAULT_CLIENT_ID);
        params.serverName_ = getConfigProperty(KEY_IBUS_DEFAULT_SERVER_NAME);
        params.serverPort_ = getConfigProperty(KEY_IBUS_DEFAULT_SERVER_PORT);
        params.dupsOKBunchSize_ = getDupsOKBunchSize();
        params.serverTransportType_ = getConfigProperty(KEY_IBUS_DEFAULT_SERVER_TRANSPORT);

        String val;
        val = getConfigProperty(KEY_IBUS_DEFAULT_RECONNECT);
        // Reconnect stays enabled when the key is absent or equals "true" in any case; any other
        // value, e.g. "yes", disables it.
        params.enableReconnect_ = (val==null) || val.equalsIgnoreCase("true");

        val = getConfigProperty(KEY_IBUS_DEFAULT_CONNECT_TRY_INTERVAL);
        // Kept as raw strings; no number check is made here.
        params.connectTryInterval_ = val;

        val = getConfigProperty(KEY_IBUS_DEFAULT_MAX_CONNECT_TRIES);
        params.maxConnectTries_ = val;

	val = getConfigProperty(KEY_IBUS_MAX_LISTENER_THREADS_PER_CONNECTION);
	// Only a present, parseable value replaces the default of 10; "abc" logs a warning and leaves
	// 10.
	if(val!=null) {
		try {
		   params.maxListenerThreadsPerConnection_ = Integer.parseInt(val);
		} catch (NumberFormatException e) {
		   log_.warn("Illegal integer value for " + KEY_IBUS_MAX_LISTENER_THREADS_PER_CONNECTION + ": " + val + ", using default");
		}
	}

	val = getConfigProperty(KEY_IBUS_NUM_MESSAGES_PER_LISTENER_TIME_SLICE);
	// Same rule for the per-time-slice message count, whose default is also 10.
	if(val!=null) {
		try {
		   params.numMessagesPerListenerTimeSlice_ = Integer.parseInt(val);
		} catch (NumberFormatException e) {
		   log_.warn("Illegal integer value for " + KEY_IBUS_NUM_MESSAGES_PER_LISTENER_TIME_SLICE + ": " + val + ", using default");
		}
	}

        return params;
    }

    // --------------------------------------------------------------------------------
    // help method to get a config
    // --------------------------------------------------------------------------------

    private String getConfigProperty(String key) {
        String fullKey = prefix_ + key;
        // Null means the key is not configured; every caller treats it as missing.
        String val = Config.getConfig().getString(fullKey);
        if (val!=null) {
            log_.info("Config key ", fullKey, " = ", val);
            return val;
        } else {
            // The miss is logged with the short key, without prefix_.
            log_.junk("No value found for key ", key);
            return null;
        }
    }

    private String getProvider() {
        String provider = getConfigProperty(KEY_IBUS_DEFAULT_PROVIDER);
        if (provider == null) {
            // "msrv", matching the null default documented for KEY_IBUS_DEFAULT_PROVIDER.
            provider = Provider.messageServer;
            log_.warn("No provider configured, using ", provider);
        }
        return provider;
    }

    public synchronized String getServerTransportQOS(String transportType) {
        // For "TCP" this reads "transport.TCP", the key named by
        // KEY_IBUS_DEFAULT_SERVER_TCP_TRANSPORT_QOS.
        String qos = getConfigProperty("transport." + transportType);
        if (qos == null) {
            log_.warn("No QOS configured for transport '", transportType, "', using default");
            qos = VAL_IBUS_DEFAULT_SERVER_TCP_TRANSPORT_QOS;
        }
        // Guarantees a trailing colon: a configured "MUX" becomes "MUX:", while "MUX:" is returned
        // unchanged.
        if (!qos.endsWith(":")) {
            qos = qos + ":";
        }
	log_.junk("Server transport QOS is ", qos);
        return qos;
    }

    private int getDupsOKBunchSize() {
        String size = getConfigProperty(KEY_IBUS_DEFAULT_DUPS_OK_BUNDLE_SIZE);
        try {
        	// Integer.parseInt also throws NumberFormatException for null, so an absent key and a
        	// non-numeric value both end in the warning and a size of 20.
        	return Integer.parseInt(size);
	} catch (NumberFormatException e) {
		log_.warn("Illegal integer value for " + KEY_IBUS_DEFAULT_DUPS_OK_BUNDLE_SIZE + ": " + size + ", using default");
        	return defaultDupsOKBunchSize_;
	}
    }

    // --------------------------------------------------------------------------------
    // helper methods
    // --------------------------------------------------------------------------------

    // domain 1 is the topic domain, 2 the queue domain
    public static IBusConnectionConfig lookup(int domain) {
        if (domain == 1) {
            if (topicConfig_ == null) {
                topicConfig_ = new IBusConnectionConfig("topic");
            }
            return topicConfig_;
        } else if (domain == 2) {
            if (queueConfig_ == null) {
                queueConfig_ = new IBusConnectionConfig("queue");
            }
            return queueConfig_;
        } else {
            // Any domain other than 1 or 2 logs a panic and ends the process with status 1.
            log_.panic("lookup: internal error: bad domain.");
            System.exit(1);
            return null;
        }
    }
}
