/*
 * Destination implementation for the msrv provider: it reports no iBus URL and no QOS support,
 * getURL always throws IllegalStateException, and configureQOS does nothing.
 */
package ch.ralleren.jms.msrv;

import ch.ralleren.jms.IBusDestination;
import ch.ralleren.util.log.Log;

import javax.jms.JMSException;

public class Destination extends ch.ralleren.jms.strategy.Destination {

    private static Log log_ = Log.getLog("msrv.Destination");

    public Destination(IBusDestination dest) {
        super(dest);
    }

    public boolean isIBusURL() {
        return false;
    }

    public boolean gotURL() {
        return false;
    }

    public boolean providerHasQOSSupport() {
        return false;
    }

    public String getURL(int forWhom)
                    throws JMSException {
        throw new javax.jms.IllegalStateException("getURL not supported");
    }

    public void configureQOS() {
    }
}
