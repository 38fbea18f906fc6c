/*
 * Reports JMS version 1.0, a provider version taken from configuration, and three supported JMSX
 * property names. The connection's getMetaData builds a new instance for each call.
 */
package ch.ralleren.jms;

import ch.ralleren.util.log.Log;

import java.util.Enumeration;
import java.util.Vector;

/**
 *  This meta data class is required for JMS.
 *
 */
public class IBusConnectionMetaData implements javax.jms.ConnectionMetaData
{
	private static final Log log_ = Log.getLog("IBusConnectionMetaData");

	/**
	 * getJMSXPropertyNames yields these names in this order.
	 */
	private static final String[] jmsxPropertyNames_ =
	{
		"JMSXDeliveryCount",
		"JMSXGroupID",
		"JMSXGroupSeq"
	};


	public int getJMSMajorVersion()
	{
		return 1;
	}
	public int getJMSMinorVersion()
	{
		return 0;
	}
	public String getJMSProviderName()
	{
		return "Example Vendor Corp.";
	}
	public String getJMSVersion()
	{
		Integer major = new Integer( getJMSMajorVersion() );
		Integer minor = new Integer( getJMSMinorVersion() );
		// Built from the two getters above; major 1 and minor 0 give "1.0".
		return major.toString() + "." + minor.toString();
	}
	public int getProviderMajorVersion()
	{
		return ch.ralleren.ibus.config.Config.getMajorVersion();
	}
	public int getProviderMinorVersion()
	{
		return ch.ralleren.ibus.config.Config.getMinorVersion();
	}
	public String getProviderVersion()
	{
		Integer major = new Integer( getProviderMajorVersion() );
		Integer minor = new Integer( getProviderMinorVersion() );
		return major.toString() + "." + minor.toString();
	}

	public Enumeration getJMSXPropertyNames()
	{
		// Copies the names into a new Vector on each call, so callers cannot change the shared
		// array.
		Vector v = new Vector( jmsxPropertyNames_.length );
		for ( int i = 0; i < jmsxPropertyNames_.length; i++ ) {
			v.add( jmsxPropertyNames_[ i] );
		}
		return v.elements();
	}
}
