package ch.ralleren.ibus.protocol.mux;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.internal.PullContext;
import ch.ralleren.ibus.protocol.ClientSocketFactory;
import ch.ralleren.ibus.protocol.MUX;
import ch.ralleren.ibus.protocol.ProtocolObject;
import ch.ralleren.ibus.protocol.event.ConnectionEvent;
import ch.ralleren.ibus.protocol.event.MessageEvent;
import ch.ralleren.ibus.protocol.event.ProtocolSignalEvent;
import ch.ralleren.ibus.protocol.roam.Common;
import ch.ralleren.ibus.util.InetHelper;
import ch.ralleren.util.log.Log;
import ch.ralleren.util.memory.MemoryHelper;
import ch.ralleren.util.thread.SafeThread;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * This class handles a single client connection.
 * <p>
 * When ever data arrives from the network, the connection will create a new MessageEvent and pass it up to a corresponding
 * MUX.
 * </p>
 *
 * @see MUX
 * @see Outstanding
 */
public class Connection implements Runnable {

    // ------------------------------------------------
    // constant data members

    private final static String className="mux.Connection";
    public static final Log log_ = Log.getLog(className, false);

    /**
     * Command bytes of older protocol versions; clients sending them are rejected.
     */
    private static final byte CMD_DATA = 1;
    private static final byte CMD_SUSPEND = 2;
    private static final byte CMD_RESUME = 3;
    private static final byte CMD_BYPASS = 4;

    /**
     * Magic bytes used to detect different protocols
     */
    private static final byte MAGICBYTE_MSRV31 = 5;                // older protocol, rejected
    private static final byte MAGICBYTE_MSRV41 = 6;                // older protocol, rejected
    private static final byte MAGICBYTE_MSRV411_NOMSG = 7;        // no JMS message follows the hub message
    private static final byte MAGICBYTE_MSRV411_MSG = 8;        // a JMS message follows the hub message
    private static final byte MAGICBYTE_KILLFROMSERVER = 20;// connection rejected by the server

    private static final int ERROR_INTERVAL = 5000;

    // ------------------------------------------------
    // dynamic data members

    /**
     * Unique ID, incremented for each incomming connection
     */
    private Integer rep_;

    /**
     * Either the sender or the destination of this connection, respectively
     * if successfully created (default: <code>null</code>)
     */
    private ChannelURL connectedTo_                        = null;
    private ChannelURL senderURL_                            = null;

    /**
     * The socket used to communicate with the remote client
     */
    private Socket socket_;

    /**
     * Output data stream (for writing data to the socket)
     */
    private DataOutputStream dos_;

    /**
     * Input data stream (for reading data from the socket)
     */
    private DataInputStream dis_;

    /**
     * Set to true in case the peer is no longer reachable
     */
    private boolean peerDied_                            = false;
    private boolean close_                                = false;

    /**
     * The common part of MUX and Connection
     */
    private Common common_;

    /**
     * Link up to <code>MUX</code> used to store and handle requests
     */
    private MUX mux_;

    /**
     * The <code>above_</code> (link) object of data member <code>mux_</code>
     */
    private final ProtocolObject muxAbove_;

    /**
     * A thread used to handle incoming socket stuff
     */
    private Thread inputThread_;

    //current number of clients connected to our (shared-)server
    private static int clientCount_                = 0;
    /**
     * Static, so every server-side connection in the process draws its rep_ from the same counter;
     * both the read and the increment of clientCount_ must hold this lock.
     */
    private static final Object clientCountSync_    = new Object();

    private int iMaxPercentJava_MX_ = -1; //total memory available to java - for optimizing purpose
    private int iMaxMessageSize_     = -1; //everything greater allowed memory limit
    private int iMemoryThreshold_     = -1; //memory amount to be not allocated from iMaxPercentJava.. => this memory will be shared between all active send/receive-threads
    private int iSleepInterval_     = -1; //time interval in each no memory situation will be checked if enough memory is able to be allocated  (prohibit starting)
    private int iSleepCount_         = -1; //the number how often the sleep interval will be repeated in each no memory situation

    /**
     * Static and shared by the reader threads of all connections; read or write it only while
     * holding oTheMemoryCounterGard_.
     */
    private static int iTheMemoryCounter_ = 0; //holds a counter variable of all allocated memory in currently running send/receive-threads
    private static Object oTheMemoryCounterGard_= new Object(); //guard for <code>theMemoryCounter</code>

