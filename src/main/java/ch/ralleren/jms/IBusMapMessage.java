/*
 * Implements a JMS map message whose body is a PropertyList of named, typed values. Every getter
 * and setter delegates to that list, and each setter first calls checkWriteable. writeExternal
 * writes the superclass state and then the whole list as one serialized object; readExternal reads
 * them back in the same order and leaves the message read-only. equals compares against any
 * MapMessage by value, and copy builds an instance of this class from any MapMessage.
 */
package ch.ralleren.jms;

import ch.ralleren.jms.internal.PropertyList;
import ch.ralleren.util.DataExternalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.MapMessage;

public class IBusMapMessage extends IBusMessage
    implements javax.jms.MapMessage, DataExternalizable {

  /**
   * Holds the body; readExternal replaces it with the deserialized list and clearBody empties it.
   */
  private PropertyList elements_;

  /**
   * The body is stored in a property list, which keeps the type information
   * of each element.
   */
  public IBusMapMessage() {
    elements_ = new PropertyList("map message");
  }

  // ************************************
  // Externalisable interface
  // ************************************
  public void writeExternal(DataOutputStream out) throws IOException {
    super.writeExternal(out);
    // The list goes through an object stream layered on out, after the superclass data, so
    // readExternal must read in the same order.
    ObjectOutputStream oos = new ObjectOutputStream(out);
    oos.writeObject(elements_);
    oos.flush();
    // Closing the object stream also closes out, so this must be the last thing written to that
    // stream.
    oos.close();
  }

  public void readExternal(DataInputStream in) throws IOException,
      ClassNotFoundException {
    super.readExternal(in);
    // Reads the object stream header written by writeExternal, so the superclass data must already
    // have been consumed.
    ObjectInputStream ois = new ObjectInputStream(in);
    elements_ = (PropertyList) ois.readObject();
    ois.close();
    // A received message has a read-only body, so later setters fail in checkWriteable.
    setWriteable(false);
  }

  // ************************************
  // Message Interface
  // ************************************
  
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    } else {
      if (obj instanceof IBusMapMessage) {
        IBusMapMessage imm = (IBusMapMessage) obj;
        // Two instances of this class compare only their property lists; header properties are not
        // part of the comparison.
        return elements_.equals(imm.elements_);
      } else if (obj instanceof MapMessage) {
        MapMessage that = (MapMessage) obj;
        try {
          // Checks the names of this message first, then those of the other, so a name present on
          // one side only makes the result false. For example, {a=1} against {a=1,b=2} passes the
          // first loop and fails on b in the second.
          Enumeration e = this.getMapNames();
          String key;
          Object o1, o2;
          while (e.hasMoreElements()) {
            key = (String) e.nextElement();
            o1 = getObject(key);
            o2 = that.getObject(key);
            if (!valueEquals(o1, o2))
              return false;
          }
          e = that.getMapNames();
          while (e.hasMoreElements()) {
            key = (String) e.nextElement();
            o1 = getObject(key);
            o2 = that.getObject(key);
            if (!valueEquals(o1, o2))
              return false;
          }
          return true;
        } catch (JMSException e) {
          return false;
        }
      } else {
        return false;
      }
    }
  }

  /**
   * Byte arrays are compared by content because arrays use identity for equals; null equals only
   * null.
   */
  private static boolean valueEquals(Object o1, Object o2) {
    if (o1 instanceof byte[] && o2 instanceof byte[]) {
      return Arrays.equals((byte[]) o1, (byte[]) o2);
    }
    return o1 == null ? o2 == null : o1.equals(o2);
  }

  // ************************************
  // javax.jms.Message Interface
  // ************************************
  public void clearBody() throws JMSException {
    super.clearBody();
    // Only the body is emptied here; superclass state is handled by super.clearBody.
    elements_.clearProperties();
  }

  // ************************************
  // MapMessage Interface
  // ************************************

  public boolean getBoolean(String name) throws JMSException {
    return elements_.getBoolean(name);
  }

  public byte getByte(String name) throws JMSException {
    return elements_.getByte(name);
  }

  public short getShort(String name) throws JMSException {
    return elements_.getShort(name);
  }

  public char getChar(String name) throws JMSException {
    return elements_.getChar(name);
  }

  public int getInt(String name) throws JMSException {
    return elements_.getInt(name);
  }

  public long getLong(String name) throws JMSException {
    return elements_.getLong(name);
  }

  public float getFloat(String name) throws JMSException {
    return elements_.getFloat(name);
  }

  public double getDouble(String name) throws JMSException {
    return elements_.getDouble(name);
  }

  public String getString(String name) throws JMSException {
    return elements_.getString(name);
  }

  public byte[] getBytes(String name) throws JMSException {
    return elements_.getBytes(name);
  }

  public Object getObject(String name) throws JMSException {
    return elements_.getObject(name);
  }

  public Enumeration getMapNames() throws JMSException {
    return elements_.getElementNames();
  }

  public void setBoolean(String name, boolean value) throws JMSException {
    // The writeability check runs before the list is touched, so a rejected call leaves the body
    // unchanged; every setter below follows the same pattern.
    checkWriteable();
    elements_.setBoolean(name, value);
  }

  public void setByte(String name, byte value) throws JMSException {
    checkWriteable();
    elements_.setByte(name, value);
  }

  public void setShort(String name, short value) throws JMSException {
    checkWriteable();
    elements_.setShort(name, value);
  }

  public void setChar(String name, char value) throws JMSException {
    checkWriteable();
    elements_.setChar(name, value);
  }

  public void setInt(String name, int value) throws JMSException {
    checkWriteable();
    elements_.setInt(name, value);
  }

  public void setLong(String name, long value) throws JMSException {
    checkWriteable();
    elements_.setLong(name, value);
  }

  public void setFloat(String name, float value) throws JMSException {
    checkWriteable();
    elements_.setFloat(name, value);
  }

  public void setDouble(String name, double value) throws JMSException {
    checkWriteable();
    elements_.setDouble(name, value);
  }

  public void setString(String name, String value) throws JMSException {
    checkWriteable();
    elements_.setString(name, value);
  }

  public void setBytes(String name, byte[] value) throws JMSException {
    checkWriteable();
    elements_.setBytes(name, value);
  }

  public void setBytes(String name, byte[] value, int offset, int length)
      throws JMSException {
    checkWriteable();
    elements_.setBytes(name, value, offset, length);
  }

  public void setObject(String name, Object value) throws JMSException {
    checkWriteable();
    elements_.setObject(name, value);
  }

  public boolean itemExists(String name) throws JMSException {
    // A name counts as an item exactly when the property list reports it as present.
    return elements_.propertyExists(name);
  }

  public String toString() {
    return elements_.toString();
  }

  // ********************************
  // own methods
  // ********************************

  public static IBusMapMessage copy(MapMessage old) throws JMSException {
    // The fresh message is built by this class itself, so the setObject calls below operate on a
    // new instance rather than on old.
    IBusMapMessage newMsg = new IBusMapMessage();
    // copy elements
    Enumeration e = old.getMapNames();
    String key;
    while (e.hasMoreElements()) {
      key = (String) e.nextElement();
      // Each element is copied through its object form, so its value type is whatever
      // old.getObject returns.
      newMsg.setObject(key, old.getObject(key));
    }
    // copy properties
    newMsg.copyProperties(old);
    // Header properties are copied after the body by copyProperties, so the returned message
    // carries both.
    return newMsg;
  }
}
