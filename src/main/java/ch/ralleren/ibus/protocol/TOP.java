/*
 * Topmost layer of a protocol stack: it turns application calls (register talker or listener,
 * publish, request, listener registration) into downward calls on the layers below, and turns
 * upward events (messages, lost messages, view changes, signals) into calls on the listeners and
 * deliverers the application registered. Outgoing payloads are marshalled by createMessageEvent
 * into a one-byte type code followed by the object's data, and createObject reverses that for
 * incoming messages and request replies. Most listener tables are static and so shared by every
 * instance; the per-instance signalListenerAllChannels_, qos_ and the marshalling caches are not.
 * setQOS must match the expanded QOS used at registration, because incoming messages and
 * lost-message events are looked up by qos_ plus topic.
 */
package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.AlreadyRegisteredException;
import ch.ralleren.ibus.ChannelLostMessageEvent;
import ch.ralleren.ibus.ChannelLostMessageListener;
import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.ChannelViewChangeEvent;
import ch.ralleren.ibus.ChannelViewChangeListener;
import ch.ralleren.ibus.ChannelViewMember;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.NotRegisteredException;
import ch.ralleren.ibus.PublishEvent;
import ch.ralleren.ibus.RequestEvent;
import ch.ralleren.ibus.Response;
import ch.ralleren.ibus.SignalEvent;
import ch.ralleren.ibus.SignalListener;
import ch.ralleren.ibus.config.Config;
import ch.ralleren.ibus.internal.Deliver;
import ch.ralleren.ibus.internal.PullContext;
import ch.ralleren.ibus.internal.ReplyPortImpl;
import ch.ralleren.ibus.protocol.event.LostMessageEvent;
import ch.ralleren.ibus.protocol.event.MessageEvent;
import ch.ralleren.ibus.protocol.event.ProtocolEvent;
import ch.ralleren.ibus.protocol.event.ProtocolSignalEvent;
import ch.ralleren.ibus.protocol.event.ViewEvent;
import ch.ralleren.ibus.util.ChannelURLHelper;
import ch.ralleren.util.DataExternalizable;
import ch.ralleren.util.log.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *  TOP is the adaptor class which implements the ProtocolStack
 *  interface for the top-most layer in the current ProtocolStack.
 *  Incoming upHandle calls from other layers are received and decoded.
 *  Having found a listener waiting, these classes calls in turn
 *  Listener methods.<br>
 *
 */
public class TOP extends ProtocolObject implements ProtocolStack {

/* --- Class Data  ------------------------------------------------------- */

   static public final Log        log_                       = Log.getLog("TOP");					
   /**
    * Deliverers keyed by the string getExpandedQOS() + getTopic(); filled by registerListener and
    * read by upHandleEvent using qos_ + topic, so both must produce the same prefix.
    */
   static final Hashtable         deliverer_                 = new Hashtable();	
   /**
    * Keyed the same way as deliverer_ (expanded QOS + topic string), unlike the view and signal
    * tables, which use the ChannelURL itself as key.
    */
   static final Hashtable         channelLostMessageListener_= new Hashtable();
   /**
    * Per-channel signal listeners keyed by ChannelURL; at most one listener per channel, since a
    * second put is reported as already registered.
    */
   static final Hashtable         signalListener_            = new Hashtable();

   // local signal listeners for all channels
   final Hashtable         signalListenerAllChannels_        = new Hashtable();  // SignalListener : SignalListener

   /**
    * View change listeners keyed by ChannelURL; one per channel.
    */
   final static Hashtable         channelViewChangeListener_ = new Hashtable();
   /**
    * Last member array seen per channel, kept so the next view event can report it as the old
    * membership.
    */
   final static Hashtable         channelViewMember_         = new Hashtable();

/* --- Instance Data ----------------------------------------------------- */

   private ChannelURL             stackURL_                  ;
   /**
    * Prefix used for incoming lookups in deliverer_ and channelLostMessageListener_; while unset,
    * string concatenation makes the prefix "null".
    */
   private String                 qos_                       = null;
   /**
    * Class whose Externalizable/DataExternalizable test results are held in the two flags below,
    * so the instanceof checks run again only when the payload class changes.
    */
   private Class                  prevClassChecked_ = null;
   private boolean                isExternalizable_ = false;
   private boolean                isDataExternalizable_ = false;
   /**
    * Class whose name bytes are cached in classNameBytes_; together with prevClassChecked_ this is
    * why createMessageEvent is synchronized.
    */
   private Class                  prevClassExternalized_ = null;
   private byte []                classNameBytes_ = null;

