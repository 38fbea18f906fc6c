/*
 * Sends MessageEvents as UDP datagrams to unicast or multicast addresses and passes queued events
 * to the layer above. dnGetStackURL must run before dnInit, because dnInit wraps the stack socket
 * as the point-to-point send endpoint, then creates a multicast send endpoint and starts a
 * dispatcher thread. dnPush routes each message through packMessage, which writes a version byte
 * and the destination hash in front of the payload. unpackMessage drops datagrams whose hash is
 * not counted in hashCodes_, a table that dnSubscribe and dnUnsubscribe maintain. Receive
 * endpoints are held per port in pt2ptRecv_ and mcastRecv_ and shared by every subscription on
 * that port.
 */
package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.AlreadyRegisteredException;
import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.NotRegisteredException;
import ch.ralleren.ibus.config.Config;
import ch.ralleren.ibus.protocol.event.MessageEvent;
import ch.ralleren.ibus.protocol.event.ProtocolEvent;
import ch.ralleren.ibus.util.ChannelURLHelper;
import ch.ralleren.ibus.util.InetHelper;
import ch.ralleren.util.FIFOQueue;
import ch.ralleren.util.log.Log;
import ch.ralleren.util.thread.SafeThread;
import ch.ralleren.util.time.NanoSleeper;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The IPMCAST protocol object.
 */
public class IPMCAST extends ProtocolObject implements Runnable {

	/**
	 * Constructs an IPMCAST protocol object.
	 */
	public IPMCAST () {
		super("IPMCAST");
	}

	public synchronized void dnInit () {

		// Lists the configuration names this layer reads; each option below is applied only when
		// present, otherwise the field keeps its default.
		checkNameValueList("ttl eventqueuesz minsenddelay senddelay interface receivebuffersize sendbuffersize");

		Integer intVal;

		if ((intVal = getValueAsInt("ttl")) != null) {
			log_.info("dnInit: setting ttl to ", intVal);
			// byteValue keeps only the low 8 bits: ttl 300 becomes 44, and ttl 200 becomes -56,
			// which then fails the check below.
			defaultTTL_ = intVal.byteValue();
			if (defaultTTL_ < 0) {
				log_.panic("dnInit: ttl must be >= 0");
			}
		}

		if ((intVal = getValueAsInt("minsenddelay")) != null) {
			log_.info("dnInit: setting minsenddelay to " + intVal + " nanosec");
			// doSendDelays uses this value to enforce a minimum spacing between consecutive sends.
			minSendDelay_ = intVal.intValue();
			if (minSendDelay_ < 0) {
				log_.panic("dnInit: minsenddelay must be >= 0");
			}

		}
		if ((intVal = getValueAsInt("senddelay")) != null) {
			log_.info("dnInit: setting senddelay to ", intVal);
			sendDelay_ = intVal.intValue();
			if (sendDelay_ < 0) {
				log_.panic("dnInit: senddelay must be >= 0");
			}
		}

		if ((intVal = getValueAsInt("receivebuffersize")) != null) {
			log_.info("dnInit: setting receivebuffersize to ", intVal);
			receiveBufferSize_ = intVal.intValue();
			if (receiveBufferSize_ < 0) {
				log_.panic("dnInit: receiveBufferSize_ must be >= 0");
			}
		}
		if ((intVal = getValueAsInt("sendbuffersize")) != null) {
			log_.info("dnInit: setting sendbuffersize to ", intVal);
			sendBufferSize_ = intVal.intValue();
			if (sendBufferSize_ < 0) {
				log_.panic("dnInit: sendBufferSize_ must be >= 0");
			}
		}

		// Without an "interface" value, defaultInterface_ is left unchanged.
		setDefaultInterface();

		// stackSocket_ must have been created by dnGetStackURL

		try {
			// The stack socket's port is also registered as a receive endpoint, so datagrams sent
			// to the stack URL arrive on the socket used for unicast sends.
			pt2ptSend_ = new UDPEndp(this, getStackSocket(), receiveBufferSize_, sendBufferSize_);
			pt2ptRecv_.put(new Integer(getStackSocket().getLocalPort()), pt2ptSend_);
		} catch (Exception e) {
			log_.panic("dnInit: cannot create UDP socket: ", e);
		}

		try {
			// Port 0 lets the system choose a port; doMulticast uses this endpoint only as the
			// socket to send from.
			mcastSend_ = new McastEndp(this, 0, false, receiveBufferSize_, sendBufferSize_);
		} catch (Exception e) {
			log_.panic("dnInit: cannot create Mcast socket: ", e);
		}

		// The 3 matches the priorities 1 to 3 that putEvent assigns.
		eventQueue_ = new FIFOQueue(-1, 3);

		// The thread executes run(); as a daemon it does not keep the JVM alive.
		upHandleEventT_ = new SafeThread(this, "IPMCAST dispatcher");
		upHandleEventT_.setPriority(Thread.NORM_PRIORITY);
		upHandleEventT_.setDaemon(true);
		upHandleEventT_.start();
	}

