package ch.ralleren.ibus;

/**
 * Thrown if an attempt is made to register an already existing Publisher,
 * Subscriber, Requester or Replyer.
 */
public class AlreadyRegisteredException extends BaseException {
    static final long serialVersionUID = 801182215182057076L;

    /**
     * Constructor.
     */
    public AlreadyRegisteredException () {
	super ("AlreadyRegisteredException");
    }

    /**
     * Constructor.
     * @param s detail message.
     */
    public AlreadyRegisteredException (String s) {
	// The class name is prefixed, so the text passed up always starts with the exception type.
	super ("AlreadyRegisteredException: " + s);
    }
}
