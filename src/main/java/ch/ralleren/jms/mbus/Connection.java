/*
 * Connection for this provider that supports only plain connects: createSession returns this
 * package's Session, and the connect, disconnect, start, stop and close hooks do nothing.
 */
package ch.ralleren.jms.mbus;

import ch.ralleren.jms.IBusConnection;
import ch.ralleren.util.log.Log;

import javax.jms.JMSException;

public class Connection extends ch.ralleren.jms.strategy.Connection {
  private static Log log_ = Log.getLog("mbus.Connection");
  
  Connection(IBusConnection iBusConnection, String clientID) {
    super(iBusConnection, clientID, 1);
  }
  public String getProductName(){
    return "iBus//MessageBus";
  }

  public ch.ralleren.jms.strategy.Session createSession(boolean transacted)
      throws JMSException {
    return new Session(this, transacted);
      
  }
  
  public void doConnect () {
  }
  /**
   * Credentials are not checked; this only logs a warning that names the product.
   */
  public void doConnect (String user, String pw) {
    log_.warn ("doConnect: ", 
        "JMS Connection user/password authorization not implemented in ", getProductName());
  }
  
  public void doDisconnect () {
  }
  public void doStart () {
  }
  public void doStop () {
  }
  public void doClose () {
  }
}
