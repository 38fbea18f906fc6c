/*
 * Named log modules, each holding a numeric level and sending events to its listeners; higher
 * numbers mean more detail, and a message passes when its level is numerically at or below the
 * module's level. Modules are created through the shared LogManager and attach the static
 * CONCENTRATOR in their constructor, so every event built by logMessage passes through that filter
 * to the printers registered on it. The level-named methods check the level, join their arguments
 * through appendBuffer and hand the text to logMessage, which may add a stack trace and, for
 * PANIC, ends the process. Static helpers convert between level names and numbers.
 */
package ch.ralleren.util.log;

import ch.ralleren.util.StacktraceHelper;

import java.util.Date;

/**
 * main log class.
 */
public class Log {
   /**
    * With a module level of NOTE (8), info (10) and junk (12) are dropped, while warn (6), header
    * (2) and panic (0) pass.
    */
   public static final int JUNK_LEVEL   = 12;
   public static final int INFO_LEVEL   = 10;
   public static final int NOTE_LEVEL   = 8;
   public static final int WARN_LEVEL   = 6;
   public static final int DEBUG_LEVEL  = 4;
   public static final int HEADER_LEVEL = 2;
   public static final int PANIC_LEVEL  = 0;
   
   /**
    * Shared sink for all modules; InitLog adds its filters and printers here.
    */
   public static LogFilter CONCENTRATOR = new LogFilter();
   static LogManager manager_ = new LogManager();
   
   /** Logging enabled for this log ? */
   boolean active_;
   /**
    * Copied into every LogEvent this module creates.
    */
   boolean publishable_;
   /**
    * Events at or below this level get a stack trace from logMessage, except DEBUG; the default 0
    * means only PANIC events carry one.
    */
   static int stackTraceLevel_ = 0;
   
   /** Name of this log module. */
   String moduleName_;
   /** Current log level. */
   int logLevel_;
   
   /** Log module listeners. */
   LogHelper listeners_= new LogHelper();
   
   /**
    * Set by initConfig and read by InitLog to skip repeated setup; nothing here resets it.
    */
   private static boolean init_ = false;
   
   public static boolean isInitialized() {
      return init_;
   }
   /**
    * Marks logging as initialized even with a null listener; a non-null listener is added to the
    * concentrator, where LogHelper ignores duplicates.
    */
   public static void initConfig(LogListener listener) {
      init_ = true;
      
      if (listener != null)
         CONCENTRATOR.addLogListener(listener);
   }
   
   
   public static LogManager getLogManager() {
      return manager_;
   }
   /**
    * Returns the registered module of that name, or creates a publishable one; an existing module
    * keeps its original publishable flag.
    */
   public static Log getLog(String name) {
      return getLog(name, true);
   }
   public static Log getLog(String name, boolean publishable) {
      return getLogManager().createLog(name, publishable);
   }
      
   /**
    * Registering CONCENTRATOR here is what routes every module's events to the global printers.
    */
   protected Log(String name, boolean publishable, int loglevel) {
      moduleName_ = name;
      publishable_ = publishable;
      logLevel_ = loglevel;
      
      addLogListener(CONCENTRATOR);
   }
   /**
    * Negative values are clamped to PANIC_LEVEL (0), so a module can always emit panic messages.
    */
   public void setLogLevel(int newLogLevel) {
      logLevel_ = Math.max(newLogLevel, PANIC_LEVEL);
   }
   /**
    * Changes the manager default and also pushes the level to every module registered so far.
    */
   public static void setGlobalLogLevel(int level) {
      manager_.setGlobalLoglevel(level);
   }
   public final int getLogLevel() {
      return logLevel_;
   }
   public void setPublishable(boolean publishable) {
      publishable_ = publishable;
   }
   public boolean isPublishable() {
      return publishable_;
   }
   /**
    * active_ is not consulted by the level checks or by logMessage.
    */
   public void setActive(boolean active) {
      active_ = active;
   }
   public boolean isActive() {
      return active_;
   }
   /**
    * True when a message of that level would pass, e.g. isLogging(WARN_LEVEL) at NOTE level is 6
    * <= 8, so true.
    */
   public boolean isLogging(int level) {
      return level <= logLevel_;
   }
   /**
    * Single-argument forms call msg.toString() directly, so a null msg throws
    * NullPointerException; the multi-argument forms pass null through appendBuffer, which appends
    * "null".
    */
   public void junk(Object msg) {
      if (JUNK_LEVEL > logLevel_) {
         return;
      }
      
      logMessage(JUNK_LEVEL, msg.toString());
   }
   /**
    * The level test comes before the buffer is built, so suppressed messages cost no string work;
    * a Throwable argument contributes its full stack trace.
    */
   public void junk(Object msg1, Object msg2) {
      if (JUNK_LEVEL > logLevel_)
         return;
         
      StringBuffer msg = new StringBuffer();
      
      appendBuffer(msg, msg1);
      appendBuffer(msg, msg2);
      
      logMessage(JUNK_LEVEL, msg.toString());
   }
   public void junk(Object msg1, Object msg2, Object msg3) {
      if (JUNK_LEVEL > logLevel_)
         return;
         
      StringBuffer msg = new StringBuffer();
      
      appendBuffer(msg, msg1);
      appendBuffer(msg, msg2);
      appendBuffer(msg, msg3);
      
      logMessage(JUNK_LEVEL, msg.toString());
   }
   public void junk(Object msg1, Object msg2, Object msg3, Object msg4) {
      if (JUNK_LEVEL > logLevel_)
         return;
         
      StringBuffer msg = new StringBuffer();
      
      appendBuffer(msg, msg1);
      appendBuffer(msg, msg2);
      appendBuffer(msg, msg3);
      appendBuffer(msg, msg4);
      
      logMessage(JUNK_LEVEL, msg.toString());
   }
   
