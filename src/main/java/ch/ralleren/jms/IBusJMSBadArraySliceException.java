/*
 * JMS exception for a byte-slice request that does not fit its array while a property is being
 * set.
 */
package ch.ralleren.jms;

public class IBusJMSBadArraySliceException extends IBusJMSException
{
    public IBusJMSBadArraySliceException(String message, 
        String propertyListName, String key,
        byte[] bytes, int offset, int length)
    {
        // Reads bytes.length, so a null array throws here instead of building the message.
        super(
            message +
            ": setting property " + key +
            " in " + propertyListName + 
            ": asked for " + length +
            " bytes at offset " + offset +
            " in array of length " + bytes.length
        );
    }
}
