package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.AlreadyRegisteredException;
import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.NotRegisteredException;
import ch.ralleren.ibus.internal.PullContext;
import ch.ralleren.ibus.protocol.event.MessageEvent;
import ch.ralleren.ibus.util.ChannelURLHelper;
import ch.ralleren.ibus.util.InetHelper;
import ch.ralleren.util.config.Config;
import ch.ralleren.util.log.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * TCP protocol implementation.
 */
public class TCP extends ProtocolObject {
  /**
   * Constructor.
   */
  public TCP() {
    // "TCP" is the name this protocol layer passes to ProtocolObject.
    super("TCP");
  }

  /**
   * Checks configuration and initalizes the socket creation factory.
   */
  public void dnInit() {
    // Only these keys may appear in this layer's name/value list, and each one is optional.
    checkNameValueList("bufsize talkerconnect listenerconnect interface factory");
    String factory = getValueAsString("factory");
    if (factory == null)
      factory = Config.getConfig().getString("ibus.qos.tcp.factory", FACTORY_PLAIN);
    if ((factory == null) || factory.equals(""))
      log_.panic("TCP: Factory name is null or empty.");
    // With the default factory this gives the key "ibus.qos.tcp.plain.factory", whose value must
    // be a class name.
    String factoryKey = FACTORY_NAME_KEY_PREFIX + factory + FACTORY_NAME_KEY_SUFFIX;
    String className = Config.getConfig().getString(factoryKey);
    if ((className == null) || className.equals(""))
      log_.panic("TCP: Property \"", FACTORY_NAME_KEY_PREFIX + factory + FACTORY_NAME_KEY_SUFFIX, "\" is null or empty.");
    log_.info("socket factory class ", factoryKey, " = ", className);

    try {
      // The factory class must have static methods createClientSocketFactory(String) and
      // createServerSocketFactory(String). They are invoked with a null receiver and given the
      // factory name.
      Class cl = Class.forName(className);
      Method create = cl.getMethod(FACTORY_CLIENT_METHOD, factory.getClass());
      clientFactory_ = (ClientSocketFactory) create.invoke(null, factory);
      create = cl.getMethod(FACTORY_SERVER_METHOD, factory.getClass());
      serverFactory_ = (ServerSocketFactory) create.invoke(null, factory);
      if (clientFactory_ == null || serverFactory_ == null)
        log_.panic("Factory returned is null");
    } catch (NoSuchMethodException nsme) {
      log_.panic("Socket factory class is missing createServerSocketFactory or createClientSocketFactory method");
    } catch (Exception e) {
      log_.panic(e);
    }

    Integer intVal;
    // bufsize is shared by every TCP instance through the static bufSize_. 0 leaves output
    // unbuffered.
    if ((intVal = getValueAsInt("bufsize")) != null) {
      log_.info("dnInit: setting bufsize to ", intVal);
      if (intVal.intValue() < 0)
        log_.panic("dnInit: bufsize must be > 0");
      bufSize_ = intVal.intValue();
    }

    // 1 means talkers open client sockets and connect out. 0 means they open a server socket and
    // wait for peers.
    if ((intVal = getValueAsInt("talkerconnect")) != null) {
      log_.info("dnInit: setting talkerconnect to ", intVal);
      if (intVal.intValue() < 0 || intVal.intValue() > 1)
        log_.panic("dnInit: talkerconnect must be 0 or 1");
      talkerconnect_ = intVal.intValue() == 0 ? false : true;
    }

    // For listeners, 0 means they run a server socket and 1 means they connect out as clients.
    if ((intVal = getValueAsInt("listenerconnect")) != null) {
      log_.info("dnInit: setting listenerconnect to ", intVal);
      if (intVal.intValue() < 0 || intVal.intValue() > 1)
        log_.panic("dnInit: listenerconnect must be 0 or 1");
      listenerconnect_ = intVal.intValue() == 0 ? false : true;
    }

    // The factory variable is reused here to hold the interface value. From here on, all sockets
    // are bound to this address.
    if ((factory = getValueAsString("interface")) != null) {
      log_.info("dnInit: setting interface to ", factory);
      try {
        defaultInterface_ = InetAddress.getByName(factory);
      } catch (UnknownHostException e) {
        log_.panic("dnInit: cannot set interface ", factory, ": ", e);
      }
    }

    // This host address is used in dnNormalize when a URL has no address and no interface is
    // configured.
    try {
      defaultAddress_ = java.net.InetAddress.getLocalHost().getHostAddress();
    } catch (java.net.UnknownHostException ue) {
      log_.panic("init: InetAddress.getLocalHost() failed: " + ue);
    }

    // let others initialize the lower layers
    if (below() != null)
      below().dnInit();
  }