	public void dnFlush () {

		log_.info("dnFlush: waiting for input queue to drain...");
		// Blocks until the dispatcher has taken every queued event; only then is the layer below
		// flushed.
		eventQueue_.waitTillEmpty();
		log_.info("dnFlush: done.");

		if (below() != null) {
			below().dnFlush();
		}
	}

	public void dnTerminate () {
		log_.info("dnTerminate called");

		// Cleared first so that putEvent drops new events and the run loop stops; disposing the
		// queue then wakes a dispatcher blocked in get, and join waits for it to exit.
		keepRunning_ = false;
		pt2ptSend_.close();
		mcastSend_.close();

		for (Enumeration enumeration = mcastRecv_.elements(); enumeration.hasMoreElements() ;) {
			IPM_Endpoint e = (IPM_Endpoint)enumeration.nextElement();
			e.close();
		}

		for (Enumeration enumeration = pt2ptRecv_.elements(); enumeration.hasMoreElements() ;) {
			IPM_Endpoint e = (IPM_Endpoint)enumeration.nextElement();
			e.close();
		}
		eventQueue_.dispose();

		try {
			upHandleEventT_.join();
		} catch (InterruptedException ie) {
			log_.warn("dnTerminate: interrupted during join: ", ie);
		}

		super.dnTerminate();

		log_.info("dnTerminate end");
	}

	public void dnPush (ChannelURL dest, MessageEvent msg)
		throws CommunicationException {

		// The path depends only on whether the destination address is a multicast address.
		if (InetHelper.isMulticastAddress(dest.getAddress()))
			doMulticast(dest, msg);
		else
			doUnicast(dest, msg);
	}

	// marshal the message into a datagram addressed to dest; messages
	// larger than maxDatagramSize_ are rejected
	DatagramPacket packMessage (ChannelURL dest, MessageEvent msg)
		throws CommunicationException
	{
		try {
			// The header bytes written below at offsets 0 to 4 are the myBytesAdded_ bytes passed
			// here.
			msg.pack(myBytesAdded_);
		} catch (IOException e) {
			log_.warn("packMessage: ", e);
			throw new CommunicationException(e.toString());
		}
		// A packed message above 8192 bytes is rejected with an exception; it is not split.
		if (msg.outSize() > maxDatagramSize_) {
			log_.warn("doUnicast: datagram size " + msg.outSize() + " > " + maxDatagramSize_);
			throw new CommunicationException("message fragment too big");
		}

		DatagramPacket pack;
		try {
			pack = new DatagramPacket(msg.outData(), msg.outSize(),
				 InetAddress.getByName(dest.getAddress()),
				 InetHelper.getPort(dest.getAddressParam()));
		} catch (UnknownHostException e) {
			log_.warn("packMessage: ", e);
			throw new CommunicationException(e.toString());
		}

		// we also set up the compatibility flag and the destination hash code

		int hc = msg.getDestination().hashCode();
		// getData returns the array the packet was built on, so the header is written into
		// msg.outData() itself.
		byte[] data = pack.getData();
		// Example: a destination hash of 0x01020304 gives bytes 1, 01, 02, 03, 04 at offsets 0 to
		// 4.
		data[0] = 1;
		data[1] = (byte)((hc >>> 24) & 0xFF);
		data[2] = (byte)((hc >>> 16) & 0xFF);
		data[3] = (byte)((hc >>>  8) & 0xFF);
		data[4] = (byte)((hc >>>  0) & 0xFF);

		return pack;
	}

