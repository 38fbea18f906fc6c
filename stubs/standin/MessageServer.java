/*
 * Stand-in for the message server that the msrv JMS provider (ch.ralleren.jms.msrv) connects to;
 * that server is not part of this code. It speaks the protocol the client expects (see the
 * client's Connection, Session, Consumer, Producer and QueueBrowserEnumeration) over this
 * project's own ibus MUX(server=1) stack, listens on the port on all interfaces (the stack
 * binds no address) and keeps everything in memory in this one process.
 *
 * Start: java -cp <classpath> standin.MessageServer [port]   (default: ibus.addr.port, 8733)
 */
package standin;

import ch.ralleren.ibus.Channel;
import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.PublishEvent;
import ch.ralleren.ibus.PublishListener;
import ch.ralleren.ibus.Publisher;
import ch.ralleren.ibus.Replyer;
import ch.ralleren.ibus.RequestEvent;
import ch.ralleren.ibus.RequestListener;
import ch.ralleren.ibus.SignalEvent;
import ch.ralleren.ibus.SignalListener;
import ch.ralleren.ibus.Subscriber;
import ch.ralleren.ibus.config.InitiBusConfig;
import ch.ralleren.ibus.protocol.MUX;
import ch.ralleren.ibus.protocol.event.ConnectionEvent;
import ch.ralleren.util.id.GlobalId;
import ch.ralleren.util.id.GlobalIdGenerator;
import ch.ralleren.util.id.VmId;
import ch.ralleren.util.jmscommand.Command;
import ch.ralleren.util.jmscommand.CommandSelector;
import ch.ralleren.util.msrv.Wildcard;
import ch.ralleren.util.selector.InvalidSelectorException;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Vector;

/**
 * Answers connect requests on the bootstrap topic, and for each new connection opens a toserver
 * channel whose requests and pushes both reach handle under the server's lock. Produced messages
 * go straight into a queue or into matching topic and durable subscriptions, except those from a
 * transacted session, which wait per session until a commit names their ids. After every request,
 * push or dropped MUX connection, deliverAll hands each subscription what its message and byte
 * credits allow and publishes the CONSUME_MESSAGE commands to the client after leaving the lock.
 * Unacknowledged queue messages, and persistent ones of durable subscriptions, stay in flight;
 * closing puts them back marked redelivered.
 */
public class MessageServer {
  static final String BOOTSTRAP_TOPIC = "/MSRV/tomsrv/connect";

  /** A produced message. */
  static class Msg {
    Command produce_;
    byte[] body_;
    long id_;
    String destination_;
    Conn from_;
    boolean redelivered_ = false;

    boolean persistent() {
      Integer mode = (Integer) produce_.getObjectProperty("JMSDeliveryMode");
      return mode != null && mode.intValue() == javax.jms.DeliveryMode.PERSISTENT;
    }

    boolean expired() {
      Long expiration = (Long) produce_.getObjectProperty("JMSExpiration");
      return expiration != null && expiration.longValue() != 0 && expiration.longValue() < System.currentTimeMillis();
    }
  }

  /** A client connection. */
  class Conn {
    int id_;
    boolean topicDomain_;
    String clientId_;
    GlobalId guid_;
    String mux_;                             // the MUX connection it is on now
    Publisher toClient_;
    Hashtable sessions_ = new Hashtable();   // Integer -> Boolean transacted
    Hashtable held_ = new Hashtable();       // Integer session -> Vector of Msg (transacted)
    Hashtable producers_ = new Hashtable();  // Integer -> Integer session
    Hashtable subs_ = new Hashtable();       // Integer consumer id -> Sub
    int nextProducer_ = 1;
  }

  /** A topic subscription, a durable subscription, a queue receiver or a queue browser. */
  static class Sub {
    Conn conn_;
    int id_;
    int session_;
    String destination_;
    boolean topic_;
    boolean browser_;
    boolean ended_;
    String durableKey_;
    CommandSelector selector_;
    String selectorText_;
    boolean noLocal_;
    int credits_;
    int creditBytes_;
    LinkedList pending_ = new LinkedList();
    LinkedList inflight_ = new LinkedList();
  }

