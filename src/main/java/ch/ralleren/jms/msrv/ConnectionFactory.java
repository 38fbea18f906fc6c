/*
 * Connection factory for the "msrv" provider. It requires a client ID and builds connections by
 * reflection, so that a different connection class can be set through setConnectionClass before
 * the first connection is made. createConnection resolves the class, falling back to
 * ch.ralleren.jms.msrv.Connection, and looks up a public four-argument constructor to invoke. Any
 * failure is passed to the log's panic.
 */
package ch.ralleren.jms.msrv;

import ch.ralleren.jms.IBusConnection;
import ch.ralleren.jms.config.ConnectionParameters;
import ch.ralleren.util.log.Log;

import java.lang.reflect.Constructor;

public class ConnectionFactory extends
        ch.ralleren.jms.strategy.ConnectionFactory {

    private static Log log_ = Log.getLog("msrv.ConnectionFactory");

    static final String PROVIDER = "msrv";

    private static Class msrvConnectionClass = null;

    public ConnectionFactory(int domain) {
        super(PROVIDER, domain);
    }

    static void setConnectionClass(Class c) {
        // A second call with a different class panics. The same class again is accepted. Because
        // createConnection also fills this field on first use, only the default class is accepted
        // after that.
        if (msrvConnectionClass != null && msrvConnectionClass != c)
            log_.panic("Too late to call setConnectionClass (connection "
                    + "already created.");

        msrvConnectionClass = c;
    }

    public boolean requiresClientID() {
        return true;
    }

    public ch.ralleren.jms.strategy.Connection createConnection(
            IBusConnection iBusConnection, String clientID,
            ConnectionParameters config) {
        try {
            if (msrvConnectionClass == null)
                msrvConnectionClass = Class
                        .forName("ch.ralleren.jms.msrv.Connection");

            Class[] ctorParamTypes = new Class[4];
            Object[] ctorParams = new Object[4];

            ctorParams[0] = iBusConnection;
            ctorParamTypes[0] = java.lang.Class
                    .forName("ch.ralleren.jms.IBusConnection");

            ctorParams[1] = clientID;
            ctorParamTypes[1] = java.lang.Class.forName("java.lang.String");

            // The domain is boxed as an Integer; reflective invocation unboxes it to match the int
            // parameter type declared next.
            ctorParams[2] = new Integer(getDomain());
            ctorParamTypes[2] = int.class;

            ctorParams[3] = config;
            // The parameter type is the runtime class of config, and getConstructor matches
            // declared types exactly, so the constructor must declare that exact class; a null
            // config throws here and ends up in the catch below.
            ctorParamTypes[3] = ctorParams[3].getClass();

            Constructor ctor = msrvConnectionClass
                    .getConstructor(ctorParamTypes);

            return (ch.ralleren.jms.strategy.Connection) ctor
                    .newInstance(ctorParams);
        } catch (Exception e) {
            log_.panic("Can't create Connection: ", e);
            // Reached only if panic returns; the caller then receives null instead of a
            // connection.
            return null;
        }
    }
}