    // ------------------------------------------------
    // methodes

    /**
     * Common initialisation of both public constructors
     * @param mux the MUX this connection belongs to
     */
    private Connection(MUX mux){
        // The limits are read from the MUX once, so a connection keeps the values it was created
        // with.
        common_ = new Common(mux);
        mux_ = mux;
        muxAbove_ = mux.above();
        iMaxPercentJava_MX_ = mux_.getMaxPercentJavaMX();
        iMaxMessageSize_ = mux_.getMaxMessage();
        iMemoryThreshold_ = mux_.getMemoryThreshold();
        iSleepInterval_ = mux_.getSleepInterval();
        iSleepCount_ = mux_.getSleepCount();
    }

    /**
     * Constructor to create a new connection with the specified ChannelURL.
     * It then connects to the <code>ChannelURL</code> that was
     * passed
     * @param dest denotes the channels destination
     * @param fact the <code>SocketFactory</code> used to create the Socket
     * @param mux the <code>MUX</code> this connection belongs to
     *
     * @exception CommunicationException in case the creation of the new <code>Connection</code>
     * object fails. Reasons for this failure are either that a socket to the destination cannot
     * be established, or the socket to the destination seems valid but puring inizialization
     * a communication problem with the host occures.
     *
     */
    public Connection(ChannelURL dest, ClientSocketFactory fact, MUX mux) throws
        CommunicationException
    {
        // rep_ stays null on the client side, and equals, hashCode and toString all dereference
        // it. A client-side connection must therefore not be used as a hash key or turned into a
        // string.
        this(mux);
        rep_ = null;
        connectedTo_ = dest;
        senderURL_ = mux_.getStack().getStackURL();

        // find host
        String address = dest.getAddress();
        int port = InetHelper.getPort(dest.getAddressParam());
        try {
            socket_ = fact.createSocket(address, port);
            // Each message is flushed as one frame, so Nagle's delay would only hold frames back
            // waiting for more data.
            socket_.setTcpNoDelay(true);
            // The buffer gathers the magic byte, the length and the body, so that one flush writes
            // them together.
            dos_ = new DataOutputStream(
                new BufferedOutputStream(
                    socket_.getOutputStream(), 4096));
            dis_ = new DataInputStream(socket_.getInputStream());
        } catch (Exception e) {
            if (socket_ != null) {
                try {
                    socket_.close();
                } catch (IOException ce) {
                    log_.warn("Connection(ChannelURL, ClientSocketFactory, MUX)", ce);
                }
            }
            // A new object always has peerDied_ false, so any failure here marks it dead and
            // throws.
            if (!peerDied_) {
                peerDied();
                throw new CommunicationException(e.toString());
            }
        }
    } //end constructor ch.ralleren.ibus.protocol.mux.Connection(ChannelURL, ClientSocketFactory, MUX)

    /**
     * Constructs a new connection for server socket channels.
     * @param s the sockets used for communication
     * @param serverURL the servers <code>ChannelURL</code>
     * @param mux the <code>MUX</code> this connection belongs to
     */
    public Connection(Socket s, ChannelURL serverURL, MUX mux) {
        
        this(mux);
        senderURL_ = serverURL;
        try {
            socket_ = s;
            dos_ = new DataOutputStream(new BufferedOutputStream(
                    socket_.getOutputStream(), 4096));
            dis_ = new DataInputStream(socket_.getInputStream());
            mux_ = mux;
            s.getInetAddress().getHostAddress();
            s.getPort();
            synchronized (clientCountSync_) {
                // The first server connection gets rep 0, the next 1, and so on.
                rep_ = new Integer(clientCount_++);
            }
            connectedTo_ = new ChannelURL("ibus:MUX://" + rep_ + "/client");
        } catch (Exception e) {
            log_.panic("Connection(Socket, ChannelURL, MUX)", ": internal error. ", e);
        }
        log_.info("Connection(Socket, ChannelURL, MUX)", ": rep = ", rep_);
    } //end constructor ch.ralleren.ibus.protocol.mux.Connection(Socket, ChannelURL, MUX)

