/*
 * Multicast endpoint for IPMCAST. The constructor opens a MulticastSocket on the given port,
 * applies buffer sizes and picks the sending interface. It then reads back the bound port and
 * starts a receiver thread only when asked. joinSocket and leaveSocket let the parent update its
 * bookkeeping first and then consult the master's per-address subscription count. A group is
 * joined on the first subscription for an address and left only when none remain, so several
 * channels share one group membership.
 */
package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.AlreadyRegisteredException;
import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.NotRegisteredException;
import ch.ralleren.util.log.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;

/** The iBus-internal Class used by iBus stack object of Type IPMCAST. 
    The behaviour of this class results from the parent class functionality and
    the special Multicast characteristics.
 */

class McastEndp extends IPM_Endpoint {
    protected McastEndp(IPMCAST master, int port, boolean receiver, 
			int receiveBufferSize, int sendBufferSize) 
	throws SocketException {
	super(master, receiveBufferSize, sendBufferSize);

	try {
	    socket_ = new MulticastSocket(port);
	    log_.info("new MulticastSocket has local address ", ((MulticastSocket)socket_).getLocalAddress());
	    IPMCAST.setBufferSizes(
		socket_, "Mcast socket", receiveBufferSize_, sendBufferSize_);
	} catch(IOException e) {
	    log_.panic("McastEndp: cannot create UDP socket" + "MulticastSocket: ", e);
	}

	// Select the network interface explicitly: without a configured default,
	// the first address of the local host is used if there are several.
	if (master.getDefaultInterface() == null) {
	    try {
		InetAddress me = InetAddress.getLocalHost();
		// Only a host name resolving to more than one address triggers an explicit choice; with a
		// single address the system default interface stays in effect.
		InetAddress[] myAddresses = InetAddress.getAllByName(me.getHostName());
		if (myAddresses.length > 1) {
		    log_.warn("You have " + myAddresses.length + " network interfaces, " + "and have no specified which to use.");
		    log_.warn("Choosing interface " + myAddresses[0] + ".");
		    log_.warn("See details in javadoc for ch.ralleren.ibus.protocol.IPMCAST.");
		    ((MulticastSocket)socket_).setInterface(myAddresses[0]);
		}
	    } catch (UnknownHostException e) {
		// A failed lookup is only logged and the socket keeps the system default interface.
		log_.info("constructor: exception: ", e);
	    }
	} else {
	    // User specified a specific network interface.
	    try {
		((MulticastSocket)socket_).setInterface(master.getDefaultInterface());
	    } catch (SocketException e) {
		// A configured interface that cannot be set only produces a warning; the socket stays
		// usable on the default interface.
		log_.warn("McastEndp: cannot set interface: ", e);
	    }
	}

	// The bound port is read back because a port argument of 0 lets Java pick a free one.
	port_ = new Integer(((MulticastSocket)socket_).getLocalPort());
	log_.junk("McastEndp: port = "+port_);

	// The receiver thread is started last, once the socket, interface and port are set up.
	if (receiver) {
	    startReceiverThread();
	}

    }


    protected void joinSocket(String address)
	throws CommunicationException, SocketException, UnknownHostException, AlreadyRegisteredException {
	super.joinSocket(address);
	// super.joinSocket runs first so the count already includes this subscription; a count of 1
	// means this is the first one for the address.
	if (master_.subscriptionsForAddr(address) == 1) {
	    try {
		log_.junk("joinSocket: joining ", address);
		((MulticastSocket)socket_).joinGroup(InetAddress.getByName(address));
	    } catch (SocketException s) {
		// Join failures are logged, not thrown, so the subscription stays recorded without a group
		// membership.
		log_.warn("joinSocket: joinGroup: ", s);
	    } catch (IOException i) {
		log_.warn("joinSocket: joinGroup: ", i);
	    }
	}
    }


    protected void leaveSocket(ChannelURL url)
	throws CommunicationException, SocketException, UnknownHostException, NotRegisteredException {
	super.leaveSocket(url);
	// With two channels on one address, the first leave drops the count to 1 and keeps the group;
	// the second drops it to 0 and leaves.
	if (master_.subscriptionsForAddr(url.getAddress()) == 0) {
	    log_.junk("leaveSocket: leaving ", url.getAddress());
	    try {
		((MulticastSocket)socket_).leaveGroup(InetAddress.getByName(url.getAddress()));
	    } catch (IOException i) {
		log_.warn("leaveSocket: leaveGroup: ", i);
	    }
	} else {
	    log_.junk("leaveSocket: won't leave ", url.getAddress());
	}
    }
	

    public static final Log log_ = Log.getLog("McastEndp", false);

};
