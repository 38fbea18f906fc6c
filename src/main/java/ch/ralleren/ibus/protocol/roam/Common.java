package ch.ralleren.ibus.protocol.roam;

import ch.ralleren.ibus.AlreadyRegisteredException;
import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.NotRegisteredException;
import ch.ralleren.ibus.protocol.ProtocolObject;
import ch.ralleren.ibus.protocol.event.ConnectionEvent;
import ch.ralleren.ibus.protocol.event.ProtocolSignalEvent;
import ch.ralleren.util.log.Log;
import ch.ralleren.util.thread.ThreadHelper;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class holds some common protocol code for client- and server
 * protocols.<br>
 *
 * This class is used by the ServerProtocol and ClientProtocol classes.
 */
public class Common {

 /**
  * Trace log for this class.
  */
  public static final Log log_ = Log.getLog( "roam.Common", false );

 /**
  * Hub URL this protocol object connects to.
  */
  private ChannelURL hubURL_;
  /**
   * The layer this helper works for. Its above() and below() neighbours may be null, and then
   * signals and down calls are silently dropped.
   */
  private ProtocolObject po_;

 /**
  * Whether the connection to the hub has been established.
  */
  private boolean initialConnectDone_ = false;

 /**
  * Subscriber properties for client protocol. These properties
  * are used when the client registers
  */
  private Dictionary subscriberProperties_ = null;

 /**
  * Message server try interval
  */
  private int tryInterval_ = -1;

 /**
  * Maximum message server retry count
  */
  private int maxTry_ = 1;
  /**
   * This is only checked when reconnect is asked to disconnect first; the initial connect ignores
   * it.
   */
  private boolean reconnect_ = true;
  /**
   * Chooses dnSubscribe over dnRegisterTalker in connect, and picks the error text in
   * initialConnect.
   */
  private boolean server_;

 /**
  * Creates an instance of a server protocol.
  * The created instance is used to implement a RoamProtocolObject for the server side of
  * a connection.
  *
  * @param po The calling protocol object
  */
  public Common( ProtocolObject po ){
    po_ = po;
    // The server side keeps maxTry_ at 1, so initialConnect makes a single attempt and never
    // sleeps.
    server_ = true;
  }

 /**
  * Creates a client protocol.
  * The created instance is used to implement a RoamProtocolObject for the client side of
  * a connection.
  *
  * @param po The calling protocol object
  * @param reconnect If <code>true</code> permanently try to reconnect
  * @param tryInterval Reconnect try interval
  * @param maxTry Maximum reconnect try count
  */
  public Common( ProtocolObject po, boolean reconnect, int tryInterval, int maxTry ){
    po_ = po;
    reconnect_ = reconnect;
    tryInterval_ = tryInterval;
    maxTry_ = maxTry;
    server_ = false;
  }

 /**
  * Notifies the protocols above this protocol object (up propagation) of a new connection.
  * A new connection means, that this protocol has registered to some server. This method is
  * called only for client side protocols.
  * All upper protocols get informed on the event.
  */
  public void sendFirstConnectSignal(){
    // event type 1: first connect
    ConnectionEvent ce = new ConnectionEvent( 1 );
    // hubURL_ is null until initialConnect or setHubURL has run.
    ProtocolSignalEvent sig = new ProtocolSignalEvent( po_.getStack(), hubURL_, ce, po_ );
    log_.info( "sendFirstConnectSignal: deliverTo: ", hubURL_ );
    if ( po_.above() != null )  po_.above().upHandleEvent( sig );
  }


 /**
  * Notifies the protocols above this protocol object (up propagation) of a decease in the
  * server side.
  * A decease means, that a previously registered service is now down.
  *
  * @param failed The address of a participant held by this protocol object.
  */
  public void sendDeceaseSignal( ChannelURL failed ){
    // event type 4: deceased
    ConnectionEvent ce = new ConnectionEvent( failed, 4 );
    ProtocolSignalEvent sig = new ProtocolSignalEvent( po_.getStack(), hubURL_, ce, po_ );
    log_.info( "sendDeceaseSignal: deliverTo: ", hubURL_, " failed: ", failed );
    if ( po_.above() != null )  po_.above().upHandleEvent( sig );
  }

