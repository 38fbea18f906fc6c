package ch.ralleren.jms.strategy;

import ch.ralleren.ibus.ChannelLostMessageListener;
import ch.ralleren.ibus.ChannelViewChangeListener;
import ch.ralleren.jms.IBusDestination;
import ch.ralleren.jms.IBusMessageConsumer;
import ch.ralleren.util.SizedFlowController;
import ch.ralleren.util.log.Log;

import javax.jms.JMSException;

/**
 * Provider-neutral side of a message consumer; subclasses supply the listener hooks, the view URL
 * and doClose.
 */
public abstract class Consumer {

  protected static Log log_ = Log.getLog ("Consumer");

  /**
   *  Value passed for a non-durable subscription name.
   */
  public static final String NON_DURABLE = null;

  /**
   *  Value passed when there is no message selector.
   */
  public static final String NO_MESSAGE_SELECTOR = null;

  /**
   *  Value passed when noLocal is not requested.
   */
  public static final boolean NO_NO_LOCAL = false;

  protected IBusMessageConsumer messageConsumer_;
  private Session session_;
  private IBusDestination dest_;
  private boolean closed_ = false;

  public
  Consumer (IBusMessageConsumer 	messageConsumer,
	    Session			session,
	    IBusDestination			dest)
    throws JMSException
  {
    messageConsumer_ = messageConsumer;
    session_ = session;
    dest_ = dest;
  } // Consumer

  public Session
  getSession ()
  {
    return session_;
  }

  public Connection
  getConnection ()
  {
    return session_.getConnection ();
  }
    
  public IBusDestination
  getIBusDestination ()
  {
    return dest_;
  }

  /**
   * Flow control is opt-in: both getters return null unless a subclass overrides them, so callers
   * must handle null.
   */
  public SizedFlowController
  getSizedFlowController ()
  {
    return null;  // default: none.
  }

  public CreditBasedFlowController
  getCreditBasedFlowController ()
  {
    return null;  // default: none.
  }

  /**
   *  Take action to start the Consumer the first time.
   */
  public abstract void initialStart ()
    throws JMSException;

  /**
   *  Does this provider have support for hooking into channel's view events.
   */
  public abstract boolean
  providerHasViewChangeSupport ();

  public abstract void
  addChannelViewChangeListener (ChannelViewChangeListener listener)
    throws JMSException;

  public abstract void
  removeChannelViewChangeListener (ChannelViewChangeListener listener)
    throws JMSException;

  public abstract void
  addChannelLostMessageListener (ChannelLostMessageListener listener)
    throws JMSException;

  public abstract void
  removeChannelLostMessageListener (ChannelLostMessageListener listener)
    throws JMSException;

  public boolean
  isClosed ()
  {
    return closed_;
  }

  public void
  close ()
  {
    // doClose runs at most once; a JMSException from it is only logged, and the consumer is still
    // marked closed, so close never throws it.
    if (closed_) {
      return;
    }
    try {
      doClose ();
    }
    catch (JMSException e) {
      log_.warn ("Error in close: ", e.getMessage ());
    }
    closed_ = true;
  } // close

  public abstract void
  doClose ()
    throws JMSException;

  /**
   *  Get the view URL as string.
   */
  public abstract String
  getViewURL ();

} // Consumer