  private final String qos_;
  private final String address_;
  private final long incarnation_ = System.currentTimeMillis();
  private long nextMessageId_ = 1;
  private int nextConnection_ = 1;
  private int nextSession_ = 1;
  private Hashtable conns_ = new Hashtable();      // Integer -> Conn
  private Hashtable clientIds_ = new Hashtable();  // String -> Conn
  private Hashtable queues_ = new Hashtable();     // String -> LinkedList of Msg
  private Hashtable durables_ = new Hashtable();   // clientId/name -> Sub
  private Vector topicSubs_ = new Vector();        // active non-durable topic subscriptions

  public MessageServer(int port) throws Exception {
    qos_ = "ibus:DISPATCH:MUX(server=1)://";
    address_ = "127.0.0.1:" + port;
    Channel bootstrap = new Channel(new ChannelURL(qos_ + address_ + BOOTSTRAP_TOPIC));
    Hashtable props = new Hashtable();
    props.put(MUX.PROP_CONNECTION, "listen");
    props.put(MUX.PROP_STACK_MAX_MESSAGE_SIZE, Integer.valueOf(64 << 20));
    // both are byte counts to MUX: the memory that message bodies may use
    props.put(MUX.PROP_STACK_MAX_PERCENT_JAVA_MX, Integer.valueOf(Integer.MAX_VALUE));
    props.put(MUX.PROP_STACK_MEMORY_THRESHOLD, Integer.valueOf(1 << 30));
    props.put(MUX.PROP_STACK_SLEEP_INTERVAL, Integer.valueOf(10));
    props.put(MUX.PROP_STACK_SLEEP_COUNT, Integer.valueOf(100));
    bootstrap.setListenerProperties(props);
    bootstrap.getProtocolStack().registerSignalListener(new SignalListener() {
      public void handleSignalEvent(SignalEvent event) {
        if (event.getObject() instanceof ConnectionEvent) {
          dropped(((ConnectionEvent) event.getObject()).getFailedConnection().getAddress());
          deliverAll();
        }
      }
    });
    new Replyer(bootstrap).addRequestListener(new RequestListener() {
      public void handleRequestEvent(RequestEvent event) {
        answer(event, null);
      }
    });
  }

  public static void main(String[] args) throws Exception {
    InitiBusConfig.initConfig();
    GlobalIdGenerator.init(new VmId(1, 1, 1));
    int port = args.length > 0 ? Integer.parseInt(args[0])
        : ch.ralleren.util.config.Config.getConfig().getInteger("ibus.addr.port", Integer.valueOf(8733)).intValue();
    new MessageServer(port);
    System.out.println("MessageServer listening on port " + port + " (all interfaces)");
    Thread.sleep(Long.MAX_VALUE);
  }

  // ---------------------------------------------------------------- requests and pushes

  private void answer(RequestEvent event, Conn conn) {
    Command reply;
    try {
      synchronized (this) {
        reply = handle((Command) event.getObject(), null, conn, event.getSender().getAddress());
      }
    } catch (Exception e) {
      reply = failure(Command.FAILURE_GENERAL, e.toString());
    }
    try {
      event.getReplyPort().reply(reply);
    } catch (Exception e) {
      System.err.println("MessageServer: cannot reply: " + e);
    }
    deliverAll();
  }

  private void pushed(PublishEvent event, Conn conn) {
    try {
      synchronized (this) {
        handle((Command) event.getObject(), event.getProperties(), conn, null);
      }
    } catch (Exception e) {
      System.err.println("MessageServer: " + e);
    }
    deliverAll();
  }

  static Command success() {
    return Command.create(Command.CMD_SUCCESS);
  }

  static Command failure(int type, String text) {
    Command c = Command.create(Command.CMD_FAILURE);
    c.setInteger(Command.FIELD_FAILURE_TYPE, type);
    c.setString(Command.FIELD_TEXT, text);
    return c;
  }

