package ch.ralleren.ibus.internal;

import ch.ralleren.ibus.ChannelLostMessageListener;
import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.ChannelViewChangeListener;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.NotRegisteredException;
import ch.ralleren.ibus.ProtocolStackManager;
import ch.ralleren.ibus.PublishEvent;
import ch.ralleren.ibus.RequestEvent;
import ch.ralleren.ibus.SignalListener;
import ch.ralleren.ibus.config.Config;
import ch.ralleren.ibus.protocol.ProtocolStack;
import ch.ralleren.util.log.Log;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Channel object.
 *
 * This internal object is used when a user creates a new Channel object. Each
 * physical Channel (defined by ChannelURL) must be implemented through one
 * instance only. Each instance has one ProtocolStack.
 */
public class ChannelImpl implements Deliver {

  /** Module logger instance. */
  public static final Log log_ = Log.getLog("ChannelImpl");
  /** Dictionary of all created channel impls. */
  static Hashtable singleton_ = new Hashtable(); // List of all ChannelImpl

  /** Number of live ChannelImpl instances. */
  static int countRef = 0;
  /** current reference counter. */
  protected long countReferences_ = 0;

  /** user (deliver object) registered for this channel impl. */
  DeliverObjectHelper subscriber_;
  /** user (deliver request) registered for this channel impl. */
  DeliverRequestHelper replyer_;
  /** user (channel view change listener) registered for this channel impl. */
  ChannelViewChangeHelper channelViewChangeHelper_;
  /** user (channel lost message listener) registered for this channel impl. */
  ChannelLostMessageHelper channelLostMessageHelper_;
  /** user (signal listener) registered for this channel impl. */
  SignalHelper signalHelper_;
  /** number of talker registrations on this channel impl. */
  int producers_ = 0;
  /** individual protocol stack (consumer/producer). */
  ProtocolStack protocolStack_;
  /** URL for this ChannelImpl instance. */
  ChannelURL url_;
  /** URL as normalized by the protocol stack. */
  ChannelURL normalizedURL_;

  /** talker properties of this channel */
  protected transient Dictionary talkerProp_;
  /** listener properties of this channel */
  protected transient Dictionary listenerProp_;

  // Private Constructors
  // ====================

  /**
   * Constructor. BIG RESTRICTION: One single constructor object per physical
   * URL.
   */
  private ChannelImpl(ChannelURL url) throws MalformedURLException {
    // The key must be built exactly as in createChannelImpl and dec, or lookup and removal in
    // singleton_ miss this instance.
    String key = url.getExpandedQOS() + url.getTopic();

    protocolStack_ = ProtocolStackManager.createProtocolStack(url.getQOS());

    url_ = url;
    // Every protocol stack call uses normalizedURL_. url_ is kept only to rebuild the key in dec.
    normalizedURL_ = protocolStack_.normalizeURL(url); // determines the general
                                                       // channel address.

    if (singleton_.put(key, this) != null) { // enlist this object.
      // By this point put has already replaced the older entry. createChannelImpl, the only
      // caller, checks for the key first under the class lock.
      log_.panic("ChannelImpl.ChannelImpl: second object for same URL: ", key);
    }
    // Counts constructed instances. finalize lowers it again.
    countRef++;

  }

  // Public Methods
  //===============

  /**
   * Get the ChannelImpl object for a given ChannelURL.
   */
  public static synchronized ChannelImpl createChannelImpl(ChannelURL url)
      throws MalformedURLException {
    // The static lock makes lookup and creation atomic, so callers with the same key always share
    // one instance.
    String key = url.getExpandedQOS() + url.getTopic();
    ChannelImpl result = (ChannelImpl) singleton_.get(key); // getting key for
                                                            // this url.

    if (result == null) { // is there already any ChannelImpl which has this key
                          // as its url?
      result = new ChannelImpl(url);
      log_.junk("ChannelImpl.createChannelImpl: New ChannelImpl: ", key);
    }
    else {
      // don't create object but use the existing one.
      log_.junk("ChannelImpl.createChannelImpl: ChannelImpl from: ", key);
    }
    // Does not touch countReferences_. A holder of the result calls inc() itself and dec() when
    // done.
    return result;
  }

