package ch.ralleren.util.log;

import java.util.EventListener;

/**
 * Receives the events of a log module.
 */
public interface LogListener extends EventListener {
   public void handleLogEvent(LogEvent event);
}
