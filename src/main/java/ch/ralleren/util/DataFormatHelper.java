/*
 * Converts bytes to and from lowercase hex text, two characters per byte, and replaces substrings.
 */
package ch.ralleren.util;

/**
 * This class provides some simple helper functions.
 * 
 * @see ch.ralleren.util.StacktraceHelper
 */
public class DataFormatHelper
{
  public static String byte2hex(byte[] data)
  {
    StringBuffer result = new StringBuffer();
    char c;

    for (int i = 0; i < data.length; i++)
    {
      // Sign extension is masked off, leaving the high nibble; byte -1 gives 15, written 'f', and
      // the low nibble gives a second 'f'.
      c = (char)((data[i] >> 4) & 0x0f);
      if (c > 9)
        c = (char)(c - 10 + 'a');
      else
        c = (char)(c + '0');

      result.append(c);

      c = (char)(data[i] & 0x0f);
      if (c > 9)
        c = (char)(c - 10 + 'a');
      else
        c = (char)(c + '0');

      result.append(c);
    }
    return result.toString();
  }

  public static byte[] hex2byte(String hex)
  {
    // An odd trailing character is ignored; digits must be '0'-'9' or lowercase 'a'-'f'.
    byte result [] = new byte[hex.length()/2];
    char  hexValue[] = new char[2];

    for (int i = 0; i < result.length; i++)
    {
      hex.getChars(i * 2, i * 2 + 2, hexValue, 0);
      if (hexValue[0] >= 'a')
      	result[i] = (byte) (hexValue[0] - 'a' + 10);
			else
				result[i] = (byte) (hexValue[0] - '0');

		  // Narrowing wraps: for "ff", 15*16 becomes -16, and adding 15 gives -1, the byte 0xff.
		  result[i] *= 16;

      if (hexValue[1] >= 'a')
      	result[i] += (byte) (hexValue[1] - 'a' + 10);
      else
      	result[i] += (byte) (hexValue[1] - '0');
    }
    return result;
  }

  public static String stringReplace(String original, String oldStr, String newStr)
  {
    int oldIx = 0;
    String ret = "";
    int ix;

    if ((ix = original.indexOf(oldStr)) == -1)
      return original;

    // Matches do not overlap, since the search resumes after each one: "aXbXc" with X replaced by
    // "--" gives "a--b--c".
    do
    {
      ret = ret + original.substring(oldIx, ix) + newStr;
      oldIx = ix + oldStr.length();
      ix = original.indexOf(oldStr, oldIx);
    }
    while (ix != -1);

    ret = ret + original.substring(oldIx);
    return ret;
  }
}
