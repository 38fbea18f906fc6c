package ch.ralleren.jms.strategy;

import ch.ralleren.jms.IBusConnection;
import ch.ralleren.jms.config.ConnectionParameters;
import ch.ralleren.util.log.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Base for provider-specific connection factories, chosen at runtime by provider name.
 */
public abstract class ConnectionFactory {

  private static Log log_ = Log.getLog ("strategy.ConnectionFactory");

  private String provider_;
  private int domain_;

  /**
   *  Static creation method.  Loads the provider's ConnectionFactory
   *  subclass by name and invokes its (int domain) constructor.
   */
  public static ConnectionFactory
  create (String provider, int domain)
    throws ClassNotFoundException,
           NoSuchMethodException,
           InstantiationException,
           InvocationTargetException,
           IllegalAccessException
  {
    log_.junk ("ConnectionFactory create(" + provider + ")");

    // The provider name becomes a package segment: "foo" loads
    // ch.ralleren.jms.foo.ConnectionFactory, which needs a public constructor taking a single
    // int.
    String className = "ch.ralleren.jms." + provider + ".ConnectionFactory"; 
    log_.junk ("ConnectionFactory: className = ", className);

    Class clazz = Class.forName (className);

    Class[] parameterTypes = new Class[] { int.class };
    log_.junk ("ConnectionFactory: looking up ctor, params = ", parameterTypes);
    Constructor ctor = clazz.getConstructor (parameterTypes);
    log_.junk ("ConnectionFactory: got ctor: ", ctor);

    Object[] params = new Object [1];
    // The domain is boxed because reflective construction takes an Object array; exceptions thrown
    // by the provider constructor arrive wrapped in InvocationTargetException.
    params [0] = new Integer (domain);
    log_.junk ("ConnectionFactory: calling ctor w params ", params);
    // Throws ClassCastException if the loaded class does not extend this class.
    ConnectionFactory cf = (ConnectionFactory) ctor.newInstance (params);
    log_.junk ("ConnectionFactory create(" + provider + ") succeeded.");
    return cf;
  } // create

  protected
  ConnectionFactory (String provider, int domain)
  {
    provider_ = provider;
    domain_ = domain;
  } // ConnectionFactory

  /**
   *  Get the provider that was initially passed to the Factory's create method.
   */
  public final String
  getProvider ()
  {
    return provider_;
  }

  /**
   *  Does this connection factory require a client ID.
   */
  public abstract boolean
  requiresClientID ();

  /**
   *  Get the domain (pubSub or p2p).
   */
  public int
  getDomain ()
  {
    return domain_;
  }

  /**
   *  Creates a new connection by the method specific to this provider.
   */
  public abstract Connection createConnection (
               IBusConnection connection,
               String clientID,
               ConnectionParameters connectionParams);

} // ConnectionFactory
