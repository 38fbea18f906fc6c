/*
 * Checks per-module log levels, how message parts are joined, the global filter on
 * Log.CONCENTRATOR, and that InitLog applies its settings only once. Log state is static and
 * shared, so a listener added to the concentrator is removed again and the manager level is reset
 * at the end.
 */
package ch.ralleren.util.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.ralleren.util.config.PropertiesConfig;

import java.util.Properties;
import java.util.Vector;

import org.junit.Test;

public class LogTest {
   /**
    * Keeps only each event's message text, in the order the events arrive.
    */
   static class Recorder implements LogListener {
      Vector events_ = new Vector();
      
      public void handleLogEvent(LogEvent event) {
         events_.addElement(event.getMessage());
      }
   }
   
   @Test
   public void levelAndFilterDecideWhatIsLogged() {
      Log log = Log.getLog("LogTest.level");
      Recorder recorder = new Recorder();
      log.addLogListener(recorder);
      // The filter is added to the shared concentrator; events whose message contains secret do
      // not reach its listeners.
      Log.CONCENTRATOR.addFilter("secret");
      
      log.setLogLevel(Log.WARN_LEVEL);
      log.info("hidden");
      // Arguments are joined, so warn with shown and 1 logs shown1; at WARN level the info call
      // before it is dropped.
      log.warn("shown", 1);
      log.setLogLevel(Log.INFO_LEVEL);
      // The parts are joined with nothing between them, and the empty last part adds nothing.
      log.info("now ", "shown", " too", "");
      
      assertEquals(2, recorder.events_.size());
      assertEquals("shown1", recorder.events_.elementAt(0));
      assertEquals("now shown too", recorder.events_.elementAt(1));
      
      // the filter sits in the concentrator behind every module
      Recorder behind = new Recorder();
      Log.CONCENTRATOR.addLogListener(behind);
      log.warn("a secret value");
      log.warn("a public value");
      Log.CONCENTRATOR.removeLogListener(behind);
      // The concentrator's filter stopped the message containing secret.
      assertEquals(1, behind.events_.size());
      assertEquals("a public value", behind.events_.elementAt(0));
   }
   
   @Test
   public void initLogRunsOnce() {
      Properties properties = new Properties();
      properties.put(InitLog.CONFIG_LOG_LEVEL, "WARN");
      properties.put(InitLog.CONFIG_LOG_DEFAULT, "LogTest.module=JUNK");
      
      InitLog.initLog(new PropertiesConfig(null, properties));
      int listeners = Log.CONCENTRATOR.numListeners();
      // The second call must not add listeners again.
      InitLog.initLog(new PropertiesConfig(null, properties));
      
      assertTrue(Log.isInitialized());
      assertEquals(listeners, Log.CONCENTRATOR.numListeners());
      // CONFIG_LOG_DEFAULT sets module levels as name=LEVEL, here LogTest.module to JUNK, while
      // CONFIG_LOG_LEVEL sets the manager to WARN.
      assertEquals(Log.JUNK_LEVEL, Log.getLog("LogTest.module").getLogLevel());
      assertEquals(Log.WARN_LEVEL, Log.getLogManager().getLogLevel());
      // Sets the shared manager to NOTE so this test's WARN level does not carry into later tests.
      Log.getLogManager().setLogLevel(Log.NOTE_LEVEL);
   }
}
