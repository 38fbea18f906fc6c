package ch.ralleren.jms;

import javax.jms.MessageFormatException;

/**
 * The exception indicates that the attempt to access a property value of
 * a property list as a certain type failed because this type is not compatible
 * with the type of the property value.
 * The method <code>getType</code> can be used to get the type as which the
 * property value shall be interpreted and <code>getPropertyListName</code>
 * and <code>getKey</code> can be used to identify the property in question.
 */

public class IBusJMSPropertyNotAccessibleException extends MessageFormatException
{
    private final String propertyListName_;
    private final String type_;
    private final String key_;
    
    /**
     *  Create a new instance of this class with given detail message
     *
     *  @param type      the Java type of the requested property value
     */
    public IBusJMSPropertyNotAccessibleException(String type) 
    {
	super(new StringBuffer().append("Property not accessible as ").
	                         append(type).toString());
        propertyListName_ = "";
        type_ = type;
        key_ = "";
    }

    /**
     *  Create a new instance of this class with given detail message
     *
     *  @param key      the key or name of the requested property value
     *  @param type     the Java type of the requested property value
     */
    public IBusJMSPropertyNotAccessibleException(String key,String type) 
    {
	super(new StringBuffer().append("Property ").
	                         append(key).
			         append(" not accessible as ").
	                         append(type).toString());
        propertyListName_ = "";
        type_ = type;
        key_ = key;
    }

    /**
     *  Create a new instance of this class with given detail message
     *
     *  @param propertyListName    the name of the property list
     *  @param type                the Java type of the requested property
     *                             value
     *  @param key                 the key or name of the requested property
     *                             value
     */
    public IBusJMSPropertyNotAccessibleException(String propertyListName,
	                                         String type,String key) 
    {
	super(new StringBuffer().append("Property ").
	                         append(key).
			         append(" not accessible as ").
	                         append(type).
		        	 append(" in ").
		        	 append(propertyListName).toString());
        propertyListName_ = propertyListName;
        type_ = type;
        key_ = key;
    }

    /**
     *  Get the name of the property list that caused the exception
     */
    public String getPropertyListName() 
    {
      return propertyListName_;
    }

    /**
     *  Get the type of the requested property
     */
    public String getType() 
    {
       return type_;
    }

    /**
     *  Get the name of the requested property
     */
    public String getKey() 
    {
       return key_;
    }
}
