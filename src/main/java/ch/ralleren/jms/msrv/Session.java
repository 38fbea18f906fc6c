/*
 * Implements the session strategy for the message server. It registers a session with the server
 * and creates producers, consumers, browsers and destinations bound to it. It also turns
 * acknowledgements, commits, rollbacks, flow-control credits and durable unsubscribes into
 * commands on the connection. The server-assigned ID in id_ goes into each command, and
 * establishConnection resends it when called again from restoreConnectionState. In transacted
 * sessions, produced message IDs are gathered in producedMessages_ and sent with commit or
 * rollback. Acknowledge, commit and unsubscribe retry after a ReconnectException; rollback and
 * close do not.
 */
package ch.ralleren.jms.msrv;

import ch.ralleren.jms.IBusDestination;
import ch.ralleren.jms.IBusMessage;
import ch.ralleren.jms.IBusMessageConsumer;
import ch.ralleren.jms.IBusQueue;
import ch.ralleren.jms.ReconnectException;
import ch.ralleren.jms.internal.ConsumedMessage;
import ch.ralleren.jms.strategy.CreditBasedFlowController;
import ch.ralleren.util.jmscommand.Command;
import ch.ralleren.util.log.Log;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Vector;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Topic;
import javax.jms.TransactionRolledBackException;

public class Session extends ch.ralleren.jms.strategy.Session {

  private static Log log_ = Log.getLog("msrv.Session");

  private int id_;
  /**
   * False until the first successful create; after that, each create request carries the current
   * ID.
   */
  private boolean previouslyEstablished_ = false;
  /**
   * Allocated only for transacted sessions.
   */
  private Vector producedMessages_; // of Long


  public Session(Connection connection,
		 boolean transacted) throws JMSException {
    super(connection,transacted);
    producedMessages_ = transacted ? new Vector(10) : null;

    boolean created = false;
    // Loops until a create request completes without a reconnect; any other JMSException leaves
    // the constructor.
    while (!created) {
      try {
	establishConnection();
	created = true;
      } catch (ReconnectException e) {
	// Just try again
	log_.info("Server died while creating session, retrying.");
      }
    }
  }

  /**
   * The command code depends on whether the connection is pub/sub. The first call sends no session
   * ID and later calls send the previous one. On success, the ID in the reply replaces id_ in both
   * cases.
   */
  private void establishConnection() throws JMSException {
    Command req = Command.create(getConnection().isPubSub()
				 ? 6
			       : 9);
    req.setBoolean(Command.FIELD_TRANSACTED, getTransacted());
    if (previouslyEstablished_) {
      req.setInteger(Command.FIELD_SESSION_ID, id_);
    }
    Command result = getMsrvConnection().request(req);
    if (result.getType() != Command.CMD_SUCCESS) {
      ServerUtils.throwServerException(result);
    }
    id_ = result.getInteger(Command.FIELD_SESSION_ID);
    previouslyEstablished_ = true;
  }

  /**
   * Called by each factory method before the new object uses the destination.
   */
  private void hackDestination(IBusDestination dest)
    throws IllegalArgumentException
  {
    // The IBusDestinations passed in may not have instantiated the
    // implementation strategy ( Destination in the case of MSRV ),
    // so it is created here if missing.
    Destination mbusDest = (Destination)dest.getImpl();
    if (mbusDest == null) {
      dest.setImpl(new Destination(dest));
    }
  }



  public int getID() {
    return id_;
  }


  /**
   * @return The casted Connection
   */
  private Connection getMsrvConnection() {
    return (Connection) getConnection();
  }


  /**
   * Factory method to create a new MessageProducer.
   */
  public ch.ralleren.jms.strategy.Producer createProducer(IBusDestination dest)
    throws JMSException
  {
    hackDestination(dest);
    return new Producer(this, dest);
  }


