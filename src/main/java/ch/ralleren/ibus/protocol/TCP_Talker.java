/*
 * Writes messages to this endpoint's connected receivers using the framing TCP_ListenerThread
 * reads: a 4-byte big-endian length followed by the packed bytes. push sends to every open stream
 * and closes any that fail; pull marks the request as type 2, tries streams in turn until one
 * returns a complete reply, and unpacks that single reply. Both methods are synchronized and use
 * nextCnt_, ostream_ and istream_ from TCP_Endpoint, checking nextCnt_ again after their loops so
 * that losing every receiver ends in a CommunicationException.
 */
package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.NotRegisteredException;
import ch.ralleren.ibus.protocol.event.MessageEvent;

import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

class TCP_Talker extends TCP_Endpoint {
    protected TCP_Talker(Socket cnt, TCP tcp) {
        super(cnt, tcp);
    }

    protected TCP_Talker(ServerSocket srv, TCP tcp) {
        super(srv, tcp);
    }

    protected synchronized void push(MessageEvent msg)
            throws CommunicationException, NotRegisteredException {
        // Fails before packing when there is no receiver at all.
        if (nextCnt_ == 0) {
            TCP.log_.info("push: receiver failed");
            throw new CommunicationException("receiver failed");
        }
        try {
            // Packing happens once, and the same outData bytes are written to every receiver.
            msg.pack();
        } catch (Exception e) {
            TCP.log_.warn("push: msg.pack failed: ", e);
            throw new CommunicationException(e.toString());
        }
        for (int i = 0; i < nextCnt_; i++) {
            try {
                TCP.log_.junk("push: sending a posting");
                // size prefix, big-endian
                int outsz = msg.outSize();
                // Shifting and masking splits the size into four bytes, high byte first; outsz 300
                // is sent as 0, 0, 1, 44.
                ostream_[i].write(outsz >>> 24 & 0xff);
                ostream_[i].write(outsz >>> 16 & 0xff);
                ostream_[i].write(outsz >>> 8 & 0xff);
                ostream_[i].write(outsz >>> 0 & 0xff);
                ostream_[i].write(msg.outData(), 0, msg.outSize());
            } catch (IOException e) {
                TCP.log_.info("push: receiver failed? ", e);
                // A write failure closes only that receiver, and the loop goes on to the next.
                closeOne(i);
            }
        }
        // An exception is raised only when no receiver is left after the sends.
        if (nextCnt_ == 0) {
            throw new CommunicationException("no receiver");
        }
    }

    protected synchronized MessageEvent[] pull(MessageEvent request)
            throws CommunicationException, NotRegisteredException {
        if (nextCnt_ == 0) {
            TCP.log_.info("pull: receiver failed");
            throw new CommunicationException("receiver failed");
        }
        // message type 2 is a pull request
        request.setMsgType(2);
        try {
            request.pack();
        } catch (Exception e) {
            TCP.log_.warn("pull: request.pack failed: ", e);
            throw new CommunicationException(e.toString());
        }
        byte[] buf = null;
        for (int i = 0; i < nextCnt_; i++) {
            try {
                TCP.log_.junk("pull: sending a request");
                // size prefix, big-endian
                int outsz = request.outSize();
                ostream_[i].write(outsz >>> 24 & 0xff);
                ostream_[i].write(outsz >>> 16 & 0xff);
                ostream_[i].write(outsz >>> 8 & 0xff);
                ostream_[i].write(outsz >>> 0 & 0xff);
            } catch (IOException io) {
                TCP.log_.warn("pull: cannot write to server ",
                        "(server failed?): ", io);
                closeOne(i);
                // If the size prefix cannot be written, the request is not sent on this stream and
                // the next receiver is tried.
                continue;
            }
            try {
                ostream_[i].write(request.outData(), 0, request.outSize());
                // Flushing pushes the request out before this thread blocks reading the reply.
                ostream_[i].flush();
                int ch1 = istream_[i].read();
                int ch2 = istream_[i].read();
                int ch3 = istream_[i].read();
                int ch4 = istream_[i].read();
                // read returns -1 at end of stream, so OR-ing the four values is negative if any
                // of them hit EOF.
                if ((ch1 | ch2 | ch3 | ch4) < 0) throw new EOFException("reading message size");
                // Rebuilds the big-endian size; bytes 0, 0, 1, 44 give 300.
                int bufsz = (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
                TCP.log_.junk("pull: msg len: " + bufsz);
                // A first byte of 128 or more makes the int negative, and that is rejected here.
                if (bufsz < 0) throw new IOException("invalid message size: " + bufsz);
                // Same growth as the listener: start at no more than 64 KiB and double, capped at
                // bufsz, only as data arrives.
                buf = new byte[Math.min(bufsz, 65536)];
                int index = 0;
                while (index < bufsz) {
                    if (index == buf.length) {
                        buf = Arrays.copyOf(buf, (int) Math.min((long) bufsz, 2L * buf.length));
                    }
                    int nread = istream_[i].read(buf, index, buf.length - index);
                    if (nread < 0) throw new EOFException("reading message");
                    index += nread;
                }
                TCP.log_.junk("pull: got a reply");
                // The first complete reply ends the loop, and the remaining receivers are not
                // asked.
                break;
            } catch (IOException io) {
                TCP.log_.warn("pull: cannot read from server ",
                        "(server failed?): ", io);
                closeOne(i);
            }
        }
        if (nextCnt_ == 0) {
            throw new CommunicationException("no receiver");
        }
        try {
            // pull always returns exactly one reply, taken from the receiver that answered.
            MessageEvent[] replies = new MessageEvent[1];
            replies[0] = new MessageEvent(tcp_.getStack());
            replies[0].unpack(buf, buf.length);
            return replies;
        } catch (Exception e) {
            TCP.log_.warn("pull: cannot unpack message: ", e);
            throw new CommunicationException("cannot unpack message: " + e);
        }
    }
}
