package ch.ralleren.jms.msrv;

import ch.ralleren.jms.IBusMessage;

/**
 * Implemented by QueueBrowserEnumeration, which keeps onMessage deliveries buffered after
 * onEndOfQueue.
 */
public interface QueueBrowserListener extends IBusMessageListener {
  /**
   * Called by the MessageServerConnection when an IBusMessage has arrived
   * for this QueueBrowser.
   */
  public void onMessage(IBusMessage m, String realDestination);

  /**
   * Called by the MessageServerConnection to indicate that the
   * end of queue has been reached.
   */
  public void onEndOfQueue();
}
