/*
 * Holds one command as an int type code plus a Hashtable of values, keyed either by Integer field
 * numbers or by String property names. The typed setters and getters work on field numbers
 * directly. The Properties methods take strings and turn names of the form JMS_IBus_<field> into
 * the matching field number. Serialization writes the type as one byte followed by the whole
 * table. Name tables built by reflection from the public CMD_ and FIELD_ constants turn numbers
 * back into names for getName, getFieldName and toString.
 */
package ch.ralleren.util.jmscommand;

import ch.ralleren.util.log.Log;
import ch.ralleren.util.selector.Properties;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class represents an administrative command that gets transmitted between
 * an Administrative process and an MSRV command process.
 */
public class AdminCommand implements Externalizable, Properties
{
 private static Log log_ = Log.getLog("AdminCommand");

 /* Define Command numbers */
 public static final int CMD_NOOP = 0;
 public static final int CMD_SUCCESS = 1;
 public static final int CMD_FAILURE = 2;

 /**
  * Command codes are stored in type_ and written by writeExternal as a single byte.
  * initCommandInfo strips the CMD_ prefix to get their display names, so CMD_SUCCESS is shown as
  * SUCCESS.
  */
 public static final int CMD_HANDLE_ADMIN_EVENT = 3;
 public static final int CMD_ADMIN_RESPONSE_STRING = 4;
 public static final int CMD_ADMIN_RESPONSE_BOOLEAN = 5;
 public static final int CMD_ADMIN_RESPONSE_VECTOR = 6;
 public static final int CMD_ADMIN_EXCEPTION = 7;
 public static final int CMD_SET_ADMIN_EVENT_LISTENER = 8;
 public static final int CMD_ADMIN_MSRV_EVENT = 9;
 public static final int CMD_ADMIN_RESPONSE_INTEGER = 10;
 public static final int CMD_ADMIN_RESPONSE_LONG = 11;
 public static final int CMD_CLOSE_ADMIN_CONNECTION = 12;

 /* Fields currently defined */
 public static final Integer FIELD_ADMIN_PATH = new Integer(0);
 public static final Integer FIELD_ADMIN_OPERATION = new Integer(1);
 public static final Integer FIELD_ADMIN_PARAMETER = new Integer(2);
 public static final Integer FIELD_ADMIN_RESPONSE = new Integer(3);

 /* Encodings for types */
 public static final byte IOCODE_ENDOFFIELDS = (byte)126;

 private static final Hashtable fieldToType_ = new Hashtable(50);

 /**
  * A property name with this prefix whose remainder is a FIELD_ constant name maps onto that field
  * number. For example, JMS_IBus_ADMIN_RESPONSE and FIELD_ADMIN_RESPONSE address the same entry
  * (3).
  */
 private static final String iBusPrefix = "JMS_IBus_";

 /* Pre-allocation of various things: */
 private static Class booleanClass, integerClass, longClass, stringClass,
                      objectClass, byteArrayClass, integerArrayClass, longArrayClass;

 /**
  * Loads the class objects once for the whole class. If a lookup fails, the failure is reported
  * through log_.panic rather than thrown.
  */
 static
 {
  try
  {
   stringClass = Class.forName("java.lang.String");
   longClass = Class.forName("java.lang.Long");
   integerClass = Class.forName("java.lang.Integer");
   booleanClass = Class.forName("java.lang.Boolean");
   objectClass = Class.forName("java.lang.Object");
   byteArrayClass = Class.forName("java.lang.Object");
   integerArrayClass = Class.forName("java.lang.Object");
   longArrayClass = Class.forName("java.lang.Object");
  }
  catch (ClassNotFoundException e)
  {
   log_.panic("Can't get class for built-in type");
  }
 }

 public static AdminCommand create(int type)
 {
  return new AdminCommand(type);
 }

 protected AdminCommand(int type)
 {
  type_ = type;
 }

 /**
  * Externalizable needs this public no-argument constructor for deserialization; readExternal then
  * fills in type_ and map_.
  */
 public AdminCommand()
 {}

 /**
  * map_ is created lazily. Writers call this first, while most readers treat a null map as empty
  * and return false or null.
  */
 private void initMap()
 {
  if (map_ == null)
  {
   map_ = new Hashtable(10);
  }
 }

 int type_;

 Hashtable map_ = null;

 /*
  * Fields
  * ======
  *
  * Fixed numbers are internalized as Integers; other alphanum strings are
  * internalized as strings.
  *
  */

 public void writeExternal(ObjectOutput out)
  throws java.io.IOException
 {
  if (map_ == null)
  {
   initMap();
  }

  // The type is narrowed to a byte, so only codes from -128 to 127 survive the round trip. All
  // CMD_ values (0 to 12) fit. initMap above makes sure an empty table, not null, is written.
  out.writeByte((byte)type_);
  out.writeObject(map_);
 }

