package ch.ralleren.jms.internal;

import ch.ralleren.jms.IBusJMSBadArraySliceException;
import ch.ralleren.jms.IBusJMSPropertyNotAccessibleException;
import ch.ralleren.jms.IBusJMSPropertyNotFoundException;
import ch.ralleren.util.ByteArray;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A named table of typed message properties backed by a Hashtable. The list name appears only in
 * exception messages and takes no part in equals. Setters store boxed wrappers, and each getX
 * converts only along the paths listed in its javadoc. Serializing the list needs every stored
 * value to be serializable.
 */
public class PropertyList  implements Serializable{

  private String     name_;
  /**
   * Hashtable rejects null names and null values with a NullPointerException, so no stored value
   * is ever null. The getters rely on a null lookup meaning the name is absent.
   */
  private Hashtable  hash_ = new Hashtable();
  
  public PropertyList(String name){
    name_ = name;
    
  }
  
  /** Hash code of the underlying property table; the argument is ignored. **/
  public int hashCode(Object obj){
    return hash_.hashCode();
  }

  /** Hash code of the underlying property table, consistent with equals. **/
  public int hashCode(){
    return hash_.hashCode();
  }
  
	/**
	 * Compare two PropertyList objects. They are deemed equal if they have the same
	 * number of property names and values, and that each of the values are equal according to
	 * Object.equals, for each property named in the other list.
	 *
	 * @param obj The object to be compared against.
	 * @return true if this object and the argument are deemed equal.
	 */
	public boolean equals(Object obj)
	{
		if(obj == null) return false;

		if( ! (obj instanceof PropertyList) ) return false;

		PropertyList ipl = (PropertyList) obj;

		// The size check runs first; the list names are not compared.
		if(hash_.size() != ipl.hash_.size()) return false;

		for(Enumeration e = hash_.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			if( ! ipl.hash_.containsKey(key)) return false;

			Object val = hash_.get(key);
			// Values compare with their own equals, so a raw byte[] stored through setObject
			// matches only the same array instance.
			if( ! val.equals(ipl.hash_.get(key)) ) return false;

		}

		for(Enumeration e = ipl.hash_.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			if( ! hash_.containsKey(key)) return false;
		}
		return true;
	}

	/** Removes all properties. */
	public void clearProperties()
	{
		hash_.clear();
	}

	/** Did any setter put a value under this name? */
	public boolean propertyExists(String name)
	{
		return hash_.containsKey(name);
	}

	private Object getProperty(String name)
		throws IBusJMSPropertyNotFoundException
	{
		Object o;
		// A null from get can only mean a missing name, which becomes the not-found exception.
		if( (hash_ != null) && (o = hash_.get(name)) != null) return o;
		throw new IBusJMSPropertyNotFoundException(name_, name);
	}

	private void setProperty(String name, Object value)
	{
		hash_.put(name, value);
	}

	/**
	 * Get a char property.
	 * <P> This method cannot be used to get a String property, even
	 * if that String is a valid char.
	 *
	 * @param name The name of the property.
	 * @return The char value of the property with the given name.
	 * @exception IBusJMSPropertyNotFoundException if property with
	 * the given name does not exist.
	 * @exception IBusJMSPropertyNotAccessibleException if the stored
	 * property is not a char.
	 */
	public char getChar(String name)
		throws IBusJMSPropertyNotFoundException,
		IBusJMSPropertyNotAccessibleException
	{
		try {
			return objectToChar(getProperty(name));
		} catch (IBusJMSPropertyNotAccessibleException x) {
			// The exception is rethrown so it carries the property name, with the target type
			// taken from the failed conversion. A not-found exception passes through unchanged.
			// Every typed getter below rethrows the same way.
			throw new IBusJMSPropertyNotAccessibleException(name, x.getType(), name);
		}
	}