   /**
    * INFO (10) passes only when the module level is at least 10, i.e. INFO or JUNK.
    */
   public void info(Object msg) {
      if (INFO_LEVEL > logLevel_) {
         return;
      }
      
      logMessage(INFO_LEVEL, msg.toString());
   }
   public void info(Object msg1, Object msg2) {
      if (INFO_LEVEL > logLevel_)
         return;
         
      StringBuffer msg = new StringBuffer();
      
      appendBuffer(msg, msg1);
      appendBuffer(msg, msg2);
      
      logMessage(INFO_LEVEL, msg.toString());
   }
   public void info(Object msg1, Object msg2, Object msg3) {
      if (INFO_LEVEL > logLevel_)
         return;
         
      StringBuffer msg = new StringBuffer();
      
      appendBuffer(msg, msg1);
      appendBuffer(msg, msg2);
      appendBuffer(msg, msg3);
      
      logMessage(INFO_LEVEL, msg.toString());
   }
   public void info(Object msg1, Object msg2, Object msg3, Object msg4) {
      if (INFO_LEVEL > logLevel_)
         return;
         
      StringBuffer msg = new StringBuffer();
      
      appendBuffer(msg, msg1);
      appendBuffer(msg, msg2);
      appendBuffer(msg, msg3);
      appendBuffer(msg, msg4);
      
      logMessage(INFO_LEVEL, msg.toString());
   }
   
   /**
    * NOTE is the LogManager's starting default, so these messages are shown unless the level is
    * lowered.
    */
   public void note(Object msg) {
      if (NOTE_LEVEL > logLevel_)
         return;
         
      logMessage(NOTE_LEVEL, msg.toString());
   }
   
   public void note(Object msg1, Object msg2) {
      if (NOTE_LEVEL > logLevel_)
         return;
         
      StringBuffer msg = new StringBuffer();
      
      appendBuffer(msg, msg1);
      appendBuffer(msg, msg2);
      
      logMessage(NOTE_LEVEL, msg.toString());
   }
   public void note(Object msg1, Object msg2, Object msg3) {
      if (NOTE_LEVEL > logLevel_)
         return;
         
      StringBuffer msg = new StringBuffer();
      
      appendBuffer(msg, msg1);
      appendBuffer(msg, msg2);
      appendBuffer(msg, msg3);
      
      logMessage(NOTE_LEVEL, msg.toString());
   }
   public void note(Object msg1, Object msg2, Object msg3, Object msg4) {
      if (NOTE_LEVEL > logLevel_)
         return;
         
      StringBuffer msg = new StringBuffer();
      
      appendBuffer(msg, msg1);
      appendBuffer(msg, msg2);
      appendBuffer(msg, msg3);
      appendBuffer(msg, msg4);
      
      logMessage(NOTE_LEVEL, msg.toString());
   }
   