   /*  JMS message classes are loaded dynamically so that IBus does not depend on
       JMS classes  */
   private static Class           classBytesMessage_ = null;
   /**
    * Like the field above, stays null when its class cannot be loaded; marshalling then never
    * matches it and unmarshalling its code raises an IOException.
    */
   private static Class           classMapMessage_ = null;
   private static Class           classObjectMessage_ = null;
   private static Class           classStreamMessage_ = null;
   private static Class           classTextMessage_ = null;
   private static Class           classXmlMessage_ = null;
   private static Class           classJMSMessage_ = null;

   /**
    * Never assigned or read here.
    */
   private static Class           classHubMessage_ = null;
   
   /**
    * Loaded on its own in initStaticData, so it can be present even when the JMS classes are
    * absent.
    */
   private static Class           classMsrvCommand_ = null;
   
   /**
    * Type code written as the first byte of every payload. Negative means plain Java
    * serialization; createObject treats every code that is zero or not one of the known positive
    * ones as an Externalizable whose class name follows.
    */
   public static final byte CODE_SERIALIZED    = (byte) -1;
   public static final byte CODE_EXTERNALIZED  = (byte) 0;
   public static final byte CODE_BytesMessage  = (byte) 1;
   public static final byte CODE_MapMessage    = (byte) 2;
   public static final byte CODE_ObjectMessage = (byte) 3;
   public static final byte CODE_StreamMessage = (byte) 4;
   public static final byte CODE_TextMessage   = (byte) 5;
   public static final byte CODE_JMS_Message   = (byte) 6;
   public static final byte CODE_XmlMessage    = (byte) 7;
   public static final byte CODE_MsrvCommand   = (byte) 9;



/* --- Construction ------------------------------------------------------ */

   private static boolean    staticDataInitialized_ = false;
   
   /**
    * Runs once per JVM guarded by staticDataInitialized_. A missing class among the first five or
    * the generic message class aborts the rest of that try block, so later references in it stay
    * null; a missing XML message class is only logged and loading continues.
    */
   private void initStaticData()
   {
      if (staticDataInitialized_) return;
      staticDataInitialized_ = true;
      
      try
      {
         classBytesMessage_   = Class.forName("ch.ralleren.jms.IBusBytesMessage");
         classMapMessage_     = Class.forName("ch.ralleren.jms.IBusMapMessage");
         classObjectMessage_  = Class.forName("ch.ralleren.jms.IBusObjectMessage");
         classStreamMessage_  = Class.forName("ch.ralleren.jms.IBusStreamMessage");
         classTextMessage_    = Class.forName("ch.ralleren.jms.IBusTextMessage");
         try
         {
             classXmlMessage_     = Class.forName("ch.ralleren.jms.IBusXmlMessage");
         }
         catch(ClassNotFoundException e)
         {
            log_.info("Error in loading IBusXmlMessage: " + e);
         }
         catch(Error e)
         { 
            log_.info("Error in loading IBusXmlMessage: " + e);   
         }
         classJMSMessage_     = Class.forName("ch.ralleren.jms.IBusMessage");
      }   
      catch (ClassNotFoundException e)
      {
         // ignore - this if ok, then no JMS available:
         //  then this can not be a JMS message...
      }
      catch(Exception e)
      {  
         // this is not ok, since perhaps JMS classes are in an inconsistent state:
         // log a warning
         log_.warn("Error in loading JMS message classes: " + e);   
      }
      
      // Loaded separately so that its absence does not depend on the JMS classes; if missing it
      // stays null and no payload class can equal it.
      try{ 
         classMsrvCommand_ = Class.forName("ch.ralleren.util.jmscommand.Command");
      }catch (ClassNotFoundException e){}
   }

    /**
     * The stack reference points at this object, and the static class lookups are done before any
     * message can be marshalled.
     */
    public TOP()
    {
       super("TOP");
       setStack(this);
       initStaticData();  
    }

/* --- Implementation of 'ProtocolStack' Interface  ---------------------- */

