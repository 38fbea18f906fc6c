/*
 * Throttles a sender by sleeping in doFlowCtl before a send, for a delay derived from the share of
 * messages that were resent. Every rounds_ sends it recomputes the delay. The resend ratio is
 * scaled by an adaptive weight, then either smoothed with the previous delay or, after a sharp
 * rise in resends, replaced by the previous delay times slowStartFac_. weight_ and rounds_ are
 * static, so all instances share them.
 */
package ch.ralleren.ibus.protocol.nak;

import ch.ralleren.util.log.Log;
import ch.ralleren.util.thread.ThreadHelper;

class RAMP_Flowctl_Classic
      implements FlowCtlStrategy
{
   public RAMP_Flowctl_Classic(ChannelInfo ci)
   {
      ci_ = ci;


      // Small epochs recalculate on every send; this writes the static rounds_ for every instance.
      if (ci.getEpochSize() <= 10)
      {
         rounds_ = 1;
      }

      // Smoothing factor per recalculation. For example, an epoch of 100 with 10 rounds gives
      // invAlpha_ 0.1 and alpha_ 0.9.
      invAlpha_ = 1.0 / (ci.getEpochSize() / rounds_);
      alpha_ = 1.0 - invAlpha_;
   }

   public void doFlowCtl()
   {
      // the delay is recalculated every rounds_ messages
      if ((ci_.getNumTotalSent() % rounds_) == 0)
      {
         double numSent = (double) ci_.getNumTotalSent();
         double numResent = (double) ci_.getNumTotalResent();

         // default delay while nothing has been sent yet
         double delay = 3;
         // With nothing sent this is not a finite number; the numSent check below keeps the delay
         // at 3.
         double resendRatio = numResent / numSent;

         int numReceivers_ = ci_.getNumReceivers();

         if (numReceivers_ > 1)
         {
            // Blends the raw ratio with its per-receiver average. For example, ratio 0.2 with 4
            // receivers gives (0.05 + 0.2) / 2 = 0.125.
            double aveResendRatio = resendRatio / numReceivers_;
            resendRatio = (aveResendRatio + resendRatio) / 2;
         }

         if (numSent > 0)
         {
            delay = resendRatio * weight_;
         }

         log_.info("resendRatio=" + resendRatio + " * weight_ (" + weight_ +
                   ") => theoretical delay " + delay);

         // only modify weights when max or min is not reached yet
         if ((resendRatio > maxLoss_) && (weight_ < maxWeight_))
         {
            log_.info("Increased weight by .1 to " + weight_);
            // The bound only stops further growth. A weight of 95 becomes 104.5.
            weight_ *= 1.1;
         }
         else if ((resendRatio < maxLoss_) && (weight_ > minWeight_))
         {
            weight_ *= 0.9;
            log_.info("Decreased weight by .1 to " + weight_);
         }

         // a small increase in resent messages smooths the old delay with
         // the theoretical one
         if (numResent <= (oldNumResent_ + maxLossIncrement_))
         {
            // Exponential smoothing. With alpha_ 0.9, an old delay of 5 and a theoretical delay of
            // 10, the result is 5.5.
            delay = (alpha_ * oldDelay_) + (invAlpha_ * delay);
            log_.info("doFlowCtl: minor message loss, " +
                      "smooth old + theoretical delay to " + delay);
         }
         else
         {
            log_.info("doFlowCtl: high message loss. Slowing down by " +
                      slowStartFac_ + ". old delay was " + oldDelay_);

            // For example, an old delay of 5 becomes 9.
            oldDelay_ *= slowStartFac_;
            delay = oldDelay_;

            log_.info("doFlowCtl: at high message loss, delay set to " +
                      delay);

         }

         if ((delay > 5.0) &&
             (delay > oldDelay_))
         {
            // no clipping is applied
         }

         oldDelay_ = delay;

         oldDelayMillis_ = (int) oldDelay_;
         // Keeps the fraction in thousandths of a millisecond. For example, 5.37 gives 5 and 370.
         oldDelayNanos_ = (int) ((oldDelay_ - oldDelayMillis_) * 1000);

         oldDelayForLog_ = new Double(oldDelay_);

         oldNumResent_ = numResent;
      }

      long millisSinceLastSend = ci_.millisSinceLastSend();

      // Sleeps only if the previous send was less than the delay plus one millisecond ago.
      if (millisSinceLastSend < oldDelayMillis_ + 1)
      {
         // the fractional part of the delay accumulates until it adds
         // up to a whole millisecond
         nanoDelayCounter_ += oldDelayNanos_;

         log_.junk("Sleeping ", oldDelayForLog_, " ms");


         try
         {
            // Each call adds the fraction to nanoDelayCounter_. Once it exceeds 1000, one extra
            // millisecond is slept and 1000 is taken off. For example, adding 370 per call gives
            // 1110 on the third call, which sleeps 6 ms and leaves 110.
            if (nanoDelayCounter_ > 1000)
            {
               ThreadHelper.sleep(oldDelayMillis_ + 1);
               nanoDelayCounter_ -= 1000;

               if (nanoDelayCounter_ >= 1000)
               {
                  log_.panic("Too many nanos.");
               }
            }
            else
            {
               ThreadHelper.sleep(oldDelayMillis_);
            }
         }
         catch (Exception e)
         {
            log_.warn("doFlowCtl: exception during sleep: ", e);
         }
      }
   }

   public void handleNewListener()
   {
      ;
   }

   public void dumpStatistics()
   {
      ;
   }


   private double oldDelay_ = 5.0;
   private int oldDelayMillis_ = 50;
   private int oldDelayNanos_ = 0;
   private int nanoDelayCounter_ = 0;
   private Double oldDelayForLog_ = new Double(oldDelay_);

   // number of resent messages at the last recalculation
   private double oldNumResent_ = 0;

   private static final double maxWeight_ = 100.0;
   private static final double minWeight_ = 40;

   private static final double maxLossIncrement_ = 20;
   private static final double slowStartFac_ = 1.8;

   private final double alpha_;
   private final double invAlpha_;

   /**
    * Static, so weight changes made by one instance affect the delays of all others.
    */
   private static double weight_ = 100.0;

   private static final double maxLoss_ = 0.07;
   private static final double maxDelay_ = 500.0;

   private static final double resetInterval_ = 45 * 60;
   private static final boolean doResetCounters_ = false;

   private static final int optimalRounds_ = 10;
   private static int rounds_ = optimalRounds_;

   ChannelInfo ci_ = null;


   public static final Log log_ = Log.getLog("RAMP_Flowctl_Classic", true);
}
