package ch.ralleren.jms.strategy;

import ch.ralleren.jms.IBusConnection;
import ch.ralleren.util.log.Log;

import javax.jms.JMSException;

/**
 * Provider-neutral connection state: tracks the connected, started and closed flags and delegates
 * the real work to the do* methods of a provider subclass.
 */
public abstract class Connection {

  private static Log log_ = Log.getLog ("strategy.Connection");

  private boolean closed_ = false;
  private int domain_;
  IBusConnection iBusConnection_;
  private String clientID_;
  private boolean pubSub_;
  private boolean isConnected_ = false;
  private boolean isStarted_ = false;

  /**
   *  The domain is 1 for pubSub or 2 for point-to-point.
   */
  public
  Connection (IBusConnection iBusConnection, 
	      String clientID, 
	      int domain)
  {
    clientID_ = clientID;
    iBusConnection_ = iBusConnection;
    // Only 1 (pubSub) and 2 (point-to-point) are accepted; any other value throws
    // IllegalArgumentException. getDomain maps back from pubSub_.
    if (domain == 1) {
      pubSub_ = true;
    }
    else if (domain == 2) {
      pubSub_ = false;
    }
    else {
      throw new IllegalArgumentException ("domain arg neither pubSub nor pointToPoint");
    }
  } // Connection

  /**
   *  Return the product name.
   */
  public abstract String getProductName ();

  public int
  getDomain()
  {
    return pubSub_ ? 1 : 2;
  }

  /**
   *  Return true if and only if this is a pubSub Connection, false otherwise.
   */
  public boolean
  isPubSub ()
  {
    return pubSub_;
  }

  public IBusConnection
  getIBusConnection ()
  {
    return iBusConnection_;
  }

  public void
  setClientID (String clientID) throws JMSException
  {
    clientID_ = clientID;
  }

  public String
  getClientID ()
  {
    return clientID_;
  }

  public void
  connect () throws JMSException
  {
    // The flag is set only after doConnect returns, so a failed connect leaves the connection
    // marked disconnected.
    doConnect ();
    isConnected_ = true;
  }

  public void
  connect (String user, String password) throws JMSException
  {
    doConnect (user, password);
    isConnected_ = true;
  }

  public void
  disconnect () throws JMSException
  {
    doDisconnect ();
    isConnected_ = false;
  }

  public boolean 
  isConnected ()
  {
    return isConnected_;
  }

  public void
  start () throws JMSException
  {
    // start and stop are idempotent: repeated calls do nothing, and the provider hook runs only on
    // a state change.
    if (isStarted_) {
      return;
    }
    doStart ();
    isStarted_ = true;
  }

  public void
  stop () throws JMSException
  {
    if (!isStarted_) {
      return;
    }
    doStop ();
    isStarted_ = false;
  }

  public boolean
  isStarted ()
  {
    return isStarted_;
  }

  public void 
  close ()
  {
    if (closed_) {
      return;
    }
    // Make sure that it's disconnected.
    try {
      // A disconnect failure is logged and ignored, so doClose still runs and the connection ends
      // up closed.
      if (isConnected_) {
	doDisconnect ();
	isConnected_ = false;
      }
    }
    catch (JMSException e) {
      log_.warn ("Ignoring Connection close failure: " + e.getMessage ());
    }
    // Now do the remaining work.
    doClose ();
    // Set only after doClose returns; a later close returns at once. If doClose throws an
    // unchecked exception, closed_ stays false.
    closed_ = true;
  } // close

  public boolean
  isClosed ()
  {
    return closed_;
  }

  // ========================================================================
  // Abstract methods
  // ========================================================================

  public abstract Session createSession (boolean transacted) throws JMSException;

  /**
   *  Connects the connection, using a provider-specific method.
   */
  protected abstract void doConnect () throws JMSException;

  /**
   *  Connects the connection, using a provider-specific method.
   */
  protected abstract void doConnect (String user, String password) throws JMSException;

  /**
   *  Disconnects the connection, using a provider-specific method.
   */
  protected abstract void doDisconnect () throws JMSException;

  /**
   *  Starts the connection, using a provider-specific method.
   */
  protected abstract void doStart () throws JMSException;

  /**
   *  Stops the connection, using a provider-specific method.
   */
  protected abstract void doStop () throws JMSException;

  /**
   *  Closes the connection, using a provider-specific method.
   */
  protected abstract void doClose ();

} // Connection
