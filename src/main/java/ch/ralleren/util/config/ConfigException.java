package ch.ralleren.util.config;

/**
 * Thrown when the configuration cannot be read. Unchecked.
 */
public class ConfigException extends RuntimeException
{
	public ConfigException(String message)
	{
		super(message);
	} // ConfigException
} // class ConfigException
