/*
 * Base JMS exception that can carry an extra original exception, which is shown only in toString
 * output.
 */
package ch.ralleren.jms;

import javax.jms.JMSException;

/**
 * All iBus//Message exceptions inherit from this base class.
 */
public class IBusJMSException extends JMSException {
    /**
     * Held apart from the JMS linked exception and from getCause; only toString reads it.
     */
    private Exception originalException_ = null;

    public IBusJMSException (String message) {
        super(message);
    }

    public IBusJMSException (String message, Exception originalException) {
        super(message);
        originalException_ = originalException;
    }

    /**
     * Example: with an original IOException "x", the text becomes the JMS exception's own text, a
     * newline, then "Original exception: java.io.IOException: x".
     */
    public String toString() {
        String s = super.toString();
        if (originalException_ != null) {
            s = s + "\nOriginal exception: " + originalException_.toString();
        }
        return s;
    }
}