    public void close(){
        try {
            // Set before the socket is closed, so that the IOException this causes in run() is
            // reported as a normal close (event 3) rather than a failure (event 4).
            close_ = true;
            socket_.close();
        } catch (Exception e) {
            log_.warn("close", e);
        }
    } //end ch.ralleren.ibus.protocol.mux.Connection.close()

    /**
     * Returns the local port to which this connection's socket is bound.
     */
    public int getLocalPort(){
        return socket_.getLocalPort();
    } //end ch.ralleren.ibus.protocol.mux.Connection.getLocalPort()

    /**
     * A connection equals the <code>Integer</code> that is equal to its <code>rep_</code>
     * (used for lookups in the connection pool)
     */
    public boolean equals(Object obj){
        // Compares against an Integer, not another Connection. Any other argument type throws
        // ClassCastException.
        Integer rep = (Integer) obj;
        return rep_.equals(rep);
    } //end ch.ralleren.ibus.protocol.mux.Connection.equals(Object)

    /**
     * Returns the hash code of <code>rep_</code>
     */
    public int hashCode(){
        // Matches Integer.hashCode of the same rep, so an Integer key lands in the same bucket as
        // the stored Connection.
        return rep_.hashCode();
    } //end ch.ralleren.ibus.protocol.mux.Connection.hashCode()

    /**
     * Returns <code>rep_</code> as string
     */
    public String toString(){
        return rep_.toString();
    } //end ch.ralleren.ibus.protocol.mux.Connection.toString()

    // ------------------------------------------------
    // send methods

    /**
     * Packs the message and writes it, with an attached JMS message if present, to the peer.
     */
    public synchronized void send(MessageEvent msg)
            throws CommunicationException {

        // The whole method holds this monitor, as do sendPullReply and the reject write in run().
        // Frames from different threads therefore never interleave on dos_. A dead peer makes the
        // message drop silently.
        if (peerDied_){
            return;
        } //end if

        if (peerDied_) {
            throw new CommunicationException("mux.Connection.push: Connection to peer is down");
        } //end if

        try {
            // Fills outData and outSize, which are written below.
            msg.packHub();
        } catch (Exception e) {
            log_.warn("push: ", "msg.pack failed: ", e);
            notifyAll();
            if (!peerDied_) {
                peerDied();
	            // Only the first failure throws. Once peerDied_ is set, later failures return
	            // quietly.
	            throw new CommunicationException(e.toString());
            } //end if

            return;
        } //end catch

        try {
            log_.junk("push: ", "sending a message");

            // Frame layout: magic byte, int length, hub bytes, then, if a JMS message is attached,
            // an int length and its bytes. The property must hold a byte[]. For example, a
            // 100-byte hub message with no JMS part takes 1 + 4 + 100 = 105 bytes.
            Object m = msg.getProperties().get("PROP_JMS_MESSAGE"); 
            if (m != null) {
                dos_.writeByte(MAGICBYTE_MSRV411_MSG);
            } //end if
            else {
                dos_.writeByte(MAGICBYTE_MSRV411_NOMSG);
            } //end else
        	// write the HubMessage
            int outsz = msg.outSize();
            dos_.writeInt(outsz);
	        dos_.write(msg.outData(), 0, outsz);
            if (m != null) {
                byte[] theMessage = (byte[]) m;
                dos_.writeInt(theMessage.length);
                dos_.write(theMessage, 0, theMessage.length);
            } //end if
            // Until this flush the frame may still sit in the 4096-byte buffer.
            dos_.flush();
        } //end try
        catch (IOException e) {
            log_.info("push: ", "cannot send (push) to receiver");
            notifyAll();
            if (!peerDied_) {
                peerDied();
                throw new CommunicationException("cannot send (push) to receiver");
            } //end if
            return;
        } //end catch
    } //end ch.ralleren.ibus.protocol.mux.Connection.send(MessageEvent)

    /**
     * Writes an already packed pull reply to the peer.
     */
    public synchronized void sendPullReply(MessageEvent reply) throws
        CommunicationException
    {
        // write the HubMessage
        int outsz = reply.outSize();
        try {
            // The reply must already be packed. It always goes out without a JMS part.
            dos_.writeByte(MAGICBYTE_MSRV411_NOMSG);
            dos_.writeInt(outsz);
            dos_.write(reply.outData(), 0, outsz);
            dos_.flush();
        } catch (IOException io) {
            log_.info(
                "sendPullReply: cannot send reply. Most probably the receiver died.");
            notifyAll();
            if (!peerDied_) {
                peerDied();
                throw new CommunicationException("receiver died");
            }
        }
    }


