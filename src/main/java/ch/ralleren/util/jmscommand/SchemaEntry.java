/*
 * Holds one schema item (a name, an expected Class, a required flag and a description) and can be
 * copied with clone.
 */
package ch.ralleren.util.jmscommand;

class SchemaEntry implements Cloneable {
   Object name_;
   Class  type_;
   boolean required_;
   String description_;   
   
   public SchemaEntry(Object name, Class type, boolean required, String description) {
      name_ = name;
      type_ = type;
      required_ = required;
      description_ = description;
   }    
   
   /**
    * super.clone copies only the field references, so name_ and type_ are shared with the copy;
    * the catch logs through CommandSchema.log_ and returns null.
    */
   public Object clone() {
      try {
         return super.clone();
      } catch (CloneNotSupportedException e) {
         CommandSchema.log_.panic("This shouldn't happen: " + e);
         return null;
      }
   }
}
