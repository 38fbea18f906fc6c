/*
 * Destination for this provider that turns a topic name into a channel URL. A name that isIBusURL
 * accepts is used unchanged. Otherwise, configureQOS fills the publisher and subscriber QOS slots,
 * and getURL joins the chosen slot's QOS with the topic.
 */
package ch.ralleren.jms.mbus;

import ch.ralleren.jms.IBusDestination;
import ch.ralleren.jms.IBusDestinationConfig;
import ch.ralleren.util.log.Log;

import javax.jms.JMSException;

public class Destination extends ch.ralleren.jms.strategy.Destination {
  private static Log log_ = Log.getLog("mbus.Destination");
  private static final String DEFAULT_QOS
    = "DISPATCH(threadPerChannel=1,highmark=10):FRAG:FIFO:NAK:REACH:BOOT:IPMCAST:";
  
  /**
   * Computed once from the name; when true, QOS is neither configured nor used in URLs.
   */
  private transient boolean isIBusURL_;

  public Destination(IBusDestination dest) {
         super (dest);
         isIBusURL_ = IBusDestination.isIBusURL(getIBusDestination().getName());
  }
  
  /**
   * Configure subscriber and publisher QOS
   * from configuration file or default value.
   * 
   */
  public void configureQOS() {
    try {
      IBusDestinationConfig config= getIBusDestination().getConfig();
      if (isIBusURL_ ) return;
      // Slot 1 is filled from "pubQOS" and slot 2 from "subQOS". Each falls back to "qos" and then
      // DEFAULT_QOS, gets a trailing colon if it lacks one, and is left alone if already set.
      String qos = getIBusDestination().getQOS(1);
      if (qos == null) {
        qos = config.getProperty(getIBusDestination(), "pubQOS");
        if (qos == null)
          qos = config.getProperty(getIBusDestination(), "qos");
        if (qos == null)
          qos = DEFAULT_QOS;
        if (!qos.endsWith(":"))
        qos = qos+":";
        getIBusDestination().setQOS(1, qos);
      }
      qos = getIBusDestination().getQOS(2);
      if (qos == null) {
        qos = config.getProperty(getIBusDestination(), "subQOS");
        if (qos == null)
          qos = config.getProperty(getIBusDestination(), "qos");
        if (qos == null)
          qos = DEFAULT_QOS;
        if (!qos.endsWith(":"))
          qos = qos+":";
        getIBusDestination().setQOS(2, qos);
      }
      
    }
    catch (JMSException e) {
      log_.warn("configureQOS: "
        +e);
    }
  }
  
  public boolean providerHasQOSSupport() {
    return true;
  }

  public String getURL(int forWhom) throws JMSException {
    
    String name = getIBusDestination().getName();
    if (isIBusURL_) {
      return name;
    }
    else {
      return createURL(getIBusDestination().getQOS(forWhom), name);
    }
  }

  /**
   * @param qos
   * @param topic
   * @return The stack URL for topic.
   */
  private static String createURL(String qos, String topic) {
  
    String url = "ibus:"+qos;
    
    int numSlashes = 0;
    for (int where = 0; (where = qos.indexOf('/',where)) > 0; where++) {
      numSlashes++;
    }
    
    while (numSlashes++ < 3) {
      url += "/";
    }
    url += topic;
    
    log_.info("createURL = ",url);
    return url;
  }

}