  private Command handle(Command c, Dictionary props, Conn conn, String sender) throws Exception {
    switch (c.getType()) {
    case Command.CMD_CREATE_TOPIC_CONNECTION: case Command.CMD_CREATE_QUEUE_CONNECTION:
      return connect(c, c.getType() == Command.CMD_CREATE_TOPIC_CONNECTION, sender);
    case Command.CMD_SET_CLIENT_ID: {
      String id = c.getString(Command.FIELD_CLIENT_ID);
      Conn holder = (Conn) clientIds_.get(id);
      if (holder != null && holder != conn)
        return failure(Command.FAILURE_INVALID_CLIENT_ID, "Client id " + id + " is in use");
      clientIds_.put(id, conn);
      conn.clientId_ = id;
      return success();
    }
    case Command.CMD_CLOSE_TOPIC_CONNECTION: case Command.CMD_CLOSE_QUEUE_CONNECTION:
      release(conn);
      conns_.remove(Integer.valueOf(conn.id_));
      return success();
    case Command.CMD_CREATE_TOPIC_SESSION: case Command.CMD_CREATE_QUEUE_SESSION: {
      int id = c.containsField(Command.FIELD_SESSION_ID) ? c.getInteger(Command.FIELD_SESSION_ID) : nextSession_++;
      conn.sessions_.put(Integer.valueOf(id), Boolean.valueOf(c.getBoolean(Command.FIELD_TRANSACTED)));
      Command r = success();
      r.setInteger(Command.FIELD_SESSION_ID, id);
      return r;
    }
    case Command.CMD_CLOSE_TOPIC_SESSION: case Command.CMD_CLOSE_QUEUE_SESSION: {
      Integer session = Integer.valueOf(c.getInteger(Command.FIELD_SESSION_ID));
      conn.held_.remove(session);
      conn.sessions_.remove(session);
      for (Iterator i = new Vector(conn.subs_.values()).iterator(); i.hasNext();) {
        Sub s = (Sub) i.next();
        if (s.session_ == session.intValue())
          closeSub(s);
      }
      return success();
    }
    case Command.CMD_UNSUBSCRIBE_DURABLE_SUBSCRIBER: {
      String key = conn.clientId_ + "/" + c.getString(Command.FIELD_DURABLE_SUBSCRIBER_NAME);
      Sub d = (Sub) durables_.get(key);
      if (d == null || d.conn_ != null)
        return failure(Command.FAILURE_GENERAL, d == null ? "No durable subscription " + key : "Durable subscription " + key + " is active");
      durables_.remove(key);
      return success();
    }
    case Command.CMD_CREATE_TOPIC_SUBSCRIBER: case Command.CMD_CREATE_QUEUE_RECEIVER: case Command.CMD_CREATE_QUEUE_BROWSER:
      return createSub(c, conn);
    case Command.CMD_CLOSE_TOPIC_SUBSCRIBER: case Command.CMD_CLOSE_QUEUE_RECEIVER: case Command.CMD_CLOSE_QUEUE_BROWSER: {
      Sub s = (Sub) conn.subs_.get(Integer.valueOf(c.getInteger(Command.FIELD_CONSUMER_ID)));
      if (s != null)
        closeSub(s);
      return success();
    }
    case Command.CMD_CREATE_TOPIC_PUBLISHER: case Command.CMD_CREATE_QUEUE_SENDER: {
      int id = conn.nextProducer_++;
      conn.producers_.put(Integer.valueOf(id), Integer.valueOf(c.getInteger(Command.FIELD_SESSION_ID)));
      Command r = success();
      r.setInteger(Command.FIELD_PRODUCER_ID, id);
      return r;
    }
    case Command.CMD_CLOSE_TOPIC_PUBLISHER: case Command.CMD_CLOSE_QUEUE_SENDER:
      conn.producers_.remove(Integer.valueOf(c.getInteger(Command.FIELD_PRODUCER_ID)));
      return success();
    case Command.CMD_ALLOCATE_MESSAGE_IDS: {
      int n = c.getInteger(Command.FIELD_NUMBER_OF_IDS);
      Command r = success();
      r.setLong(Command.FIELD_FIRST_MESSAGE_ID, nextMessageId_);
      nextMessageId_ += n;
      r.setLong(Command.FIELD_LAST_MESSAGE_ID, nextMessageId_ - 1);
      return r;
    }
    case Command.CMD_PRODUCE_MESSAGE:
      produce(c, props, conn);
      return null;
    case Command.CMD_COMMIT_TRANSACTION: {
      Vector held = (Vector) conn.held_.remove(Integer.valueOf(c.getInteger(Command.FIELD_SESSION_ID)));
      long[] ids = c.getLongs(Command.FIELD_MESSAGE_IDS);
      for (int i = 0; held != null && ids != null && i < ids.length; i++) {
        for (Iterator j = held.iterator(); j.hasNext();) {
          Msg m = (Msg) j.next();
          if (m.id_ == ids[i])
            route(m, conn.topicDomain_);
        }
      }
      if (c.containsField(Command.FIELD_CONSUMED_MESSAGE_IDS))
        acknowledge(conn, c.getLongs(Command.FIELD_CONSUMED_MESSAGE_IDS), c.getIntegers(Command.FIELD_CONSUMER_IDS));
      addCredits(conn, c);
      return success();
    }
    case Command.CMD_ROLLBACK_TRANSACTION:
      conn.held_.remove(Integer.valueOf(c.getInteger(Command.FIELD_SESSION_ID)));
      return success();
    case Command.CMD_ACKNOWLEDGE_MESSAGE:
      acknowledge(conn, c.getLongs(Command.FIELD_MESSAGE_IDS), c.getIntegers(Command.FIELD_CONSUMER_IDS));
      addCredits(conn, c);
      return success();
    case Command.CMD_NEW_CREDITS:
      addCredits(conn, c);
      return success();
    default:
      return failure(Command.FAILURE_GENERAL, "Unknown command " + c.getName());
    }
  }

