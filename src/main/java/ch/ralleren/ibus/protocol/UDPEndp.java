/*
 * Turns a datagram socket into an endpoint of the IPMCAST master. It either takes over a socket
 * that already exists or opens a new one on the given port. A new socket is bound to the master's
 * default interface when one is set, and to the wildcard address otherwise. Both constructors
 * assign socket_ and port_ before they start the receiver thread.
 */
package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.AlreadyRegisteredException;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.util.log.Log;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/***********************************************************

    UDP endpoint class

***********************************************************/

class UDPEndp extends IPM_Endpoint {
	/**
	 * Takes over a socket that is already open. The buffer sizes go only to the superclass and are
	 * not applied to this socket here.
	 */
	protected UDPEndp (IPMCAST master, DatagramSocket s,
		int receiveBufferSize, int sendBufferSize)
	{
		super (master, receiveBufferSize, sendBufferSize);
		socket_ = s;
		// The port is read back from the socket, so a socket bound to port 0 reports the port the
		// system actually chose.
		port_ = new Integer (s.getLocalPort ());
		log_.junk ("UDPEndp: port = " + port_);
		// This call comes last so the receiver thread sees socket_ and port_ already set.
		startReceiverThread ();
	}
	
	protected UDPEndp (IPMCAST master, int port,
		String address, int receiveBufferSize, int sendBufferSize) throws CommunicationException, SocketException, AlreadyRegisteredException
	{
			super (master, receiveBufferSize, sendBufferSize);
			InetAddress inetAddr = null;
			if (master.getDefaultInterface()!= null) {
				log_.info("UDPEndp: the default interface was set to ",master.getDefaultInterface());
				inetAddr = master.getDefaultInterface();
			} else {
				log_.info("UDPEndp: using one local interface via URL");
			}
			/* without a default interface the socket is bound to the
			 * wildcard address.
			 */
			socket_ = inetAddr == null ? new DatagramSocket (port) : new DatagramSocket (port,inetAddr);
			// Applies the sizes held in receiveBufferSize_ and sendBufferSize_ to the new socket.
			IPMCAST.setBufferSizes (socket_, "UDP socket",
				receiveBufferSize_, sendBufferSize_);
			port_ = new Integer (socket_.getLocalPort ());
			log_.junk ("UDPEndp: port = " + port_);
			startReceiverThread ();
	}

	public static final Log log_ = Log.getLog ("UDPEndp", false);
};
