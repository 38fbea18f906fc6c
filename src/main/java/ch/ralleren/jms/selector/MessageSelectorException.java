/*
 * A JMSException that carries only a message string.
 */
package ch.ralleren.jms.selector;

import javax.jms.JMSException;

public class MessageSelectorException extends JMSException {

  public
  MessageSelectorException (String msg)
  {
    super (msg);
  }

} // MessageSelectorException