  private Command connect(Command c, boolean topicDomain, String sender) throws Exception {
    Conn conn = null;
    GlobalId guid = c.getBoolean(Command.FIELD_RETRY) ? (GlobalId) c.getObject(Command.FIELD_GU_CONNECTION_ID) : null;
    for (Enumeration e = conns_.elements(); guid != null && e.hasMoreElements();) {
      Conn known = (Conn) e.nextElement();
      if (guid.equals(known.guid_))
        conn = known;
    }
    String clientId = c.containsField(Command.FIELD_CLIENT_ID) ? c.getString(Command.FIELD_CLIENT_ID) : null;
    Conn holder = clientId == null ? null : (Conn) clientIds_.get(clientId);
    if (holder != null && holder != conn)
      return failure(Command.FAILURE_INVALID_CLIENT_ID, "Client id " + clientId + " is in use");
    if (conn == null) {
      conn = new Conn();
      conn.id_ = nextConnection_++;
      conn.topicDomain_ = topicDomain;
      conn.guid_ = GlobalIdGenerator.getInstance().getNextId();
      conns_.put(Integer.valueOf(conn.id_), conn);
      final Conn c2 = conn;
      Channel toServer = new Channel(new ChannelURL(qos_ + address_ + "/MSRV/toserver/" + conn.id_));
      new Replyer(toServer).addRequestListener(new RequestListener() {
        public void handleRequestEvent(RequestEvent event) {
          answer(event, c2);
        }
      });
      new Subscriber(toServer).addPublishListener(new PublishListener() {
        public void handlePublishEvent(PublishEvent event) {
          pushed(event, c2);
        }
      });
    }
    if (clientId != null) {
      clientIds_.put(clientId, conn);
      conn.clientId_ = clientId;
    }
    // a reconnect comes on a new MUX connection: deliver there from now on
    conn.mux_ = sender;
    conn.toClient_ = new Publisher(new Channel(new ChannelURL(qos_ + sender + "/MSRV/toclient/" + conn.id_)));
    Command r = success();
    r.setString(Command.FIELD_CONNECTION_TOPIC_TOSERVER, "/MSRV/toserver/" + conn.id_);
    r.setString(Command.FIELD_CONNECTION_TOPIC_TOCLIENT, "/MSRV/toclient/" + conn.id_);
    r.setObject(Command.FIELD_GU_CONNECTION_ID, conn.guid_);
    r.setLong(Command.FIELD_MESSAGE_SERVER_INCARNATION, incarnation_);
    return r;
  }

