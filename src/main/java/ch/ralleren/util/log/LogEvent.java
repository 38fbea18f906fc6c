/*
 * Record of one log message (timestamp, module, level, text, publishable flag and optional stack
 * trace) that also formats itself. toString first loads the host-name and date-format settings
 * from Config into static fields shared by all events, then builds the text line and caches it.
 * Log.logMessage creates these events and the printers render them.
 */
package ch.ralleren.util.log;

import ch.ralleren.util.config.Config;

import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

public class LogEvent extends EventObject {
   static DateFormat dateFormat_ = null;
   public static final String CONFIG_LOG_HOSTNAME   = "ibus.log.loghostname";
   /** uses java.text.SimpleDateFormat as a format string. */
   public static final String CONFIG_LOG_DATEFORMAT = "ibus.log.dateformat";
   
   Date timestamp_;
   String module_;
   int logLevel_;
   String message_;
   boolean publishable_;
   String stackTrace_;
   
   /**
    * Holds the first formatted text; transient, so it is left out of serialization, and later
    * toString(DateFormat) calls return it even when given a different format.
    */
   transient String cache_ = null;
   
   static String hostname_ = null;

   /**
    * log event
    */
   public LogEvent(Object source, Date timestamp, String module, int logLevel, String message,
                   boolean publishable, String stackTrace) {
      super(source);
      
      timestamp_ = timestamp;
      module_ = module;
      logLevel_ = logLevel;
      message_ = message;
      publishable_ = publishable;
      stackTrace_ = stackTrace;
   }
   
   /**
    * log event
    */
   public LogEvent(Object source, Date timestamp, String module, int logLevel, String message) {
      // Events built this way are publishable and carry no stack trace.
      this(source, timestamp, module, logLevel, message, true, null);
   }


   public Date getTimestamp() {
      return timestamp_;
   }
   public String getModuleName() {
      return module_;
   }
   public String getLogLevel() {
      return Log.intToLevelName(logLevel_);
   }
   public int getLogLevelInt() {
      return logLevel_;
   }
   public String getMessage() {
      return message_;
   }
   public boolean isPublishable() {
      return publishable_;
   }
   public String getStackTrace() {
      return stackTrace_;
   }

   /**
    * Produces e.g. "WARN[net]: timeout" when no date format and no host name are set; a date
    * prefix and a host name each add text followed by ": ".
    */
   public String toString(DateFormat dateFormat) {
      if (cache_ == null) {
         cache_ = dateFormat == null ? "" : dateFormat.format(timestamp_);
         
         if (cache_.length() > 0)
            cache_ += ": ";

         // hostname_ is appended with a separator and is empty unless ibus.log.loghostname is
         // true.
         if (hostname_ != null && hostname_.length() > 0)
            cache_ += hostname_ + ": ";
         cache_ += getLogLevel() + "[" + module_ + "]: " + message_ +
            (stackTrace_ != null ? " stacktrace: " + stackTrace_ : "");
      }

      return cache_;
   }


   public String toString() {
      init(); // init LogEvent config if needed.
      return toString(dateFormat_);
   }
   
   /**
    * hostname_ is set to "" first, so a failed config read or host lookup is not retried.
    */
   protected void init() {
      if (hostname_ == null) {
         hostname_ = "";
         
         try {
            Boolean loghost = Config.getConfig().getBoolean(CONFIG_LOG_HOSTNAME);
            if (loghost != null && loghost.booleanValue()) {
               hostname_ = InetAddress.getLocalHost().getHostName();
            }
         } catch (Exception ex) {
         }
      }
      
      // When dates are turned off dateFormat_ stays null, so this block reads the config again on
      // each call.
      if (dateFormat_ == null) {
         String dateFormat = null;
         
         try {
            dateFormat = Config.getConfig().getString(CONFIG_LOG_DATEFORMAT);
         } catch (Exception ex) {
         }
         
         // A missing key gives a default SimpleDateFormat; an empty value, OFF or FALSE removes
         // the date prefix; any other value is used as the pattern.
         if (dateFormat != null) {
            if (dateFormat.length() == 0 || dateFormat.equalsIgnoreCase("OFF") ||
                dateFormat.equalsIgnoreCase("FALSE")) {
               dateFormat_ = null;
            } else {
               dateFormat_ = new SimpleDateFormat(dateFormat);
            }
         } else {
            dateFormat_ = new SimpleDateFormat();
         }
      }
   }
}