	/**
	 * Cast the given Object as a char type, throwing an exception if this
	 * is impossible.
	 * <p>This is <em>not</em> a general JMS feature, but iBus uses this
	 * in the getProperty methods.
	 *
	 * @param			o
	 * @return			A primitive char value.
	 * @exception		IBusJMSPropertyNotAccessibleException if the object is not
	 * a Character.
	 */
	public static char objectToChar(Object o)
		throws IBusJMSPropertyNotAccessibleException
	{
		// Only a stored Character converts. A one-character String gets its own message because
		// that conversion is refused as well.
		if(o instanceof Character) {
			Character c = (Character)o;
			return c.charValue();
		}
		else if(o instanceof String && ((String)o).length() == 1)
			throw new IBusJMSPropertyNotAccessibleException("char (note error in JMS spec, String to char is *not* legal)");
		else
			throw new IBusJMSPropertyNotAccessibleException("char");
	}

	/**
	 * Get a boolean property.
	 * <p> This method will get
	 * String properties, parsing their values with Boolean.valueOf().
	 * 'true' in any case parses to true, everything else to false.
	 *
	 * @param name The name of the property.
	 * @return The boolean value of the property with the given name.
	 * @exception IBusJMSPropertyNotFoundException if property with
	 * the given name does not exist.
	 * @exception IBusJMSPropertyNotAccessibleException if the stored
	 * property is not a boolean or String.
	 */
	public boolean getBoolean(String name)
		throws IBusJMSPropertyNotFoundException,
		IBusJMSPropertyNotAccessibleException
	{
		try {
			return objectToBoolean(getProperty(name));
		} catch (IBusJMSPropertyNotAccessibleException x) {
			throw new IBusJMSPropertyNotAccessibleException(name, x.getType(), name);
		}
	}

	/**
	 * Cast the given Object as a boolean type, throwing an exception if this
	 * is impossible.
	 * <p>This is <em>not</em> a general JMS feature, but iBus uses this
	 * in the getProperty methods.
	 *
	 * @param			o
	 * @return			A primitive boolean.
	 * @exception		IBusJMSPropertyNotAccessibleException  if the object is not
	 * boolean-compatible
	 */
	public static boolean objectToBoolean(Object o)
		throws IBusJMSPropertyNotAccessibleException
	{
		if(o instanceof Boolean) {
			Boolean b = (Boolean)o;
			return b.booleanValue();
		}
		else if(o instanceof String) {
			// Boolean.valueOf ignores case: "TRUE" gives true, while "yes", "1" or "" give false
			// and never throw.
			return Boolean.valueOf((String)o).booleanValue();
		}
		else {
			throw new IBusJMSPropertyNotAccessibleException("boolean");
		}
	}

	/**
	 * Get a byte property.
	 * <p> String properties will be parsed with Byte.parseByte().
	 *
	 * @param name The name of the property.
	 * @return The byte value of the property with the given name.
	 * @exception IBusJMSPropertyNotFoundException if property with
	 * the given name does not exist.
	 * @exception IBusJMSPropertyNotAccessibleException if the stored
	 * property is not a byte, or Java String.
	 */
	public byte getByte(String name)
		throws IBusJMSPropertyNotFoundException,
		IBusJMSPropertyNotAccessibleException
	{
		try {
			return objectToByte(getProperty(name));
		} catch (IBusJMSPropertyNotAccessibleException x) {
			throw new IBusJMSPropertyNotAccessibleException(name, x.getType(), name);
		}
	}

	/**
	 * Cast the given Object as a byte type, throwing an exception if this
	 * is impossible.
	 * <p>This is <em>not</em> a general JMS feature, but iBus uses this
	 * in the getProperty methods.
	 *
	 * @param			o
	 * @return			A primitive byte.
	 * @exception		IBusJMSPropertyNotAccessibleException  if the object is not
	 * byte-compatible
	 */
	public static byte objectToByte(Object o)
		throws IBusJMSPropertyNotAccessibleException
	{
		if(o instanceof Byte) {
			Byte b = (Byte)o;
			return b.byteValue();
		}
		else if(o instanceof String) {
			// Text that is out of range or not numeric, such as "200" or "x", throws
			// NumberFormatException. The getter's catch does not turn that into a JMS exception.
			return Byte.parseByte((String)o);
		}
		else {
			throw new IBusJMSPropertyNotAccessibleException("byte");
		}
	}

