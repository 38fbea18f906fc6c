package ch.ralleren.ibus.protocol.mux;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.protocol.MUX;
import ch.ralleren.ibus.protocol.ServerSocketFactory;

import java.net.Socket;

/**
 * A server socket factory that also makes the Connection for each accepted socket.
 */
public interface MuxServerFactory extends ServerSocketFactory {

    public Connection createConnection(Socket s, ChannelURL serverURL, MUX mux);
}
