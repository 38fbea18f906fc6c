/*
 * Declares four ways to open a client Socket, to a host given by name or by InetAddress, and
 * optionally bound to a chosen local address and port.
 */
package ch.ralleren.ibus.protocol;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public interface ClientSocketFactory {
	
	public Socket createSocket(String host, int port)
		throws UnknownHostException, IOException;
	public Socket createSocket(InetAddress host, int port)
		throws IOException;
	public Socket createSocket(String host, int port,
		InetAddress localHost, int localPort)
		throws IOException;
	public Socket createSocket(InetAddress host, int port,
		InetAddress localHost, int localPort)
		throws IOException;
}