  /**
   * Decrements the instance counter and reports remaining singletons.
   */
  protected void finalize() throws Throwable {

    super.finalize();

    // Decrement correct counters.
    countRef--;
    // Instances still in singleton_ stay reachable and are never finalized, so a non-empty map
    // here only shows entries that were never removed by dec().
    if (countRef == 0 && singleton_.size() != 0) {
      log_.junk("ChannelImpl.finalize: singleton: " + singleton_.size());
    }
  }

  /**
   * Compare for equality.
   */
  public boolean equals(Object obj) {
    // Identity equality, matching the default identity hashCode.
    return (this == obj) && (obj instanceof ChannelImpl);
  }

  /**
   * Register a PublishEvent consumer of class DeliverObject. The first
   * consumer registers this channel as listener at the protocol stack.
   *
   * @param deliverer Where the event is delivered, after data arrived.
   * @throws CommunicationException Raised when errors occur in registering
   *         listener.
   */
  public synchronized void register(DeliverObject deliverer)
      throws CommunicationException {
    if (subscriber_ == null) {
      subscriber_ = new DeliverObjectHelper();
    }
    // number counts both kinds of consumer, because the channel registers one listener at the
    // stack for both.
    int number = subscriber_.add(deliverer);
    if (replyer_ != null)
      number += replyer_.getSize();
    log_.junk("ChannelImpl.register(DeliverObject): ",
              "Number consumer(s) = " + number + "; '", getChannelURL(), "'");
    // Exactly 1 means this add raised the total from zero, so the stack listener is registered
    // only once.
    if (number == 1) {
      try {
        protocolStack_.registerListener(normalizedURL_, listenerProp_, this);
      }
      catch (CommunicationException e) {
        // Rolls the add back so the counts match the stack state before the exception propagates.
        subscriber_.remove(deliverer);
        log_.warn(
            "ChannelImpl.register(DeliverObject): registerConsumer failed. "
                + "Registration reverted: " + e);
        throw e;
      }
    }
  }

  /**
   * The opposite of register.
   *
   * @param deliverer Where the event is delivered, after data arrived.
   * @throws CommunicationException Raised when errors occur in unregistering
   *         listener.
   */
  public synchronized void unregister(DeliverObject deliverer)
      throws CommunicationException {

    if (subscriber_ == null) {
      // Orderly register/deregister protocol implies non-null;
      log_.panic("ChannelImpl.unregister: subscriber_ is null.");
    }
    int number = subscriber_.remove(deliverer);
    // Dropping the empty helper makes deliverObject log and discard events, and lets the next
    // register start a fresh helper.
    if (number == 0) {
      subscriber_ = null;
    }
    if (replyer_ != null)
      number += replyer_.getSize();
    log_.junk("ChannelImpl.unregister(DeliverObject): ",
              "Number consumer(s) = " + number + "; '", getChannelURL(), "'");
    // The stack listener is removed only when neither kind of consumer remains.
    if (number == 0) { // no more listeners registered
      try {
        protocolStack_.unregisterListener(normalizedURL_);
      }
      catch (CommunicationException e) {
        log_.warn("ChannelImpl.unregister(DeliverObject): ",
                  "unregisterConsumer failed: ", e);
        throw e;
      }
    }
  }

  /**
   * Register a request consumer. The first consumer registers this channel
   * as listener at the protocol stack.
   * 
   * @param deliverer Where the event is delivered, after data arrived.
   * @throws CommunicationException Raised when errors occur in registering
   *         listener for requests.
   */
  public synchronized void register(DeliverRequest deliverer)
      throws CommunicationException {

    if (replyer_ == null) {
      replyer_ = new DeliverRequestHelper();
    }
    int number = replyer_.add(deliverer);
    if (subscriber_ != null)
      number += subscriber_.getSize();
    log_.junk("ChannelImpl.register(DeliverRequest): ",
              "Number consumer(s) = " + number + "; '", getChannelURL(), "'");
    // On failure the deliverer is removed from replyer_ again and the exception propagates.
    if (number == 1) {
      try {
        protocolStack_.registerListener(normalizedURL_, listenerProp_,
                                        this);
      }
      catch (CommunicationException e) {
        replyer_.remove(deliverer);
        log_.warn("ChannelImpl.register(DeliverRequest): ",
                  "registerConsumer failed: " + e);
        throw (e);
      }
    }
  }

