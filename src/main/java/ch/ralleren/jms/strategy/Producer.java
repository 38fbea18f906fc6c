/*
 * Base for a provider-specific sender bound to one Session, which also supplies its Connection;
 * subclasses implement produce, doClose and the channel view hooks.
 */
package ch.ralleren.jms.strategy;

import ch.ralleren.ibus.ChannelViewChangeListener;
import ch.ralleren.jms.IBusMessage;
import ch.ralleren.util.log.Log;

import javax.jms.JMSException;

public abstract class Producer {

  private static Log log_ = Log.getLog ("strategy.Session");

  private Session session_;
  private boolean closed_ = false;

  public
  Producer (Session session)
    throws JMSException
  {
    session_ = session;
  } // Producer

  public Session
  getSession ()
  {
    return session_;
  }

  public Connection
  getConnection ()
  {
    // Throws NullPointerException if the producer was built with a null session.
    return session_.getConnection ();
  }
    
  public abstract void produce (IBusMessage message) 
    throws JMSException;

  /**
   *  Was this producer closed ?
   */
  public boolean
  isClosed ()
  {
    return closed_;
  }

  public void
  close ()
  {
    // A second close returns here without calling doClose again.
    if (closed_) {
      return;
    }
    try {
      doClose ();
    }
    catch (JMSException e) {
      log_.warn ("Error in close: ", e.getMessage ());
    }
    // Set even when doClose threw a JMSException, which is only logged, so a failed close still
    // leaves the producer closed and close never passes that exception to its caller.
    closed_ = true;
  } // close

  protected abstract void doClose ()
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

  /**
   *  Get the view URL as string.
   */
  public abstract String
  getViewURL ();

} // Producer
