package ch.ralleren.ibus.protocol.nak;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.protocol.NAK;
import ch.ralleren.ibus.protocol.event.AcknowledgementEvent;
import ch.ralleren.ibus.protocol.event.HeartbeatEvent;
import ch.ralleren.ibus.protocol.event.LostMessageEvent;
import ch.ralleren.ibus.protocol.event.MessageEvent;
import ch.ralleren.ibus.protocol.event.RetransmitRequestEvent;
import ch.ralleren.util.log.Log;

/**
 * Receiver-side state for one sender: which messages of the current epoch arrived, when gaps were
 * last requested, and when to ack. A seq number maps to slot seqNum % epochSize, and epochStart_
 * is always a multiple of the epoch size.
 */
public class SenderInfo
{
   public SenderInfo(ChannelURL sender, ChannelURL channel, NAK nak)
   {
      sender_ = sender;
      senderID_ = assignSenderID();
      channel_ = channel;
      nak_ = nak;

      // note: arrays in java are automatically initialized to zero (false,
      // for boolean)
      messageMissing_ = new boolean[nak.getEpochSize()];
      lastRequested_ = new long[nak.getEpochSize()];

      // Every slot starts missing. lastSeqNum_ stays -1 until the first message or heartbeat from
      // this sender is taken into account.
      for (int i = 0; i < nak.getEpochSize(); ++i)
      {
         messageMissing_[i] = true;
         lastRequested_[i] = 0;
      }
   }

   /**
    * IDs are shared across all senders, start at 1 and only label statistics.
    */
   private synchronized static Integer assignSenderID()
   {
      return new Integer(nextSenderID_++);
   }

   public synchronized void processEpochEnd(HeartbeatEvent hb)
   {
      log_.junk("processEpochEnd: got hbeat on channel ", hb.getDestination(),
                ", seq num: " + hb.getSeqNum() + ", last seq: " + lastSeqNum_,
                " creator: " + hb.getCreator());

      // throw away obsolete heartbeats
      if (hb.getSeqNum() < lastSeqNum_)
      {
         log_.info("processEpochEnd: got obsolete", " hbeat on channel ",
                   hb.getDestination(),
                   ", seq num: " + hb.getSeqNum() + ", last seq: " + lastSeqNum_);

         return;
      }

      // if we've got all the messages, then we can send an ack
      // straight away.
      if (gotAllMessages((int) ((hb.getSeqNum() - epochStart_) + 1)))
      {
         log_.info("processEpochEnd: epoch ended ",
                   "prematurely. Sending ack: lastSeqNum: "
                   + lastSeqNum_);

         sendPositiveAck();
      }
   }