   /**
    * WARN (6) passes at the default NOTE level and is dropped only at DEBUG, HEADER or PANIC
    * module levels.
    */
   public void warn(Object msg) {
      if (WARN_LEVEL > logLevel_)
         return;
         
      logMessage(WARN_LEVEL, msg.toString());
   }
   public void warn(Object msg1, Object msg2) {
      if (WARN_LEVEL > logLevel_)
         return;
         
      StringBuffer msg = new StringBuffer();
      
      appendBuffer(msg, msg1);
      appendBuffer(msg, msg2);
      
      logMessage(WARN_LEVEL, msg.toString());
   }
   public void warn(Object msg1, Object msg2, Object msg3) {
      if (WARN_LEVEL > logLevel_)
         return;
         
      StringBuffer msg = new StringBuffer();
      
      appendBuffer(msg, msg1);
      appendBuffer(msg, msg2);
      appendBuffer(msg, msg3);
      
      logMessage(WARN_LEVEL, msg.toString());
   }
   public void warn(Object msg1, Object msg2, Object msg3, Object msg4) {
      if (WARN_LEVEL > logLevel_)
         return;
         
      StringBuffer msg = new StringBuffer();
      
      appendBuffer(msg, msg1);
      appendBuffer(msg, msg2);
      appendBuffer(msg, msg3);
      appendBuffer(msg, msg4);
      
      logMessage(WARN_LEVEL, msg.toString());
   }
   
   /**
    * HEADER messages are printed as bare text by LogConsolePrinter even when its stderr output is
    * off.
    */
   public void header(Object msg) {
      if (HEADER_LEVEL > logLevel_)
         return;
         
      logMessage(HEADER_LEVEL, msg.toString());
   }
   public void header(Object msg1, Object msg2) {
      if (HEADER_LEVEL > logLevel_)
         return;
         
      StringBuffer msg = new StringBuffer();
      
      appendBuffer(msg, msg1);
      appendBuffer(msg, msg2);
      
      logMessage(HEADER_LEVEL, msg.toString());
   }
   public void header(Object msg1, Object msg2, Object msg3) {
      if (HEADER_LEVEL > logLevel_)
         return;
         
      StringBuffer msg = new StringBuffer();
      
      appendBuffer(msg, msg1);
      appendBuffer(msg, msg2);
      appendBuffer(msg, msg3);
      
      logMessage(HEADER_LEVEL, msg.toString());
   }
   public void header(Object msg1, Object msg2, Object msg3, Object msg4) {
      if (HEADER_LEVEL > logLevel_)
         return;
         
      StringBuffer msg = new StringBuffer();
      
      appendBuffer(msg, msg1);
      appendBuffer(msg, msg2);
      appendBuffer(msg, msg3);
      appendBuffer(msg, msg4);
      
      logMessage(HEADER_LEVEL, msg.toString());
   }
   
   /**
    * After dispatch, logMessage ends the JVM with exit status 1, so these calls do not return
    * normally.
    */
   public void panic(Object msg) {
      // This guard skips only when logLevel_ is negative, which setLogLevel and LogManager's
      // clamping prevent; a level passed straight to the constructor is not clamped.
      if (PANIC_LEVEL > logLevel_)
         return;
         
      logMessage(PANIC_LEVEL, msg.toString());
   }
   public void panic(Object msg1, Object msg2) {
      if (PANIC_LEVEL > logLevel_)
         return;
         
      StringBuffer msg = new StringBuffer();
      
      appendBuffer(msg, msg1);
      appendBuffer(msg, msg2);
      
      logMessage(PANIC_LEVEL, msg.toString());
   }
   public void panic(Object msg1, Object msg2, Object msg3) {
      if (PANIC_LEVEL > logLevel_)
         return;
         
      StringBuffer msg = new StringBuffer();
      
      appendBuffer(msg, msg1);
      appendBuffer(msg, msg2);
      appendBuffer(msg, msg3);
      
      logMessage(PANIC_LEVEL, msg.toString());
   }
   public void panic(Object msg1, Object msg2, Object msg3, Object msg4) {
      if (PANIC_LEVEL > logLevel_)
         return;
         
      StringBuffer msg = new StringBuffer();
      
      appendBuffer(msg, msg1);
      appendBuffer(msg, msg2);
      appendBuffer(msg, msg3);
      appendBuffer(msg, msg4);
      
      logMessage(PANIC_LEVEL, msg.toString());
   }
   
   /**
    * Debug forms have no level check, so they reach listeners whatever the module level;
    * logMessage also never attaches a stack trace to them.
    */
   public void debug(Object msg) {
      logMessage(DEBUG_LEVEL, msg.toString());
   }
   