   public void registerTalker(ChannelURL url, Dictionary prop)
   throws CommunicationException
   {
       // Whatever the registration below raises as AlreadyRegisteredException is reported through
       // the log's panic rather than rethrown; CommunicationException passes to the caller.
       if (url == null) log_.panic("registerTalker: URL is null");
       try
       {
            log_.info("registerTalker: dnRegisterTalker(", url, "): ", this);
            dnRegisterTalker(url, prop);
       }
       catch (AlreadyRegisteredException e)
       {
            log_.panic("registerTalker: ", url,  e);
       }
    }

    public void unregisterTalker(ChannelURL url) throws CommunicationException
    {
        // The downward unregister gets a null property dictionary; a NotRegisteredException is
        // reported through panic instead of being thrown.
        if (url == null) log_.panic("unregisterTalker: URL is null");
        try
        {
            log_.info("unregisterTalker: dnUnregisterTalker(", url, "): ", this);
            dnUnregisterTalker(url, null);
        }
        catch (NotRegisteredException e)
        {
            log_.panic("unregisterTalker: ", url, " is not registered: ", e);
        }
   }

   /**
    * The deliverer is stored before subscribing so that messages arriving as soon as the
    * subscription is active can already find it; if the put replaces an existing entry, the
    * channel was registered twice.
    */
   public void registerListener(ChannelURL url, Dictionary prop, Deliver deliverer)
   throws CommunicationException
   {
        if (url == null) log_.panic("registerConsumer: Url is null");
        if (deliverer == null) log_.panic("registerConsumer: deliverer is null");
        if (deliverer_.put(url.getExpandedQOS() + url.getTopic(), deliverer)!= null)
        {
	    	log_.panic("registerConsumer: internal error: " + url);
        }
		
		try
		{	
			log_.junk("registerConsumer: dnSubscribe(", url, ")");
			dnSubscribe(url, prop);
		}
		catch (CommunicationException e)
		{
			// Undo the deliverer entry so a failed subscription leaves no listener behind and the
			// caller may retry.
			deliverer_.remove(url.getExpandedQOS() + url.getTopic());
			throw e;
		}
		catch (AlreadyRegisteredException e)
		{
			log_.panic("TOP.registerConsumer: " + url + " registered twice." + 
										Config.LINE_SEPARATOR + e);
		}
    }
  
    /**
     * The deliverer is removed before unsubscribing, so messages still arriving during the
     * unsubscribe are logged as received without subscription.
     */
    public void unregisterListener(ChannelURL url) throws CommunicationException
    {
       if (url == null) log_.panic("unregisterListener: ", "Url is null");
       if (deliverer_.remove(url.getExpandedQOS() + url.getTopic()) == null)
       {
          log_.panic("unregisterListener: ", 
                      url.getExpandedQOS() + url.getTopic() + 
                      " is not in the hashtable.");
       }
       try
       {
            log_.junk("unregisterListener: ", "dnUnsubscribe(", url, ")");
            dnUnsubscribe(url, null);
        }
        catch (NotRegisteredException e)
        {
            log_.panic("unregisterListener: ", url + " is not subscribed." +
                                         Config.LINE_SEPARATOR + e);
        }
    }

    /**
     * Marshalling errors are wrapped into CommunicationException with the message text, and the
     * properties are attached after the payload is written.
     */
    public void publish(ChannelURL url, Serializable object, Dictionary properties)
      throws CommunicationException, NotRegisteredException
    {
        MessageEvent message;
        try
        {
            message = createMessageEvent(url, object, 1);  // publish
        }
        catch (IOException e)
        {
            String s = "createMessageEvent failed: " + e.toString();
            log_.warn(s);
            throw new CommunicationException(s);
        }
        message.setProperties(properties);
        dnPush(url, message);
    }

