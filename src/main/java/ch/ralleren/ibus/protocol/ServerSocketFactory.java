/*
 * Lets server code get its ServerSocket from a pluggable factory, with three overloads: port, port
 * with backlog, and port with backlog and bind address.
 */
package ch.ralleren.ibus.protocol;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public interface ServerSocketFactory {
	
	public ServerSocket createServerSocket(int port)
		throws IOException;
	public ServerSocket createServerSocket(int port, int backlog)
		throws IOException;
	public ServerSocket createServerSocket(int port, int backlog,
		InetAddress bindAddr)
		throws IOException;
}