   public synchronized void processHeartbeat(HeartbeatEvent hb)
   {
      log_.junk("processHeartbeat: got hbeat on channel ",
                hb.getDestination(),
                ", seq num: " + hb.getSeqNum() + ", last seq: " + lastSeqNum_,
                " creator: " + hb.getCreator());

      // throw away obsolete heartbeats
      if (hb.getSeqNum() < lastSeqNum_)
      {
         log_.info("processHeartbeat: got obsolete", " hbeat on channel ",
                   hb.getDestination(),
                   ", seq num: " + hb.getSeqNum() + ", last seq: " + lastSeqNum_);
         return;
      }

      // update epochStart_ !
      long hbEpochStart = whichEpoch(hb.getSeqNum());

      // On first contact, adopt the heartbeat's epoch so the check below does not see a
      // transition.
      if (lastSeqNum_ == -1 && hb.getSeqNum() > 0)
      {
         epochStart_ = hbEpochStart;

         log_.junk("processHeartbeat: epochStart set to " + epochStart_ +
                   ", seq = " + hb.getSeqNum());
      }


      if (hbEpochStart != epochStart_)
      {
         log_.info("processHeartbeat: sender started new epoch without us: ",
                   "we're at " + epochStart_,
                   ", sender has " + hbEpochStart + "-" + hb.getSeqNum());

         // Moving to a newer epoch discards the old epoch's missing and requested state.
         checkEpochTransition(hb.getSeqNum());
      }

      if (nak_.isExpectInitialMessages())
      {
         // once past the expected initial messages, everything up to the
         // heartbeat's seq num counts as received

         if (hb.getSeqNum() > nak_.expectedInitialMsgs() &&
             lastSeqNum_ == -1)
         {
            // Includes the heartbeat's own seq number. The message path at 481 excludes it because
            // that message is marked later.
            for (long j = epochStart_; j <= hb.getSeqNum(); ++j)
            {
               markMessageReceived(j);
            }

            lastSeqNum_ = hb.getSeqNum();
         }
      }
      else
      {
         // first contact: treat everything up to the heartbeat as received
         if (lastSeqNum_ == -1)
         {
            log_.info("processHeartbeat: starting first epoch with seq num "
                      + (hb.getSeqNum() + 1));

            for (long j = epochStart_; j <= hb.getSeqNum(); ++j)
            {
               markMessageReceived(j);
            }

            lastSeqNum_ = hb.getSeqNum();
         }
      }

      if (lastSeqNum_ > -1)
      {
         // update the last sequence number with the latest heartbeat we've
         // seen.  We can always back up, on a retransmit request, to the
         // beginning of the epoch

         if (hb.getSeqNum() > lastSeqNum_)
         {
            log_.info("processHeartbeat: lost messages from ",
                      hb.getSender(),
                      ", seq " + (lastSeqNum_ + 1), " - " + hb.getSeqNum());

            lastSeqNum_ = hb.getSeqNum();
         }
      }


      if (gotAllMessages(nak_.getEpochSize()))
      {
         // if we've got all the messages of the epoch, then we can send an
         // ack straight away.

         if (((lastSeqNum_ > -1) &&
              (((lastSeqNum_ + 1) % nak_.getEpochSize()) == 0)))
         {
            sendPositiveAck();
         }
         else if (lastSeqNum_ == -1 && ((hb.getSeqNum() % nak_.getEpochSize()) == 0))
         {
            log_.warn("processHeartbeat: sender at end of an epoch, " +
                      "we have no msgs, send him ack.");
            sendPositiveAck();
         }
      }

      else
      {
         // Every heartbeat in an incomplete epoch triggers a request. Repeats are limited inside
         // requestRetransmit.
         requestRetransmit();
      }
   }

   public void processMessage(MessageEvent msg)
   {
      log_.junk("processMessage: got message ", new Long(msg.getSeqNum()),
                " on channel ", msg.getDestination());

      long epochStart;

      synchronized (this)
      {

         // we'll guess that we're synchronized at the message's epoch
         if (lastSeqNum_ == -1 && msg.getSeqNum() > 0)
         {
            // With epoch size 100, a first seq of 237 gives epochStart_ 200.
            epochStart_ = (msg.getSeqNum() / nak_.getEpochSize()) *
                          nak_.getEpochSize();

            log_.junk("processMessage: FIRST message has seq "
                      + msg.getSeqNum() + " setting epochStart to " + epochStart_);
         }

         // kill obsoletes
         if (msg.getSeqNum() < epochStart_)
         {
            log_.info("processMessage: got obsolete message seq num: "
                      + msg.getSeqNum());

            return;
         }

         // Runs before the gap-filling loops so that they mark slots in the message's epoch.
         checkEpochTransition(msg.getSeqNum());

         if (nak_.isExpectInitialMessages())
         {
            // once past the expected initial messages, all earlier messages
            // of the epoch count as received

            if (msg.getSeqNum() > nak_.expectedInitialMsgs() &&
                lastSeqNum_ == -1)
            {
               for (long j = epochStart_; j < msg.getSeqNum(); ++j)
               {
                  markMessageReceived(j);
               }

               lastSeqNum_ = msg.getSeqNum();
            }
         }
         else
         {
            if (lastSeqNum_ == -1)
            {
               // mark all prior messages received (we don't want to do a
               // retransmit request on them)
               for (long j = epochStart_; j < msg.getSeqNum(); ++j)
               {
                  markMessageReceived(j);
               }

               lastSeqNum_ = msg.getSeqNum();
            }
         }

         // Captured before marking, so the ack goes out only when the epoch becomes complete, not
         // again for later duplicates.
         boolean wasAtEpochEnd = gotAllMessages(nak_.getEpochSize());

         markMessageReceived(msg.getSeqNum());

         if (msg.getSeqNum() > lastSeqNum_ + 1)
         {
            log_.info("processMessage: lost messages from ",
                      msg.getSender(),
                      ", seq " + (lastSeqNum_ + 1),
                      " - " + (msg.getSeqNum() - 1));


         }

         if (msg.getSeqNum() > lastSeqNum_)
         {
            lastSeqNum_ = msg.getSeqNum();
         }

         if (!wasAtEpochEnd && gotAllMessages(nak_.getEpochSize()))
         {
            // we need to send the ack.
            if (nak_.isStatistics())
            {
               dumpStatistics();
            }
            sendPositiveAck();

         }
         epochStart = epochStart_;
      } // synchronized(this)

      // Checkpoints with size 100 and start 200 are 225, 250, 275 and 299. The comparison is in
      // double, so with sizes not divisible by 4 the quarter points are fractional and never
      // match.
      long seqNum = msg.getSeqNum();

      // request retransmits at 25%, 50% and 75% of the epoch and at its
      // last message

      if ((seqNum == (epochStart + (0.25 * nak_.getEpochSize()))) ||
          (seqNum == (epochStart + (0.5 * nak_.getEpochSize()))) ||
          (seqNum == (epochStart + (0.75 * nak_.getEpochSize()))) ||
          (seqNum == (epochStart + nak_.getEpochSize() - 1)))
      {
         requestRetransmit();
      }

      if (nak_.above() != null)
      {
         // Duplicates are passed up too. Only messages from before the epoch start are dropped.
         nak_.above().upHandleEvent(msg);
      }
   }

