/*
 * Adds big-endian int and short reads on top of DataInputStream; shorts go through the unchecked
 * fastRead of the wrapped FastByteArrayInputStream.
 */
package ch.ralleren.util;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public class FastDataInputStream extends DataInputStream {

	protected byte fourBytes[] = new byte[4];
	protected byte twoBytes[]  = new byte[2];
	
	FastByteArrayInputStream fastIn_;

  public FastDataInputStream(FastByteArrayInputStream in) {
    super(in);
		fastIn_ = in;
  }

  public int fastReadInt() throws IOException 
  {
  	if (in.read(fourBytes, 0, 4) != 4)
		  throw new EOFException();
		  
    // Big-endian: bytes 00 00 01 02 give 258; the top byte is left unmasked so its sign carries
    // through, e.g. ff ff ff fe gives -2.
    return ((                    fourBytes[0] << 24)     +
            ((fourBytes[1] & 0xff) << 16)     +
            ((fourBytes[2] & 0xff) <<  8)     +
            ((fourBytes[3] & 0xff) <<  0));
  }
  
	public final short fastReadShort() throws IOException
	{
		int ch1 = fastIn_.fastRead();
		int ch2 = fastIn_.fastRead();
		if ((ch1 | ch2) < 0)
			throw new EOFException();
		return (short)((ch1 << 8) + (ch2 << 0));
	}

}
