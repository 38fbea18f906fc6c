/*
 * Describes the allowed attributes of a command type. Each attribute key maps to an entry holding
 * its class, a required flag and a description. put fills the schema until setReadOnly is called.
 * After that, validatedKey checks single keys and checkValues checks a whole dictionary of values
 * against the declared types and required flags. copyFields clones the entries of another schema
 * into this one.
 */
package ch.ralleren.util.jmscommand;

import ch.ralleren.util.log.Log;

import java.io.Serializable;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class represents schema's used for Commands.
 *
 * The intent of it is to verify all properties at the
 * time they are set, so on protocol use, every property is known and
 * cannot be invalid.
 */
public class CommandSchema implements Serializable
{
 /**
  * The name of this component.
  */
 public static final String NAME = "CommandSchema";

 /**
  * The logging object for this component.
  */
 public static final Log log_ = Log.getLog(NAME);

 static final long serialVersionUID = 3122631028979827364L;

 /**
  * Pass REQUIRED or OPTIONAL as the required argument of put.
  */
 public static boolean REQUIRED = true;

 public static boolean OPTIONAL = false;

 /**
  * When true, checkValues lets keys without a schema entry pass unchecked instead of throwing.
  */
 private boolean allowUndefinedProperties_ = false;

 private String name_;

 private Hashtable dict_ = new Hashtable();

 private boolean readOnly_ = false;

 public CommandSchema(String name)
 {
  name_ = name;
 }

 public void setAllowOtherProperties(boolean val)
 {
  allowUndefinedProperties_ = val;
 }

 public String getName()
 {
  return name_;
 }

 public void put(Object attributeName, Class type,
  boolean required, String description)
  throws IllegalStateException
 {
  if (readOnly_)
  {
   throw new IllegalStateException("Schema is readonly");
  }

  // A key defined twice keeps the newer entry, and a warning is logged.
  Object prevEntry = dict_.put(attributeName, new SchemaEntry(attributeName,
          type, required, description));

  if (prevEntry != null)
  {
   log_.warn("Attribute ", attributeName, " redefined in schema ",
             name_);
  }
 }

 public void setReadOnly()
 {
  readOnly_ = true;
 }

 /**
  * A null schema means no checking: the key is returned unchanged.
  */
 static Object validatedKey(CommandSchema s, Object key)
  throws IllegalArgumentException
 {
  if (s == null)
  {
   return key;
  }
  return s.validatedKey(key);
 }

 Object validatedKey(Object key)
  throws IllegalArgumentException
 {
  SchemaEntry e;

  if ((e = (SchemaEntry)dict_.get(key)) == null)
  {
   throw new IllegalArgumentException("Key " + key + " not in schema for " +
                                      name_);
  }
  return key;
 }

 /**
  * A key with no entry counts as not required.
  */
 boolean requires(Object key)
 {
  SchemaEntry entry = (SchemaEntry)dict_.get(key);
  if (entry == null)
  {
   return false;
  }
  return entry.required_;
 }

 /**
  * Runs in two passes. First, every supplied key must have an entry (unless undefined properties
  * are allowed), and its value's class must be assignable to the declared type: a Number entry
  * accepts an Integer, but an Integer entry rejects a Long. Second, every required entry must have
  * a non-null value.
  */
 void checkValues(Dictionary values)
  throws IllegalStateException
 {
  SchemaEntry entry;
  Object key, v;
  Enumeration e;

  for (e = values.keys(); e.hasMoreElements();)
  {
   key = e.nextElement();
   entry = (SchemaEntry)dict_.get(key);
   if (entry == null)
   {
    if (!allowUndefinedProperties_)
    {
     throw new IllegalStateException("Attribute " + key +
                                     " not defined in schema for " + name_);
    }
   }
   else
   {
    v = values.get(key);
    if (!entry.type_.isAssignableFrom(v.getClass()))
    {
     throw new IllegalStateException("Attribute " + key + "  in schema for "
                                     + name_ + " is of type " + entry.type_.getName() +
                                     ", not assignable from type " + v.getClass().getName());
    }
   }
  }

  /* Now check required fields */
  for (e = dict_.elements(); e.hasMoreElements();)
  {
   entry = (SchemaEntry)e.nextElement();
   // Lookup uses the entry's name as the key, so the value keys must equal the schema keys:
   // Integer 3 and "3" do not match.
   if (entry.required_ && values.get(entry.name_) == null)
   {
    throw new IllegalStateException("Required attribute " +
                                    entry.name_ + " not set in values of type " + name_);
   }
  }
 }

 public void copyFields(CommandSchema old)
 {
  SchemaEntry e;

  for (Enumeration en = old.dict_.elements(); en.hasMoreElements();)
  {
   e = (SchemaEntry)en.nextElement();
   // Entries with the same name in this schema are replaced by clones, without the warning that
   // put gives.
   dict_.put(e.name_, e.clone());
  }
 }
}