  /**
   * Flushes all talker connections.
   */
  public void dnFlush() {
    // With buffering on, written data stays in each endpoint's buffer until this flush. Only
    // talker endpoints are flushed.
    Enumeration e = talkers_.elements();
    while (e.hasMoreElements()) {
      ((TCP_Endpoint) e.nextElement()).flushAll();
    }

    if (below() != null)
      below().dnFlush();
  }

  /**
   * Closes all talker and listener connections and terminates.
   */
  public void dnTerminate() {
    Enumeration e = talkers_.elements();
    while (e.hasMoreElements()) {
      ((TCP_Endpoint) e.nextElement()).closeAll();
    }
    e = listeners_.elements();
    while (e.hasMoreElements()) {
      ((TCP_Endpoint) e.nextElement()).closeAll();
    }
    super.dnTerminate();
  }

  /**
   * Sends a message to the client(s) identified by a ChannelURL.
   *
   * @param channel the identifier to specify which clients should receive the message
   * @param msg     the message to send
   */
  public void dnPush(ChannelURL channel, MessageEvent msg) throws CommunicationException, NotRegisteredException {
    String key = channel.getAddress()
        + InetHelper.getPort(channel.getAddressParam());
    TCP_Talker snd = (TCP_Talker) talkers_.get(key);
    if (snd == null)
      throw new NotRegisteredException(channel.toString());
    snd.push(msg);
  }

  /**
   * Pulls a message from the client(s) identified by a ChannelURL. A reply is
   * expected to return a MessageEvent array.
   *
   * @param channel the identifier to specify from which client the message
   *                should be pulled
   * @param msg     the message to pull
   */
  public synchronized MessageEvent[] dnPull(ChannelURL channel, MessageEvent msg) throws CommunicationException,
      NotRegisteredException {
    String key = channel.getAddress()
        + InetHelper.getPort(channel.getAddressParam());
    TCP_Talker snd = (TCP_Talker) talkers_.get(key);
    if (snd == null)
      throw new NotRegisteredException(channel.toString());
    // The PullContext is written into msg's outgoing stream before the talker sends it. A write
    // failure gives an empty reply array, not an exception.
    PullContext pctx = new PullContext();
    try {
      pctx.writeExternal(msg.outDataStream());
    } catch (IOException e) {
      log_.warn("dnPull: writeObject(PullContext) failed: ", e);
      // create an empty reply
      return new MessageEvent[0];
    }
    return snd.pull(msg);
  }

  /**
   * Sends a message using the same connection the pull request came in.
   *
   * @param reply   the message to send
   * @param pctx    the corresponding message pull context
   * @param request the pull request, carrying the socket to reply on
   */
  public void dnPullReply(MessageEvent reply, PullContext pctx, MessageEvent request) throws CommunicationException {
    // The request carries, as its parameter, the socket it arrived on. The reply goes back on that
    // same connection.
    Socket replySocket = (Socket) request.getParam();
    // 4 is the message type this layer uses for pull replies.
    reply.setMsgType(4);

    try {
      try {
        reply.pack();
      } catch (Exception e) {
        log_.warn("dnPullReply: msg.pack failed: ", e);
        throw new CommunicationException(e.toString());
      }

      if (replySocket == null)
        log_.warn("dnPullReply: replySocket is null");
      if (replySocket.getOutputStream() == null)
        log_.warn("dnPullReply: getOutputStream is null");
      // Frame: a 4-byte big-endian length from writeInt, then that many payload bytes. This writes
      // to the socket's own stream, so the bufsize buffering does not apply.
      DataOutputStream dos = new DataOutputStream(replySocket.getOutputStream());
      dos.writeInt(reply.outSize());
      dos.write(reply.outData(), 0, reply.outSize());
      dos.flush();
    } catch (Exception e) {
      log_.warn("dnPullReply: cannot send reply: ", e);
      throw new CommunicationException(e.toString());
    }
  }

