package ch.ralleren.ibus;

/**
 * This exception is thrown if an operation was attempted for a {@link Port}
 * that is not registered.
 */
public class NotRegisteredException extends BaseException {

	/**
	 * Keep this value fixed so serialized instances stay readable after the class changes.
	 */
	static final long serialVersionUID = 801182215182057076L;

	public NotRegisteredException () {
		super ("NotRegisteredException");
	}

	public NotRegisteredException (String details) {
		super ("NotRegisteredException: "+details);
	}
}
