package ch.ralleren.jms;

/**
 * Thrown on an internal error of the provider.
 */
public class IBusJMSInternalException extends IBusJMSException {

    public IBusJMSInternalException (String message) {
        super(message);
    }
}