	/**
	 * Get a byte[] property.
	 * <p> No String parsing.
	 *
	 * @param name The name of the property.
	 * @return The byte[] value of the property with the given name.
	 * @exception IBusJMSPropertyNotFoundException if property with
	 * the given name does not exist.
	 * @exception IBusJMSPropertyNotAccessibleException if the stored
	 * property is not a byte array.
	 */
	public byte[] getBytes(String name)
		throws IBusJMSPropertyNotFoundException,
		IBusJMSPropertyNotAccessibleException
	{
		try {
			return objectToBytes(getProperty(name));
		} catch (IBusJMSPropertyNotAccessibleException x) {
			throw new IBusJMSPropertyNotAccessibleException(name, x.getType(), name);
		}
	}

	/**
	 * Cast the given Object as a byte[] type, throwing an exception if this
	 * is impossible.
	 * <p>This is <em>not</em> a general JMS feature, but iBus uses this
	 * in the getProperty methods.
	 *
	 * @param			o
	 * @return			A primitive byte[].
	 * @exception		IBusJMSPropertyNotAccessibleException  if the object is not
	 * byte[]-compatible
	 */
	public static byte[] objectToBytes(Object o)
		throws IBusJMSPropertyNotAccessibleException
	{
		if(o instanceof byte[]) {
			// The stored array itself is returned, not a copy, so changes made by the caller alter
			// the property.
			return (byte[])o;
		} else if (o instanceof ByteArray) {
			return ((ByteArray)o).data();
		}
		else {
			throw new IBusJMSPropertyNotAccessibleException("byte[]");
		}
	}

	/**
	 * Get a short property.
	 * <p> Java Byte will be widened to short, String properties
	 * parsed with Short.parseShort().
	 *
	 * @param name The name of the property.
	 * @return The short value of the property with the given name.
	 * @exception IBusJMSPropertyNotFoundException if property with
	 * the given name does not exist.
	 * @exception IBusJMSPropertyNotAccessibleException if the stored
	 * property is not a short, byte, or Java String.
	 */
	public short getShort(String name)
		throws IBusJMSPropertyNotFoundException,
		IBusJMSPropertyNotAccessibleException
	{
		try {
			return objectToShort(getProperty(name));
		} catch (IBusJMSPropertyNotAccessibleException x) {
			throw new IBusJMSPropertyNotAccessibleException(name, x.getType(), name);
		}
	}

	/**
	 * Cast the given Object as a short type, throwing an exception if this
	 * is impossible.
	 * <p>This is <em>not</em> a general JMS feature, but iBus uses this
	 * in the getProperty methods.
	 *
	 * @param			o
	 * @return			A primitive short.
	 * @exception		IBusJMSPropertyNotAccessibleException  if the object is not
	 * short-compatible
	 */
	public static short objectToShort(Object o)
		throws IBusJMSPropertyNotAccessibleException
	{
		// Only widening is allowed: a stored Integer is refused even when its value, such as 5,
		// would fit in a short.
		if(o instanceof Byte || o instanceof Short) {
			Number n = (Number)o;
			return n.shortValue();
		}
		else if(o instanceof String) {
			return Short.parseShort((String)o);
		}
		else {
			throw new IBusJMSPropertyNotAccessibleException("short");
		}
	}

	/**
	 * Get a int property.
	 * <p> Short and byte properties will be widened to
	 * int, String properties parsed with Integer.parseInt().
	 *
	 * @param name The name of the property.
	 * @return The int value of the property with the given name.
	 * @exception IBusJMSPropertyNotFoundException if property with
	 * the given name does not exist.
	 * @exception IBusJMSPropertyNotAccessibleException if the stored
	 * property is not an int, short, byte, or Java String.
	 */
	public int getInt(String name)
		throws IBusJMSPropertyNotFoundException,
		IBusJMSPropertyNotAccessibleException
	{
		try {
			return objectToInt(getProperty(name));
		} catch (IBusJMSPropertyNotAccessibleException x) {
			throw new IBusJMSPropertyNotAccessibleException(name, x.getType(), name);
		}
	}

