/*
 * Defines the common base of all protocol events: each holds an owning ProtocolStack, a
 * destination and a sender ChannelURL, an optional parameter and a property dictionary that is
 * created on first use. Subclasses report a numeric id, and the static create method maps that id
 * to a class name through className_, loads the class once into classCache_ and builds it with its
 * no-argument constructor. writeExternal and readExternal stream the destination and then the
 * sender, so a subclass that extends this format must call the super method first on both sides to
 * keep the field order.
 */
package ch.ralleren.ibus.protocol.event;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.protocol.ProtocolStack;
import ch.ralleren.util.log.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

/**
   Base class for different types of protocol events.
   Combine this events with a ProtocolStack object to make a usable event.
**/
public abstract class ProtocolEvent {
   /**
    * Event ids double as indices into className_ and classCache_, so each id used with create or
    * toString must have a slot there.
    */
   public static final int evProblem=1;
   public static final int evMessage=2;
   public static final int evError=3;
   public static final int evHeartbeat=4;
   public static final int evRetransmitReq=5;
   public static final int evRetransmit=6;
   public static final int evLostMessage=7;
   public static final int evView=8;
   public static final int evAck=9;
   public static final int evSignal=10;
   public static final int evReachHeartbeat=11;
   public static final int evBoot=12;
   
   /**
    * Indexed by event id: slot 0, evError and evSignal have no class name, so create for those ids
    * fails inside its try and ends in a panic.
    */
   private static final String className_ [] = {
   	   null,
       "ch.ralleren.ibus.protocol.event.ProblemEvent",
       "ch.ralleren.ibus.protocol.event.MessageEvent",
       null,
	   "ch.ralleren.ibus.protocol.event.HeartbeatEvent",
	   "ch.ralleren.ibus.protocol.event.RetransmitRequestEvent",
	   "ch.ralleren.ibus.protocol.event.RetransmitEvent",
	   "ch.ralleren.ibus.protocol.event.LostMessageEvent",
	   "ch.ralleren.ibus.protocol.event.ViewEvent",
	   "ch.ralleren.ibus.protocol.event.AcknowledgementEvent",
	   null,
	   "ch.ralleren.ibus.protocol.reach.ReachHeartbeatEvent",
	   "ch.ralleren.ibus.protocol.event.BootEvent"
   };
   
   /**
    * Filled lazily by create, one slot per id, so each class name goes through Class.forName only
    * until its slot is set.
    */
   private static final Class[] classCache_ = new Class[className_.length];
   
   /** smallest event number**/
   private static final int evMIN=evProblem;
   /** biggest event number**/
   private static final int evMAX=evBoot;	

   /**
    * Not written by writeExternal and not set by readExternal, so an event rebuilt from a stream
    * needs setStack before any stack-dependent call, as MessageEvent.unpack does for its inner
    * event.
    */
   private transient ProtocolStack stack_=null;
   private ChannelURL dest_;
   private ChannelURL sender_;
   Object param_=null;
   private Dictionary dict_=null;
   public static final Log log_=Log.getLog("ProtocolEvent");

   /**
     generic constructor; the sender is the stack's URL
   **/	
   public ProtocolEvent(ProtocolStack stack,ChannelURL destination) {
       stack_=stack;
       dest_=destination;
       // The stack must be non-null because the sender is taken from its URL; any exception here
       // is logged as a panic instead of being thrown.
       try {
          sender_=stack.getStackURL();
       } catch (Exception e) {
          log_.panic("ProtocolEvent.ProtocolEvent: internal error: "+e);
       }
	}
	
    public ProtocolEvent() {	
	}

	/**
	* Copy constructor
	*/
	public ProtocolEvent (ProtocolEvent other) {
		// Copies references only: the new event shares destination, sender and parameter with
		// other, and the property dictionary is not carried over.
		setStack (other.getStack ());
		setDestination (other.getDestination ());
		setSender (other.getSender ());
		setParam (other.getParam ());
	}

	public String toString() {
   	StringBuffer sb = new StringBuffer ("ProtocolEvent ");
	// id() indexes className_ directly, so the name printed comes from that table for the
	// subclass's id.
	sb.append (className_ [id ()]);
	if (dest_ != null) {
		sb.append (", dest=");
		sb.append (dest_.toString ());
	}
	if (sender_ != null) {
		sb.append (", sender=");
		sb.append (sender_.toString ());
	}
	return new String (sb);
	}

    /** return id number of event **/
    public abstract int id();

    /**
    * return stack belonging or null
    */
    public ProtocolStack getStack() {
    	return stack_;
    }
    
    public void setStack(ProtocolStack stack) {
    	stack_=stack;
    }

    /**
     * return destination ChannelURL of the event.
     * @return destination ChannelURL
     */
    public ChannelURL getDestination() {
        return dest_;
    }

    /**
     * set destination ChannelURL
     * @param destination ChannelURL
     */
	public void setDestination(ChannelURL destination) {
      dest_= destination;	
	}


    /**
     * return sender ChannelURL of the event.
     * @return sender ChannelURL
     */
	public ChannelURL getSender() {
		return sender_;
	}

	public void setSender(ChannelURL sender) {
       sender_=sender;
	}
	
    /**
	 *  sets additional parameter for the event.
	 */
    public void setParam(Object param) {
		param_=param;   	
    }

    public Object getParam() {
		return param_;
    }
    
    public void setProperties(Dictionary d) {
		dict_=d;    	
    }

    public Dictionary getProperties() {
		// Created on first read, so this getter does not return null, even after
		// setProperties(null).
		if (dict_==null) setProperties(new Hashtable());
    	return dict_;
    }
    
   /**
    * Destination and sender must both be non-null here; readExternal reads them back in the same
    * order into fresh ChannelURL objects.
    */
   public void writeExternal(DataOutputStream dos) throws IOException {
      dest_.writeExternal(dos);
      sender_.writeExternal(dos);
   }

   public void readExternal(DataInputStream dis) throws IOException , ClassNotFoundException {
      dest_=new ChannelURL();
      dest_.readExternal(dis);
      sender_=new ChannelURL();
      sender_.readExternal(dis);
   }
    
	/**
	  Return proper event object for the specified ID.	
	**/
	public static ProtocolEvent create(int type) {
	  try {
         // type indexes the arrays directly, so an id outside 0 to 12 throws
         // ArrayIndexOutOfBoundsException, which the catch turns into a panic.
         Class clazz = classCache_[type];
         if (clazz==null) {
            clazz=Class.forName(className_[type]);
            classCache_[type]=clazz;
            if (clazz==null) throw new Exception("Class "+className_[type]+" not loaded.");
         }
         // Relies on an accessible no-argument constructor; for example create(evRetransmit)
         // yields an empty RetransmitEvent that readExternal then fills.
         return  (ProtocolEvent)clazz.newInstance();
      } catch (Exception e) {
          log_.panic("create: cannot handle event type: "+type, " ", e);
      }
      // Reached only when panic returns, so callers must then cope with null.
      return null;
	}
	
}
