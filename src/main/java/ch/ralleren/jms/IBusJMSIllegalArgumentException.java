/*
 * JMS exception whose message is the given action prefixed with "Illegal option: ".
 */
package ch.ralleren.jms;

public class IBusJMSIllegalArgumentException extends IBusJMSException
{
    public IBusJMSIllegalArgumentException(String currentAction)
    {
        super("Illegal option: " + currentAction);
    }
}
