/*
 * Keeps an ordered set of listeners and forwards each event to all of them; LogFilter builds on
 * it, and Log uses one as its per-module listener list.
 */
package ch.ralleren.util.log;

import java.util.Vector;

public class LogHelper implements LogListener {
   Vector listeners_ = new Vector();
   
   /**
    * number of listeners.
    */
   public synchronized int numListeners() {
      return listeners_.size();
   }
   
   /**
    * handles log messages.
    */
   public synchronized void handleLogEvent(LogEvent event) {
      // Dispatch runs under this object's lock, so listener changes wait until delivery ends;
      // listeners are called in the order they were added.
      int size = listeners_.size();
      
      for (int i = 0; i < size; i++) {
         ((LogListener)listeners_.elementAt(i)).handleLogEvent(event);
      }
   }
   
   /**
    * add a logmodule listener.
    */
   public synchronized void addLogListener(LogListener listener) {
      // Vector.contains uses equals, so an equal listener is added only once.
      if (!listeners_.contains(listener)) {
         listeners_.addElement(listener);
      }
   }
   
   /**
    * removes a logmodule listener.
    */
   public synchronized void removeLogListener(LogListener listener) {
      listeners_.removeElement(listener);
   }
   
   /**
    * list all log listeners.
    */
   public synchronized LogListener[] listLogListener() {
      // Returns a copy array, so changing it does not alter the registration.
      LogListener[] result = new LogListener[listeners_.size()];
      for (int i = 0; i < result.length; i++) {
         result[i] = (LogListener)listeners_.elementAt(i);
      }
      
      return result;
   }
}
