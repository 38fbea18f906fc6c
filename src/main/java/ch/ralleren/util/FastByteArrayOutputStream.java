package ch.ralleren.util;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream that hands out its internal buffer without copying it.
 */
public class FastByteArrayOutputStream extends ByteArrayOutputStream
{
  public FastByteArrayOutputStream ()
  {
    super ();
  }

  public FastByteArrayOutputStream (int size)
  {
    super (size);
  }

  /**
   * The internal buffer itself; only the first size() bytes are valid.
   */
  public byte[] getBuf ()
  {
    return buf;
  }
}
