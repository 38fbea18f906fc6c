/*
 * Topic subscriber for this provider. The constructor builds a channel from the destination's
 * subscriber URL and compiles an optional message selector. initialStart attaches a Subscriber on
 * that channel with this object as its publish listener. Each published event is unpacked and
 * filtered by the no-local flag and the selector; if it passes, it gets a reply-to implementation
 * and this consumer's destination and is handed to the wrapped message consumer. initialStart must
 * run before events arrive and before doClose or getViewURL, since all of these use subscriber_.
 */
package ch.ralleren.jms.mbus;

import ch.ralleren.ibus.Channel;
import ch.ralleren.ibus.ChannelLostMessageListener;
import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.ChannelViewChangeListener;
import ch.ralleren.ibus.PublishEvent;
import ch.ralleren.ibus.PublishListener;
import ch.ralleren.ibus.Subscriber;
import ch.ralleren.jms.IBusDestination;
import ch.ralleren.jms.IBusJMSException;
import ch.ralleren.jms.IBusMessage;
import ch.ralleren.jms.IBusMessageConsumer;
import ch.ralleren.jms.selector.IBusMessageSelector;
import ch.ralleren.util.log.Log;

import java.net.MalformedURLException;
import java.util.TooManyListenersException;

import javax.jms.JMSException;

public class Consumer extends ch.ralleren.jms.strategy.Consumer
    implements PublishListener {
  private static Log log_ = Log.getLog("mbus.Consumer");
  
  IBusMessageSelector    selector_;
  boolean noLocal_;
  Channel  channel_;
  Subscriber subscriber_;
    
  public Consumer(IBusMessageConsumer messageConsumer, Session session,
          IBusDestination dest, String durSubName, String messageSelector,
          boolean noLocal)
          throws JMSException {
        
    super(messageConsumer, session, dest);
    noLocal_ = noLocal;
    // A durable subscription name is accepted but only logged, and the subscription behaves as
    // non-durable.
    if (durSubName != null) {
      log_.warn("Durable subscriptions not supported in ",
          getConnection().getProductName(),
          ", treat durable subscription name "+durSubName,
          " as non-durable.");
    }
    // A null or empty selector string leaves selector_ null, which lets every message through.
    selector_ = messageSelector == null || messageSelector.equals("") ?
                null : new IBusMessageSelector(messageSelector);

          
    Destination mbusDest = (Destination)dest.getImpl();
    String url = mbusDest.getURL(IBusDestination.FOR_SUBSCRIBER);
    
    log_.info("iBus URL for ",dest," = ",url);
    
    try {
      ChannelURL channelURL = new ChannelURL(url);
      channel_ = new Channel(channelURL);
    } 
    catch (MalformedURLException ne) {
      // A malformed subscriber URL surfaces as a JMS exception that wraps the parse error.
      throw new IBusJMSException(ne.getMessage(),ne);
    }
            
  }

  public void initialStart() throws JMSException {
    subscriber_ = new Subscriber(channel_);
    try {
      subscriber_.addPublishListener(this);
    }
    catch (TooManyListenersException e) {
      throw new IBusJMSException("Too many Subscribers for topic: "+e.getMessage(), e);
    }
  }
    
    
  
  /**
   * A message counts as local when its sender URL equals the stack URL of this subscriber's own
   * channel.
   */
  private boolean isMessageLocal(IBusMessage message) {
    ChannelURL myURL = subscriber_.getChannel().getProtocolStack().getStackURL();
    IBusMessage imsg = message;
    ChannelURL msgURL = imsg.getIBusSender();
    log_.junk ("isMessageLocal: ","iBus sender = ",msgURL);
    return msgURL.equals(myURL);
  }

  public void handlePublishEvent(PublishEvent event){
    IBusMessage msg = IBusMessage.unpackPublishEvent(event);
    
    // Headers are unlocked so the destination can be written below, then locked again just before
    // delivery.
    msg.setHeaderSettable(true);
    
    if (noLocal_) {
      if (isMessageLocal(msg)) {
        log_.info("handlePublishEvent: ",
            "Message rejected because local: ", msg);
        return;
      }
    }
      
    if (selector_ != null) {
      if (!selector_.select(msg)) {
        log_.info("handlePublishEvent: ",
            "Message rejected by message selector.");
        return;
      }
    }
    
    IBusDestination replyTo = (IBusDestination)msg.getJMSReplyTo();
    if ( replyTo != null) {
      // The reply-to destination is given a new Destination built from itself, so it carries this
      // provider's URL and QOS handling.
      replyTo.setImpl(new Destination(replyTo));
    }
    
    try {
      // If setting the destination fails, the failure is logged and delivery still goes ahead.
      msg.setJMSDestination(getIBusDestination());
    }
    catch (JMSException e) {
      log_.warn("handlePublishEvent: ",
          "Can't set JMS destination in incoming message: ",
          e);
    }
    msg.setHeaderSettable(false);
    try {
      messageConsumer_.onMessage(msg);
    }
    catch (JMSException e) {
      // Listener exceptions are logged and are not passed back to the publishing side.
      log_.warn("handlePublishEvent: ",
          "Error handling incoming message.");
    }
  }
  
    
  public void doClose() {
    subscriber_.setChannel(null);
    subscriber_.removePublishListener(this);
      
  }


  /**
   * View-change and lost-message listeners are registered directly on the channel built in the
   * constructor, so they do not depend on initialStart.
   */
  public boolean providerHasViewChangeSupport() {
    return true;
  }

  public void addChannelViewChangeListener(ChannelViewChangeListener listener)
      throws IBusJMSException {
    channel_.addChannelViewChangeListener(listener);
  }
  
  public void removeChannelViewChangeListener(ChannelViewChangeListener listener)
      throws IBusJMSException {
    channel_.removeChannelViewChangeListener(listener);
  }
  public void addChannelLostMessageListener(ChannelLostMessageListener listener)
    throws JMSException{
      channel_.addChannelLostMessageListener(listener);
    }
  
  public void removeChannelLostMessageListener(ChannelLostMessageListener listener)
    throws JMSException{
      channel_.removeChannelLostMessageListener(listener);
    }
    

  public String getViewURL() {
    return subscriber_.getChannel().getProtocolStack().getStackURL().toString();
  }
}
