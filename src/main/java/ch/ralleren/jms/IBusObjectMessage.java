/*
 * Carries one Serializable object as the body of a JMS object message and marshals it after the
 * inherited header fields. writeExternal writes the parent's fields, then opens an
 * ObjectOutputStream on the same stream and writes a one-byte tag. For an Externalizable body it
 * then writes the class name bytes, the sender's serialVersionUID and the object's own
 * externalized form; any other body goes through standard Java serialization. readExternal reads
 * in the same order, so both sides must handle the parent fields first and agree on the tag
 * values. While the readOnly flag set through setReadOnly is true, setObject throws.
 */
package ch.ralleren.jms;

import ch.ralleren.util.DataExternalizable;
import ch.ralleren.util.log.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;
import javax.jms.ObjectMessage;

/**
 * This class implements a single binary message datafield containing a serializable object. It inherits
 * the getters and setters from IBusMessage and only adds the appropriate functionality.
 */
public class IBusObjectMessage extends IBusMessage 
	implements javax.jms.ObjectMessage, DataExternalizable 
{
	public static final Log log_ = Log.getLog("IBusObjectMessage");

    /**
     * Marked transient, so Java serialization skips it; only setObject checks it.
     */
    private transient boolean readOnly_ = false;
    
	/** The instance variable for this class */
	private Serializable object_;

	/**
	 * The tag byte comes before the body. For 0, the class name, UID and externalized form follow,
	 * and readExternal reads any other value, including -1, as a standard serialized object.
	 */
	private static final byte MARSHAL_EXTERNALIZABLE = 0;
	private static final byte MARSHAL_SERIALIZABLE   = -1;

	/**
	 * Lock for the cache of the last externalized class, its name bytes and its UID, which every
	 * instance reads and writes in writeExternal.
	 */
	private static final Object GUARD = new Object();
	/**
	 * Compared by identity with the body's class, and the two values below are recomputed only
	 * when it differs. For example, ten messages of one class in a row look up the name and UID
	 * once.
	 */
	private static Class prevClassExternalized = null;

	// We hope these static thingies are only writen to when we serialize the same class over and over
	// again, which is most likely the case usually.
	private static byte[] classNameBytes = null;
	private static long serialVersionUID = 0;

  /** 
   * Create object message 
   */
  public IBusObjectMessage () {
    super();
    object_ = null;
  }
  
	/** 
	 * Create a new object message filled with data from object.
	 */
	public IBusObjectMessage(Serializable object) {
    super();
		object_ = object;
	}

	public String toString() {
		String s = super.toString();
		if (object_ == null) {
			s += ": object = null";
		} else {
			s += ": object = " + object_;
		}
		return s;
	}

	/** 
	 * Compares on the object content.
	 */
	public boolean equals(Object o) {
		// Any ObjectMessage implementation can compare equal, two null bodies are equal, and a
		// JMSException from the other side's getObject yields false instead of propagating.
		if (o == null) return false;

		if (!(o instanceof ObjectMessage)) return false;

		try {
			if (object_ == null) {
				return ((ObjectMessage)o).getObject() == null;
			}
			return object_.equals(((ObjectMessage)o).getObject());
		} catch (JMSException e) {
			return false;
		}
	}


	// Message method
	public void clearBody() throws JMSException {
	    object_= null;
	}

	// ObjectMessage methods
	public void setObject(Serializable object) throws JMSException {
        if (readOnly_) {
            throw new MessageNotWriteableException("ObjectMessage.setObject: message not writeable");
        }
		object_ = object;
	}

	public Serializable getObject() throws JMSException {
		return object_;
	}

    // act as a friend
    public void setReadOnly(boolean value) {
        readOnly_ = value;
    }
    
  public void writeExternal(DataOutputStream outStream) throws IOException {
    super.writeExternal( outStream );
    // The parent fields must be written before this stream is created, because its constructor
    // writes a stream header that readExternal's ObjectInputStream expects right after those
    // fields.
    ObjectOutputStream oos = new ObjectOutputStream(outStream);
		if (object_ instanceof Externalizable) {
      oos.writeByte(MARSHAL_EXTERNALIZABLE);
			// The length, the name bytes and the UID are all written under GUARD, so another
			// thread cannot replace the cache between the three writes.
			synchronized(GUARD) {
				Class objClass = object_.getClass();
				if (objClass != prevClassExternalized) {
					prevClassExternalized = objClass;
					// Uses the platform default charset, as does new String(bytes) in
					// readExternal, so both ends need the same default.
					classNameBytes = objClass.getName().getBytes();
					serialVersionUID = ObjectStreamClass.lookup(objClass).getSerialVersionUID();
				}
				oos.writeInt(classNameBytes.length);
				oos.write(classNameBytes);
				oos.writeLong(serialVersionUID);
			}
			((Externalizable)object_).writeExternal(oos);
		} else {
      oos.writeByte( MARSHAL_SERIALIZABLE );
			oos.writeObject(object_);
		}
		oos.flush();  
    // Closing the ObjectOutputStream also closes outStream, so nothing can be written to it
    // afterwards.
    oos.close();      // of ObjectOutputStream
  }

	public void readExternal(DataInputStream inStream)
		throws IOException, ClassNotFoundException
	{
        super.readExternal(inStream);
        ObjectInputStream ois = new ObjectInputStream(inStream);
		byte whichClass = ois.readByte();
		if (whichClass == MARSHAL_EXTERNALIZABLE) {
			int len = ois.readInt();
			byte[] classNameBytes = new byte[len];
			ois.readFully(classNameBytes);
			long serialVersionUID = ois.readLong();
			String className = new String(classNameBytes);
			// Loads the class through this class's loader without initializing it. newInstance
			// below then needs an accessible no-argument constructor, and any failure there
			// becomes an IOException carrying only the message.
			Class cl = Class.forName(className, false, IBusObjectMessage.class.getClassLoader());
			// Rejects a name that is not an Externalizable class before any instance is created.
			if (!Externalizable.class.isAssignableFrom(cl)) {
				throw new IOException("IBusObjectMessage.readExternal: class is not externalizable: " + className);
			}

  		try {
			    object_ = (Serializable)cl.newInstance();
  		} catch (Exception e) {
		  	  throw new IOException("IBusObjectMessage.readExternal: error from class.newInstance(): " + e.getMessage());
  		}
			try {
				((Externalizable)object_).readExternal(ois);
			} catch (ClassCastException e) {
				// Logs the sender's and the local serialVersionUID side by side so that differing
				// class versions show up, then rethrows as IOException. Other exceptions from
				// readExternal propagate unchanged.
				log_.warn("Unmarshal error: " + e.getMessage()
					+ ": sender had serialVersionUID of " + serialVersionUID
					+ ", we have " + ObjectStreamClass.lookup(cl).getSerialVersionUID());
				throw new IOException("IBusObjectMessage.readExternal: unmarshal error: " + e.getMessage());
			}
		} else {
			object_ = (Serializable)ois.readObject();
		}
        // Closing the ObjectInputStream also closes inStream.
        ois.close();
	}
	

	/**
	 * Puts whatever old.getObject() returns into a new message, then takes the properties through
	 * the inherited copyProperties, so any ObjectMessage implementation can be converted.
	 */
	public static IBusObjectMessage copy(ObjectMessage old) throws JMSException {
		IBusObjectMessage newMsg = new IBusObjectMessage(old.getObject());
		newMsg.copyProperties(old);
		return newMsg;
	}
}
