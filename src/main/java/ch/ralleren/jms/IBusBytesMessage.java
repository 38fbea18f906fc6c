/*
 * Implements a JMS bytes message whose body is a big-endian primitive stream kept in memory. While
 * writable, each write goes through a DataOutputStream into a ByteArrayOutputStream. reset() or
 * preparePublish() snapshots that buffer into the bytes_ array and switches to read mode, and the
 * first read then lazily opens a DataInputStream over the snapshot. checkInvariants() enforces
 * which of the stream pairs may exist in each mode, and writeExternal/readExternal carry the
 * snapshot as a length-prefixed block after the superclass fields.
 */
package ch.ralleren.jms;

import ch.ralleren.util.ByteArray;
import ch.ralleren.util.DataExternalizable;
import ch.ralleren.util.log.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageNotReadableException;

/** BytesMessage JMS implementation.
  */

public class IBusBytesMessage extends IBusMessage
    implements BytesMessage, DataExternalizable {

    /**
     * Shared by all instances; error() and readExternal use it for warnings.
     */
    private static final Log log_ = Log.getLog("IBusBytesMessage");

    // Sending mode
    private transient DataOutputStream out_ = null;
    /**
     * Write-mode pair: out_ wraps bytesOut_, and both are non-null exactly while the message is
     * writable.
     */
    private transient ByteArrayOutputStream bytesOut_ = null;

    // Reading mode
    private transient DataInputStream in_ = null;
    /**
     * Read-mode pair over bytes_; both stay null until checkReadable or readExternal opens them.
     */
    private transient ByteArrayInputStream bytesIn_ = null;

    // Reading and sending modes
    private ByteArray bytes_ = null;

    //create message
    public IBusBytesMessage() throws JMSException {
        super();
        // Creates the output pair so a new message meets the write-mode invariants from the start.
        clearBody();
    }

    /**
     * A copy reads the body from its start through its own input stream.
     */
    public Object clone() throws CloneNotSupportedException {
        // The fields come from super.clone and are then adjusted below.
        IBusBytesMessage copy = (IBusBytesMessage) super.clone();
        if (bytes_ != null) {
            // Dropping the copy's input streams makes its first read open a new stream on bytes_
            // at position 0, independent of this message's read position.
            copy.in_ = null;
            copy.bytesIn_ = null;
        }
        if (bytesOut_ != null) {
            // The copy gets its own buffer holding the bytes written so far, so later writes to
            // either message do not reach the other.
            byte[] written = bytesOut_.toByteArray();
            copy.bytesOut_ = new ByteArrayOutputStream();
            copy.bytesOut_.write(written, 0, written.length);
            copy.out_ = new DataOutputStream(copy.bytesOut_);
        }
        return copy;
    }

    public String toString() {
        String s = super.toString();
        if (bytes_!=null) {
            s += ": bytes = {";
            // Each byte prints as a signed decimal, so a body {1, 255} shows as ": bytes = { 1 -1
            // }".
            byte[] data = bytes_.data();
            for (int i=0; i < data.length; i++) {
                s += " ";
                s += Byte.toString(data[i]);
            }
            s += " }";
        } else {
            s += ": bytes = null (unavailable until reset)";
        }
        return s;
    }

    public boolean equals(Object o) {
        if (o == null) return false;
        if (!(o instanceof IBusBytesMessage)) return false;
        IBusBytesMessage msg2 = (IBusBytesMessage)o;
        // Equality holds only when both messages have a stored byte array and ByteArray.equals
        // accepts them; messages still being written compare unequal.
        if (bytes_ == null && msg2.bytes_ == null) return false;
        if (bytes_ == null || msg2.bytes_ == null ) return false;
        return (bytes_.equals(msg2.bytes_));
    }

    // **************************************************************
    // Methods for writing message body
    // **************************************************************

    protected void checkWriteable() throws JMSException {
        // bytes_ is cleared only if both checks pass, so the body then comes solely from the
        // output stream until the next reset.
        checkInvariants();
        super.checkWriteable();
        bytes_ = null;
    }

    // **************************************************************
    // Methods for reading message body
    // **************************************************************

    private void checkReadable()
        throws MessageNotReadableException, JMSException {

        // Fails with IBusJMSInternalException if the stream fields disagree with the current mode.
        checkInvariants();
        if (getWriteable()) {
            throw new MessageNotReadableException
                ("BytesMessage not readable.");
        }
        // Lazily opens the read streams on the snapshot; invariants guarantee bytes_ is set when
        // bytesIn_ is null.
        if (bytesIn_ == null) {
            bytesIn_ = new ByteArrayInputStream(bytes_.data());
            in_ = new DataInputStream(bytesIn_);
        }
    }

    public boolean readBoolean()
        throws JMSException {

        checkReadable();
        try {
            // Every typed reader follows this pattern: end of data becomes MessageEOFException,
            // and any other IOException becomes IBusJMSIOException, with the cause linked.
            return in_.readBoolean();
        }
        catch (EOFException eof) {
            MessageEOFException je =
                new MessageEOFException("readBoolean: at end of file");
            je.setLinkedException(eof);
            throw je;
        }
        catch(IOException e) {
            JMSException je =
                new IBusJMSIOException("readBoolean: " + e.getMessage());
            je.setLinkedException(e);
            throw je;
        }
    }

    public byte readByte()
        throws JMSException {

        checkReadable();
        try {
            return in_.readByte();
        }
        catch (EOFException eof) {
            MessageEOFException je =
                new MessageEOFException("readByte: at end of file");
            je.setLinkedException(eof);
            throw je;
        }
        catch(IOException e) {
            JMSException je =
                new IBusJMSIOException("readByte: " + e.getMessage());
            je.setLinkedException(e);
            throw je;
        }
    }

    public short readShort()
        throws JMSException {

        checkReadable();
        try {
            return in_.readShort();
        }
        catch (EOFException eof) {
            MessageEOFException je =
                new MessageEOFException("readShort: at end of file");
            je.setLinkedException(eof);
            throw je;
        }
        catch(IOException e) {
            JMSException je =
                new IBusJMSIOException("readShort: " + e.getMessage());
            je.setLinkedException(e);
            throw je;
        }
    }

    public char readChar()
        throws JMSException {

        checkReadable();
        try {
            return in_.readChar();
        }
        catch (EOFException eof) {
            MessageEOFException je =
                new MessageEOFException("readChar: at end of file");
            je.setLinkedException(eof);
            throw je;
        }
        catch(IOException e) {
            JMSException je =
                new IBusJMSIOException("readChar: " + e.getMessage());
            je.setLinkedException(e);
            throw je;
        }
    }

    public int readInt()
        throws JMSException {

        checkReadable();
        try {
            // Values are big-endian, so body bytes 0,0,1,0 read back as 256.
            return in_.readInt();
        }
        catch (EOFException eof) {
            MessageEOFException je =
                new MessageEOFException("readInt: at end of file");
            je.setLinkedException(eof);
            throw je;
        }
        catch(IOException e) {
            JMSException je =
                new IBusJMSIOException("readInt: " + e.getMessage());
            je.setLinkedException(e);
            throw je;
        }
    }

    public long readLong()
        throws JMSException {

        checkReadable();
        try {
            return in_.readLong();
        }
        catch (EOFException eof) {
            MessageEOFException je =
                new MessageEOFException("readLong: at end of file");
            je.setLinkedException(eof);
            throw je;
        }
        catch(IOException e) {
            JMSException je =
                new IBusJMSIOException("readLong: " + e.getMessage());
            je.setLinkedException(e);
            throw je;
        }
    }

    public float readFloat()
        throws JMSException {

        checkReadable();
        try {
            return in_.readFloat();
        }
        catch (EOFException eof) {
            MessageEOFException je =
                new MessageEOFException("readFloat: at end of file");
            je.setLinkedException(eof);
            throw je;
        }
        catch(IOException e) {
            JMSException je =
                new IBusJMSIOException("readFloat: " + e.getMessage());
            je.setLinkedException(e);
            throw je;
        }
    }

    public double readDouble()
        throws JMSException {

        checkReadable();
        try {
            return in_.readDouble();
        }
        catch (EOFException eof) {
            MessageEOFException je =
                new MessageEOFException("readDouble: at end of file");
            je.setLinkedException(eof);
            throw je;
        }
        catch(IOException e) {
            JMSException je =
                new IBusJMSIOException("readDouble: " + e.getMessage());
            je.setLinkedException(e);
            throw je;
        }
    }

    public int readBytes(byte[] value)
        throws JMSException {

        checkReadable();
        try {
	    // Returns the count actually read, which may be less than value.length, and -1 once the
	    // body is exhausted; with 10 bytes left and a 1000-byte array it returns 10, then -1.
	    return in_.read(value, 0, value.length);
        }
        catch(Exception e) {
            JMSException je =
                new IBusJMSIOException("readBytes: " + e.getMessage());
            je.setLinkedException(e);
            throw je;
        }
    }

    public int readBytes(byte[] value, int length)
        throws JMSException {

        checkReadable();
        try {
	        // A length larger than value.length makes read throw IndexOutOfBoundsException, which
	        // the catch below wraps.
	        return in_.read(value, 0, length);
        }
        catch(Exception e) {
            JMSException je =
                new IBusJMSIOException("readBytes: " + e.getMessage());
            je.setLinkedException(e);
            throw je;
        }
    }

    public int readUnsignedByte()
        throws JMSException {

        checkReadable();
        try {
            return in_.readUnsignedByte();
        }
        catch (EOFException eof) {
            MessageEOFException je =
                new MessageEOFException("readByte: at end of file");
            je.setLinkedException(eof);
            throw je;
        }
        catch(IOException e) {
            JMSException je =
                new IBusJMSIOException("readBytes: " + e.getMessage());
            je.setLinkedException(e);
            throw je;
        }
    }

    public int readUnsignedShort()
        throws JMSException {

        checkReadable();
        try {
            return in_.readUnsignedShort();
        }
        catch (EOFException eof) {
            MessageEOFException je =
                new MessageEOFException("readUnsignedShort: at end of file");
            je.setLinkedException(eof);
            throw je;
        }
        catch(IOException e) {
            JMSException je =
                new IBusJMSIOException("readUnsignedShort: " + e.getMessage());
            je.setLinkedException(e);
            throw je;
        }
    }

    public String readUTF()
        throws JMSException {

        checkReadable();
        try {
            // Expects the two-byte length prefix that writeUTF puts before the modified UTF-8
            // data.
            return in_.readUTF();
        }
        catch(EOFException eof) {
            MessageEOFException je =
                new MessageEOFException("readByte: at end of file");
            je.setLinkedException(eof);
            throw je;
        }
        catch(IOException e) {
            JMSException je =
                new IBusJMSIOException("readBytes: " + e.getMessage());
            je.setLinkedException(e);
            throw je;
        }
    }


    // **************************************************************
    // Methods for writing message body
    // **************************************************************

    public void writeBoolean(boolean value)
        throws JMSException {

        // Every writer checks write mode first, so a call after reset fails before touching the
        // stream.
        checkWriteable();
        try {
            out_.writeBoolean(value);
        }
        catch(IOException e) {
            JMSException je =
                new IBusJMSIOException("writeBoolean: " + e.getMessage());
            je.setLinkedException(e);
            throw je;
        }
    }

    public void writeByte(byte value)
        throws JMSException {

        checkWriteable();
        try {
            out_.writeByte(value);
        }
        catch(IOException e) {
            JMSException je =
                new IBusJMSIOException("writeByte: " + e.getMessage());
            je.setLinkedException(e);
            throw je;
        }
    }

    public void writeShort(short value)
        throws JMSException {

        checkWriteable();
        try {
            out_.writeShort(value);
        }
        catch(IOException e) {
            JMSException je =
                new IBusJMSIOException("writeShort: " + e.getMessage());
            je.setLinkedException(e);
            throw je;
        }
    }

    public void writeChar(char value)
        throws JMSException {

        checkWriteable();
        try {
            out_.writeChar(value);
        }
        catch(IOException e) {
            JMSException je =
                new IBusJMSIOException("writeChar: " + e.getMessage());
            je.setLinkedException(e);
            throw je;
        }
    }

    public void writeInt(int value)
        throws JMSException {

        checkWriteable();
        try {
            out_.writeInt(value);
        }
        catch(IOException e) {
            JMSException je =
                new IBusJMSIOException("writeInt: " + e.getMessage());
            je.setLinkedException(e);
            throw je;
        }
    }

    public void writeLong(long value)
        throws JMSException {

        checkWriteable();
        try {
            out_.writeLong(value);
        }
        catch(IOException e) {
            JMSException je =
                new IBusJMSIOException("writeLong: " + e.getMessage());
            je.setLinkedException(e);
            throw je;
        }
    }

    public void writeFloat(float value)
        throws JMSException {

        checkWriteable();
        try {
            out_.writeFloat(value);
        }
        catch(IOException e) {
            JMSException je =
                new IBusJMSIOException("writeFloat: " + e.getMessage());
            je.setLinkedException(e);
            throw je;
        }
    }

    public void writeDouble(double value)
        throws JMSException {

        checkWriteable();
        try {
            out_.writeDouble(value);
        }
        catch(IOException e) {
            JMSException je =
                new IBusJMSIOException("writeDouble: " + e.getMessage());
            je.setLinkedException(e);
            throw je;
        }
    }

    public void writeBytes(byte[] value)
        throws JMSException {

        checkWriteable();
        try {
            // Writes the raw bytes with no length prefix; a reader must know the count to read
            // them back.
            out_.write(value, 0, value.length);
        }
        catch(IOException e) {
            JMSException je =
                new IBusJMSIOException("writeBytes: " + e.getMessage());
            je.setLinkedException(e);
            throw je;
        }
    }

    public void writeBytes(byte[] value, int offset, int length)
        throws JMSException {

        checkWriteable();
        try {
            out_.write(value, offset, length);
        }
        catch(Exception e) {
            JMSException je =
                new IBusJMSIOException("writeBytes: " + e.getMessage());
            je.setLinkedException(e);
            throw je;
        }
    }

    /**
     * Maps supported wrapper types to the matching typed write; null and any other types,
     * including other Number subclasses such as BigDecimal, write nothing.
     */
    public void writeObject(Object value)
        throws JMSException {

        checkWriteable();
        try {
            // Number = Byte, Double, Float, Integer, Long, Short
            if (value instanceof Number) {
                if (value instanceof Byte) {
                    out_.writeByte(((Byte)value).byteValue());
                }
                else if (value instanceof Double) {
                    out_.writeDouble(((Double)value).doubleValue());
                }
                else if (value instanceof Float) {
                    out_.writeFloat(((Float)value).floatValue());
                }
                else if (value instanceof Integer) {
                    out_.writeInt(((Integer)value).intValue());
                }
                else if (value instanceof Long) {
                    out_.writeLong(((Long)value).longValue());
                }
                else if (value instanceof Short) {
                    out_.writeShort(((Short)value).shortValue());
                }
            }
            else if (value instanceof Boolean) {
                out_.writeBoolean(((Boolean)value).booleanValue());
            }
            else if (value instanceof Character) {
                out_.writeChar(((Character)value).charValue());
            }
            else if (value instanceof String) {
                // Uses the same length-prefixed encoding as writeUTF, so readUTF reads it back.
                out_.writeUTF((String)value);
            }
            else if (value instanceof byte[]) {
                byte[] b = (byte[])value;
                // Raw bytes as in writeBytes: no length is recorded.
                out_.write(b, 0, b.length);
            }
            // other types are silently ignored
        }
        catch(Exception e) {
            JMSException je =
                new IBusJMSIOException("writeObject: " + e.getMessage());
            je.setLinkedException(e);
            throw je;
        }
    }

    public void writeUTF(String value)
        throws JMSException {

        checkWriteable();
        try {
            // Strings whose modified UTF-8 form exceeds 65535 bytes make writeUTF throw
            // UTFDataFormatException, which ends up as IBusJMSIOException.
            out_.writeUTF(value);
        }
        catch(IOException e) {
            JMSException je =
                new IBusJMSIOException("writeUTF: " + e.getMessage());
            je.setLinkedException(e);
            throw je;
        }
    }

    /**
     * Logs before throwing so the invariant failure is recorded even if a caller swallows the
     * exception.
     */
    private void error(String message) throws JMSException {
        message = "Invariant error in IBusBytesMessage: " + message;
        log_.warn(message);
        throw new IBusJMSInternalException(message);
    }

    public void checkInvariants() throws JMSException {
        // Write mode needs both output streams and neither input stream.
        if (getWriteable()) {
            if (out_ == null) error("Output stream null in write-only mode.");
            if (bytesOut_ == null) error("Output byte stream null in write-only mode.");
            if (in_ != null) error("Input stream non-null in write-only mode.");
            if (bytesIn_ != null) error("Input byte stream non-null in write-only mode.");
        } else {
            // out_ should have been closed in reset() or publish()
            if (out_ != null) error("Output stream null in read-only mode.");
            if (bytesOut_ != null) error("Output byte stream null in read-only mode.");
            // Read mode needs either a snapshot or an open input stream; bytesIn_ may still be
            // null because checkReadable opens it lazily.
            if (bytes_ == null && bytesIn_==null) error("Input byte array and file both null in read-only mode.");
            // if bytesIn==null it maybe hasn't been opened yet
        }
    }

    public void reset() throws JMSException {
        // The mode switch comes first so that later reads pass checkReadable's mode test.
        setWriteable(false);
        try {
            // Case 1: input stream already open
            // Rewind it to the start
            if (in_!=null) {
                // Rewinds to the stream's mark; no mark call is shown, so the ByteArrayInputStream
                // goes back to position 0.
                in_.reset();
            }
            // Case 2: no output stream
            // Stored bytes are read lazily by checkReadable()
            else if (bytesOut_ == null) {
                // A read-mode message without a snapshot has no body to re-read; any failure in
                // this method surfaces as IBusJMSIOException with the cause linked.
                if (bytes_ == null) throw new javax.jms.IllegalStateException
                    ("No data to re-publish");
            }
            // Case 3: body was written
            // Set byte array; input stream is opened on first read
            else {
                // Closing flushes the DataOutputStream before the buffer is copied into the
                // snapshot.
                out_.close();
                bytes_ = new ByteArray(bytesOut_.toByteArray());
                // Input streams are dropped so the next read opens them over the new snapshot
                // rather than stale data.
                bytesIn_ = null;
                in_ = null;
                // Releases and nulls the output pair, which read-mode invariants require; it works
                // because out_ is still non-null here.
                closeOutput();
            }
        }
        catch(Exception e) {
            JMSException je =
                new IBusJMSIOException("reset: " + e.getMessage());
            je.setLinkedException(e);
            throw je;
        }
    }

    /**
     * With no snapshot, the write-mode checks run first so a body being written is validated
     * before reset turns it into bytes_; with a snapshot, reset only rewinds or keeps it.
     */
    public void preparePublish() throws JMSException {
        if (bytes_ == null) checkWriteable();
        reset();
    }

    private void closeInput() throws JMSException {
        // Acts only when in_ is set; in_ is nulled before bytesIn_ is closed.
        if (in_ != null) try {
            in_.close();
            in_ = null;
            bytesIn_.close();
            bytesIn_ = null;
        }
        catch(Exception e) {
            JMSException je =
                new IBusJMSIOException("closeInput: " + e.getMessage());
            je.setLinkedException(e);
            throw je;
        }
    }

    private void closeOutput() throws JMSException {
        // Acts only when out_ is set, and leaves both output fields null on success.
        if (out_ != null) try {
            out_.close();
            out_ = null;
            bytesOut_.close();
            bytesOut_ = null;
        }
        catch(Exception e) {
            JMSException je =
                new IBusJMSIOException("closeOutput: " + e.getMessage());
            je.setLinkedException(e);
            throw je;
        }
    }

    public void clearBody()
        throws JMSException {

        try {
            super.clearBody();
            // Starts an empty output buffer; bytes_ is left alone here and is cleared by the next
            // checkWriteable.
            bytesOut_ = new ByteArrayOutputStream();
            out_ = new DataOutputStream(bytesOut_);
            closeInput();
        }
        catch(Exception e) {
            JMSException je =
                new IBusJMSIOException("clearBody: " + e.getMessage());
            je.setLinkedException(e);
            throw je;
        }
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        super.writeExternal(out);
        // Needs bytes_ set, that is, after reset or preparePublish; a 3-byte body adds 00 00 00 03
        // followed by the 3 bytes.
        out.writeInt(bytes_.data().length);
        out.write(bytes_.data());
    }

    public void readExternal(DataInputStream in)
        throws IOException, ClassNotFoundException {

        super.readExternal(in);
        int bytesLength = in.readInt();
        // A negative length is rejected before any allocation.
        if (bytesLength < 0) {
            throw new IOException
                ("Invalid byte array length: " + bytesLength);
        }
        DataInput dataIn = in;
        // The body is read in bounded chunks rather than with one array of the declared size.
        byte[] bytesIn = readBody(dataIn, bytesLength);
        bytes_ = new ByteArray(bytesIn);
        // The fields are set so the read-mode invariants hold: no output streams, and an input
        // stream already open at position 0.
        setWriteable(false);
        out_ = null;
        bytesOut_ = null;
        if (bytesIn == null) {
            log_.warn
                ("Deserialized message with null bytes array = sender error.");
        }
        bytesIn_ = new ByteArrayInputStream(bytes_.data());
        in_ = new DataInputStream(bytesIn_);
    }

    private static byte[] readBody(DataInput in, int length)
        throws IOException {

        // Bodies of 8192 bytes or fewer are read directly into an exact-size array, and a length
        // of 0 yields an empty array. Longer bodies are read block by block, so memory grows only
        // as data actually arrives. For example, 20000 bytes arrive as 8192, 8192 and 3616.
        // readFully throws EOFException if the stream ends early.
        final int chunk = 8192;
        if (length <= chunk) {
            byte[] b = new byte[length];
            in.readFully(b);
            return b;
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream(chunk);
        byte[] block = new byte[chunk];
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk);
            in.readFully(block, 0, n);
            buf.write(block, 0, n);
            remaining -= n;
        }
        return buf.toByteArray();
    }

    public static IBusBytesMessage copy(BytesMessage old)
        throws JMSException {

        IBusBytesMessage newMsg = new IBusBytesMessage();
        // Rewinds the source so the whole body is copied regardless of its read position.
        old.reset();
        byte[] bytes = new byte[1000];
        int readBytes;
        // Copies in 1000-byte blocks: a 2500-byte body goes as 1000, 1000 and 500, and the loop
        // ends when readBytes returns -1. The new message is left writable.
        while ((readBytes = old.readBytes(bytes)) > 0) {
            newMsg.writeBytes(bytes,0,readBytes);
        }
        newMsg.copyProperties(old);
        return newMsg;
    }


    /**
     * JMS 1.1: the number of body bytes, in read-only mode.
     */
    public long getBodyLength() throws JMSException {
        // Forces read mode, so the length is available only after reset; it is the full body size
        // regardless of read position.
        checkReadable();
        return bytes_.data().length;
    }
}