  /**
   * The opposite of register.
   *
   * @param deliverer Where the event is delivered, after data arrived.
   * @throws CommunicationException Raised when errors occur in unregistering
   *         listener without pending request events.
   */
  public synchronized void unregister(DeliverRequest deliverer)
      throws CommunicationException {

    if (replyer_ == null) {
      log_.panic("ChannelImpl.unregister: subscriber_ is null.");
    }
    int number = replyer_.remove(deliverer);
    if (number == 0) {
      replyer_ = null;
    }
    if (subscriber_ != null)
      number += subscriber_.getSize();
    log_.junk("ChannelImpl.unregister(DeliverRequest): ",
              "Number consumer(s) = " + number + "; '", getChannelURL(), "'");
    if (number == 0) { // no more listeners registered.
      try {
        // A failure here is only logged. The method returns normally with the counts already
        // lowered.
        protocolStack_.unregisterListener(normalizedURL_);
      }
      catch (CommunicationException e) {
        // Tolerate unregisterConsumer Exception.
        log_.warn("ChannelImpl.unregister(DeliverObject): ",
                  "unregisterConsumer failed :" + e);
      }
    }
  }

  /**
   * Register as talker (producing entity).
   *
   * @throws CommunicationException Raised when errors occur in registering this
   *         channel as publisher.
   */
  public synchronized void register() throws CommunicationException {
    if (producers_ < 0) {
      log_.warn("ChannelImpl.register: producers_ ",
                "is negative! (" + producers_ + ")");
    }
    // The talker is registered at the stack only on the change from 0 to 1. Later calls just
    // count.
    if (producers_ == 0) {
      protocolStack_.registerTalker(normalizedURL_, talkerProp_);
    }
    // Incremented after the stack call, so if registerTalker throws, producers_ stays at 0 and the
    // next register tries again.
    producers_++;
  }

  /**
   * The opposite of register. Must not be called without previous register.
   *
   * @throws CommunicationException Raised when errors occur in unregistering
   *         this channel as publisher.
   */
  public synchronized void unregister() throws CommunicationException {

    // Decremented first, so the matching last call reaches 0 and unregisters the talker. Extra
    // calls go negative, are only logged, and make no stack call.
    producers_--;
    if (producers_ < 0) {
      log_.warn("ChannelImpl.unregister: producers_ is negative! ("
          + producers_ + ")");
    }
    if (producers_ == 0) {
      log_.junk("ChannelImpl.unregister: unregisterProducer: ", getChannelURL());
      protocolStack_.unregisterTalker(normalizedURL_);
    }
  }

  // ----------------------
  // protocol stack methods
  // ----------------------

  /**
   * Publish an Event object as one logical entity.
   *
   * @param object Object to be published.
   * @param properties Dictionary of additional event properties.
   * @throws CommunicationException
   * @throws NotRegisteredException
   */
  public void publish(Serializable object, Dictionary properties)
      throws CommunicationException, NotRegisteredException {
    // should never happen.
    if (protocolStack_ == null) {
      // protocolStack_ is null only after dec() has disposed the channel.
      log_.panic("ChannelImpl.publish: No protocol stack for ",
                 "ChannelURL '", getChannelURL(), "'");
    }
    else
      protocolStack_.publish(normalizedURL_, object, properties);
  }

  /**
   * Forward a request to the ProtocolStack.
   * 
   * @param properties Dictionary of additional request properties.
   * @throws CommunicationException
   * @throws NotRegisteredException
   */
  public Vector request(Serializable object, Dictionary properties)
      throws CommunicationException, NotRegisteredException {
    if (protocolStack_ == null) {
      log_.panic("ChannelImpl.publish: No protocol stack for ",
                 "ChannelURL '", getChannelURL(), "'");
      return null;
    }
    else {
      return protocolStack_.request(normalizedURL_, object, properties);
    }
  }

