/*
 * Lets a selector parse tree look up values in an IBusMapMessage, as selectOnBody does: existence
 * checks and lookups go straight to the wrapped message, and an absent key yields null rather than
 * an error.
 */
package ch.ralleren.jms.selector;

import ch.ralleren.jms.IBusMapMessage;
import ch.ralleren.util.selector.Properties;
import ch.ralleren.util.selector.SelectorException;

import javax.jms.JMSException;
import javax.jms.Message;

public class BodyMap implements Properties {
  private IBusMapMessage message_;

  public
  BodyMap (Message message) throws ClassCastException
  {
    // Throws ClassCastException for any other message type, so callers check
    // messageTypeBodySelectable first.
    message_ = (IBusMapMessage) message;
  }

  public boolean
  propertyExists (String key)
  {
    return message_.propertyExists (key);
  }

  public Object
  getObjectProperty (String key) throws SelectorException
  {
    try {
      if (message_.propertyExists (key))
        return message_.getObjectProperty (key);
      else {
        return null;
      }
    }
    catch (JMSException e) {
      throw new SelectorException ("Error evaluating property " + key + ": " + e.getMessage());
    }
  }
} // BodyMap
