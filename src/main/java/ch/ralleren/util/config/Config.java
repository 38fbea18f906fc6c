package ch.ralleren.util.config;

import ch.ralleren.util.xml_config.XMLConfig;
import ch.ralleren.util.xml_config.XMLConfigFile;

import java.util.Properties;

/**
 * Configs form a chain through overwrite_: each getter asks its own lookup first, then the next
 * config, and the first non-null result wins.
 */
public abstract class Config
{
	// singleton object to access the runtime configuration to the application
	private static XMLConfigFile xmlConfigFile_;
	private static XMLConfig xmlConfig_;

	public static final String DEFAULT_EOL = "\n";
	public static final String DELIMITER = ",";

	/**
	 * replaceConfig rejects null, so config_ always refers to some config.
	 */
	protected static Config config_ = new PropertiesConfig(null, new Properties());
	protected Config overwrite_;

	protected Config(Config overwrite)
	{
		overwrite_ = overwrite;
	} // Config

	public static synchronized void initConfig(Config newConfig) throws ConfigException
	{
		if (newConfig == null)
			throw new IllegalArgumentException("Parameter config is null.");

		// Appends newConfig at the end of the chain, so it is consulted after every existing
		// config. replaceConfig instead swaps the head of the chain.
		getConfig().getLastConfig().setNextConfig(newConfig);
	} // initConfig

	public static synchronized void replaceConfig(Config newConfig)
	{
		if (newConfig == null)
			throw new IllegalArgumentException("Parameter config is null.");

		config_ = newConfig;
	} // replaceConfig

	public static synchronized Config getConfig() throws ConfigException
	{
		return config_;
	} // getConfig

	/** Returns boolean from config.
	 * @param name Name of boolean parameter
	 */
	public abstract Boolean lookupBoolean(String name);

	/** Returns boolean from config.
	 * @param name Name of boolean parameter
	 * @return <code>null</code> if the <code>name</code> is not found (instead of <code>false</code>)
	 */
	public Boolean getBoolean(String name)
	{
		return getBoolean(name, null);
	}

	/** Returns boolean from config.
	 * 
	 * @param name Name of boolean parameter
	 * @param defaultValue Default value
	 * @return <code>defaultValue</code> if the <code>name</code> is not found
	 */
	public Boolean getBoolean(String name, Boolean defaultValue)
	{
		// null from a lookup means "not here"; defaultValue is returned only when the whole chain
		// misses.
		Boolean result = lookupBoolean(name);

		if (result != null)
			return result;

		if (overwrite_ == null)
			return defaultValue;
		else
			return overwrite_.getBoolean(name, defaultValue);
	}

	/** Returns integer from config.
	 * @param name Name of integer parameter
	 * @return <code>null</code> if the <code>name</code> is not found
	 */
	public abstract Integer lookupInteger(String name);

	/** Returns integer from config.
	 * @param name Name of integer parameter
	 * @return <code>null</code> if the <code>name</code> is not found
	 */
	public Integer getInteger(String name)
	{
		return getInteger(name, null);
	}

	/** Returns integer from config.
	 * 
	 * @param name Name of integer parameter
	 * @param defaultValue Default value
	 * @return <code>defaultValue</code> if the <code>name</code> is not found
	 */
	public Integer getInteger(String name, Integer defaultValue)
	{
		Integer result = lookupInteger(name);

		if (result != null)
			return result;

		if (overwrite_ == null)
			return defaultValue;
		else
			return overwrite_.getInteger(name, defaultValue);
	}

	/** Returns long from config.
	 * @param name Name of long parameter
	 * @return <code>null</code> if the <code>name</code> is not found
	 */
	public abstract Long lookupLong(String name);

	/** Returns long from config.
	 * @param name Name of long parameter
	 * @return <code>null</code> if the <code>name</code> is not found
	 */
	public Long getLong(String name)
	{
		return getLong(name, null);
	}

