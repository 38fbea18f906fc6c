/*
 * Carries where and to whom a pull reply goes: a sender ID, an optional reply channel, and the
 * reply object itself. The constructor used sets two flags telling which parts are absent.
 * writeExternal and readExternal encode that choice as a leading type byte (1 none, 2 sender only,
 * 3 sender and channel) followed by those parts. After reading, the sender ID exists only as raw
 * bytes until getSenderID decodes it.
 */
package ch.ralleren.ibus.internal;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.NoReply;
import ch.ralleren.util.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Stores the information for a pull reply: sender ID, reply channel
 * and the reply object.
 */
public class PullContext {

    /**
     * Logger.
     */
    public static final Log log_ = Log.getLog("PullContext");

    private transient String      senderID_;
    private transient ChannelURL  replyChannel_;
    /**
     * Sender ID bytes in the platform default charset, cached by writeExternal or filled by
     * readExternal.
     */
    private transient byte []     representation_;
    private transient boolean     noSenderID_;
    private transient boolean     noChannel_;
    /**
     * Stays the shared NoReply instance until setObject is called.
     */
    private transient Object      reply_ = NoReply.getInstance();

        static final long serialVersionUID = -454401723299220570L;

    /** Constructs a Reply Context for pull replies. */
    public PullContext(String senderID, ChannelURL replyChannel) {
        noSenderID_ = false;
        noChannel_ = false;
        senderID_ = senderID;
        replyChannel_ = replyChannel;
    }

    /** Constructs a Reply Context for pull replies. */
    public PullContext(String senderID) {
        noSenderID_ = false;
        noChannel_ = true;
        senderID_ = senderID;
        replyChannel_ = ChannelURL.NULL_URL;
    }

    /** Constructs a Reply Context for pull replies. */
    public PullContext() {
        noSenderID_ = true;
        noChannel_ = true;
        senderID_ = null;
        replyChannel_ = ChannelURL.NULL_URL;
    }

    public String getSenderID() {
        // Decoded lazily with the default charset; when no sender is expected it stays null.
        if (senderID_ == null && noSenderID_ == false) {
            senderID_ = new String(representation_);
        }
        return senderID_;
    }

    public ChannelURL getReplyChannel() {
        return replyChannel_;
    }

    public void writeExternal(DataOutputStream out) throws IOException {

        // Example: sender "ab" with no channel writes byte 2, int 2, then the encoded bytes, 7
        // bytes in all when each char encodes to one byte.
        if (noSenderID_ && noChannel_) {
            out.writeByte(1);
        } else if (noChannel_) {
            out.writeByte(2);
            if (representation_ == null) {
                representation_ = senderID_.getBytes();
            }
            out.writeInt(representation_.length);
            out.write(representation_);
        } else {
            out.writeByte(3);
            if (representation_ == null) {
                representation_ = senderID_.getBytes();
            }
            out.writeInt(representation_.length);
            out.write(representation_);

            // The channel follows the sender bytes, the order in which readExternal reads them
            // back.
            replyChannel_.writeExternal(out);
        }
    }

    public void readExternal(DataInputStream in) throws IOException, ClassNotFoundException  {
        byte type = in.readByte();
        int len;

        switch (type) {
        case 1:
            noChannel_ = true;
            noSenderID_ = true;
            break;
        case 2:
            noSenderID_ = false;
            noChannel_ = true;
            len = in.readInt();
            representation_ = readBytes(in, len);
            break;

        case 3:
            noChannel_ = false;
            noSenderID_ = false;
            len = in.readInt();
            representation_ = readBytes(in, len);
            // A fresh ChannelURL is filled from the stream rather than reusing the one set at
            // construction.
            replyChannel_ = new ChannelURL();
            replyChannel_.readExternal(in);
            break;
        default:
            log_.panic("readExternal" , ": internal error");
        }
    }

    /**
     * Reads exactly len bytes in pieces of at most 8192, so a huge length from the stream costs
     * memory only as data really arrives. A len of 0 gives an empty array, a negative len an
     * IOException, and early end of input an EOFException.
     */
    private static byte[] readBytes(DataInputStream in, int len) throws IOException {
        if (len < 0) {
            throw new IOException("readExternal: invalid length " + len);
        }
        int chunkSize = Math.min(len, 8192);
        ByteArrayOutputStream bo = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = len;
        while (remaining > 0) {
            // read may return fewer bytes than asked, so the loop goes on until remaining reaches
            // zero.
            int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0) {
                throw new EOFException();
            }
            bo.write(chunk, 0, n);
            remaining -= n;
        }
        return bo.toByteArray();
    }

    public void setObject(Object obj) {
        reply_ = obj;
    }

    public Object getObject() {
        return reply_;
    }
}