 /**
  * Initiates communication through this protocol.
  *
  * @param url The bus URL, only used if this protocol's connection are client side connections
  * @exception CommunicationException If the connection could not be established
  * @exception AlreadyRegisteredException If the bus URL is already registered (client side only)
  */
  public void initialConnect( ChannelURL url ) throws CommunicationException, AlreadyRegisteredException {
    // Set before reconnect, because reconnect connects to and logs hubURL_ rather than the
    // argument.
    hubURL_ = url;
    log_.info( "initialConnect: ", "establishing connection to ", hubURL_ );
    if ( !reconnect( false ) ){
      if ( server_ )  throw new CommunicationException( "Another server running?" );
      else  throw new CommunicationException( "Cannot connect to server" );
    }
  }


 /**
  * Establishes a connection by sending an appropriate dnSubscribe (server side) or
  * dnRegisterTalker (client side) call.
  * @param url Channel URL
  * @exception AlreadyRegisteredException If this is a ClientProtocol object, and if the ChannelURL is already
  * registered
  * @exception CommunicationException If the lower layers fail to communicate
  */
  private synchronized void connect( ChannelURL url ) throws CommunicationException, AlreadyRegisteredException {
    log_.info( "connect: ", "connecting to ", url );
    // A fresh table is built per call. Subscriber properties are copied in after the marker, so
    // one with the same key replaces it.
    Hashtable prop = new Hashtable();
    prop.put( "MUX.connection", "MUX.connection" );

    if ( subscriberProperties_ != null ){
      Enumeration e = subscriberProperties_.keys();
      Object key;
      while ( e.hasMoreElements() )  prop.put( key = e.nextElement(), subscriberProperties_.get( key ) );
    }
    // With no lower layer this returns normally, and reconnect counts that as a success.
    if ( po_.below() != null )
      if ( server_ )  po_.below().dnSubscribe( url, prop );
      else  po_.below().dnRegisterTalker( url, prop );
  }

 /**
  * Registers to a server. Reconnect might be enabled, which causes
  * this method to try until either a mux server is found or a max try count<br>
  * is reached.
  *
  * @return <code>true</code> if the reconnect attempt was successful, else a warning is logged if enabled
  * and <code>false</code> will be returned.
  */
  public synchronized boolean reconnect( boolean doDisconnect ){
    // The flag is set once disConnect has run, so it runs at most once per call.
    boolean disconnected = false;
    log_.info( "reconnect: ", ": reconnecting to server ", hubURL_ );
    if ( doDisconnect && !reconnect_ ) {
      return false;
    }
    int i = 0;
    // Reconnecting waits first and counts that wait as attempt one: with maxTry_ = 3 it makes two
    // connect attempts, and with maxTry_ = 1 it makes none.
    if( doDisconnect ){
      // tryInterval_ is reported as milliseconds; integer division shows 2500 as 2 seconds.
      log_.warn( "reconnect: ",
           "message server (" + hubURL_.getAddress() + ":" + hubURL_.getAddressParam() +
           ") not available yet. Retrying in " +
           tryInterval_ / 1000 + " seconds ..." );
      ThreadHelper.sleep( tryInterval_ );
      i = 1;
    }
    for ( ; i < maxTry_; i++ ) {
      try {
        // if we want to reconnect we have to disconnect first
        if( doDisconnect && !disconnected ){
          disConnect( hubURL_ );
          disconnected = true;
        }
        connect( hubURL_ );
        disconnected = true;
        initialConnectDone_ = true;
      }
      catch ( NotRegisteredException ne ) {
        log_.panic( "reconnect: ", "internal error: ", ne );
      }
      catch ( AlreadyRegisteredException ae ) {
        log_.panic( "reconnect: ", "internal error: ", ae );
      }
      catch ( CommunicationException ce ) {
        // The first failed attempt retries at once. Later failures wait, including after the last
        // one, before false is returned.
        if ( i > 0 ){
          log_.warn( "reconnect: ",
               "message server (" + hubURL_.getAddress() + ":" + hubURL_.getAddressParam() +
               ") not available yet. Retrying in " +
               tryInterval_ / 1000 + " seconds ..." );
          ThreadHelper.sleep( tryInterval_ );
        }
        continue;
      }
      return true;
    }
    return false;
  }


 /**
  * Disconnects from a server.
  *
  * @param url The bus URL, only used if this protocol's connection are client side connections
  * @exception CommunicationException If there's no configured server below this one (client side only)
  * @exception NotRegisteredException If the bus URL is not registered (client side only)
  */
  public synchronized void disConnect( ChannelURL url ) throws CommunicationException, NotRegisteredException {
    log_.info( "disConnect", ": disconnecting from hub ", url );
    // Cleared before the lower call, so even if that call throws, the next dnRegisterTalker or
    // dnSubscribe connects again.
    initialConnectDone_ = false;

    Hashtable prop = new Hashtable();
    prop.put( "MUX.connection", "MUX.connection" );
    if ( po_.below() != null )  po_.below().dnUnregisterTalker( url, prop );
  }


