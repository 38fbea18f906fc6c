package ch.ralleren.jms.internal;

import ch.ralleren.jms.IBusMessage;

import javax.jms.JMSException;

/** For internal use only.
 * Acknowledges a message on behalf of the session that received it.
 */
public interface IBusMessageAcknowledgeHandler {
  public void onMessageAcknowledge(IBusMessage message) throws JMSException;
}
