package ch.ralleren.ibus.protocol;

import java.net.ServerSocket;
import java.net.Socket;

/**
 * Receives frames on every connection. The accept loop of TCP_Endpoint gives each accepted
 * socket its own TCP_ListenerThread; a connected client socket gets its thread here.
 */
class TCP_Listener extends TCP_Endpoint {
    protected TCP_Listener(Socket cnt, TCP tcp) {
        super(cnt, tcp);
        rcvThreads_[0] = new TCP_ListenerThread(cnt, this, tcp);
        rcvThreads_[0].setPriority(Thread.MAX_PRIORITY);
        rcvThreads_[0].start();
    }

    protected TCP_Listener(ServerSocket srv, TCP tcp) {
        super(srv, tcp);
    }
}
