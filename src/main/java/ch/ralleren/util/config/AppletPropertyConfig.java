/*
 * Reads configuration values from the parameters of one applet, kept in a static field that all
 * instances share; setApplet must fill it before any lookup finds a value.
 */
package ch.ralleren.util.config;

import java.applet.Applet;

public class AppletPropertyConfig extends StringConfig
{
	protected static Applet applet_ = null;

	public static synchronized void setApplet(Applet applet)
	{
		applet_ = applet;
	} // setApplet

	public static synchronized Applet getApplet()
	{
		return applet_;
	} // getApplet

	public AppletPropertyConfig(Config overwrite, StringConverter converter)
	{
		super(overwrite, converter);
	} // AppletPropertyConfig

	public AppletPropertyConfig(Config overwrite)
	{
		this(overwrite, new StringConverter(DELIMITER));
	} // AppletPropertyConfig

	protected String lookupProperty(String name)
	{
		// Returning null here makes the base lookups return null, so the getters fall through to
		// the overwrite config or the default.
		if (applet_ == null)
			return null;

		try
		{
			return applet_.getParameter(name);
		}
		catch (SecurityException e)
		{
			return null;
		}
	} // lookupProperty
} // class AppletPropertyConfig
