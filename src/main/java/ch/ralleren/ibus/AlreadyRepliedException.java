package ch.ralleren.ibus;

/**
 * Thrown if an attempt is made to reply to an already replied Request. Only
 * a request to one reply operation is allowed. Multiple replies are not allowed.
 */
public class AlreadyRepliedException extends BaseException {

    /**
     * Constructor.
     */
    public AlreadyRepliedException () {
	super ("AlreadyRepliedException");
    }

    /**
     * Constructor.
     * @param s detail message.
     */
    public AlreadyRepliedException (String s) {
	// As in the no-argument form, the class name leads the text, so logs identify the exception
	// type.
	super ("AlreadyRepliedException: " + s);
    }

}