  private Command createSub(Command c, Conn conn) {
    Sub s = new Sub();
    s.conn_ = conn;
    s.id_ = c.getInteger(Command.FIELD_CONSUMER_ID);
    s.session_ = c.getInteger(Command.FIELD_SESSION_ID);
    s.topic_ = c.getType() == Command.CMD_CREATE_TOPIC_SUBSCRIBER;
    s.browser_ = c.getType() == Command.CMD_CREATE_QUEUE_BROWSER;
    s.destination_ = c.getString(s.topic_ ? Command.FIELD_TOPIC : Command.FIELD_QUEUE);
    s.noLocal_ = s.topic_ && c.getBoolean(Command.FIELD_NO_LOCAL);
    s.credits_ = c.getInteger(Command.FIELD_NEW_CREDIT_NUMBER_OF_MESSAGES);
    s.creditBytes_ = c.getInteger(Command.FIELD_NEW_CREDIT_NUMBER_OF_BYTES);
    // no selector and "" are the same
    String selector = c.containsField(Command.FIELD_MESSAGE_SELECTOR) ? c.getString(Command.FIELD_MESSAGE_SELECTOR) : "";
    try {
      s.selector_ = selector.length() == 0 ? null : new CommandSelector(selector);
    } catch (InvalidSelectorException e) {
      return failure(Command.FAILURE_INVALID_SELECTOR, "Invalid selector " + selector + ": " + e.getMessage());
    }
    Sub old = (Sub) conn.subs_.get(Integer.valueOf(s.id_));
    if (old != null)
      closeSub(old);
    if (s.topic_ && c.containsField(Command.FIELD_DURABLE_SUBSCRIBER_NAME)) {
      s.durableKey_ = conn.clientId_ + "/" + c.getString(Command.FIELD_DURABLE_SUBSCRIBER_NAME);
      Sub stored = (Sub) durables_.get(s.durableKey_);
      if (stored != null && stored.conn_ != null && stored.conn_ != conn)
        return failure(Command.FAILURE_GENERAL, "Durable subscription " + s.durableKey_ + " is active");
      // a durable subscription on another topic or with another selector starts afresh
      if (stored != null && stored.destination_.equals(s.destination_) && selector.equals(stored.selectorText_)) {
        s.pending_ = stored.pending_;
        s.pending_.addAll(0, redelivered(stored.inflight_));
      }
      s.selectorText_ = selector;
      durables_.put(s.durableKey_, s);
    } else if (s.topic_) {
      topicSubs_.addElement(s);
    } else if (s.browser_) {
      for (Iterator i = queue(s.destination_).iterator(); i.hasNext();) {
        Msg m = (Msg) i.next();
        if (matches(s, m))
          s.pending_.add(m);
      }
      if (s.pending_.isEmpty()) {
        Command end = Command.create(Command.CMD_END_OF_QUEUE);
        end.setInteger(Command.FIELD_CONSUMER_ID, s.id_);
        return end;
      }
    }
    conn.subs_.put(Integer.valueOf(s.id_), s);
    return success();
  }

  private void closeSub(Sub s) {
    s.conn_.subs_.remove(Integer.valueOf(s.id_));
    topicSubs_.remove(s);
    if (s.durableKey_ != null) {
      s.pending_.addAll(0, redelivered(s.inflight_));
      s.inflight_.clear();
      s.conn_ = null;
    } else if (!s.topic_ && !s.browser_) {
      queue(s.destination_).addAll(0, redelivered(s.inflight_));
    }
  }

  /** What CLOSE frees: the subscriptions and the client id. */
  private void release(Conn conn) {
    for (Iterator i = new Vector(conn.subs_.values()).iterator(); i.hasNext();)
      closeSub((Sub) i.next());
    if (conn.clientId_ != null && clientIds_.get(conn.clientId_) == conn)
      clientIds_.remove(conn.clientId_);
  }