  /**
   * Normalize a TCP channel URL.
   *
   * @param url the URL to normalize
   * @return a normalized ChannelURL
   */
  public ChannelURL dnNormalize(ChannelURL url) throws NormalizationException {
    String normAddress = url.getAddress();
    // A URL without a port yields 0 here, which triggers the binding below.
    Integer normPort = new Integer(InetHelper.getPort(url.getAddressParam()));
    log_.junk("dnNormalize: called for: ", url);

    // A missing address becomes the configured interface, else the local host address. A given
    // name is resolved to its numeric form.
    if (normAddress == null) {
      normAddress = (defaultInterface_ == null ? defaultAddress_
          : defaultInterface_.getHostAddress());
    } else {
      normAddress = InetHelper.getHostAddress(normAddress);
    }

    // no port given: bind a server socket on a free port
    if (normPort.intValue() == 0 && (!listenerconnect_ || !talkerconnect_)) {
      ServerSocket srv;
      String key;
      try {
        if (defaultInterface_ == null) {
          srv = serverFactory_.createServerSocket(0);
        } else {
          log_.info("dnNormalize: using interface ", defaultInterface_);
          // 10 is the accept backlog. The socket is bound to the configured interface only.
          srv = serverFactory_.createServerSocket(0, 10, defaultInterface_);
        }
        // The key uses the port actually bound, not 0, so later lookups with the normalized URL
        // find this endpoint.
        key = normAddress + srv.getLocalPort();
      } catch (Exception e) {
        log_.warn("dnNormalize: cannot create ServerSocket: ", e);
        throw new NormalizationException(e.toString());
      }

      normPort = new Integer(srv.getLocalPort());
      if (!listenerconnect_)
        listeners_.put(key, new TCP_Listener(srv, this));
      if (!talkerconnect_)
        talkers_.put(key, new TCP_Talker(srv, this));
    }

    return ChannelURLHelper.create(url.getQOS(), normAddress, normPort.toString(), url.getTopic());
  }

  /**
   * Subscribes to a channel, creating a listener endpoint if needed.
   *
   * @param channel the ChannelURL of the TCP Talker to subscribe to
   * @param prop    Dictionary with subscribe properties
   * @throws AlreadyRegisteredException
   * @throws CommunicationException
   */
  public synchronized void dnSubscribe(ChannelURL channel, Dictionary prop)
      throws AlreadyRegisteredException, CommunicationException {
    log_.info("dnSubscribe: ", channel);
    // nothing to do for the stack URL itself
    if (channel.equals(stackURL_))
      return;
    // Listeners pass false as sender. The listenerconnect flag decides whether this side opens a
    // client socket or a server socket.
    connect(channel, listenerconnect_, false);
    if (below() != null)
      below().dnSubscribe(channel, prop);
  }

  /**
   * Unsubscribes from a channel, closing the listener endpoint when it has
   * no subjects left.
   *
   * @param channel the ChannelURL of the TCP Talker to unsubscribe from
   * @param prop    Dictionary with unsubscribe properties
   * @throws NotRegisteredException
   * @throws CommunicationException
   */
  public synchronized void dnUnsubscribe(ChannelURL channel, Dictionary prop)
      throws NotRegisteredException, CommunicationException {
    log_.info("dnUnsubscribe: ", channel);
    // nothing to do for the stack URL itself
    if (channel.equals(stackURL_))
      return;
    // The listener endpoint is closed only after its last topic is removed.
    disconnect(channel, listenerconnect_, false);
    if (below() != null)
      below().dnUnsubscribe(channel, prop);
  }

  /**
   * Registers a talker on a channel, creating a talker endpoint if needed.
   *
   * @param channel the ChannelURL of the TCP Talker to access
   * @param prop    Dictionary with register properties
   * @throws AlreadyRegisteredException
   * @throws CommunicationException
   */
  public synchronized void dnRegisterTalker(ChannelURL channel, Dictionary prop)
      throws AlreadyRegisteredException, CommunicationException {
    log_.info("dnRegisterTalker: ", channel);
    // nothing to do for the stack URL itself
    if (channel.equals(stackURL_))
      return;
    // Talkers pass true as sender. The talkerconnect flag decides between a client socket and a
    // server socket.
    connect(channel, talkerconnect_, true);
    if (below() != null)
      below().dnRegisterTalker(channel, prop);
  }

  /**
   * Unregisters a talker from a channel, closing the talker endpoint when it
   * has no subjects left.
   *
   * @param channel the ChannelURL of the TCP Talker to access
   * @param prop    Dictionary with register properties
   * @throws NotRegisteredException
   * @throws CommunicationException
   */
  public synchronized void dnUnregisterTalker(ChannelURL channel, Dictionary prop)
      throws NotRegisteredException, CommunicationException {
    log_.info("dnUnregisterTalker: ", channel);
    // nothing to do for the stack URL itself
    if (channel.equals(stackURL_))
      return;
    disconnect(channel, talkerconnect_, true);
    if (below() != null)
      below().dnUnregisterTalker(channel, prop);
  }

