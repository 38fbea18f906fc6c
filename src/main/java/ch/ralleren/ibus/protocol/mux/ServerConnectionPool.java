package ch.ralleren.ibus.protocol.mux;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.protocol.MUX;
import ch.ralleren.ibus.protocol.ServerSocketFactory;
import ch.ralleren.ibus.util.InetHelper;
import ch.ralleren.util.log.Log;
import ch.ralleren.util.thread.SafeThread;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

/**
 * Accepts client connections on a server socket.
 * This class is multithreaded. Whenever a new client connects, a new Connection and a
 * thread to handle it will be created.
 */
public class ServerConnectionPool implements Runnable{

    /**
     * The log reference associated with this class
     */    
    public static final Log log_ = Log.getLog("mux.ServerConnectionPool", false);

    /**
     * To make things easier we also save the corresponding
     * ChannelURL that was creating the server pool
     */
    private ChannelURL serverURL_;
    

    /**
     * The socket used by the server
     */                          
    private ServerSocket srvSocket_;

    /**
     * All connections are stored in an internal Map object. They can be looked up by their
     * <code>rep_</code> Integer
     */
    private Hashtable pool_ = new Hashtable();

    /**
     * If set to <code>true<code>, the server will accept new connections and add a new Connection object
     * to the pool object
     */
    private boolean keepRunning_ = true;

    /**
     * The mux that this ServerConnectionPool belongs to
     */
    private MUX mux_;

    /**
     * The thread used to permanently accept requests
     */
    private Thread thread_;

    /**
     * The <code>ServerSocketFactory</code> used for
     * establishing new connections to the server
     */
    private ServerSocketFactory fact_;

    /**
     * Constructor to create a new Server Connection Pool
     * @param channel the channel whose address parameter gives the port to listen on
     */
    public ServerConnectionPool(ChannelURL channel, ServerSocketFactory fact, MUX mux) throws CommunicationException {
        serverURL_ = channel;
        mux_ = mux;
        fact_ = fact;
        // The port comes from the channel's address parameter.
        int port = InetHelper.getPort(channel.getAddressParam());

        log_.info("ServerConnectionPool: ", "creating server socket for port number: "+port);
        try {
            srvSocket_ = fact.createServerSocket(port);
        } //end try
        catch (Exception e) {
            log_.warn("ServerConnectionPool: ", "Cannot create server socket: "+e);
            log_.info("ServerConnectionPool: ", e);
            throw new CommunicationException(e.toString());
        } //end catch

        // A daemon acceptor does not keep the JVM alive.
        thread_ = new SafeThread(this, "Client Connection Acceptor");
        thread_.setDaemon(true);
        thread_.start();
    } //end ch.ralleren.ibus.protocol.mux.ServerConnectionPool.ServerConnectionPool(ChannelURL, ServerSocketFactory, MUX)

    /**
     * Close the internal Server Socket (ServerSocket) and wait for the
     * accepting thread to end
     */
    public void close() throws CommunicationException {
        //shutdown the running server
        keepRunning_ = false;

        //close the internal server socket
        try {
            // Closing the socket makes the blocked accept() throw. keepRunning_ is already false,
            // so the loop then exits and join below returns.
            srvSocket_.close();
        } //end try
        catch (Exception e) {
            // If closing fails, this throws without joining the acceptor thread.
            throw new CommunicationException(e.toString());
        } //end catch

        try {
            thread_.join();
        } //end try
        catch (InterruptedException e) {
            log_.warn("close", ": join failed: ", e);
        } //end catch
    } //end ch.ralleren.ibus.protocol.mux.ServerConnectionPool.close()

    /**
     * Returns the local servers <code>ChannelURL</code>
     */
    public ChannelURL getServerURL() {
        return serverURL_;
    } //end ch.ralleren.ibus.protocol.mux.ServerConnectionPool.getServerURL()

    /**
     * Searches for a Connection-object in the <code>pool_</code>.
     * The address of the given <code>ChannelURL</code> holds the connection's
     * <code>rep_</code> number
     * @param channel the requested <code>ChannelURL</code> (of the <code>client</code>->)Connection
     * @return the Connection -object for the given <code>ChannelURL</code> <code>null</code> in
     * case the Connection could not be found
     */
    public Connection getConnection(ChannelURL channel) {
        Integer rep = new Integer(channel.getAddress());
        return (Connection) pool_.get(rep);
    } //end ch.ralleren.ibus.protocol.mux.ServerConnectionPool.getConnection(ChannelURL)

    /**
     * Removes the Connection of the given (<code>client</code>->)<code>ChannelURL</code> from the
     * <code>pool_</code> once it has closed or failed
     */
    public void removeConnection(ChannelURL channel) {
        pool_.remove(new Integer(channel.getAddress()));
    } //end ch.ralleren.ibus.protocol.mux.ServerConnectionPool.removeConnection(ChannelURL)

    /**
     * Starts the <code>ServerConnectionPool</code>.
     * This thread accepts all incoming connections and spawns new clients
     */
    public void run() {
        for (;;) {
            if (keepRunning_ == false) {
                break;
            } //end if
            Socket cntSocket;

            try {
                cntSocket = srvSocket_.accept();
            } //end try
            catch (IOException io) {
                log_.warn("run", ": accept failed: ", io);
                // A failed accept is logged and retried. After close() the flag check at the top
                // of the loop ends it.
                continue;
            } //end catch
            // good socket, create a new Connection
            Connection clientConn;
            try {
                // Same reason as on the client side: each frame is flushed whole, so Nagle's delay
                // only adds latency.
                cntSocket.setTcpNoDelay(true);
                // A MuxServerFactory may supply its own Connection, for example a subclass that
                // overrides setMsgProperties.
                if(fact_ instanceof MuxServerFactory)
                {
                    clientConn = ((MuxServerFactory) fact_).createConnection(cntSocket,serverURL_,mux_);
                } //end if
                else
                {
                    clientConn  = new Connection(cntSocket,serverURL_, mux_);
                } //end else
                log_.info("run", ": got a connection from " , clientConn);
                // The Connection is both key and value. Its equals and hashCode use rep_, so
                // getConnection can find it by an Integer.
                pool_.put(clientConn, clientConn);
                // Started only after the put, so getConnection can find the connection before its
                // first message is handled.
                clientConn.startThread();
            } //end try
            catch (Exception e) {
                log_.warn("run", ": cannot create Connection: ", e);
                try {
                    cntSocket.close();
                } //end try
                catch (IOException io) {
                    log_.warn("run", ": cannot close client socket: ", io);
                } //end catch
                continue;
            } //end catch
        } //end loop
    } //end ch.ralleren.ibus.protocol.mux.ServerConnectionPool.run()

} //end class ch.ralleren.ibus.protocol.mux.ServerConnectionPool