	/** Unmarshals a message from a datagram.
	 *  @return the unmarshalled message, or null upon an error */
	MessageEvent unpackMessage (DatagramPacket pack) {
		byte[] data = pack.getData();
		int len = pack.getLength();

		// we check the compatibility flag

		if (1 != data[0]) {
			log_.warn("unpackMessage: discarding message from incompatible ",
			"iBus version (got version " + data[0], ", but expected version 1. Sender: " +
				pack.getAddress().getHostAddress() +
				". Msg size: " + len);
			return null;
		}

		// Rebuilds the hash big-endian; bytes FF FF FF FE produce 0xFFFFFFFE, which as an int is
		// -2, so negative hash codes round-trip.
		int hc = ((data[1] & 0xFF) << 24) + ((data[2] & 0xFF) << 16) +
				 ((data[3] & 0xFF) <<  8) + ((data[4] & 0xFF) <<  0);

		// Only datagrams for a hash this process has subscribed to are kept; distinct channels
		// with equal hash codes also pass this check.
		if (!getHashCodes().containsKey(new Integer(hc))) {
			return null;
		}

		// Small messages are copied out of the receive buffer; larger ones
		// keep the buffer itself.

		byte[] dataCopy = null;
		// A 5000-byte datagram gets its own array, while a 7000-byte one is unpacked from the
		// packet's buffer without copying.
		if (len <= maxDatagramSizeForCopy_) {
			dataCopy = new byte[len];
			System.arraycopy(data, 0, dataCopy, 0, len);
		} else {
			dataCopy = data;
		}

		MessageEvent msg = new MessageEvent(getStack());

		// Now unmarshal the message into the MessageEvent.

		try {
			msg.unpack(dataCopy, len, myBytesAdded_);
			return msg;
		} catch (Exception e) {
			log_.warn("unpackMessage: msg.unmarshal: ", pack.getAddress().getHostAddress(), " : ", e);
			return null;
		}
	}

	private void doUnicast (ChannelURL dest, MessageEvent msg)
		throws CommunicationException
	{
		// The level test avoids building the log arguments when level 12 is off.
		if (log_.isLogging(12)) {
			log_.junk("doUnicast: ", dest, ", seq = " + msg.getSeqNum());
		}

		try {
			DatagramPacket pack = packMessage(dest, msg);
			if (pack == null)
				return;

			pt2ptSend_.socket_.send(pack);
		} catch (CommunicationException e) {
			throw e;
		} catch (Exception e) {
			// send errors are only logged, not thrown
			log_.info("doUnicast: exception during send operation: " + e);
		}
		// Send delays apply even when the send above failed.
		doSendDelays();
	}

	/**
	 * sendDelay_ is multiplied by 1000 before being passed to sleepNanos, which sleeps 1 ms per
	 * 1000 units, so a value of 50 sleeps 50 ms after each send.
	 */
	private void doSendDelays() {
		// On the first call lastSendT_ is set to now, so the elapsed time is 0 and the whole
		// minimum is slept. Example: minSendDelay_ 5000 with 2 ms since the last send gives 5000 -
		// 2000 = 3000 passed to sleepNanos, while 6 ms gives a negative value and no sleep.
		if (minSendDelay_ > 0) {
			if (lastSendT_ == 0)
				lastSendT_ =  System.currentTimeMillis();
			long timeSinceLastSend =  System.currentTimeMillis()-lastSendT_;
			long timeToSleep = minSendDelay_-(timeSinceLastSend*1000);
			if (timeToSleep > 0) {
				sendDelaySleeper.sleepNanos(timeToSleep);
			}
			lastSendT_ =  System.currentTimeMillis();
		}
		if (sendDelay_ > 0) {
			sendDelaySleeper.sleepNanos(sendDelay_*1000);
		}
	}


	private void doMulticast (ChannelURL dest, MessageEvent msg)
		throws CommunicationException
	{
		if (log_.isLogging(12)) {
			log_.junk("IPMCAST.doMulticast: ", dest, ", seq = " + msg.getSeqNum());
		}

		DatagramPacket pack = packMessage(dest, msg);
		if (pack == null)
			return;

		// Counted before the send, so a failed send is still included.
		multiBytesSent_ += (long)pack.getLength();

		// Sends with a per-packet TTL of defaultTTL_; unlike doUnicast, the delays run only when
		// send does not throw.
		try {
			((MulticastSocket)mcastSend_.socket_).send(pack, defaultTTL_);
			doSendDelays();
		} catch (NullPointerException e) {
			// ignored
		} catch (Exception e) {
			log_.info("IPMCAST.doMulticast: send: " + e);
		}
	}

