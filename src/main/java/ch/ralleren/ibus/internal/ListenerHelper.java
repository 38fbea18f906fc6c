/*
 * Base for listener registries: holds listeners in a Vector guarded by its own lock, plus the
 * source object passed to the constructor. Adding and removing return the resulting count.
 */
package ch.ralleren.ibus.internal;

import java.util.Vector;

/**
 * Helps managing any listeners for generic events.
 */
public abstract class ListenerHelper {
    protected Vector listener_ = new Vector();
    protected Object source_;

    public ListenerHelper(Object source) {
        source_ = source;
    }

    protected final int addListener(Object listener) {
        synchronized (listener_) {
            // Listeners are compared with equals, so registering one twice keeps a single entry.
            if (!listener_.contains(listener)) {
                listener_.addElement(listener);
            }
            return listener_.size();
        }
    }

    protected final int removeListener(Object listener) {
        synchronized (listener_) {
            listener_.removeElement(listener);
            return listener_.size();
        }
    }

    public final int getSize() {
        return listener_.size();
    }

    public final Object getSource() {
        return source_;
    }
}
