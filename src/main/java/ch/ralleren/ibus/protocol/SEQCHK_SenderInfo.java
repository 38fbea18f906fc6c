package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.ChannelURL;

/**
 * An object of this class is associated with each sender of one channel.
 * Needed for checking the sequence of incoming messages.
 */
class SEQCHK_SenderInfo {

   /**
    * Create new info structure for sender of channel.
    */
   SEQCHK_SenderInfo(ChannelURL channel, ChannelURL sender, SEQCHK seqchk) {
       channel_      = channel;
       sender_       = sender;
       lastInOrderSeq_ = -1;
       seqchk_ = seqchk;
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

   private ChannelURL channel_;
   private ChannelURL sender_;
   private long lastInOrderSeq_;
   private SEQCHK seqchk_;
}