  /**
   * Implementation of the deliverObject interface allows consumers to get
   * incoming Event.
   *
   * @param event object containing the delivered event.
   */
  public void deliverObject(PublishEvent event) {
    // The event carries the normalized URL. After dec() has disposed the channel this is null.
    event.setChannelURL(getChannelURL());
    // With no object consumer the event is logged and dropped.
    DeliverObjectHelper subscriber = subscriber_;
    if (subscriber == null) {
      log_.info("deliverObject: got event but no subscriber. ", "URL= ",
                getChannelURL());
    }
    else
      subscriber.deliverObject(event);
  }

  /**
   * Implementation of the deliverRequest interface allows consumers to get
   * incoming Event requests.
   *
   * @param event object containing the delivered event.
   */
  public void deliverRequest(RequestEvent event) {
    event.setChannelURL(getChannelURL());
    DeliverRequestHelper replyer = replyer_;
    if (replyer == null) {
      log_.info("deliverRequest: got event but no subscriber. ",
                "protocolStack_ = ", protocolStack_);
    }
    else
      replyer.deliverRequest(event);
  }

  /**
   * Number of publish consumers registered on this ChannelImpl instance.
   *
   * @return number Number of physically registered publish consumers.
   * @synchronized
   */
  final synchronized long getReceiverNumber() {
    // Sums both consumer kinds. The int total is widened to long on return.
    int result = 0;

    if (subscriber_ != null)
      result += subscriber_.getSize();
    if (replyer_ != null)
      result += replyer_.getSize();
    return result;
  }

  /**
   * Add/remove channel view change listeners.
   */
  public synchronized void addChannelViewChangeListener(ChannelViewChangeListener listener) {
    // The helper is registered at the stack once, when the first listener arrives. Further
    // listeners only join the helper.
    if (channelViewChangeHelper_ == null) {
      channelViewChangeHelper_ = new ChannelViewChangeHelper(null);
      protocolStack_.registerChannelViewChangeListener(normalizedURL_,
                                                       channelViewChangeHelper_);
    }
    channelViewChangeHelper_.addChannelViewChangeListener(listener);
  }

  public synchronized void removeChannelViewChangeListener(ChannelViewChangeListener listener) {
    channelViewChangeHelper_.removeChannelViewChangeListener(listener);
    // The last removal unregisters the helper and drops it, so the next add registers a new one.
    if(channelViewChangeHelper_.getSize() == 0) {
      protocolStack_.unregisterChannelViewChangeListener(normalizedURL_,
                                                         channelViewChangeHelper_);
      channelViewChangeHelper_ = null;
    }
  }

  /**
   * Add/remove channel lost message listeners.
   */
  public synchronized void addChannelLostMessageListener(ChannelLostMessageListener listener) {
    if (channelLostMessageHelper_ == null) {
      // A null source makes the helper leave each event's own source unchanged.
      channelLostMessageHelper_ = new ChannelLostMessageHelper(null);
      protocolStack_.registerChannelLostMessageListener(normalizedURL_,
                                                        channelLostMessageHelper_);
    }
    channelLostMessageHelper_.addChannelLostMessageListener(listener);
  }

  public synchronized void removeChannelLostMessageListener(ChannelLostMessageListener listener) {
    channelLostMessageHelper_.removeChannelLostMessageListener(listener);
    if(channelLostMessageHelper_.getSize() == 0) {
      protocolStack_.unregisterChannelLostMessageListener(normalizedURL_,
                                                          channelLostMessageHelper_);
      channelLostMessageHelper_ = null;
    }
  }

  /**
   * Add/remove signal listeners.
   */
  public synchronized void addSignalListener(SignalListener listener) {
    if (signalHelper_ == null) {
      signalHelper_ = new SignalHelper(null);
      protocolStack_.registerSignalListener(normalizedURL_,signalHelper_);
    }
    signalHelper_.addSignalListener(listener);
  }

  public synchronized void removeSignalListener(SignalListener listener) {
    signalHelper_.removeSignalListener(listener);
    if(signalHelper_.getSize() == 0) {
      protocolStack_.unregisterSignalListener(normalizedURL_,
                                              signalHelper_);
      signalHelper_ = null;
    }
  }


