package ch.ralleren.jms.msrv;

import ch.ralleren.jms.IBusMessage;

import javax.jms.JMSException;

/**
 * A consumer of the messages that the message server delivers on a connection, found by its id.
 */
public interface IBusMessageListener {
  public int getID();

  /**
   * Called by the Connection when a message has arrived for this consumer.
   */
  public void onMessage(IBusMessage m, String realDestination);

  /**
   * Re-creates this consumer at the server after the connection was restored.
   */
  public void restoreConnectionState() throws JMSException;
}
