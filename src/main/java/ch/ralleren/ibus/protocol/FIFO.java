/*
 * Delivers each sender's messages upward in sequence-number order, per channel. The channel table
 * maps a channel to a table of sender to FIFO_SenderInfo; subscribing adds a channel, and view
 * events drop departed talkers and add new ones. Each message is compared with its sender's last
 * in-order number and is passed up, dropped as a duplicate, or handed to the sender info, which
 * buffers it and passes up the run that becomes contiguous. dnInit must run before any other call,
 * since it creates the channel table; calling it again discards all subscriptions.
 */
package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.AlreadyRegisteredException;
import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.ChannelViewMember;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.NotRegisteredException;
import ch.ralleren.ibus.protocol.event.MessageEvent;
import ch.ralleren.ibus.protocol.event.ProtocolEvent;
import ch.ralleren.ibus.protocol.event.ViewEvent;
import ch.ralleren.util.log.Log;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The FIFO order protocol layer. Keeps track of how many messages of
 * senders have been received and if order is preserved, passes up the
 * event.
 */
public class FIFO extends ProtocolObject {
 
   public FIFO() {
       super("FIFO");
   }
   
    
    /**
     * Initialize FIFO (create hash table and call dnInit()).
     */
   public synchronized void dnInit() {
       // Replacing the table drops all existing channel and sender state.
       senders_ = new Hashtable(10);
       if(below() != null) below().dnInit();
   }
    
   /**
     * Register channel locally, i.e. set up process list for channel.
    */
   public synchronized void dnSubscribe(ChannelURL channel, Dictionary prop)
       throws AlreadyRegisteredException, CommunicationException {
       
       log_.info("dnSubscribe: ", channel);
       // A second subscription to the same channel is refused so that its sender history is not
       // reset.
       if(senders_.containsKey(channel)) {
           throw new AlreadyRegisteredException(channel.toString());
       }
       senders_.put(channel, new Hashtable(10));
       if(below() != null) below().dnSubscribe(channel, prop);
   }

   /**
     * Unregister channel (also remove channel from `senders_').
    */
   public synchronized void dnUnsubscribe(ChannelURL channel, Dictionary prop)
       throws NotRegisteredException, CommunicationException {

       log_.info("dnUnsubscribe: ", channel);
       // Removing the channel also discards its buffered out-of-order messages and sequence
       // counters.
       if(senders_.remove(channel) == null) {
           throw new NotRegisteredException(channel.toString());
       }
       if(below() != null) below().dnUnsubscribe(channel, prop);
   }