  /**
   * Factory method to create a new MessageConsumer.
   */
  public ch.ralleren.jms.strategy.Consumer
    createConsumer(IBusMessageConsumer messageConsumer,
		   IBusDestination        dest,
		   String                 durSubName,
		   String                 messageSelector,
		   boolean                noLocal) throws JMSException
  {
    hackDestination(dest);
    return new Consumer(messageConsumer,
			this,
			dest,
			durSubName,
			messageSelector,
			noLocal);
  }


  /**
   * Factory method to create a new QueueBrowser.
   */
  public ch.ralleren.jms.strategy.QueueBrowser createQueueBrowser(IBusQueue dest,
							String    messageSelector)
    throws JMSException
  {
    hackDestination(dest);
    return new QueueBrowser(this, dest, messageSelector);
  }


  /**
   * Create Destination : Factory method for class Destination
   */
  public ch.ralleren.jms.strategy.Destination createDestination(IBusDestination dest)
  {
    return new Destination(dest);
  }

  /**
   * Topic names are needed when retrying an acknowledge. Thus obtain
   * the topic names from the messages (if any).
   */
  private void addTopicNames(Command req, Vector consumedMessages)
    throws JMSException
  {

    // Only interested in adding topic names for Topics, so check if
    // the first message comes from a queue
    ConsumedMessage firstCm =
      (ConsumedMessage)consumedMessages.firstElement();
    javax.jms.Destination firstDest =
      firstCm.getMessage().getJMSDestination();

    if (firstDest instanceof Queue) {
      return;
    }

    String[] topicList = new String[consumedMessages.size()];
    Enumeration en = consumedMessages.elements();
    int i = 0;
    while (en.hasMoreElements()) {
      ConsumedMessage cm = (ConsumedMessage)en.nextElement();
      Topic topic = (Topic)cm.getMessage().getJMSDestination();
      topicList[i++] = topic.getTopicName();
    }
    req.setStrings(Command.FIELD_TOPICS, topicList);
  }


  /**
   * Acknowledges the first numToAck consumed messages, leaving out those that needToAcknowledge
   * rejects. If none are left, no command is sent and no credits are taken. Otherwise the pending
   * credits of all consumers travel in the same command.
   */
  public void acknowledge(Vector consumedMessages,
			  int numToAck,
			  Dictionary consumers)
    throws JMSException
  {
    Command req = Command.create(Command.CMD_ACKNOWLEDGE_MESSAGE);
    req.setInteger(Command.FIELD_SESSION_ID, id_);

    int nAcked = addConsumedMessages(req, consumedMessages, numToAck);
    if (nAcked > 0) {
      addCredits(req, consumers);

      boolean topicsSet = false;

      boolean done = false;
      while (!done) {
	try {
	  getMsrvConnection().requestSuccess(req);
	  done = true;
	} catch (ReconnectException e) {
	  log_.info("acknowledge: ", "Retrying after reconnect");
	  // Set the retry flag, clear credits, and check if we need
	  // to also re-send topics.
	  req.setBoolean(Command.FIELD_RETRY, true);
	  // Credits are emptied on a retry because addCredits has already reset the controllers'
	  // counters.
	  clearCredits(req);
	  // The topic list is built only on the first retry; later retries reuse the command that
	  // already holds it.
	  if (!topicsSet) {
	    topicsSet = true;
	    addTopicNames(req, consumedMessages);
	  }
	}
      }
    }
  }



