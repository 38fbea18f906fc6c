package ch.ralleren.util.config;

import java.util.Properties;

/**
 * Looks values up in a Properties object, with its defaults chain.
 */
public class PropertiesConfig extends StringConfig
{
	protected Properties properties_;

	public PropertiesConfig(Config overwrite, Properties properties)
	{
		super(overwrite, new StringConverter(DELIMITER));

		properties_ = properties;
	} // PropertiesConfig

	protected String lookupProperty(String name)
	{
		// getProperty, unlike get, also searches the defaults the properties were built with.
		if (properties_ == null)
			return null;

		return properties_.getProperty(name);
	} // lookupProperty
} // class PropertiesConfig
