package ch.ralleren.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * This class provides functions to be used in case of an error condition.
 */
public class StacktraceHelper
{
  /**
   * Dumps stack trace on exception to string.<p>
   * Usage example: <code>System.err.println(printStacktrace(e));</code>
   */
  public static String printStacktrace(Throwable exception)
  {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    exception.printStackTrace(pw);
    return sw.toString(); 
  }

  /**
   * Get a reduced stacktrace from a range of lines in 
   * current stacktrace. <br>
   * This method may be useful while debugging.
   * Do not use it in production state code.
   */
  public static String printCurrentStack(String prefix, int startLine, int stopLine)
      throws IOException
  {
    java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
    java.io.PrintWriter pw = new java.io.PrintWriter(baos);

    (new Exception()).printStackTrace(pw);
    // The writer buffers, so the bytes must be flushed before baos is read.
    pw.flush();
    
    java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(baos.toByteArray());
    java.io.InputStreamReader isr = new java.io.InputStreamReader(bais);
    java.io.BufferedReader br = new java.io.BufferedReader(isr);

    String s = null;

    // skip the "java.lang.Exception" line and the frame of this method
    br.readLine();
    br.readLine();

    for (int i = 0; i < startLine; i++)
      br.readLine();

    for (int i = 0; i < stopLine - startLine + 1; i++)
    {
      if (s == null)
        s = prefix + br.readLine();
      else
        s = s + "\n" + prefix + br.readLine();
    }

    return s;
  }
}