  /**
   * Makes two passes over the first numToAck messages. The first counts those needing
   * acknowledgement so the arrays get the exact size, and the second fills them in the same order.
   * For example, numToAck 3 with a non-durable second message in pub/sub gives arrays of length 2,
   * holding the first and third messages. A count of 0 leaves the command untouched.
   */
  private int addConsumedMessages(Command req,
				  Vector consumedMessages,
				  int numToAck) {
    boolean p2p = getConnection().getDomain() == 2;
    // Passed to needToAcknowledge to compare against each message's own incarnation.
    long incarnation = getMsrvConnection().getMessageServerIncarnation();
    // Count
    int numToSend = 0;
    Enumeration e = consumedMessages.elements();
    for (int i = 0; i < numToAck && e.hasMoreElements(); i++) {
      ConsumedMessage cm = (ConsumedMessage)e.nextElement();
      if (needToAcknowledge(cm, p2p, incarnation)) {
	numToSend++;
      } else {
	
	log_.info("addConsumedMessages: ",
		  "Not acknowledging/commiting msg ",
		  cm.getMessage());
      }
    }
    if (numToSend > 0) {
      log_.info("addConsumedMessages: ",
		"Acknowledging " + numToSend,
		" consumedMessages");
      long[] messageIDs = new long[numToSend];
      byte[] priorities = new byte[numToSend];
      int[] consumerIDs = new int[numToSend];
      byte[] deliveryModes = new byte[numToSend];
      int j = 0;
      Enumeration e1 = consumedMessages.elements();
      for (int i = 0; i < numToAck && e1.hasMoreElements(); i++) {
	ConsumedMessage cm = (ConsumedMessage)e1.nextElement();
	if (needToAcknowledge(cm, p2p, incarnation)) {
	  IBusMessageConsumer consumer  = cm.getConsumer();
	  IBusMessage              m         = cm.getMessage();
	  messageIDs[j]                      = m.getJMSMessageIDAsLong();
	  priorities[j]                      = (byte)m.getJMSPriority();
	  Consumer cons = (Consumer)consumer.getImpl();
	  consumerIDs[j]                     = cons.getID();
	  deliveryModes[j]                   = (byte)m.getJMSDeliveryMode();
	  j++;
	}
      }
      // Commit and acknowledge put the IDs in different fields, but both get the parallel
      // consumer, delivery-mode and priority arrays.
      if (req.getType() == Command.CMD_COMMIT_TRANSACTION) {
	req.setLongs(Command.FIELD_CONSUMED_MESSAGE_IDS, messageIDs);
      } else if (req.getType() == Command.CMD_ACKNOWLEDGE_MESSAGE) {
	req.setLongs(Command.FIELD_MESSAGE_IDS, messageIDs);
      } else {
	log_.panic("addConsumedMessages: ", 
		   "Bad request type");
      }
      req.setIntegers(Command.FIELD_CONSUMER_IDS,    consumerIDs);
      req.setBytes(Command.FIELD_DELIVERY_MODES,     deliveryModes);
      req.setBytes(Command.FIELD_PRIORITIES,         priorities);
    }
    return numToSend;
  }

  /**
   * When any consumer's controller has credits due, one command pushes the pending credits of
   * every consumer. A reconnect is ignored, and the request is not retried.
   */
  public void handlePostDispatch(Dictionary consumers) {
    if (needSendCredits(consumers)) {
      Command req = Command.create(Command.CMD_NEW_CREDITS);
      req.setInteger(Command.FIELD_SESSION_ID, id_);
      addCredits(req, consumers);
      try {
	getMsrvConnection().push(req, true);
      } catch (ReconnectException e) {
	// Ignore.
      } catch (JMSException e) {
	log_.warn("handlePostDispatch: error sending command: ", e);
      }
    }
  }

  /**
   * Returns at the first controller that has credits due; consumers without a controller are
   * skipped.
   */
  private boolean needSendCredits(Dictionary consumers) {
    // Check on flow control
    IBusMessageConsumer c = null;
    Enumeration e = consumers.elements();
    while (e.hasMoreElements()) {
      c = (IBusMessageConsumer)e.nextElement();
      CreditBasedFlowController flow =
	c.getImpl().getCreditBasedFlowController();
      if (flow != null && flow.needSendCredits()) {
	return true;
      }
    }
    return false;
  }