	public ChannelURL dnNormalize (ChannelURL url)
		throws NormalizationException
	{
		// Fills in any missing address and port so that later subscribe and send calls get a
		// complete URL.
		String normAddress = url.getAddress();
		Integer normPort = new Integer(InetHelper.getPort(url.getAddressParam()));

		log_.junk("dnNormalize: called for: ", url);

		boolean isMulticast;
		if (normAddress == null) {
			// create class D address
			normAddress = InetHelper.createPublicMcast(url.hashCode());
			log_.junk("dnNormalize: created class D address: ", normAddress);
			isMulticast = true;
		} else {
			normAddress = InetHelper.getHostAddress(normAddress);
				// canonicalize
			isMulticast = InetHelper.isMulticastAddress(normAddress);
		}

		// we need to remember the port in order to reuse it for the actual
		// subscriptions - if none is given:

		if (normPort.intValue() == 0) {

			// create an endpoint right away so that it allocates a port

			IPM_Endpoint endp;
			try {
				if (isMulticast) {
					// Registering the endpoint under its port lets dnSubscribe on the normalized
					// URL reuse it instead of binding again; it has no subscriptions yet.
					endp = new McastEndp(this, 0, true, receiveBufferSize_, sendBufferSize_);
					log_.junk("dnNormalize: created a McastEndp for port ", endp.getPort());
					mcastRecv_.put(endp.getPort(), endp);
				} else {
					endp = new UDPEndp(this, 0, url.getAddress(), receiveBufferSize_, sendBufferSize_);
					log_.junk("dnNormalize: created a UDPEndp for port ", endp.getPort());
					pt2ptRecv_.put(endp.getPort(), endp);
				}
			} catch (Exception e) {
				throw new NormalizationException(e.toString());
			}
			normPort = endp.getPort();
		}

		// The port returned is either the one given or the one just allocated, in string form.
		return ChannelURLHelper.create(url.getQOS(), normAddress, normPort.toString(), url.getTopic());
	}

	// subscription requires the registration of the channel
	// plus joining the actual socket

	public synchronized void dnSubscribe (ChannelURL url, Dictionary prop)
		throws AlreadyRegisteredException, CommunicationException
	{
		log_.junk("dnSubscribe: ", url);

		// Only normalized URLs are accepted, since the address selects the endpoint type and
		// multicast group.
		if (url.getAddress() == null) {
			throw new CommunicationException("URL not normalized?");
		}

		// Subscribing the same URL twice raises AlreadyRegisteredException before any state is
		// changed.
		if (subscriptions_.containsKey(url)) {
			log_.warn("dnSubscribe: not subscribed to ", url);
			throw new AlreadyRegisteredException(url.toString());
		} else {
			subscriptions_.put(url, url);
		}

		{	// check if any lookalike channels are already subscribed, if so,
			// just increment ref count
			Integer hc = new Integer(url.hashCode());	// !! must be explicit hashCode

			RefCounter rc;
			// URLs with equal hash codes share one counter, so a hash stays accepted by
			// unpackMessage until its last subscription is removed.
			if ((rc = (RefCounter)hashCodes_.get(hc)) != null) {
				rc.ref();
			}
			else {
				hashCodes_.put(hc, new RefCounter());
			}
		}

		// we were not subscribed, add a listener to
		// the appropriate socket

		Integer port = new Integer(InetHelper.getPort(url.getAddressParam()));

		boolean isMulticast = InetHelper.isMulticastAddress(url.getAddress());

		IPM_Endpoint endp = null;
		boolean created = false;
		try {
			if (isMulticast) {
				// An endpoint already bound to this port, for example by dnNormalize, is reused.
				endp = (IPM_Endpoint)mcastRecv_.get(port);
				if (endp == null) {
					endp = new McastEndp(this, port, true, receiveBufferSize_, sendBufferSize_);
					log_.junk("dnSubscribe: created a McastEndp for port ", endp.getPort());
					mcastRecv_.put(endp.getPort(), endp);
					created = true;
				}
			} else {
					endp = (IPM_Endpoint)pt2ptRecv_.get(port);
					if (endp == null) {
						endp = new UDPEndp(this, port.intValue(), url.getAddress(), receiveBufferSize_, sendBufferSize_);
						log_.junk("dnSubscribe: created a UDPEndp for port ", endp.getPort());
						pt2ptRecv_.put(endp.getPort(), endp);
						created = true;
					}
			}

			// prop may be null; the throttle stays enabled unless the property is Boolean true.
			Boolean noChannelThrottle = (prop == null ? null : (Boolean)prop.get(PROP_NO_CHANNEL_THROTTLE));
			if (noChannelThrottle != null && noChannelThrottle.booleanValue() == true) {
				endp.setAllowThrottle(false);
				log_.info("No IPMCAST receiver thread throttle for URL ", url);
			}

			// The subscription is counted only after the join succeeds.
			endp.joinSocket(url.getAddress());
			endp.incNumSubscriptions();
		} catch (Exception e) {
			log_.warn("dnSubscribe: port: ", port, ": ", e);
			// Undoes the subscription and the hash reference; only an endpoint created by this
			// call is closed and unregistered, so a shared one stays open.
			subscriptions_.remove(url);
			Integer hc = new Integer(url.hashCode());
			RefCounter rc = (RefCounter)hashCodes_.get(hc);
			if (rc.unref() == 0)
				hashCodes_.remove(hc);
			if (created) {
				endp.close();
				if (isMulticast) {
					mcastRecv_.remove(endp.getPort());
				} else {
					pt2ptRecv_.remove(endp.getPort());
				}
			}
			throw new CommunicationException(e.toString());
		}
	}

