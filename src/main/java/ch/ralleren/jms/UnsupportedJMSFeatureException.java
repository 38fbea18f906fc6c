package ch.ralleren.jms;

/**
 * Thrown when a JMS feature that this provider does not support is used.
 */
public class UnsupportedJMSFeatureException extends IBusJMSException {

    public UnsupportedJMSFeatureException (String feature) {
        super("Unsupported JMS feature: " + feature);
    }

    /**
     * Throws an UnsupportedJMSFeatureException naming the feature.
     */
    public static void throwOne (String feature) throws UnsupportedJMSFeatureException {
        throw new UnsupportedJMSFeatureException(feature);
    }
}
