package ch.ralleren.jms.strategy;

import ch.ralleren.jms.IBusDestination;

import javax.jms.JMSException;

/**
 * Provider-neutral wrapper around an IBusDestination; subclasses decide on QOS support and build
 * the destination URL for a given level.
 */
public abstract class Destination {

  private IBusDestination dest_;

  public
  Destination (IBusDestination dest)
  {
    dest_ = dest;
  } // Destination

  public IBusDestination
  getIBusDestination ()
  {
    return dest_;
  }


  private static String 
  createURL (
    String qos,
    String topic)
  {
    return "<XXX> NOTIMPL";
  }

  // Abstract methods

  /**
   *  Does this destination's provider have support for QOS URL generation.
   */
  public abstract boolean
  providerHasQOSSupport ();

  /**
   *  Sets the QOS parameters of this destination.
   */
  public abstract void
  configureQOS ();

  /**
   *  Get the URL for this destination.
   */
  public abstract String
  getURL (int level) throws JMSException;

} // Destination