	/**
	 * Cast the given Object as a int type, throwing an exception if this
	 * is impossible.
	 * <p>This is <em>not</em> a general JMS feature, but iBus uses this
	 * in the getProperty methods.
	 *
	 * @param			o
	 * @return			A primitive int.
	 * @exception		IBusJMSPropertyNotAccessibleException  if the object is not
	 * int-compatible
	 */
	public static int objectToInt(Object o)
		throws IBusJMSPropertyNotAccessibleException
	{
		// Long, Float and Double are refused. parseInt accepts an optional sign, as in "-12", but
		// not "12.0".
		if(o instanceof Byte || o instanceof Short ||
			o instanceof Integer) {
			Number n = (Number)o;
			return n.intValue();
		}
		else if(o instanceof String) {
			return Integer.parseInt((String)o);
		}
		else {
			throw new IBusJMSPropertyNotAccessibleException("int");
		}
	}

	/**
	 * Get a long property.
	 * <p> Integer,
	 * short and byte properties will be widened to
	 * long, String properties parsed with Long.parseLong().
	 *
	 * @param name The name of the property.
	 * @return The long value of the property with the given name.
	 * @exception IBusJMSPropertyNotFoundException if property with
	 * the given name does not exist.
	 * @exception IBusJMSPropertyNotAccessibleException if the stored
	 * property is not a long, short, int, byte, or Java String.
	 */
	public long getLong(String name)
		throws IBusJMSPropertyNotFoundException,
		IBusJMSPropertyNotAccessibleException
	{
		try {
			return objectToLong(getProperty(name));
		} catch (IBusJMSPropertyNotAccessibleException x) {
			throw new IBusJMSPropertyNotAccessibleException(name, x.getType(), name);
		}
	}

	/**
	 * Cast the given Object as a long type, throwing an exception if this
	 * is impossible.
	 * <p>This is <em>not</em> a general JMS feature, but iBus uses this
	 * in the getProperty methods.
	 *
	 * @param			o
	 * @return			A primitive long.
	 * @exception		IBusJMSPropertyNotAccessibleException  if the object is not
	 * long-compatible
	 */
	public static long objectToLong(Object o)
		throws IBusJMSPropertyNotAccessibleException
	{
		// Every integral wrapper widens to long; floating-point values are refused.
		if(o instanceof Byte || o instanceof Short ||
			o instanceof Integer || o instanceof Long) {
			Number n = (Number)o;
			return n.longValue();
		}
		else if(o instanceof String) {
			return Long.parseLong((String)o);
		}
		else {
			throw new IBusJMSPropertyNotAccessibleException("long");
		}
	}

	/**
	 * Get a float property.
	 * <p> String properties will be parsed as float.
	 *
	 * @param name The name of the property.
	 * @return The float value of the property with the given name.
	 * @exception IBusJMSPropertyNotFoundException if property with
	 * the given name does not exist.
	 * @exception IBusJMSPropertyNotAccessibleException if the stored
	 * property is not a float or Java String.
	 */
	public float getFloat(String name)
		throws IBusJMSPropertyNotFoundException,
		IBusJMSPropertyNotAccessibleException
	{
		try {
			return objectToFloat(getProperty(name));
		} catch (IBusJMSPropertyNotAccessibleException x) {
			throw new IBusJMSPropertyNotAccessibleException(name, x.getType(), name);
		}
	}

	/**
	 * Cast the given Object as a float type, throwing an exception if this
	 * is impossible.
	 * <p> This is <em>not</em> a general JMS feature, but iBus uses this
	 * in the getProperty methods.
	 *
	 * @param			o
	 * @return			A primitive float.
	 * @exception IBusJMSPropertyNotAccessibleException  if the object is not
	 * float-compatible
	 */
	public static float objectToFloat(Object o)
		throws IBusJMSPropertyNotAccessibleException
	{
		// Only a Float converts: a stored Double is refused rather than narrowed.
		if( o instanceof Float ) {
			Number n = (Number)o;
			return n.floatValue();
		}
		else if(o instanceof String) {
			// Text such as "1.5", "1e3" or "NaN" parses; malformed text throws
			// NumberFormatException.
			return new Float((String)o).floatValue();
		}
		else {
			throw new IBusJMSPropertyNotAccessibleException("float");
		}
	}