    /**
     * Sends a request (type 2) and collects every reply returned by the layers below into
     * Responses in the same order; if any one reply cannot be unmarshalled the whole call fails
     * and the already decoded replies are discarded.
     */
    public Vector request(ChannelURL url, Serializable object, Dictionary properties)
     throws CommunicationException, NotRegisteredException
    {
        MessageEvent message;
        try{
            message = createMessageEvent(url, object, 2);  // request
        }catch(IOException e){
            String s = "createMessageEvent failed: " + e.toString();
            log_.warn(s);
            throw new CommunicationException(s);
        }
        message.setProperties(properties);
        MessageEvent[] me = dnPull(url, message);
        Vector result = new Vector(me.length);
        for (int i = 0; i < me.length; i++)
        {
            try
            {
               result.addElement(new Response(createObject(me[i]), url, me[i].getSender() ));
            }
            catch (IOException e2){
               throw new CommunicationException("IO failure upon un/marshalling: " + e2);
            }
            catch (ClassNotFoundException e3)
            {
               throw new CommunicationException("Class to unmarshall not found: " + e3);
            }
        }
        return result;
    }

/**
 * Keyed by the ChannelURL itself, so unregistering must use an equal URL; the listener argument is
 * not compared on removal.
 */
public void registerChannelViewChangeListener(
                                                 ChannelURL key,
                                                 ChannelViewChangeListener listener)
   {
      if (channelViewChangeListener_.put(key, listener) != null)
          log_.panic("registerChannelViewChangeListener: Already registered " +
                "for topic'" + key.getTopic() + "'");

   }

public void unregisterChannelViewChangeListener(
                                                 ChannelURL key,
                                                 ChannelViewChangeListener listener)
   {
      if (channelViewChangeListener_.remove(key) == null)
          log_.panic("unregisterChannelViewChangeListener: Not registered " +
                "for '" + key + "'");
   }


   /**
    * The listener argument is not used for lookup; registration is by expanded QOS plus topic, and
    * a second listener on the same key is reported via panic.
    */
   public void registerChannelLostMessageListener(ChannelURL key, ChannelLostMessageListener listener)
   {
      if (channelLostMessageListener_.put(key.getExpandedQOS() + key.getTopic(), listener) != null)
         log_.panic("registerChannelLostMessageListener: Already registered for topic '" + key.getTopic() + "'");
   }

   public void unregisterChannelLostMessageListener(ChannelURL key, ChannelLostMessageListener listener)
   {
      if (channelLostMessageListener_.remove(key.getExpandedQOS() + key.getTopic()) == null)
         log_.panic("unregisterChannelLostMessageListener: Not registered for '" + key + "'");
   }

   public void registerSignalListener(ChannelURL key, SignalListener listener)
   {
      if (signalListener_.put(key, listener) != null)
         log_.panic("registerSignalListener: Already registered for topic '" + key.getTopic() + "'");
   }

   /**
    * Uses identity comparison, so this is true only if exactly this listener object is stored for
    * the URL.
    */
   public boolean isRegisteredSignalListener(ChannelURL key, SignalListener listener)
   {
      return (signalListener_.get(key) == listener);
   }

   /**
    * All-channel listeners use the listener itself as key and value, so the same object cannot be
    * added twice, while distinct listeners are all kept.
    */
   public void registerSignalListener(SignalListener listener)
   {
      if (signalListenerAllChannels_.put(listener, listener) != null)
          log_.panic("registerSignalListener: Already registered");
   }

   public boolean isRegisteredSignalListener(SignalListener listener)
   {
      return (signalListenerAllChannels_.get(listener) == listener);  
   }
   
   /**
    * Removes whichever listener is stored for the URL, regardless of the listener passed in.
    */
   public void unregisterSignalListener(ChannelURL key, SignalListener listener)
   {
      if (signalListener_.remove(key) == null)
         log_.panic("unregisterSignalListener: Not registered for '" + key + "'");
   }

   public void unregisterSignalListener(SignalListener listener)
   {
      if (signalListenerAllChannels_.remove(listener) == null)
         log_.panic("unregisterSignalListener: Not registered");
   }

/* --- Overriden Methods/Handlers ---------------------------------------- */

   /**
    *  Return this TOP.
    *  @return  this TOP
    */
   public ProtocolObject getTop() {
      return this;
   }
   
   /**
    * Walks from this layer downward through below_ and returns the first layer whose name matches,
    * or null if none does; e.g. asking for "TOP" returns this object immediately.
    */
   public ProtocolObject getProtocolObject(String name) {
      ProtocolObject cur = this;
      while (cur != null) {
         if (cur.getName().equals(name))
            return cur;
         cur = cur.below_;
      }
      return null;    
   }