  /**
   * Arrays are sized for all consumers and then trimmed. For example, three consumers where only
   * the second has credits give i = 1 and one-element arrays. With no eligible consumer, empty
   * arrays are still set.
   */
  private void addCredits(Command req, Dictionary consumers) {
    int nConsumers = consumers.size();
    int[] consumerIDs = new int[nConsumers];
    int[] entryCredits = new int[nConsumers];
    int[] byteCredits = new int[nConsumers];

    // Only consumers with a flow controller and pending credits are
    // included; the arrays are shrunk afterwards if some were skipped.
    int i = 0;
    IBusMessageConsumer c = null;
    Enumeration e = consumers.elements();
    while (e.hasMoreElements()) {
      c = (IBusMessageConsumer)e.nextElement();
      CreditBasedFlowController flow =
	c.getImpl().getCreditBasedFlowController();
      if ((flow != null) &&
	  (flow.getEntryCredits() > 0 || flow.getByteCredits() > 0)) {
	int id = ((Consumer)c.getImpl()).getID();
	consumerIDs[i] = id;
	entryCredits[i] = flow.getAndResetEntryCredits();
	byteCredits[i] = flow.getAndResetByteCredits();
	i++;
      }
    }
    if (i < nConsumers) {
      int[] newArray = new int[i];
      int[] newArray2 = new int[i];
      int[] newArray3 = new int[i];
      for (int j = 0; j < i; j++) {
	newArray[j] = consumerIDs[j];
	newArray2[j] = entryCredits[j];
	newArray3[j] = byteCredits[j];
      }
      consumerIDs = newArray;
      entryCredits = newArray2;
      byteCredits = newArray3;
    }
    // Add the credits to the command
    req.setIntegers(Command.FIELD_NEW_CREDIT_CONSUMER_IDS,
		    consumerIDs);
    req.setIntegers(Command.FIELD_NEW_CREDIT_NUMBER_OF_MESSAGES,
		    entryCredits);
    req.setIntegers(Command.FIELD_NEW_CREDIT_NUMBER_OF_BYTES,
		    byteCredits);
  }

  /**
   * Replaces all three credit fields with empty arrays.
   */
  private void clearCredits(Command req) {
    req.setIntegers(Command.FIELD_NEW_CREDIT_CONSUMER_IDS, new int[0]);
    req.setIntegers(Command.FIELD_NEW_CREDIT_NUMBER_OF_MESSAGES,
		    new int[0]);
    req.setIntegers(Command.FIELD_NEW_CREDIT_NUMBER_OF_BYTES,
		    new int[0]);
  }


  /**
   * In pub/sub, only persistent messages of durable consumers qualify. In point-to-point,
   * persistent messages qualify, and so do others when the current incarnation is 0 or equals the
   * message's. For example, a non-persistent queue message from incarnation 5 is skipped once the
   * connection reports 6.
   */
  private boolean needToAcknowledge(ConsumedMessage cm,
				    boolean p2p,
				    long incarnation) {
    if (!p2p) {
      // In pub/sub only messages of durable consumers are acknowledged.
      IBusMessageConsumer consumer = cm.getConsumer();
      if (!consumer.isDurable()) {
	return false;
      }
    }
    IBusMessage m = cm.getMessage();
    return (m.getJMSDeliveryMode() == DeliveryMode.PERSISTENT ||
	    (incarnation == 0L && p2p) ||
	    (m.getMessageServerIncarnation() == incarnation &&
	     p2p)
	    );
  }


  /**
   * Stores the message ID as a Long; the producer argument is not consulted.
   */
  public void noteTransactedProduce(IBusMessage message,
			       ch.ralleren.jms.strategy.Producer producer)
  {
    producedMessages_.addElement(new Long(message.getJMSMessageIDAsLong()));
  }

