package ch.ralleren.ibus;

import java.io.Serializable;

/**
 * Answers one request: either with reply(...) or with noReply(), once.
 */
public interface ReplyPort {

    public void reply (Serializable object) throws AlreadyRepliedException, CommunicationException;

    public void noReply () throws AlreadyRepliedException, CommunicationException;

    public boolean isReplied ();
}