    // ------------------------------------------------
    // run methods

    /**
     * Lets the connection run and read data from the socket.
     * The data is eventually converted into an internal MessageEvent, as described
     * by the HUB protocol.
     * In case there is a protocol error, the peer gets closed.
     * This method only gets terminated if the peer dies or a protocol error occurs.
     */
    public void run() {

        // process requests inside a loop while connection is alive.
        for (;;) {
            MessageEvent msg;
            byte[] buf;
            byte[] jmsMessage = null;
            Integer totalMessageSize = null;
            try {
                // Blocks until a byte arrives. End of stream raises EOFException, which is handled
                // as an IOException below.
                int magicByte = dis_.readByte();
                boolean jmsMessageFollows = false;
                switch (magicByte) {
                // Bytes 1 to 6 come from older protocols. The peer is closed and reported as
                // failed, with no reply sent.
                case CMD_DATA:
                    log_.warn("run: ", "Client with old version rejected.");
                    socket_.close();
                    signalDecease();
                    return;
                case CMD_SUSPEND:
                    log_.warn("run: ", "Client with old version rejected.");
                    socket_.close();
                    signalDecease();
                    return;
                case CMD_RESUME:
                    log_.warn("run: ", "Client with old version rejected.");
                    socket_.close();
                    signalDecease();
                    return;
                case CMD_BYPASS:
                    log_.warn("run: ", "Client with old version rejected.");
                    socket_.close();
                    signalDecease();
                    return;
                case MAGICBYTE_MSRV31:
                    log_.warn("run: ", "Client with version 4.0 rejected.");
                    socket_.close();
                    signalDecease();
                    return;
                case MAGICBYTE_MSRV41:
                    log_.warn("run: ", "Client with version 4.1 rejected.");
                    socket_.close();
                    signalDecease();
                    return;
                case MAGICBYTE_MSRV411_NOMSG:
                    jmsMessageFollows = false;
                    break;
                case MAGICBYTE_MSRV411_MSG:
                    jmsMessageFollows = true;
                    break;
                case MAGICBYTE_KILLFROMSERVER:
                    if (true == mux_.isClient()) {
                        log_.panic("run: ", "Got a kill from the server. iBus//MessageServer version not compatible with client version.");
                        break;
                    } //end if
                    else {
                        log_.warn("run: ", "Client with newer version rejected.");
                        socket_.close();
                        signalDecease();
                        return;
                    } //end else
                default:
                    if (true == mux_.isClient()) {
                        log_.panic("run: ", "Got a kill from the server. iBus//MessageServer version not compatible with client version.");
                        return;
                    } //end if
                    else {
                        // Holds the monitor so the kill byte cannot interleave with a frame sent
                        // by another thread.
                        synchronized (this) {
                            log_.warn("run: ", "Client with newer version rejected.");
                            // Tells the peer that the version was rejected; a client of this class
                            // logs this when it reads the byte.
                            dos_.writeByte(MAGICBYTE_KILLFROMSERVER);
                            dos_.flush();
                            socket_.close();
                            signalDecease();
                            return;
                        } //end synchronized
                    } //end else
                } //end switch

                // read the MessageData
                int bufsz = dis_.readInt();
                // Checked before allocating, so a corrupt length cannot allocate an oversized
                // array. A negative length would otherwise throw NegativeArraySizeException.
                if ((bufsz > iMaxMessageSize_) || (bufsz < 0)) {
                    log_.warn("run: ", "peer is sending corrupted data. (" + bufsz + " bytes) expected " + iMaxMessageSize_ + ". Terminating connection.");
                    socket_.close();
                    signalDecease();
                    return;
                } //end if
                // On the client side this records the hub size. It is replaced by the JMS length
                // if a JMS part follows.
                if (true == mux_.isClient()) {
                    totalMessageSize = new Integer(bufsz);
                } //end if

                buf = new byte[bufsz];
                // Blocks until all bufsz bytes are read. End of stream midway raises an
                // IOException.
                dis_.readFully(buf);

                if (jmsMessageFollows == true) {
                    // read the length and allocate a corresponding packet
                    int len = dis_.readInt();

                    if ((len > iMaxMessageSize_) || (len < 0)) {
                        log_.warn("run: ", "client is exceeding maximum message size. (" + len + " bytes) current maximum (" + iMaxMessageSize_ + " bytes), Terminating connection.");
                        socket_.close();
                        signalDecease();
                        return;
                    } //end if

                    if (true == mux_.isClient()) {
                        totalMessageSize = new Integer(len);
                    } //end if
                    else
                    {
                        //receiving and handling jms message
                        boolean bNoSpace = false;

                        //critical section
                        synchronized (oTheMemoryCounterGard_) {
                            // Fast path. For example, with a threshold of 10,000,000, a counter of
                            // 9,500,000 and len 400,000, the sum 9,900,000 is below the threshold
                            // and is admitted; with len 600,000 the slow path is taken.
                            if ((iTheMemoryCounter_ + len) < iMemoryThreshold_) {
                                iTheMemoryCounter_ += len;
                            } //end if
                            else
                                bNoSpace = true;
                        } //end synchronized

                        //outside of critical section
                        if (bNoSpace == true) {
                            int iCount = 0;
                            // Waits at most iSleepCount_ times iSleepInterval_ ms, for example 5 ×
                            // 1000 ms ≈ 5 s, while used memory plus len reaches the limit. No
                            // further input is read from this socket meanwhile.
                            while ((iMaxPercentJava_MX_ <= (MemoryHelper.getUsedMemoryBytes() + len)) && (iCount++ < iSleepCount_)) {
                                log_.warn(new StringBuffer().append("Insufficient memory available to read message of '").append(len).append("' bytes. [").append(iCount).append("] ").toString());
                                try {
                                    Thread.currentThread();
                                    Thread.sleep(iSleepInterval_);
                                } //end try
                                catch (Exception e) {
                                    log_.panic("run: ", ": sleep: ", e);
                                } //end catch
                            } //end while

                            //critical section
                            //no space for waiting at all, check if the message will be able to be read (currently)
                            synchronized (oTheMemoryCounterGard_) {
                                //get the memory has not been used
                                iCount = (iMaxPercentJava_MX_ - MemoryHelper.getUsedMemoryBytes());
                                //get the correct memoryCounter - previously assigned unused memory will be reassigned
                                iTheMemoryCounter_ = Math.max((iMemoryThreshold_ - iCount), 0);

                                // Admitted only if len is strictly below the free amount.
                                if (len < iCount) {
                                    iTheMemoryCounter_ += len;
                                    bNoSpace = false;
                                } //end if
                                else
                                    bNoSpace = true;
                            } //end synchronized

                            if (bNoSpace == true) {
                                log_.warn(new StringBuffer().append("Insufficient memory available to read message of '").append(len).append("' bytes. Terminating connection.").toString());
                                socket_.close();
                                signalDecease();
                                return;
                            } //end if
                        } //end if
                    } //end else

                    jmsMessage = new byte[len];
                    dis_.readFully(jmsMessage);
                } //end if

                log_.junk("run: ", "got a message");
            } //end try
            catch (IOException i) {
                log_.info("run: ", "Got IOException, signalling decease. ", i);
                // After close() this counts as a normal close (3); otherwise it counts as a
                // failure (4).
                signalDecease(!close_);
                return;
            } //end catch

            // Unpack the MessageEvent from the data buffer
            try {
                msg = new MessageEvent(mux_.getStack());
                msg.unpackHub(buf, buf.length);
                buf = null;
                if (true == mux_.isClient()) {
                    msg.setSender(senderURL_);
                } //end if
                else {
                    msg.setSender(connectedTo_);
                } //end else

                if (jmsMessage != null) {
                    msg.getProperties().put("PROP_JMS_MESSAGE", jmsMessage);
                    jmsMessage = null;
                } //end if

                if (true == mux_.isClient()) {
                    // The size is the last length read: the JMS length if a JMS part came,
                    // otherwise the hub length.
                    msg.getProperties().put("PROP_JMS_MESSAGE_SIZE", totalMessageSize);
                } //end if
            } //end try
            catch (Exception e) {
                log_.info("run: ", "Got Exception, signalling decease. ", e);
                signalDecease();
                return;
            } //end catch

            // Only types 1, 2 and 4 are handled; any other type ends the connection.
            switch (msg.getMsgType()) {

            case 1: // data message
                muxAbove_.upHandleEvent(msg);
                break;

            case 2: // pull request
                log_.info(
                    "run: ",
                    "got a pull request for channel ",
                    msg.getDestination());
                // Attaches this connection to the request so the layer above can reach it, for
                // example to answer through sendPullReply.
                msg.getEvent().setParam(this);
                setMsgProperties(msg);
                PullContext pc;
                try {
                    pc = new PullContext();
                    pc.readExternal(msg.inDataStream());
                    msg.setPullContext(pc);
                } catch (Exception e) {
                    log_.warn("run: ", "obtaining PullContext: ", e);
                    signalDecease();
                    return;
                }
                muxAbove_.upHandleEvent(msg);
                break;

            case 4: // pull reply
                pc = new PullContext();
                try {
                    pc.readExternal(msg.inDataStream());
                } catch (Exception e) {
                    log_.warn("run: ", "cannot deserialize PullContext: ", e);
                    signalDecease();
                    return;
                }
                Outstanding outst;
                // Replies are matched to the waiting pull by the sender ID in their PullContext. A
                // reply with no match ends the connection.
                if ((outst = mux_.getOutstanding(pc.getSenderID())) == null) {
                    log_.warn(
                        "run: ",
                        "cannot locate ",
                        "Outstanding for " + pc.getSenderID());
                    signalDecease();
                    return;
                }
                // Added before signalling, so the woken caller finds it in getReplies.
                outst.addReply(msg);
                // May block this reader thread until the pulling thread has entered
                // waitForReplies.
                outst.signalReply();
                break;

            default:
                log_.warn(
                    "run: ",
                    ": unknown message type: " + msg.getMsgType());
                signalDecease();
                return;
            } // switch

        } // loop forever
    } // end ch.ralleren.ibus.protocol.mux.Connection.run()