 public void readExternal(ObjectInput in)
  throws java.io.IOException, ClassNotFoundException
 {
  if (map_ == null)
  {
   initMap();

  }
  try
  {
   // readByte sign-extends the value back to an int. The Hashtable read next replaces map_
   // entirely.
   type_ = in.readByte();
   map_ = (Hashtable)in.readObject();
  }
  catch (java.io.IOException ioe)
  {
   // Prints the type read so far for diagnosis, then rethrows so the caller still sees the
   // failure.
   ioe.printStackTrace();
   System.out.println("TYPE=" + type_);
   throw ioe;
  }
 }

 /*
  * Internalize string into field number or leave if not known.
  */
 private Object internalizeKey(String key)
 {

  // Builds the name tables on first use. For example, "JMS_IBus_ADMIN_PATH" becomes Integer 0.
  // Names without the prefix, or whose remainder is not a field name such as "JMS_IBus_FOO", stay
  // as String keys.
  if (key.startsWith(iBusPrefix))
  {
   if (fieldNameToNumber == null)
   {
    initCommandInfo();
   }
   String rest = key.substring(iBusPrefix.length());
   Integer i = (Integer)fieldNameToNumber.get(rest);
   if (i != null)
    return i;
  }
  return key;
 }

 private String externalizeKey(Object key)
 {
  if (key instanceof String)
  {
   return (String)key;
  }

  return iBusPrefix + fieldNumberToName.get((Integer)key);
 }

 public boolean propertyExists(String key)
 {
  if (map_ == null)
  {
   return false;
  }
  return map_.containsKey(internalizeKey(key));
 }

 public Object getObjectProperty(String key)
 {
  if (map_ == null)
  {
   return null;
  }
  // JMSMessageID is not prefixed, so it stays a String key. Its stored value is returned with
  // "ID:" in front, while JMSMessageIDAsLong returns the same stored value unchanged.
  if (key.equals("JMSMessageID"))
  {
   return "ID:" + map_.get(internalizeKey(key));
  }
  else if (key.equals("JMSMessageIDAsLong"))
  {
   return map_.get(internalizeKey("JMSMessageID"));
  }
  return map_.get(internalizeKey(key));
 }

 public void setObjectProperty(String key, Object value)
 {
  if (map_ == null)
  {
   initMap();
  }
  map_.put(internalizeKey(key), value);
 }

 public Enumeration getPropertyNames()
 {
  if (map_ == null)
  {
   initMap();
  }
  return map_.keys();
 }

 public Enumeration getHeaderPropertyNames()
 {
  if (map_ == null)
  {
   initMap();
  }
  // Collects only String keys, so entries addressed by field number are left out of the result.
  Vector result = new Vector();

  for (Enumeration en = map_.keys(); en.hasMoreElements();)
  {
   Object o = en.nextElement();
   if (o instanceof Integer)
    continue;
   result.addElement(o);
  }
  return result.elements();
 }

 public void setBoolean(Integer param, boolean value)
 {
  if (map_ == null)
  {
   initMap();
  }
  map_.put(param, new Boolean(value));
 }

 public void setInteger(Integer param, int value)
 {
  if (map_ == null)
  {
   initMap();
  }
  map_.put(param, new Integer(value));
 }

 public void setLong(Integer param, long value)
 {
  if (map_ == null)
  {
   initMap();
  }
  map_.put(param, new Long(value));
 }

 public void setString(Integer param, String value)
 {
  if (map_ == null)
  {
   initMap();
  }
  map_.put(param, value);
 }

 public void setBytes(Integer param, byte[] value)
 {
  if (map_ == null)
  {
   initMap();
  }
  map_.put(param, value);
 }

 public void setIntegers(Integer param, int[] value)
 {
  if (map_ == null)
  {
   initMap();
  }
  map_.put(param, value);
 }

 public void setLongs(Integer param, long[] value)
 {
  if (map_ == null)
  {
   initMap();
  }
  map_.put(param, value);
 }

 /**
  * Unlike the other typed getters, a missing value yields false and logs no warning.
  */
 public boolean getBoolean(Integer param)
 {
  if (map_ == null)
  {
   return false;
  }
  Boolean val = (Boolean)map_.get(param);
  return (val == null ? false : val.booleanValue());
 }

 /**
  * getFieldName may build the name tables so that the warning can show the field name instead of
  * its number.
  */
 private void missingValue(Integer param)
 {
  log_.warn("No value set in ", this, " for ", getFieldName(param));
 }

 public int getInteger(Integer param)
 {
  Object val = (map_ == null ? null : map_.get(param));
  if (val == null)
  {
   missingValue(param);
  }
  return ((Integer)val).intValue();
 }

 public long getLong(Integer param)
 {
  Long val = (map_ == null ? null : (Long)map_.get(param));
  if (val == null)
  {
   missingValue(param);
  }
  return val.longValue();
 }

