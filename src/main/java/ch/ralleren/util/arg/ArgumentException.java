package ch.ralleren.util.arg;

/**
 * Exception used to indicate parsing and utility errors
 * regarding arguments.
*/
public class ArgumentException extends Exception {

    /**
    * Creates an ArgumentException containing a standard message.
    */
    public ArgumentException() {
        // message_ stays empty here, so getMessage returns "" rather than the superclass text.
        super("ArgumentException.");
    }

    /**
    * Creates and ArgumentException containing message given with the constructor.
    * @param message The message to be contained in the exception.
    */
    public ArgumentException(String message) {
        // The superclass message carries the prefix, e.g. "ArgumentException: bad value".
        // getMessage returns only "bad value".
        super(exceptionPrefix+": "+message);
        message_ = message;
    }

    /**
    * Returns the covered message.
    * @return The message contained in the exception.
    */
    public String getMessage() {
        return message_;
    }

    private String message_ = "";
    private static final String exceptionPrefix = "ArgumentException";
}
