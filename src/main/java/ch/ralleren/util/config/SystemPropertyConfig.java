package ch.ralleren.util.config;

public class SystemPropertyConfig extends StringConfig
{
	public SystemPropertyConfig(Config overwrite, StringConverter converter)
	{
		super(overwrite, converter);
	} // SystemPropertyConfig

	public SystemPropertyConfig(Config overwrite)
	{
		this(overwrite, new StringConverter(DELIMITER));
	} // SystemPropertyConfig

	protected String lookupProperty(String name)
	{
		try
		{
			// null when the property is unset or access is denied, so the chain continues with
			// overwrite_.
			return System.getProperty(name);
		}
		catch (SecurityException e)
		{
			// we ignore this and use the some default setting, that is, we
			// return <code>null</code> and try to get the values somewhere else
			return null;
		}
	} // lookupProperty
} // class SystemPropertyConfig
