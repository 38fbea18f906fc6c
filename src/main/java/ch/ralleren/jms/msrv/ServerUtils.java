/*
 * Turns a server reply that is not a success into a JMSException, so throwServerException never
 * returns normally.
 */
package ch.ralleren.jms.msrv;

import ch.ralleren.jms.IBusJMSException;
import ch.ralleren.util.jmscommand.Command;
import ch.ralleren.util.log.Log;

import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

public class ServerUtils {

  private static Log log_ = Log.getLog("msrv.ServerUtils");

  static final int UNKNOWN_CONSUMER_ID = 0;

  /**
   * For a failure reply, the failure type picks JMSSecurityException, InvalidClientIDException or
   * IBusJMSException, each carrying the reply text. Any other reply type, success included, gives
   * an IBusJMSException that names the reply.
   */
  static void throwServerException(Command reply) throws JMSException {
    log_.junk("throwServerException: reply=", reply);
    if (reply.getType() == Command.CMD_FAILURE) {
      int failureType = reply.getInteger(Command.FIELD_FAILURE_TYPE);
      if (failureType == Command.FAILURE_ACCESS_DENIED) {
	throw new JMSSecurityException(reply.getString(Command.FIELD_TEXT));
      } else if (failureType == Command.FAILURE_INVALID_CLIENT_ID) {
	throw new InvalidClientIDException(reply.getString(Command.FIELD_TEXT));
      }
      throw new IBusJMSException(reply.getString(Command.FIELD_TEXT));
    } else {
      throw new IBusJMSException("Unexpected reply: " + reply);
    }
  }
}
