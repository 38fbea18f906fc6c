/*
 * Holds what UDP and multicast endpoints share: the socket, its port, the owning IPMCAST, buffer
 * sizes, and a subscription count that IPMCAST uses to decide when to close the endpoint.
 * startReceiverThread runs a ReceiverRunner on socket_, so socket_ must be set before it is
 * called; close stops that runner and closes the socket. joinSocket and leaveSocket do nothing
 * here.
 */
package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.AlreadyRegisteredException;
import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.NotRegisteredException;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * An abstract base class for UDPEndp and McastEndp: contains the parts
 * common to the two.
 */
abstract class IPM_Endpoint {

	/**
	 * @param master The IPMCAST instance against which the receiver will be
	 *        run.
	 */
	protected IPM_Endpoint (IPMCAST master, int receiveBufferSize, int sendBufferSize) {
		master_ = master;
		sendBufferSize_ = sendBufferSize;
		receiveBufferSize_ = receiveBufferSize;
	}

	protected void startReceiverThread() {
		IPMCAST.log_.junk("startReceiverThread: starting rcv threads for " + port_);
		// Reads socket_ and master_ at this point, so both must already be assigned.
		receiver_ = new ReceiverRunner(master_, socket_, this);
		Thread t = receiver_.getThread();
		t.setPriority(Thread.NORM_PRIORITY);
		t.setDaemon(true);
		t.start();
	}

	protected void joinSocket (String address)
		throws CommunicationException,
				SocketException,
				UnknownHostException,
				AlreadyRegisteredException
	{}

	protected void leaveSocket (ChannelURL url)
		throws CommunicationException,
				SocketException,
				UnknownHostException,
				NotRegisteredException
	{}

	/**
	 * The counter is unsynchronized; IPMCAST changes it only inside its synchronized dnSubscribe
	 * and dnUnsubscribe.
	 */
	protected void incNumSubscriptions() {
		numSubscriptions_++;
	}

	protected void decNumSubscriptions() {
		numSubscriptions_--;
	}

	protected int getNumSubscriptions() {
		return numSubscriptions_;
	}



	protected Integer getPort () {
		return port_;
	}

	protected String getAddress () {
		return socket_.getLocalAddress().getHostAddress();
	}

	protected void close() {
		// The socket is closed only when a receiver thread was started; otherwise it stays open.
		if(receiver_ != null) {
			receiver_.stopRunning();
			socket_.close();
		}
	}

	/**
	 * Set to false by dnSubscribe when the subscription property disables the throttle.
	 */
	protected void setAllowThrottle(boolean throttle) {
		allowThrottle_ = throttle;
	}

	protected boolean isAllowThrottle() {
		return allowThrottle_;
	}


	// -----------------------------------------------------------------

	private boolean allowThrottle_ = true;

	private ReceiverRunner receiver_;

	private int numSubscriptions_ = 0;

	protected Integer port_;

	protected DatagramSocket socket_;

	protected IPMCAST master_;

	protected int receiveBufferSize_;
	protected int sendBufferSize_;
}