  /**
   * Return the exact channel url this impl is working on.
   */
  public ChannelURL getChannelURL() {
    return normalizedURL_;
  }

  /**
   * Get the protocol stack instance of this channel.
   */
  public ProtocolStack getProtocolStack() {
    return protocolStack_;
  }

  /**
   * Number of producers registered. This does not tell the URLs registered.
   *
   * @return number Number of physical producers.
   */
  final long getSenderNumber() {
    return producers_;
  }

  /**
   * Set talker properties of this channel impl instance.
   *
   * @synchronized
   */
  public synchronized void setTalkerProperties(Dictionary p) {
    // not yet sent to protocol stack!
    talkerProp_ = p;
  }

  /**
   * Get talker properties this channel impl instance.
   *
   * @synchronized
   */
  public synchronized Dictionary getTalkerProperties() {
    return talkerProp_;
  }

  /**
   * Set listener properties of this channel impl instance.
   *
   * @synchronized
   */
  public synchronized void setListenerProperties(Dictionary p) {
    // not yet sent to protocol stack!
    listenerProp_ = p;
  }

  /**
   * Get listener properties this channel impl instance.
   *
   * @synchronized
   */
  public synchronized Dictionary getListenerProperties() {
    return listenerProp_;
  }

  /**
   * increment reference count on this channel impl instance. Should be called by objects who keep
   * this as an instance variable.
   */
  public void inc() {
    synchronized (ChannelImpl.class) {
    // createChannelImpl never calls this. Each holder must pair its own inc with a dec.
    if (this.countReferences_ < 0)
    log_.panic("ChannelImpl.inc: countReferences_ is negative! "
        + this.countReferences_);
    this.countReferences_++;
    log_.junk("ChannelImpl.inc: " + this.countReferences_ + " '",
              this.getChannelURL(), "'");
    }
  }

  /**
   * decrement reference count on this channel impl instance. Should be called by objects who keep
   * this as an instance variable. If no references on this ChannelImpl are left: unregisters
   * the talkers and disposes the channel in the protocol stack.
   */
  public void dec() {
    synchronized (ChannelImpl.class) {

    this.countReferences_--;

    log_.junk("ChannelImpl.dec: " + this.countReferences_ + " '",
              getChannelURL(), "'");

    // A negative count means more dec than inc calls. It is only logged, and the cleanup below,
    // which runs only at exactly 0, is not repeated.
    if (this.countReferences_ < 0)
      log_.info("ChannelImpl.dec: countReferences_ is negative! "
          + this.countReferences_ + " '", getChannelURL(), "'");

    // ask: do we have no more references = zero to this channel impl instance?
    // means when you inc you should also dec!!!
    if (this.countReferences_ == 0) {
      // internal channel key
      final String key = url_.getExpandedQOS() + url_.getTopic();

      // informational warning of non nulls
      if (subscriber_ != null) log_.info("ChannelImpl.dec: subscriber_ is not null. '",
                                         getChannelURL(), "'");
      if (replyer_ != null) log_.info("ChannelImpl.dec: replyer_ is not null. '",
                                      getChannelURL(), "'");

      // Each unregister() lowers producers_ by one before calling the stack, so a failing stack
      // call still moves the loop toward zero.
      while (producers_ > 0) {
        try {
          unregister();
        }
        catch (CommunicationException e) {
          log_.warn("Unregistration for " + getChannelURL() + " failed: "
              + Config.LINE_SEPARATOR + e.toString()
              + Config.LINE_SEPARATOR, e);
        }
        log_.junk("ChannelImpl.dec: producers_ is not zero. ("+producers_+") '",
                  getChannelURL(), "'");
      }

      // deregister this stuff
      if (singleton_.remove(key) == null) {
        log_.warn("dec: cannot find ChannelImpl for key ", key);
      }

      // finally dispose channel inside protocol stack.
      protocolStack_.disposeChannel(normalizedURL_);
      // After this, publish and request reach their null checks, and a later createChannelImpl for
      // the same key builds a new instance.
      protocolStack_ = null;
      url_ = null;
      normalizedURL_ = null;
    }
    }
  } //end dec

} //end ChannelImpl
