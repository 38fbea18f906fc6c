package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.BaseException;

/**
 * NormalizationException
 * <p>Thrown when a normalization exception occurs.
 *
 */
public class NormalizationException extends BaseException {

    /**
     * Fixed so serialized instances stay readable as long as this value is unchanged.
     */
    static final long serialVersionUID = -2076736929701577766L;

    /**
     * Constructor
     */
    public NormalizationException()
    {
        super("NormalizationException");
    }

    /**
     * Constructor
     * @param details a detailed text string describing the exception.
     */
    public NormalizationException(String details)
    {
        // The class name is prefixed to the details in the message.
        super("NormalizationException: " + details);
    }

}
