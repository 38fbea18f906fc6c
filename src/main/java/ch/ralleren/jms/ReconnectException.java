package ch.ralleren.jms;

/**
 * Thrown when a call failed because the connection to the message server was lost; the call
 * may be tried again once the connection is restored.
 */
public class ReconnectException extends IBusJMSException {

    public ReconnectException (String message) {
        super(message);
    }
}