  /** A client's MUX connection went away without CLOSE: free what CLOSE frees, but keep the
   *  connection (its id and sessions) for a reconnect with RETRY. */
  private synchronized void dropped(String mux) {
    for (Iterator i = conns_.values().iterator(); i.hasNext();) {
      Conn conn = (Conn) i.next();
      if (mux.equals(conn.mux_))
        release(conn);
    }
  }

  static LinkedList redelivered(LinkedList messages) {
    LinkedList result = new LinkedList();
    for (Iterator i = messages.iterator(); i.hasNext();) {
      Msg m = (Msg) i.next();
      Msg again = new Msg();
      again.produce_ = m.produce_;
      again.body_ = m.body_;
      again.id_ = m.id_;
      again.destination_ = m.destination_;
      again.from_ = m.from_;
      again.redelivered_ = true;
      result.add(again);
    }
    return result;
  }

  private LinkedList queue(String name) {
    LinkedList q = (LinkedList) queues_.get(name);
    if (q == null)
      queues_.put(name, q = new LinkedList());
    return q;
  }

  // ---------------------------------------------------------------- messages

  private void produce(Command c, Dictionary props, Conn conn) {
    Msg m = new Msg();
    m.produce_ = c;
    m.body_ = props == null ? new byte[0] : (byte[]) props.get("PROP_JMS_MESSAGE");
    m.id_ = ((Long) c.getObjectProperty("JMSMessageIDAsLong")).longValue();
    m.destination_ = (String) c.getObjectProperty("JMSDestination");
    m.from_ = conn;
    // a transacted session holds what it produced until commit; an unknown producer (after a
    // reconnect) is routed at once
    Integer session = (Integer) conn.producers_.get(Integer.valueOf(c.getInteger(Command.FIELD_PRODUCER_ID)));
    if (session != null && Boolean.TRUE.equals(conn.sessions_.get(session))) {
      Vector held = (Vector) conn.held_.get(session);
      if (held == null)
        conn.held_.put(session, held = new Vector());
      held.addElement(m);
    } else {
      route(m, conn.topicDomain_);
    }
  }

  private void route(Msg m, boolean topic) {
    if (!topic) {
      queue(m.destination_).add(m);
      return;
    }
    for (Iterator i = topicSubs_.iterator(); i.hasNext();) {
      Sub s = (Sub) i.next();
      if (topicMatches(s.destination_, m.destination_) && matches(s, m))
        s.pending_.add(m);
    }
    for (Iterator i = durables_.values().iterator(); i.hasNext();) {
      Sub s = (Sub) i.next();
      if (topicMatches(s.destination_, m.destination_) && matches(s, m))
        s.pending_.add(m);
    }
  }

  private static boolean matches(Sub s, Msg m) {
    if (m.expired() || s.noLocal_ && m.from_ == s.conn_)
      return false;
    return s.selector_ == null || s.selector_.select(m.produce_);
  }

  /** Topic names may hold wildcards: * and # any text, ? one character, [..] (! negates) a class. */
  static boolean topicMatches(String pattern, String topic) {
    if (!new Wildcard(pattern).isWildcard())
      return pattern.equals(topic);
    StringBuffer regex = new StringBuffer();
    for (int i = 0; i < pattern.length(); i++) {
      char ch = pattern.charAt(i);
      if (ch == '*' || ch == '#')
        regex.append(".*");
      else if (ch == '?')
        regex.append('.');
      else if (ch == '[' || ch == ']')
        regex.append(ch);
      else if (ch == '!' && i > 0 && pattern.charAt(i - 1) == '[')
        regex.append('^');
      else
        regex.append(java.util.regex.Pattern.quote(String.valueOf(ch)));
    }
    return topic.matches(regex.toString());
  }

  /** Message ids[i] is acknowledged by consumer consumers[i] only. */
  private void acknowledge(Conn conn, long[] ids, int[] consumers) {
    for (int i = 0; i < ids.length; i++) {
      Sub s = (Sub) conn.subs_.get(Integer.valueOf(consumers[i]));
      if (s == null)
        continue;
      for (Iterator j = s.inflight_.iterator(); j.hasNext();) {
        if (((Msg) j.next()).id_ == ids[i])
          j.remove();
      }
    }
  }