   /**
    *  Handle an event comming to the TOP of the stack. That is,
    *  check to see that a Listener is waiting for this event,
    *  and if so, call one of the Listener methods.
    *
    *  @param event  the incoming event
    */
   public void upHandleEvent(ProtocolEvent event)
   {
     // For view and signal events the key is replaced by the channel carried in the event itself.
     ChannelURL key = event.getDestination();
     switch (event.id())
     {
       case ProtocolEvent.evLostMessage:  // lost message event
            LostMessageEvent lm = (LostMessageEvent)event;
            // Looked up with qos_ + topic, so a listener registered under a different expanded QOS
            // is not found and only a warning is logged.
            ChannelLostMessageListener listener = (ChannelLostMessageListener)channelLostMessageListener_.get(qos_ + lm.getChannel().getTopic());
            if (listener != null)
            {
               try
               {
                  listener.handleChannelLostMessageEvent(new ChannelLostMessageEvent(this, lm.getChannel(), lm.getFromSeq(), lm.getToSeq(), this));
               }
               catch (Throwable t)
               {
                  // OutOfMemoryError is rethrown while every other failure in listener code is
                  // logged, so one faulty listener cannot stop event processing in the stack.
                  if (t instanceof OutOfMemoryError)
                       throw (OutOfMemoryError) t;
                  log_.warn("An exception occured upon ", "LostMessageEvent delivery: ", t);
               }
            }
            else
            {
               log_.warn("upHandleEvent: message loss on channel ", key);
            }
            break;
      case ProtocolEvent.evMessage:  // message event
         MessageEvent messageEvent = (MessageEvent)event;
         // May be null when nobody subscribed; that case surfaces as the NullPointerException
         // caught below when the deliverer is called.
         Deliver deliverer = (Deliver)deliverer_.get(qos_ + key.getTopic());
         try
         {
             ChannelURL sender = messageEvent.getSender();
             switch (messageEvent.getMsgType())
             {
                // Type 1 is what publish marks its messages with; the object is unmarshalled
                // before delivery, so a decode failure means the deliverer is never called.
                case 1:  // publish
                    PublishEvent pe = new PublishEvent(this, createObject(messageEvent),
                                                        key, sender, this);
                    pe.setProperties(messageEvent.getProperties());
                    deliverer.deliverObject(pe);
	            break;
                case 2:  // request
                    // The reply port carries the pull context of the incoming request, which lets
                    // the receiver's answer be routed back to the waiting request call.
                    PullContext pc = messageEvent.getPullContext();
                    ReplyPortImpl rp = new ReplyPortImpl(pc, messageEvent, this);
                    RequestEvent re = new RequestEvent(this, createObject(messageEvent),
                                                        key, sender, rp, this);
                    re.setProperties(messageEvent.getProperties());
                    deliverer.deliverRequest(re);
                    break;
                default:
	            log_.warn("Unknown MessageType = " + messageEvent.getMsgType());
             }
             break;
         }
         catch (IOException e)
         {
            log_.warn("IO failure upon un/marshalling: ", e);
         }
         catch (ClassNotFoundException e)
         {
            log_.warn("Class to unmarshall not found: ", e);
         }
         catch (NullPointerException e)
         {
            // A null deliverer means the NullPointerException came from the missing subscription
            // rather than from application code, and only an info message is logged.
            if (deliverer == null)
            {
               log_.info("upHandleEvent: Messages received on channel without subscription: ",
                                                            key);
            }
            else
            {
               log_.warn("upHandleEvent: NullPointerException ", "in application code during event handling: ", e);
            }
         }
         catch(Throwable t)
         {
            // don't let exception from application go through...
            if (t instanceof OutOfMemoryError)
                 throw (OutOfMemoryError) t;
            log_.warn("Exception occured during Event delivery: ", t);
         }
         break;
      case ProtocolEvent.evView:  // view event
          ViewEvent v        = (ViewEvent)event;
          key = v.getChannel();
          ChannelViewChangeListener l2       = (ChannelViewChangeListener)channelViewChangeListener_.get(key);
          if (l2 != null) {
             // On the first view for a channel there is no stored membership, so an empty array is
             // reported as the old members.
             ChannelViewMember[] oldMember = (ChannelViewMember[]) channelViewMember_.get(key);
             if (oldMember == null) oldMember = new ChannelViewMember [0];
             ChannelViewMember[] temp = v.getMembers();
             // A copy of the new members is stored, so the saved old view does not share an array
             // with the event and its listener.
             ChannelViewMember[] newMember = new ChannelViewMember[temp.length];
             System.arraycopy(temp, 0, newMember, 0, newMember.length);
             channelViewMember_.put(key, newMember);
             try {
                l2.handleChannelViewChangeEvent(new ChannelViewChangeEvent(
                                                this, key, oldMember, v.getMembers(),
                                                v.getMyRank(), this));
             } catch (Throwable t) {
                // don't let exception from application go through...
                if (t instanceof OutOfMemoryError)
                   throw (OutOfMemoryError) t;
                log_.warn("An exception occured upon ", "ChannelViewChangeEvent delivery: ", t);
             }
          }
          break;
      case ProtocolEvent.evSignal:  // signal event
         // Signals go first to every all-channel listener of this instance and then to the single
         // per-channel listener; each gets its own SignalEvent and a failure in one does not
         // prevent the others.
         ProtocolSignalEvent se = (ProtocolSignalEvent) event;
         key = se.getChannel();
         
         // first, inform all listeners registered for all channels
         Enumeration e = signalListenerAllChannels_.elements();
         while(e.hasMoreElements())
         {
            SignalListener allChannelsListener = (SignalListener) e.nextElement();
            try
            {
               allChannelsListener.handleSignalEvent(
                     new SignalEvent(this, se.getObject(), key, se.getCreator()));
            }
            catch(Throwable t)
            {  // don't let exception from application go through...
               if (t instanceof OutOfMemoryError)
                  throw (OutOfMemoryError) t;
               log_.warn("An exception occured during ", "SignalEvent delivery: ", t);
            }
         }
         
         SignalListener listener2 = (SignalListener)signalListener_.get(key);
         // With no per-channel listener, only all-channel listeners have seen the signal.
         if (listener2 == null)
         {
            log_.info("upHandleEvent: got signal event, but no listeners: ", key);
            break;
         }
         try
         {
             listener2.handleSignalEvent(new SignalEvent(this, se.getObject(), key, se.getCreator()));
         }
         catch(Throwable t)
         {  // don't let exception from application go through...
            if (t instanceof OutOfMemoryError)
               throw (OutOfMemoryError) t;
            log_.warn("An exception occured during ", "SignalEvent delivery: ", t);
         }
         break;
     default:
       {
         log_.info("Unknown event id = " + event.id());
       }
     }
   }

