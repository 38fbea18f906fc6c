/*
 * A JMS text message holding one string, equal to any TextMessage with the same text. It
 * serializes after the IBusMessage fields as a flag byte, then, when text is present, an int byte
 * count and the bytes; readExternal reads them back in the same order.
 */
package ch.ralleren.jms;

import ch.ralleren.util.DataExternalizable;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.TextMessage;

public class IBusTextMessage extends IBusMessage implements TextMessage, DataExternalizable {
	private String text_;

	public IBusTextMessage() {
		text_ = null;
	}

	IBusTextMessage(String text) {
		text_ = text == null ? null : new String(text);
	}

	public String toString() {
		String s = super.toString();
		if (text_ == null)
			s = s + ": text = null";
		else
			s = s + ": text = " + text_;
		return s;
	}

	// equal to any TextMessage carrying the same text
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (!(o instanceof TextMessage)) {
			return false;
		}
		try {
			// Two null texts count as equal; if the other message's getText throws, the messages
			// are treated as unequal.
			if (text_ == null)
				return (((TextMessage) o).getText() == null);
			else
				return text_.equals(((TextMessage) o).getText());
		} catch (JMSException je) {
			return false;
		}
	} // equals

	// javadoc is inherited from TextMessage
	public void setText(String text) throws JMSException {
		checkWriteable();
		text_ = text;
	}

	// javadoc is inherited from TextMessage
	public String getText() throws JMSException {
		return text_;
	}

	public void writeExternal(DataOutputStream out) throws IOException {
		super.writeExternal(out);
		if (text_ == null) {
			// Flag 0 means null text, and nothing more is written for it.
			out.writeByte(0);
		} else {
			out.writeByte(1);
			// getBytes uses the platform default charset, so writer and reader must share it; the
			// length is a byte count, e.g. "é" is 2 bytes in UTF-8.
			byte bytes[] = text_.getBytes();
			out.writeInt(bytes.length);
			out.write(bytes);
		}
	}

	public void readExternal(DataInputStream in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		byte b = in.readByte();
		// Any non-zero flag means text follows; on flag 0, text_ keeps whatever value it had
		// before.
		if (b != 0) {
			int len = in.readInt();
			byte bytes[] = readBytes(in, len);
			text_ = new String(bytes);
		}
	}

	private static byte[] readBytes(DataInputStream in, int len) throws IOException {
		if (len < 0) {
			throw new IOException("Invalid text length: " + len);
		}
		// Reading in chunks caps the first allocation at 8192 bytes. A huge declared length then
		// grows the buffer only as bytes arrive, and readFully throws EOFException on a short
		// stream. For example, len 20000 reads 8192, 8192 and then 3616, and len 0 gives an empty
		// array.
		int chunkSize = Math.min(len, 8192);
		ByteArrayOutputStream buf = new ByteArrayOutputStream(chunkSize);
		byte chunk[] = new byte[chunkSize];
		int remaining = len;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			in.readFully(chunk, 0, n);
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		return buf.toByteArray();
	}

	public static IBusTextMessage copy(TextMessage old) throws JMSException {
		IBusTextMessage newMsg = new IBusTextMessage(old.getText());
		newMsg.copyProperties(old);
		return newMsg;
	}

	/**
	 * gives a rough lower bound for the packaged size of this message, based
	 * on the text length.
	 */
	public final int getApproximateMinPackagedSize() {
		// Counts characters, not encoded bytes, and adds a fixed 30.
		return (text_ == null ? 0 : text_.length()) + 30;
	}
}