	/** Returns long from config.
	 * 
	 * @param name Name of long parameter
	 * @param defaultValue Default value
	 * @return <code>defaultValue</code> if the <code>name</code> is not found
	 */
	public Long getLong(String name, Long defaultValue)
	{
		Long result = lookupLong(name);

		if (result != null)
			return result;

		if (overwrite_ == null)
			return defaultValue;
		else
			return overwrite_.getLong(name, defaultValue);
	}

	/** Returns string from config.
	 * @param name Name of string parameter
	 * @return <code>null</code> if the <code>name</code> is not found
	 */
	public abstract String lookupString(String name);

	/** Returns string from config.
	 * @param name Name of string parameter
	 * @return <code>null</code> if the <code>name</code> is not found
	 */
	public String getString(String name)
	{
		return getString(name, null);
	}

	/** Returns string from config.
	 * 
	 * @param name Name of string parameter
	 * @param defaultValue Default value
	 * @return <code>defaultValue</code> if the <code>name</code> is not found
	 */
	public String getString(String name, String defaultValue)
	{
		String result = lookupString(name);

		if (result != null)
			return result;

		if (overwrite_ == null)
			return defaultValue;
		else
			return overwrite_.getString(name, defaultValue);
	}

	/** Returns list from config.
	 * @param name Name of list
	 * @return <code>null</code> if the <code>name</code> is not found
	 */
	public abstract Object[] lookupList(String name);

	/** Returns list from config.
	 * @param name Name of list
	 * @return An empty array if the <code>name</code> is not found
	 */
	public Object[] getList(String name)
	{
		Object[] result = lookupList(name);

		if (result != null)
			return result;

		// At the end of the chain an empty array is returned instead of null.
		if (overwrite_ != null)
			return overwrite_.getList(name);
		else
			return new Object[0];
	}

	public static String getEndOfLine()
	{
		String result = null;

		try
		{
			// Under a security manager this can throw SecurityException; the fallback is "\n".
			result = System.getProperty("line.separator");
		}
		catch (Exception e)
		{
			// we can ignore this
		}

		if (result != null)
			return result;
		else
			return getDefaultEndOfLine();
	} // getEndOfLine

	public Config getNextConfig()
	{
		return overwrite_;
	} // getNextConfig

	/**
	 * Recursion depth equals the chain length; a cycle made through setNextConfig would recurse
	 * until StackOverflowError.
	 */
	public Config getLastConfig()
	{
		if (isLastConfig())
			return this;

		return getNextConfig().getLastConfig();
	} // getLastConfig

	public boolean isLastConfig()
	{
		return getNextConfig() == null;
	} // isLastConfig

	public void setNextConfig(Config newConfig)
	{
		overwrite_ = newConfig;
	} // setNextConfig

	protected static String getDefaultEndOfLine()
	{
		return DEFAULT_EOL;
	} // getDefaultEndOfLine

	// methods for Runtime configuration support
	public static void initXMLConfig(String configFileName)
	{
		initXMLConfig(configFileName, "", "");
	}

	/**
	 * Order matters: the file is parsed before its root element is used, and system properties are
	 * applied after the DOM.
	 */
	public static void initXMLConfig(String configFileName, String serverEdition, String defaultChangeBy)	
  {
		// create the systemwide singleton object
		xmlConfigFile_ = new XMLConfigFile(configFileName);
		xmlConfigFile_.parse();

		// create the method configuration object
		xmlConfig_ = new XMLConfig(xmlConfigFile_, serverEdition, defaultChangeBy);
		xmlConfig_.createFromDOM(xmlConfigFile_.getRootElement());
		xmlConfig_.initFromSystemProperties();	
	}
	/**
	 * Returns the static instance, which is null until initXMLConfig has run.
	 */
	public XMLConfig getXMLConfig()
	{
		return xmlConfig_;
	}
		
	
} // class Config
