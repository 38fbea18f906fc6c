/*
 * Plain mutable holder for one connection's settings, filled by
 * IBusConnectionConfig.getParameters, which keeps the listener defaults of 10 only when those keys
 * are absent or not numbers.
 */
package ch.ralleren.jms.config;

import java.io.Serializable;

/**
 * Holds container for connection parameters.
 */

public class ConnectionParameters implements Cloneable, Serializable{

    /**
     * Field-by-field copy from Object.clone; every field is a String or a primitive.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String provider_ = null;
    public String clientID_ = null;
    public String serverName_ = "localhost";
    public String serverPort_ = null;
    public String connectTryInterval_ = null;
    public String maxConnectTries_ = null;
    public boolean enableReconnect_ = true;
    public String serverTransportType_ = null;
    public int dupsOKBunchSize_;
    public int maxListenerThreadsPerConnection_ = 10;
    public int numMessagesPerListenerTimeSlice_ = 10;
}