   /**
     * Handle an event from below.  If a message comes in, register sender
    * if necessary and check the order.
    * If in order, pass message up to the next object.
    */
   public void upHandleEvent(ProtocolEvent event) {
       
       switch (event.id()) {
           case ProtocolEvent.evMessage:   // message event
               MessageEvent msg = (MessageEvent) event;
               log_.junk("upHandleEvent: got message seq " + msg.getSeqNum());
               Hashtable sinfos = (Hashtable) senders_.get(msg.getDestination()); //senders in one channel
               if(sinfos == null) {
                   log_.info("upHandleEvent: no channel information for ",
                               msg.getDestination());
                   // This table is not stored in the channel table, so sender state built from it
                   // lasts only for this call.
                   sinfos = new Hashtable(10);
               }
               FIFO_SenderInfo si = (FIFO_SenderInfo) sinfos.get(msg.getSender());
               // The sender is registered with no history and the message is still processed, not
               // discarded; its number becomes the sender's starting point.
               if(si == null) {
                   log_.info("upHandleEvent: no sender information for ",
                                msg.getSender(), ". Discarding msg");
                   sinfos.put(msg.getSender(), si = new FIFO_SenderInfo(
                                 msg.getDestination(), msg.getSender(), this));
               }
               
               long seqNum = msg.getSeqNum();
               // For example, with lastInOrderSeq 5: seq 6 with nothing buffered goes up; seq 5 or
               // lower is dropped; seq 8 is buffered with an out-of-order high of 2.
               if(si.getLastInOrderSeq() == -1) {
                   log_.junk("upHandleEvent: first message: " + seqNum);
                   si.setLastInOrderSeq(seqNum);
               } else if((si.getLastInOrderSeq() + 1 == seqNum) &&
                            (si.getOutOfOrderHi() == -1)) {
                   // The in-order fast path requires that nothing is buffered; otherwise seq
                   // lastInOrderSeq+1 goes to processMsgOutOfOrder, which stores it and then
                   // drains the buffer.
                   log_.junk("upHandleEvent: message in order: " + seqNum);
                   si.incLastInOrderSeq();
               } else if(si.getLastInOrderSeq() >= seqNum) {
                   log_.info("upHandleEvent: got a duplicate message. ",
                               "Sequence number: " + seqNum);
                   return;
               } else {   // out of order?
                   // With 8 buffered at high 2, seq 6 has gap 0; it and any contiguous successors
                   // go up, so lastInOrderSeq becomes 6 and the high drops to 1.
                   log_.info("upHandleEvent: message out of order. ",
                               "seqNum: " + seqNum,
                               ", lastInOrderSeq: " + si.getLastInOrderSeq());

                   // The return prevents a second delivery, since the sender info passes up
                   // whatever becomes contiguous.
                   si.processMsgOutOfOrder(msg);  // also passes msg up
                                                      // if track to lastInOrderSeq
                   return;
               }
               // Only first and in-order messages reach the shared pass-up below.
               break;

           case ProtocolEvent.evView:   // view event
               ViewEvent v = (ViewEvent) event;
               ChannelURL channel = v.getChannel();
               log_.junk("upHandleEvent: got View change for channel ", channel);
               
               sinfos = (Hashtable) senders_.get(channel);
               if(sinfos == null) {
                   log_.info("upHandleEvent: no channel information for ", channel);
                   // The view is still passed up even if the channel is unknown.
                   break;
               }

               // ----------
               // go through sender info, remove senders that are no longer
               // in view
               // ----------
               Enumeration e = sinfos.elements();
               while(e.hasMoreElements()) {
                   si = (FIFO_SenderInfo) e.nextElement();
                   // Only the view's talker set decides membership, so a removed sender loses its
                   // buffered messages and counters.
                   if(!v.containsTalker(si.getSender())) {
                       if(sinfos.remove(si.getSender()) == null) {
                           log_.panic("upHandleEvent: cannot find talker ", si.getSender(),
                                        ". Internal error");
                       }
                       log_.junk("upHandleEvent: talker ", si.getSender(), " has left");
                   }
               }
               
               // ----------
               // go through view, add new senders to sender info list
               // ----------
               ChannelViewMember[] members = v.getMembers();
               for(int i=0; i<members.length; i++) {
                   // Non-talkers get no sender info; a new talker starts with lastInOrderSeq -1,
                   // so its first message sets the baseline.
                   if(members[i].isTalker()) {
                       if(!sinfos.containsKey(members[i].getURL())) {
                           sinfos.put(members[i].getURL(),
                                         new FIFO_SenderInfo(channel,
                                                                members[i].getURL(),
                                                                this));
                           log_.junk("upHandleEvent: new talker ", members[i].getURL(),
                                       " has joined channel ", channel);
                       }
                   }
               }

          // The view case reaches here without a break, so views and all other events fall through
          // to the pass-up.
          default:
       }

       if(above() != null) above().upHandleEvent(event);
   }

   /**
     * Get the Out-Of-Order high.
    */
   public synchronized long getOutOfOrderHi(ChannelURL channel, ChannelURL sender)
       throws Exception {
       Hashtable sinfos = (Hashtable) senders_.get(channel);
       if(sinfos == null) {
           throw new Exception("Channel " + channel + " not found");
       }
       FIFO_SenderInfo si = (FIFO_SenderInfo) sinfos.get(sender);
       if(si == null) {
           throw new Exception("Sender " + sender + " not found");
       }
       // The value is an offset from lastInOrderSeq to the highest buffered message, or -1 when
       // nothing is buffered.
       return si.getOutOfOrderHi();
   }
   
   /** Sender information per channel. */
   private Hashtable senders_;

   /** Log handler. */ 
   public static final Log log_ = Log.getLog("FIFO", true);

}