 public String getString(Integer param)
 {
  String val = (map_ == null ? null : (String)map_.get(param));
  if (val == null)
  {
   missingValue(param);
  }
  return val;
 }

 public byte[] getBytes(Integer param)
 {
  byte[] val = (map_ == null ? null : (byte[])map_.get(param));
  if (val == null)
  {
   missingValue(param);
  }
  return val;
 }

 public int[] getIntegers(Integer param)
 {
  int[] val = (map_ == null ? null : (int[])map_.get(param));
  if (val == null)
  {
   missingValue(param);
  }
  return val;
 }

 public long[] getLongs(Integer param)
 {
  long[] val = (map_ == null ? null : (long[])map_.get(param));
  if (val == null)
  {
   missingValue(param);
  }
  return val;
 }

 public int getType()
 {
  return type_;
 }

 /* Debug and display info */
 private static volatile Hashtable cmdNumberToName = null;
 private static volatile Hashtable fieldNumberToName = null;
 private static volatile Hashtable fieldNameToNumber = null;

 /*
  * Fills the name tables from the public CMD_ and FIELD_ constants.
  * Synchronized on the class so the tables are only built once; they are
  * meant for debugging output.
  */

 private void initCommandInfo()
 {
  // Locks on the runtime class and repeats the null check inside the lock, so threads that race
  // here build the tables only once.
  Class c = getClass();

  synchronized (c)
  {
   if (cmdNumberToName != null)
   {
    return; // Already done
   }

   Hashtable cmds = new Hashtable(30);
   Hashtable fieldNums = new Hashtable(30);
   Hashtable fieldNames = new Hashtable(30);

   // getFields returns public fields, including inherited ones. Only names starting with CMD_ or
   // FIELD_ are used, so IOCODE_ENDOFFIELDS is skipped. FIELD_ADMIN_OPERATION is entered both as 1
   // to "ADMIN_OPERATION" and as "ADMIN_OPERATION" to 1.
   Field[] fields = c.getFields();
   Class intClass = int.class;

   for (int i = 0; i < fields.length; i++)
   {
    Field f = fields[i];
    String name = f.getName();

    if (name.startsWith("CMD_"))
    {
     name = name.substring(4, name.length());
     try
     {
      int number = f.getInt(this);
      cmds.put(new Integer(number), name);
     }
     catch (IllegalAccessException e)
     {
      log_.warn("Error accessing Command field ", f.getName());
     }
    }
    else if (name.startsWith("FIELD_"))
    {
     name = name.substring(6, name.length());
     try
     {
      Object o = f.get(this);
      Integer number = (Integer)o;
      fieldNums.put(number, name);
      fieldNames.put(name, number);
     }
     catch (IllegalAccessException e)
     {
      log_.warn("Error accessing Command field ", f.getName());
     }
    }
   }

   // cmdNumberToName is the "already built" flag tested by the callers and at the top of this
   // block. Because it is assigned last through a volatile field, a thread that sees it non-null
   // also sees the two field tables.
   fieldNumberToName = fieldNums;
   fieldNameToNumber = fieldNames;
   cmdNumberToName = cmds;
  }
 }

 public static String getName(int cmd)
 {
  if (cmdNumberToName == null)
  {
   // initCommandInfo is an instance method, so a throwaway command is created just to run it. An
   // unknown code returns null.
   AdminCommand c = create(cmd);
   c.initCommandInfo();
  }
  return (String)cmdNumberToName.get(new Integer(cmd));
 }

 public String getName()
 {
  if (cmdNumberToName == null)
  {
   initCommandInfo();
  }

  return (String)cmdNumberToName.get(new Integer(type_));
 }

 public String getFieldName(Integer field)
 {
  if (fieldNumberToName == null)
  {
   initCommandInfo();
  }
  return (String)fieldNumberToName.get(field);
 }

 public String toString()
 {
  StringBuffer sb = new StringBuffer(200);
  sb.append("Command(");
  // getName builds the name tables if needed, which fieldNumberToName below relies on.
  sb.append(getName());
  if (map_ != null)
  {
   Enumeration e = map_.keys();
   while (e.hasMoreElements())
   {
    sb.append(", ");
    Object o = e.nextElement();
    if (o instanceof Integer)
    {
     Integer fieldNum = (Integer)o;
     sb.append(fieldNumberToName.get(fieldNum));
     sb.append("=");
     sb.append(map_.get(fieldNum));
    }
    else if (o instanceof String)
    {
     // String keys are read back through getObjectProperty, so JMSMessageID is displayed with its
     // "ID:" prefix.
     sb.append(o);
     sb.append("=");
     sb.append(getObjectProperty((String)o));
    }
    else
    {
     sb.append(o);
     sb.append("(of unknown type)");
    }
   } /* while */
  } /* if map */
  sb.append(")");
  return new String(sb);
 }
}
