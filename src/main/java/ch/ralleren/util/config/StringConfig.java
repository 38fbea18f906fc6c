package ch.ralleren.util.config;

public abstract class StringConfig extends Config
{
	protected StringConverter converter_;

	public StringConfig(Config overwrite, StringConverter converter)
	{
		super(overwrite);

		// Every typed lookup depends on the converter, so null is refused up front.
		if (converter == null)
			throw new IllegalArgumentException("No converter specified.");

		converter_ = converter;
	} // StringConfig

	protected abstract String lookupProperty(String name);

	public Boolean lookupBoolean(String name)
	{
		if (name != null)
		{
			try
			{
				// An absent or unparseable property both give null, so Config moves on to the next
				// config.
				return converter_.toBoolean(lookupProperty(name));
			}
			catch (SecurityException e)
			{
				// we ignore this and just return <code>null</code>
			}
		}

		return null;
	} // lookupBoolean

	public Long lookupLong(String name)
	{
		if (name != null)
		{
			try
			{
				return converter_.toLong(lookupProperty(name));
			}
			catch (SecurityException e)
			{
				// we ignore this and just return <code>null</code>
			}
		}

		return null;
	} // lookupLong

	public Integer lookupInteger(String name)
	{
		if (name != null)
		{
			try
			{
				return converter_.toInteger(lookupProperty(name));
			}
			catch (SecurityException e)
			{
				// we ignore this and just return <code>null</code>
			}
		}

		return null;
	} // lookupInteger

	public String lookupString(String name)
	{
		if (name != null)
		{
			try
			{
				// Returned as is; an empty string counts as found and stops the chain.
				return lookupProperty(name);
			}
			catch (SecurityException e)
			{
				// we ignore this and just return <code>null</code>
			}
		}

		return null;
	} // lookupString

	public Object[] lookupList(String name)
	{
		if (name != null)
		{
			try
			{
				return converter_.toList(lookupProperty(name));
			}
			catch (SecurityException e)
			{
				// we ignore this and just return <code>null</code>
			}
		}

		return null;
	} // lookupList
} // class StringConfig