   /**
    * This method is where we deal with lost message events coming up
    * through the stack.  We check the range of the event and then mark
    * each seq num in the range as received.
    *
    * @return boolean true iff we didn't process the event
    * (ie we DID NOT lose ANY of the messages in lm).
    */
   public synchronized boolean processLostMessage(LostMessageEvent lm)
   {
      log_.info("processLostMessage: from=" + lm.getFromSeq() +
                ", to=" + lm.getToSeq());

      // check for obsolete

      boolean lostMsg = false;
      long i;

      // The scan stops at the first missing seq, and the event's range is then trimmed to start
      // there.
      for (i = lm.getFromSeq(); i <= lm.getToSeq(); ++i)
      {
         if (isMissingMessage(i))
         {
            lostMsg = true;
            break;
         }
      }

      // if we have all the messages, then this LostMessageEvent is
      // obsolete
      if (!lostMsg)
      {
         log_.info("processLostMessage: obsolete lost message event: already have " +
                   lm.getFromSeq() + " to " + lm.getToSeq() +
                   ". epoch start: " + epochStart_ + ", epoch size: " +
                   nak_.getEpochSize() + ", last rcv: " + lastSeqNum_);

         // obsolete
         return true;
      }

      lm.setFromSeq(i);

      log_.warn("processLostMessage: got lost messages from " +
                lm.getFromSeq() + " to " + lm.getToSeq() +
                ". epoch start: " + epochStart_ + ", epoch size: " +
                nak_.getEpochSize() + ", last rcv: " + lastSeqNum_);

      // Marks the whole range received so it is not requested again.
      lastSeqNum_ = Math.max(lastSeqNum_, lm.getToSeq());

      for (i = lm.getFromSeq(); i <= lm.getToSeq(); ++i)
      {
         markMessageReceived(i);
      }

      return false;
   }

