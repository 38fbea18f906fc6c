package ch.ralleren.jms.selector;

import ch.ralleren.jms.IBusMessage;
import ch.ralleren.util.selector.Properties;
import ch.ralleren.util.selector.SelectorException;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 *  Shell for evaluating a selector expression on a message's header
 *  fields and properties.
 */
public class
HeaderMap implements Properties {
  private Message message_;

  public
  HeaderMap (Message message)
  {
    message_ = message;
  } // HeaderMap

  /**
   * Returns "?" instead of failing, so a lookup by delivery mode never throws.
   */
  private String
  deliveryModeString ()
  {
    try {
      return IBusMessage.deliveryModeToString (message_.getJMSDeliveryMode());
    }
    catch (JMSException je) {
      return "?";
    }
  }

  /**
   * A key counts as present if it is a message property or a supported JMS header field with a
   * non-null value; a JMSException reports it as absent.
   */
  public boolean
  propertyExists (String key)
  {
    try {
      if (message_.propertyExists (key))
        return true;
      else {
        Object o = getHeaderProperty (key);
        return o != null;
      }
    }
    catch (JMSException je) {
      return false;
    }
  }

  /**
   * Maps supported JMS header names to values: priority and timestamp as Long, delivery mode as
   * its string form, IDs and type as String. Unknown names or a JMSException give null.
   */
  private Object
  getHeaderProperty (String key)
  {
    try {
      // Use startsWith as a fast check to determine if it's already known above
      // that the key doesn't specify a JMS header field or property.
      if (key.startsWith ("JMS")) {
        if (key.equals ("JMSDeliveryMode")) {
          return deliveryModeString ();
        }
        else if (key.equals ("JMSPriority")) {
          return new Long (message_.getJMSPriority ());
        }
        else if (key.equals ("JMSMessageID")) {
          return message_.getJMSMessageID ();
        }
        else if (key.equals ("JMSTimestamp")) {
          return new Long (message_.getJMSTimestamp ());
        }
        else if (key.equals ("JMSCorrelationID")) {
          return message_.getJMSCorrelationID ();
        }
        else if (key.equals ("JMSType")) {
          return message_.getJMSType ();
        }
        else {
          return null;
        }
      } // if key startsWith JMS
      else {
        return null;
      }
    }
    catch (JMSException e) {
      return null;
    }
  }

  /**
   *  getObjectProperty with modified lookup to return JMS header
   *  properties too.  Returns a Long, String, or null object.
   */
  public Object
  getObjectProperty (String key) throws SelectorException
  {
    try {
      // Header fields win over a user property of the same name; a header whose value is null
      // falls through to the property lookup.
      if (key.startsWith ("JMS")) {
        Object o = getHeaderProperty (key);
        if (o != null) 
          return o;
      }
      if (message_.propertyExists (key))
        return message_.getObjectProperty (key);
      else 
        return null;
    }
    catch (JMSException e) {
      throw new SelectorException ("Error evaluating property " + key + ": " + e.getMessage());
    }
  } // getObjectProperty
} // HeaderMap
