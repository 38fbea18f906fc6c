/*
 * Builds the layered configuration used by the JMS client and installs it as the global Config
 * before setting up logging. createConfig nests the layers from the inside out: the iBus config,
 * built-in queue and topic defaults, the config resource file, system properties and applet
 * properties. Only the first initConfig call does anything; later calls print a notice and return.
 */
package ch.ralleren.jms.config;

import ch.ralleren.ibus.config.InitiBusConfig;
import ch.ralleren.jms.IBusDestinationConfig;
import ch.ralleren.util.config.AppletPropertyConfig;
import ch.ralleren.util.config.Config;
import ch.ralleren.util.config.LoadProperties;
import ch.ralleren.util.config.PropertiesConfig;
import ch.ralleren.util.config.SystemPropertyConfig;
import ch.ralleren.util.log.InitLog;

import java.io.IOException;
import java.util.Properties;

/**
 * Initializes the JMS client configuration.
 */
public class InitJMSClientConfig {

   /**
    * Resource path handed to LoadProperties; when it cannot be loaded, startup goes on without it.
    */
   public static final String CONFIG_RESOURCE = "/config.ibusjms.txt";
   private static boolean isInitialized_ = false;

   /**
    * Creates a Config and initializes the Log class.
    */

   public static void initConfig() {
      // A repeated call prints to standard error and keeps the Config already installed.
      if (isInitialized()) {
         System.err.println("JMS CLIENT CONFIG ALREADY INITIALIZED!");
         return;
      }
      Config config = createConfig();
      // The Config is installed and isInitialized_ set before InitLog runs, so the log setup sees
      // the new Config and a failure inside it still makes later initConfig calls return early.
      Config.initConfig(config);
      isInitialized_ = true;
      InitLog.initLog(config);
   }

   /**
    * Creates the Config without initializing the Log.
    */
   public static Config createConfig() {
      // Read inside out: each constructor wraps the Config built before it, starting from
      // InitiBusConfig.createConfig().
      return new AppletPropertyConfig(new SystemPropertyConfig(loadConfigFile(loadDefaults(InitiBusConfig.createConfig()))));
   }

   /**
    * Loads the default config file on top of the given Config.
    */
   protected static Config loadConfigFile(Config overwrite) {
      try {
         return new PropertiesConfig(overwrite, new LoadProperties().load(CONFIG_RESOURCE, null, null));
      } catch (IOException e) {
         System.err.println("iBus config file not found: "+CONFIG_RESOURCE+" Failure: "+e);
      }
      // Reached only after an IOException, returning the given Config unchanged so a missing file
      // is not fatal.
      return overwrite;
   }

   protected static Config loadDefaults(Config overwrite) {
      // One Properties object collects the defaults for both domains before it is wrapped around
      // the given Config.
      Properties properties = new Properties();
      initIBusDestinationConfig("queue", properties);
      initIBusDestinationConfig("topic", properties);
      return new PropertiesConfig(overwrite, properties);
   }

   protected static boolean isInitialized() {
      return isInitialized_;
   }

   // --------------------------------------------------------------------------------
   // iBus app config info
   // --------------------------------------------------------------------------------

   
   private static Properties initIBusDestinationConfig(String type, Properties properties) {
      // Destination keys look like "ibusjms.queue.priority" and connection keys like
      // "ibusjms.queueConnectionFactory.serverName", the same prefix IBusConnectionConfig reads.
      String dest = "ibusjms" + "." + type + ".";
      String conn = IBusConnectionConfig.CONFIG_AREA + "." + type + "ConnectionFactory" + ".";
      // Pairs of full key and default value; some defaults, such as client ID and provider, are
      // null constants.
      final String[][] DEFAULTS = {
         { dest+"priority", "4" },
         { dest+"timeToLive", "0" },
         { dest+"disableMessageID", IBusDestinationConfig.VAL_IBUS_DEFAULT_DISABLE_MESSAGE_ID },
         { dest+"disableMessageTimestamp", IBusDestinationConfig.VAL_IBUS_DEFAULT_DISABLE_MESSAGE_TIMESTAMP },
         { dest+"consumerQueueEntriesSize", "100" },
         { dest+"consumerQueueBytesSize", "250000" },

         { conn+IBusConnectionConfig.KEY_IBUS_DEFAULT_CLIENT_ID, IBusConnectionConfig.VAL_IBUS_DEFAULT_CLIENT_ID },
         { conn+IBusConnectionConfig.KEY_IBUS_DEFAULT_PROVIDER, IBusConnectionConfig.VAL_IBUS_DEFAULT_PROVIDER },
         { conn+IBusConnectionConfig.KEY_IBUS_DEFAULT_SERVER_NAME, IBusConnectionConfig.VAL_IBUS_DEFAULT_SERVER_NAME },
         { conn+IBusConnectionConfig.KEY_IBUS_DEFAULT_SERVER_PORT, IBusConnectionConfig.VAL_IBUS_DEFAULT_SERVER_PORT },
         { conn+IBusConnectionConfig.KEY_IBUS_DEFAULT_DUPS_OK_BUNDLE_SIZE, IBusConnectionConfig.VAL_IBUS_DEFAULT_DUPS_OK_BUNDLE_SIZE },
         { conn+IBusConnectionConfig.KEY_IBUS_DEFAULT_SERVER_TRANSPORT, IBusConnectionConfig.VAL_IBUS_DEFAULT_SERVER_TRANSPORT },
         { conn+IBusConnectionConfig.KEY_IBUS_DEFAULT_SERVER_TCP_TRANSPORT_QOS, IBusConnectionConfig.VAL_IBUS_DEFAULT_SERVER_TCP_TRANSPORT_QOS },
         { conn+IBusConnectionConfig.KEY_IBUS_DEFAULT_RECONNECT, IBusConnectionConfig.VAL_IBUS_DEFAULT_RECONNECT },
         { conn+IBusConnectionConfig.KEY_IBUS_DEFAULT_CONNECT_TRY_INTERVAL, IBusConnectionConfig.VAL_IBUS_DEFAULT_CONNECT_TRY_INTERVAL },
         { conn+IBusConnectionConfig.KEY_IBUS_DEFAULT_MAX_CONNECT_TRIES, IBusConnectionConfig.VAL_IBUS_DEFAULT_MAX_CONNECT_TRIES }
      };
      InitiBusConfig.arrayToProperties(DEFAULTS, properties);
      // Returns the caller's own Properties object, not a copy.
      return properties;
   }

}
