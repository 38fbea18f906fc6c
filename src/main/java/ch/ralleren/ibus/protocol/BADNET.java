/*
 * Protocol layer that degrades incoming traffic. dnInit validates the optional parameters and then
 * initializes the layer below. upHandleEvent drops batches of message events and delivers extra
 * copies of others before passing each surviving event to the layer above; non-message events go
 * up untouched. Loss and duplication are driven by counters kept in fields between calls, so the
 * pattern depends on the order of arrival.
 */
package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.protocol.event.MessageEvent;
import ch.ralleren.ibus.protocol.event.ProtocolEvent;
import ch.ralleren.util.log.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * BADNET:<br>
 * simulates a bad network on incoming messages: periodic losses of
 * message batches and duplicates (see parms).
 * <p>
 * Parms:<br>
 * lossrate: value between [1-100],<br>
 * duplrate: value between [1-100],<br>
 * duplicate: 0 or 1,<br>
 * lossbatch: value >= 1
 * <p>
 * Errors:<br>
 * parameters out of range cause a panic.
 */
public class BADNET extends ProtocolObject {
    /** Constructs the <code>BADNET</code> class. */
    public BADNET() {
        super("BADNET");
    }

    /**
     * Reads the parameters and initializes the protocol object below.
     */
    public synchronized void dnInit() {
        Integer i;
        checkNameValueList("lossrate duplrate duplicate lossbatch");
        if ((i = getValueAsInt("lossrate")) != null) {
            log_.info("dnInit: setting lossrate to " + i + "%");
            lossrate_ = (i.intValue());
            // Zero is rejected because upHandleEvent takes the message count modulo lossrate_,
            // which would throw ArithmeticException; out-of-range values go to log_.panic.
            if (lossrate_ <= 0 || lossrate_ > 100) {
                log_.panic("dnInit: bad param: 0 <= lossrate <= 100");
            }
        }
        if ((i = getValueAsInt("duplrate")) != null) {
            log_.info("dnInit: setting duplrate to " + i + "%");
            duplrate_ = (i.intValue());
            if (duplrate_ <= 0 || duplrate_ > 100) {
                log_.panic("dnInit: bad param: 0 <= duplrate <= 100");
            }
        }
        if ((i = getValueAsInt("duplicate")) != null) {
            if (i.intValue() < 0 || i.intValue() > 1) {
                log_.panic("dnInit: duplicate must be either 0 or 1");
            }
            log_.info("dnInit: setting duplicate to " + i);
            duplicate_ = (i.intValue() != 0);
        }
        if ((i = getValueAsInt("lossbatch")) != null) {
            if (i.intValue() <= 0) {
                log_.panic("dnInit: lossbatch must be > 0");
            }
            log_.info("dnInit: setting lossbatch to " + i);
            lossBatchSize_ = i.intValue();
        }

        if (below() != null) {
            below().dnInit();
        }
    }

    /**
     * Handles an incoming event; messages are dropped or duplicated
     * as configured.
     */
    public void upHandleEvent(ProtocolEvent event) {
        switch (event.id()) {
        case ProtocolEvent.evMessage:
          MessageEvent msg = (MessageEvent)event;
          // Example with lossrate 10 and lossbatch 1: message 1 has count 0, starts a batch and is
          // dropped; message 2 ends the batch without counting; messages 3 to 11 count 1 to 9;
          // message 12 counts 10 and is dropped, so one in eleven is lost.
          if (!losing_ && (upLossCount_++ % lossrate_ == 0)) {
            losing_ = true;
          }
          if (losing_ && lossBatchCount_++ < lossBatchSize_) {
            log_.info("upHandleEvent: throwing away incoming message  " + msg.getSeqNum() + " from " +
                      msg.getSender());
            return;
          }
          // The first message after a batch resets the state and passes.
          losing_ = false;
          lossBatchCount_ = 0;
          // upDuplCount_ advances only for surviving messages, so with duplrate 10 the 1st, 11th,
          // 21st and later such survivors are duplicated.
          if (duplicate_ && upDuplCount_++ % duplrate_ == 0) {
            log_.info("upHandleEvent: duplicating incoming message " + msg.getSeqNum() + " from " +
                      msg.getSender());
            if (above() != null) {
                MessageEvent dup = null;
                try {
                    // Copy the message by writing it out and reading it back in
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(bo);
                    msg.writeExternal(out);
                    out.close();
                    ByteArrayInputStream bi = new ByteArrayInputStream( bo.toByteArray() );
                    DataInputStream in = new DataInputStream( bi );
                    dup = new MessageEvent();
                    dup.readExternal( in );
                }
                catch (Exception e) {
                    log_.panic("upHandleEvent: " + e);
                }
              // The copy, a separate MessageEvent, reaches the layer above before the original,
              // which goes up after the switch.
              above().upHandleEvent(dup);
            }
          }
          break;
        }
        if (above() != null) {
            above().upHandleEvent(event);
        }
    }

    private boolean    duplicate_      = true;
    /**
     * Counts only messages seen while no batch is running; compared modulo lossrate_.
     */
    private int        upLossCount_    = 0;
    private int        upDuplCount_    = 0;
    /**
     * Messages dropped per batch; lossBatchCount_ counts them, and losing_ is true while a batch
     * runs.
     */
    private int        lossBatchSize_  = 1;
    private int        lossBatchCount_ = 0;
    private boolean    losing_ = false;

    private int      lossrate_ = 10;
    private int      duplrate_ = 10;
    /** Logger */
    static public final Log  log_ = Log.getLog("BADNET", true);
}
