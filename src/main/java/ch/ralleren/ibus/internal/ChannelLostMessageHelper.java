/*
 * Fans a lost-message event out to every listener in the inherited list, first stamping it with
 * the source given at construction if there is one. ChannelImpl registers one instance per channel
 * with the protocol stack and adds user listeners to it.
 */
package ch.ralleren.ibus.internal;

import ch.ralleren.ibus.ChannelLostMessageEvent;
import ch.ralleren.ibus.ChannelLostMessageListener;

  public class ChannelLostMessageHelper
    extends     ListenerHelper
    implements  ChannelLostMessageListener {

    public ChannelLostMessageHelper(Object source) {
      super(source);
    }
    
    public void addChannelLostMessageListener(ChannelLostMessageListener listener) {
      addListener(listener);
    }
    
    public void removeChannelLostMessageListener(ChannelLostMessageListener listener) {
      removeListener(listener);
    }
    
    public void handleChannelLostMessageEvent(ChannelLostMessageEvent event) {
      // set the source to the Source provided at Construction time
      Object source = getSource();
      // A null source, which is what ChannelImpl passes, leaves the event's own source unchanged.
      if (source != null)
        event.setSource(source);
      
      // Notify all interested listeners.
      synchronized(listener_) {
        // The size is read once while the lock on listener_ is held.
        int size = listener_.size();
        for (int i=0; i< size; i++)
          ( (ChannelLostMessageListener) listener_.elementAt(i) ).
          handleChannelLostMessageEvent(event);
      }
    }

  } //end class ChannelLost...
