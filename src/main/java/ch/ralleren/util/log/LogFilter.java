/*
 * Drops any event whose message contains one of its filter strings and passes the rest to the
 * listeners inherited from LogHelper.
 */
package ch.ralleren.util.log;

import java.util.Vector;

public class LogFilter extends LogHelper {
   private Vector filters_ = null;
   
   /**
    * Matching is a case-sensitive substring test, e.g. with filter "password" the message
    * "password=x" is dropped.
    */
   public synchronized void handleLogEvent(LogEvent event) {
      if (filters_ != null) {
         String msg = event.getMessage();
         
         for (int i = 0; i < filters_.size(); i++) {
            if (msg.indexOf((String)filters_.elementAt(i)) != -1)
               return;
         }
      }
      
      super.handleLogEvent(event);
   }
   /**
    * The list is created on first use; duplicate strings are ignored.
    */
   public synchronized void addFilter(String filter) {
      if (filters_ == null) {
         filters_ = new Vector(10);
      } else if (filters_.contains(filter)) {
         return;
      }
      
      filters_.addElement(filter);
   }
   public synchronized void removeFilter(String filter) {
      if (filters_ != null)
         filters_.removeElement(filter);
   }
}
