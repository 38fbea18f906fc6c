package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.protocol.event.MessageEvent;

import java.util.Hashtable;

/**
 * An object of this class is associated with each sender of one channel.
 * Needed for ordering incoming messages.
 */
class FIFO_SenderInfo {
  
   /**
    * Create new info structure for sender of channel.
    */
   FIFO_SenderInfo(ChannelURL channel, ChannelURL sender, FIFO fifo) {
       channel_      = channel;
       sender_       = sender;
       outOfOrder_   = new Hashtable(minCapacity_);
       lastInOrderSeq_ = -1;
       fifo_ = fifo;
   }
   
   /**
    * Get channel of this sender.
    */
   protected ChannelURL getChannel() {
       return channel_;
   }
   
    /**
     * Get sender of this info
     */
   protected ChannelURL getSender() {
       return sender_;
   }

   /** Get last in order sequence number. */
   protected long getLastInOrderSeq() {
       return lastInOrderSeq_;
   }

    /** Set last in order sequence number. */
   protected void setLastInOrderSeq(long s) {
       lastInOrderSeq_ = s;
   }

    /** Increment last in order sequence with 1. */
   protected void incLastInOrderSeq() {
      lastInOrderSeq_++;
   }

   /** Get Out-Of-Order high. */ 
   protected long getOutOfOrderHi() {
       return outOfOrderHi_;
   }


   /**
    * Process message that is out of order. Store it by its sequence
    * number. If all messages up to outOfOrderHi_ are received,
    * enqueue msgs in order.
    */
   protected synchronized void processMsgOutOfOrder(MessageEvent msg) {
       long seqNum = msg.getSeqNum();
       int passedUp = 0;
       
       // ----------
       // put message at the right position
       // ----------
       long gap = seqNum - lastInOrderSeq_ - 1;
       if(gap < 0) {
           FIFO.log_.panic("processMsgOutOfOrder internal error 1: index: " + gap,
                          ", seqNum: " + seqNum + ", lastInOrderSeq_: " +
                          lastInOrderSeq_);
           return;
       } else if(gap > Integer.MAX_VALUE) {
           FIFO.log_.info("processMsgOutOfOrder: sequence number out of range: " + seqNum,
                          ", lastInOrderSeq_: " + lastInOrderSeq_ + ". Discarding msg");
           return;
       }
       int index = (int) gap;

       outOfOrder_.put(new Long(seqNum), msg);
       if(index > outOfOrderHi_) outOfOrderHi_ = index;
       
       // ---------
       // find messages that now are in order and hand those to the next layer
       // (i.e. track along lastInOrderSeq)
       // ---------
       while(true) {
           MessageEvent elem = (MessageEvent) outOfOrder_.remove(new Long(lastInOrderSeq_+1));
           if(elem == null) {
               FIFO.log_.junk("processMsgOutOfOrder: no message to be passed up");
               break;
           }
           
           FIFO.log_.junk("processMsgOutOfOrder: passing up seq " + (lastInOrderSeq_+1));
           
           if(fifo_.above() != null) fifo_.above().upHandleEvent(elem);
           lastInOrderSeq_++;
           passedUp++;
       }

       // ---------
       // enqueued messages have been removed; adjust outOfOrderHi_ relative
       // to the new lastInOrderSeq_
       // ---------
       if(passedUp > 0) {
           outOfOrderHi_ -= passedUp;
       }
   }

   
   private FIFO                fifo_;
   private ChannelURL          channel_;   
   private ChannelURL          sender_;
   private Hashtable           outOfOrder_;
   private int                 outOfOrderHi_ = -1;
   private static final int    minCapacity_  = 50;
   private long                lastInOrderSeq_;
}