  protected void checkThrottle() {
    try {
      // If throttling is on, the caller blocks in a single wait until dnThrottle(false) calls
      // notifyAll. An interrupt ends the wait early and is only logged.
      synchronized (myThrottle_) {
        if (throttle_) {
          log_.info("throttling ...");
          // wait until I should run again,
          // throttle_ will be set to false when the time has come
          myThrottle_.wait();
          log_.info("throttling done.");
        }
      }
    } catch (InterruptedException ie) {
      log_.warn("checkThrottle: wait: ", ie);
    }
  }

  /**
   * The URL is also kept in stackURL_, so the subscribe and register methods return early when
   * given this URL.
   */
  public synchronized ChannelURL dnGetStackURL() {
    // sleep so that consecutive calls get different timestamps in the URL
    try {
      Thread.currentThread();
      Thread.sleep(10);
    } catch (Exception e) {
      log_.panic("dnGetStackURL: sleep: ", e);
    }

    // create the stack URL
    stackURL_ = ChannelURLHelper.create(null, InetHelper.getHostAddress(),
        null, "iBus.Stack", ch.ralleren.ibus.config.Config.getVersion(), "/iBus/TCP/" + System.currentTimeMillis());
    return stackURL_;
  }

  public void dnThrottle(boolean stop) {
    log_.info("dnThrottle: " + stop);

    if (stop) {
      // set throttle flag on
      throttle_ = true;
    } else {
      synchronized (myThrottle_) {
        throttle_ = false;
        myThrottle_.notifyAll();
      }
    }
    log_.info("dnThrottle: done");
  }

  protected static OutputStream createOutputStream(OutputStream os) {
    // Example: bufsize 8192 wraps each socket stream in an 8192-byte buffer. Data is then sent
    // when the buffer fills or on flush.
    if (bufSize_ == 0) {
      return os;
    }
    return new BufferedOutputStream(os, bufSize_);
  }

  protected static InputStream createInputStream(InputStream is) {
    return is;
  }

  private synchronized void connect(ChannelURL channel, boolean initiator, boolean sender)
      throws AlreadyRegisteredException, CommunicationException {
    // Keys are address plus port, the same format used by dnPush and dnPull.
    String key = channel.getAddress()
        + InetHelper.getPort(channel.getAddressParam());

    // A multicast address is refused before any endpoint is looked up or created.
    if (InetHelper.isMulticastAddress(channel.getAddress())) {
      log_.warn("connect: TCP does not support multicast URLs");
      throw new CommunicationException("TCP does not support multicast URLs");
    }

    if (sender) {
      TCP_Talker snd;
      // Endpoints are shared: a second topic on the same address and port reuses the existing one
      // and only adds its topic.
      if ((snd = (TCP_Talker) talkers_.get(key)) == null) {
        if (initiator) {
          // create a client socket
          Socket s;
          log_.junk("connect: creating a client socket for ", channel);
          try {
            if (defaultInterface_ == null) {
              s = clientFactory_.createSocket(channel.getAddress(),
                  InetHelper.getPort(channel.getAddressParam()));
            } else {
              log_.info("connect: using interface ", defaultInterface_);
              s = clientFactory_.createSocket(channel.getAddress(),
                  InetHelper.getPort(channel.getAddressParam()), defaultInterface_, 0);
            }
            // Nagle's algorithm is disabled so small messages go out at once.
            s.setTcpNoDelay(true);
          } catch (Exception e) {
            log_.warn("connect: cannot create Socket: ", e);
            throw new CommunicationException(e.toString());
          }
          talkers_.put(key, snd = new TCP_Talker(s, this));
        } else {
          // create a server socket
          ServerSocket srv;
          log_.junk("connect: creating a server socket for ", channel);

          try {
            if (defaultInterface_ == null) {
              srv = serverFactory_.createServerSocket(InetHelper.getPort(channel.getAddressParam()));
            } else {
              log_.info("connect: using interface ", defaultInterface_);
              srv = serverFactory_.createServerSocket(InetHelper.getPort(channel.getAddressParam()), 10, defaultInterface_);
            }
            // The key is rebuilt from the port actually bound, which matters when the URL port is
            // 0.
            key = channel.getAddress() + srv.getLocalPort();
          } catch (Exception e) {
            log_.warn("connect: cannot create ServerSocket: ", e);
            throw new CommunicationException(e.toString());
          }
          talkers_.put(key, snd = new TCP_Talker(srv, this));
        }
      }
      // A topic already on this endpoint throws AlreadyRegisteredException. A newly created
      // endpoint stays in the table in that case.
      snd.subscribeSubject(channel.getTopic());
    } else {
      TCP_Listener rcv;
      if ((rcv = (TCP_Listener) listeners_.get(key)) == null) {
        if (initiator) {
          // create a client socket
          Socket s;
          log_.junk("connect: creating a client socket for ", channel);
          try {
            if (defaultInterface_ == null) {
              s = clientFactory_.createSocket(channel.getAddress(),
                  InetHelper.getPort(channel.getAddressParam()));
            } else {
              log_.info("connect: using interface ", defaultInterface_);
              s = clientFactory_.createSocket(channel.getAddress(),
                  InetHelper.getPort(channel.getAddressParam()), defaultInterface_, 0);
            }
            s.setTcpNoDelay(true);
          } catch (Exception e) {
            log_.warn("connect: cannot create Socket: ", e);
            throw new CommunicationException(e.toString());
          }
          listeners_.put(key, rcv = new TCP_Listener(s, this));
        } else {
          // create a server socket
          ServerSocket srv;
          log_.junk("connect: creating a server socket for ", channel);
          try {
            if (defaultInterface_ == null) {
              srv = serverFactory_.createServerSocket(InetHelper.getPort(channel.getAddressParam()));
            } else {
              log_.info("connect: using interface ", defaultInterface_);
              srv = serverFactory_.createServerSocket(InetHelper.getPort(channel.getAddressParam()), 10, defaultInterface_);
            }
            // Keyed by the bound port, as in the talker branch.
            key = channel.getAddress() + srv.getLocalPort();
          } catch (Exception e) {
            log_.warn("connect: cannot create ServerSocket: ", e);
            throw new CommunicationException(e.toString());
          }

          listeners_.put(key, rcv = new TCP_Listener(srv, this));
        }
      }
      rcv.subscribeSubject(channel.getTopic());
    }
    log_.info("connect: done");
  }