    /**
     * Does additional processing on the message's protcoment properties.
     * (does nothing by default)
     * @param msg the <code>MessageEvent</code> to process
     */
    protected void setMsgProperties(MessageEvent msg) {
    }

    // ------------------------------------------------
    // private methods

    private void signalDecease() {
        signalDecease(true);
    } //end ch.ralleren.ibus.protocol.mux.Connection.signalDecease()

    private void signalDecease(boolean died) {
        // WARNING
        // Only the notification and the flag update are synchronized,
        // not the whole function, to avoid synchronization problems.
        synchronized (this) {
            notifyAll();
            // Only the first call sends the event. Later calls still wake waiters but return here.
            if (peerDied_) {
                return;
            }
            peerDied_ = true;
        }

        try {
            if (socket_ != null)
                socket_.close();
        } catch (java.io.IOException ioe) {
            log_.warn(
                new StringBuffer()
                    .append("signalDecease: (a) IOException: ")
                    .append(ioe)
                    .toString());
        }

        // 4: connection failed, 3: connection closed
        ConnectionEvent ce =
            new ConnectionEvent(connectedTo_, died ? 4 : 3);
        ProtocolSignalEvent sig =
            new ProtocolSignalEvent(mux_.getStack(), senderURL_, ce, mux_);

        log_.info("signalDecease: destination: ", senderURL_, ". Failed: ", connectedTo_);
        mux_.upHandleEvent(sig);
    } //end ch.ralleren.ibus.protocol.mux.Connection.signalDecease(boolean)

    /**
     * Marks the connection dead without sending a ConnectionEvent upward; the callers throw to
     * their own caller instead.
     */
    private synchronized void peerDied() {
        peerDied_ = true;
        notifyAll();
    } //end ch.ralleren.ibus.protocol.mux.Connection.peerDied()

    public void startThread(){
        inputThread_ = new SafeThread(this, "Socket Reader");
        // A daemon reader does not keep the JVM alive.
        inputThread_.setDaemon(true);
        inputThread_.setPriority(Thread.MAX_PRIORITY);
        inputThread_.start();
    } //end ch.ralleren.ibus.protocol.mux.Connection.startThread()

} //end class ch.ralleren.ibus.protocol.mux.Connection
