/*
 * Copies iBus defaults into a shared Properties table, installs it as the utility configuration
 * and starts logging from it, once per process. initConfig drives this path: it builds the
 * configuration through createConfig, installs it, sets the flag, and then hands the installed
 * configuration to InitLog.
 */
package ch.ralleren.ibus.config;

import ch.ralleren.util.config.PropertiesConfig;
import ch.ralleren.util.config.SystemPropertyConfig;
import ch.ralleren.util.log.InitLog;

import java.util.Properties;

public class InitiBusConfig {

	public static Properties CONFIG = new Properties();
	private static boolean isInitialized_ = false;

	/**
	 * initialise the environment...
	 */
	public static void initConfig() {
	   if(InitiBusConfig.isInitialized()) {
		   System.err.println("IBUS CONFIG ALREADY INITIALIZED!");
		   return;
	   }
	   // the defaults from Config.DEFAULTS, overridden by system properties
	   ch.ralleren.util.config.Config.initConfig(InitiBusConfig.createConfig());
	   isInitialized_ = true;
	   // Runs after installation so logging reads the configuration just built; a repeated
	   // initConfig returns early and never reaches this call.
	   InitLog.initLog(ch.ralleren.util.config.Config.getConfig());
	}
	
	public static ch.ralleren.util.config.Config createConfig() {
	   arrayToProperties(ch.ralleren.ibus.config.Config.DEFAULTS, CONFIG);
	   return new SystemPropertyConfig(new PropertiesConfig(null, CONFIG));
	}
    
	public static void arrayToProperties(String[][] array, Properties properties) {
    if (array != null) {
      for (int i = 0; i < array.length; i++) {
        try {
          Object key = array[i][0];
          Object val = array[i][1];
          // Skips null defaults, which Properties rejects; a row with fewer than two entries
          // throws and is skipped by the catch.
          if (val != null) {
            properties.put(key, val);
          }
        } catch (ArrayIndexOutOfBoundsException e) {
          // ignore any irregular entries.
        }
      }
    }
  }
      
  protected static boolean isInitialized(){
	   return isInitialized_;
   }

}