	public synchronized void dnUnsubscribe (ChannelURL url, Dictionary prop)
		throws NotRegisteredException, CommunicationException
	{
		log_.junk("dnUnsubscribe: ", url);

		// Removing first means a second unsubscribe for the same URL fails here without touching
		// any counters.
		if (subscriptions_.remove(url) == null) {
			log_.warn("dnUnsubscribe: not subscribed to ", url);
			throw new NotRegisteredException(url.toString());
		}

		{
			Integer hc = new Integer(url.hashCode());

			RefCounter rc = (RefCounter)hashCodes_.get(hc);
			if (rc.unref() == 0)
				hashCodes_.remove(hc);
		}

		Integer port = new Integer(InetHelper.getPort(url.getAddressParam()));
		boolean isMulticast = InetHelper.isMulticastAddress(url.getAddress());
		try {
			IPM_Endpoint endp;
			if (isMulticast) {
				endp = (IPM_Endpoint)mcastRecv_.get(port);
			} else {
				endp = (IPM_Endpoint)pt2ptRecv_.get(port);
			}
			if (endp == null) {
				log_.warn("dnSubscribe: no subscription for ", url);
				throw new NotRegisteredException(url.toString());
			}
			endp.leaveSocket(url);
			endp.decNumSubscriptions();

			// The socket is closed and removed from its table once its last subscription is gone.
			if (endp.getNumSubscriptions() == 0) {
				log_.junk("unsubscribe: no more subscriptions for socket");

				endp.close();
				if (isMulticast) {
					endp = (IPM_Endpoint)mcastRecv_.remove(port);
				} else {
					endp = (IPM_Endpoint)pt2ptRecv_.remove(port);
				}
				if (endp == null) {
					log_.panic("dnUnsubscribe: internal error 1");
				}
			}

		} catch (Exception e) {
			log_.warn("dnUnsubscribe: ", e);
			throw new CommunicationException(e.toString());
		}
	}

	// dnGetStackURL returns the bus URL of this process, or null upon an
	// error.

	public synchronized ChannelURL dnGetStackURL () {

		DatagramSocket socket;

		try {
			// The socket is created once and reused by later calls and by dnInit; port 0 yields a
			// system-chosen port, bound to the configured interface when one is set.
			if (stackSocket_ == null) {

				setDefaultInterface();

				socket = defaultInterface_ == null
						? new DatagramSocket(0)
						: new DatagramSocket(0, defaultInterface_);

				stackSocket_ = socket;
			} else
				socket = stackSocket_;

			String myAddress = socket.getLocalAddress().getHostAddress();

			// a wildcard local address is replaced by our host address

			if (socket.getLocalAddress().isAnyLocalAddress())
				myAddress = InetHelper.getHostAddress();

			// The URL carries the socket's local port, so replies sent to it reach stackSocket_.
			ChannelURL su = ChannelURLHelper.create(null, myAddress, "" + socket.getLocalPort(),
				"iBus.Stack", Config.getVersion(), "/ibus/reply");

			return su;
		} catch (Exception e) {
			log_.panic("dnGetStackURL: DatagramSocket: ", e);
			return null;
		}
	}

