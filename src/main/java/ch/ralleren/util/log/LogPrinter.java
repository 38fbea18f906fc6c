package ch.ralleren.util.log;

import java.io.PrintWriter;

/**
 * Prints each event's text on its own line and flushes after each one.
 */
public class LogPrinter implements LogListener {
   protected PrintWriter out_;
   
   public LogPrinter(PrintWriter out) {
      out_ = out;
   }
   
   public void handleLogEvent(LogEvent event) {
      out_.println(event.toString());
      out_.flush();
   }
}