   /**
    *  Create a new MessageEvent for a specific topic.
    *
    * @param  channel      URL identifying the topic
    * @param  object       object to send
    * @param  type         1 (publish) or 2 (request)
    * @return              new MessageEvent
    * @exception  IOException if marshalling fails
    */

   public synchronized MessageEvent createMessageEvent(ChannelURL channel,
                Serializable object, int type) throws IOException {
      // Precondition: object must not be null, because its class is read first. Synchronized since
      // the class caches below are instance fields shared between calls.
      MessageEvent result = new MessageEvent(channel, this);
      Class cl = object.getClass();
      DataOutputStream dataOut = new DataOutputStream(result.outDataStream());
      // Exact class match: the command type is written with code 9 and its own data methods,
      // without an ObjectOutputStream.
      if(cl == classMsrvCommand_)
      {
          dataOut.writeByte(CODE_MsrvCommand);  // type of object
          DataExternalizable obj = (DataExternalizable) object;
          obj.writeExternal(dataOut);
          dataOut.close();         
      }
      else
      {   
	      // Caches the instanceof results for the last class; e.g. publishing many objects of one
	      // class only runs the two checks for the first.
	      if (cl != prevClassChecked_)
	      {
		 isExternalizable_ = object instanceof Externalizable;
		 isDataExternalizable_ = object instanceof DataExternalizable;
		 prevClassChecked_ = cl;
	      }
	      // DataExternalizable is tested before Externalizable, so a class implementing both is
	      // written in the data form; only the exact loaded message classes are accepted, a
	      // subclass leads to the IOException below.
	      if(isDataExternalizable_)
	      {
		 if (cl == classBytesMessage_)
		{  dataOut.writeByte(CODE_BytesMessage); }  // type of object
		else if (cl == classMapMessage_)
		{  dataOut.writeByte(CODE_MapMessage); }  // type of object
		else if (cl == classObjectMessage_)
		{  dataOut.writeByte(CODE_ObjectMessage); }  // type of object
		else if (cl == classStreamMessage_)
		{  dataOut.writeByte(CODE_StreamMessage); }  // type of object
		else if (cl == classTextMessage_)
		{  dataOut.writeByte(CODE_TextMessage); }  // type of object
		else if (cl == classXmlMessage_)
		{  dataOut.writeByte(CODE_XmlMessage); }  // type of object
		else if (cl == classJMSMessage_)
		{  dataOut.writeByte(CODE_JMS_Message); }  // type of object
		else
		{
		   throw new IOException("Unknown class " + cl + " of type DataExternalizable");         
		}
		
		DataExternalizable obj = (DataExternalizable) object;
		obj.writeExternal(dataOut);
	      }
	      else if(isExternalizable_)
	      {
		 // Wire format: code 0, an int length, the class name bytes in the platform default
		 // charset, then writeExternal into an ObjectOutputStream; createObject reads the name
		 // back to load the class.
		 dataOut.writeByte(CODE_EXTERNALIZED);
		 if (cl != prevClassExternalized_)
		 {
		    prevClassExternalized_ = cl;
		    classNameBytes_ = cl.getName().getBytes();
		 }
		 dataOut.writeInt(classNameBytes_.length);
		 dataOut.write(classNameBytes_);
		 ObjectOutputStream out = new ObjectOutputStream(dataOut);
		 Externalizable obj = (Externalizable) object;
		 obj.writeExternal(out);
		 out.close();
	      }
	      else
	      {
		 // Anything neither DataExternalizable nor Externalizable goes through standard
		 // serialization after the code -1.
		 dataOut.writeByte(CODE_SERIALIZED);
		 ObjectOutputStream out = new ObjectOutputStream(dataOut);
		 out.writeObject(object);
		 out.close();
	      }
       }
      result.outDataStream();
      result.setMsgType(type);
      return result;
   }

    
   /**
    *  Create and unmarshall an object from a MessageEvent
    *
    * @param  message      the MessageEvent to unmarshall
    * @return              the object
    * @exception IOException if error in marshalling
    * @exception ClassNotFoundException if class not found
    */