  private void addCredits(Conn conn, Command c) {
    if (!c.containsField(Command.FIELD_NEW_CREDIT_CONSUMER_IDS))
      return;
    int[] ids = c.getIntegers(Command.FIELD_NEW_CREDIT_CONSUMER_IDS);
    int[] messages = c.getIntegers(Command.FIELD_NEW_CREDIT_NUMBER_OF_MESSAGES);
    int[] bytes = c.getIntegers(Command.FIELD_NEW_CREDIT_NUMBER_OF_BYTES);
    for (int i = 0; i < ids.length; i++) {
      Sub s = (Sub) conn.subs_.get(Integer.valueOf(ids[i]));
      if (s != null) {
        s.credits_ += messages[i];
        s.creditBytes_ += bytes[i];
      }
    }
  }

  /** Sends every subscription what its credits allow; queue messages go to one receiver each. */
  void deliverAll() {
    Vector sends = new Vector();
    synchronized (this) {
      for (Enumeration e = conns_.elements(); e.hasMoreElements();) {
        for (Iterator i = ((Conn) e.nextElement()).subs_.values().iterator(); i.hasNext();) {
          Sub s = (Sub) i.next();
          if (!s.topic_ && !s.browser_)
            takeFromQueue(s);
          while (s.credits_ > 0 && s.creditBytes_ > 0 && !s.pending_.isEmpty()) {
            Msg m = (Msg) s.pending_.removeFirst();
            if (m.expired())
              continue;
            s.credits_--;
            s.creditBytes_ -= Math.max(m.body_.length, 1);
            if (!s.topic_ && !s.browser_ || s.durableKey_ != null && m.persistent())
              s.inflight_.add(m);
            sends.addElement(new Object[] {s, consume(s, m)});
          }
          if (s.browser_ && s.pending_.isEmpty() && !s.ended_) {
            Command end = Command.create(Command.CMD_END_OF_QUEUE);
            end.setInteger(Command.FIELD_CONSUMER_ID, s.id_);
            sends.addElement(new Object[] {s, new Object[] {end, null}});
            s.ended_ = true;
          }
        }
      }
    }
    for (int i = 0; i < sends.size(); i++) {
      Object[] send = (Object[]) sends.elementAt(i);
      Object[] message = (Object[]) send[1];
      try {
        ((Sub) send[0]).conn_.toClient_.publish((Command) message[0], (Properties) message[1]);
      } catch (Exception e) {
        System.err.println("MessageServer: cannot deliver: " + e);
      }
    }
  }

  /** A receiver takes the first queue messages its selector matches, within its credits. */
  private void takeFromQueue(Sub s) {
    int room = s.credits_ - s.pending_.size();
    for (Iterator i = queue(s.destination_).iterator(); room > 0 && i.hasNext();) {
      Msg m = (Msg) i.next();
      if (matches(s, m)) {
        i.remove();
        s.pending_.add(m);
        room--;
      }
    }
  }

  private static Object[] consume(Sub s, Msg m) {
    Command c = Command.create(Command.CMD_CONSUME_MESSAGE);
    for (Enumeration e = m.produce_.getHeaderPropertyNames(); e.hasMoreElements();) {
      String key = (String) e.nextElement();
      c.setObjectProperty(key, m.produce_.getObjectProperty(key.equals("JMSMessageID") ? "JMSMessageIDAsLong" : key));
    }
    if (m.redelivered_)
      c.setObjectProperty("JMSRedelivered", Boolean.TRUE);
    c.setIntegers(Command.FIELD_CONSUMER_IDS, new int[] {s.id_});
    Properties props = new Properties();
    props.put("PROP_JMS_MESSAGE", m.body_);
    props.put("PROP_JMS_MESSAGE_SIZE", Integer.valueOf(m.body_.length));
    return new Object[] {c, props};
  }
}