	// Sets the socket buffer sizes via reflection. If the platform has no
	// such setter, a warning is logged once.

	static void setBufferSizes(DatagramSocket s, String socketName, int receiveBufferSize, int sendBufferSize) {
		// The setters are looked up by reflection; where they are missing, warnReBufferSize logs a
		// single warning. A size of 0 or less skips that buffer.
		Class cl = s.getClass();
		Class[] parameters = new Class[1];
		parameters[0] = Integer.TYPE;
		Method setter;
		Object[] args = new Object[1];

		if (receiveBufferSize > 0) {
			try {
				setter = cl.getMethod("setReceiveBufferSize", parameters);
				args[0] = new Integer(receiveBufferSize);
				setter.invoke(s, args);
			} catch (InvocationTargetException e) {
				log_.panic("cannot set receiver buffer size for ", socketName,": ", e);
			} catch (NoSuchMethodException e) {
				warnReBufferSize("receive");
			} catch (Exception e) { // shouldn't happen
				log_.info("Unexpected error in setReceiverBuffer: ", e);
			}

			log_.info("Setting ", socketName, " receive buffer size to " + receiveBufferSize);
		}

		if (sendBufferSize > 0) {
			try {
				setter = cl.getMethod("setSendBufferSize", parameters);
				args[0] = new Integer(sendBufferSize);
				setter.invoke(s, args);
			} catch (InvocationTargetException e) {
				log_.panic("cannot set send buffer size for ", socketName,": ", e);
			} catch (NoSuchMethodException e) {
				warnReBufferSize("send");
			} catch (Exception e) { // shouldn't happen
				log_.warn("Unexpected error in setSendrBuffer: ", e);
			}

			log_.info("Setting ", socketName, " send buffer size to " + sendBufferSize);
		}
	}

	/**
	 * Both this method and waitThrottle synchronize on this, so notifyAll wakes every thread
	 * blocked in waitThrottle.
	 */
	public synchronized void dnThrottle (boolean stop) {
		if (stop) {
			throttle_ = true;
		} else {
			throttle_ = false;
			notifyAll();
		}
	}

	public boolean checkThrottle () {
		return throttle_;
	}