   public static Object createObject(MessageEvent message)
        throws IOException, ClassNotFoundException {
      // The code byte is widened to short, so -1 stays negative and selects the serialization
      // branch; e.g. a first byte of 5 selects the text message class and reads its data directly
      // from the stream.
      DataInputStream in = new DataInputStream(message.inDataStream());
      short whichClass = (short) in.readByte();
      boolean isDataExternalizable = false;
      if (whichClass >= 0)
      {
	 // not a serializable object:
	 // first find the corresponding class object
	 Class cl;
	 if (whichClass == CODE_BytesMessage)
	 {
	    cl = classBytesMessage_;
	    isDataExternalizable = true;
	 }
	 else if(whichClass == CODE_MapMessage)
	 {
	    cl = classMapMessage_; 
	    isDataExternalizable = true;
	 }
	 else if(whichClass == CODE_ObjectMessage)
	 {
	    cl = classObjectMessage_; 
	    isDataExternalizable = true;
	 }
	 else if(whichClass == CODE_StreamMessage)
	 {
	    cl = classStreamMessage_; 
	    isDataExternalizable = true;
	 }
	 else if(whichClass == CODE_TextMessage)
	 {
	    cl = classTextMessage_; 
	    isDataExternalizable = true;
	 }
         else if(whichClass == CODE_XmlMessage)
         {
            cl = classXmlMessage_; 
            isDataExternalizable = true;
         }
	 else if(whichClass == CODE_JMS_Message)
	 {
	    cl = classJMSMessage_; 
	    isDataExternalizable = true;
	 }
	 else if(whichClass == CODE_MsrvCommand)
	 {
	    cl = classMsrvCommand_;
	    isDataExternalizable = true;
	 }
	 else
	 {
	    // Reached for code 0 and also for any other non-negative code not listed above; the class
	    // is loaded without initialization and must be Externalizable or an IOException is raised.
	    int len = in.readInt();
	    byte [] classNameBytes = new byte [len];
	    in.readFully(classNameBytes);
	    String className = new String(classNameBytes);
	    cl = Class.forName(className, false, TOP.class.getClassLoader());
	    if (!Externalizable.class.isAssignableFrom(cl))
	    {
	       throw new IOException("TOP: class " + className + " is not Externalizable");
	    }
	 }
	 // Happens when the code names a class that was not available when initStaticData ran.
	 if (cl == null)
	 {
	    throw new IOException("TOP: No class object preloaded " +
				  " for type code " + whichClass);
	 }
 	 // now instantiate an object of that class:
	 Object o = null;
	 try
	 {
	    // Requires an accessible no-argument constructor; any failure is turned into an
	    // IOException.
	    o = cl.newInstance();
	 }
	 catch(Exception e)
	 { // should not happen in any way
	    throw new IOException("TOP.createObject: error from class.newInstance(): " + e.getMessage());
	 }
	 if(isDataExternalizable)
	 {
	    DataExternalizable de = (DataExternalizable) o;
	    de.readExternal(in);
	 }
	 else
	 {
	    ObjectInputStream ois = new ObjectInputStream(in);
	    Externalizable ex = (Externalizable) o;
	    ex.readExternal(ois);
	    ois.close();
	 }
	 return o;
      }
      else
      {
	 // Negative code: the remaining bytes are a standard serialized object stream.
	 ObjectInputStream ois = new ObjectInputStream(in);
	 Object result = ois.readObject();
	 ois.close();
	 return result;
      }
   }

/* --- Access to Protected Data ------------------------------- */

