/*
 * License failure whose message is "LicenseRtException", followed by ": " and the reason when one
 * is given.
 */
package ch.ralleren.ibus.internal;

import ch.ralleren.ibus.BaseRtException;

public class LicenseRtException extends BaseRtException {
    public LicenseRtException() {
    super(  "LicenseRtException");
    }

    public LicenseRtException(String reason) {
    super(  "LicenseRtException" + ": " + reason);
    }
}
