package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.protocol.event.MessageEvent;
import ch.ralleren.util.thread.SafeThread;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

  /**
   * Helper class to supply asynchronous incoming processing *
   */
class ReceiverRunner implements Runnable {

    private IPMCAST master_;
    private DatagramSocket socket_;
    private IPM_Endpoint endp_;
    private SafeThread receiverThread_;
    private boolean startNewPacket_;
    private volatile boolean keepRunning_ = true;

    protected ReceiverRunner (IPMCAST master, DatagramSocket socket, IPM_Endpoint endp) {
	master_ = master;
	socket_ = socket;
	endp_ = endp;
	receiverThread_ = new SafeThread(this);
	// give thread a unique name
	receiverThread_.setName("IPMCAST.ReceiverThread."+receiverThread_.getName());
	// As a daemon, this thread does not keep the JVM alive.
	receiverThread_.setDaemon(true);
    }

    public Thread getThread() {
	return receiverThread_;
    }

    /**
     * The loop runs until stopRunning() is called. The receive timeout bounds how long it takes to
     * notice.
     */
    public void run() {

	IPMCAST.log_.info("run: entering");

	DatagramPacket packet      = null;
	byte[]         packet_data = null;
	MessageEvent   msgEvent    = null; 

	startNewPacket_ = true;

	while (keepRunning_) {

	    // Make sure that we have a new packet...
	    if (startNewPacket_) {
		// A new 8192-byte buffer is allocated only after a packet over 6000 bytes was passed up.
		// Otherwise the same buffer is reused.
		packet_data     = new byte[8192];
		packet          = new DatagramPacket(packet_data, packet_data.length);
		startNewPacket_ = false;
	    }
	    
	    // Now poll for the message again
	    try {
		// The length is reset every time, because receive shrinks it to the size of the last
		// packet.
		packet.setLength (8192);
		// wake up about once a second in order to be able to quit
		socket_.setSoTimeout (1010);
		socket_.receive (packet);
	    } catch (Exception e) {
		// Timeouts and other receive errors are logged and the loop polls again.
		IPMCAST.log_.info ("ReceiverRunner.run: socket_.receive: ", e);
		continue;
	    }

	    // A null result means the packet could not be unpacked, so it is dropped.
	    msgEvent = master_.unpackMessage (packet);
	    if (msgEvent == null) {
		continue;
	    }
	    if (IPMCAST.log_.isLogging(12)) {
		IPMCAST.log_.junk("ReceiverRunner.run: got event type "+ msgEvent.getEvent().id(),", from ",
				msgEvent.getSender(), ", seq "+ msgEvent.getSeqNum());
	    }
	    
	    // Only pass up events for channels we are subscribed to.
	    if (master_.getSubscriptions().contains(msgEvent.getDestination())) {
		
		master_.putEvent (msgEvent.getEvent());
		
		if (packet.getLength() > 6000) {
		    startNewPacket_ = true;
		}
		
		/* we only want to throttle each endpoint separately -
		   makes sense when endpoints are bound to
		   workstations with differing performance */
		if (endp_.isAllowThrottle()) {
		    if (master_.checkThrottle()) {
			master_.waitThrottle();
		    }
		}
	    }
	}
	IPMCAST.log_.junk("run: exiting thread for port "+ socket_.getLocalPort());
    }

    /**
     * termination of service
     */
    void stopRunning() {
	// This takes effect at the next loop check, within about one receive timeout.
	keepRunning_ = false;
    }
}
