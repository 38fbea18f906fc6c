package ch.ralleren.util;

import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Feeds every byte written into an MD5 digest.
 */
public class MD5OutputStream extends OutputStream
{
  private MessageDigest md5_;

  public MD5OutputStream ()
  {
    try
    {
      md5_ = MessageDigest.getInstance ("MD5");
    }
    catch (NoSuchAlgorithmException e)
    {
      // every Java platform has MD5
      throw new RuntimeException (e.toString ());
    }
  }

  public void write (int b)
  {
    md5_.update ((byte)b);
  }

  public void write (byte[] b, int off, int len)
  {
    md5_.update (b, off, len);
  }

  /**
   * The digest of everything written so far; the digest starts again afterwards.
   */
  public byte[] digest ()
  {
    return md5_.digest ();
  }
}
