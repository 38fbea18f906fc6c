/*
 * Base for a provider-specific browser over one IBusQueue within a Session; subclasses supply
 * getEnumeration and doClose. Its close returns early once closed, logs and swallows a
 * JMSException from doClose, and then marks the browser closed, so a failing provider close still
 * counts as closed.
 */
package ch.ralleren.jms.strategy;

import ch.ralleren.jms.IBusQueue;
import ch.ralleren.util.log.Log;

import java.util.Enumeration;

import javax.jms.JMSException;

public abstract class QueueBrowser {

  private static Log log_ = Log.getLog ("msrv.Session");

  private Session session_;
  protected IBusQueue queue_;
  private boolean closed_ = false;

  public
  QueueBrowser (Session session, 
	              IBusQueue queue)
  {
    session_ = session;
    queue_ = queue;
  } // QueueBrowser

  public Session
  getSession ()
  {
    return session_;
  }

  public IBusQueue
  getQueue ()
  {
    return queue_;
  }

  public Connection
  getConnection ()
  {
    return session_.getConnection ();
  }
    
  public abstract Enumeration getEnumeration () throws JMSException;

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
    closed_ = true;
  } // close

  protected abstract void doClose ()
    throws JMSException;

} // QueueBrowser
