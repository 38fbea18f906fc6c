package ch.ralleren.jms.mbustest;

import ch.ralleren.jms.IBusConnection;
import ch.ralleren.jms.config.ConnectionParameters;

import java.lang.reflect.Constructor;

/**
 * Test-only provider "mbustest": the connections, and so the sessions, producers, consumers and
 * destinations, are the real mbus classes. Only the licence check of mbus.ConnectionFactory is
 * not run here; the real mbus provider keeps it (see JmsJobsTest.mbusProviderNeedsALicence).
 */
public class ConnectionFactory extends ch.ralleren.jms.strategy.ConnectionFactory {

  public ConnectionFactory(int domain) {
    super("mbustest", domain);
  }

  public boolean requiresClientID() {
    return false;
  }

  public ch.ralleren.jms.strategy.Connection createConnection(
        IBusConnection iBusConnection, String clientID, ConnectionParameters config) {
    try {
      Constructor ctor = Class.forName("ch.ralleren.jms.mbus.Connection")
          .getDeclaredConstructor(IBusConnection.class, String.class);
      ctor.setAccessible(true);
      return (ch.ralleren.jms.strategy.Connection) ctor.newInstance(iBusConnection, clientID);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