   public synchronized void requestRetransmit()
   {
      // don't request retransmits while throttled, remember to do it later
      if (nak_.isThrottle())
      {
         log_.info("Can't request retransmit while throttled.");
         retransmitPending_ = true;
         return;
      }
      else
      {
         retransmitPending_ = false;
      }

      // request retransmits for each range of missing messages in this epoch
      int missingFrom;
      int missingTo;

      long now = System.currentTimeMillis();

      // index in array -- not absolute seq num
      long lastIndex = lastSeqNum_ % nak_.getEpochSize();

      if (lastIndex + 1 == receivedUnique_)
      {
         return;
      }

      int i = 0;

      // Walks runs of consecutive missing slots up to lastIndex.
      while (i <= lastIndex)
      {
         if (messageMissing_[i])
         {
            missingFrom = i;

            while (i + 1 <= lastIndex && messageMissing_[i + 1])
            {
               ++i;
            }

            missingTo = i;

            // skip the range if any of it was requested within the
            // retransmit interval

            boolean bailout = false;

            // i is reused here. After a bailout the scan resumes just past the recently requested
            // slot, so the rest of that run is handled as a separate range.
            for (i = missingFrom; i <= missingTo; ++i)
            {
               if (lastRequested_[i] + nak_.getRetrInterval() > now)
               {
                  // there's no need to send out the NAK again because
                  // we're waiting for old ones to arrive
                  bailout = true;
                  break;
               }
            }

            if (bailout)
            {
               ++i;
               continue;
            }

            // update the lastRequested array
            for (i = missingFrom; i <= missingTo; ++i)
            {
               lastRequested_[i] = now;
            }

            // Converts slot indices back to absolute seq numbers.
            missingFrom += epochStart_;
            missingTo += epochStart_;

            // create the event
            RetransmitRequestEvent rr = new RetransmitRequestEvent(
               nak_.getStack(), missingFrom, missingTo, sender_, channel_
            );

            // Counts every requested message, so a message requested again after the interval is
            // counted again.
            numTotalLost_ += missingTo - missingFrom + 1;

            MessageEvent msg = new MessageEvent(sender_, nak_.getStack());
            msg.setEvent(rr);

            log_.info("requestRetransmit: requesting " + missingFrom +
                      " to " + missingTo + ". Epoch start: " + epochStart_ +
                      ", lastSeqNum: " +
                      lastSeqNum_);
            try
            {
               if (nak_.below() != null)
               {
                  nak_.below().dnPush(sender_, msg);
               }
            }
            catch (Exception e)
            {
               log_.warn("requestRetransmit: send: ", e);
            }

         }

         ++i;
      }
   }

   /**
    * Sends the ack and the retransmit request that were suppressed while throttled.
    */
   public void unthrottle()
   {
      synchronized (this)
      {
         if (gotAllMessages(nak_.getEpochSize()))
         {
            log_.info("unthrottled: send positive ack.");
            sendPositiveAck();
         }

         if (retransmitPending_)
         {
            log_.info("Doing pending retransmit request.");
            requestRetransmit();
         }
      }
   }

   public synchronized void sendPositiveAck()
   {
      // no acks while throttled
      if (nak_.isThrottle())
      {
         log_.info("sendPositiveAck: NAK throttled, NOT sending positive ack.");
         return;
      }

      AcknowledgementEvent ack = new AcknowledgementEvent(
         nak_.getStack(), sender_, channel_, epochStart_
      );
      MessageEvent msg = new MessageEvent(sender_, nak_.getStack());
      msg.setEvent(ack);

      log_.info("sendPositiveAck: sending ack to ",
                sender_ + ", last rcvd: " + lastSeqNum_,
                ", epoch start: " + epochStart_);

      // Logs a stack trace when acking an epoch not received up to its last seq, such as an early
      // ack from processEpochEnd.
      if (lastSeqNum_ - epochStart_ + 1 != nak_.getEpochSize())
      {
         log_.info("*****: SENDING ACK FOR INCOMPLETE EPOCH? stack=", new java.lang.Exception("You are here"));
      }

      try
      {
         if (nak_.below() != null)
         {
            nak_.below().dnPush(sender_, msg);
         }
      }
      catch (Exception e)
      {
         log_.warn("sendPositiveAck: sendPositiveAck: ", e);
      }
   }

   public ChannelURL getSender()
   {
      return sender_;
   }

   //////////////////////////////////////////////////////////////
   // PRIVATE

