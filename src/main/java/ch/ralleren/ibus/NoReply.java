package ch.ralleren.ibus;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The answer of a replyer that does not answer a request; the requester leaves it out of its
 * responses.
 */
public final class NoReply implements Serializable {

    private static final NoReply instance_ = new NoReply ();

    private NoReply () {
    }

    public static NoReply getInstance () {
	return instance_;
    }

    /** Deserialization gives the one instance again. */
    private Object readResolve () throws ObjectStreamException {
	return instance_;
    }

    public String toString () {
	return "NoReply";
    }
}