  /**
   * Unboxes the IDs in vector order; an empty vector gives an empty array.
   */
  private long[] getTransactedMessageIDs(Vector producedMessages) {
    long[] messageIDs = new long[producedMessages.size()];
    for (int i = 0; i < messageIDs.length; i++) {
      messageIDs[i] = ((Long)producedMessages.elementAt(i)).longValue();
    }
    return messageIDs;
  }


  /**
   * If messages were produced in this transaction but the connection is down, the IDs are
   * discarded and TransactionRolledBackException is thrown. Otherwise one commit command carries
   * the produced IDs, every consumed message that needs it, and the credits. producedMessages_ is
   * cleared before sending, and after each reconnect the command is resent with the retry flag set
   * and no credits.
   */
  public void commit(Vector consumedMessages,
		     Dictionary consumers)
    throws JMSException
  {
    if (producedMessages_.size() > 0 && !getMsrvConnection().isConnected()) {
      producedMessages_.removeAllElements();
      throw new TransactionRolledBackException("Lost server connection after publishing messages, before committing.");
    }
    Command req = Command.create(Command.CMD_COMMIT_TRANSACTION);
    req.setInteger(Command.FIELD_SESSION_ID, id_);
    req.setLongs(Command.FIELD_MESSAGE_IDS,
		 getTransactedMessageIDs(producedMessages_));
    addConsumedMessages(req, consumedMessages, consumedMessages.size());
    addCredits(req, consumers);
    producedMessages_.removeAllElements();


    boolean done = false;
    while (!done) {
      try {
	getMsrvConnection().requestSuccess(req);
	done = true;
      } catch (ReconnectException e) {
	// Retry, with retry flag set, and clear any credits
	log_.info("commit: ", "Retrying after reconnect");
	req.setBoolean(Command.FIELD_RETRY, true);
	clearCredits(req);
      }
    }
  }


  public void rollback() throws JMSException {
    Command req = Command.create(Command.CMD_ROLLBACK_TRANSACTION);
    req.setInteger(Command.FIELD_SESSION_ID, id_);
    req.setLongs(Command.FIELD_MESSAGE_IDS,
		 getTransactedMessageIDs(producedMessages_));
    // Not retried on reconnect.
    getMsrvConnection().requestSuccess(req);
    // Cleared only after the server confirms, so a failed rollback keeps the recorded IDs.
    producedMessages_.removeAllElements();
  }


  public void topicUnsubscribe(String durSubName) throws JMSException {
    Command req = Command.create(Command.CMD_UNSUBSCRIBE_DURABLE_SUBSCRIBER);
    req.setInteger(Command.FIELD_SESSION_ID, id_);
    req.setString(Command.FIELD_DURABLE_SUBSCRIBER_NAME, durSubName);
    boolean done = false;
    // Retries for as long as reconnects occur; other JMSExceptions propagate.
    while (!done) {
      try {
	getMsrvConnection().requestSuccess(req);
	done = true;
      } catch (ReconnectException e) {
	// Just try again
	log_.info("Server died while unsubscribing, retrying.");
      }
    }
  }


  /**
   * The close-command code depends on whether the connection is pub/sub. The session is removed
   * from the connection only after the server confirms. After a reconnect it stays registered and
   * no retry is made.
   */
  protected void doClose() throws JMSException {
    Command req = Command.create(getConnection().isPubSub()
				 ? 7
				 : 10);
    req.setInteger(Command.FIELD_SESSION_ID, id_);
    try {
      getMsrvConnection().requestSuccess(req);
      // Clean up the Message Server connection, removing datastructures
      getMsrvConnection().removeSession(this);
    } catch (ReconnectException e) {
      log_.info("Server died while closing session, not retrying.");
    }
  }


  /**
   * Re-registers the session with the server and leaves producedMessages_ as it is.
   */
  void restoreConnectionState() throws JMSException {
    log_.junk("<XXX> what do with producedMessages_ ?");
    establishConnection();
  }



  public boolean hasWildcardSupport() {
    return true;
  }
}
