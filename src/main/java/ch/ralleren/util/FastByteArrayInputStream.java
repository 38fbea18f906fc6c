/*
 * ByteArrayInputStream whose fastRead skips the end-of-data check, so callers must know a byte
 * remains below count, as running past it is not reported as -1.
 */
package ch.ralleren.util;

import java.io.ByteArrayInputStream;

/**
 * Checks are omitted to improve performance.
 */
public class FastByteArrayInputStream extends ByteArrayInputStream {

	public FastByteArrayInputStream (byte[] buf) {
	  super (buf);
	}

	public FastByteArrayInputStream (byte[] buf, int offset, int length) {
	  super (buf, offset, length);
	}

	public int read() {
	  return ((pos < count) ? (buf[pos++] & 0xff) : -1);
	}

	public int fastRead() {
	  return (buf[pos++] & 0xff);
	}

	public int getPos() {
	  return pos;
	}
}