 /**
  * Registers a talker. This method is used by the Client- and ServerProtocol classes.
  *
  * @param url BusURL for registering
  * @param prop Subscriber properties
  * @exception CommunicationException If no next layers, lower communication is assumed to be configured
  * @exception AlreadyRegisteredException If this is a ClientProtocol object and if the BusURL is already registered
  */
  public void dnRegisterTalker( ChannelURL url, java.util.Dictionary prop )
    throws AlreadyRegisteredException, CommunicationException {

    // The first call for any URL other than the stack's own makes that URL the hub. In that case
    // prop is not passed down; only subscriberProperties_ are used.
    if ( !initialConnectDone_ && !po_.getStack().getStackURL().equals( url ) ){
      log_.info( "connecting to ", url );
      initialConnect( url );
      // Reached only if initialConnect did not throw; on failure the next call tries again.
      initialConnectDone_ = true;
      sendFirstConnectSignal();
    }else
      if ( po_.below() != null )
        po_.below().dnRegisterTalker( url, prop );
  }

/**
 * Disconnect a talker; marks the properties as a MUX connection if the URL is the hub URL.
 *
 * @param url BusURL for disconnecting
 * @param prop Subscriber properties
 * @exception CommunicationException If no next layers, lower communication is assumed to be configured
 * @exception NotRegisteredException If the BusURL is not registered
 */
  public void dnUnregisterTalker( ChannelURL url, Dictionary prop ) throws NotRegisteredException, CommunicationException {
    log_.junk( "dnUnregisterTalker: ", url );

    // hubURL_ must be set by initialConnect or setHubURL first, or equals is called on null.
    if ( hubURL_.equals( url ) ){
      log_.info( "dnUnregisterTalker: ", "disconnecting from ", url );
      if ( prop == null ) {
        prop = new Hashtable();
      }
      // A dictionary passed in by the caller is changed in place.
      prop.put( "MUX.connection", "MUX.connection" );
    }
    if ( po_.below() != null )  po_.below().dnUnregisterTalker( url, prop );
  }


 /**
  * Subscribes to the bus specified by <code>url</code>. In contrast to the dnRegisterTalker method,
  * a subscribe call does not send a first connect signal.
  *
  * @param url BusURL for subscriber
  * @param prop Subscriber properties
  * @exception CommunicationException If no next layers, lower communication is assumed to be configured
  * @exception AlreadyRegisteredException If this is a ClientProtocol object and if the BusURL is already registered
  */
  public void dnSubscribe( ChannelURL url, Dictionary prop )
    throws AlreadyRegisteredException, CommunicationException {

    // Same first-call rule as dnRegisterTalker, but no first-connect signal is sent.
    if ( !initialConnectDone_ && !po_.getStack().getStackURL().equals( url ) ){
      log_.info( "connecting to ", url );
      initialConnect( url );
      initialConnectDone_ = true;
    }else
      if ( po_.below() != null )  po_.below().dnSubscribe( url, prop );
  }


 /**
  * Gets the current hub URL for this protocol.
  * @return The current hub URL
  */
  public ChannelURL getHubURL() {
    return hubURL_;
  }

 /**
  * Sets the hub address where this protocol object gets registered.
  * The specified hub URL parameter must hold a URL that matches exactly one hub
  * address.
  * @param hubURL The hub URL
  */
  public void setHubURL( ChannelURL hubURL ) {

    hubURL_ = hubURL;
    // Later dnRegisterTalker and dnSubscribe calls then go straight down without connecting.
    initialConnectDone_ = true;
  }

 /**
  * Gets the subscriber properties specified by a call to setSubscriberProperties().
  *
  * @return The subscriber properties specified
  * @see #setSubscriberProperties(Dictionary)
  */
  public Dictionary getSubscriberProperties(){
    return subscriberProperties_;
  }


 /**
  * Sets the specified subscriber properties. These properties are added to the respective
  * properties passed when connecting.
  *
  * @param prop The properties to add
  * @see #getSubscriberProperties()
  */
  public synchronized void setSubscriberProperties( Dictionary prop ){
    // Kept by reference, so later changes to the dictionary show up in the next connect.
    subscriberProperties_ = prop;
  }
}
