/*
 * Feeds an MD5OutputStream through all three write overloads and compares its digest, as hex, with
 * the expected value.
 */
package ch.ralleren.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MD5OutputStreamTest
{
  @Test
  public void digestOfWrittenBytes () throws Exception
  {
    MD5OutputStream out = new MD5OutputStream ();
    out.write ("a".getBytes ());
    out.write ('b');
    // Offset 1 with length 1 writes only c, so the stream has seen abc in total.
    out.write ("xcx".getBytes (), 1, 1);
    assertEquals ("900150983cd24fb0d6963f7d28e17f72", DataFormatHelper.byte2hex (out.digest ()).toLowerCase ());
  }
}