	/**
	 * Get a double property.
	 * <P>
	 * Java float and double properties will be widened to double,
	 * and String properties will be parsed as double.
	 *
	 * @param name The name of the property.
	 * @return The double value of the property with the given name.
	 * @exception IBusJMSPropertyNotFoundException if property with
	 * the given name does not exist.
	 * @exception IBusJMSPropertyNotAccessibleException if the stored
	 * property is not a float, double or Java String.
	 */
	public double getDouble(String name)
		throws IBusJMSPropertyNotFoundException,
		IBusJMSPropertyNotAccessibleException
	{
		try {
			return objectToDouble(getProperty(name));
		} catch (IBusJMSPropertyNotAccessibleException x) {
			throw new IBusJMSPropertyNotAccessibleException(name, x.getType(), name);
		}
	}

	/**
	 * Cast the given Object as a double type, throwing an exception if this
	 * is impossible.
	 * <p> This is <em>not</em> a general JMS feature, but iBus uses this
	 * in the getProperty methods.
	 *
	 * @param			o
	 * @return			A primitive double.
	 * @exception IBusJMSPropertyNotAccessibleException  if the object is not
	 * double-compatible
	 */
	public static double objectToDouble(Object o)
		throws IBusJMSPropertyNotAccessibleException
	{
		// Float widens exactly, so 0.1f gives 0.10000000149011612, not 0.1. Integral types are
		// refused.
		if( o instanceof Float || o instanceof Double ) {
			Number n = (Number)o;
			return n.doubleValue();
		}
		else if(o instanceof String) {
			return new Double((String)o).doubleValue();
		}
		else {
			throw new IBusJMSPropertyNotAccessibleException("double");
		}
	}

	/**
	 * Get a String property.
	 * <P>
	 * Any stored value is converted with its toString() method.
	 *
	 * @param name The name of the property.
	 * @return The String value of the property with the given name,
	 * or null if there is no such property.
	 */
	public String getString(String name)
		throws IBusJMSPropertyNotFoundException
	{
		// Unlike the typed getters, a missing name returns null instead of throwing, and any
		// stored type is accepted. For example, a stored Integer 42 gives "42".
		if(hash_ == null ) return null;
		Object o = hash_.get(name);
		if(o == null) return null;
		return o.toString();
	}

	/**
	 * Convert the given Object to a String.
	 * <p> This is <em>not</em> a general JMS feature, but iBus uses this
	 * in the getProperty methods.
	 *
	 * @param			o
	 * @return			The String value.
	 */
	public static String objectToString(Object o)
	{
		// A null argument throws NullPointerException from toString.
		if(o instanceof String) return (String)o;
		return o.toString();
	}

	/**
	 * Get a Java object property.
	 *
	 * @param name The name of the property.
	 * @return The Java object value of the property with the given name,
	 * or null if there is no such property.
	 */
	public Object getObject(String name)
		throws IBusJMSPropertyNotFoundException
	{
		if(hash_ == null ) return null;
		// Returns the stored wrapper itself; a missing name gives null.
		return hash_.get(name);
	}

	/**
	 * Return an Enumeration of all the property names.
	 *
	 * @return An enumeration of property names (String objects).
	 */
	public Enumeration getElementNames()
	{
		// Names come in Hashtable order, not insertion order.
		return hash_.keys();
	}

	/**
	 * Set a char property.
	 *
	 * @param name The name of the property.
	 * @param value The char value of the property.
	 */
	public void setChar(String name, char value)
	{
		// Each setter replaces any earlier value under the same name, whatever its type.
		setProperty(name, new Character(value));
	}

