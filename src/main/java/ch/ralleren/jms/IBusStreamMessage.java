package ch.ralleren.jms;

import ch.ralleren.jms.internal.PropertyList;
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
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.UTFDataFormatException;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.StreamMessage;

/**
 * iBus//MessageBus implementation of StreamMessage.
 *
 * @see javax.jms.StreamMessage
 */
public class IBusStreamMessage
		extends IBusMessage
		implements StreamMessage, DataExternalizable {

	private static final Log log_ = Log.getLog("IBusStreamMessage");

	// classes a stream message body may contain
	private static final String[] BODY_CLASSES = {
		"java.lang.Boolean", "java.lang.Byte", "java.lang.Short",
		"java.lang.Character", "java.lang.Integer", "java.lang.Long",
		"java.lang.Float", "java.lang.Double", "java.lang.Number",
		"java.lang.String", "[B"
	};

	private transient ObjectOutputStream out_;
	private transient ByteArrayOutputStream bytesOut_;
	private transient ObjectInputStream in_;
	private transient ByteArrayInputStream bytesIn_;

	private ByteArray bytes_ = null;

	/**
	 * Create an IBusStreamMessage with an empty, writeable body.
	 *
	 * @throws JMSException if the body streams cannot be created
	 */
	public IBusStreamMessage() throws JMSException {
		out_ = null;
		bytesOut_ = null;
		in_ = null;
		bytesIn_ = null;
		clearBody();
	}

	/**
	 * A copy reads the body from its start through its own input stream.
	 */
	public Object clone() throws CloneNotSupportedException {
		IBusStreamMessage copy = (IBusStreamMessage) super.clone();
		if (bytes_ != null) {
			copy.in_ = null;
			copy.bytesIn_ = null;
		} else if (out_ != null) {
			try {
				out_.reset();
				out_.flush();
				copy.bytesOut_ = new ByteArrayOutputStream();
				copy.out_ = new ObjectOutputStream(copy.bytesOut_);
				copy.bytesOut_.reset();
				bytesOut_.writeTo(copy.bytesOut_);
			} catch (IOException e) {
				throw new CloneNotSupportedException("clone: " + e.getMessage());
			}
		}
		return copy;
	}

	/**
	 * Release all allocated storage.
	 * <p>
	 * Exceptions are ignored here.
	 */
	public void finalize() {

		// close any streams still open
		try {
			closeInput();
			closeOutput();
		} catch (Exception e) {
		}
	}

	/** string representation of a message */
	public String toString() {
		String s = super.toString();
		if (bytes_ != null) {
			s += ": bytes = " + "{";
			byte[] data = bytes_.data();
			for (int i = 0; i < data.length; i++) {
				s += " ";
				s += Byte.toString(data[i]);
			}
			s += " }";
		} else {
			s += ": bytes = null (unavailable until reset)";
		}
		return s;
	}

	/** is another object a message with same content? */
	public boolean equals(Object o) {
		// null messages cannot be equal
		if (o == null) {
			return false;
		}
		// we cannot compare messages of different classes
		if (!(o instanceof IBusStreamMessage)) {
			return false;
		}

		IBusStreamMessage msg2 = (IBusStreamMessage) o;

		// messages can of course be compared only if they're
		// in the same state, i.e. same internal storage.
		if (bytes_ == null && msg2.bytes_ == null) {
			return true;
		} else if (bytes_ != null && msg2.bytes_ != null) {
			return bytes_.equals(msg2.bytes_);
		} else {
			return false;
		}
	}

	/**
	 * Assert write state.
	 * <p>
	 * Our caller is about to write to the stream.
	 * The cached body bytes are dropped.
	 *
	 * @throws MessageNotWriteableException
	 */
	protected void checkWriteable()
			throws JMSException {
		// free cached bytes_ field, somebody uses the stream
		checkInvariants();
		super.checkWriteable();
		bytes_ = null;
	}

	/**
	 * Assert read state.
	 * <p>
	 * Our caller is about to read from the stream. Opens the
	 * input stream on the body bytes if not yet open.
	 *
	 * @throws MessageNotReadableException if the message is in write mode
	 */
	private void checkReadable() throws MessageNotReadableException, JMSException {
		checkInvariants();

		if (getWriteable()) {
			throw new MessageNotReadableException("StreamMessage not readable.");
		}
		if (in_ == null) {
			try {
				bytesIn_ = new ByteArrayInputStream(bytes_.data());
				in_ = createObjectInput(bytesIn_);
			} catch (IOException e) {
				JMSException je = new IBusJMSIOException("writeObject: " +
						e.getMessage());

				je.setLinkedException(e);
				throw je;
			}
		}
	}

	/**
	 * Read a <CODE>boolean</CODE> value from the stream message.
	 *
	 * @return the <CODE>boolean</CODE> value read.
	 *
	 * @exception JMSException if the JMS provider fails to read the
	 *                         message due to
	 *                         <UL>
	 *                         <LI>some internal error.
	 *                         </UL>
	 * @exception MessageEOFException if end of message stream
	 */
	public boolean readBoolean() throws JMSException {
		Object o = readObject();
		return PropertyList.objectToBoolean(o);
	}

	/**
	 * Read a <CODE>byte</CODE> value from the stream message.
	 *
	 * @return the next byte from the stream message as a 8-bit
	 *         <CODE>byte</CODE>.
	 *
	 * @exception JMSException if the JMS provider fails to read the
	 *                         message due to
	 *                         <UL>
	 *                         <LI>some IO error occured.
	 *                         </UL>
	 *
	 * @exception MessageEOFException if end of message stream
	 */
	public byte readByte() throws JMSException {
		Object o = readObject();
		return PropertyList.objectToByte(o);
	}

	/**
	 * Read a 16-bit number from the stream message.
	 *
	 * @return a 16-bit number from the stream message.
	 *
	 * @exception MessageEOFException if end of message stream
	 */
	public short readShort() throws JMSException {
		Object o = readObject();
		return PropertyList.objectToShort(o);
	}

	/**
	 * Read a Unicode character value from the stream message.
	 *
	 * @return a Unicode character from the stream message.
	 *
	 * @exception MessageEOFException if end of message stream
	 */
	public char readChar() throws JMSException {
		Object o = readObject();
		return PropertyList.objectToChar(o);
	}

	/**
	 * Read a 32-bit integer value from the stream message.
	 *
	 * @return a 32-bit integer value from the stream message, interpreted
	 *         as a <CODE>int</CODE>.
	 *
	 * @exception JMSException if the JMS provider fails to read the
	 *                         message due to
	 *                         <UL>
	 *                         <LI>some internal error.
	 *                         </UL>
	 *
	 * @exception MessageEOFException if end of message stream
	 */
	public int readInt() throws JMSException {
		Object o = readObject();
		return PropertyList.objectToInt(o);
	}

	/**
	 * Read a 64-bit integer value from the stream message.
	 *
	 * @return a 64-bit integer value from the stream message, interpreted as
	 *         a <CODE>long</CODE>.
	 *
	 * @exception JMSException if the JMS provider fails to read the
	 *                         message due to
	 *                         <UL>
	 *                         <LI> some internal error.
	 *                         </UL>
	 *
	 * @exception MessageEOFException if end of message stream
	 */
	public long readLong() throws JMSException {
		Object o = readObject();
		return PropertyList.objectToLong(o);
	}

	/**
	 * Read a <CODE>float</CODE> value from the stream message.
	 *
	 * @return a <CODE>float</CODE> value from the stream message.
	 *
	 * @exception JMSException if the JMS provider fails to read the
	 *                         message due to
	 *                         <UL>
	 *                         <LI>some internal error.
	 *                         </UL>
	 *
	 * @exception MessageEOFException if end of message stream
	 */
	public float readFloat() throws JMSException {
		Object o = readObject();
		return PropertyList.objectToFloat(o);
	}

	/**
	 * Read a <CODE>double</CODE> value from the stream message.
	 *
	 * @return a <CODE>double</CODE> value from the stream message.
	 *
	 * @exception JMSException if the JMS provider fails to read the
	 *                         message due to
	 *                         <UL>
	 *                         <LI>some internal error.
	 *                         </UL>
	 *
	 * @exception MessageEOFException if end of message stream
	 */
	public double readDouble() throws JMSException {
		Object o = readObject();
		return PropertyList.objectToDouble(o);
	}

	/**
	 * Read a string from the stream message.
	 *
	 * @return a <CODE>String</CODE> value from the stream message.
	 *
	 * @exception MessageEOFException if end of message stream
	 */
	public String readString() throws JMSException {
		Object o = readObject();
		return PropertyList.objectToString(o);
	}

	/**
	 * Read a byte array field from the stream message.
	 *
	 * @param value the buffer to hold the data.
	 *
	 * @return the number of bytes read.
	 *
	 * @exception JMSException if the JMS provider fails to read the
	 *                         message due to
	 *                         <UL>
	 *                         <LI>some internal error.
	 *                         </UL>
	 *
	 * @exception MessageEOFException if end of message stream
	 */
	public int readBytes(byte[] value) throws JMSException {
		checkReadable();
		try {
			return in_.read(value, 0, value.length);
		} catch (EOFException eof) {
			JMSException je = new MessageEOFException("readBytes: at end of file");
			je.setLinkedException(eof);
			throw je;
		} catch (Exception e) {
			JMSException je = new IBusJMSIOException("readBytes: " +
					e.getMessage());

			je.setLinkedException(e);
			throw je;
		}
	}

	/**
	 * Read a Java object from the stream message.
	 *
	 * @return a Java object from the stream message, in objectified
	 *         format (ie. if it set as an int, then a Integer is
	 *         returned).
	 *
	 * @exception JMSException if the JMS provider fails to read the
	 *                         message due to
	 *                         <UL>
	 *                         <LI>some internal error.
	 *                         </UL>
	 * @exception MessageEOFException if end of message stream
	 */
	public Object readObject() throws JMSException {
		checkReadable();

		try {
			return in_.readObject();
		} catch (EOFException eof) {
			JMSException je = new MessageEOFException("readObject: at end of file");
			je.setLinkedException(eof);
			throw je;
		} catch (Exception e) {
			JMSException je = new IBusJMSIOException("readObject: " +
					e.getMessage());

			je.setLinkedException(e);
			throw je;
		}
	}

	/**
	 * Write a <CODE>boolean</CODE> value to the stream message.
	 *
	 * @param value the <CODE>boolean</CODE> value to be written.
	 *
	 * @exception JMSException if the JMS provider fails to write the
	 *                         message due to
	 *                         <UL>
	 *                         </UL>
	 */
	public void writeBoolean(boolean value) throws JMSException {
		writeObject(new Boolean(value));
	}

	/**
	 * Write a <CODE>byte</CODE> value to the stream message.
	 *
	 * @param value the <CODE>byte</CODE> value to be written.
	 *
	 * @exception JMSException if the JMS provider fails to write the
	 *                         message due to
	 *                         <UL>
	 *                         </UL>
	 */
	public void writeByte(byte value) throws JMSException {
		writeObject(new Byte(value));
	}

	/**
	 * Write a <CODE>short</CODE> value to the stream message.
	 *
	 * @param value the <CODE>short</CODE> value to be written.
	 *
	 * @exception JMSException if the JMS provider fails to write the
	 *                         message due to
	 *                         <UL>
	 *                         <LI>some internal error.
	 *                         </UL>
	 */
	public void writeShort(short value) throws JMSException {
		writeObject(new Short(value));
	}

	/**
	 * Write a <CODE>char</CODE> value to the stream message.
	 *
	 * @param value the <CODE>char</CODE> value to be written.
	 *
	 * @exception JMSException if the JMS provider fails to write the
	 *                         message due to
	 *                         <UL>
	 *                         <LI>some internal error.
	 *                         </UL>
	 */
	public void writeChar(char value) throws JMSException {
		writeObject(new Character(value));
	}

	/**
	 * Write an <CODE>int</CODE> to the stream message.
	 *
	 * @param value the <CODE>int</CODE> value to be written.
	 *
	 * @exception JMSException if the JMS provider fails to write the
	 *                         message due to
	 *                         <UL>
	 *                         <LI>some internal error.
	 *                         </UL>
	 */
	public void writeInt(int value) throws JMSException {
		writeObject(new Integer(value));
	}

	/**
	 * Write a <CODE>long</CODE> to the stream message.
	 *
	 * @param value the <CODE>long</CODE> value to be written.
	 *
	 * @exception JMSException if the JMS provider fails to write the
	 *                         message due to
	 *                         <UL>
	 *                         <LI>some internal error.
	 *                         </UL>
	 */
	public void writeLong(long value) throws JMSException {
		writeObject(new Long(value));
	}

	/**
	 * Write a <CODE>float</CODE> to the stream message.
	 *
	 * @param value the <CODE>float</CODE> value to be written.
	 *
	 * @exception JMSException if the JMS provider fails to write the
	 *                         message due to
	 *                         <UL>
	 *                         <LI>some internal error.
	 *                         </UL>
	 */
	public void writeFloat(float value) throws JMSException {
		writeObject(new Float(value));
	}

	/**
	 * Write a <CODE>double</CODE> to the stream message.
	 *
	 * @param value the <CODE>double</CODE> value to be written.
	 *
	 * @exception JMSException if the JMS provider fails to write the
	 *                         message due to
	 *                         <UL>
	 *                         <LI>some internal error.
	 *                         </UL>
	 */
	public void writeDouble(double value) throws JMSException {
		writeObject(new Double(value));
	}

	/**
	 * Write a <CODE>string</CODE> to the stream message.
	 *
	 * @param value the <CODE>string</CODE> value to be written.
	 *
	 * @exception JMSException if the JMS provider fails to write the
	 *                         message due to
	 *                         <UL>
	 *                         <LI>some internal error.
	 *                         </UL>
	 * @exception JMSException if string parameter exceeds 65535 chars
	 */
	public void writeString(String value) throws JMSException {
		writeObject(value);
	}

	/**
	 * Write a byte array field to the stream message.
	 *
	 * @param value the byte array to be stored
	 *
	 * @exception JMSException if the JMS provider fails to write the
	 *                         message due to
	 *                         <UL>
	 *                         <LI>some internal error.
	 *                         </UL>
	 */
	public void writeBytes(byte[] value) throws JMSException {
		checkWriteable();

		try {
			out_.write(value);
		} catch (Exception e) {
			JMSException je = new IBusJMSIOException("writeObject: " +
					e.getMessage());

			je.setLinkedException(e);
			throw je;
		}
	}

	/**
	 * Write a byte array field to the stream message.
	 *
	 * @param value the byte array to be stored
	 * @param offset the initial offset into byte array
	 * @param length the length of data to write
	 *
	 * @exception JMSException if the JMS provider fails to write the
	 *                         message due to
	 *                         <UL>
	 *                         <LI>some internal error.
	 *                         </UL>
	 *
	 */
	public void writeBytes(byte[] value, int offset, int length)
			throws JMSException {
		checkWriteable();

		try {
			out_.write(value, offset, length);
		} catch (Exception e) {
			JMSException je = new IBusJMSIOException("writeBytes: " +
					e.getMessage());

			je.setLinkedException(e);
			throw je;
		}
	}

	/**
	 * Write a Java object value to the stream message.
	 *
	 * @param value the Java object value to be written.
	 *
	 * @exception JMSException if the JMS provider fails to write the
	 *                         message due to
	 *                         <UL>
	 *                         <LI>some internal error.
	 *                         </UL>
	 */
	public void writeObject(Object value) throws JMSException {
		checkWriteable();
		if (value != null && !(value instanceof Boolean || value instanceof Byte
				|| value instanceof Short || value instanceof Character
				|| value instanceof Integer || value instanceof Long
				|| value instanceof Float || value instanceof Double
				|| value instanceof String || value instanceof byte[])) {
			throw new MessageFormatException("writeObject: unsupported type " +
					value.getClass().getName());
		}

		try {
			out_.writeObject(value);
		} catch (UTFDataFormatException utfe) {
			JMSException je = new IBusJMSIOException("writeObject: string length limited to 65535.");
			je.setLinkedException(utfe);
			throw je;
		} catch (Exception e) {
			JMSException je = new IBusJMSIOException("writeObject: " +
					e.getMessage());

			je.setLinkedException(e);
			throw je;
		}
	}

	private void error(String message) throws JMSException {
		message = "Invariant error in IBusStreamMessage: " + message;
		log_.warn(message);
		throw new IBusJMSInternalException(message);
	}

	public void checkInvariants() throws JMSException {
		if (getWriteable()) {
			// write mode: output streams must be open, input streams closed
			if (out_ == null) {
				error("Output stream null in write-only mode.");
			}
			if (bytesOut_ == null) {
				error("Output byte stream null in write-only mode.");
			}
			if (in_ != null) {
				error("Input stream non-null in write-only mode.");
			}
			if (bytesIn_ != null) {
				error("Input byte stream non-null in write-only mode.");
			}
		} else {
			// read mode: output streams must be closed
			if (out_ != null) {
				error("Output stream null in read-only mode.");
			}
			if (bytesOut_ != null) {
				error("Output byte stream null in read-only mode.");
			}
			if (bytes_ == null && bytesIn_ == null) {
				error("Input byte array and file both null in read-only mode.");
			}
			if (in_ != null && bytes_ == null) {
				error("Input file non-null but bytes array null in read-only mode.");
			}
		}
	}

	/**
	 * Put the message body in read-only mode and
	 * and repositions the stream to the beginning.
	 *
	 * @exception JMSException if the JMS provider fails to
	 *                         reset the message
	 *                         <UL>
	 *                         <LI> some internal error.
	 *                         </UL>
	 */
	public void reset() throws JMSException {
		checkInvariants();
		setWriteable(false);

		try {
			if (out_ == null) {
				if (in_ != null && in_.markSupported()) {
					in_.reset();
				} else if (bytes_ != null) {
					bytesIn_ = new ByteArrayInputStream(bytes_.data());
					in_ = createObjectInput(bytesIn_);
				} else {
					throw new IBusJMSIOException("IBusStreamMessage: Can't reset in_ and don't have bytes_");
				}
			} else {
				out_.close();
				bytes_ = new ByteArray(bytesOut_.toByteArray());
				bytesIn_ = null;
				in_ = null;
				closeOutput();
			}
		} catch (Exception e) {
			JMSException je = new IBusJMSIOException("reset: " +
					e.getMessage());

			je.setLinkedException(e);
			throw je;
		}
		checkInvariants();
	}

	/**
	 * Ensure we have an internal storage for message body,
	 * precondition for sending it via jms.
	 */
	public void preparePublish() throws JMSException {
		if (bytes_ == null) {
			checkWriteable();
		}
		reset();
	}

	/**
	 * Close all input resources.
	 */
	private void closeInput() throws JMSException {
		if (in_ != null) {
			try {
				in_.close();
				in_ = null;
				bytesIn_.close();
				bytesIn_ = null;
			} catch (Exception e) {
				JMSException je = new IBusJMSIOException("closeInput: " +
						e.getMessage());

				je.setLinkedException(e);
				throw je;
			}
		}
	}

	/**
	 * Close all output resources.
	 */
	private void closeOutput() throws JMSException {
		if (out_ != null) {
			try {
				out_.close();
				out_ = null;
				bytesOut_.close();
				bytesOut_ = null;
			} catch (Exception e) {
				JMSException je = new IBusJMSIOException("closeOutput: " +
						e.getMessage());

				je.setLinkedException(e);
				throw je;
			}
		}
	}

	/**
	 * Clear out the message body. Clearing a message's body
	 * does not clear its      header values or property entries.
	 * <P>If this message body was read-only, calling this method leaves
	 * the message body is in the same state as an empty body in a newly
	 * created message.
	 */
	public void clearBody() throws JMSException {
		try {
			super.clearBody();
			bytesOut_ = new ByteArrayOutputStream();
			out_ = new ObjectOutputStream(bytesOut_);
			closeInput();
		} catch (Exception e) {
			JMSException je = new IBusJMSIOException("clearBody: " +
					e.getMessage());

			je.setLinkedException(e);
			throw je;
		}
	}

	/**
	 * Write to an external stream.
	 */
	public void writeExternal(DataOutputStream out) throws IOException {
		super.writeExternal(out);

		out.writeInt(bytes_.data().length);
		out.write(bytes_.data());
	}

	/**
	 * Read from an external stream.
	 */
	public void readExternal(DataInputStream in)
			throws IOException, ClassNotFoundException {
		super.readExternal(in);
		int bytesLength = in.readInt();
		byte[] bytesIn = new byte[bytesLength];
		DataInput dataIn = in;
		dataIn.readFully(bytesIn);

		bytes_ = new ByteArray(bytesIn);
		setWriteable(false);
		out_ = null;
		bytesOut_ = null;
		bytesIn_ = new ByteArrayInputStream(bytes_.data());
		in_ = createObjectInput(bytesIn_);
	}

	/**
	 * Open an object input stream on the body bytes that only
	 * resolves the types a stream message body may contain.
	 */
	private static ObjectInputStream createObjectInput(ByteArrayInputStream bytes)
			throws IOException {
		return new ObjectInputStream(bytes) {
			protected Class resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				String name = desc.getName();
				for (int i = 0; i < BODY_CLASSES.length; i++) {
					if (BODY_CLASSES[i].equals(name)) {
						return super.resolveClass(desc);
					}
				}
				throw new InvalidClassException(name, "not a stream message body type");
			}
		};
	}

	/**
	 * Construct a safe copy of a generic stream message.
	 * @param old the message that has to be copied.
	 */
	public static IBusStreamMessage copy(StreamMessage old)
			throws JMSException {
		IBusStreamMessage newMsg = new IBusStreamMessage();

		// prepare src msg for reading.
		old.reset();

		// raw bytes are read in chunks to avoid memory hogging
		byte bytes[] = new byte[1000];

		int readBytes;

		while (true) {
			Object value;
			try {
				value = old.readObject();
			} catch (MessageEOFException eof) {
				break;
			} catch (JMSException e) {
				if ((readBytes = old.readBytes(bytes)) <= 0) {
					throw e;
				}
				newMsg.writeBytes(bytes, 0, readBytes);
				continue;
			}
			newMsg.writeObject(value);
		}

		newMsg.copyProperties(old);

		return newMsg;
	}

}
