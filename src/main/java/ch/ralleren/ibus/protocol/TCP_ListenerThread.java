/*
 * Reads length-prefixed messages from one socket on a daemon thread and passes those for a
 * subscribed topic up the protocol stack. Each loop pass calls the TCP throttle check, reads a
 * 4-byte big-endian size and then that many bytes, unpacks them into a MessageEvent, and for type
 * 2 (pull) messages attaches the socket and a PullContext before calling upHandleEvent. A read
 * failure closes the connection through the endpoint and ends the thread, while an unpack failure
 * only skips that message.
 */
package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.internal.PullContext;
import ch.ralleren.ibus.protocol.event.MessageEvent;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;

class TCP_ListenerThread extends Thread {
    private boolean acceptReady_ = false;
    private Socket socket_;
    private TCP_Endpoint endpoint_;
    private TCP tcp_;

    protected TCP_ListenerThread(Socket s, TCP_Endpoint endp, TCP tcp) {
        socket_ = s;
        endpoint_ = endp;
        tcp_ = tcp;
        // Daemon status means this thread alone never keeps the JVM running, and it must be set
        // before start().
        setDaemon(true);
    }

    public void run() {
        DataInputStream di;
        try {
            di = new DataInputStream(socket_.getInputStream());
        } catch (IOException i) {
            TCP.log_.warn("run: cannot create DataInputStream for socket: "
                    + i, ". Closing connection");
            try {
                socket_.close();
            } catch (Exception e) {
                TCP.log_.warn("run: exception on closing socket: ", e);
            }
            return;
        }
        while (true) {
            byte[] buf;
            try {
                tcp_.checkThrottle();
                // readInt takes four bytes big-endian, matching the prefix written by TCP_Talker,
                // and throws EOFException when the peer closes, which leads to the close path
                // below.
                int bufsz = di.readInt();
                if (bufsz < 0) throw new IOException("invalid message size: " + bufsz);
                // The buffer starts at no more than 64 KiB and grows only as bytes arrive, so a
                // large size claim is not allocated up front; for bufsz 200000 it goes 65536,
                // 131072, 200000.
                buf = new byte[Math.min(bufsz, 65536)];
                int index = 0;
                while (index < bufsz) {
                    if (index == buf.length) {
                        // The doubling is done in long so it cannot overflow int before being
                        // capped at bufsz.
                        buf = Arrays.copyOf(buf, (int) Math.min((long) bufsz, 2L * buf.length));
                    }
                    // read may return fewer bytes than asked, so the loop keeps going until index
                    // reaches bufsz.
                    int nread = di.read(buf, index, buf.length - index);
                    if (nread < 0) throw new EOFException("reading message");
                    index += nread;
                }
                TCP.log_.junk("run: got a message");
            } catch (IOException i) {
                TCP.log_.info("run: cannot read message for socket: " + i,
                        ". Client terminated. Closing connection");
                endpoint_.closeOne(socket_);
                return;
            }
            TCP.log_.junk("run: read " + buf.length, " bytes from socket");
            MessageEvent msg;
            try {
                msg = new MessageEvent(tcp_.getStack());
                // After the loop buf.length equals bufsz, so the whole buffer is the message.
                msg.unpack(buf, buf.length);
            } catch (Exception e) {
                TCP.log_.warn("run: cannot unpack message: ", e);
                continue;
            }
            if (endpoint_.isSubscribedTo(msg.getDestination().getTopic())) {
                // message type 2 is a pull request
                if (msg.getMsgType() == 2) {
                    TCP.log_.info("run: got a pull request");
                    msg.getEvent().setParam(socket_);
                    try {
                        PullContext pc = new PullContext();
                        // If the PullContext cannot be read, the failure is only logged and the
                        // event still goes up without a context.
                        pc.readExternal(msg.inDataStream());
                        msg.setPullContext(pc);
                    } catch (ClassNotFoundException ce) {
                        TCP.log_.warn("upHandleEvent: obtaining PullContext: ", ce);
                    } catch (IOException ie) {
                        TCP.log_.warn("upHandleEvent: obtaining PullContext: ", ie);
                    }
                }
                TCP.log_.junk("run: got message from ", msg.getSender(),
                        " for topic ", msg.getDestination());
                tcp_.upHandleEvent(msg.getEvent());
            } else {
                TCP.log_.info("run: got message from ", msg.getSender(),
                        " for topic " + msg.getDestination(),
                        " I'm not subscribed to. The talker is using a wrong URL");
            }
        }
    }
}
