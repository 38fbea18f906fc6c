package ch.ralleren.jms;

/**
 * The exception indicates that the requested property could not be found.
 */

public class IBusJMSPropertyNotFoundException extends IBusJMSException
{
    /**
     *  Create a new instance of this class with given detail message
     *
     *  @param propertyListName    the name of the property list
     *  @param key                 the key or name of the requested property
     */
    public IBusJMSPropertyNotFoundException(String propertyListName,
	                                    String key) 
    {
    	super(new StringBuffer().append("Property ").
	                         append(key).
			         append(" not found in ").
	                         append(propertyListName).toString());
    }
}
