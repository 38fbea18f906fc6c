/*
 * Forwards each signal event to every registered SignalListener, first replacing the event's
 * source with its own when one was given. Being a SignalListener itself, it can be registered with
 * another helper.
 */
package ch.ralleren.ibus.internal;

import ch.ralleren.ibus.SignalEvent;
import ch.ralleren.ibus.SignalListener;

/**
 * Manages a list of SignalListeners.
 */
public class SignalHelper extends ListenerHelper implements SignalListener {

    public SignalHelper(Object source) {
        super(source);
    }

    public void addSignalListener(SignalListener listener) {
        addListener(listener);
    }

    public void removeSignalListener(SignalListener listener) {
        removeListener(listener);
    }

    public void handleSignalEvent(SignalEvent event) {
        Object source = getSource();
        if (source != null) {
            event.setSource(source);
        }
        // Listeners run while the list lock is held, so a concurrent add or remove waits for
        // dispatch to finish.
        synchronized (listener_) {
            for (int i = 0, size = listener_.size(); i < size; i++) {
                ((SignalListener)listener_.elementAt(i)).
                    handleSignalEvent(event);
            }
        }
        return;
    }
}
