/*
 * Prints log events to its writer: HEADER events always, as the bare message, and other events as
 * full event text only when stderr output is enabled.
 */
package ch.ralleren.util.log;

import java.io.PrintWriter;

public class LogConsolePrinter extends LogPrinter {
   boolean stderr_ = true;
   
   public LogConsolePrinter(PrintWriter out, boolean stderr) {
      super(out);
      
      stderr_ = stderr;
   }
   /**
    * Each line is flushed at once.
    */
   public void handleLogEvent(LogEvent event) {
      if (event.getLogLevelInt() == Log.HEADER_LEVEL) {
         out_.println(event.getMessage());
         out_.flush();
      } else if (stderr_) {
         out_.println(event.toString());
         out_.flush();
      }
   }
}