  private synchronized void disconnect(ChannelURL channel, boolean initiated, boolean sender)
      throws NotRegisteredException, CommunicationException {
    String key = channel.getAddress()
        + InetHelper.getPort(channel.getAddressParam());

    TCP_Endpoint endp;

    if (sender) {
      if ((endp = (TCP_Endpoint) talkers_.get(key)) == null) {
        throw new NotRegisteredException(channel.toString());
      }
    } else {
      if ((endp = (TCP_Endpoint) listeners_.get(key)) == null) {
        throw new NotRegisteredException(channel.toString());
      }
    }

    // Throws NotRegisteredException if this endpoint does not carry the topic. The endpoint is
    // then left as it is.
    endp.unsubscribeSubject(channel.getTopic());

    if (endp.countSubjects() == 0) {
      // don't need this socket anymore
      log_.junk("disconnect: closing socket for ", channel);

      // The entry is removed from its table before closing, so a later connect with the same key
      // creates a fresh endpoint.
      if (sender)
        talkers_.remove(key);
      else
        listeners_.remove(key);
      endp.closeAll();
    }

  }

  //
  // --- private data ---
  //
  // the talker endpoints, keyed by address and port
  private Hashtable talkers_ = new Hashtable(8);

  //
  // the listener endpoints, keyed by address and port
  private Hashtable listeners_ = new Hashtable(8);

  //
  // -------------------- configuration parameters -----------------------
  //
  private boolean talkerconnect_ = true;

  /**
   * Defaults: talkers connect out as clients, and listeners accept on a server socket.
   */
  private boolean listenerconnect_ = false;

  //
  // --- default address of my host ---
  //
  private String defaultAddress_ = null;

  //
  // --- default interface to bind my sockets to ---
  //
  private InetAddress defaultInterface_ = null;

  //
  // --- output buffer size, 0 disables buffering ---
  //
  private static int bufSize_ = 0;

  //
  // if true, checkThrottle() blocks until throttling is switched off
  //
  private volatile boolean throttle_ = false;

  //
  // used for throttling stuff
  //
  private final Object myThrottle_ = new Object();

  //
  // the TCP stack URL of this transport instance
  //
  private ChannelURL stackURL_;

  //
  // factory methods
  //
  private static final String FACTORY_CLIENT_METHOD = "createClientSocketFactory";

  private static final String FACTORY_SERVER_METHOD = "createServerSocketFactory";

  private static final String FACTORY_NAME_KEY_PREFIX = "ibus.qos.tcp.";

  private static final String FACTORY_NAME_KEY_SUFFIX = ".factory";

  private static final String FACTORY_PLAIN = "plain";

  //
  // --- define debug object ---
  //
  public static final Log log_ = Log.getLog("TCP", true);

  //
  // --- socket factories ---
  //

  protected ClientSocketFactory clientFactory_;

  protected ServerSocketFactory serverFactory_;

}
