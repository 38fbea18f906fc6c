/*
 * Base for a provider-specific session owned by one Connection and fixed at construction as
 * transacted or not. It creates the other strategy objects (producers, consumers, queue browsers,
 * destinations) and leaves acknowledgement, commit, rollback and unsubscribe to subclasses.
 * Closing follows the same one-time close and doClose pattern as Producer, and finalize closes a
 * session never closed explicitly.
 */
package ch.ralleren.jms.strategy;

import ch.ralleren.jms.IBusDestination;
import ch.ralleren.jms.IBusMessage;
import ch.ralleren.jms.IBusMessageConsumer;
import ch.ralleren.jms.IBusQueue;
import ch.ralleren.util.log.Log;

import java.util.Dictionary;
import java.util.Vector;

import javax.jms.JMSException;

public abstract class Session
{

  private static Log log_ = Log.getLog ("strategy.Session");

  private boolean closed_ = false;

  private Connection connection_;
  private boolean transacted_;

  public
  Session (
    Connection connection,
    boolean transacted
    )
    throws JMSException
  {
    connection_ = connection;
    transacted_ = transacted;
  } // Session

  public boolean
  getTransacted ()
  {
    return transacted_;
  }

  public Connection
  getConnection ()
  {
    return connection_;
  }

  public abstract boolean hasWildcardSupport() throws JMSException;

  public abstract Producer createProducer (IBusDestination dest) 
    throws JMSException;
  
  /**
   * Callers pass Consumer.NO_MESSAGE_SELECTOR (null) for selector, Consumer.NON_DURABLE (null) for
   * durableName and Consumer.NO_NO_LOCAL (false) when those options are not wanted.
   */
  public abstract Consumer createConsumer (
    IBusMessageConsumer messageConsumer,
    IBusDestination dest,
    String selector,
    String durableName,
    boolean jmsNoLocalConsumer
    )
    throws JMSException;
  
  public abstract QueueBrowser createQueueBrowser (IBusQueue queue, String selector)
    throws JMSException;

  public abstract Destination createDestination (IBusDestination dest);

  /**
   * Acknowledge messages
   * @param messages Vector containing IBusMessages
   * @param mode acknowledge mode
   * @param context dictionary for the acknowledgement context
   */
  public abstract void acknowledge (Vector messages, int mode, Dictionary context)
    throws JMSException;
  
  public abstract void handlePostDispatch (Dictionary context);

  public abstract void noteTransactedProduce (IBusMessage message, Producer producer);

  /**
   * commit a transaction 
   * @param produced_messages Vector containing produced IBusMessages
   * @param context dictionary for the commit context
   */
  public abstract void commit (
    Vector produced_messages,
    Dictionary context
    )
    throws JMSException;
  
  public abstract void rollback ()
    throws JMSException;

  public abstract void topicUnsubscribe (String name)
    throws JMSException;

  public void
  close ()
  {
    if (closed_) {
      return;
    }
    try {
      doClose ();
    }
    catch (JMSException e) {
      log_.warn ("Error in close: ", e.getMessage ());
    }
    // Marked closed even if doClose failed; the failure is only logged.
    closed_ = true;
  } // close

  protected abstract void doClose ()
    throws JMSException;

  /**
   * Called by the garbage collector; because close swallows JMSException, a failing provider close
   * does not escape finalization.
   */
  public void
  finalize ()
  {
    if (! closed_) {
      close ();
    }
  }

} // Session