	/**
	 * Set a boolean property.
	 *
	 * @param name The name of the property.
	 * @param value The boolean value of the property.
	 */
	public void setBoolean(String name, boolean value)
	{
		setProperty(name, new Boolean(value));
	}

	/**
	 * Set a byte property.
	 *
	 * @param name The name of the property.
	 * @param value The byte value of the property.
	 */
	public void setByte(String name, byte value)
	{
		setProperty(name, new Byte(value));
	}

	/**
	 * Set a byte[] property.
	 * <p> The array is stored wrapped in a ByteArray.
	 *
	 * @param name The name of the property.
	 * @param value The byte[] value of the property.
	 */
	public void setBytes(String name, byte[] value)
	{
		// Stored as a ByteArray wrapper, which getBytes unwraps through data().
		setProperty(name, new ByteArray(value));
	}

	/**
	 * Set a byte[] property.
	 * <p> Caveat: <b>The value will be stored in a new array</b>.
	 * @param name The name of the property.
	 * @param value The value to get the byte slice.
	 * @param offset The offset within value where the byte slice starts.
	 * @param length The number of bytes in the slice
	 * @exception IBusJMSBadArraySliceException if <code>offset</code> and/or
	 * <code>length</code> are invalid
	 */
	public void setBytes(String name, byte[] value, int offset, int length)
		throws IBusJMSBadArraySliceException
	{
		// With value.length 10, offset 8 and length 2 pass, but length 3 fails because 8 + 3 > 10.
		// An empty array and a length of 0 are always rejected. A null array throws
		// NullPointerException here.
		if(offset < 0 || offset >= value.length)
			throw new IBusJMSBadArraySliceException("setBytes: bad offset", name_, name, value, offset, length);
		if(length <= 0 || offset + length > value.length)
			throw new IBusJMSBadArraySliceException("setBytes: bad length", name_, name, value, offset, length);

		// The slice is copied, so later changes to value do not reach the property.
		byte[] barr = new byte[length];
		System.arraycopy(value, offset, barr, 0, length);
		setProperty(name, new ByteArray(barr));
	}

	/**
	 * Set a short property.
	 *
	 * @param name The name of the property.
	 * @param value The short value of the property.
	 */
	public void setShort(String name, short value)
	{
		setProperty(name, new Short(value));
	}

	/**
	 * Set a int property.
	 *
	 * @param name The name of the property.
	 * @param value The int value of the property.
	 */
	public void setInt(String name, int value)
	{
		setProperty(name, new Integer(value));
	}

	/**
	 * Set a long property.
	 *
	 * @param name The name of the property.
	 * @param value The long value of the property.
	 */
	public void setLong(String name, long value)
	{
		setProperty(name, new Long(value));
	}

	/**
	 * Set a float property.
	 *
	 * @param name The name of the property.
	 * @param value The float value of the property.
	 */
	public void setFloat(String name, float value)
	{
		setProperty(name, new Float(value));
	}

	/**
	 * Set a double property.
	 *
	 * @param name The name of the property.
	 * @param value The double value of the property.
	 */
	public void setDouble(String name, double value)
	{
		setProperty(name, new Double(value));
	}

	/**
	 * Set a String property.
	 *
	 * @param name The name of the property.
	 * @param value The String value of the property.
	 */
	public void setString(String name, String value)
	{
		// A null value makes the Hashtable throw NullPointerException.
		setProperty(name, value);
	}

	/**
	 * Set a Java object property.
	 *
	 * @param name The name of the property.
	 * @param value The Java object value of the property.
	 */
	public void setObject(String name, Object value)
	{
		setProperty(name, value);
	}


	/**
	 * Dump the properties to a String.
	 * @return One "name: value" line per property, each followed by \n.
	 */
	public String toString()
	{
		StringBuffer s = new StringBuffer();
		// Lines come out in Hashtable order, and each value prints through its own toString.
		Enumeration	e = hash_.keys();
		while(e.hasMoreElements()) {
			Object key = e.nextElement();
			s.append(key);
			s.append(": ");
			s.append(hash_.get(key));
			s.append("\n");
		}
		return new String(s);
	}
}
