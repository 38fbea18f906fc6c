/*
 * Creates plain java.net client and server sockets and logs each call. Both static factory methods
 * hand out one shared instance, which is created lazily under the class lock, and the name
 * argument is only logged. Each create method passes its arguments straight to the Socket or
 * ServerSocket constructor, so any IOException or UnknownHostException comes from there.
 */
package ch.ralleren.ibus.protocol;

import ch.ralleren.util.log.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

public class PlainSocketFactory implements ClientSocketFactory, ServerSocketFactory {

	/**
	 * Shared by both factory methods: whichever is called first creates it, and every later call
	 * of either returns the same object.
	 */
	protected static PlainSocketFactory singleton_ = null;
	
	/**
	 * Protected, so instances come only from the static methods or from subclasses.
	 */
	protected PlainSocketFactory () {
	}

	/**
	 * Synchronized on the class, so concurrent first calls still create only one instance.
	 */
	public static synchronized PlainSocketFactory createServerSocketFactory (String name) {
		if (singleton_ == null) {
			log_.info ("createServerSocketFactory: create new DefaultSocketFactory. NAME=", name);
			singleton_ = new PlainSocketFactory ();
		} else {
			log_.info ("createServerSocketFactory: serve from cache. NAME=", name);
		}
		return singleton_;
	}

	public static synchronized PlainSocketFactory createClientSocketFactory (String name) {
		if (singleton_ == null) {
			log_.info ("createClientSocketFactory: create new DefaultSocketFactory. NAME=", name);
			singleton_ = new PlainSocketFactory ();
		} else {
			log_.info ("createClientSocketFactory: serve from cache. NAME=", name);
		}
		return singleton_;
	}


	public ServerSocket createServerSocket(int port) throws IOException {
		log_.info ("createServerSocket(" + port + ")");
		return new ServerSocket (port);
	}

	/**
	 * A backlog of zero or less makes ServerSocket use its default queue length.
	 */
	public ServerSocket createServerSocket(int port, int backlog) throws IOException {
		log_.info ("createServerSocket(" + port + ", " + backlog + ")");
		return new ServerSocket (port, backlog);
	}

	/**
	 * A null bindAddr makes the socket accept connections on any local address.
	 */
	public ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddr) throws IOException {
		log_.info ("createServerSocket(" + port + ", " + backlog + ", ", bindAddr, ")");
		return new ServerSocket (port, backlog, bindAddr);
	}


	/**
	 * The Socket constructor resolves the host and connects at once, blocking until connected or
	 * failed.
	 */
	public Socket createSocket(String host, int port) throws UnknownHostException, IOException {
		log_.info ("createSocket(", host, ", " + port + ")");
		return new Socket (host, port);
	}

	public Socket createSocket(InetAddress address, int port) throws IOException {
		log_.info ("createSocket(", address, ", " + port + ")");
		return new Socket (address, port);
	}

	/**
	 * A localPort of 0 lets the system choose a free local port.
	 */
	public Socket createSocket(String host, int port, InetAddress localAddr, int localPort) throws IOException {
		log_.info ("createSocket(", host, ", " + port, localAddr + ", " + localPort + ")");
		return new Socket (host, port, localAddr, localPort);
	}

	public Socket createSocket(InetAddress address, int port, InetAddress localAddr,int localPort) throws IOException {
		log_.info ("createSocket(", address, ", " + port, localAddr + ", " + localPort + ")");
		return new Socket (address, port, localAddr, localPort);
	}


	public static final Log log_ = Log.getLog ("DefaultSocketFactory");
}
