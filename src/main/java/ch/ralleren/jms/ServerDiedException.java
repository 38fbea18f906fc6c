package ch.ralleren.jms;

/**
 * Thrown when the message server is declared dead: the connection will not come back.
 */
public class ServerDiedException extends IBusJMSException {

    public ServerDiedException (String message) {
        super(message);
    }
}
