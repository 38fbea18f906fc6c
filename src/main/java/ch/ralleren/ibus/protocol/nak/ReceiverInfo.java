/*
 * Holds per-receiver state for a channel sender: the receiver's address, whether it is still in
 * its boot phase, the highest epoch start it has acknowledged, and a zombie flag. The zombie flag
 * is set from outside and cleared when a newer acknowledgement arrives.
 */
package ch.ralleren.ibus.protocol.nak;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.util.log.Log;

public class ReceiverInfo
{

   public ReceiverInfo(ChannelURL rcv, boolean inBoot)
   {
      receiver_ = rcv;
      inBoot_ = inBoot;
   }

   public boolean isInBoot()
   {
      return inBoot_;
   }

   public void setInBoot(boolean inBoot)
   {
      inBoot_ = inBoot;
   }

   /**
    * True only while still in boot and more than BOOT_TIMEOUT ms have passed since construction.
    * startTime_ is never reset, so calling setInBoot(true) again does not restart the timer.
    */
   public boolean isBootExpired()
   {
      return (inBoot_
              &&
              ((System.currentTimeMillis() - startTime_) > BOOT_TIMEOUT)
         );
   }

   public ChannelURL getReceiverURL()
   {
      return receiver_;
   }

   public long getAckedEpoch()
   {
      return ackedEpochStart_;
   }

   /**
    * Only ever raises the value, so equal or older epoch starts are ignored. A raise also clears
    * the zombie flag.
    */
   public void setAckedEpoch(long epochStart)
   {
      // we only set it if the ack value is greater then our current value

      log_.info("setAckedEpoch: epochStart: " + epochStart,
                ", ackedEpochStart: " + ackedEpochStart_);

      if (epochStart > ackedEpochStart_)
      {
         ackedEpochStart_ = epochStart;

         // on any ack we turn off the zombie flag.
         if (isZombie_)
         {
            log_.warn("setAckedEpoch: got an ack from ", receiver_,
                      ", no longer considered a zombie.");

            setIsZombie(false);
         }
      }
   }

   public boolean isZombie()
   {
      return isZombie_;
   }

   public void setIsZombie(boolean value)
   {
      isZombie_ = value;
   }

   public static final Log log_ = Log.getLog("nak.ReceiverInfo");

   public static final long BOOT_TIMEOUT = 60000;

   private final ChannelURL receiver_;
   private boolean ackedEpoch_ = false;
   /**
    * Starts at -1, so an acknowledgement for epoch start 0 is still accepted as new.
    */
   private long ackedEpochStart_ = -1;
   private boolean inBoot_;

   private long startTime_ = System.currentTimeMillis();
   private boolean isZombie_ = false;
}
