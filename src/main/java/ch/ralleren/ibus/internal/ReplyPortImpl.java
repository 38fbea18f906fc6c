/*
 * Lets the receiver of a pulled request answer it at most once. reply and noReply both build a
 * pull-reply message event for the channel in the PullContext and pass it down through TOP;
 * noReply sends the NoReply instance. Both are synchronized and check touched_ first, so a second
 * answer throws AlreadyRepliedException.
 */
package ch.ralleren.ibus.internal;

import ch.ralleren.ibus.AlreadyRepliedException;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.NoReply;
import ch.ralleren.ibus.ReplyPort;
import ch.ralleren.ibus.config.Config;
import ch.ralleren.ibus.protocol.TOP;
import ch.ralleren.ibus.protocol.event.MessageEvent;
import ch.ralleren.util.log.Log;

import java.io.IOException;
import java.io.Serializable;

public class ReplyPortImpl implements ReplyPort {
        public static final Log log_ = Log.getLog("ReplyPortImpl");
    private boolean     touched_ = false;
        private PullContext pc_ = null;
        private TOP         top_;
        private MessageEvent request_;

        public ReplyPortImpl(PullContext pc, MessageEvent request, TOP top) {
                pc_ = pc;
                request_ = request;
                top_ = top;
        }

    /**
     * Only logs; an unanswered port sends nothing when collected.
     */
    protected void finalize() throws Throwable {
        super.finalize();
        if (!touched_) {
            Log.getLog("ReplyPort").info
                ("Unanswered ReplyPort has been garbage collected!"
                 + Config.LINE_SEPARATOR
                 + "Use either reply(...) or noReply() on every ReplyPort!");
        }
    }

    public synchronized void reply(Serializable object)
        throws AlreadyRepliedException, CommunicationException
    {
        if (touched_) {
            throw new AlreadyRepliedException();
        }

        sendReply(object);
        // Set only after sendReply returns, so a failed send leaves the port unanswered and a
        // retry is allowed.
        touched_ = true;
    }

    public synchronized void noReply()
        throws AlreadyRepliedException, CommunicationException
    {
        if (touched_) {
            throw new AlreadyRepliedException();
        }

        sendReply(NoReply.getInstance());
        touched_ = true;
    }

    public boolean isReplied() {
        return touched_;
    }

    private void sendReply(Serializable reply)
        throws CommunicationException
    {
        try {
            // 4: message type of a pull reply
            top_.dnPullReply(
                    top_.createMessageEvent(pc_.getReplyChannel(), reply, 4),
                    pc_, request_);
        } catch (IOException io) {
            // The cause is logged in full, while the thrown exception keeps only its text.
            log_.warn("reply: ", io);
            throw new CommunicationException(io.toString());
        }
    }
}