   private synchronized void markMessageReceived(long seqNum)
   {
      // update settings for our sender
      if (seqNum < epochStart_)
      {
         log_.info("markMessageReceived(" + seqNum +
                   "): dup from earlier epoch.");
         return;
      }

      // Seqs from a later epoch are ignored, so callers must run checkEpochTransition first.
      if (seqNum >= epochStart_ + nak_.getEpochSize())
      {
         log_.panic("markMessageReceived(" + seqNum + "): from next epoch? .");
         return;
      }

      int index = (int) (seqNum % nak_.getEpochSize());

      // receivedUnique_ counts distinct slots in this epoch, and receivedTotalUnique_ counts them
      // across all epochs.
      if (messageMissing_[index])
      {
         ++receivedUnique_;
         ++receivedTotalUnique_;
      }

      if (!messageMissing_[index])
      {
         log_.info("markMessageReceived: Got duplicate copy of message #"
                   + seqNum);

         ++numDuplicates_;
      }

      messageMissing_[index] = false;
   }


   private synchronized boolean isMissingMessage(long seqNum)
   {
      if (seqNum < epochStart_)
      {
         log_.info("isMissingMessage(" + seqNum
                   + ") false b/c before epoch start.");

         return false;
      }

      int index = (int) (seqNum % nak_.getEpochSize());

      return messageMissing_[index];
   }

   private boolean gotAllMessages(int numMsg)
   {
      // Requires exact equality with the expected count.
      return (receivedUnique_ == numMsg);
   }

   private long whichEpoch(long seqNum)
   {
      // With size 100, seq 237 gives 200.
      return (seqNum / nak_.getEpochSize()) * nak_.getEpochSize();
   }

   private synchronized void checkEpochTransition(long seqNum)
   {
      long oldEpochStart = epochStart_;
      // epochStart_ is always reassigned, but only a forward move clears the slots and the
      // counter.
      epochStart_ = whichEpoch(seqNum);

      if (epochStart_ > oldEpochStart)
      {
         log_.info("checkEpochTransition: new epoch start is "
                   + epochStart_, " for sender ", sender_);

         if (receivedUnique_ < nak_.getEpochSize())
         {
            if (nak_.isStatistics())
            {
               dumpStatistics();
            }

            log_.warn("checkEpochTransition: got only " + receivedUnique_ +
                      " messages out of " +
                      nak_.getEpochSize() + " in last epoch (starting " +
                      oldEpochStart + ")");

         }
         // we don't send the ack here -- the epoch transition can be detected
         // by either a heartbeat or a message...

         // reset arrays and counter for the new epoch

         for (int i = 0; i < nak_.getEpochSize(); ++i)
         {
            messageMissing_[i] = true;
            lastRequested_[i] = 0;
         }

         receivedUnique_ = 0;
      }
   }

   public long getEpochStart()
   {
      return epochStart_;
   }

   private void dumpStatistics()
   {
      // For example, 10 lost out of 200 received gives 5.0%. With none received the figure is 0.
      double percentResent = (receivedTotalUnique_ == 0 ? 0.0 :
                              (numTotalLost_ * 100.0) / receivedTotalUnique_);

      log_.note("sender ", senderID_, ": messages received  : "
                + receivedTotalUnique_);

      log_.note("sender ", senderID_, ": messages lost      : "
                + numTotalLost_ + " (" + percentResent + "%)");

      log_.note("sender ", senderID_, ": messages duplicated: "
                + numDuplicates_);
   }

   public static final Log log_ = Log.getLog("nak.SenderInfo");

   private static int nextSenderID_ = 1;

   private final ChannelURL channel_;

   private final ChannelURL sender_;

   private Integer senderID_;

   // the messageMissing_ array holds true for each index of this epoch
   // whose message has not been received yet
   private final boolean[] messageMissing_;

   // the lastRequested_ array holds the last time each message in
   // messageMissing_ was requested
   private final long[] lastRequested_;

   private long lastSeqNum_ = -1;

   // the number of messages in this window that we received
   private long receivedUnique_ = 0;

   // true if we should do a pending retransmit request upon unthrottling
   private boolean retransmitPending_ = false;

   // statistics
   private long receivedTotalUnique_ = 0;

   // sequence number of the first message in this epoch
   private long epochStart_ = 0;

   private long numTotalLost_ = 0;

   private long numDuplicates_ = 0;

   // link to the stack this data structure is working with.
   private NAK nak_;
}
