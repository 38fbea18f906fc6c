/*
 * Configures logging once from a Config: it reads the default module level, message filters, the
 * stack-trace threshold, an optional log file, console output and per-module levels, then attaches
 * printers to the shared Log.CONCENTRATOR. It returns early once Log's init flag is set. Settings
 * are applied in order, so the default level set first becomes the starting level of every module
 * created later, including those made by the per-module loop at the end. Bad entries are reported
 * on System.err and skipped, and the rest of the setup still runs.
 */
package ch.ralleren.util.log;

import ch.ralleren.util.config.Config;

import java.io.FileOutputStream;
import java.io.PrintWriter;

public class InitLog {
   /** loglevel: ibus.log.level=WARN */
   public static final String CONFIG_LOG_LEVEL       = "ibus.log.level";
   /** logfilter: ibus.log.filter=password */
   public static final String CONFIG_LOG_FILTER      = "ibus.log.filter";
   /** stacktrace until level: ibus.log.tracelevel=DEBUG */
   public static final String CONFIG_LOG_STACKTRACE  = "ibus.log.tracelevel";
   /** logfile: ibus.log.file=name */
   public static final String CONFIG_LOG_FILE        = "ibus.log.file";
   /** append to logfile: ibus.log.file.append=TRUE | FALSE default: FALSE */
   public static final String CONFIG_LOG_FILE_APPEND = "ibus.log.file.append";
   /** default logfile. */
   public static final String CONFIG_LOG_FILE_DEFAULT= "iBuslog.txt";
   /** print to stderr as well: ibus.log.stderr */
   public static final String CONFIG_LOG_STDERR      = "ibus.log.stderr";
   /** per-module loglevels: <br>
     * ibus.log=Ibus.Log=INFO <br>
    * as multi-line properties */
    public static final String CONFIG_LOG_DEFAULT     = "ibus.log";
    
   
   /**
    * inits log module.
    */
   public static void initLog(Config config) {
      // A null config is rejected before the init flag is touched, so a later call with a real
      // config can still initialize.
      if (config == null)
         throw new IllegalArgumentException("No config specified.");

      if (Log.isInitialized())
         return;
      // initConfig(null) sets the flag before any option is read, so even a partly failed run is
      // not repeated; passing null attaches no listener.
      Log.initConfig(null);
      
      boolean stderr = true;
      
      String property = config.getString(CONFIG_LOG_LEVEL);
      if (property != null && property.length() > 0) {
         try {
            // This changes only the manager's default for modules created afterwards; modules
            // already registered keep their level, because setGlobalLoglevel is not used here.
            Log.getLogManager().setLogLevel(Log.levelNameToInt(property));
         } catch (IllegalArgumentException e) {
            System.err.println("Log.init" + e);
         }
      }
      
      // Each non-null entry becomes a substring filter on the concentrator, e.g.
      // ibus.log.filter=password drops every message containing "password".
      Object[] properties = config.getList(CONFIG_LOG_FILTER);
      for(int i = 0; properties != null && i < properties.length; i++) {
         if (properties[i] != null)
            Log.CONCENTRATOR.addFilter(properties[i].toString());
      }
      
      property = config.getString(CONFIG_LOG_STACKTRACE);
      if (property != null && property.length() > 0) {
         try {
            // Events at or below this level get a stack trace; with DEBUG (4), HEADER and PANIC
            // events carry one, while DEBUG itself never does.
            Log.stackTraceLevel_ = Log.levelNameToInt(property);
         } catch (IllegalArgumentException e) {
            System.err.println("Log.init" + e);
         }
      }

      
      property = config.getString(CONFIG_LOG_FILE);
      // The key being present, even with an empty value, opens a file and makes console output of
      // non-header events off by default; an empty name falls back to iBuslog.txt.
      if (property != null) {
         stderr = false;
         
         // A missing or false append flag truncates the file.
         Boolean append = config.getBoolean(CONFIG_LOG_FILE_APPEND);
         if (property.length() == 0) 
            property = CONFIG_LOG_FILE_DEFAULT;
            
         try {
            Log.CONCENTRATOR.addLogListener(new LogPrinter(
               new PrintWriter(
                  new FileOutputStream(property, append != null && append.booleanValue()))
            ));
         } catch (Exception e) {
            // If the file cannot be opened no file printer is added, yet stderr stays false, so
            // only header messages reach the console unless ibus.log.stderr says otherwise.
            System.err.println("InitLog.initLog: " + e);
         }
      }
      
      // An explicit ibus.log.stderr overrides the default chosen above, in either direction.
      if (config.getBoolean(CONFIG_LOG_STDERR) != null)
         stderr = config.getBoolean(CONFIG_LOG_STDERR).booleanValue();
         
      // The console printer is always added; with stderr false it still prints HEADER messages as
      // bare text.
      Log.CONCENTRATOR.addLogListener(
         new LogConsolePrinter(new PrintWriter(System.err), stderr)
      );
      
      Object[] list = config.getList(CONFIG_LOG_DEFAULT);
         
      for (int i = 0; list != null && i < list.length; i++) {
         if (list[i] != null) {
            String p = list[i].toString();
            
            // Entries are split at the first '=', e.g. "Ibus.Log=INFO" gives module "Ibus.Log" at
            // level 10; "a=b=c" gives value "b=c", which levelNameToInt rejects.
            int index = p.indexOf('=');
            if (index < 0) {
               System.err.println("Init loglevel per module: invalid entry " + p);
               continue;
            }
            String name = p.substring(0, index);
            String value = p.substring(index + 1);
            
            try {
               // getLogModule creates the module if needed, starting at the default level set
               // above, and this line then overrides that level.
               Log.getLogModule(name).setLogLevel(Log.levelNameToInt(value));
            } catch (IllegalArgumentException e) {
               System.err.println("Init loglevel per module: " + e);
            }
         }
      }
   }
}