   public ChannelURL getStackURL() {
      return stackURL_;
   }

/* --- ProtocolObject interface ------------------------------- */

   public void setQOS(String qos)
   {
      qos_ = qos;
   }

   public String getQOS()
   {
      return qos_;
   }

   /**
    * Asks the layers below for the stack's own URL and initializes them; unless that URL is the
    * null URL, this layer then subscribes and registers as talker on it, with properties that skip
    * the handshake and channel throttling.
    */
   public void init() {
      Dictionary prop = new Hashtable();
      ProtocolObject top = getTop();
      stackURL_ = dnGetStackURL();
      log_.info("init: dnGetStackURL: ", stackURL_);
      dnInit();
      if ((!stackURL_.equals(ChannelURL.NULL_URL)) && (top != null)) {
          try {
             prop.put("BOOT.NO_HANDSHAKE", Boolean.TRUE);
             prop.put("IPMCAST.NO_CHANNEL_THROTTLE", Boolean.TRUE);
             // Subscription happens before talker registration; either failing is reported via
             // panic.
             top.dnSubscribe(stackURL_, prop);
             top.dnRegisterTalker(stackURL_, prop);
          } catch (Exception e) {
             log_.panic("init: cannot subscribe or register for ",
			 stackURL_, ": ", e);
           }
      }
   }


   /**
    * Returns null only when panic returns after a NormalizationException.
    */
   public ChannelURL normalizeURL(ChannelURL url) {
       log_.info("normalizeURL: ", url);
       try {
           return dnNormalize(url);
       } catch (NormalizationException e) {
           log_.panic("normalizeURL: cannot normalize URL ", url, ": ", e);
       }
       return null;
   }


   /**
    * Flushes pending data below before terminating the layers.
    */
   public void dispose()
   {
      log_.info("dispose");
      dnFlush();
      dnTerminate();
   }

   /**
    * Removes every table entry for the channel, each using the key form its table was filled with,
    * and warns for each listener that was still registered at dispose time.
    */
   public void disposeChannel(ChannelURL key)
   {
      channelViewMember_.remove(key);
      
      if (channelViewChangeListener_.remove(key) != null)
         log_.warn("disposeChannel: ChannelViewChangeListener removed for " + key);
      if (channelLostMessageListener_.remove(key.getExpandedQOS() + key.getTopic()) != null)
         log_.warn("disposeChannel: ChannelLostMessageListener removed for " + key);
      if (signalListener_.remove(key) != null)
         log_.warn("disposeChannel: SignalListener removed for " + key);
      if (deliverer_.remove(key.getExpandedQOS() + key.getTopic()) != null)
         log_.warn("disposeChannel: Deliverer removed for " + key.getExpandedQOS() + key.getTopic());
   }


    /**
     * Catches URLs with qos == null and replaces them by 'alias(reliable)'.
     * Otherwise it just passes the URL
     *
     * @param  url
     * @return  ChannelURL normalised
     */
    public ChannelURL dnNormalize(ChannelURL url) throws
                                                    NormalizationException {
        // A URL without QOS gets "alias(reliable)" while address, address parameter and topic are
        // kept, before the layers below normalize it further.
        if (url.getQOS() == null) {
            url = ChannelURLHelper.create("alias(reliable)", url.getAddress(),
					  url.getAddressParam(),
					  url.getTopic());
		}
        if (below() != null) {
            return below().dnNormalize(url);
        }
        return url;
    }

}