	public synchronized void waitThrottle () {
		if (throttle_) {
			// The loop rechecks after every wake-up and swallows interrupts, so only
			// dnThrottle(false) releases a waiting thread.
			while (throttle_) {
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Sums the header bytes of this layer and every layer below; with nothing below, the result is
	 * 5.
	 */
	public int dnBytesAdded (MessageEvent msg) {
		return (below() == null)
				 ? myBytesAdded_
				 : (myBytesAdded_ + below().dnBytesAdded(msg));
	}

	public int getTTL () {
		return defaultTTL_;
	}
	public void setTTL (int ttl) {
		// Truncates to a byte like dnInit does: 300 is stored as 44.
		this.defaultTTL_ = (byte)ttl;
	}
	public int getSenddelay () {
		return sendDelay_;
	}
	public void setSenddelay (int s) {
		sendDelay_ = s;
	}
	public int getMinSenddelay () {
		return minSendDelay_;
	}
	public void setMinSenddelay (int s) {
		minSendDelay_ = s;
	}

	public InetAddress getDefaultInterface() {
		return defaultInterface_;
	}

	private void setDefaultInterface() {
		String stringVal;
		if ((stringVal = getValueAsString("interface")) != null) {
			log_.info("getDefaultInterface: setting interface to ", stringVal);
			try {
				defaultInterface_ = InetAddress.getByName(stringVal);
			} catch (UnknownHostException e) {
				log_.panic("getDefaultInterface: cannot set interface ", stringVal,": ", e);
			}
		}
	}

	// message upcaller

	public void run () {
		log_.info("run: entering");

		while (keepRunning_) {
			// Until an upper layer is attached, the loop takes no events from the queue.
			if (above() == null) {
			} else {
				ProtocolEvent ev = (ProtocolEvent)eventQueue_.get();
				// After dnTerminate disposes the queue, get returns and the loop exits without
				// delivering the event.
				if (eventQueue_.isDisposed()) break;
				above().upHandleEvent(ev);
			}
		}

		log_.info("run: exiting");
	}

	protected void putEvent (ProtocolEvent e) {
		// The keepRunning_ check and the put run under the same lock, so events are dropped once
		// termination has begun.
		synchronized (this) {
			if (! keepRunning_)
				return;

			int prio;
			// Heartbeats and boot events get 1, retransmit requests and acks get 2, and all others
			// get 3.
			switch (e.id()) {
				case ProtocolEvent.evHeartbeat:
				case ProtocolEvent.evReachHeartbeat:
				case ProtocolEvent.evBoot:
					prio = 1;
					break;
				case ProtocolEvent.evRetransmitReq:
				case ProtocolEvent.evAck:
					prio = 2;
					break;
				default:
					prio = 3;
					break;
			}
			eventQueue_.put(e, prio);
		}
	}

	protected DatagramSocket getStackSocket () {
		return stackSocket_;
	}

	protected synchronized int subscriptionsForAddr (String address) {
		int match = 0;
		// Counts the subscribed URLs whose address equals the given string exactly.
		for (Enumeration e=subscriptions_.elements(); e.hasMoreElements(); ) {
			if (((ChannelURL)e.nextElement()).getAddress().equals(address)) {
				++match;
			}
		}
		return match;
	}

	/**
	 * Returns the table itself, so callers see later changes.
	 */
	protected Hashtable getSubscriptions() {
		return subscriptions_;
	}

	protected Hashtable getHashCodes() {
		return hashCodes_;
	}


	/**
	 * The flag is static, so at most one warning is logged for all sockets and both buffer types.
	 */
	private static void warnReBufferSize(String whichBuffer) {
		if (!warnedReBufferSizeUnavailable_) {
			warnedReBufferSizeUnavailable_ = true;
			log_.warn("Can't set ",whichBuffer," buffer size in this version of java.");
			log_.warn("Your application will behave correctly; only performance is affected.");
		}
	}

	private static boolean warnedReBufferSizeUnavailable_ = false;

	// ---------------------------------------------------------------------

	protected static final int maxDatagramSize_ = 8192;

	// in order to avoid creating byte arrays that are too large, we copy
	// only datagrams which fit into a small buffer.
	protected static final int maxDatagramSizeForCopy_ = 6000;

	// subscriptions_ stores the subscribed channel URLs (key and value are
	// the URL passed to dnSubscribe).

	private Hashtable subscriptions_ = new Hashtable();


	// hashCodes_ maps the hash codes of subscribed channels to reference
	// counters; incoming datagrams whose hash code is not present are dropped.

	private Hashtable hashCodes_ = new Hashtable();

	/**
	 * Endpoints used to send unicast and multicast datagrams.
	 */
	private UDPEndp pt2ptSend_;
	private McastEndp mcastSend_;
	/**
	 * Receive endpoints keyed by Integer port; lookups rely on Integer equality, not identity.
	 */
	private Hashtable pt2ptRecv_ = new Hashtable(16);
	private Hashtable mcastRecv_ = new Hashtable(16);

	// prioritized queue of events handed to the dispatcher thread
	private FIFOQueue eventQueue_;

	private SafeThread upHandleEventT_;

	/**
	 * Defaults to 1 unless ttl is configured or setTTL is called.
	 */
	private byte defaultTTL_= 1;
	private DatagramSocket stackSocket_= null;

	private boolean throttle_ = false;
	private int sendDelay_ = 0;
	private int minSendDelay_ = 0;
	/**
	 * Zero means no send has been timed yet.
	 */
	private long lastSendT_ = 0;;
	private NanoSleeper sendDelaySleeper = NanoSleeper.createSleeper();

	private int receiveBufferSize_ = 0;
	private int sendBufferSize_ = 0;
	private InetAddress defaultInterface_ = null;

	private static int myBytesAdded_ = 5 /* version nr + 4 hashCode bytes */;

	/**
	 * Cleared only by dnTerminate; both run and putEvent check it.
	 */
	private boolean keepRunning_ = true;

	// logging and stats
	public static final Log log_ = Log.getLog("IPMCAST", false);

	private long multiBytesSent_ = 0;  // bytes sent via multicast

	// Subscription property that disables the receiver thread throttle of a channel:
	public static final String PROP_NO_CHANNEL_THROTTLE = "IPMCAST.NO_CHANNEL_THROTTLE";

}
