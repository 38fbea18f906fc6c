package ch.ralleren.jms;

/**
 * Thrown when the connection to the message server is down.
 */
public class DisconnectedException extends IBusJMSException {

    public DisconnectedException (String message) {
        super(message);
    }
}
