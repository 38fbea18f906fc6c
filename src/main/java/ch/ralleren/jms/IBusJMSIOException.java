package ch.ralleren.jms;

/**
 * Thrown when reading or writing a message body fails.
 */
public class IBusJMSIOException extends IBusJMSException {

    public IBusJMSIOException (String message) {
        super(message);
    }
}
