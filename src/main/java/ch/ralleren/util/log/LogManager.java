/*
 * Registry of Log modules by name with a default level that each newly created module starts with;
 * the global setter also pushes a level to every registered module.
 */
package ch.ralleren.util.log;

import java.util.Enumeration;
import java.util.Hashtable;

public class LogManager {
   protected Hashtable modules_ = new Hashtable();
   /**
    * NOTE (8) is the starting default.
    */
   protected int loglevel_ = Log.NOTE_LEVEL;
   
   public void setLogLevel(int level) {
      // Negative levels are clamped to PANIC_LEVEL (0).
      loglevel_ = Math.max(level, Log.PANIC_LEVEL);
   }
   
   public synchronized void setGlobalLoglevel(int level) {
      setLogLevel(level);
      
      Enumeration modules = listLogModules();
      
      while (modules.hasMoreElements()) {
         Log log = (Log)modules.nextElement();
         log.setLogLevel(level);
      }
   }
   
   public int getLogLevel() {
      return loglevel_;
   }
   
   /**
    * A name already registered returns the existing module and ignores the publishable argument.
    */
   public synchronized Log createLog(String name, boolean publishable) {
      Log result = get(name);
      if (result == null) {
         result = new Log(name, publishable, getLogLevel());
         modules_.put(name, result);
      }

      return result;
   }
   
   public Log get(String name) {
      return (Log)modules_.get(name);
   }
   
   public Enumeration listLogModules() {
      return modules_.elements();
   }
}