   public void debug(Object msg1, Object msg2) {
      StringBuffer msg = new StringBuffer();
      
      appendBuffer(msg, msg1);
      appendBuffer(msg, msg2);
      
      logMessage(DEBUG_LEVEL, msg.toString());
   }
   public void debug(Object msg1, Object msg2, Object msg3) {
      StringBuffer msg = new StringBuffer();
      
      appendBuffer(msg, msg1);
      appendBuffer(msg, msg2);
      appendBuffer(msg, msg3);
      
      logMessage(DEBUG_LEVEL, msg.toString());
   }
   public void debug(Object msg1, Object msg2, Object msg3, Object msg4) {
      StringBuffer msg = new StringBuffer();
      
      appendBuffer(msg, msg1);
      appendBuffer(msg, msg2);
      appendBuffer(msg, msg3);
      appendBuffer(msg, msg4);
      
      logMessage(DEBUG_LEVEL, msg.toString());
   }
   
   /**
    * Builds one LogEvent stamped with the current time, module name and publishable flag, and
    * sends it to this module's listeners in the order they were added.
    */
   public void logMessage(int level, String msg) {
      String stacktrace = null;
      
      // The Throwable is created here so the trace shows the logging call path; DEBUG is excluded
      // even when stackTraceLevel_ is high.
      if (level <= stackTraceLevel_ && level != DEBUG_LEVEL)
         stacktrace = StacktraceHelper.printStacktrace(new Throwable());
      
      LogEvent ev = new LogEvent(this, new Date(System.currentTimeMillis()), moduleName_, level,
                          msg, publishable_, stacktrace);
      
      listeners_.handleLogEvent(ev);
      
      if (level == PANIC_LEVEL) {
         // With at most one listener, typically just the concentrator from the constructor, the
         // event is also written directly to System.err before the exit.
         if (listeners_.numListeners() <= 1)
            System.err.println(ev);
         // Exit happens only after all listeners have run, whatever they did with the event.
         System.exit(1);
      }
   }
   
   public void addLogListener(LogListener listener) {
      listeners_.addLogListener(listener);
   }
   
   public void removeLogListener(LogListener listener) {
      listeners_.removeLogListener(listener);
   }
   
   public static Log getLogModule(String name) { 
      return getLog(name);
   }
   
   public static LogFilter getConcentrator() {
      return CONCENTRATOR;
   }
   /**
    * Any non-Throwable value, including null, goes through StringBuffer.append(Object), which
    * writes "null" for null.
    */
   private static void appendBuffer(StringBuffer sb, Object msg) {
      if (msg instanceof Throwable) {
         sb.append(StacktraceHelper.printStacktrace((Throwable)msg));
      } else {
         sb.append(msg);
      }
   }
   
   private static String EOL = null;
   
   /**
    * Computed lazily; "\n" is kept only if reading line.separator throws.
    */
   public static String getLineSep() {
      if (EOL == null) {
         EOL = "\n";
         
         try {
            EOL = System.getProperty("line.separator");
         } catch (Exception e) {
         }
      }
      
      return EOL;
   }
   
   /**
    * Unknown numbers map to "LOG" plus the number, e.g. 5 gives "LOG5", so every int has a
    * printable name.
    */
   public static String intToLevelName(int level) {
      if (level == JUNK_LEVEL)
         return "JUNK";
      if (level == INFO_LEVEL)
         return "INFO";
      if (level ==  NOTE_LEVEL)
         return "NOTE";
      if (level ==  WARN_LEVEL)
         return "WARN";
      if (level == DEBUG_LEVEL)
         return "DEBUG";
      if (level ==  HEADER_LEVEL)
         return "HEADER";
      if (level ==  PANIC_LEVEL)
         return "PANIC";
         
      return "LOG" + level;
   }
   /**
    * Matching ignores case, e.g. "warn" gives 6; a null or unknown name throws
    * IllegalArgumentException, which InitLog catches and reports.
    */
   public static int levelNameToInt(String name) throws IllegalArgumentException {
      if (name == null)
         throw new IllegalArgumentException("name is null");
         
      if (name.equalsIgnoreCase("WARN"))
         return WARN_LEVEL;
      if (name.equalsIgnoreCase("NOTE"))
         return NOTE_LEVEL;
      if (name.equalsIgnoreCase("INFO"))
         return INFO_LEVEL;
      if (name.equalsIgnoreCase("JUNK"))
         return JUNK_LEVEL;
      if (name.equalsIgnoreCase("DEBUG"))
         return DEBUG_LEVEL;
      if (name.equalsIgnoreCase("HEADER"))
         return HEADER_LEVEL;
      if (name.equalsIgnoreCase("PANIC"))
         return PANIC_LEVEL;
         
      throw new IllegalArgumentException("Unknown level (" + name + ").");
   }
}
